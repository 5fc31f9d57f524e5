package com.zenvotor.app.core

/**
 * Group-stage planning: group sizes, playoff shapes, event-point ladders and format labels.
 */

const val PRESETTINGS_KEY = "offlineLeagueGroupPresettings"

const val MIN_GROUP_SIZE = 3
const val MAX_GROUP_SIZE = 32
const val DEFAULT_GROUP_SIZE = 4
const val MAX_ADVANCE = 8
const val DEFAULT_ADVANCE = 2
const val DEFAULT_FIRST_TO_LEGS = 2

const val POINTS_PER_EXIT_NOTE =
    "Points by final placing — the winner gets exactly the Winner value; nothing adds up within the event."

val DRAW_FORMATS = listOf("round_robin", "rr_ko", "rr_ko_x2", "single_elimination")

/**
 * Out-of-range values are pulled to the nearest bound rather than rejected, e.g. 40 becomes 32.
 */
fun clampGroupSize(v: Int) = v.coerceIn(MIN_GROUP_SIZE, MAX_GROUP_SIZE)
fun clampAdvance(v: Int) = v.coerceIn(1, MAX_ADVANCE)

/** The editor's field errors (null = valid). A bad group size is reported alone. */
fun groupPresetErrors(sizeText: String, advanceText: String): GroupPresetErrors {
    val size = sizeText.trim().toIntOrNull()
    val advance = advanceText.trim().toIntOrNull()
    // An unparseable or out-of-range size returns here, so the advance field stays unchecked until
    // the size is valid.
    if (size == null || size !in MIN_GROUP_SIZE..MAX_GROUP_SIZE) {
        return GroupPresetErrors("A group is $MIN_GROUP_SIZE to $MAX_GROUP_SIZE players.", null)
    }
    val a = if (advance == null || advance !in 1..MAX_ADVANCE) {
        "1 to $MAX_ADVANCE go through from each group."
    } else if (advance >= size) {
        "Fewer must go through than play in a group."
    } else null
    return GroupPresetErrors(null, a)
}

/**
 * Balanced group plan: groups differ by at most one player (big groups first).
 */
fun balancedGroupSizes(participantCount: Int, groupCount: Int): List<Int> {
    // Negative counts act as zero and a group count below one acts as one, so the division never
    // hits zero.
    val n = maxOf(0, participantCount)
    val g = maxOf(1, groupCount)
    if (n <= 0) return emptyList()
    // The first `extra` groups take one more player, e.g. 14 players in 3 groups gives base 4,
    // extra 2 and [5, 5, 4].
    val base = n / g
    val extra = n % g
    return (0 until g).map { i -> if (i < extra) base + 1 else base }
}

/**
 * Knockout shape for a group stage.
 * Bracket = next power of two ≥ KO field (groups × advancing). Byes = bracket − real KO field.
 */
fun computePlayoffShape(groupCount: Int, advancePerGroup: Int): PlayoffShape {
    // Negative inputs count as zero.
    val koField = maxOf(0, groupCount) * maxOf(0, advancePerGroup)
    // A field of 0 or 1 needs no bracket, so it is its own size with no byes.
    if (koField < 2) return PlayoffShape(koField, koField, 0)
    // E.g. 3 groups × 2 through is a field of 6, a bracket of 8 and 2 byes.
    val bracketSize = nextPowerOfTwoAtLeast(koField)
    return PlayoffShape(koField, bracketSize, bracketSize - koField)
}

/**
 * Returns 1 for any n up to 1.
 */
fun nextPowerOfTwoAtLeast(n: Int): Int {
    var p = 1
    while (p < n) p = p shl 1
    return p
}

