// Routes of the stand-in backend (see StandInBackend.kt) for a brand's leagues: the overview, the
// events linked to a league and its seasons, and the league's settings. Leagues, brands and their
// staff live in the "leagues", "orgs" and "orgAdmins" tables; everything is worked out from them.
package com.zenvotor.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StandInBackend.leagueRoutes() {
    fun staff(orgId: String?, uid: String?) = uid != null && table("orgAdmins").any { it.optString("orgId") == orgId && it.optString("userId") == uid }
    fun linked(lid: String) = table("league_events").filter { it.optString("leagueId") == lid }.mapNotNull { find("tournaments", it.optString("tournamentId")) }
    fun seasons(lid: String) = table("seasons").filter { it.optString("leagueId") == lid }
    fun players(tid: String) = table("participants").filter { it.optString("tournamentId") == tid }

    route("GET", "/organizations/{org}/series-leaderboards/{league}/overview") {
        val l = find("leagues", param("league"))?.takeIf { it.optString("orgId") == param("org") } ?: return@route err(404, "not_found", "No such league")
        // Every player of a linked event or a season counts once.
        val ids = linked(l.getString("id")).flatMap { t -> players(t.getString("id")).map { it.optString("userId", it.getString("id")) } } +
            seasons(l.getString("id")).flatMap { s -> table("season_participants").filter { it.optString("seasonId") == s.getString("id") }.map { it.optString("userId") } }
        val org = find("orgs", l.optString("orgId"))
        ok(JSONObject(l.toString()).put("playersCount", ids.toSet().size).put("eventsCount", linked(l.getString("id")).size)
            .put("hostOrganization", org?.let { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")) } ?: JSONObject.NULL))
    }
    // An event joins the league with the points it awards.
    route("POST", "/organizations/{org}/series-leaderboards/{league}/tournaments") {
        val l = find("leagues", param("league"))?.takeIf { it.optString("orgId") == param("org") } ?: return@route err(404, "not_found", "No such league")
        if (!staff(l.optString("orgId"), userId)) return@route err(403, "forbidden", "Only the brand's staff add events to its leagues")
        val t = find("tournaments", json.optString("tournamentId")) ?: return@route err(404, "not_found", "No such event")
        if (table("league_events").any { it.optString("leagueId") == l.getString("id") && it.optString("tournamentId") == t.getString("id") })
            return@route err(409, "duplicate_tournament_link", "The event is already in this league")
        t.put("leagueId", l.getString("id")).put("organizationId", l.optString("orgId"))
        created(JSONObject().put("link", insert("league_events", JSONObject().put("leagueId", l.getString("id")).put("tournamentId", t.getString("id"))
            .put("pointsRules", json.optJSONArray("pointsRules") ?: JSONArray()))))
    }
    route("GET", "/leagues/{id}/events") {
        ok(JSONObject().put("items", JSONArray(linked(param("id")).map { t ->
            JSONObject().put("tournament", JSONObject(t.toString()).put("registeredCount", players(t.getString("id")).size))
        })))
    }
    route("GET", "/leagues/{id}/seasons") {
        val limit = query["limit"]?.toIntOrNull() ?: 20
        ok(JSONObject().put("seasons", JSONArray(seasons(param("id")).take(limit).map { s ->
            JSONObject(s.toString()).put("participantCount", table("season_participants").count { it.optString("seasonId") == s.getString("id") })
                .put("divisionCount", table("season_divisions").count { it.optString("seasonId") == s.getString("id") })
        })))
    }
    route("GET", "/leagues/{id}/settings") {
        val l = find("leagues", param("id")) ?: return@route err(404, "not_found", "No such league")
        ok(JSONObject().put("name", l.optString("name")).put("description", l.opt("description") ?: JSONObject.NULL)
            .put("pointsSystemInfo", l.opt("pointsSystemInfo") ?: JSONObject.NULL).put("logoUrl", l.opt("logoUrl") ?: JSONObject.NULL))
    }
    route("PATCH", "/leagues/{id}/settings") {
        val l = find("leagues", param("id")) ?: return@route err(404, "not_found", "No such league")
        if (!staff(l.optString("orgId"), userId)) return@route err(403, "forbidden", "Only the brand's staff edit its leagues")
        if (json.has("name") && json.optString("name").isBlank()) return@route err(422, "invalid_name", "Give the league a name")
        json.keys().forEach { k -> if (k in setOf("name", "description", "pointsSystemInfo")) l.put(k, json.get(k)) }
        ok(JSONObject(l.toString()))
    }

    // ---- cycles: several seasons of a league played as one table ----
    fun cycleJson(c: JSONObject) = JSONObject(c.toString())
        .put("memberCount", table("cycle_members").count { it.optString("cycleId") == c.getString("id") })
        .put("divisions", rows("cycle_divisions") { it.optString("cycleId") == c.getString("id") })
    route("GET", "/leagues/{id}/cycles") {
        ok(JSONObject().put("cycles", JSONArray(table("cycles").filter { it.optString("leagueId") == param("id") }.map { cycleJson(it) })))
    }
    route("POST", "/leagues/{id}/cycles") {
        val l = find("leagues", param("id")) ?: return@route err(404, "not_found", "No such league")
        if (!staff(l.optString("orgId"), userId)) return@route err(403, "forbidden", "Only the brand's staff run its cycles")
        val n = json.optString("name").trim().ifEmpty { return@route err(422, "invalid_name", "Name the cycle") }
        created(JSONObject().put("cycle", cycleJson(insert("cycles", JSONObject().put("leagueId", l.getString("id")).put("name", n)
            .put("structure", json.optString("structure", "flat")).put("status", "active")))))
    }
    // Each member's points over the cycle's seasons: two a won match.
    route("GET", "/league-cycles/{id}/standings") {
        val c = find("cycles", param("id")) ?: return@route err(404, "not_found", "No such cycle")
        val seasonIds = table("cycle_seasons").filter { it.optString("cycleId") == c.getString("id") }.map { it.optString("seasonId") }.toSet()
        val played = table("season_matches").filter { it.optString("seasonId") in seasonIds && it.optString("status") == "COMPLETED" }
        fun points(uid: String) = 2 * played.count { m -> (1..2).any { m.optString("player${it}Id") == uid && m.optInt("player${it}Legs") > m.optInt("player${3 - it}Legs") } }
        // Every player of the cycle's seasons and every seated member, in the division they are seated in.
        val seated = table("cycle_members").filter { it.optString("cycleId") == c.getString("id") }
        val members = (seated + table("season_participants").filter { it.optString("seasonId") in seasonIds }.filter { p -> seated.none { it.optString("userId") == p.optString("userId") } }
            .map { JSONObject().put("userId", it.optString("userId")) }).distinctBy { it.optString("userId") }
        val divs = table("cycle_divisions").filter { it.optString("cycleId") == c.getString("id") }.map { it.getString("id") to it.opt("name") } + (null to JSONObject.NULL)
        ok(JSONObject().put("divisions", JSONArray(divs.mapNotNull { (did, dn) ->
            members.filter { it.optString("divisionId").ifEmpty { null } == did }.takeIf { it.isNotEmpty() }?.let { ms ->
                JSONObject().put("name", dn).put("rows", JSONArray(ms.map { m ->
                    JSONObject().put("userId", m.optString("userId")).put("displayName", find("users", m.optString("userId"))?.optString("displayName") ?: "Player")
                        .put("points", points(m.optString("userId")))
                }.sortedByDescending { it.getInt("points") }))
            }
        })))
    }
    fun runnable(r: StandInBackend.Req): JSONObject? = find("cycles", r.param("id"))?.takeIf { staff(find("leagues", it.optString("leagueId"))?.optString("orgId"), r.userId) }
    route("GET", "/league-cycles/{id}/events") {
        val ids = table("cycle_seasons").filter { it.optString("cycleId") == param("id") }.map { it.optString("seasonId") }
        ok(JSONObject().put("events", JSONArray(ids.mapNotNull { find("seasons", it) }.map {
            JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("status", it.optString("status")) })))
    }
    route("POST", "/league-cycles/{id}/seasons") {
        val c = runnable(this) ?: return@route err(403, "forbidden", "Only the brand's staff run its cycles")
        val s = find("seasons", json.optString("seasonId"))?.takeIf { it.optString("leagueId") == c.optString("leagueId") }
            ?: return@route err(404, "not_found", "No such season in this league")
        if (table("cycle_seasons").any { it.optString("cycleId") == c.getString("id") && it.optString("seasonId") == s.getString("id") })
            return@route err(409, "already_in_cycle", "The season is already in this cycle")
        created(JSONObject().put("link", insert("cycle_seasons", JSONObject().put("cycleId", c.getString("id")).put("seasonId", s.getString("id")))))
    }
    route("POST", "/league-cycles/{id}/divisions") {
        val c = runnable(this) ?: return@route err(403, "forbidden", "Only the brand's staff run its cycles")
        if (c.optString("structure") != "divisions") return@route err(409, "no_divisions", "This cycle plays one table")
        val n = json.optString("name").trim().ifEmpty { return@route err(422, "invalid_name", "Name the division") }
        created(JSONObject().put("division", insert("cycle_divisions", JSONObject().put("cycleId", c.getString("id")).put("name", n).put("order", json.optInt("order")))))
    }
    // Seats a player into one of the cycle's divisions.
    route("POST", "/league-cycles/{id}/members") {
        val c = runnable(this) ?: return@route err(403, "forbidden", "Only the brand's staff run its cycles")
        val d = find("cycle_divisions", json.optString("divisionId"))?.takeIf { it.optString("cycleId") == c.getString("id") }
            ?: return@route err(404, "not_found", "No such division in this cycle")
        if (find("users", json.optString("userId")) == null) return@route err(404, "no_user", "No such player")
        val m = table("cycle_members").firstOrNull { it.optString("cycleId") == c.getString("id") && it.optString("userId") == json.optString("userId") }
            ?: insert("cycle_members", JSONObject().put("cycleId", c.getString("id")).put("userId", json.optString("userId")))
        ok(JSONObject().put("member", m.put("divisionId", d.getString("id"))))
    }
    route("POST", "/league-cycles/{id}/close") {
        val c = find("cycles", param("id")) ?: return@route err(404, "not_found", "No such cycle")
        if (!staff(find("leagues", c.optString("leagueId"))?.optString("orgId"), userId)) return@route err(403, "forbidden", "Only the brand's staff run its cycles")
        val n = json.optString("nextName").trim().ifEmpty { return@route err(422, "invalid_name", "Name the next cycle") }
        c.put("status", "completed")
        val next = insert("cycles", JSONObject().put("leagueId", c.optString("leagueId")).put("name", n).put("structure", c.optString("structure")).put("status", "active"))
        // Everyone is seated into the next cycle.
        table("cycle_members").filter { it.optString("cycleId") == c.getString("id") }.forEach {
            insert("cycle_members", JSONObject(it.toString()).put("cycleId", next.getString("id")).apply { remove("id") })
        }
        ok(JSONObject().put("cycle", cycleJson(next)))
    }

    // ---- a season's organiser: the roster while it takes entries, and calling off a match ----
    fun seasonStaff(s: JSONObject, uid: String?) = staff(find("leagues", s.optString("leagueId"))?.optString("orgId"), uid)
    route("POST", "/seasons/{id}/participants") {
        val s = find("seasons", param("id")) ?: return@route err(404, "not_found", "No such season")
        if (!seasonStaff(s, userId)) return@route err(403, "forbidden", "Only the league's staff change the roster")
        if (json.optInt("version") != s.optInt("version")) return@route err(409, "version_conflict", "The season changed meanwhile")
        if (s.optString("status") !in setOf("DRAFT", "ENROLLMENT")) return@route err(409, "roster_closed", "The roster is fixed once the schedule is drawn")
        val p = person(find("users", json.optString("userId"))?.getString("id") ?: return@route err(404, "not_found", "No such player"))
        if (table("season_participants").none { it.optString("seasonId") == s.getString("id") && it.optString("userId") == p.getString("id") })
            insert("season_participants", JSONObject().put("seasonId", s.getString("id")).put("userId", p.getString("id"))
                .put("user", JSONObject().put("username", p.getString("username")).put("profile", p)))
        ok(JSONObject(s.put("version", s.optInt("version") + 1).toString()))
    }
    route("DELETE", "/seasons/{id}/participants/{pid}") {
        val s = find("seasons", param("id")) ?: return@route err(404, "not_found", "No such season")
        if (!seasonStaff(s, userId)) return@route err(403, "forbidden", "Only the league's staff change the roster")
        if (json.optInt("version") != s.optInt("version")) return@route err(409, "version_conflict", "The season changed meanwhile")
        if (s.optString("status") !in setOf("DRAFT", "ENROLLMENT")) return@route err(409, "roster_closed", "The roster is fixed once the schedule is drawn")
        if (!table("season_participants").removeIf { it.optString("seasonId") == s.getString("id") && it.getString("id") == param("pid") })
            return@route err(404, "not_found", "No such player in this season")
        ok(JSONObject(s.put("version", s.optInt("version") + 1).toString()))
    }
    route("PATCH", "/seasons/{id}/matches/{matchId}/cancel") {
        val s = find("seasons", param("id")) ?: return@route err(404, "not_found", "No such season")
        if (!seasonStaff(s, userId)) return@route err(403, "forbidden", "Only the league's staff call off matches")
        val m = find("season_matches", param("matchId"))?.takeIf { it.optString("seasonId") == s.getString("id") } ?: return@route err(404, "no_match", "No such match")
        if (m.optString("status") == "COMPLETED") return@route err(409, "match_played", "A played match keeps its result")
        ok(JSONObject().put("match", m.put("status", "CANCELLED")))
    }
}
