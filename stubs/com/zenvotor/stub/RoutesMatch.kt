// Routes of the stand-in backend (see StandInBackend.kt) for the match area of the app: training
// and bot matches, X01 scoring by visit or by dart with busts, checkouts, legs and the match's end,
// undo, the live snapshot a scoreboard reads, the bot's turn and a tournament match's page. Every
// number is worked out from the visits sent; matches live in the "matches" table beside the events'.
package com.zenvotor.stub

import org.json.JSONArray
import org.json.JSONObject

/** Totals up to 180 that three darts can't make. */
private val NO_THREE_DARTS = setOf(163, 166, 169, 172, 173, 175, 176, 178, 179)

private fun StandInBackend.playerOf(userId: String?, name: String, n: Int, matchId: String): JSONObject =
    JSONObject().put("participantId", "$matchId-p$n").put("userId", userId ?: JSONObject.NULL)
        .put("displayName", userId?.let { find("users", it) }?.optString("displayName") ?: name)

/** Sets up X01 scoring on [m] once: players, remainings, legs and the visits of the leg. */
private fun StandInBackend.x01(m: JSONObject): JSONObject {
    if (m.has("visits")) return m
    val id = m.getString("id")
    if (!m.has("player1")) m.put("player1", JSONObject().put("participantId", m.optString("player1Id", "$id-p1"))
        .put("displayName", find("participants", m.optString("player1Id"))?.optString("participantName") ?: "Player 1"))
    if (!m.has("player2") && m.has("player2Id")) m.put("player2", JSONObject().put("participantId", m.getString("player2Id"))
        .put("displayName", find("participants", m.getString("player2Id"))?.optString("participantName") ?: "Player 2"))
    val start = m.optInt("startingScore", 501)
    m.put("matchId", id).put("gameType", "x01").put("startingScore", start).put("legsToWin", m.optInt("legsToWin", 1))
        .put("setsToWin", 0).put("doubleOut", m.optBoolean("doubleOut", true))
        // A stored finished match keeps its end, legs and finished legs.
        .put("status", if (m.optString("status") == "completed") "completed" else "in_progress")
        .put("legsP1", m.optInt("legsP1")).put("legsP2", m.optInt("legsP2")).put("starter", 1).put("visits", JSONArray())
        .put("finishedLegs", m.optJSONArray("finishedLegs") ?: JSONArray())
    return live(m)
}

/** An event's match under way as a scoreboard reads it. */
internal fun StandInBackend.scoreboard(m: JSONObject): JSONObject = x01(m)

private fun sides(m: JSONObject) = if (m.has("player2") && !m.isNull("player2")) 2 else 1

/** The side to throw: the leg's starter, then in turn. */
private fun thrower(m: JSONObject): Int {
    val n = m.getJSONArray("visits").length()
    return if (sides(m) == 1) 1 else (m.optInt("starter", 1) - 1 + n) % 2 + 1
}

/** Writes what a scoreboard reads onto the row: remainings, rounds, thrower, averages. */
private fun live(m: JSONObject): JSONObject {
    val legs = m.optJSONArray("finishedLegs") ?: JSONArray()
    // A finished match shows its last leg as it ended.
    val visits = m.getJSONArray("visits").takeIf { it.length() > 0 || m.optString("status") != "completed" || legs.length() == 0 }
        ?: legs.getJSONObject(legs.length() - 1).getJSONArray("visits")
    val start = m.getInt("startingScore")
    val rem = intArrayOf(start, start); val darts = intArrayOf(0, 0); val scored = intArrayOf(0, 0)
    val rounds = JSONArray(); val count = intArrayOf(0, 0)
    // The averages count every leg of the match: the finished ones, then this one.
    val played = (0 until legs.length()).map { legs.getJSONObject(it).getJSONArray("visits") }.let { l -> if (l.any { it === visits }) l else l + visits }
    for (leg in played) for (i in 0 until leg.length()) {
        val v = leg.getJSONObject(i); val s = v.getInt("side") - 1
        val score = if (v.optBoolean("bust")) 0 else v.getInt("score")
        darts[s] += v.optInt("darts", 3); scored[s] += score
        if (leg !== visits) continue
        rem[s] -= score
        val r = count[s]++
        while (rounds.length() <= r) rounds.put(JSONObject().put("visitNumber", rounds.length() + 1)
            .put("player1Score", JSONObject.NULL).put("player2Score", JSONObject.NULL).put("isCurrent", false))
        rounds.getJSONObject(r).put("player${s + 1}Score", score)
    }
    val t = thrower(m)
    val p = m.optJSONObject("player$t")
    // Once the leg is under way, the visit being thrown closes the list: the thrower's darts so far.
    val open = m.optJSONArray("openDarts") ?: JSONArray()
    if (m.optString("status") == "in_progress" && visits.length() + open.length() > 0) rounds.put(JSONObject().put("visitNumber", rounds.length() + 1)
        .put("player1Score", JSONObject.NULL).put("player2Score", JSONObject.NULL).put("isCurrent", true)
        .put("player${t}Score", (0 until open.length()).sumOf { open.getJSONObject(it).getInt("score") }))
    m.put("remainingP1", rem[0]).put("remainingP2", rem[1]).put("currentLegVisits", rounds)
        .put("avgP1", if (darts[0] > 0) scored[0] * 3.0 / darts[0] else 0.0)
        .put("avgP2", if (darts[1] > 0) scored[1] * 3.0 / darts[1] else 0.0)
        .put("rev", m.optInt("rev") + 1)
    if (m.optString("status") == "in_progress") m.put("currentThrowerSideParticipantId", p?.opt("participantId") ?: JSONObject.NULL)
        .put("currentThrowerPlayerId", p?.opt("userId") ?: JSONObject.NULL)
    else m.put("currentThrowerSideParticipantId", JSONObject.NULL).put("currentThrowerPlayerId", JSONObject.NULL)
    return m
}

