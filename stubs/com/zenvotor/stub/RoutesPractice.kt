// Routes of the stand-in backend (see StandInBackend.kt) for practice games recorded on the
// server: around the clock, a training match whose target moves on with every hit. Every number
// is worked out from the darts sent; the games live in the "matches" table.
package com.zenvotor.stub

import org.json.JSONObject

/** A practice game that /training/match starts here rather than as an X01 match; null for the others. */
internal fun StandInBackend.practiceMatch(json: JSONObject, userId: String?): StandInBackend.Reply? {
    if (json.optString("trainingMode") != "around_clock") return null
    val m = insert("matches", JSONObject().put("mode", "around_clock").put("userA", userId ?: JSONObject.NULL)
        .put("setup", json.optString("aroundClockSetup", "solo")).put("status", "in_progress").put("target", 1).put("darts", 0).put("hits", 0))
    return created(JSONObject().put("matchId", m.getString("id")).put("match", m))
}

internal fun StandInBackend.practiceRoutes() {
    // One dart at the target: 1 to 20 take any ring of the number, then the bull (21) takes either bull.
    route("POST", "/matches/{id}/training/throw") {
        val m = find("matches", param("id"))?.takeIf { it.optString("mode") == "around_clock" } ?: return@route err(404, "not_found", "No such game")
        if (m.optString("status") != "in_progress") return@route err(409, "match_not_in_progress", "The game is over")
        val seg = json.optInt("segment"); val target = m.getInt("target")
        val hit = if (target >= 21) seg == 25 else seg == target
        m.put("darts", m.getInt("darts") + 1)
        if (hit) m.put("hits", m.getInt("hits") + 1).put("target", target + 1)
        if (m.getInt("target") > 21) m.put("status", "completed")
        ok(JSONObject().put("hit", hit).put("target", m.getInt("target")).put("completed", m.optString("status") == "completed").put("match", m))
    }
}
