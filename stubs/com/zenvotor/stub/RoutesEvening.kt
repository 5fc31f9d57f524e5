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
    // The finishing order of a golden leg the group has played places those it tied.
    val finish = table("tie_legs").firstOrNull { group != null && it.optString("tournamentId") == tid && it.optString("groupId") == group && it.optString("status") == "completed" }
        ?.getJSONArray("finishOrder")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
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
    }.sortedWith(compareByDescending<JSONObject> { it.getInt("totalPoints") }.thenByDescending { it.getInt("legsWon") - it.getInt("legsLost") }
        .thenBy { finish.indexOf(it.getString("participantId")).let { i -> if (i < 0) finish.size else i } })
    rows.forEachIndexed { i, r -> r.put("rank", i + 1) }
    return JSONArray(rows)
}

/**
 * The event's board numbers: 1 to its board count when one is set; else, as devices pick a board by
 * group number, those its groups are given and its board devices opened with.
 */
internal fun StandInBackend.boardNumbers(t: JSONObject): List<Int> {
    val tid = t.getString("id")
    if (t.optInt("boardCount", 0) > 0) return (1..t.getInt("boardCount")).toList()
    return (table("groups").filter { it.optString("tournamentId") == tid } + table("board_sessions").filter { it.optString("eventId") == tid })
        .map { it.optInt("boardNumber") }.filter { it > 0 }.distinct().sorted()
}

/** A club night's game settings, sent flat by the wizard, as the event's gameConfig (pairs for a doubles night). */
internal fun clubNightGameConfig(b: JSONObject): JSONObject = JSONObject().put("starting_score", b.optInt("startingScore", 501))
    .put("legs_to_win", b.optInt("legsToWin", 3)).put("pairs", b.optBoolean("pairs", false)).apply {
        if (b.has("doubleIn")) put("double_in", b.optBoolean("doubleIn"))
        if (b.has("doubleOut")) put("double_out", b.opt("doubleOut"))
        if (b.has("gameType")) put("game_type", b.optString("gameType"))
    }

/** Players (by user id) out of the evening's draw once its knockout is drawn: not in it, or beaten in it. */
internal fun StandInBackend.outOfTheDraw(tid: String): List<String> {
    val ko = table("matches").filter { it.optString("tournamentId") == tid && it.optString("stage") == "knockout" }
    if (ko.isEmpty()) return emptyList()
    val inKo = ko.flatMap { listOf(it.optString("player1Id"), it.optString("player2Id")) }.toSet()
    val beaten = ko.filter { it.optString("status") == "completed" }.map { if (it.optString("winnerId") == it.optString("player1Id")) it.optString("player2Id") else it.optString("player1Id") }
    return table("participants").filter { it.optString("tournamentId") == tid && !it.isNull("userId") && (it.getString("id") !in inKo || it.getString("id") in beaten) }
        .map { it.getString("userId") }
}

/** The lucky-loser sign-up offered to [uid] at [tid], as the home card reads it: the newest line in sign-up, while they are out of the draw. */
internal fun StandInBackend.luckyLoserOffer(tid: String, uid: String): Any {
    val line = table("ll_lines").lastOrNull { it.optString("tournamentId") == tid && it.optString("phase") == "signup" } ?: return JSONObject.NULL
    if (uid !in outOfTheDraw(tid)) return JSONObject.NULL
    val no = line.getInt("no")
    val ins = table("luckyLosers").filter { it.optString("tournamentId") == tid && it.optInt("no") == no }
    return JSONObject().put("tournamentId", tid).put("no", no).put("name", if (no > 1) "Lucky loser $no" else "Lucky loser")
        .put("status", if (ins.any { it.optString("userId") == uid }) "joined" else "invited").put("phase", "signup").put("inCount", ins.size)
        .put("faces", JSONArray(ins.map { find("users", it.optString("userId"))?.optString("displayName") ?: "Player" })).put("stillPlaying", false)
}

/** A change to a closed evening is refused; the organiser may reopen it (POST reopen). */
internal fun StandInBackend.closedEventRefusal() = StandInBackend.Reply(409, JSONObject().put("message", "The event is closed").put("error", "The event is closed")
    .put("reason", "event_closed").put("code", "event_closed").put("reopenable", true).toString())

/**
 * Players of a group tied on points and legs across its cut (the places going through) play a
 * golden leg first: it is laid on once, and holds the draw until it is played.
 */
internal fun StandInBackend.goldenLegHolds(tid: String, table: JSONArray, size: Int): Boolean {
    if (table.length() <= size) return false
    val groupOf = find("participants", table.getJSONObject(0).getString("participantId"))?.optString("groupId")
    val legs = table("tie_legs").filter { it.optString("tournamentId") == tid && it.optString("groupId") == groupOf }
    if (legs.isNotEmpty()) return legs.any { it.optString("status") != "completed" }
    fun key(r: JSONObject) = r.getInt("totalPoints") to r.getInt("legsWon") - r.getInt("legsLost")
    val cut = key(table.getJSONObject(size - 1))
    if (key(table.getJSONObject(size)) != cut) return false
    val tied = (0 until table.length()).map { table.getJSONObject(it) }.filter { key(it) == cut }
    val group = find("participants", tied[0].getString("participantId"))?.opt("groupId")
    insert("tie_legs", JSONObject().put("tournamentId", tid).put("groupId", group ?: JSONObject.NULL).put("status", "scheduled").put("startingScore", 170)
        .put("label", "Golden leg").put("players", JSONArray(tied.map { JSONObject().put("participantId", it.getString("participantId")).put("displayName", it.optString("participantName")).put("remaining", 170) })))
    return true
}

/** Scores no double finishes: a visit leaving 0 with one of them is a bust when the leg is double out. */
private val noDoubleFinish = setOf(159, 162, 163, 165, 166, 168, 169) + (171..180)

/** The darts a finish of [score] may have taken: from the fewest that reach it (the last one a double when the leg is double out) to three. */
private fun checkoutDarts(score: Int, doubleOut: Boolean): List<Int> {
    val any = ((1..20).flatMap { listOf(it, 2 * it, 3 * it) } + listOf(25, 50)).toSet()
    val reach = generateSequence(if (doubleOut) (1..20).map { 2 * it }.toSet() + 50 else any) { s -> s.flatMap { a -> any.map { a + it } }.toSet() }.take(3).toList()
    return (1..3).filter { n -> reach.take(n).any { score in it } }
}

/**
 * Plays a golden leg over from its throwing order and the visits sent: each player's remaining score
 * and visits (busts score nothing), the finishing order (the last one still throwing takes the last
 * place), whose throw it is and the leg's status.
 */
