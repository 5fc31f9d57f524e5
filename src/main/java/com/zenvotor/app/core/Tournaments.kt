package com.zenvotor.app.core

import kotlin.math.floor

// Tournaments — pure logic.

const val RUD_MIN_TOURNAMENT_ENTRY = 200

// Offline matches needed before an average counts for an average range.
const val AVERAGE_RANGE_MIN_MATCHES = 5

// Sort modes.
const val SORT_START = "start"
const val SORT_ENTRY = "entry"
const val SORT_PLAYERS = "players"

val BAND_UNKNOWN = Band(null, null, null)

/** Band value rounded to 0.1 for display. */
@Suppress("FunctionMinLength")
fun fmtBand(v: Double): String {
    val r = jround(v * 10.0) / 10.0
    // Whole values drop the ".0", so 62.0 prints as "62" and 62.5 stays "62.5".
    return if (r == floor(r)) r.toInt().toString() else r.toString()
}

/** The text shown when a band refuses the player. */
fun bandRefusal(reason: String?, limit: Double?): String {
    return when (reason) {
        "no_online_average" -> "Play a tournament first — there is nothing to measure yet"
        "average_below_class" -> if (limit != null) "Your average is below ${fmtBand(limit)}" else "Your average is below this band"
        "average_above_class" -> if (limit != null) "Your average is above ${fmtBand(limit)}" else "Your average is above this band"
        else -> "Not open to you"
    }
}

/** Countdown to the start: "Dd HH:MM" or "H:MM:SS"; empty once started. */
fun startsIn(millis: Long): String {
    // Zero or a negative remainder means the start has passed, so the result is empty.
    if (millis <= 0L) return ""
    // Integer division drops partial seconds: 1999 ms counts as 1 s.
    val sec = (millis / 1000L)
    val d = sec / 86_400L
    val h = (sec % 86_400L) / 3_600L
    val mi = (sec % 3_600L) / 60L
    val s = sec % 60L
    // 90_061_000 ms gives 1d 01:01. Seconds are shown only when less than a day remains.
    return if (d > 0L) {
        coreFormat("%dd %02d:%02d", d, h, mi)
    } else {
        coreFormat("%d:%02d:%02d", h, mi, s)
    }
}

/** «501 · RACE TO 3 SETS» / «501 · RACE TO 3». */
fun tournamentTerms(startingScore: Int, legsToWin: Int, setsToWin: Int): String {
    // A positive set count wins over the legs value.
    val race = if (setsToWin > 0) "RACE TO $setsToWin SETS" else "RACE TO $legsToWin"
    return "$startingScore · $race"
}

/** The entry fee chip: «200 RUD», or «FREE» with no fee. */
fun entryLabel(rud: Int): String =
    if (rud > 0) "$rud RUD" else "FREE"

/** A range bound: whole numbers without decimals, others rounded to two places. */
fun formatRangeBound(v: Double): String =
    if (v == floor(v)) v.toLong().toString() else (kotlin.math.round(v * 100) / 100).toString()

/** Average range label, or null when there is no range. */
fun averageRangeLabel(min: Double?, max: Double?): String? = when {
    min != null && max != null -> "Average ${formatRangeBound(min)}–${formatRangeBound(max)}"
    min != null -> "Average ${formatRangeBound(min)}+"
    max != null -> "Average up to ${formatRangeBound(max)}"
    else -> null
}

/** Why the player can't join an event limited to an average range. */
fun averageRangeRefusalText(min: Double?, max: Double?, reason: String?, playerAverage: Double?, matches: Int): String {
    val range = when {
        min != null && max != null -> "averages ${formatRangeBound(min)}–${formatRangeBound(max)}"
        min != null -> "averages ${formatRangeBound(min)}+"
        max != null -> "averages up to ${formatRangeBound(max)}"
        else -> "a set average range"
    }
    val lead = "This event is for $range"
    if (reason == "no_average") {
        // Never below 1, so the text can't ask for 0 matches even when matches is already 5 or
        // more.
        val left = maxOf(1, AVERAGE_RANGE_MIN_MATCHES - matches)
        // With no matches at all, the full requirement is stated instead of a remainder.
        val next = if (matches > 0) {
            "play $left more offline ${if (left == 1) "match" else "matches"}"
        } else {
            "play $AVERAGE_RANGE_MIN_MATCHES offline matches first"
        }
        return "$lead and needs an offline average — $next. " + "Ask the organizer to add you."
    }
    // The player's average is shown to two decimals and left out when unknown.
    val yours = if (playerAverage != null) " (yours: ${coreFormat("%.2f", playerAverage)})" else ""
    return "$lead$yours. Ask the organizer to add you."
}
