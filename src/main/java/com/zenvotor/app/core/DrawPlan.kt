package com.zenvotor.app.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Highest number a board may carry. */
const val MAX_BOARD_NUMBER = 999

/**
 * Participant-id prefix marking a registered member in the draw plan; the rest of the id
 * is the member's {@code userId}.
 */
const val REG_PREFIX = "reg:"

/** The stored id for a registered member: {@code reg:<user_id>}. */
fun regParticipantId(userId: String): String = REG_PREFIX + userId

/** True for a registration id. */
fun isRegistrationId(participantId: String): Boolean = participantId.startsWith(REG_PREFIX)

/** The user id inside a registration id. */
fun userIdFromRegistrationId(participantId: String): String = participantId.removePrefix(REG_PREFIX)

/**
 * The standard league group-count choice:
 * roughly √N groups, clamped to [1, 12] and so that no group would have fewer than 3.
 */
fun computeOfflineLeagueGroupCount(participantCount: Int): Int =
    if (participantCount < 1) 1 else max(1, min(min(jround(sqrt(participantCount.toDouble())).toInt(), participantCount), min(12, participantCount / 3)))

/**
 * Order-preserving split of [items] into `max(1, min(groupCount, size))` groups, sized by
 * [balancedGroupSizes].
 */
fun <T> splitIntoBalancedGroups(items: List<T>, groupCount: Int): List<List<T>> {
    val n = items.size
    // An empty list still yields one group.
    val groupCount2 = max(1, min(groupCount, max(1, n)))
    val sizes = balancedGroupSizes(n, groupCount2)
    val groups = mutableListOf<List<T>>()
    var at = 0
    // coerceAtMost keeps each slice inside [items] even if the sizes add up to more than n.
    for (sz in sizes) { groups.add(items.subList(at, (at + sz).coerceAtMost(n)).toList()); at += sz }
    return groups
}

/**
 * Deal the SEEDED field ([strongestFirst] is in seed order) into [groupCount] groups by
 * snake-draft: deal across groups, reversing the pass after each. Pure rotation — no shuffle.
 */
fun <T> snakeDraftIntoGroups(strongestFirst: List<T>, groupCount: Int): List<List<T>> {
    val g = max(1, min(groupCount, max(1, strongestFirst.size)))
    val groups = List(g) { mutableListOf<T>() }
    strongestFirst.forEachIndexed { i, p ->
        val pass = i / g                    // which pass across the groups
        // Even passes run left to right, odd passes right to left. With g = 3, seeds 0..6 land in
        // groups 0,1,2,2,1,0,0, so each group's strongest seeds even out.
        val idx = if (pass % 2 == 0) i % g else g - 1 - (i % g)
        groups[idx].add(p)
    }
    return groups.map { it.toList() }
}

/**
 * Order a field STRONGEST FIRST. Rated players descend by level; unrated fall to the bottom.
 * Ties are broken by [DrawPlayer.participantId].
 */
fun orderByLevel(players: List<DrawPlayer>): List<DrawPlayer> =
    players.sortedWith(
        compareByDescending<DrawPlayer> { it.level ?: Double.NEGATIVE_INFINITY }
            .thenBy { it.participantId },
    )

fun anyRated(players: List<DrawPlayer>): Boolean = players.any { it.level != null }

/**
 * The room's default boards: 1..count.
 */
fun defaultBoardNumbers(count: Int): List<Int> = (1..max(0, count)).toList()

/**
 * The label shown for a board: the trimmed name if it has one, "Board N" if it has a number,
 * null (show nothing) if both are empty. Pure.
 */
fun boardLabel(name: String?, number: Int?): String? {
    val n = name?.trim()
    if (!n.isNullOrEmpty()) return n
    // Zero or negative numbers count as no number, and a blank name counts as no name.
    if (number != null && number > 0) return "Board $number"
    return null
}

/**
 * Shift one board's number and re-space the boards after it by the same amount — a shift that
 * would break the rules is refused outright, with a reason to show.
 */
