// Routes of the stand-in backend (see StandInBackend.kt) for the event evening an organiser runs:
// the standings of every group in one read, the evening's stages, the playoff's state, closing the
// evening once its final is played and the places that follow from the bracket. Everything is
// worked out from the matches, groups and participants the store holds (see RoutesEvent.kt).
package com.zenvotor.stub

import org.json.JSONArray
import org.json.JSONObject

/** Wins, losses and legs of every participant (of [group], when given) from the finished matches, best first. */
internal fun StandInBackend.eveningStandings(tid: String, uid: String?, group: String? = null): JSONArray {
    val done = table("matches").filter { it.optString("tournamentId") == tid && it.optString("status") == "completed" }
    val rows = table("participants").filter { it.optString("tournamentId") == tid && (group == null || it.optString("groupId") == group) }.map { p ->
        val pid = p.getString("id")
        var w = 0; var l = 0; var lw = 0; var ll = 0
        for (m in done) {
            val side = when (pid) { m.optString("player1Id") -> 1; m.optString("player2Id") -> 2; else -> continue }
            val legs = m.getJSONObject("legs")
            lw += legs.optInt("player$side"); ll += legs.optInt("player${3 - side}")
            if (m.optString("winnerId") == pid) w++ else l++
        }
        JSONObject().put("participantId", pid).put("participantName", p.optString("participantName")).put("wins", w).put("losses", l)
            .put("legsWon", lw).put("legsLost", ll).put("totalPoints", 2 * w).put("isMe", p.optString("userId") == uid)
    }.sortedWith(compareByDescending<JSONObject> { it.getInt("totalPoints") }.thenByDescending { it.getInt("legsWon") - it.getInt("legsLost") })
    rows.forEachIndexed { i, r -> r.put("rank", i + 1) }
    return JSONArray(rows)
}

