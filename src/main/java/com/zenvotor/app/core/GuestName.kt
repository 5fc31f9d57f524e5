package com.zenvotor.app.core

/** A guest's name part as it is saved: trimmed, inner runs of spaces made one, first letter capital. */
fun normalizeGuestNamePart(s: String): String =
    s.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercase() }

/** Why a guest's name part can't be used, or null when it can: letters, spaces, hyphens and apostrophes, up to 40. */
fun guestNamePartError(s: String): String? {
    val n = normalizeGuestNamePart(s)
    return when {
        n.isEmpty() -> "Enter a name"
        n.length > 40 -> "Keep it under 40 characters"
        !n.all { it.isLetter() || it == ' ' || it == '-' || it == '\'' || it == '.' } -> "Use letters only"
        else -> null
    }
}