fun shiftBoardNumbers(numbers: List<Int>, index: Int, next: Int): BoardShift {
    // An index outside the list is reported as BelowOne, the same as a number below 1.
    val cur = numbers.getOrNull(index) ?: return BoardShift.BelowOne
    if (next < 1) return BoardShift.BelowOne
    val delta = next - cur
    // An unchanged number returns a copy without re-checking the order or the ceiling.
    if (delta == 0) return BoardShift.Ok(numbers.toList())
    // Refuse a shift that would move any board onto a number already used by a board
    // before the edited one.
    val positionOf = HashMap<Int, Int>()
    // Maps each number before the edited board to its 1-based position, so TakenAbove can name the
    // board it would collide with.
    numbers.take(index).forEachIndexed { i, n -> positionOf[n] = i + 1 }
    for (j in index until numbers.size) {
        val moved = numbers[j] + delta
        if (moved < 1) return BoardShift.BelowOne
        val taken = positionOf[moved]
        if (taken != null) return BoardShift.TakenAbove(moved, taken)
    }
    val shifted = numbers.mapIndexed { i, n -> if (i >= index) n + delta else n }
    // Collisions and numbers below 1 are reported before the ceiling, so TooHigh only shows when
    // nothing else is wrong.
    if (shifted.any { it > MAX_BOARD_NUMBER }) return BoardShift.TooHigh
    for (i in 1 until shifted.size) {
        // Also catches order that was already broken before the edit, and a shift that lands at or
        // below the board just above. The index reported here is 0-based.
        if (shifted[i] <= shifted[i - 1]) return BoardShift.NotAfter(shifted[i - 1], i)
    }
    return BoardShift.Ok(shifted)
}

/**
 * Readable runs for the box: consecutive boards write as a range, a gap as "14–16, 18–21".
 */
fun formatBoardRuns(numbers: List<Int>): String {
    if (numbers.isEmpty()) return ""
    val runs = mutableListOf<Pair<Int, Int>>()
    var start = numbers[0]; var end = numbers[0]
    for (i in 1 until numbers.size) {
        val n = numbers[i]
        // Only +1 steps extend a run. Repeats or falls start a new one, so [14,15,16,18] gives
        // "14–16, 18" and [3,3] gives "3, 3".
        if (n == end + 1) { end = n } else { runs.add(start to end); start = n; end = n }
    }
    runs.add(start to end)
    return runs.joinToString(", ") { (a, b) -> if (a == b) "$a" else "$a–$b" }
}

/**
 * Split a combined total across a number of slots: an even base, the remainder spread one to
 * each slot from the top. The slots always total exactly [total].
 */
fun splitTotalAcrossBuckets(total: Int, bucketCount: Int): List<Int> {
    // The slot count is capped at the total so no slot is zero when the total is positive. For
    // example, 10 over 3 gives [4,3,3], and a total of 0 gives [0].
    val buckets = max(1, min(bucketCount, max(1, total)))
    val base = total / buckets
    val extra = total % buckets
    return List(buckets) { i -> base + if (i < extra) 1 else 0 }
}

/**
 * Set group [targetIndex] to [newSize] players and spread the rest evenly over the other
 * groups. The total is conserved and every group keeps ≥3.
 */
fun setGroupTargetSize(sizes: List<Int>, targetIndex: Int, newSize: Int): List<Int> {
    val g = sizes.size
    val total = sizes.sum()
    if (g < 1) return emptyList()
    if (g == 1) return listOf(total)            // one group holds everyone; can't resize
    // For example, sizes [4,4,4] give a total of 12, so the target can reach 6 and the other two
    // groups keep 3 each.
    val maxForTarget = total - (g - 1) * 3      // leave every other group its floor of 3
    // A total under 3 per group leaves the sizes as they were.
    if (maxForTarget < 3) return sizes.toList() // nothing poolable
    val target = newSize.coerceIn(3, maxForTarget)
    // The OTHER groups share (total - target): even floor, remainder spread one to each from
    // the top.
    val others = splitTotalAcrossBuckets(total - target, g - 1)
    var oi = 0
    // [targetIndex] must index [sizes], because the others list holds only g - 1 entries.
    return List(g) { i -> if (i == targetIndex) target else others[oi++] }
}

/**
 * Cut a flat, group-ordered player list into groups of the given [sizes], in order.
 * Sizes summing to the list's length just partition it; a shorter list leaves
 * later groups short or empty.
 */
fun <T> rebuildGroupsFromSizes(flat: List<T>, sizes: List<Int>): List<List<T>> {
    var at = 0
    return sizes.map { sz ->
        val from = at
        at += sz
        val end = min(flat.size, at)
        // Sizes that run past the end of the list yield empty groups.
        if (from >= end) emptyList() else flat.subList(from, end).toList()
    }
}

/**
 * Resize group [groupIndex] to [newSize] via [setGroupTargetSize] and re-cut the flattened
 * players into the new sizes, keeping their order.
 */
fun applyGroupSizeEdit(groups: List<List<DrawPlayer>>, groupIndex: Int, newSize: Int): List<List<DrawPlayer>> {
    val sizes = groups.map { it.size }
    val target = setGroupTargetSize(sizes, groupIndex, newSize)
    // Players spill across group borders in order. For example, p1..p12 in [4,4,4] with group 0
    // set to 6 becomes p1–p6, p7–p9, p10–p12.
    return rebuildGroupsFromSizes(groups.flatten(), target)
}

