package com.zenvotor.app.ui

import com.zenvotor.app.core.WdSetScore
import com.zenvotor.app.core.wdIsSets
import com.zenvotor.app.core.wdRoundName
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one event object; missing fields become null or a default instead of throwing.
 */
class WdEvent(val raw: JSONObject) {
    val id: Long = raw.optLong("id")
    val start: Long? = longOrNull(raw, "startTimestamp")
    /**
     * A missing status becomes empty, so live, finished and upcoming are all false.
     */
    val status: String = str(raw, "status") ?: ""
    val statusDescription: String? = str(raw, "statusDescription")
    private val tournament: JSONObject? = raw.optJSONObject("tournament")
    val tournamentId: Long? = tournament?.let { longOrNull(it, "uniqueTournamentId") }
    val tournamentName: String = tournament?.let { str(it, "name") } ?: "Tournament"
    val logoUrl: String? = tournament?.let { str(it, "logoUrl") }
    val groupName: String? = tournament?.let { str(it, "groupName") }
    val seasonId: Long? = longOrNull(raw, "seasonId")
    /**
     * With no round object, wdRoundName still gets called, with a null name and a null number.
     */
    val roundName: String = raw.optJSONObject("round").let { round ->
        wdRoundName(round?.let { str(it, "name") }, round?.let { intOrNull(it, "number") })
    }
    val bestOfSets: Int? = raw.optJSONObject("format")?.let { intOrNull(it, "bestOfSets") }
    val bestOfLegs: Int? = raw.optJSONObject("format")?.let { intOrNull(it, "bestOfLegs") }
    val home: WdSide = side(raw.optJSONObject("home"))
    val away: WdSide = side(raw.optJSONObject("away"))
    val winnerCode: Int? = intOrNull(raw, "winnerCode")
    val throwing: String? = str(raw, "throwing")
    /**
     * A missing array gives an empty list, and non-object entries are skipped; a missing set
     * number reads as 0.
     */
    val sets: List<WdSetScore> =
        (raw.optJSONArray("sets") ?: org.json.JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { s -> WdSetScore(s.optInt("set"), intOrNull(s, "home"), intOrNull(s, "away")) }
            }
        }

    val live: Boolean get() = status == "inprogress"
    val finished: Boolean get() = status == "finished"
    val upcoming: Boolean get() = status == "notstarted"
    val isSets: Boolean get() = wdIsSets(bestOfSets)

    /** One title line: [tournamentName] alone when the group is empty or already part of it,
     *  the group alone when it contains the tournament name, otherwise both joined by " · ". */
    val title: String get() {
        val g = groupName?.trim().orEmpty()
        return when {
            // With "World Open": group "World Open" gives "World Open", "World Open Finals" gives
            // the group, and "Day 2" gives "World Open · Day 2".
            g.isEmpty() || tournamentName.contains(g, ignoreCase = true) -> tournamentName
            g.contains(tournamentName, ignoreCase = true) -> g
            else -> "$tournamentName · $g"
        }
    }

    /**
     * A null side object yields a WdSide whose fields are all null.
     */
    private fun side(j: JSONObject?) =
        WdSide(
            j?.let { longOrNull(it, "id") },
            j?.let { str(it, "name") },
            j?.let { str(it, "photoUrl") },
            j?.let { str(it, "flagCode") },
            j?.let { intOrNull(it, "score") },
            j?.let { str(it, "point") },
        )
}