/** Scores a visit of [total] for the thrower: a bust counts nothing, a checkout wins the leg. */
private fun StandInBackend.visit(m: JSONObject, total: Int, darts: Int, thrown: JSONArray = JSONArray(), badFinish: Boolean = false): StandInBackend.Reply {
    if (m.optString("status") != "in_progress") return err(409, "match_not_in_progress", "The match is over")
    if (total !in 0..180 || total in NO_THREE_DARTS) return err(422, "invalid_total", "Three darts can't score $total")
    val side = thrower(m)
    val left = m.getInt("remainingP$side") - total
    val bust = left < 0 || (left == 1 && m.optBoolean("doubleOut", true)) || (left == 0 && badFinish)
    m.getJSONArray("visits").put(JSONObject().put("side", side).put("score", total).put("bust", bust).put("darts", darts).put("thrown", thrown))
    var result = if (bust) "bust" else "ok"
    if (!bust && left == 0) {
        result = "leg_won"
        val legs = m.getInt("legsP$side") + 1
        m.put("legsP$side", legs)
        m.getJSONArray("finishedLegs").put(JSONObject().put("winnerSide", side).put("visits", m.getJSONArray("visits")))
        m.put("visits", JSONArray()).put("starter", if (sides(m) == 1) 1 else 3 - m.getInt("starter"))
        if (legs >= m.getInt("legsToWin")) {
            result = "match_won"
            m.put("status", "completed").put("winnerId", m.getJSONObject("player$side").opt("participantId"))
            // An event's match keeps its legs, as a result the organiser enters does, and moves its evening on.
            find("tournaments", m.optString("tournamentId"))?.let { t ->
                m.put("legs", JSONObject().put("player1", m.getInt("legsP1")).put("player2", m.getInt("legsP2"))).put("completedAt", java.time.Instant.now().toString())
                advance(t)
            }
        }
    }
    live(m)
    return ok(JSONObject().put("result", result).put("bust", bust).put("match", m).put("rev", m.getInt("rev"))
        .put("remaining", m.getInt("remainingP$side")).put("legFinished", result.endsWith("_won")).put("matchFinished", result == "match_won"))
}

/** One dart for the thrower: the visit closes after three darts, a bust or a checkout. */
private fun StandInBackend.dart(m: JSONObject, seg: Int, mul: Int): StandInBackend.Reply {
    if (seg !in 0..20 && seg != 25 || mul !in 0..3 || seg == 25 && mul == 3) return err(422, "invalid_dart", "No such dart")
    val open = m.optJSONArray("openDarts") ?: JSONArray().also { m.put("openDarts", it) }
    open.put(JSONObject().put("segment", seg).put("multiplier", mul).put("score", seg * mul))
    val sum = (0 until open.length()).sumOf { open.getJSONObject(it).getInt("score") }
    val left = m.getInt("remainingP${thrower(m)}") - sum
    if (open.length() < 3 && left > 1) return ok(JSONObject().put("result", "dart").put("match", live(m)).put("remaining", left).put("legFinished", false))
    m.remove("openDarts")
    // Double out: a finish on a dart that is no double (the bull counts as one) is a bust.
    return visit(m, sum, open.length(), open, mul != 2 && m.optBoolean("doubleOut", true))
}