internal fun playTieLeg(leg: JSONObject) {
    val start = leg.optInt("startingScore", 170)
    val order = leg.optJSONArray("order")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    val players = leg.getJSONArray("players").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val left = players.associate { it.getString("participantId") to start }.toMutableMap()
    val visits = players.associate { it.getString("participantId") to JSONArray() }
    val finish = ArrayList<String>()
    val log = leg.optJSONArray("log") ?: JSONArray()
    var turn = 0
    for (i in 0 until if (order.size < 2) 0 else log.length()) {
        val who = order[turn % order.size]
        val v = JSONObject(log.getJSONObject(i).toString())
        val rest = left.getValue(who) - v.getInt("score")
        val bust = rest < 0 || leg.optBoolean("doubleOut", true) && (rest == 1 || rest == 0 && v.getInt("score") in noDoubleFinish)
        visits.getValue(who).put(v.put("bust", bust))
        if (!bust) left[who] = rest
        if (!bust && rest == 0) finish += who
        if (order.size - finish.size == 1) { finish += order.first { it !in finish }; break }
        do turn++ while (order[turn % order.size] in finish)
    }
    val done = order.isNotEmpty() && finish.size == order.size
    players.forEach { p -> p.getString("participantId").let { id -> p.put("remaining", left[id]).put("visits", visits[id])
        .put("place", if (id in finish) finish.indexOf(id) + 1 else JSONObject.NULL) } }
    leg.put("finishOrder", JSONArray(finish)).put("complete", done).put("status", if (done) "completed" else if (order.isEmpty()) "scheduled" else "in_progress")
        .put("throwerId", if (done || order.isEmpty()) JSONObject.NULL else order[turn % order.size])
}

/**
 * The golden leg at the board: the organiser, or a board of the evening, sets its bull-up order, enters
 * each visit and may take the last one back. Once the leg is decided, [decided] releases the group's
 * held draw (advance, RoutesEvent); taking back a visit of a decided leg takes back the knockout it drew.
 */
internal fun StandInBackend.tieLegRoutes(decided: (JSONObject) -> Unit) {
    fun refusal(code: Int, reason: String, message: String, leg: JSONObject) =
        StandInBackend.Reply(code, JSONObject(err(code, reason, message).body).put("leg", leg).toString())
    fun write(r: StandInBackend.Req, change: (JSONObject, JSONObject) -> StandInBackend.Reply?): StandInBackend.Reply {
        val t = find("tournaments", r.param("id")) ?: return err(404, "not_found", "No such event")
        val board = r.headers["X-Tournament-Access-Token"]?.let { tok -> table("board_sessions").any { it.optString("token") == tok && it.optString("eventId") == t.getString("id") } } == true
        if (t.optString("organizerId") != r.userId && !board) return err(403, "forbidden", "Only the organiser and the event's boards score the golden leg")
        val leg = find("tie_legs", r.param("legId"))?.takeIf { it.optString("tournamentId") == t.getString("id") } ?: return err(404, "not_found", "No such golden leg")
        if (r.json.has("expectRevision") && r.json.optInt("expectRevision") != leg.optInt("revision")) return refusal(409, "tie_leg_revision_conflict", "The leg changed meanwhile", leg)
        val was = leg.optString("status")
        change(t, leg)?.let { return it }
        playTieLeg(leg.put("revision", leg.optInt("revision") + 1))
        if (leg.optString("status") == "completed" && was != "completed") decided(t)
        return ok(JSONObject().put("leg", leg))
    }
    route("POST", "/tournaments/{id}/tie-legs/{legId}/order") {
        write(this) { _, leg ->
            val ids = json.optJSONArray("participantIds")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            val players = leg.getJSONArray("players").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("participantId") } }
            when {
                leg.optString("status") != "scheduled" -> refusal(409, "tie_leg_started", "The leg is already under way", leg)
                ids.sorted() != players.sorted() -> refusal(422, "tie_leg_order_incomplete", "Set the whole bull order first", leg)
                else -> { leg.put("order", JSONArray(ids)); null }
            }
        }
    }
    route("POST", "/tournaments/{id}/tie-legs/{legId}/visits") {
        write(this) { _, leg ->
            val score = json.optInt("score", -1)
            val thrower = leg.getJSONArray("players").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.optString("participantId") == leg.optString("throwerId") }
            // A visit that checks out the thrower names the dart that finished it, one the score can have taken.
            val darts = if (thrower?.optInt("remaining") == score) checkoutDarts(score, leg.optBoolean("doubleOut", true)) else emptyList()
            when {
                leg.optString("status") == "completed" -> refusal(409, "tie_leg_completed", "The golden leg is already decided", leg)
                leg.optString("status") != "in_progress" -> refusal(409, "tie_leg_order_incomplete", "Set the whole bull order first", leg)
                score !in 0..180 -> refusal(422, "invalid_score", "A visit scores 0 to 180", leg)
                darts.isNotEmpty() && json.optInt("checkoutDart") !in darts -> StandInBackend.Reply(422,
                    JSONObject(refusal(422, "tie_leg_checkout_dart_required", "Which dart finished the leg?", leg).body).put("allowedDarts", JSONArray(darts)).toString())
                else -> { (leg.optJSONArray("log") ?: JSONArray().also { leg.put("log", it) }).put(JSONObject().put("score", score)
                    .apply { if (json.has("checkoutDart")) put("checkoutDart", json.optInt("checkoutDart")) }); null }
            }
        }
    }
    route("POST", "/tournaments/{id}/tie-legs/{legId}/undo") {
        write(this) { t, leg ->
            val log = leg.optJSONArray("log")
            val ko = table("matches").filter { it.optString("tournamentId") == t.getString("id") && it.optString("stage") == "knockout" }
            when {
                log == null || log.length() == 0 -> refusal(409, "tie_leg_nothing_to_undo", "No visit to take back", leg)
                leg.optString("status") == "completed" && ko.any { it.optString("status") == "completed" || it.has("openedOnBoardAt") } -> refusal(409, "tie_leg_completed", "The knockout it drew is under way", leg)
                else -> { log.remove(log.length() - 1); if (leg.optString("status") == "completed") table("matches").removeAll { it in ko }; null }
            }
        }
    }
}

/** The seat of player [uid] at event [tid]. */
internal fun StandInBackend.seatOf(tid: String, uid: String) = table("participants").firstOrNull { it.optString("tournamentId") == tid && it.optString("userId") == uid }

/** A doubles night's pair in the draw: "A / B", its two players by their seats' names. */
internal fun StandInBackend.pairName(tid: String, p: JSONObject) = listOf("aUserId", "bUserId").joinToString(" / ") { k ->
    seatOf(tid, p.optString(k))?.optString("participantName") ?: "Player" }

