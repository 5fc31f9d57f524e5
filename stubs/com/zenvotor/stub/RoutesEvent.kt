// Routes of the stand-in backend (see StandInBackend.kt) for the event area of the app: online
// and offline tournaments (create, list, register, participants), the draw into groups, match
// results with the standings and the knockout bracket that follow from them, the organiser's hub,
// brand leagues, seasons with their fixtures and table, challenges, and the board-evening PIN.
// Everything is worked out from what was sent and what the in-memory store holds.
package com.zenvotor.stub

import org.json.JSONArray
import org.json.JSONObject

/** A seat of a drawn match: the participant as the match names its side. */
private fun side(p: JSONObject?) = p?.let { JSONObject().put("id", it.getString("id")).put("participantId", it.getString("id"))
    .put("userId", it.opt("userId") ?: JSONObject.NULL).put("displayName", it.optString("participantName")) } ?: JSONObject.NULL

/** The evening's group size and places through per group, as the organiser set them. */
private fun presettings(t: JSONObject) = t.optJSONObject("gameConfig")?.optJSONObject("offlineLeagueGroupPresettings")

/** A drawn match of the event [tid] under its rules: its starting score, legs (its stage's format, else the event's) and in and out. */
internal fun StandInBackend.newMatch(tid: String, a: JSONObject?, b: JSONObject?, stage: String, round: Int, position: Int, group: String?): JSONObject {
    val cfg = find("tournaments", tid)?.optJSONObject("gameConfig") ?: JSONObject()
    val m = insert("matches", JSONObject().put("tournamentId", tid).put("stage", stage).put("round", round).put("position", position)
        .put("groupId", group ?: JSONObject.NULL).put("stageId", "$tid-" + if (stage == "knockout") "ko" else "groups").put("status", "pending").put("rev", 1)
        .put("player1Id", a?.getString("id") ?: JSONObject.NULL).put("player2Id", b?.getString("id") ?: JSONObject.NULL)
        .put("player1", side(a)).put("player2", side(b)))
    m.put("matchId", m.getString("id")).put("startingScore", cfg.optInt("starting_score", 501)).put("legsToWin", cfg.optJSONObject("stageFormats")
        ?.optJSONObject(if (stage == "knockout") "ko" else "groups")?.optInt("legsToWin")?.takeIf { it > 0 } ?: cfg.optInt("legs_to_win", 1))
    for ((k, key) in listOf("in_mode" to "inMode", "out_mode" to "outMode", "double_in" to "doubleIn", "double_out" to "doubleOut")) if (cfg.has(k)) m.put(key, cfg.get(k))
    return m
}

/** The first round of a bracket of the next power of two over [seeds]: seed i meets seed size - 1 - i; a seed with no one to meet has a bye, a win with no match. */
private fun StandInBackend.drawBracket(tid: String, seeds: List<JSONObject?>) {
    val size = generateSequence(2) { it * 2 }.first { it >= seeds.size }
    for (i in 0 until size / 2) newMatch(tid, seeds[i], seeds.getOrNull(size - 1 - i), "knockout", 1, i, null).apply { if (isNull("player2Id"))
        put("status", "completed").put("bye", true).put("winnerId", getString("player1Id")).put("legs", JSONObject().put("player1", 0).put("player2", 0)) }
}

/** Once every group match is played the bracket is drawn from the top of the table (a round robin closes instead); each knockout winner moves on. */
internal fun StandInBackend.advance(t: JSONObject) {
    val tid = t.getString("id")
    val all = table("matches").filter { it.optString("tournamentId") == tid }
    val ko = all.filter { it.optString("stage") == "knockout" }
    if (ko.isEmpty()) {
        if (all.any { it.optString("status") != "completed" }) return
        // A round robin's table is its result: no bracket follows, the evening closes with its last match.
        if (t.optString("format") == "round_robin") { t.put("status", "completed").put("completedAt", java.time.Instant.now().toString()); return }
        // The top places of every group go through, as many as the draw states (two unless set); winners seeded first.
        val adv = presettings(t)?.optInt("advancePerGroup", 2) ?: 2
        val tables = table("groups").filter { it.optString("tournamentId") == tid }.map { eveningStandings(tid, null, it.getString("id")) }
        if (tables.map { goldenLegHolds(tid, it, adv) }.any { it }) return
        val through = (0 until adv).flatMap { place -> tables.mapNotNull { it.optJSONObject(place) } }
        // Byes the organiser decided (decide-byes, RoutesEvening): a bracket of the next power of two, those with a bye seeded first;
        // else the largest bracket those going through fill.
        val seeds = t.optJSONArray("playoffByes")?.let { b -> val bye = (0 until b.length()).map { b.getString(it) }
            through.sortedBy { it.getString("participantId") !in bye } }
            ?: through.take(listOf(16, 8, 4, 2).firstOrNull { it <= through.size } ?: run { t.put("status", "completed"); return })
        drawBracket(tid, seeds.map { find("participants", it.getString("participantId")) })
        return
    }
    val last = ko.maxOf { it.optInt("round") }
    val round = ko.filter { it.optInt("round") == last }.sortedBy { it.optInt("position") }
    if (round.any { it.optString("status") != "completed" }) return
    if (round.size == 1) return // the organiser closes the evening (finalize-playoff-stage, RoutesEvening)
    round.chunked(2).forEachIndexed { i, pair ->
        newMatch(tid, find("participants", pair[0].optString("winnerId")), find("participants", pair[1].optString("winnerId")), "knockout", last + 1, i, null)
    }
}

