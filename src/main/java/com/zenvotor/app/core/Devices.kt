package com.zenvotor.app.core

internal const val DEVICES_TITLE = "Devices"

internal const val DEVICES_CAPTION = "Where you're signed in"

internal const val DEVICE_CHIP_THIS = "This device"

internal const val DEVICE_CHIP_SCORING = "Scoring now"

/** Last contact newer than this means the device is in use right now. */
internal const val DEVICE_ACTIVE_MS = 120_000L

internal const val DEVICE_ACTIVE_NOW = "Active now"

internal const val DEVICES_ALL_TITLE = "Sign out of all other devices?"

internal const val DEVICES_ALL_BODY =
    "Every other phone, tablet and browser will need to sign in again."

internal const val DEVICES_ALL_ACTION = "Sign out of all other devices"

internal const val DEVICE_SIGN_OUT_KEEP = "Cancel"

internal const val DEVICE_SIGN_OUT_CONFIRM = "Sign out"

internal const val DEVICE_SIGN_OUT_BODY = "That device will need to sign in again."

internal const val DEVICES_EMPTY_TITLE = "No devices yet"

internal const val DEVICES_EMPTY_BODY = "Phones, tablets and browsers you sign in on show up here."

/** Trimmed string field; a missing, empty or "null" value gives null. */
private fun s(get: (String) -> Any?, key: String): String? {
    // A non-string value counts as missing. So does the literal text "null".
    val v = (get(key) as? String)?.trim() ?: return null
    return if (v.isNotEmpty() && v != "null") v else null
}

/** Builds a row from a field lookup; null when the id or label is missing. */
internal fun deviceRowOf(get: (String) -> Any?): DeviceRow? {
    // Only id and label are required. Kind and platform fall back to "app" and "other".
    val id = s(get, "id") ?: return null
    val label = s(get, "label") ?: return null
    return DeviceRow(
        id = id,
        label = label,
        kind = s(get, "kind") ?: "app",
        platform = s(get, "platform") ?: "other",
        lastSeenAt = s(get, "lastSeenAt"),
        current = get("current") == true,
        scoringMatchId = s(get, "scoringMatchId"),
    )
}

/** Current device first, then the most recently seen. */
internal fun devicesOrder(rows: List<DeviceRow>): List<DeviceRow> =
    rows.sortedWith(
        Comparator { a, b ->
            var bySide = b.current.compareTo(a.current)
            // When current ties, the newest last contact comes first. A missing or unparseable
            // time becomes Long.MIN_VALUE, so it sorts last.
            if (bySide == 0) {
                val bt = parseIsoInstantMsOrNull(b.lastSeenAt) ?: Long.MIN_VALUE
                val at = parseIsoInstantMsOrNull(a.lastSeenAt) ?: Long.MIN_VALUE
                bySide = bt.compareTo(at)
            }
            bySide
        },
    )

/** "Active now" while the device was seen within two minutes, otherwise last contact. */
internal fun deviceSeenLine(
    lastSeenAt: String?,
    nowMs: Long,
    zone: CoreZone,
): String? {
    val t = parseIsoInstantMsOrNull(lastSeenAt) ?: return null
    // Seen 90 s ago is under 120 000 ms and gives "Active now". A future timestamp gives a
    // negative difference, which also counts as active.
    if (nowMs - t < DEVICE_ACTIVE_MS) return DEVICE_ACTIVE_NOW
    return notificationAgo(lastSeenAt, nowMs, zone)
}

/** Chips on a device row. */
internal fun deviceChips(row: DeviceRow): List<Pair<String, ChipTone>> =
    buildList {
        if (row.current) add(DEVICE_CHIP_THIS to ChipTone.ACCENT)
        if (row.scoringMatchId != null) add(DEVICE_CHIP_SCORING to ChipTone.GREEN)
    }

/** The current device is not tappable. */
internal fun deviceTappable(row: DeviceRow): Boolean = !row.current

/** Confirmation title for one device. */
internal fun deviceSignOutTitle(label: String): String = "Sign out of $label?"

/** Result message. One device is named; several are a count. */
internal fun devicesSignedOutText(
    n: Int,
    singleLabel: String?,
): String =
    when {
        // A zero or negative n gives the all-other-devices text.
        n == 1 && singleLabel != null -> "Signed out of $singleLabel."
        n == 1 -> "Signed out of 1 device."
        n <= 0 -> "Signed out of all other devices."
        else -> "Signed out of $n devices."
    }

/**
 * Header-safe text: characters outside printable ASCII and `;` become spaces, runs of
 * spaces collapse. Null when nothing is left.
 */
private fun headerWord(v: String?): String? {
    if (v == null) return null
    val cleaned = buildString {
        // A ';' would split a field, because zenvotorClientHeader separates its parts with "; ".
        for (ch in v) append(if (ch.code in 0x20..0x7e && ch != ';') ch else ' ')
    }
    return cleaned.split(' ').filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
}

/**
 * Brand and model as one device name. An all-lowercase brand is capitalised; the brand
 * is left out when the model already starts with it. At most 120 characters.
 */
internal fun deviceNameTidy(
    manufacturer: String?,
    model: String?,
): String? {
    // Only an all-lowercase brand is capitalised, so "samsung" becomes "Samsung" and "HTC" is
    // kept.
    val man = headerWord(manufacturer)?.let { m ->
        if (m == m.lowercase() && m.isNotEmpty()) m[0].uppercaseChar() + m.substring(1) else m
    }
    val mdl = headerWord(model)
    val name = when {
        mdl == null -> man
        // Brand "Google" with model "Pixel 7" gives "Google Pixel 7". Model "google Pixel" is kept
        // as it stands.
        man == null || mdl.startsWith(man, ignoreCase = true) -> mdl
        else -> "$man $mdl"
    }
    // This is null only when both brand and model clean to nothing.
    return name?.take(120)
}

/** Client header value: `app/<version>; <platform>; <device name>`. */
internal fun zenvotorClientHeader(
    appVersion: String?,
    platform: String,
    deviceName: String?,
): String {
    // Spaces are stripped and the version is capped at 50 characters. A null version leaves plain
    // "app".
    val ver = headerWord(appVersion)?.replace(" ", "")?.take(50)
    val base = if (ver.isNullOrEmpty()) "app" else "app/$ver"
    val name = headerWord(deviceName)?.take(120)
    // Platform is used as given. The device name is left out when nothing survives cleaning.
    return if (name == null) "$base; $platform" else "$base; $platform; $name"
}