/** A doubles night's entrants as the draw starts: one side a pair, seated once under the pair's name, its id kept on the pair as sideId. */
internal fun StandInBackend.pairSides(tid: String): List<JSONObject> = table("pairs").filter { it.optString("tournamentId") == tid }.map { p ->
    p.optString("sideId").takeIf { it.isNotEmpty() }?.let { find("participants", it) } ?: insert("participants", JSONObject().put("tournamentId", tid)
        .put("participantName", pairName(tid, p)).put("displayName", pairName(tid, p)).put("status", "active").put("pairSide", true)).also { p.put("sideId", it.getString("id")) }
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
    /** The event of the request, when its organiser sent it. */
    fun organiser(r: StandInBackend.Req) = find("tournaments", r.param("id"))?.takeIf { it.optString("organizerId") == r.userId }
    // A group's own board, match length and places going through; its matches not yet begun take the board and the length.
    route("PATCH", "/tournaments/{id}/groups/{groupId}/settings") {
        organiser(this) ?: return@route err(403, "forbidden", "Only the organiser sets up groups")
        val g = find("groups", param("groupId"))?.takeIf { it.optString("tournamentId") == param("id") } ?: return@route err(404, "not_found", "No such group")
        for (k in listOf("boardNumber", "legsToWin", "setsToWin", "advancePerGroup")) if (json.has(k)) g.put(k, json.get(k))
        table("matches").filter { it.optString("groupId") == g.getString("id") && it.optString("status") == "pending" && !it.has("openedOnBoardAt") }.forEach { m ->
            for (k in listOf("boardNumber", "legsToWin")) if (json.has(k)) m.put(k, json.get(k))
            if (json.has("boardNumber")) m.remove("boardId")
        }
        ok(JSONObject().put("group", g))
    }
    // The event's boards, one for each board number; a match is assigned one, then opened on it.
    fun boards(t: JSONObject) = boardNumbers(t).map { JSONObject().put("id", "${t.getString("id")}-board$it").put("boardNumber", it) }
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
    // ---- pairs of a doubles evening: made by invites the players accept, by the organiser's hand, or dealt for the rest ----
    fun pairsOf(tid: String) = table("pairs").filter { it.optString("tournamentId") == tid }
    fun person(tid: String, uid: String) = JSONObject().put("userId", uid)
        .put("name", seatOf(tid, uid)?.optString("participantName")
            ?: find("users", uid)?.optString("displayName") ?: "Player")
        .put("level", find("users", uid)?.opt("average") ?: JSONObject.NULL)
    /** The players with an account not yet in a pair, in sign-up order. */
    fun unpaired(tid: String): List<String> {
        val paired = pairsOf(tid).flatMap { listOf(it.optString("aUserId"), it.optString("bUserId")) }.toSet()
        return table("participants").filter { it.optString("tournamentId") == tid && !it.isNull("userId") }.map { it.getString("userId") }.filter { it !in paired }
    }
    fun pair(tid: String, a: String, b: String, origin: String, batch: String? = null) = insert("pairs", JSONObject().put("tournamentId", tid)
        .put("aUserId", a).put("bUserId", b).put("origin", origin).put("locked", origin != "level" && origin != "random").put("batchId", batch ?: JSONObject.NULL))
    route("GET", "/tournaments/{id}/pairs") {
        val tid = param("id")
        ok(JSONObject().put("viewerRunsEvent", organiser(this) != null).put("myUserId", userId ?: JSONObject.NULL)
            .put("pairs", JSONArray(pairsOf(tid).map { p -> JSONObject().put("inviteId", p.getString("id")).put("origin", p.optString("origin"))
                .put("locked", p.optBoolean("locked")).put("batchId", p.opt("batchId")).put("a", person(tid, p.getString("aUserId"))).put("b", person(tid, p.getString("bUserId"))) }))
            .put("unpaired", JSONArray(unpaired(tid).map { person(tid, it) }))
            .put("pending", JSONArray(table("pair_invites").filter { it.optString("tournamentId") == tid && it.optString("status") == "pending" }
                .map { JSONObject().put("inviteId", it.getString("id")).put("fromUserId", it.optString("fromUserId")).put("toUserId", it.optString("toUserId")) })))
    }
    route("POST", "/tournaments/{id}/pairs") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser pairs players")
        val free = unpaired(t.getString("id"))
        val a = json.optString("aUserId"); val b = json.optString("bUserId")
        if (a == b || a !in free || b !in free) return@route err(409, "already_paired", "Both players need to be without a partner")
        ok(JSONObject().put("pair", pair(t.getString("id"), a, b, "organizer")))
    }
    route("POST", "/tournaments/{id}/pairs/fill") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser pairs players")
        val tid = t.getString("id")
        if (json.optBoolean("reshuffle")) table("pairs").removeAll { it.optString("tournamentId") == tid && !it.optBoolean("locked") }
        val free = unpaired(tid)
        // With an odd number one sits out: the one picked, else the latest to sign up.
        val out = json.optString("sitOutUserId").takeIf { it in free } ?: free.lastOrNull()?.takeIf { free.size % 2 == 1 }
        val mode = if (json.optString("mode") == "random") "random" else "level"
        val dealt = free.filter { it != out }.let { w -> if (mode == "random") w.shuffled()
            else w.sortedByDescending { find("users", it)?.optDouble("average")?.takeIf { v -> !v.isNaN() } ?: 0.0 } }
        val batch = newId()
        for (i in 0 until dealt.size / 2) pair(tid, dealt[i], if (mode == "random") dealt[dealt.size / 2 + i] else dealt[dealt.size - 1 - i], mode, batch)
        ok(JSONObject().put("paired", dealt.size / 2 * 2).put("batchId", batch))
    }
    route("POST", "/tournaments/{id}/pairs/undo") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser pairs players")
        val n = pairsOf(t.getString("id")).count { it.optString("batchId") == json.optString("batchId") }
        table("pairs").removeAll { it.optString("tournamentId") == t.getString("id") && it.optString("batchId") == json.optString("batchId") }
        ok(JSONObject().put("undone", n))
    }
    route("DELETE", "/tournaments/{id}/pairs/{pairId}") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser splits pairs")
        if (!table("pairs").removeAll { it.optString("tournamentId") == t.getString("id") && it.getString("id") == param("pairId") }) return@route err(404, "not_found", "No such pair")
        ok(JSONObject())
    }
    route("POST", "/tournaments/{id}/pairs/{pairId}/lock") {
        organiser(this) ?: return@route err(403, "forbidden", "Only the organiser locks pairs")
        val p = pairsOf(param("id")).firstOrNull { it.getString("id") == param("pairId") } ?: return@route err(404, "not_found", "No such pair")
        ok(JSONObject().put("pair", p.put("locked", json.optBoolean("locked"))))
    }
    route("POST", "/tournaments/{id}/pair-invites") {
        val uid = userId ?: return@route unauthorized()
        val free = unpaired(param("id"))
        if (uid !in free || json.optString("toUserId") !in free) return@route err(409, "already_paired", "Both players need to be without a partner")
        created(JSONObject().put("invite", insert("pair_invites", JSONObject().put("tournamentId", param("id")).put("fromUserId", uid)
            .put("toUserId", json.optString("toUserId")).put("status", "pending"))))
    }
    route("POST", "/tournaments/{id}/pair-invites/{inviteId}/respond") {
        val uid = userId ?: return@route unauthorized()
        val inv = find("pair_invites", param("inviteId"))?.takeIf { it.optString("status") == "pending" } ?: return@route err(404, "not_found", "No such invitation")
        val action = json.optString("action")
        if (action == "accept" && uid == inv.optString("toUserId")) {
            inv.put("status", "accepted"); pair(param("id"), inv.optString("fromUserId"), uid, "players")
        } else if (uid == inv.optString("toUserId") || uid == inv.optString("fromUserId")) inv.put("status", "declined")
        else return@route err(403, "forbidden", "Not your invitation")
        ok(JSONObject().put("invite", inv))
    }

    // ---- the pairs of an evening under way: each pair by its side in the draw (the pair itself before the draw), the players without one by their seats ----
    fun livePerson(tid: String, uid: String) = JSONObject().put("participantId", seatOf(tid, uid)?.getString("id")).put("name", person(tid, uid).getString("name"))
    fun sideOf(p: JSONObject) = p.optString("sideId", p.getString("id"))
    route("GET", "/tournaments/{id}/pairs/live") {
        val tid = param("id")
        ok(JSONObject().put("pairs", JSONArray(pairsOf(tid).map { p -> JSONObject().put("sideId", sideOf(p)).put("name", pairName(tid, p))
            .put("a", livePerson(tid, p.getString("aUserId"))).put("b", livePerson(tid, p.getString("bUserId"))) }))
            .put("unpaired", JSONArray(unpaired(tid).map { livePerson(tid, it) })))
    }
    fun userOf(tid: String, participantId: String) = find("participants", participantId)?.takeIf { it.optString("tournamentId") == tid }?.optString("userId")
    route("POST", "/tournaments/{id}/pairs/live") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser pairs players")
        val free = unpaired(t.getString("id"))
        val a = userOf(t.getString("id"), json.optString("aParticipantId")); val b = userOf(t.getString("id"), json.optString("bParticipantId"))
        if (a == b || a !in free || b !in free) return@route err(409, "already_paired", "Both players need to be without a partner")
        ok(JSONObject().put("pair", pair(t.getString("id"), a!!, b!!, "organizer")))
    }
    // The player who leaves is without a partner again; the one who joins takes the place, and the side's matches not yet begun carry the new name.
    route("POST", "/tournaments/{id}/pairs/live/{sideId}/replace") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser swaps players")
        val tid = t.getString("id")
        val p = pairsOf(tid).firstOrNull { sideOf(it) == param("sideId") } ?: return@route err(404, "not_found", "No such pair")
        val leave = userOf(tid, json.optString("leaveParticipantId"))
        val join = userOf(tid, json.optString("joinParticipantId"))
        val k = listOf("aUserId", "bUserId").firstOrNull { leave != null && p.optString(it) == leave } ?: return@route err(409, "not_in_pair", "That player is not in this pair")
        if (join !in unpaired(tid)) return@route err(409, "already_paired", "The player who joins needs to be without a partner")
        p.put(k, join)
        val name = pairName(tid, p)
        find("participants", sideOf(p))?.put("participantName", name)?.put("displayName", name)
        table("matches").filter { it.optString("tournamentId") == tid && it.optString("status") == "pending" }.forEach { m ->
            for (n in 1..2) if (m.optString("player${n}Id") == sideOf(p)) m.put("rev", m.optInt("rev") + 1).optJSONObject("player$n")?.put("displayName", name)
        }
        ok(JSONObject().put("pair", JSONObject().put("sideId", sideOf(p)).put("name", name)))
    }

    // ---- lucky losers: a new line opens its sign-up and, announced, invites the players out of the draw ----
    fun llLines(tid: String) = table("ll_lines").filter { it.optString("tournamentId") == tid }
    fun llEntries(tid: String, no: Int) = table("luckyLosers").filter { it.optString("tournamentId") == tid && it.optInt("no") == no }
    /** The sign-up opens: those out of the main event may join, and each of their devices gets the push with its join and decline buttons. */
    fun announce(t: JSONObject, line: JSONObject) {
        val tid = t.getString("id")
        line.put("phase", "signup").put("enabled", true).put("announced", true)
        val out = outOfTheDraw(tid)
        // The sign-up (RoutesDevice) takes those out of the main event.
        t.put("players", JSONArray(table("participants").filter { it.optString("tournamentId") == tid && !it.isNull("userId") }.map { it.getString("userId") }))
            .put("eliminated", JSONArray(out))
        for (uid in out) for (tok in table("pushTokens").filter { it.optString("userId") == uid }) insert("pushes", JSONObject().put("token", tok.optString("token"))
            .put("userId", uid).put("data", JSONObject().put("type", "lucky_loser_invite").put("tournamentId", tid).put("luckyLoserNo", line.getInt("no").toString())
                .put("title", "Lucky loser · ${t.optString("name")}").put("body", "You're out of the draw — play the lucky loser?")
                .put("actions", JSONArray().put(JSONObject().put("action", "ll_join").put("title", "Join")).put(JSONObject().put("action", "ll_decline").put("title", "No thanks")).toString())))
    }
    route("GET", "/tournaments/{id}/lucky-losers") {
        val tid = param("id")
        ok(JSONObject().put("luckyLosers", JSONArray(llLines(tid).map { l -> JSONObject(l.toString()).put("minPlayers", 2).put("formats", llFormats(l))
            .put("entries", JSONArray(llEntries(tid, l.getInt("no")).map { e ->
                val p = e.optString("participantId").takeIf { it.isNotEmpty() }?.let { find("participants", it) }
                    ?: table("participants").firstOrNull { it.optString("tournamentId") == tid && it.optString("userId") == e.optString("userId") }
                JSONObject().put("participantId", p?.getString("id") ?: JSONObject.NULL).put("userId", e.opt("userId") ?: JSONObject.NULL)
                    .put("name", p?.optString("participantName") ?: e.optString("name", "Player")).put("status", "registered")
                    .put("advance", e.optBoolean("advance")).put("stillPlaying", !e.isNull("userId") && e.optString("userId") !in outOfTheDraw(tid))
            })) })))
    }
    route("POST", "/tournaments/{id}/lucky-losers") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser runs the lucky loser")
        val no = (llLines(t.getString("id")).maxOfOrNull { it.getInt("no") } ?: 0) + 1
        val line = insert("ll_lines", JSONObject().put("tournamentId", t.getString("id")).put("no", no).put("phase", "announced")
            .put("enabled", true).put("announced", false).put("generated", false))
        if (json.optBoolean("announce", false)) announce(t, line)
        created(JSONObject().put("luckyLoserNo", no))
    }
    // Opens the newest line's sign-up.
    route("POST", "/tournaments/{id}/lucky-loser/enable") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser runs the lucky loser")
        val line = llLines(t.getString("id")).lastOrNull() ?: return@route err(404, "lucky_loser_not_found", "No lucky loser")
        if (json.optBoolean("announce", false)) announce(t, line) else line.put("enabled", true)
        ok(JSONObject(line.toString()))
    }
    fun add(r: StandInBackend.Req, no: Int): StandInBackend.Reply = with(r) {
        val t = organiser(this) ?: return err(403, "forbidden", "Only the organiser adds players")
        val tid = t.getString("id")
        if (llLines(tid).none { it.getInt("no") == no && it.optString("phase") == "signup" }) return err(409, "lucky_loser_disabled", "Lucky loser is off")
        // Someone from outside the event comes by a first and a last name, as a guest of the line alone.
        val guest = listOf(json.optString("firstName").trim(), json.optString("lastName").trim()).takeIf { !json.has("participantId") && it.none(String::isEmpty) }
        if (guest != null) return ok(JSONObject().put("entry", insert("luckyLosers", JSONObject().put("tournamentId", tid).put("no", no).put("userId", JSONObject.NULL)
            .put("name", guest.joinToString(" ")))).put("count", llEntries(tid, no).size))
        val p = find("participants", json.optString("participantId"))?.takeIf { it.optString("tournamentId") == tid } ?: return err(422, "lucky_loser_add_invalid", "Pick a player")
        if (llEntries(tid, no).any { it.optString("participantId") == p.getString("id") || (!p.isNull("userId") && it.optString("userId") == p.optString("userId")) })
            return err(409, "lucky_loser_already_in", "Already in")
        val busy = table("matches").any { it.optString("tournamentId") == tid && it.optString("status") != "completed" &&
            (it.optString("player1Id") == p.getString("id") || it.optString("player2Id") == p.getString("id")) }
        if (busy && !json.optBoolean("confirmBusy", false)) return err(409, "player_busy_in_event", "Still playing tonight")
        insert("luckyLosers", JSONObject().put("tournamentId", tid).put("no", no).put("participantId", p.getString("id")).put("userId", p.opt("userId") ?: JSONObject.NULL))
        ok(JSONObject().put("count", llEntries(tid, no).size))
    }
    route("POST", "/tournaments/{id}/lucky-loser/admin/add") { add(this, 1) }
    route("POST", "/tournaments/{id}/lucky-losers/{no}/admin/add") { add(this, param("no").toInt()) }
    // The draw of a line: its players in sign-up order, paired into a first round; the sign-up closes.
    fun start(r: StandInBackend.Req, no: Int): StandInBackend.Reply = with(r) {
        val t = organiser(this) ?: return err(403, "forbidden", "Only the organiser draws the lucky loser")
        val tid = t.getString("id")
        val line = llLines(tid).firstOrNull { it.getInt("no") == no } ?: return err(404, "lucky_loser_not_found", "No such lucky loser")
        if (line.optBoolean("generated")) return err(409, "lucky_loser_bracket_generated", "Already drawn")
        // Those signed up in advance and still in the main event wait for a later draw.
        val ps = llEntries(tid, no).filter { !it.optBoolean("advance") || it.optString("userId") in outOfTheDraw(tid) }.mapNotNull { e -> e.optString("participantId").takeIf { it.isNotEmpty() }?.let { find("participants", it) }
            ?: table("participants").firstOrNull { it.optString("tournamentId") == tid && it.optString("userId") == e.optString("userId") }
            ?: e.optString("name").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", e.getString("id")).put("participantName", it) } }
        if (ps.size < 2) return err(409, "lucky_loser_too_few", "Too few players")
        fun side(p: JSONObject?) = p?.let { JSONObject().put("id", it.getString("id")).put("displayName", it.optString("participantName")) } ?: JSONObject.NULL
        ps.chunked(2).forEachIndexed { i, pair -> insert("matches", JSONObject().put("tournamentId", tid).put("stage", "lucky_loser").put("luckyLoserNo", no)
            .put("round", 1).put("position", i).put("status", "pending").put("rev", 1).put("legsToWin", llRoundLegs(line, ps.size.let { n -> var b = 2; while (b < n) b *= 2; b }).first).put("player1Id", pair[0].getString("id")).put("player1", side(pair[0]))
            .put("player2Id", pair.getOrNull(1)?.getString("id") ?: JSONObject.NULL).put("player2", side(pair.getOrNull(1)))).also { it.put("matchId", it.getString("id")) } }
        line.put("generated", true).put("phase", "running")
        t.put("luckyLoser", JSONObject().put("generated", true))
        ok(JSONObject(line.toString()))
    }
    route("POST", "/tournaments/{id}/lucky-loser/start") { start(this, 1) }
    route("POST", "/tournaments/{id}/lucky-losers/{no}/start") { start(this, param("no").toInt()) }
    // ---- lucky losers, the organiser's line settings: its entry fee (null plays it free) and taking back a line not drawn ----
    fun fee(r: StandInBackend.Req, no: Int): StandInBackend.Reply = with(r) {
        val t = organiser(this) ?: return err(403, "forbidden", "Only the organiser sets the fee")
        val line = llLines(t.getString("id")).firstOrNull { it.getInt("no") == no } ?: return err(404, "lucky_loser_not_found", "No such lucky loser")
        val on = json.optBoolean("enabled", false)
        if (on && json.optInt("feeMinor", -1) < 0) return err(422, "lucky_loser_fee_invalid", "Fee must be a positive amount")
        line.put("feeMinor", if (on) json.getInt("feeMinor") else JSONObject.NULL).put("juniorFeeMinor", if (on) json.opt("juniorFeeMinor") ?: JSONObject.NULL else JSONObject.NULL)
        ok(JSONObject(line.toString()))
    }
    route("POST", "/tournaments/{id}/lucky-loser/fee") { fee(this, 1) }
    route("POST", "/tournaments/{id}/lucky-losers/{no}/fee") { fee(this, param("no").toInt()) }
    // A round's match length; a round whose matches have all begun keeps it, the line's matches not begun take it.
    fun formats(r: StandInBackend.Req, no: Int): StandInBackend.Reply = with(r) {
        val t = organiser(this) ?: return err(403, "forbidden", "Only the organiser sets the formats")
        val line = llLines(t.getString("id")).firstOrNull { it.getInt("no") == no } ?: return err(404, "lucky_loser_not_found", "No such lucky loser")
        val rounds = json.optJSONObject("rounds") ?: return err(422, "lucky_loser_formats_invalid", "No rounds")
        val shown = llFormats(line).getJSONArray("rounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        for (k in rounds.keys()) {
            val f = rounds.optJSONObject(k); val round = shown.firstOrNull { it.getInt("playersInRound").toString() == k }
            if (f == null || round == null || f.optInt("legsToWin") !in 1..15 || f.optInt("setsToWin") < 0) return err(422, "lucky_loser_formats_invalid", "No such round or format")
            if (round.getBoolean("locked")) return err(409, "lucky_loser_round_started", "Every match of the round has started")
        }
        val kept = line.optJSONObject("roundFormats") ?: JSONObject()
        for (k in rounds.keys()) kept.put(k, rounds.getJSONObject(k))
        line.put("roundFormats", kept)
        for (m in llMatches(line)) if (m.optString("status") == "pending") m.put("legsToWin", llRoundLegs(line, llPlayersInRound(line, m.getInt("round"))).first)
        ok(JSONObject(line.toString()).put("formats", llFormats(line)))
    }
    route("PUT", "/tournaments/{id}/lucky-loser/formats") { formats(this, 1) }
    route("PUT", "/tournaments/{id}/lucky-losers/{no}/formats") { formats(this, param("no").toInt()) }
    route("POST", "/tournaments/{id}/lucky-losers/{no}/delete") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser deletes a lucky loser")
        val tid = t.getString("id"); val no = param("no").toInt()
        val line = llLines(tid).firstOrNull { it.getInt("no") == no } ?: return@route err(404, "lucky_loser_not_found", "No such lucky loser")
        if (line.optBoolean("generated")) return@route err(409, "lucky_loser_bracket_generated", "Already drawn")
        table("ll_lines").remove(line); table("luckyLosers").removeAll { it.optString("tournamentId") == tid && it.optInt("no") == no }
        ok(JSONObject().put("deleted", no))
    }

    // ---- the playoff's byes: those going through fill a bracket of the next power of two, its empty seats are byes ----
    /** The players the byes go to now, the best of those going through by the groups' results so far; else why there is nothing to decide. */
    fun byesNow(t: JSONObject): Pair<List<JSONObject>, String?> {
        val tid = t.getString("id")
        val adv = t.optJSONObject("gameConfig")?.optJSONObject("offlineLeagueGroupPresettings")?.optInt("advancePerGroup", 2) ?: 2
        val through = table("groups").filter { it.optString("tournamentId") == tid }.flatMap { g ->
            eveningStandings(tid, null, g.getString("id")).let { s -> (0 until minOf(g.optInt("advancePerGroup", adv), s.length())).map { s.getJSONObject(it) } } }
            .sortedWith(compareByDescending<JSONObject> { it.getInt("totalPoints") }.thenByDescending { it.getInt("legsWon") - it.getInt("legsLost") })
        var bracket = 2; while (bracket < through.size) bracket *= 2
        val why = when {
            through.size < 2 -> "not_applicable"
            knockout(tid).isNotEmpty() -> "playoff_drawn"
            t.has("playoffByes") -> "byes_decided"
            bracket == through.size -> "no_byes"
            else -> null
        }
        return through.take(if (why == null) bracket - through.size else 0) to why
    }
    fun byesJson(ps: List<JSONObject>) = JSONArray(ps.map { JSONObject().put("participantId", it.getString("participantId")).put("displayName", it.optString("participantName")) })
    route("GET", "/tournaments/{id}/playoff/decide-byes") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser decides byes")
        val (ps, why) = byesNow(t)
        ok(if (why != null) JSONObject().put("applicable", false).put("reason", why)
            else JSONObject().put("applicable", true).put("byes", byesJson(ps)).put("ruleLabel", "decided by group results"))
    }
    route("POST", "/tournaments/{id}/playoff/decide-byes") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser decides byes")
        val (ps, why) = byesNow(t)
        if (why != null) return@route err(409, why, "There are no byes to decide now")
        t.put("playoffByes", JSONArray(ps.map { it.getString("participantId") }))
        ok(JSONObject().put("byes", byesJson(ps)))
    }

    // Takes a knockout result back; the later matches its winner reached go too, when asked (cascade).
    route("POST", "/tournaments/{id}/bracket/reset-match") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser resets matches")
        if (t.optString("status") == "completed") return@route closedEventRefusal()
        val m = knockout(t.getString("id")).firstOrNull { it.getString("id") == json.optString("matchId") && it.optString("status") == "completed" }
            ?: return@route err(404, "not_found", "No played knockout match")
        val gone = ArrayList<JSONObject>()
        var winners = setOf(m.optString("winnerId"))
        var round = m.optInt("round")
        while (true) {
            val next = knockout(t.getString("id")).filter { it.optInt("round") == round + 1 && (it.optString("player1Id") in winners || it.optString("player2Id") in winners) }
            if (next.isEmpty()) break
            gone += next; winners = next.map { it.optString("winnerId") }.filter { it.isNotEmpty() }.toSet(); round++
        }
        if (gone.isNotEmpty() && !json.optBoolean("cascade", false)) return@route err(409, "bracket_later_round", "A later round holds its winner")
        table("matches").removeAll { it in gone }
        for (k in listOf("legs", "winnerId", "completedAt")) m.remove(k)
        m.put("status", "pending").put("rev", m.optInt("rev") + 1)
        ok(JSONObject().put("match", m).put("removed", gone.size))
    }
    route("GET", "/tournaments/{id}/tie-legs") {
        ok(JSONObject().put("tieLegs", JSONArray(table("tie_legs").filter { it.optString("tournamentId") == param("id") })))
    }
    route("GET", "/tournaments/{id}/tie-legs/{legId}") {
        val leg = find("tie_legs", param("legId"))?.takeIf { it.optString("tournamentId") == param("id") } ?: return@route err(404, "not_found", "No such golden leg")
        ok(JSONObject().put("leg", leg))
    }
    route("POST", "/tournaments/{id}/reopen") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser reopens the event")
        when (t.optString("status")) {
            "cancelled" -> return@route err(409, "event_cancelled", "A cancelled event cannot be reopened")
            "completed" -> t.put("status", "in_session").remove("completedAt")
        }
        ok(JSONObject().put("tournament", JSONObject(t.toString())))
    }
    // Ends the evening now, refused while a match or golden leg is under way; those not yet played are listed, and cancelled once the organiser agrees (cancelOpen).
    route("POST", "/tournaments/{id}/close-now") {
        val t = organiser(this) ?: return@route err(403, "forbidden", "Only the organiser closes the event")
        val open = listOf("matches", "tie_legs").flatMap { k -> table(k).filter { it.optString("tournamentId") == t.getString("id") && it.optString("status") !in setOf("completed", "cancelled") } }
        fun name(pid: String) = find("participants", pid)?.optString("participantName") ?: JSONObject.NULL
        fun rows(ms: List<JSONObject>) = JSONArray(ms.map { m -> JSONObject().put("matchId", m.getString("id")).put("player1", name(m.optString("player1Id")))
            .put("player2", name(m.optString("player2Id"))).put("kind", if (m.has("players")) "golden_leg" else "match").put("boardNumber", m.opt("boardNumber") ?: JSONObject.NULL)
            .put("groupName", m.optString("groupId").let { find("groups", it)?.optString("name") } ?: JSONObject.NULL)
            .put("stageRound", if (m.has("round")) "Round ${m.optInt("round")}" else JSONObject.NULL).put("luckyLoser", m.optString("stage") == "lucky_loser") })
        fun refusal(reason: String, message: String, key: String, ms: List<JSONObject>) =
            StandInBackend.Reply(409, JSONObject(err(409, reason, message).body).put(key, rows(ms)).toString())
        val live = open.filter { it.optString("status") == "in_progress" }
        if (live.isNotEmpty()) return@route refusal("matches_in_progress", "A match is still being played", "liveMatches", live)
        if (open.isNotEmpty() && !json.optBoolean("cancelOpen")) return@route refusal("event_not_finished", "Matches are not played yet", "openMatches", open)
        open.forEach { it.put("status", "cancelled") }
        t.put("status", "completed").put("completedAt", java.time.Instant.now().toString())
        ok(JSONObject().put("tournament", JSONObject(t.toString())))
    }
    // Places from the bracket: the final's winner and loser, then the losers of each earlier round, sharing their place.
    fun placements(tid: String, all: Boolean): JSONArray {
        val ko = knockout(tid)
        val out = JSONArray()
        if (!playoffFinished(ko)) return out
        fun put(pid: String, place: Int, band: String, shared: Boolean) = find("participants", pid)?.let { p ->
            out.put(JSONObject().put("participantId", pid).put("displayName", p.optString("participantName")).put("place", place).put("band", band).put("shared", shared))
        }
        val rounds = ko.map { it.optInt("round") }.distinct().sortedDescending()
        val final = ko.single { it.optInt("round") == rounds[0] }
        put(final.getString("winnerId"), 1, "champion", false); put(loserOf(final), 2, "runner_up", false)
        var place = 3
        rounds.drop(1).forEachIndexed { i, r ->
            val losers = ko.filter { it.optInt("round") == r && it.optString("status") == "completed" }.map { loserOf(it) }
            losers.forEach { put(it, place, if (i == 0) "semifinal" else if (i == 1) "quarterfinal" else "round_$r", losers.size > 1) }
            place += losers.size
        }
        // The recap places everyone: those out in the groups after, in the order of the table.
        val inKo = ko.flatMap { listOf(it.optString("player1Id"), it.optString("player2Id")) }.toSet()
        val rest = eveningStandings(tid, null).let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("participantId") } }.filter { it !in inKo }
        if (all) rest.forEach { put(it, place, "group_eliminated", rest.size > 1) }
        return out
    }
    route("GET", "/tournaments/{id}/final-placement") { ok(JSONObject().put("placements", placements(param("id"), false))) }
    // A closed evening's recap: everyone's place, and the best of the night by legs won, matches won and leg difference.
    route("GET", "/tournaments/{id}/night-recap") {
        val t = find("tournaments", param("id")) ?: return@route err(404, "not_found", "No such event")
        if (t.optString("status") != "completed") return@route err(409, "tournament_not_completed", "The event is not closed yet")
        val table = eveningStandings(t.getString("id"), null).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val boards = listOf<Pair<String, (JSONObject) -> Int>>("legsWon" to { it.getInt("legsWon") }, "matchesWon" to { it.getInt("wins") },
            "legDifference" to { it.getInt("legsWon") - it.getInt("legsLost") }).mapNotNull { (metric, of) ->
            table.maxByOrNull(of)?.let { JSONObject().put("metric", metric).put("displayName", it.optString("participantName")).put("value", of(it)) } }
        ok(JSONObject().put("placements", placements(t.getString("id"), true)).put("boards", JSONArray(boards)))
    }
}

