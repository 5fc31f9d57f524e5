package com.zenvotor.app.core

import org.json.JSONObject

/**
 * Match start rules (throw order, set order, deciding leg, bull-off) and
 * per-side handicap readouts.
 *
 * Pure logic with no Android dependencies.
 */

const val ORDER_ALTERNATE: String = "alternate"
const val ORDER_LOSER: String = "loser"
const val ORDER_WINNER: String = "winner"
val THROW_ORDERS: List<String> = listOf(ORDER_ALTERNATE, ORDER_LOSER, ORDER_WINNER)
/**
 * Winner-starts is not a set rule, so parseSetThrowOrder rejects "winner".
 */
val SET_THROW_ORDERS: List<String> = listOf(ORDER_ALTERNATE, ORDER_LOSER)

val DEFAULT_MATCH_START_RULES: MatchStartRules = MatchStartRules()

fun parseThrowOrder(raw: String?): String? =
  raw?.takeIf { it in THROW_ORDERS }

fun parseSetThrowOrder(raw: String?): String? =
  raw?.takeIf { it in SET_THROW_ORDERS }

val THROW_ORDER_LABEL: Map<String, String> = mapOf(
  ORDER_ALTERNATE to "Alternate",
  ORDER_LOSER to "Loser throws first",
  ORDER_WINNER to "Winner throws first",
)

val THROW_ORDER_HINT: Map<String, String> = mapOf(
  ORDER_ALTERNATE to "Players take turns starting legs; the bull-off winner starts the first leg.",
  ORDER_LOSER to "The player who lost the previous leg starts the next one.",
  ORDER_WINNER to "The player who won the previous leg starts the next one.",
)

val SET_ORDER_LABEL: Map<String, String> = mapOf(
  ORDER_ALTERNATE to "Alternate sets",
  ORDER_LOSER to "Set loser starts",
)

val SET_ORDER_HINT: Map<String, String> = mapOf(
  ORDER_ALTERNATE to "Each new set is started by the player who did not start the previous set.",
  ORDER_LOSER to "The player who lost the previous set starts the next one.",
)

const val DECIDING_CONTINUE: String = "continue"
const val DECIDING_BULL: String = "bull"

val DECIDING_OPTIONS: List<String> = listOf(DECIDING_CONTINUE, DECIDING_BULL)

val DECIDING_LABEL: Map<String, String> = mapOf(
  DECIDING_CONTINUE to "Continue order",
  DECIDING_BULL to "Bull-off",
)

val DECIDING_HINT: Map<String, String> = mapOf(
  DECIDING_CONTINUE to "The deciding leg is started by whoever is next in the order — no new bull-off.",
  DECIDING_BULL to "Before the deciding leg both players throw at the bull again; closer starts.",
)

const val BULLWIN_STARTS: String = "starts"
const val BULLWIN_CHOOSES: String = "chooses"

val BULLWIN_OPTIONS: List<String> = listOf(BULLWIN_STARTS, BULLWIN_CHOOSES)

val BULLWIN_LABEL: Map<String, String> = mapOf(
  BULLWIN_STARTS to "Winner starts",
  BULLWIN_CHOOSES to "Winner chooses",
)

val BULLWIN_HINT: Map<String, String> = mapOf(
  BULLWIN_STARTS to "Whoever is closer to the bull throws first.",
  BULLWIN_CHOOSES to "Whoever is closer to the bull decides who throws first.",
)

fun matchStartRulesOf(j: JSONObject?): MatchStartRules {
  if (j == null) return DEFAULT_MATCH_START_RULES
  return MatchStartRules(
    throwOrder = parseThrowOrder(j.optString("throwOrder").ifEmpty { null }) ?: ORDER_ALTERNATE,
    setThrowOrder = parseSetThrowOrder(j.optString("setThrowOrder").ifEmpty { null }) ?: ORDER_ALTERNATE,
    decidingLegBull = j.optBoolean("decidingLegBull", false),
    bullOffChoice = j.optBoolean("bullOffChoice", false),
  )
}

/**
 * Read a match's rules out of its game config
 * (`throw_order`, `set_throw_order`, `deciding_leg_bull`, `bull_off_choice`).
 */
fun startRulesFromGameConfig(cfg: JSONObject?): MatchStartRules {
  if (cfg == null) return DEFAULT_MATCH_START_RULES
  return MatchStartRules(
    throwOrder = parseThrowOrder(cfg.optString("throw_order").ifEmpty { null }) ?: ORDER_ALTERNATE,
    setThrowOrder = parseSetThrowOrder(cfg.optString("set_throw_order").ifEmpty { null }) ?: ORDER_ALTERNATE,
    decidingLegBull = cfg.optBoolean("deciding_leg_bull", false),
    bullOffChoice = cfg.optBoolean("bull_off_choice", false),
  )
}

