/*
 * Turns the server's night-card JSON into a NightCardData. It returns null unless both a
 * tournament id and a player name are present, and reads the matches, totals and records with
 * defaults for anything absent.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.core.NightCardData
import com.zenvotor.app.core.NightCardMatch
import com.zenvotor.app.net.str
import org.json.JSONObject

/** A night card from the server's answer; null when it names no tournament or player. */
fun parseNightCardJson(j: JSONObject): NightCardData? {
    // Absent or JSON-null keys give null rather than optInt's 0, so a missing checkout shows as
    // unknown, not as zero.
    fun intOrNull(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
    // NaN is treated as missing too, since optDouble yields NaN for values it cannot read as a
    // number.
    fun dblOrNull(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeUnless { it.isNaN() } else null
    val id = str(j, "tournamentId") ?: return null
    val player = str(j, "playerName") ?: return null
    val arr = j.optJSONArray("matches")
    // Entries that are not objects or lack a matchId are dropped, and a missing matches array
    // gives an empty list.
    val matches = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.mapNotNull { m ->
        NightCardMatch(str(m, "matchId") ?: return@mapNotNull null, str(m, "opponent"), str(m, "stage"), m.optBoolean("won"),
            m.optInt("legsWon"), m.optInt("legsLost"), dblOrNull(m, "average"))
    }
    return NightCardData(
        tournamentId = id, eventName = str(j, "eventName"), atIso = str(j, "atIso") ?: str(j, "at") ?: "",
        hostName = str(j, "hostName"), playerName = player, ready = j.optBoolean("ready", true),
        placeLabel = str(j, "placeLabel"), placeOf = j.optInt("placeOf"), average = dblOrNull(j, "average"),
        usualAverage = dblOrNull(j, "usualAverage"), count180 = j.optInt("count180"),
        highestCheckout = intOrNull(j, "highestCheckout"), bestLegDarts = intOrNull(j, "bestLegDarts"),
        matchesWon = j.optInt("matchesWon"), matchesLost = j.optInt("matchesLost"),
        legsWon = j.optInt("legsWon"), legsLost = j.optInt("legsLost"), matches = matches,
    )
}