// ---- lucky losers: each round's match length, from the night's group format unless the organiser set it ----
internal fun StandInBackend.llMatches(line: JSONObject) = table("matches").filter { it.optString("tournamentId") == line.optString("tournamentId") &&
    it.optString("stage") == "lucky_loser" && it.optInt("luckyLoserNo") == line.getInt("no") }

/** Players in the line's bracket: its drawn first round, else the next power of two over those signed up (0 below two). */
internal fun StandInBackend.llBracketSize(line: JSONObject): Int {
    val first = llMatches(line).count { it.optInt("round") == 1 }
    val n = if (first > 0) 2 * first else table("luckyLosers").count { it.optString("tournamentId") == line.optString("tournamentId") && it.optInt("no") == line.getInt("no") }
    if (n < 2) return 0
    var b = 2; while (b < n) b *= 2; return b
}

internal fun StandInBackend.llPlayersInRound(line: JSONObject, round: Int) = llBracketSize(line) shr (round - 1)

/** The night's group format (legs, sets): a group's own setting, else its matches' length, else one leg as a match is scored here. */
internal fun StandInBackend.llNightFormat(tid: String): Pair<Int, Int> {
    val g = table("groups").firstOrNull { it.optString("tournamentId") == tid && it.has("legsToWin") }
    if (g != null) return g.getInt("legsToWin") to g.optInt("setsToWin", 0)
    return (table("matches").filter { it.optString("tournamentId") == tid && it.optString("stage") == "group" && it.has("legsToWin") }
        .groupingBy { it.getInt("legsToWin") }.eachCount().maxByOrNull { it.value }?.key ?: 1) to 0
}