internal fun StandInBackend.eveningRoutes() {
    fun knockout(tid: String) = table("matches").filter { it.optString("tournamentId") == tid && it.optString("stage") == "knockout" }
    /** The bracket is played out once its last round holds one finished match. */
    fun playoffFinished(ko: List<JSONObject>): Boolean {
        val last = ko.maxOfOrNull { it.optInt("round") } ?: return false
        return ko.filter { it.optInt("round") == last }.let { it.size == 1 && it[0].optString("status") == "completed" }
    }
    fun loserOf(m: JSONObject) = if (m.optString("winnerId") == m.optString("player1Id")) m.optString("player2Id") else m.optString("player1Id")

    route("GET", "/tournaments/{id}/groups/standings") {
        val ids = query["groupIds"]?.split(',')?.filter { it.isNotBlank() }
        ok(JSONObject().put("groups", JSONArray(table("groups").filter { it.optString("tournamentId") == param("id") && (ids == null || it.getString("id") in ids) }
            .map { g -> JSONObject().put("groupId", g.getString("id")).put("standings", eveningStandings(param("id"), userId, g.getString("id"))) })))
    }
    // The group stage once drawn, and the knockout once its first round is.
    route("GET", "/tournaments/{id}/stages") {
        val tid = param("id")
        val stages = JSONArray()
        if (table("groups").any { it.optString("tournamentId") == tid })
            stages.put(JSONObject().put("id", "$tid-groups").put("stageType", "group").put("config", JSONObject()))
        if (knockout(tid).isNotEmpty())
            stages.put(JSONObject().put("id", "$tid-ko").put("stageType", "knockout").put("config", JSONObject()))
        ok(JSONObject().put("stages", stages))
    }
    route("GET", "/tournaments/{id}/stages/{stageId}/playoff-status") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        val ko = knockout(t.getString("id"))
        ok(JSONObject().put("generated", ko.isNotEmpty()).put("finished", playoffFinished(ko)).put("matches", ko.size)
            .put("completed", ko.count { it.optString("status") == "completed" }).put("finalized", t.optString("status") == "completed"))
    }
    route("POST", "/tournaments/{id}/stages/{stageId}/finalize-playoff-stage") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser closes the event")
        val ko = knockout(t.getString("id"))
        when {
            t.optString("status") == "completed" -> return@route err(409, "stage_already_finalized", "The event is already closed")
            ko.isEmpty() -> return@route err(409, "playoff_not_generated", "There is no bracket")
            !playoffFinished(ko) -> return@route err(409, "playoff_not_finished", "Bracket matches are still open")
        }
        t.put("status", "completed").put("completedAt", java.time.Instant.now().toString())
        ok(JSONObject().put("tournament", JSONObject(t.toString())))
    }
    // The event's boards, numbered 1 to its board count; a match is assigned one, then opened on it.
    fun boards(t: JSONObject) = (1..t.optInt("boardCount", 0)).map { JSONObject().put("id", "${t.getString("id")}-board$it").put("boardNumber", it) }
    fun eventMatch(r: StandInBackend.Req): Pair<JSONObject, JSONObject>? {
        val t = find("tournaments", r.param("id")) ?: return null
        return find("matches", r.param("matchId"))?.takeIf { it.optString("tournamentId") == t.getString("id") }?.let { t to it }
    }
    route("GET", "/tournaments/{id}/boards") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        ok(JSONObject().put("boards", JSONArray(boards(t))))
    }
    route("POST", "/tournaments/{id}/matches/{matchId}/assign-board") {
        val (t, m) = eventMatch(this) ?: return@route err(404, "not_found", "No such match")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser assigns boards")
        val b = boards(t).firstOrNull { it.getString("id") == json.optString("boardId") || it.getInt("boardNumber") == json.optInt("boardNumber", -1) }
            ?: return@route err(404, "no_board", "No such board")
        if (m.has("openedOnBoardAt") && m.optInt("boardNumber") != b.getInt("boardNumber")) return@route err(409, "invalid_match_board_transition", "The match is open on another board")
        m.put("boardId", b.getString("id")).put("boardNumber", b.getInt("boardNumber")).put("rev", m.optInt("rev") + 1)
        ok(JSONObject().put("match", m))
    }
    route("POST", "/tournaments/{id}/matches/{matchId}/open-on-board") {
        val (t, m) = eventMatch(this) ?: return@route err(404, "not_found", "No such match")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser opens matches")
        if (!m.has("boardId")) return@route err(409, "match_not_opened_on_board", "The match has no board")
        if (m.isNull("player1Id") || m.isNull("player2Id")) return@route err(409, "bracket_slot_pending", "The opponent is not decided yet")
        m.put("openedOnBoardAt", java.time.Instant.now().toString()).put("rev", m.optInt("rev") + 1)
        ok(JSONObject().put("match", m))
    }
    // Places from the bracket: the final's winner and loser, then the losers of each earlier round, sharing their place.
    route("GET", "/tournaments/{id}/final-placement") {
        val tid = param("id")
        val ko = knockout(tid)
        val out = JSONArray()
        fun put(pid: String, place: Int, band: String) = find("participants", pid)?.let { p ->
            out.put(JSONObject().put("participantId", pid).put("displayName", p.optString("participantName")).put("place", place).put("band", band))
        }
        if (playoffFinished(ko)) {
            val rounds = ko.map { it.optInt("round") }.distinct().sortedDescending()
            val final = ko.single { it.optInt("round") == rounds[0] }
            put(final.getString("winnerId"), 1, "champion"); put(loserOf(final), 2, "runner_up")
            var place = 3
            rounds.drop(1).forEachIndexed { i, r ->
                val losers = ko.filter { it.optInt("round") == r && it.optString("status") == "completed" }.map { loserOf(it) }
                losers.forEach { put(it, place, if (i == 0) "semifinal" else if (i == 1) "quarterfinal" else "round_$r") }
                place += losers.size
            }
        }
        ok(JSONObject().put("placements", out))
    }
}
