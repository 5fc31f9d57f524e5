package com.zenvotor.app.core

// Joining a club: invite links, the showcase's join door and the application letter.

/** How long a new invite link works, in days; null is no limit. */
val CLUB_LINK_EXPIRY_DAYS: List<Int?> = listOf(1, 7, 30, null)

/** An invite token: 6 to 64 letters, digits, '-' or '_'. */
fun clubTokenValid(token: String?): Boolean =
    token != null && token.length in 6..64 && token.all { it.isLetterOrDigit() || it == '-' || it == '_' }

/** The web link of an invite: `${siteBase}/clubs/join/${token}`; null when either piece is missing. */
fun clubJoinUrl(siteBase: String?, token: String?): String? {
    val base = siteBase?.trim()?.trimEnd('/') ?: ""
    if (base.isEmpty() || !clubTokenValid(token)) return null
    return "$base/clubs/join/$token"
}

/** The token of an invite link: the path `/clubs/join/<token>`, or its fragment; null for other links. */
fun clubJoinToken(path: String?, fragment: String?): String? {
    val p = path?.trimEnd('/') ?: return null
    if (p.startsWith("/clubs/join/")) return p.removePrefix("/clubs/join/").takeIf { clubTokenValid(it) }
    if (p == "/clubs/join") return fragment?.takeIf { clubTokenValid(it) }
    return null
}

/** "Berlin, Germany": city and country, each only when given; null with neither. */
fun clubPlaceLine(city: String?, countryName: String?): String? =
    listOfNotNull(city?.trim()?.takeIf { it.isNotEmpty() }, countryName?.trim()?.takeIf { it.isNotEmpty() })
        .joinToString(", ").ifEmpty { null }

/** "Bulls Bar · Main St 1": the home venue and its address, each only when given; null with neither. */
fun clubVenueLine(name: String?, address: String?): String? =
    listOfNotNull(name?.trim()?.takeIf { it.isNotEmpty() }, address?.trim()?.takeIf { it.isNotEmpty() })
        .joinToString(" · ").ifEmpty { null }

/** What the club's public page offers the viewer. */
enum class ClubShowcaseDoor { MEMBER, SIGNED_OUT, IN_OTHER_CLUB, CAN_JOIN }

fun clubShowcaseDoor(signedIn: Boolean, myRole: String?, inOtherClub: Boolean): ClubShowcaseDoor = when {
    !signedIn -> ClubShowcaseDoor.SIGNED_OUT
    clubRole(myRole) != null -> ClubShowcaseDoor.MEMBER
    inOtherClub -> ClubShowcaseDoor.IN_OTHER_CLUB
    else -> ClubShowcaseDoor.CAN_JOIN
}

/** The viewer's application: waiting, declined and not yet to be sent again, or a form to send. */
fun clubApplyState(status: String?, retryAtMs: Long?, nowMs: Long): ClubApplyState = when {
    status == "pending" -> ClubApplyState.WAITING
    status == "rejected" && retryAtMs != null && retryAtMs > nowMs -> ClubApplyState.COOLDOWN
    else -> ClubApplyState.FORM
}

/** An application letter can be sent with some text and at most 1000 characters. */
fun clubLetterOk(text: String?): Boolean = text != null && text.isNotBlank() && text.length <= 1000