/** (legs, sets, set by the organiser) of the round of [players]. */
internal fun StandInBackend.llRoundLegs(line: JSONObject, players: Int): Triple<Int, Int, Boolean> {
    val f = line.optJSONObject("roundFormats")?.optJSONObject(players.toString())
    val night = llNightFormat(line.optString("tournamentId"))
    return if (f != null) Triple(f.getInt("legsToWin"), f.optInt("setsToWin", 0), true) else Triple(night.first, night.second, false)
}

internal fun StandInBackend.llFormats(line: JSONObject): JSONObject {
    val night = llNightFormat(line.optString("tournamentId"))
    val rounds = JSONArray(); var players = llBracketSize(line); var round = 1
    while (players >= 2) {
        val (legs, sets, custom) = llRoundLegs(line, players)
        val ms = llMatches(line).filter { it.optInt("round") == round }
        rounds.put(JSONObject().put("playersInRound", players).put("label", when (players) { 2 -> "Final"; 4 -> "Semi-final"; else -> "Last $players" })
            .put("legsToWin", legs).put("setsToWin", sets).put("custom", custom).put("locked", ms.isNotEmpty() && ms.none { it.optString("status") == "pending" }))
        players /= 2; round++
    }
    val from = if (table("groups").any { it.optString("tournamentId") == line.optString("tournamentId") }) "groups" else "event"
    return JSONObject().put("from", from).put("legsToWin", night.first).put("setsToWin", night.second).put("rounds", rounds)
}