/** Short text such as "2 groups of 4 + 1 of 5": most common size first, ties by smaller size. */
fun describeGroupSizes(sizes: List<Int>): String {
    if (sizes.isEmpty()) return "no groups"
    val byCount = mutableMapOf<Int, Int>() // size -> how many groups
    for (s in sizes.sorted()) byCount[s] = (byCount[s] ?: 0) + 1
    // Example: [5, 4, 4] gives "2 groups of 4 + 1 of 5".
    val entries = byCount.entries.sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
    val first = entries.first()
    // Only the leading part spells out "group"/"groups"; later parts read "N of S".
    val head = "${first.value} ${if (first.value == 1) "group" else "groups"} of ${first.key}"
    if (entries.size == 1) return head
    return head + " + " + entries.drop(1).joinToString(" + ") { "${it.value} of ${it.key}" }
}

/**
 * Adaptive layouts the host can choose from. Group sizes stay within one player of the desired size;
 * layouts where most groups hit the desired size are preferred, then the fewest byes, then the most
 * groups at the desired size, the smallest spread and the fewest groups.
 */
fun proposeGroupLayouts(
    participantCount: Int,
    desiredSize: Int,
    advancePerGroup: Int,
    limit: Int = 3,
): List<GroupLayoutOption> {
    // Fewer than three players cannot fill one group, so [proposeGroupCount] then falls back to 1.
    if (participantCount < MIN_GROUP_SIZE) return emptyList()
    val desired = maxOf(MIN_GROUP_SIZE, desiredSize)
    val advance = maxOf(1, advancePerGroup)
    fun layoutOption(groupCount: Int): GroupLayoutOption {
        val sizes = balancedGroupSizes(participantCount, groupCount)
        val shape = computePlayoffShape(groupCount, advance)
        return GroupLayoutOption(groupCount, sizes, shape.byes)
    }

    // An exact split is the only layout returned, whatever its byes or [limit]; 12 players at size
    // 4 gives just 3 groups of 4.
    if (participantCount % desired == 0) {
        return listOf(layoutOption(participantCount / desired))
    }

    // The window is desired ± 1 but never below MIN_GROUP_SIZE, so desired 3 allows only 3..4.
    val minAllowed = maxOf(MIN_GROUP_SIZE, desired - 1)
    val maxAllowed = desired + 1
    // More groups than this would leave some group under three players.
    val maxGroups = participantCount / MIN_GROUP_SIZE

    val options = mutableListOf<GroupLayoutOption>()
    for (groupCount in 1..maxGroups) {
        val option = layoutOption(groupCount)
        val low = option.sizes.minOrNull() ?: 0
        val high = option.sizes.maxOrNull() ?: 0
        if (low < minAllowed || high > maxAllowed) continue
        options.add(option)
    }

    // Keeps layouts where more than half the groups have exactly the desired size.
    var preferred = options.filter { countAtSize(it, desired) * 2 > it.sizes.size }
    // With nothing inside the size window, one group of everyone is offered even though it lies
    // outside the window, so the list is never empty.
    if (preferred.isEmpty()) preferred = if (options.isNotEmpty()) options else listOf(layoutOption(1))

    // Byes outrank the desired-size count: 10 players at size 4 with 2 through picks [5, 5]
    // (bracket 4, 0 byes) over [4, 3, 3] (bracket 8, 2 byes).
    val bestByes = preferred.minOf { it.byes }
    return preferred
        .filter { it.byes == bestByes }
        .sortedWith(
            compareByDescending<GroupLayoutOption> { countAtSize(it, desired) }
                .thenBy { sizeSpread(it) }
                .thenBy { it.groupCount }
        )
        .take(maxOf(1, limit))
}

private fun countAtSize(option: GroupLayoutOption, size: Int): Int = option.sizes.count { it == size }

private fun sizeSpread(option: GroupLayoutOption): Int {
    val hi = option.sizes.maxOrNull() ?: 0
    val lo = option.sizes.minOrNull() ?: 0
    return hi - lo
}

/** Group count of the first layout from [proposeGroupLayouts], or 1 when there is none. */
fun proposeGroupCount(participantCount: Int, desiredSize: Int, advancePerGroup: Int): Int {
    return proposeGroupLayouts(participantCount, desiredSize, advancePerGroup, 1).firstOrNull()?.groupCount ?: 1
}

fun defaultAdvance() = DEFAULT_ADVANCE
fun defaultGroupSize() = DEFAULT_GROUP_SIZE