private fun pid(m: JSONObject, side: Int): Any = m.optJSONObject("player$side")?.opt("participantId") ?: JSONObject.NULL

/** A visit as a match record lists it: who threw, from what to what, its darts. */
private fun visitRecord(m: JSONObject, v: JSONObject, i: Int, from: Int): JSONObject {
    val thrown = v.optJSONArray("thrown") ?: JSONArray()
    return JSONObject().put("id", "${m.getString("id")}-v$i").put("turnIndex", i).put("playerId", pid(m, v.getInt("side")))
        .put("bust", v.optBoolean("bust")).put("startValue", from).put("endValue", if (v.optBoolean("bust")) from else from - v.getInt("score"))
        .put("remaining", if (v.optBoolean("bust")) from else from - v.getInt("score"))
        .put("dartsThrown", v.optInt("darts", 3)).put("dartCount", v.optInt("darts", 3))
        .put("darts", JSONArray((0 until thrown.length()).map { JSONObject(thrown.getJSONObject(it).toString()).put("dartNumber", it + 1) }))
        .put("slots", JSONArray((0 until thrown.length()).map { JSONObject(thrown.getJSONObject(it).toString()).put("slotIndex", it) }))
}

/** The visits of a leg as records, each with the score it started from. */
private fun legRecords(m: JSONObject, visits: JSONArray): List<JSONObject> {
    val left = IntArray(3) { m.getInt("startingScore") }
    return (0 until visits.length()).map { i ->
        val v = visits.getJSONObject(i); val s = v.getInt("side")
        visitRecord(m, v, i, left[s]).also { left[s] = it.getInt("endValue") }
    }
}

/** The visit under way, as a scorer names it in `expect`: its leg, its id and place, and the darts thrown so far. */
private fun head(m: JSONObject): JSONObject {
    val legId = "${m.getString("id")}-leg${m.getJSONArray("finishedLegs").length() + 1}"
    val n = m.getJSONArray("visits").length()
    return JSONObject().put("legId", legId).put("visitId", "$legId-v$n").put("visitIndex", n)
        .put("playerId", pid(m, thrower(m))).put("dartCount", m.optJSONArray("openDarts")?.length() ?: 0)
}

/** A refusal when the scorer's `expect` names another visit than the one under way (another device scored first), else null. */
private fun StandInBackend.changed(m: JSONObject, expect: JSONObject?): StandInBackend.Reply? {
    val now = head(m)
    if (expect == null || expect.keys().asSequence().all { !now.has(it) || now.get(it).toString() == expect.get(it).toString() }) return null
    return err(409, "scoring_state_changed", "The score changed on another device")
}