// ---- a match row's boards, as its organiser moves them: to a number, off its board, swapped or bumped off a board in use ----
internal fun StandInBackend.eveningBoardRoutes() {
    fun organiserMatch(r: StandInBackend.Req): Pair<JSONObject, JSONObject>? {
        val t = find("tournaments", r.param("id"))?.takeIf { it.optString("organizerId") == r.userId } ?: return null
        return find("matches", r.param("matchId"))?.takeIf { it.optString("tournamentId") == t.getString("id") }?.let { t to it }
    }
    fun clear(m: JSONObject) { m.remove("boardId"); m.put("boardNumber", JSONObject.NULL).put("rev", m.optInt("rev") + 1) }
    fun seat(t: JSONObject, m: JSONObject, n: Int) { m.put("boardId", "${t.getString("id")}-board$n").put("boardNumber", n).put("rev", m.optInt("rev") + 1) }
    route("PUT", "/tournaments/{id}/matches/{matchId}/board") {
        val (t, m) = organiserMatch(this) ?: return@route err(403, "forbidden", "Only the organiser moves boards")
        if (json.isNull("boardNumber")) { clear(m); return@route ok(JSONObject().put("match", m)) }
        val n = json.getInt("boardNumber")
        if (n !in boardNumbers(t)) return@route err(404, "no_board", "No such board")
        // A board in use is one a match is opened on and not finished.
        val busy = table("matches").firstOrNull { it !== m && it.optString("tournamentId") == t.getString("id") && it.optString("status") != "completed"
            && it.has("openedOnBoardAt") && !it.isNull("boardNumber") && it.optInt("boardNumber") == n }
        if (busy != null) when {
            json.optBoolean("swap") -> if (m.isNull("boardNumber")) clear(busy) else seat(t, busy, m.getInt("boardNumber"))
            json.optBoolean("bump") -> clear(busy)
            else -> return@route err(409, "board_busy", "Board $n is in use")
        }
        seat(t, m, n)
        ok(JSONObject().put("match", m))
    }
    route("POST", "/tournaments/{id}/matches/{matchId}/unassign-board") {
        val (_, m) = organiserMatch(this) ?: return@route err(403, "forbidden", "Only the organiser moves boards")
        if (m.has("openedOnBoardAt") && m.optString("status") != "completed") return@route err(409, "match_on_board", "The match is open on its board")
        clear(m)
        ok(JSONObject().put("match", m))
    }
}

