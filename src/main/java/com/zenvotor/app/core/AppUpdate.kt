package com.zenvotor.app.core

import org.json.JSONObject

/**
 * The update bar's decision logic: parse and validate the server verdict, and decide when
 * a check is due again.
 */

/** Six hours between update checks. */
const val APP_UPDATE_CHECK_EVERY_MS = 21_600_000L

/** Only a trimmed https URL with something after the scheme is accepted. */
private fun safeUrl(u: String?): String? {
    val s = u?.trim() ?: ""
    return if (s.startsWith("https://", ignoreCase = true) && s.length > 8) s else null
}

fun parseAppUpdate(json: JSONObject?): AppUpdateOffer? {
    if (json == null || !json.optBoolean("available", false)) return null
    val versionCode = json.optInt("versionCode", 0)
    if (versionCode <= 0) return null
    // The isNull check keeps a JSON null from being read by optString as the text "null".
    val url = safeUrl(if (json.isNull("url")) null else json.optString("url")) ?: return null
    val versionName = (if (json.isNull("versionName")) null
        else json.optString("versionName").trim().takeIf { it.isNotEmpty() }) ?: versionCode.toString()
    val notes = if (json.isNull("notes")) null
        else json.optString("notes").trim().takeIf { it.isNotEmpty() }
    // A zero or negative size is treated as unknown.
    val sizeBytes = json.optLong("sizeBytes", 0L).takeIf { it > 0L }
    return AppUpdateOffer(versionCode, versionName, url, notes, sizeBytes)
}

/**
 * Dismissing hides only that code and older ones, so a newer offer shows again.
 */
fun appUpdateShown(offer: AppUpdateOffer?, installedCode: Int, dismissedCode: Int): Boolean =
    offer != null && offer.versionCode > installedCode && offer.versionCode > dismissedCode

/** Notes and download size joined into one line, or a plain hint when both are missing. */
fun appUpdateSubline(offer: AppUpdateOffer): String {
    val size = offer.sizeBytes?.let { bytes ->
        val mb = bytes / 1048576.0
        when {
            // 500 bytes shows as "1 KB", never "0 KB".
            mb < 1.0 -> "${maxOf(1L, bytes / 1024)} KB"
            // Uses one decimal: 5,500,000 bytes is about 5.245 MB and shows as "5.2 MB".
            mb < 10.0 -> "${Math.round(mb * 10) / 10.0} MB"
            else -> "${Math.round(mb)} MB"
        }
    }
    return listOfNotNull(offer.notes, size).joinToString(" · ").ifEmpty { "Tap Update to download it" }
}

/** Due when never checked, when the clock went backwards, or when the interval has passed. */
fun appUpdateCheckDue(lastCheckedAt: Long, now: Long): Boolean =
    lastCheckedAt <= 0L || now < lastCheckedAt || now - lastCheckedAt >= APP_UPDATE_CHECK_EVERY_MS