/** Point-rule keys for the event-points ladder, ordered from the bottom up. */
fun pointsLadder(shape: String, bracketSize: Int): List<String> {
    val keys = mutableListOf<String>()
    if (shape != "playoff_only") keys.add("group_participation") // a playoff-only format has no group stage
    if (shape == "round_robin") {
        keys.add("tournament_winner"); return keys
    }
    // Without a real bracket only group participation counts; a playoff-only event then gets an
    // empty ladder.
    if (bracketSize < 2) return keys
    // Every round before the last 32 shares this one key, so larger brackets add no further rungs.
    if (bracketSize >= 64) keys.add("playoff_round_1")
    if (bracketSize >= 32) keys.add("playoff_last_32")
    if (bracketSize >= 16) keys.add("playoff_last_16")
    if (bracketSize >= 8) keys.add("playoff_quarterfinal")
    if (bracketSize >= 4) keys.add("playoff_semifinal")
    // Example: a bracket of 8 after groups gives group_participation, quarterfinal, semifinal,
    // finalist, winner.
    keys.add("playoff_finalist")
    keys.add("tournament_winner")
    return keys
}

/**
 * Unknown keys read as "Winner".
 */
fun pointsRuleLabel(key: String, shape: String): String = when (key) {
    "tournament_winner" -> "Winner"
    "playoff_finalist" -> "Runner-up"
    "playoff_semifinal" -> "Out in the semifinal"
    "playoff_quarterfinal" -> "Out in the quarterfinal"
    "playoff_last_16" -> "Out in the last 16"
    "playoff_last_32" -> "Out in the last 32"
    "playoff_round_1" -> "Out in an earlier round"
    "group_qualifier" -> "Advance from group"
    "group_participation" -> if (shape == "round_robin") "Took part" else "Out in the group"
    else -> "Winner"
}

/** Built-in default event points per rule. */
fun pointsRuleDefault(key: String): Int = when (key) {
    "tournament_winner" -> 60
    "playoff_finalist" -> 45
    "playoff_semifinal" -> 30
    "playoff_quarterfinal" -> 20
    "playoff_last_16" -> 12
    "playoff_last_32" -> 8
    "playoff_round_1" -> 6
    "group_qualifier" -> 0
    "group_participation" -> 3
    else -> 60
}

/** The knockout bracket size each shape will actually fill. */
fun bracketSizeFor(shape: String, maxPlayers: Int, desiredGroupSize: Int, advancePerGroup: Int): Int = when (shape) {
    "round_robin" -> 0
    "playoff_only" -> nextPowerOfTwoAtLeast(maxOf(0, maxPlayers))
    else -> computePlayoffShape(proposeGroupCount(maxPlayers, desiredGroupSize, advancePerGroup), advancePerGroup).bracketSize
}

/** Where a single-elimination bracket of this size opens; "nothing" for sizes without a bracket. */
fun bracketOpensWith(bracketSize: Int): String = when {
    // All sizes from 32 up share one label; below that, any size other than 2, 4, 8 or 16 gives
    // "nothing", e.g. 6.
    bracketSize >= 32 -> "the first rounds"
    bracketSize == 16 -> "the round of 16"
    bracketSize == 8 -> "the quarterfinals"
    bracketSize == 4 -> "the semifinals"
    bracketSize == 2 -> "the final"
    else -> "nothing"
}

/** The evening's group-stage presettings, validated and clamped. */
fun readGroupPresettings(get: (String) -> Any?): GroupPresettings {
    // Takes a Number (fractions truncated, 4.7 → 4) or a numeric string; absent or unparseable
    // values give the fallback, out-of-range ones are clamped.
    fun num(key: String, min: Int, max: Int, fallback: Int): Int {
        val v = get(key) ?: return fallback
        val n = (v as? Number)?.toInt() ?: (v as? String)?.trim()?.toIntOrNull() ?: return fallback
        return n.coerceIn(min, max)
    }
    return GroupPresettings(
        num("desiredGroupSize", MIN_GROUP_SIZE, MAX_GROUP_SIZE, DEFAULT_GROUP_SIZE),
        num("advancePerGroup", 1, MAX_ADVANCE, DEFAULT_ADVANCE),
    )
}