// ---- the playoff stage as its bracket: the drawn matches, then each round still to come as slots its feeders' winners fill ----
internal fun StandInBackend.eveningPlayoffRoutes() {
    route("GET", "/tournaments/{id}/stages/{stageId}/playoff-bracket") {
        val tid = param("id")
        if (param("stageId") != "$tid-ko") return@route err(404, "not_found", "No such playoff stage")
        val ko = table("matches").filter { it.optString("tournamentId") == tid && it.optString("stage") == "knockout" }
            .sortedWith(compareBy({ it.optInt("round") }, { it.optInt("position") }))
        val out = ko.toMutableList()
        var feeders = ko.filter { it.optInt("round") == (ko.maxOfOrNull { m -> m.optInt("round") } ?: 0) }
        while (feeders.size > 1) {
            feeders = feeders.chunked(2).mapIndexed { i, pair ->
                val won = pair.map { m -> m.optString("winnerId").takeIf { m.optString("status") == "completed" }?.let { find("participants", it) } }
                JSONObject().put("stage", "knockout").put("round", pair[0].optInt("round") + 1).put("position", i).put("status", "pending").apply {
                    (1..2).forEach { n -> val p = won.getOrNull(n - 1)
                        put("player${n}Id", p?.getString("id") ?: JSONObject.NULL)
                        put("player$n", p?.let { JSONObject().put("id", it.getString("id")).put("displayName", it.optString("participantName")) } ?: JSONObject.NULL) }
                }
            }
            out += feeders
        }
        ok(JSONObject().put("matches", JSONArray(out)))
    }
}

