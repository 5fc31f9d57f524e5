package com.zenvotor.app.core

import org.json.JSONObject

// The fixed choices of the club forms: visibility, colours, and the Cup's format and management.

/** Who can see a club: everyone ("open") or only its members ("closed"). */
val CLUB_VISIBILITIES: List<String> = listOf("open", "closed")

fun clubVisibilityLabel(v: String): String = if (v == "closed") "Closed" else "Open"

fun clubVisibilityHint(v: String): String =
    if (v == "closed") "Only members see inside. Players apply, and a captain or officer lets them in."
    else "Anyone can see the club's page and apply to join."

/** The club colour pairs offered, as #RRGGBB. */
val CLUB_COLOR_PRESETS: List<ClubColorPreset> = listOf(
    ClubColorPreset("violet", "Violet", "#9B6BFF", "#22D3EE"),
    ClubColorPreset("crimson", "Crimson", "#FF004F", "#663BAD"),
    ClubColorPreset("cyan", "Cyan", "#22D3EE", "#2563EB"),
    ClubColorPreset("green", "Green", "#22C55E", "#14532D"),
    ClubColorPreset("amber", "Amber", "#FCCB4F", "#F97000"),
    ClubColorPreset("orange", "Orange", "#F97000", "#FF004F"),
    ClubColorPreset("blue", "Blue", "#2563EB", "#84E9FE"),
    ClubColorPreset("pink", "Pink", "#EC4899", "#9B6BFF"),
    ClubColorPreset("teal", "Teal", "#14B8A6", "#FCCB4F"),
    ClubColorPreset("red", "Red", "#EF4444", "#FCCB4F"),
    ClubColorPreset("slate", "Slate", "#64748B", "#F2F5F9"),
    ClubColorPreset("gold", "Gold", "#D4A017", "#0A0C14"),
)

/** The preset whose primary colour this is; null when none matches. */
fun clubPresetOf(primary: String?): ClubColorPreset? =
    CLUB_COLOR_PRESETS.firstOrNull { it.primary.equals(primary?.trim(), ignoreCase = true) }

/** The club's two colours as opaque ARGB; a missing or malformed one takes the first preset's. */
fun clubColorsArgb(primary: String?, secondary: String?): Pair<Int, Int> {
    fun argb(hex: String?, fallback: String): Int {
        val h = hex?.trim()?.takeIf { Regex("#[0-9a-fA-F]{6}").matches(it) } ?: fallback
        return (0xFF000000L or h.substring(1).toLong(16)).toInt()
    }
    val first = CLUB_COLOR_PRESETS[0]
    return argb(primary, first.primary) to argb(secondary, first.secondary)
}

/** The Cup's fixture formats: six or eight singles games of 501, first to 2 legs. */
val CLUB_CUP_PRESETS: List<String> = listOf("six_singles", "eight_singles")

/** Who manages a Cup; titled by clubCupModeTitle. */
val CLUB_CUP_MODES: List<String> = listOf("organizer", "coorganizers", "shared")

private fun clubCupPresetGames(preset: String?): Int = if (preset == "eight_singles") 8 else 6

fun clubCupPresetTitle(preset: String): String = "${clubCupPresetGames(preset)} singles"

fun clubCupPresetHint(preset: String): String =
    "${clubCupPresetGames(preset)} games of 501, first to 2 legs. Each club needs ${clubCupPresetGames(preset)} players."

/** The format fact of a Cup: "6 singles · 501 · first to 2 legs". */
fun clubCupFormatLabelOf(t: JSONObject?): String {
    val games = t?.optJSONObject("formatInfo")?.optInt("games", 0)?.takeIf { it > 0 }
        ?: clubCupPresetGames(t?.optString("formatPreset"))
    return "$games singles · 501 · first to 2 legs"
}

/** "4 clubs · 6 fixtures · 3 rounds" for a round robin, once or home and away. */
fun clubScheduleLine(clubs: Int, twice: Boolean): String {
    val legs = if (twice) 2 else 1
    val fixtures = clubs * (clubs - 1) / 2 * legs
    val rounds = (if (clubs % 2 == 0) clubs - 1 else clubs) * legs
    return "$clubs clubs · $fixtures fixtures · $rounds rounds"
}

/** A roster is ready once it has a main player for every game. */
fun rosterIsReady(main: Int, games: Int): Boolean = main >= games