/**
 * The evening's match length in legs, read from a tournament config — accepting both wire names,
 * `legs_to_win` first, then `legsToWin`.
 */
fun readTournamentLegs(get: (String) -> Any?): Int {
    // legsToWin is read only when legs_to_win is absent or null; an unparseable legs_to_win yields
    // the default without trying legsToWin.
    val v = get("legs_to_win") ?: get("legsToWin")
    val n = (v as? Number)?.toInt() ?: (v as? String)?.trim()?.toIntOrNull()
        ?: return DEFAULT_FIRST_TO_LEGS
    return n.coerceIn(1, 25)
}

/**
 * Group-stage match length in legs — the group's own presetting, falling back to the evening's.
 */
fun groupLegs(group: (String) -> Any?, eveningLegs: Int): Int {
    fun num(key: String): Int? {
        val v = group(key) ?: return null
        return (v as? Number)?.toInt() ?: (v as? String)?.trim()?.toIntOrNull()
    }
    // An absent or unparseable group value falls back to eveningLegs, which is passed through
    // unclamped.
    return num("legsToWin")?.coerceIn(1, 25) ?: eveningLegs
}

/**
 * How many go through from each group — the group's own presetting, falling back to the evening's.
 */
fun groupAdvance(group: (String) -> Any?, eveningAdvance: Int): Int {
    fun num(key: String): Int? {
        val v = group(key) ?: return null
        return (v as? Number)?.toInt() ?: (v as? String)?.trim()?.toIntOrNull()
    }
    // An absent or unparseable group value falls back to eveningAdvance, which is not clamped
    // here.
    return num("advancePerGroup")?.coerceIn(1, MAX_ADVANCE) ?: eveningAdvance
}

// --- Human labels for the tournament format -----------------------------------------------------

/** The group-picker shape for a stored tournament format, or null for formats without one. */
fun shapeForFormat(format: String?): String? = when (format) {
    "round_robin" -> "round_robin"
    "rr_ko", "rr_ko_x2" -> "groups_playoff"
    "single_elimination" -> "playoff_only"
    else -> null
}

/** The shape → wire-`format` translation. */
fun wireFormatFor(shape: String): String = when (shape) {
    "round_robin" -> "round_robin"
    "playoff_only" -> "single_elimination"
    else -> "rr_ko"
}

/** Readable name for any stored format. */
fun formatName(format: String?): String = when (format) {
    "round_robin" -> "Round robin"
    "single_elimination" -> "Single elimination"
    "double_elimination" -> "Double elimination"
    "one_off" -> "One-off match"
    "rr_ko" -> "Groups + playoff"
    "rr_ko_x2" -> "Groups + double playoff"
    // Null and empty both show a dash.
    null, "" -> "—"
    else -> format.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Tile label for the group-draw format picker. */
fun shapeLabel(format: String?): String = when (format) {
    "round_robin" -> "Round robin"
    "single_elimination" -> "Playoff only"
    "rr_ko" -> "Groups + playoff"
    "rr_ko_x2" -> "Groups + 2 playoffs"
    else -> formatName(format)
}

/** One line under each group-draw format tile. */
fun shapeHint(format: String?): String = when (format) {
    "round_robin" -> "Everyone in a group plays everyone else in it. The group table is the result — no playoff."
    "single_elimination" -> "A knockout bracket from the first match: lose once and you're out. No groups."
    "rr_ko" -> "Groups first, everyone plays everyone in their group; the best of each group go into a knockout bracket."
    "rr_ko_x2" -> "Groups first; the top of each group play the main knockout, the next ones a second knockout."
    else -> ""
}

/**
 * Verb for the draw button: a playoff-only bracket has no groups to draw.
 */
fun drawButtonText(format: String?): String =
    if (shapeForFormat(format) == "playoff_only") "Draw the bracket" else "Draw the groups"