/**
 * Who starts (throws first in) the new leg — on a leg break under the active
 * order rule, or at the first leg of a new set.
 * Set-break: alternate (turn passes to the side after the previous set starter) vs set-loser.
 * Leg-break: alternate (turn passes to the side after the previous starter) vs winner vs loser.
 * Winner/loser rules apply only with two sides; a single side returns itself.
 */
fun <T> nextLegStarter(
  sides: List<T>,
  rules: MatchStartRules,
  previousStarter: T?,
  previousWinner: T?,
  newSet: Boolean = false,
  previousSetStarter: T? = null,
): T {
  require(sides.isNotEmpty())
  // A previous winner that is not one of the sides counts as no winner, so the winner/loser rules
  // fall back to alternating.
  val winner = if (previousWinner != null && previousWinner in sides) previousWinner else null
  val twoPlayer = sides.size == 2
  if (newSet) {
    when {
      twoPlayer && rules.setThrowOrder == ORDER_LOSER && winner != null ->
        return sides.nextLegStarterOther(winner)
      else -> return sides.nextLegStarterAfter(previousSetStarter ?: previousStarter)
    }
  }
  when {
    twoPlayer && winner != null && rules.throwOrder == ORDER_LOSER -> return sides.nextLegStarterOther(winner)
    twoPlayer && winner != null && rules.throwOrder == ORDER_WINNER -> return winner
    else -> return sides.nextLegStarterAfter(previousStarter)
  }
}

// The side after previousStarter in order; a null or unknown starter yields the first side.
private fun <T> List<T>.nextLegStarterAfter(previousStarter: T?): T {
  val i = if (previousStarter == null) -1 else indexOf(previousStarter)
  // indexOf gives -1 for a starter not in the list, so a null or unknown starter lands on index 0.
  // Wrapping example with 3 sides and the starter at index 2: (2 + 1 + 3) % 3 = 0, the first side.
  return get((i + 1 + size) % size)
}

/**
 * Only correct for exactly two sides; any value other than the first side yields the first side.
 */
private fun <T> List<T>.nextLegStarterOther(player: T): T = if (player == get(0)) get(1) else get(0)

/**
 * True when the leg about to be played is the match-deciding one — both sides
 * are one leg short of legsToWin and, when sets are used, one set short of setsToWin.
 */
fun isDecidingLeg(
  usesSets: Boolean,
  legsToWin: Int,
  setsToWin: Int,
  legs1: Int,
  legs2: Int,
  sets1: Int = 0,
  sets2: Int = 0,
): Boolean {
  // A legsToWin of 0 or less is treated as 1, which makes 0–0 the deciding leg. With legsToWin =
  // 3, a score of 2–2 is deciding.
  val legsNeeded = legsToWin.coerceAtLeast(1)
  val atLegMatch = legs1 == legsNeeded - 1 && legs2 == legsNeeded - 1
  if (!usesSets) return atLegMatch
  val setMatch = setsToWin.coerceAtLeast(1)
  return atLegMatch && sets1 == setMatch - 1 && sets2 == setMatch - 1
}

/** Short chip labels for the non-default rules. */
fun startRulesChips(r: MatchStartRules, usesSets: Boolean = true): List<String> {
  val out = mutableListOf<String>()
  // Only non-default rules get chips; the set chip is hidden when the match has no sets.
  if (r.throwOrder == ORDER_LOSER) out += "Loser starts"
  if (r.throwOrder == ORDER_WINNER) out += "Winner starts"
  if (usesSets && r.setThrowOrder == ORDER_LOSER) out += "Set loser starts"
  if (r.decidingLegBull) out += "Deciding leg: bull-off"
  if (r.bullOffChoice) out += "Bull-off winner chooses"
  return out
}

// ---------- Handicap (match-wide, per side) -------------------------------

const val HANDICAP_OFF: String = "off"
const val HANDICAP_ON: String = "on"

const val HANDICAP_START_SCORE_MIN: Int = 101
const val HANDICAP_START_SCORE_MAX: Int = 1001
const val HANDICAP_LEGS_MAX: Int = 20

const val HANDICAP_START_HINT: String = "This player starts every leg from their own score (101–1001)."
const val HANDICAP_LEGS_HINT: String = "This player starts the match with this many legs already won."

val HANDICAP_OPTIONS: List<String> = listOf(HANDICAP_OFF, HANDICAP_ON)