internal fun StandInBackend.eventRoutes() {
    fun now() = java.time.Instant.now().toString()
    fun name(uid: String?) = uid?.let { find("users", it) }?.let { it.optString("displayName", it.optString("name")) } ?: "Player"
    /** The user a board-evening token stands for is the event itself: it may read, not manage. */
    fun StandInBackend.Req.boardEvent(): String? =
        headers["X-Tournament-Access-Token"]?.let { t -> table("board_sessions").firstOrNull { it.optString("token") == t }?.optString("eventId") }
    // A doubles night's pair seated as one side in the draw is no entrant of its own.
    fun participants(tid: String) = table("participants").filter { it.optString("tournamentId") == tid && !it.optBoolean("pairSide") }
    fun matches(tid: String) = table("matches").filter { it.optString("tournamentId") == tid }
    fun view(t: JSONObject, uid: String?): JSONObject {
        val tid = t.getString("id")
        val o = JSONObject(t.toString())
        val ps = participants(tid)
        o.put("registeredCount", ps.size).put("confirmedCount", ps.size)
        o.put("canManage", uid != null && uid == t.optString("organizerId"))
        if (!o.has("registrationStatus")) o.put("registrationStatus", if (t.optString("status") == "registration") "open" else "closed")
        ps.firstOrNull { it.optString("userId") == uid }?.let { o.put("myParticipantId", it.getString("id")).put("registered", true) }
        return o
    }
    fun addParticipant(tid: String, uid: String): JSONObject =
        participants(tid).firstOrNull { it.optString("userId") == uid }
            ?: insert("participants", JSONObject().put("tournamentId", tid).put("userId", uid)
                .put("participantName", name(uid)).put("displayName", name(uid)).put("status", "active").put("createdAt", now()).put("registeredAt", now()))
    /** A free organiser seats up to 16 players an event (the organizer package offers "More than 16 players per event"). */
    fun freeEventFull(t: JSONObject) = find("users", t.optString("organizerId"))?.optString("plan", "free") == "free" &&
        participants(t.getString("id")).size >= 16
    fun eventSizeRefused() = planRefused("event_size", "A free event seats up to 16 players.")
    /** A seated player with an account stands for a confirmed sign-up; a guest has none. */
    fun registration(p: JSONObject) = JSONObject(p.toString()).put("status", "confirmed")
    fun standings(tid: String, uid: String?, group: String? = null): JSONArray = eveningStandings(tid, uid, group)
    // A group's golden leg, once decided, releases the draw it held.
    tieLegRoutes { advance(it) }

    // ---- tournaments ----
    fun create(r: StandInBackend.Req, quick: Boolean): StandInBackend.Reply {
        val uid = r.userId ?: return unauthorized()
        val b = r.json
        val n = b.optString("name").trim()
        if (n.isEmpty()) return err(422, "invalid_name", "Give the tournament a name")
        val t = JSONObject(b.toString()).put("name", n).put("organizerId", uid).put("hostName", name(uid))
            .put("mode", b.optString("mode", if (quick) "offline" else "online")).put("status", "registration")
            .put("createdAt", now()).put("isQuick", quick)
        insert("tournaments", t)
        return created(JSONObject(view(t, uid).toString()).put("tournament", view(t, uid)))
    }
    route("POST", "/tournaments") { create(this, false) }
    route("POST", "/tournaments/quick") { create(this, true) }
    // A club night: the club's captains and officers create it in one call; the club is its host.
    route("POST", "/clubs/{id}/tournaments") {
        val uid = userId ?: return@route unauthorized()
        val role = table("clubMembers").firstOrNull { it.optString("clubId") == param("id") && it.optString("userId") == uid }?.optString("role")
        if (role != "captain" && role != "officer") return@route err(403, "forbidden", "Only the club's captains and officers run its nights")
        val n = json.optString("name").trim().ifEmpty { return@route err(422, "invalid_name", "Give the night a name") }
        // Unpaid, a club has one night a month: the month it starts in, else this one.
        val month = json.optString("scheduledStartAt").ifEmpty { now() }.take(7)
        if (table("tournaments").any { it.optString("clubId") == param("id") && it.optString("scheduledStartAt").ifEmpty { it.optString("createdAt") }.startsWith(month) })
            return@route planRefused("club_events_month", "A free club has one night a month.")
        val t = insert("tournaments", JSONObject(json.toString()).put("name", n).put("clubId", param("id")).put("organizerId", uid).put("gameConfig", clubNightGameConfig(json))
            .put("hostName", name(uid)).put("mode", json.optString("mode", "offline")).put("status", "registration").put("createdAt", now()))
        created(JSONObject().put("tournamentId", t.getString("id")).put("tournament", view(t, uid)))
    }
    // The club's nights, for its Nights tab and "Next up".
    route("GET", "/clubs/{id}/tournaments") {
        ok(JSONObject().put("tournaments", JSONArray(table("tournaments").filter { it.optString("clubId") == param("id") }.map { view(it, userId) })))
    }
    // The night's place, fees and ranking, its start time, registration opening and average range, as the organiser gives them.
    for (path in listOf("announcement", "registration-settings")) route("PATCH", "/tournaments/{id}/$path") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser edits the event")
        json.keys().forEach { k -> t.put(k, json.get(k)) }
        ok(JSONObject().put("tournament", view(t, userId)))
    }
    // The evening's group size and how many go through from each group, kept in its game config.
    route("PATCH", "/tournaments/{id}/offline-league/group-settings") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser edits the event")
        val size = json.optInt("desiredGroupSize"); val adv = json.optInt("advancePerGroup")
        if (size < 2 || adv !in 1 until size) return@route err(422, "invalid_group_settings", "Fewer players go through than play in a group")
        val cfg = t.optJSONObject("gameConfig") ?: JSONObject().also { t.put("gameConfig", it) }
        cfg.put("offlineLeagueGroupPresettings", JSONObject().put("desiredGroupSize", size).put("advancePerGroup", adv))
        ok(JSONObject().put("tournament", view(t, userId)))
    }
    // The evening's stages (its groups and its knockout), each first to the legs the organiser set, else the night's.
    route("GET", "/tournaments/{id}/offline-league/stage-formats") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        val cfg = t.optJSONObject("gameConfig") ?: JSONObject()
        ok(JSONObject().put("sets", cfg.optInt("sets_to_win", 0) > 0).put("stages", JSONArray(listOf("groups" to "Groups", "ko" to "Knockout").map { (k, label) ->
            val f = cfg.optJSONObject("stageFormats")?.optJSONObject(k)
            JSONObject().put("key", k).put("label", label).put("legsToWin", f?.optInt("legsToWin") ?: cfg.optInt("legs_to_win", 3))
                .put("setsToWin", f?.optInt("setsToWin") ?: cfg.optInt("sets_to_win", 0))
        })))
    }
    route("PATCH", "/tournaments/{id}/offline-league/format") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser edits the event")
        val cfg = t.optJSONObject("gameConfig") ?: JSONObject().also { t.put("gameConfig", it) }
        json.optJSONObject("stageFormats")?.let { f ->
            val kept = cfg.optJSONObject("stageFormats") ?: JSONObject().also { cfg.put("stageFormats", it) }
            f.keys().forEach { k -> kept.put(k, f.get(k)) }
        }
        json.keys().forEach { k -> if (k != "stageFormats" && k != "applyToManual" && k != "liveDecisions") cfg.put(k, json.get(k)) }
        // A stage's new length reaches its matches not yet over: one set by hand only with applyToManual, one under way
        // only by the organiser's decision (interrupt: ended by its score now, or its leg dropped and the new length on).
        var kept = 0; val live = JSONArray(); var ended = false
        json.optJSONObject("stageFormats")?.let { f -> for (m in matches(t.getString("id"))) {
            val n = f.optJSONObject(if (m.optString("stage") == "knockout") "ko" else "groups")?.optInt("legsToWin") ?: continue
            if (m.optString("status") == "completed" || m.optInt("legsToWin") == n) continue
            if (m.optBoolean("formatSetByHand") && !json.optBoolean("applyToManual")) { kept++; continue }
            val a = m.optInt("legsP1"); val b = m.optInt("legsP2"); val lead = if (a == b) 0 else if (a > b) 1 else 2
            val legs = JSONObject().put("player1", a).put("player2", b)
            val underWay = (m.optJSONArray("visits")?.length() ?: 0) > 0
            if (m.optString("status") != "in_progress" || a + b == 0 && !underWay) { m.put("legsToWin", n); continue }
            val kind = if (lead > 0 && maxOf(a, b) >= n) "decides" else if (underWay) "interrupts_leg" else null
            when (json.optJSONObject("liveDecisions")?.optString(m.getString("id"))) {
                "interrupt" -> if (kind != null) {
                    m.put("legsToWin", n).remove("visits"); m.remove("openDarts")
                    if (kind == "decides") { ended = true; m.put("legs", legs).put("status", "completed").put("completedAt", now()).put("winnerId", m.getString("player${lead}Id")) }
                    scoreboard(m)
                }
                "finish" -> {}
                else -> live.put(JSONObject().put("matchId", m.getString("id")).put("player1", m.optJSONObject("player1")?.optString("displayName"))
                    .put("player2", m.optJSONObject("player2")?.optString("displayName")).put("player2Id", m.opt("player2Id"))
                    .put("boardNumber", m.opt("boardNumber")).put("current", JSONObject().put("legsToWin", m.optInt("legsToWin")).put("setsToWin", 0))
                    .put("legs", legs).put("legNumber", a + b + 1).put("legInProgress", underWay)
                    .put("interrupt", kind?.let { JSONObject().put("kind", it).put("winnerId", if (lead > 0) m.opt("player${lead}Id") else null).put("legs", legs) }))
            }
        } }
        if (ended) advance(t)
        ok(JSONObject().put("tournament", view(t, userId)).put("keptManual", kept).put("liveAffected", live))
    }
    route("GET", "/tournaments") {
        ok(JSONObject().put("tournaments", JSONArray(table("tournaments").map { view(it, userId) })))
    }
    route("GET", "/tournaments/{id}") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (userId == null && boardEvent() != param("id")) return@route unauthorized()
        ok(JSONObject(view(t, userId).toString()).put("tournament", view(t, userId)))
    }
    route("GET", "/online-lobby") {
        // The lobby answers per tab: upcoming splits into open (registration running) and announced.
        val list = table("tournaments").filter { it.optString("mode") == "online" }.map { t ->
            view(t, userId).put("players", participants(t.getString("id")).size)
                .put("full", t.has("maxPlayers") && participants(t.getString("id")).size >= t.optInt("maxPlayers"))
        }
        fun of(vararg st: String) = JSONArray(list.filter { it.optString("status") in st })
        val out = JSONObject().put("now", now())
        when (query["tab"]) {
            "ongoing" -> out.put("ongoing", of("in_session", "making_bracket"))
            "finished" -> out.put("finished", of("completed"))
            else -> out.put("open", of("registration")).put("announced", of("announced"))
        }
        ok(out)
    }
    route("GET", "/online-lobby/{id}") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such tournament")
        ok(JSONObject().put("instance", view(t, userId).put("registered", participants(t.getString("id")).any { it.optString("userId") == userId }))
            .put("participants", JSONArray(participants(t.getString("id")))))
    }
    route("GET", "/me/tournament-entry-bands") { ok(JSONObject().put("bands", JSONArray())) }
    route("POST", "/tournaments/{id}/register") {
        val uid = userId ?: return@route unauthorized()
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("status") != "registration") return@route err(409, "registration_closed", "Registration is closed")
        if (t.has("maxPlayers") && participants(t.getString("id")).size >= t.optInt("maxPlayers")) return@route err(409, "full", "This event is full")
        if (freeEventFull(t)) return@route eventSizeRefused()
        val p = addParticipant(t.getString("id"), uid)
        ok(JSONObject().put("status", "confirmed").put("participant", p).put("registration", registration(p)))
    }
    route("GET", "/tournaments/{id}/registrations/me") {
        val p = participants(param("id")).firstOrNull { it.optString("userId") == userId }
            ?: return@route err(404, "not_registered", "Not signed up")
        ok(JSONObject().put("registration", registration(p)).put("status", "confirmed"))
    }
    route("GET", "/tournaments/{id}/participants") {
        ok(JSONObject().put("participants", JSONArray(participants(param("id")))))
    }
    route("POST", "/tournaments/{id}/participants") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser adds players")
        if (freeEventFull(t)) return@route eventSizeRefused()
        if (find("users", json.optString("userId")) == null) return@route err(404, "no_user", "No such player")
        created(JSONObject().put("participant", addParticipant(t.getString("id"), json.optString("userId"))))
    }
    // A player without an account, seated by the organiser under the name given.
    route("POST", "/tournaments/{id}/guest-participants") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser adds players")
        if (freeEventFull(t)) return@route eventSizeRefused()
        val n = listOf(json.optString("firstName"), json.optString("lastName")).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        if (n.isEmpty()) return@route err(422, "invalid_name", "Enter a first name")
        created(JSONObject().put("participant", insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("userId", JSONObject.NULL)
            .put("isGuest", true).put("participantName", n).put("displayName", n).put("status", "active").put("createdAt", now()))))
    }
    route("POST", "/tournaments/{id}/registrations/user/{uid}") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser signs players up")
        if (freeEventFull(t)) return@route eventSizeRefused()
        if (find("users", param("uid")) == null) return@route err(404, "no_user", "No such player")
        ok(JSONObject().put("registration", addParticipant(t.getString("id"), param("uid"))))
    }
    route("GET", "/tournaments/{id}/registrations") {
        ok(JSONObject().put("registrations", JSONArray(participants(param("id")).filter { !it.isNull("userId") }.map { registration(it) })))
    }
    route("GET", "/tournaments/{id}/registrations/public") {
        ok(JSONObject().put("registrations", JSONArray(participants(param("id")).filter { !it.isNull("userId") }.map { registration(it) })))
    }
    route("GET", "/users/me/registered-upcoming-tournaments") {
        val uid = userId ?: return@route unauthorized()
        val ids = table("participants").filter { it.optString("userId") == uid }.map { it.optString("tournamentId") }.toSet()
        ok(JSONObject().put("tournaments", JSONArray(table("tournaments").filter { it.getString("id") in ids }.map { view(it, uid) })))
    }

    // ---- the draw, matches and results ----
    route("POST", "/tournaments/{id}/offline-league/start") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser makes the draw")
        // A doubles night draws its pairs, each a side.
        val ps = if (t.optJSONObject("gameConfig")?.optBoolean("pairs") == true) pairSides(t.getString("id")) else participants(t.getString("id"))
        if (ps.size < 2) return@route err(422, "too_few_players", "At least two players are needed for the draw")
        if (matches(t.getString("id")).isNotEmpty()) return@route err(409, "already_drawn", "The draw is already made")
        // The organiser's plan fixes the groups (members by participant, or by user for a sign-up), their board and legs;
        // without one every player is in one group, in the seeding order.
        val plan = json.optJSONObject("groupPlan")?.optJSONArray("groups")
        // Without a plan, the players are dealt in seeding order into as many groups as the set group size makes (one group unless set).
        val seeded = if (json.optString("seedingMode") == "random") ps.shuffled() else ps
        val count = presettings(t)?.optInt("desiredGroupSize")?.takeIf { it > 1 }?.let { (ps.size + it - 1) / it } ?: 1
        // Playoff only (single elimination): no groups, the players go straight into a bracket.
        val playoff = plan == null && t.optString("format") == "single_elimination"
        if (playoff) drawBracket(t.getString("id"), seeded)
        val groups = if (playoff) emptyList() else if (plan == null) (0 until count).map { g -> seeded.filterIndexed { i, _ -> i % count == g } to JSONObject() }
        else (0 until plan.length()).map { plan.getJSONObject(it) }.map { g ->
            val members = g.optJSONArray("members") ?: JSONArray()
            (0 until members.length()).map { members.getJSONObject(it) }.map { m ->
                m.optString("participantId").takeIf { it.isNotEmpty() }?.let { pid -> ps.firstOrNull { it.getString("id") == pid } }
                    ?: addParticipant(t.getString("id"), m.optString("userId"))
            } to g
        }
        groups.forEachIndexed { gi, (g, terms) ->
            val gid = "${t.getString("id")}-g${gi + 1}"
            insert("groups", JSONObject().put("id", gid).put("tournamentId", t.getString("id")).put("name", "Group ${'A' + gi}"))
            g.forEach { it.put("groupId", gid) }
            var pos = 0
            for (i in g.indices) for (j in i + 1 until g.size) newMatch(t.getString("id"), g[i], g[j], "group", 1, pos++, gid).apply {
                if (terms.has("boardNumber")) put("boardNumber", terms.getInt("boardNumber"))
                if (terms.has("firstToLegs")) put("legsToWin", terms.getInt("firstToLegs"))
            }
        }
        t.put("status", "in_session")
        val n = matches(t.getString("id")).size
        ok(JSONObject().put("tournament", view(t, userId)).put("matches", n).put("matchCount", n))
    }
    route("GET", "/tournaments/{id}/groups") {
        ok(JSONObject().put("groups", JSONArray(table("groups").filter { it.optString("tournamentId") == param("id") }.map { g ->
            JSONObject(g.toString()).put("standings", standings(param("id"), userId, g.getString("id")))
        })))
    }
    route("GET", "/tournaments/{id}/matches") {
        ok(JSONObject().put("matches", JSONArray(matches(param("id")))))
    }
    route("GET", "/tournaments/{id}/live-snapshot") {
        ok(JSONObject().put("matches", JSONArray(matches(param("id")).filter { query["matchId"] == null || it.getString("id") == query["matchId"] }
            .map { if (it.optString("status") == "in_progress") scoreboard(it) else it })))
    }
    route("POST", "/tournaments/{id}/matches/{matchId}/result") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser enters results")
        if (t.optString("status") == "completed") return@route closedEventRefusal()
        val m = find("matches", param("matchId"))?.takeIf { it.optString("tournamentId") == param("id") }
            ?: return@route err(404, "no_match", "No such match")
        val a = json.getInt("player1Legs"); val b = json.getInt("player2Legs")
        if (a == b || a < 0 || b < 0) return@route err(422, "no_winner", "A result needs a winner")
        if (m.isNull("player1Id") || m.isNull("player2Id")) return@route err(409, "not_ready", "Both players aren't known yet")
        m.put("legs", JSONObject().put("player1", a).put("player2", b)).put("status", "completed").put("completedAt", now())
            .put("winnerId", m.getString(if (a > b) "player1Id" else "player2Id")).put("rev", m.optInt("rev") + 1)
        advance(t)
        ok(JSONObject().put("match", m))
    }
    // The organiser's walkover: the match is decided for the side awarded, no legs played.
    route("POST", "/matches/{matchId}/admin-result") {
        val m = find("matches", param("matchId")) ?: return@route err(404, "no_match", "No such match")
        val t = find("tournaments", m.optString("tournamentId"))?.takeIf { it.optString("organizerId") == userId } ?: return@route err(403, "forbidden", "Only the organiser decides matches")
        if (t.optString("status") == "completed") return@route closedEventRefusal()
        val w = json.optString("awardedWinnerId").takeIf { json.optString("resultType") == "walkover" && it.isNotEmpty() && it in listOf(m.optString("player1Id"), m.optString("player2Id")) }
            ?: return@route err(422, "invalid_result", "A walkover goes to one of the match's players")
        m.put("legs", JSONObject().put("player1", 0).put("player2", 0)).put("status", "completed").put("completedAt", now()).put("forfeited", true)
            .put("winnerId", w).put("rev", m.optInt("rev") + 1)
        advance(t)
        ok(JSONObject().put("match", m))
    }
    route("GET", "/tournaments/{id}/final-standings") {
        ok(JSONObject().put("standings", standings(param("id"), userId)))
    }

    // ---- the board evening: a PIN opens the event on this device ----
    route("GET", "/tournaments/{id}/board-pin") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser sees the PIN")
        if (!t.has("boardPin")) t.put("boardPin", (100000 + java.util.Random().nextInt(900000)).toString())
        ok(JSONObject().put("pin", t.getString("boardPin")))
    }
    fun openBoard(t: JSONObject): JSONObject {
        val token = java.util.UUID.randomUUID().toString()
        insert("board_sessions", JSONObject().put("token", token).put("eventId", t.getString("id")))
        return JSONObject().put("sessionToken", token).put("kind", "tournament").put("entityId", t.getString("id")).put("entityName", t.optString("name"))
    }
    route("POST", "/access/kiosk-pin") {
        val t = table("tournaments").firstOrNull { it.has("boardPin") && it.optString("boardPin") == json.optString("pin") }
            ?: return@route err(404, "wrong_pin", "That PIN doesn't open an event")
        ok(openBoard(t))
    }
    route("POST", "/tournaments/{id}/access/pin") {
        val t = find("tournaments", param("id"))?.takeIf { it.has("boardPin") && it.optString("boardPin") == json.optString("pin") }
            ?: return@route err(403, "wrong_pin", "Wrong PIN")
        ok(openBoard(t))
    }

    // ---- the organiser's hub and brand leagues ----
    route("GET", "/me/organizer") {
        val uid = userId ?: return@route unauthorized()
        // The hosts come from the club area's store: the brands the user created or admins, the clubs they captain.
        val orgs = table("orgAdmins").filter { it.optString("userId") == uid }.mapNotNull { a -> find("orgs", a.optString("orgId"))?.let { it to a.optString("role") } }
        val clubs = table("clubMembers").filter { it.optString("userId") == uid && it.optString("role") == "captain" }.mapNotNull { find("clubs", it.optString("clubId")) }
        val events = table("tournaments").filter { it.optString("organizerId") == uid }.map { t ->
            val phase = when (t.optString("status")) { "completed", "cancelled" -> "past"; "in_session", "making_bracket" -> "live"; else -> "upcoming" }
            JSONObject().put("id", t.getString("id")).put("name", t.optString("name")).put("status", t.optString("status")).put("phase", phase)
                .put("kind", "own").put("confirmedCount", participants(t.getString("id")).size)
        }
        ok(JSONObject().put("canOrganize", orgs.isNotEmpty() || clubs.isNotEmpty()).put("events", JSONArray(events))
            .put("brands", JSONArray(orgs.map { (o, role) -> JSONObject().put("id", o.getString("id")).put("name", o.optString("name")).put("role", role) }))
            .put("clubs", JSONArray(clubs.map { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")) })))
    }
    // What the evening's organiser should see to: matches played and live, free boards, unpaid fees and idle boards.
    route("GET", "/tournaments/{id}/organizer-attention") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("organizerId") != userId) return@route err(403, "forbidden", "Only the organiser sees this")
        val ms = matches(t.getString("id"))
        val busy = ms.filter { it.optString("status") == "in_progress" }.map { it.optInt("boardNumber") }.toSet()
        val boards = t.optInt("boardCount", 0)
        val unpaid = if (t.optInt("entryFeeMinor", 0) > 0) participants(t.getString("id")).count { !it.optBoolean("paid") } else 0
        val items = JSONArray()
        if (unpaid > 0) items.put(JSONObject().put("kind", "unpaid").put("title", "$unpaid ${if (unpaid == 1) "player" else "players"} not paid"))
        if (ms.any { it.optString("status") == "pending" }) (1..boards).filter { it !in busy }
            .forEach { items.put(JSONObject().put("kind", "board_idle").put("title", "Board $it is idle")) }
        ok(JSONObject().put("summary", JSONObject().put("played", ms.count { it.optString("status") == "completed" }).put("total", ms.size)
            .put("live", ms.count { it.optString("status") == "in_progress" }).put("boardsFree", (1..boards).count { it !in busy }).put("boardsTotal", boards)).put("items", items))
    }
    route("GET", "/organizations/{org}/series-leaderboards") {
        ok(JSONObject().put("items", rows("leagues") { it.optString("orgId") == param("org") }))
    }
    route("POST", "/organizations/{org}/series-leaderboards") {
        val org = find("orgs", param("org")) ?: return@route err(404, "not_found", "No such brand")
        if (table("orgAdmins").none { it.optString("orgId") == org.getString("id") && it.optString("userId") == userId })
            return@route err(403, "forbidden", "Only the brand's staff create leagues")
        val n = json.optString("name").trim().ifEmpty { return@route err(422, "invalid_name", "Give the league a name") }
        created(JSONObject().put("league", insert("leagues", JSONObject().put("orgId", org.getString("id")).put("name", n).put("isActive", true))))
    }

    // ---- seasons: fixtures and table ----
    fun seasonPlayers(sid: String) = table("season_participants").filter { it.optString("seasonId") == sid }
    fun seasonTable(sid: String): JSONArray {
        val rows = seasonPlayers(sid).map { p ->
            val uid = p.optString("userId")
            var w = 0; var l = 0; var lf = 0; var la = 0
            for (m in table("season_matches").filter { it.optString("seasonId") == sid && it.optString("status") == "COMPLETED" }) {
                val side = when (uid) { m.optString("player1Id") -> 1; m.optString("player2Id") -> 2; else -> continue }
                val mine = m.optInt("player${side}Legs"); val theirs = m.optInt("player${3 - side}Legs")
                lf += mine; la += theirs; if (mine > theirs) w++ else l++
            }
            JSONObject().put("userId", uid).put("username", p.optJSONObject("user")?.optString("username") ?: name(uid))
                .put("won", w).put("lost", l).put("legsFor", lf).put("legsAgainst", la).put("points", 2 * w)
        }.sortedWith(compareByDescending<JSONObject> { it.getInt("points") }.thenByDescending { it.getInt("legsFor") - it.getInt("legsAgainst") })
        rows.forEachIndexed { i, r -> r.put("position", i + 1) }
        return JSONArray(rows)
    }
    route("GET", "/seasons/{id}") {
        val s = find("seasons", param("id")) ?: return@route err(404, "not_found", "No such season")
        ok(JSONObject(s.toString()).put("participantCount", seasonPlayers(s.getString("id")).size)
            .put("league", find("leagues", s.optString("leagueId"))?.let { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("organizationId", it.optString("orgId")) } ?: JSONObject.NULL))
    }
    route("GET", "/seasons/{id}/participants") {
        ok(JSONObject().put("participants", JSONArray(seasonPlayers(param("id")))))
    }
    route("GET", "/seasons/{id}/standings") {
        ok(JSONObject().put("standings", seasonTable(param("id"))))
    }
    route("GET", "/seasons/{id}/matches") {
        val ms = table("season_matches").filter { it.optString("seasonId") == param("id") }
        ok(JSONObject().put("rounds", JSONArray(ms.groupBy { it.optInt("roundNumber") }.toSortedMap().map { (n, list) ->
            JSONObject().put("roundNumber", n).put("matches", JSONArray(list))
        })))
    }
    route("POST", "/seasons/{id}/generate-schedule") {
        val s = find("seasons", param("id")) ?: return@route err(404, "not_found", "No such season")
        if (json.optInt("version") != s.optInt("version")) return@route err(409, "version_conflict", "The season changed meanwhile")
        val ps = seasonPlayers(s.getString("id"))
        if (ps.size < 2) return@route err(422, "too_few_players", "At least two players are needed")
        table("season_matches").removeAll { it.optString("seasonId") == s.getString("id") }
        // Circle method: every player meets every other once, one round after another.
        val list: MutableList<JSONObject?> = ps.toMutableList<JSONObject?>().apply { if (size % 2 == 1) add(null) }
        for (round in 1 until list.size) {
            for (i in 0 until list.size / 2) {
                val h = list[i]; val a = list[list.size - 1 - i]
                if (h != null && a != null) insert("season_matches", JSONObject().put("seasonId", s.getString("id")).put("roundNumber", round)
                    .put("player1Id", h.optString("userId")).put("player2Id", a.optString("userId")).put("status", "SCHEDULED"))
            }
            list.add(1, list.removeAt(list.size - 1))
        }
        s.put("version", s.optInt("version") + 1).put("scheduleGeneratedAt", now())
        // The drawn schedule closes enrolment.
        if (s.optString("status") == "ENROLLMENT") s.put("status", "SCHEDULED").put("registrationStatus", "closed")
        ok(JSONObject(s.toString()))
    }
    route("PATCH", "/seasons/{id}/matches/{matchId}/result") {
        val m = find("season_matches", param("matchId"))?.takeIf { it.optString("seasonId") == param("id") }
            ?: return@route err(404, "no_match", "No such match")
        val a = json.optInt("player1Legs", -1); val b = json.optInt("player2Legs", -1)
        if (a < 0 || b < 0 || a == b) return@route err(422, "no_winner", "A result needs a winner")
        m.put("player1Legs", a).put("player2Legs", b).put("status", "COMPLETED")
        ok(JSONObject().put("match", m))
    }

    // ---- challenges ----
    route("GET", "/osg/challenges") {
        ok(JSONObject().put("challenges", JSONArray(table("challenges").filter { it.optString("status") == "open" }.map { c ->
            val own = c.optString("creatorId") == userId
            JSONObject(c.toString()).put("ownerDisplayName", c.optString("creatorName"))
                .put("eligibility", JSONObject().put("canTake", userId != null && !own).put("reason", if (own) "own_challenge" else JSONObject.NULL))
        })))
    }
    route("POST", "/osg/challenges") {
        val uid = userId ?: return@route unauthorized()
        if (table("challenges").any { it.optString("creatorId") == uid && it.optString("status") == "open" })
            return@route err(409, "already_open", "You already have an open challenge")
        val c = JSONObject(json.toString()).put("creatorId", uid).put("creatorName", name(uid)).put("status", "open").put("createdAt", now())
        created(JSONObject(insert("challenges", c).toString()).put("challenge", c))
    }
    route("POST", "/osg/challenges/{id}/cancel") {
        val c = find("challenges", param("id")) ?: return@route err(404, "not_found", "No such challenge")
        if (c.optString("creatorId") != userId) return@route err(403, "forbidden", "Not your challenge")
        c.put("status", "cancelled"); ok(JSONObject().put("challenge", c))
    }
}