/**
 * Carry the "first to" leg choices forward when the group count changes: same count keeps every
 * group's choice; a CHANGED count resets all groups to [defaultLegs]. Returns the new
 * per-group leg list and whether it was inherited unchanged.
 */
fun preserveFirstToLegs(previous: List<Int>?, newGroupCount: Int, defaultLegs: Int): Pair<List<Int>, Boolean> =
    if (previous != null && previous.size == newGroupCount) previous.toList() to true
    else List(newGroupCount) { defaultLegs } to false

/**
 * Matching is by participantId only. A player listed twice in the groups raises no issue here.
 */
fun findDrawIssues(groups: List<List<DrawPlayer>>, roster: List<DrawPlayer>): List<DrawIssue> {
    val issues = mutableListOf<DrawIssue>()
    val answered = groups.flatMap { it }.map { it.participantId }.toHashSet()
    val rosterIds = roster.map { it.participantId }.toHashSet()
    val stranded = roster.filter { it.participantId !in answered }
    if (stranded.isNotEmpty()) {
        issues.add(DrawIssue.NotInAnyGroup(stranded))
    }
    val naming = groups.flatMap { it }.filter { it.participantId !in rosterIds }
    if (naming.isNotEmpty()) issues.add(DrawIssue.LeftTheRoster(naming))
    groups.forEachIndexed { i, g ->
        if (g.size < 3) issues.add(DrawIssue.GroupTooSmall(i, g.size))
    }
    return issues
}

/**
 * Does the server draw this evening itself? Yes for pairs and for playoff-only formats.
 */
fun serverDrawsEvening(format: String, pairs: Boolean): Boolean =
    pairs || shapeForFormat(format) == "playoff_only"

/** Fewest entrants needed to start: 2 for playoff-only, 3 otherwise, doubled for pairs. */
fun minToStart(format: String, pairs: Boolean = false): Int {
    // For example, pairs outside playoff-only need 6.
    val leagueFloor = if (shapeForFormat(format) == "playoff_only") 2 else 3
    return if (pairs) leagueFloor * 2 else leagueFloor
}

/**
 * Identity used for the joined/left counts: the user id where there is one, else the
 * participant id.
 */
private fun DrawPlayer.rosterDiffPerson(): String = userId ?: participantId

fun rosterDiff(old: List<DrawPlayer>, new: List<DrawPlayer>): RosterDiff {
    val oldPeople = old.map { it.rosterDiffPerson() }.toHashSet()
    val newPeople = new.map { it.rosterDiffPerson() }.toHashSet()
    // People are counted by user id, but sameness uses participant ids. So a player whose id
    // changes but keeps the same user id gives 0 joined, 0 left, and not same.
    val oldIds = old.map { it.participantId }.toHashSet()
    val newIds = new.map { it.participantId }.toHashSet()
    return RosterDiff(
        joined = (newPeople - oldPeople).size,
        left = (oldPeople - newPeople).size,
        // Id sets, not just counts: a swap of one player for another still counts as a change.
        same = newIds == oldIds,
    )
}

/**
 * The line shown above a refreshed draw. [planKept] says whether the existing groups were kept;
 * an unchanged roster with a redrawn plan shows nothing.
 */
fun drawRefreshNote(d: RosterDiff, planKept: Boolean): String {
    // An unchanged roster with a redrawn plan returns an empty string.
    if (d.same) return if (planKept) "Nobody new since you opened the draw — your groups are kept." else ""
    val parts = buildList {
        if (d.joined > 0) add("${d.joined} joined")
        if (d.left > 0) add("${d.left} left")
    }
    // That case lands here, with no counts to show.
    val change = if (parts.isEmpty()) "The list changed" else parts.joinToString(", ")
    return "$change — groups drawn again."
}

/**
 * Swiss round 1: [seeded] is the field in seed order, paired top half against bottom half,
 * 1v(N/2+1), 2v(N/2+2)…; an odd field gives the last seed the bye.
 */
fun <T> swissRoundOnePairs(seeded: List<T>): Pair<List<Pair<T, T>>, T?> {
    // For example, five seeds give seed 5 the bye and the pairs 1v3 and 2v4.
    val bye = if (seeded.size % 2 == 1) seeded.last() else null
    val field = if (bye != null) seeded.dropLast(1) else seeded
    val half = field.size / 2
    val matches = (0 until half).map { i -> field[i] to field[i + half] }
    return matches to bye
}