val HANDICAP_LABEL: Map<String, String> = mapOf(
  HANDICAP_OFF to "No handicap",
  HANDICAP_ON to "Handicap",
)

val HANDICAP_HINT: Map<String, String> = mapOf(
  HANDICAP_OFF to "Everyone starts from the same score with no legs ahead.",
  HANDICAP_ON to "Give a player their own start score or legs ahead to even out the match.",
)

fun isValidHandicapStartScore(n: Int?): Boolean = n != null && n in HANDICAP_START_SCORE_MIN..HANDICAP_START_SCORE_MAX

/** Clamp requested legs ahead to 0...legsToWin-1. */
fun clampLegsHeadStart(n: Int, legsToWin: Int): Int =
  n.coerceIn(0, legsToWin.coerceAtLeast(1) - 1)

/** Read a side's handicap from JSON; an invalid start score is dropped. */
fun sideHandicapOf(j: JSONObject?): SideHandicap {
  if (j == null) return SideHandicap()
  // optInt yields 0 for a missing, null or non-numeric value, so the isNull check turns an absent
  // or explicit null into no start score, and any other out-of-range value is then dropped by the
  // validity check.
  val raw = j.optInt("startScore", 0).takeIf { !j.isNull("startScore") }
  return SideHandicap(
    startScore = raw?.takeIf { isValidHandicapStartScore(it) },
    legsHeadStart = j.optInt("legsHeadStart", 0).coerceAtLeast(0),
  )
}

/** The start score to use for a side this match (handicap start score or the base). */
fun sideStartScore(base: Int, h: SideHandicap?): Int {
  if (h == null) return base
  // The start score is checked again, so an out-of-range value set directly on SideHandicap still
  // falls back to base.
  h.startScore?.let { if (isValidHandicapStartScore(it)) return it }
  return base
}

/** True when a side carries any handicap (a non-default start score or legs ahead). */
fun sideHasHandicap(base: Int, h: SideHandicap?): Boolean {
  if (h == null) return false
  if (h.legsHeadStart > 0) return true
  // A valid start score equal to the base score is not a handicap.
  if (isValidHandicapStartScore(h.startScore)) return h.startScore != base
  return false
}

/** Human chip label, e.g. "HCP 301 · +1". */
fun handicapChipLabel(base: Int, h: SideHandicap?): String? {
  if (h == null || !sideHasHandicap(base, h)) return null
  val parts = mutableListOf<String>()
  if (isValidHandicapStartScore(h.startScore) && h.startScore != base) parts += "${h.startScore}"
  if (h.legsHeadStart > 0) {
    // The word "leg(s)" appears only when there is no score part, e.g. "HCP +2 legs" but "HCP 301
    // · +2".
    parts += if (parts.isNotEmpty()) "+${h.legsHeadStart}" else "+${h.legsHeadStart} leg${if (h.legsHeadStart == 1) "" else "s"}"
  }
  return "HCP " + parts.joinToString(" · ")
}

/** Field-level validation message, or null when blank/valid. */
fun handicapStartInputError(raw: String): String? {
  val t = raw.trim()
  if (t.isEmpty()) return null
  // Input is trimmed first, and blank input counts as no error, so an empty field is accepted.
  val n = t.toIntOrNull() ?: return "Type a number."
  return if (isValidHandicapStartScore(n)) null else "A start score must be 101–1001."
}

// ---------- Host error → sentence (handicap RPC codes) --------------------

/**
 * Maps a host refusal code to a readable sentence; unknown or missing codes
 * give `fallback`.
 */
fun matchRulesRefusalText(code: String?, fallback: String): String = when (code) {
  "cricket_no_start_score" -> "Cricket has no start score."
  "handicap_start_score" -> "A handicap start score must be 101–1001."
  "handicap_legs" -> "Legs ahead must be smaller than First to."
  "tournament_finished" -> "The event is over."
  "handicap_match_started" -> "The handicap can be changed only before the match starts."
  else -> fallback
}

// ---------- Roster readout ------------------------------------------------

/** Readable handicap summary for a roster row, e.g. "HCP 301", "HCP +1 leg", "HCP 301 · +1". */
fun handicapRosterLabel(startScore: Int?, legs: Int?): String {
  val parts = mutableListOf<String>()
  if (startScore != null) parts += "$startScore"
  if (legs != null && legs > 0) {
    parts += if (parts.isNotEmpty()) "+$legs" else "+$legs leg${if (legs == 1) "" else "s"}"
  }
  // An empty roster handicap shows as "HCP —".
  return "HCP " + if (parts.isEmpty()) "—" else parts.joinToString(" · ")
}