internal fun StandInBackend.matchRoutes() {
    fun match(id: String) = find("matches", id)?.let { x01(it) }

    // ---- practice: training and bot matches ----
    route("POST", "/training/match") {
        practiceMatch(json, userId)?.let { return@route it }
        val mode = json.optString("trainingMode", "local_sparring")
        val m = insert("matches", JSONObject().put("mode", mode).put("userA", userId ?: JSONObject.NULL))
        val id = m.getString("id")
        m.put("startingScore", json.optInt("sparringStartingScore", json.optInt("startingScore", 501)))
            .put("legsToWin", json.optInt("sparringLegsToWin", 1))
            .put("player1", playerOf(userId, "You", 1, id))
        if (json.optString("sparringSetup") == "human_vs_guest") m.put("player2", playerOf(null, "Guest", 2, id))
        x01(m)
        created(JSONObject().put("matchId", id).put("match", m))
    }
    route("GET", "/bots") {
        val names = listOf("Beginner", "Casual", "Intermediate", "Advanced", "Pro")
        ok(JSONObject().put("bots", JSONArray((1..5).map { JSONObject().put("id", "bot-$it").put("level", it).put("name", "${names[it - 1]} bot") })))
    }
    route("POST", "/bots/match") {
        val level = json.optString("botId").removePrefix("bot-").toIntOrNull() ?: return@route err(404, "no_bot", "No such bot")
        val m = insert("matches", JSONObject().put("mode", "bot").put("botLevel", level).put("userA", userId ?: JSONObject.NULL)
            .put("legsToWin", json.optInt("legsToWin", 1)).put("startingScore", json.optString("format", "501").toIntOrNull() ?: 501))
        val id = m.getString("id")
        m.put("player1", playerOf(userId, "You", 1, id)).put("player2", playerOf(null, "Bot", 2, id))
        x01(m)
        created(JSONObject().put("matchId", id).put("match", m))
    }
    // The bot scores about ten points a level a dart and checks out what two darts can finish.
    route("POST", "/matches/{id}/bot-turn") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        if (thrower(m) != 2 || m.optString("mode") != "bot") return@route err(409, "not_bot_turn", "It is not the bot's turn")
        val left = m.getInt("remainingP2")
        val per = (m.optInt("botLevel", 3) * 10).coerceIn(10, 60)
        val darts = JSONArray()
        val total = if (left <= 40 && left % 2 == 0) { darts.put(JSONObject().put("segment", left / 2).put("multiplier", 2)); left }
            else minOf(3 * per, (left - 2).coerceAtLeast(0)).also { t ->
                var rest = t
                repeat(3) { val d = minOf(rest, per); darts.put(JSONObject().put("segment", minOf(d, 20)).put("multiplier", if (d > 20) (d + 19) / 20 else 1)); rest -= d }
            }
        val r = visit(m, total, darts.length())
        if (r.code != 200) return@route r
        ok(JSONObject(r.body).put("botDarts", darts))
    }

    // ---- scoring ----
    // A match waiting for its start is under way from here.
    route("POST", "/matches/{id}/start") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        if (m.optString("status") == "pending") m.put("status", "in_progress").put("rev", m.getInt("rev") + 1)
        ok(JSONObject().put("match", m).put("rev", m.getInt("rev")))
    }
    route("GET", "/matches/{id}/rev") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        ok(JSONObject().put("rev", m.getInt("rev")))
    }
    route("GET", "/matches/{id}/live-snapshot") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        val mine = (1..2).firstOrNull { m.optJSONObject("player$it")?.optString("userId") == userId } ?: 0
        ok(JSONObject().put("match", m).put("status", m.optString("status")).put("mySide", mine).put("myParticipantId", if (mine == 0) JSONObject.NULL else pid(m, mine)))
    }
    route("POST", "/matches/{id}/visit") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        changed(m, json.optJSONObject("expect"))?.let { return@route it }
        visit(m, json.optInt("total", -1), json.optInt("checkoutDart", 3))
    }
    // A dart at a time: the visit closes after three darts, a bust or a checkout.
    for (path in listOf("/matches/{id}/throw", "/matches/{id}/throw-at")) route("POST", path) {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        if (m.optString("status") != "in_progress") return@route err(409, "match_not_in_progress", "The match is over")
        changed(m, json.optJSONObject("expect"))?.let { return@route it }
        dart(m, json.optInt("segment"), json.optInt("multiplier"))
    }
    // The pad's choice for a side: a visit's total or dart by dart, kept on the match as the scoreboard reads it.
    route("PATCH", "/matches/{id}/input-mode") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        m.put(json.optString("participantSlot") + "InputMode", json.optString("inputMode")).put("rev", m.getInt("rev") + 1)
        ok(JSONObject().put("match", m).put("rev", m.getInt("rev")))
    }
    // What a scorer reads before and after a dart: players, legs, the leg's visits and the open one.
    route("GET", "/matches/{id}/scoring-state") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        val legNo = m.getJSONArray("finishedLegs").length() + 1
        val legId = "${m.getString("id")}-leg$legNo"
        val closed = legRecords(m, m.getJSONArray("visits"))
        val open = m.optJSONArray("openDarts") ?: JSONArray()
        val t = thrower(m)
        // The visit under way is listed last, with the darts thrown so far.
        val visits = if (open.length() == 0) closed else closed + visitRecord(m, JSONObject().put("side", t).put("score", 0)
            .put("darts", open.length()).put("thrown", open), closed.size, m.getInt("remainingP$t")).put("id", "$legId-v${closed.size}")
        ok(JSONObject().put("rev", m.getInt("rev")).put("status", m.optString("status")).put("winnerId", m.opt("winnerId") ?: JSONObject.NULL)
            .put("startingScore", m.getInt("startingScore")).put("legsToWin", m.getInt("legsToWin"))
            .put("players", JSONArray((1..sides(m)).map { JSONObject().put("participantId", pid(m, it)).put("side", it) }))
            .put("score", JSONObject().put("legs", JSONObject().put("player1", m.getInt("legsP1")).put("player2", m.getInt("legsP2"))))
            .put("currentLeg", JSONObject().put("legId", legId).put("legNumber", legNo).put("status", "in_progress")
                .put("startingPlayerId", pid(m, m.optInt("starter", 1)))
                // The thrower's remaining takes off the darts of the visit under way.
                .put("remaining", JSONArray((1..sides(m)).map { JSONObject().put("participantId", pid(m, it))
                    .put("remaining", m.getInt("remainingP$it") - if (it == t) (0 until open.length()).sumOf { d -> open.getJSONObject(d).getInt("score") } else 0) }))
                .put("visits", JSONArray(visits)))
            .put("head", head(m))
            .put("throwerId", if (m.optString("status") == "in_progress") pid(m, t) else JSONObject.NULL))
    }
    // The match record: both players and every leg, visit by visit.
    route("GET", "/matches/{id}") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        val legs = m.getJSONArray("finishedLegs")
        val organizer = m.optString("tournamentId").takeIf { it.isNotEmpty() }?.let { find("tournaments", it) }?.optString("organizerId")
        ok(JSONObject(m.toString()).put("gameMode", modeOf(m)).put("player1Id", pid(m, 1)).put("player2Id", pid(m, 2))
            .put("viewerManagesTournament", userId != null && organizer == userId).put("legs", JSONArray((0 until legs.length()).map { i ->
            val l = legs.getJSONObject(i)
            JSONObject().put("setNumber", 1).put("legNumber", i + 1).put("startingScore", m.getInt("startingScore"))
                .put("winnerId", pid(m, l.getInt("winnerSide"))).put("visits", JSONArray(legRecords(m, l.getJSONArray("visits"))))
        })))
    }
    // The scorer ends the visit: darts still open close it as thrown; with none open the turn has already passed.
    route("POST", "/matches/{id}/advance-turn") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        val open = m.optJSONArray("openDarts")?.takeIf { it.length() > 0 } ?: return@route ok(JSONObject().put("match", m).put("rev", m.getInt("rev")))
        m.remove("openDarts")
        visit(m, (0 until open.length()).sumOf { open.getJSONObject(it).getInt("score") }, open.length(), open)
    }
    route("POST", "/matches/{id}/undo") {
        val m = match(param("id")) ?: return@route err(404, "not_found", "No such match")
        val visits = m.getJSONArray("visits")
        val open = m.optJSONArray("openDarts")
        if (open != null && open.length() > 0) open.remove(open.length() - 1)
        else if (visits.length() == 0) return@route err(409, "nothing_to_undo", "Nothing to undo in this leg")
        else visits.remove(visits.length() - 1)
        ok(JSONObject().put("match", live(m)))
    }
    route("POST", "/matches/{id}/leave") {
        val m = find("matches", param("id")) ?: return@route err(404, "not_found", "No such match")
        m.put("status", "abandoned")
        ok(JSONObject().put("match", m))
    }

    // ---- the online lobby: who is there, invites and challenges taken, the prep and the chat ----
    fun displayName(uid: String?) = uid?.let { find("users", it) }?.optString("displayName") ?: "Player"
    route("GET", "/lobby/players") {
        val uid = userId ?: return@route unauthorized()
        val here = table("lobby_presence").filter { it.optString("id") != uid }.map { p ->
            val u = find("users", p.getString("id"))
            // A present player takes challenges unless hidden or already in an online match.
            val busy = table("matches").any { m -> m.optString("mode") == "online" && m.optString("status") == "in_progress" &&
                (1..2).any { m.optJSONObject("player$it")?.optString("userId") == p.getString("id") } }
            val available = u?.optBoolean("osgAvailable", true) ?: true
            JSONObject().put("id", p.getString("id")).put("userId", p.getString("id")).put("displayName", displayName(p.getString("id")))
                .put("available", available).put("osgInviteEligible", available && !busy)
                .put("osgAvailabilityState", if (busy) "busy_in_match" else if (available) "online_available" else "online_unavailable")
        }
        ok(JSONObject().put("players", JSONArray(here)))
    }
    // Everyone a player can pick for a quick tournament.
    route("GET", "/lobby/users") {
        userId ?: return@route unauthorized()
        ok(JSONObject().put("users", JSONArray(table("users").map { u ->
            JSONObject().put("id", u.getString("id")).put("displayName", u.optString("displayName")).put("username", u.optString("name")).put("countryCode", u.opt("countryCode") ?: JSONObject.NULL)
        })))
    }
    route("GET", "/osg/availability") {
        val u = user ?: return@route unauthorized()
        ok(JSONObject().put("state", if (u.optBoolean("osgAvailable", true)) "online_available" else "online_unavailable"))
    }
    route("PATCH", "/osg/availability") {
        val u = user ?: return@route unauthorized()
        u.put("osgAvailable", json.optString("state") == "online_available")
        ok(JSONObject().put("state", json.optString("state")))
    }
    fun prep(sender: String, receiver: String, start: Int, legs: Int, status: String) = insert("osg_invites", JSONObject()
        .put("senderId", sender).put("receiverId", receiver).put("senderDisplayName", displayName(sender))
        .put("receiverDisplayName", displayName(receiver)).put("startingScore", start).put("legsToWin", legs).put("status", status)
        .put("osgStartingScore", start).put("osgLegsToWin", legs))
    route("POST", "/osg/invites") {
        val uid = userId ?: return@route unauthorized()
        val to = json.optString("receiverId", json.optString("userId"))
        if (find("users", to) == null) return@route err(404, "not_found", "No such player")
        val setup = json.optJSONObject("gameSetup") ?: JSONObject()
        created(JSONObject().put("invite", prep(uid, to, setup.optInt("startingScore", 501), setup.optInt("legsToWin", 3), "pending")))
    }
    route("POST", "/osg/invites/{id}/accept") {
        val inv = find("osg_invites", param("id"))?.takeIf { it.optString("receiverId") == userId && it.optString("status") == "pending" }
            ?: return@route err(404, "not_found", "No such invite")
        ok(JSONObject().put("invite", inv.put("status", "accepted_prep")))
    }
    route("POST", "/osg/invites/{id}/decline") {
        val inv = find("osg_invites", param("id"))?.takeIf { it.optString("receiverId") == userId } ?: return@route err(404, "not_found", "No such invite")
        ok(JSONObject().put("invite", inv.put("status", "declined")))
    }
    route("POST", "/osg/challenges/{id}/take") {
        val uid = userId ?: return@route unauthorized()
        val c = find("challenges", param("id"))?.takeIf { it.optString("status") == "open" } ?: return@route err(404, "not_found", "This challenge is gone")
        if (c.optString("creatorId") == uid) return@route err(409, "own_challenge", "This is your own challenge")
        c.put("status", "taken").put("takenBy", uid)
        ok(JSONObject().put("challenge", c).put("invite",
            prep(c.optString("creatorId"), uid, c.optInt("startingScore", 501), c.optInt("legsToWin", 3), "accepted_prep")))
    }
    // The prep: each side marks ready; once both have, the match starts with the sender as player 1.
    fun prepOf(id: String, uid: String?) = find("osg_invites", id)?.takeIf { uid != null && (it.optString("senderId") == uid || it.optString("receiverId") == uid) }
    fun startWhenReady(inv: JSONObject) {
        if (inv.optString("status") != "accepted_prep" || !inv.has("senderPrepContinueAt") || !inv.has("receiverPrepContinueAt")) return
        val m = insert("matches", JSONObject().put("mode", "online").put("startingScore", inv.optInt("startingScore", 501)).put("legsToWin", inv.optInt("legsToWin", 3)))
        val id = m.getString("id")
        m.put("player1", playerOf(inv.getString("senderId"), "Player 1", 1, id)).put("player2", playerOf(inv.getString("receiverId"), "Player 2", 2, id))
        x01(m)
        inv.put("status", "match_started").put("matchId", id)
    }
    route("POST", "/osg/invites/{id}/prep/continue") {
        val inv = prepOf(param("id"), userId) ?: return@route err(404, "osg_lobby_missing", "This prep is gone")
        inv.put(if (inv.optString("senderId") == userId) "senderPrepContinueAt" else "receiverPrepContinueAt", java.time.Instant.now().toString())
        startWhenReady(inv)
        ok(JSONObject().put("invite", inv))
    }
    route("POST", "/osg/invites/{id}/prep/resolve") {
        val inv = prepOf(param("id"), userId) ?: return@route err(404, "osg_lobby_missing", "This prep is gone")
        startWhenReady(inv)
        ok(JSONObject().put("invite", inv))
    }
    route("POST", "/osg/invites/{id}/prep/abort") {
        val inv = prepOf(param("id"), userId) ?: return@route err(404, "osg_lobby_missing", "This prep is gone")
        ok(JSONObject().put("invite", inv.put("status", "aborted")))
    }
    route("GET", "/osg/invites/overview") {
        val uid = userId ?: return@route unauthorized()
        val mine = table("osg_invites").filter { it.optString("senderId") == uid || it.optString("receiverId") == uid }
        ok(JSONObject().put("incoming", JSONArray(mine.filter { it.optString("receiverId") == uid && it.optString("status") == "pending" }))
            .put("activePrepOrMatch", mine.lastOrNull { it.optString("status") in setOf("accepted_prep", "match_started") } ?: JSONObject.NULL))
    }
    route("GET", "/lobby/chat/messages") {
        userId ?: return@route unauthorized()
        ok(JSONObject().put("messages", rows("lobby_chat")).put("canPost", true))
    }
    route("POST", "/lobby/chat/messages") {
        val uid = userId ?: return@route unauthorized()
        val text = json.optString("text").trim()
        if (text.isEmpty()) return@route err(422, "empty", "Say something first")
        created(JSONObject().put("message", insert("lobby_chat", JSONObject().put("userId", uid).put("displayName", displayName(uid)).put("text", text))))
    }

    // ---- a board device of an event: the board it runs and the match that board calls next ----
    fun boardSession(r: StandInBackend.Req) = table("board_sessions").firstOrNull {
        it.optString("token") == r.headers["X-Tournament-Access-Token"] && it.optString("eventId") == r.param("id") }
    fun disconnected() = err(401, "board_device_disconnected", "This device is no longer on the event")
    route("GET", "/tournaments/{id}/device-board") {
        val s = boardSession(this) ?: return@route disconnected()
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        val taken = table("board_sessions").filter { it !== s && it.optString("eventId") == param("id") && it.has("boardNumber") }.map { it.getInt("boardNumber") }
        ok(JSONObject().put("boardNumber", s.opt("boardNumber") ?: JSONObject.NULL).put("boardCount", t.opt("boardCount") ?: JSONObject.NULL)
            .put("takenBoards", JSONArray(taken)).put("venueKey", t.opt("venueKey") ?: JSONObject.NULL))
    }
    route("PUT", "/tournaments/{id}/device-board") {
        val s = boardSession(this) ?: return@route disconnected()
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        val n = json.optInt("boardNumber")
        if (n !in 1..t.optInt("boardCount", 99)) return@route err(422, "board_out_of_range", "No board $n at this event")
        ok(JSONObject().put("boardNumber", s.put("boardNumber", n).getInt("boardNumber")))
    }
    route("GET", "/tournaments/{id}/device-board/next") {
        val s = boardSession(this) ?: return@route disconnected()
        val n = s.optInt("boardNumber", 0)
        val mine = table("matches").filter { it.optString("tournamentId") == param("id") && n > 0 && it.optInt("boardNumber") == n }
        val next = mine.firstOrNull { it.optString("status") !in setOf("completed", "in_progress") }
        val name = { pid: String -> find("participants", pid)?.optString("participantName") }
        ok(JSONObject().put("boardNumber", if (n > 0) n else JSONObject.NULL).put("busy", mine.any { it.optString("status") == "in_progress" })
            .put("match", next?.let { JSONObject().put("id", it.getString("id")).put("player1Name", name(it.optString("player1Id")))
                .put("player2Name", name(it.optString("player2Id"))).put("stageLabel", "Round ${it.optInt("round", 1)}") } ?: JSONObject.NULL))
    }

    // ---- an event's protocol: the standings and every match, counted from the played matches ----
    route("GET", "/tournaments/{id}/protocol") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        val name = { pid: String? -> pid?.let { find("participants", it) }?.optString("participantName") ?: "—" }
        val all = table("matches").filter { it.optString("tournamentId") == param("id") }
        val played = all.filter { it.optString("status") == "completed" && !it.optBoolean("bye") }
        fun legs(m: JSONObject, s: Int) = m.optJSONObject("legs")?.optInt("player$s") ?: m.optInt("legsP$s")
        val rows = HashMap<String, IntArray>()   // won, lost, legs for, legs against
        for (m in played) for (s in 1..2) {
            val pid = m.optString("player${s}Id"); val r = rows.getOrPut(pid) { IntArray(4) }
            val mine = legs(m, s); val theirs = legs(m, 3 - s)
            // A walkover is won with no legs: its winner is named.
            r[if (if (m.has("winnerId")) m.optString("winnerId") == pid else mine > theirs) 0 else 1]++; r[2] += mine; r[3] += theirs
        }
        val order = rows.entries.sortedWith(compareBy({ -it.value[0] }, { -(it.value[2] - it.value[3]) }))
        // A walkover's loser who played no match did not show; a board is used once a match on it is opened, under way or played.
        val walkovers = played.filter { it.optBoolean("forfeited") }
        val showed = played.filter { !it.optBoolean("forfeited") }.flatMap { listOf(it.optString("player1Id"), it.optString("player2Id")) }
        val noShow = walkovers.map { w -> listOf(w.optString("player1Id"), w.optString("player2Id")).first { it != w.optString("winnerId") } }.toSet() - showed.toSet()
        val boards = all.filter { (it.optString("status") in setOf("completed", "in_progress") || it.has("openedOnBoardAt")) && !it.isNull("boardNumber") }.map { it.getInt("boardNumber") }.toSet()
        ok(JSONObject().put("header", JSONObject().put("name", t.optString("name")))
            .put("operations", JSONObject().put("registered", table("participants").count { it.optString("tournamentId") == param("id") })
                .put("played", rows.size - noShow.size).put("noShow", noShow.size).put("matchesPlayed", played.size).put("matchesForfeited", walkovers.size)
                .put("legsPlayed", played.sumOf { legs(it, 1) + legs(it, 2) }).put("boardsUsed", boards.size))
            .put("standings", JSONArray(order.mapIndexed { i, (pid, r) ->
                JSONObject().put("place", i + 1).put("displayName", name(pid)).put("won", r[0]).put("lost", r[1])
                    .put("legsFor", r[2]).put("legsAgainst", r[3])
            }))
            .put("matches", JSONArray(played.map { m ->
                JSONObject().put("player1", name(m.optString("player1Id"))).put("player2", name(m.optString("player2Id")))
                    .put("score1", legs(m, 1)).put("score2", legs(m, 2)).put("forfeited", m.optBoolean("forfeited"))
            })))
    }

    // A match's format: the legs (and sets) to win, refused once its event is over.
    route("PUT", "/tournaments/{id}/matches/{matchId}/format") {
        val m = match(param("matchId"))?.takeIf { it.optString("tournamentId") == param("id") } ?: return@route err(404, "not_found", "No such match")
        if (find("tournaments", param("id"))?.optString("status") in setOf("completed", "finished"))
            return@route err(409, "tournament_finished", "tournament_finished")
        m.put("legsToWin", json.optInt("legsToWin", m.getInt("legsToWin"))).put("setsToWin", json.optInt("setsToWin", m.optInt("setsToWin"))).put("formatSetByHand", true)
        ok(JSONObject().put("outcome", "changed").put("status", m.optString("status")).put("legsToWin", m.getInt("legsToWin"))
            .put("setsToWin", m.getInt("setsToWin")).put("p1Legs", m.getInt("legsP1")).put("p2Legs", m.getInt("legsP2")))
    }

    // ---- a tournament match's page: the score, both sides' numbers and each leg's last visits ----
    route("GET", "/tournaments/{id}/matches/{matchId}/center") {
        val m = match(param("matchId"))?.takeIf { it.optString("tournamentId") == param("id") }
            ?: return@route err(404, "not_found", "No such match")
        fun stats(side: Int) = figures(m, side).put("average", m.getDouble("avgP$side"))
        val legs = m.getJSONArray("finishedLegs")
        ok(JSONObject().put("match", m).put("stats", JSONObject().put("p1", stats(1)).put("p2", stats(2)))
            .put("legs", JSONArray((0 until legs.length()).map { i ->
                val l = legs.getJSONObject(i); val v = l.getJSONArray("visits")
                JSONObject().put("setNumber", 1).put("legNumber", i + 1).also { o ->
                    for (s in 1..2) (v.length() - 1 downTo 0).map { v.getJSONObject(it) }.firstOrNull { it.getInt("side") == s }?.let {
                        o.put("p$s", JSONObject().put("scored", it.getInt("score")).put("bust", it.optBoolean("bust"))
                            .put("checkout", l.getInt("winnerSide") == s).put("left", JSONObject.NULL))
                    }
                }
            })))
    }
}