// ---- a group's organiser actions: putting a player in it late, deleting a group none of whose matches has begun ----
internal fun StandInBackend.eveningGroupRoutes() {
    fun organiserGroup(r: StandInBackend.Req): JSONObject? {
        val t = find("tournaments", r.param("id"))?.takeIf { it.optString("organizerId") == r.userId } ?: return null
        return find("groups", r.param("groupId"))?.takeIf { it.optString("tournamentId") == t.getString("id") }
    }
    // Its matches go with it, and its players are left without a group.
    route("POST", "/tournaments/{id}/groups/{groupId}/delete") {
        val g = organiserGroup(this) ?: return@route err(404, "not_found", "No such group of yours")
        val gid = g.getString("id")
        val own = table("matches").filter { it.optString("groupId") == gid }
        if (own.any { it.optString("status") != "pending" || it.has("openedOnBoardAt") }) return@route err(409, "group_has_results", "The group's matches have begun")
        table("matches").removeAll(own)
        table("participants").filter { it.optString("groupId") == gid }.forEach { it.remove("groupId") }
        table("groups").remove(g)
        ok(JSONObject().put("deleted", gid))
    }
    // A late player plays each of the group's players; once the playoff is drawn they are pointed to the newest lucky loser not drawn, or to a new one.
    route("POST", "/tournaments/{id}/groups/{groupId}/participants") {
        val g = organiserGroup(this) ?: return@route err(404, "not_found", "No such group of yours")
        val tid = g.getString("tournamentId")
        val p = find("participants", json.optString("participantId"))?.takeIf { it.optString("tournamentId") == tid } ?: return@route err(422, "invalid_participant", "Pick a player")
        if (table("matches").any { it.optString("tournamentId") == tid && it.optString("stage") == "knockout" }) {
            val line = table("ll_lines").lastOrNull { it.optString("tournamentId") == tid && !it.optBoolean("generated") }
            return@route StandInBackend.Reply(409, JSONObject(err(409, "bracket_exists", "The playoff has started").body).put("next", "lucky_loser")
                .put("luckyLoserNo", line?.getInt("no") ?: JSONObject.NULL).put("luckyLoserReady", line?.optString("phase") == "signup").toString())
        }
        if (p.has("groupId")) return@route StandInBackend.Reply(409, JSONObject(err(409, "already_in_group", "Already in a group").body)
            .put("groupId", p.getString("groupId")).put("groupName", find("groups", p.getString("groupId"))?.optString("name")).toString())
        val others = table("participants").filter { it.optString("groupId") == g.getString("id") }
        val pos = table("matches").count { it.optString("groupId") == g.getString("id") }
        p.put("groupId", g.getString("id"))
        others.forEachIndexed { i, o -> newMatch(tid, o, p, "group", 1, pos + i, g.getString("id")) }
        ok(JSONObject().put("matchesCreated", others.size))
    }
}
