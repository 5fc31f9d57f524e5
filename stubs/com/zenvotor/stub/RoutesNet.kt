// Routes of the stand-in backend (see StandInBackend.kt) for the net area of the app: a stand-in
// for the World Darts results source (SofaScore, an outside host), under /sofascore/api/v1. Point
// the app at it with SofascoreDirect.base = backend.baseUrl + "/sofascore/api/v1". Events are
// rows of the "sofascore_events" table, shaped as the source sends them.
package com.zenvotor.stub

import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

internal fun StandInBackend.netRoutes() {
    val src = "/sofascore/api/v1"
    fun day(e: JSONObject) = Instant.ofEpochSecond(e.optLong("startTimestamp")).atZone(ZoneOffset.UTC).toLocalDate().toString()
    fun tournamentId(e: JSONObject) = e.optJSONObject("tournament")?.optJSONObject("uniqueTournament")?.optString("id")
    route("GET", "$src/sport/darts/events/live") {
        ok(JSONObject().put("events", rows("sofascore_events") { it.optJSONObject("status")?.optString("type") == "inprogress" }))
    }
    route("GET", "$src/sport/darts/scheduled-tournaments/{day}/page/{page}") {
        // One page holds every tournament with an event that day.
        val scheduled = if (param("page") != "1") emptyList() else table("sofascore_events")
            .filter { day(it) == param("day") && tournamentId(it) != null }.distinctBy { tournamentId(it) }
            .map { JSONObject().put("tournament", it.getJSONObject("tournament")) }
        ok(JSONObject().put("scheduled", JSONArray(scheduled)).put("hasNextPage", false))
    }
    route("GET", "$src/unique-tournament/{id}/scheduled-events/{day}") {
        ok(JSONObject().put("events", rows("sofascore_events") { tournamentId(it) == param("id") && day(it) == param("day") }))
    }
    route("GET", "$src/event/{id}") {
        val e = find("sofascore_events", param("id")) ?: return@route err(404, "not_found", "No such event")
        ok(JSONObject().put("event", e))
    }
}
