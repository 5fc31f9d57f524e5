// Routes of the stand-in backend (see StandInBackend.kt) for the people area of the app: Google
// sign-in's code exchange, profile and plan, notifications and their settings, traces (feed,
// publish, caption, like, comment, report), finding players, friends, following and favourites, achievements, stats and
// compare, history, the match a player is playing now, the assistant chat, its settings and deep analysis, and the help question. Everything is worked out from what
// was sent and what the store holds; the plan answers unpaid.
package com.zenvotor.stub

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A refusal with the machine code the app reads from "code". */
private fun StandInBackend.refuse(code: Int, reason: String, message: String) =
    StandInBackend.Reply(code, JSONObject().put("code", reason).put("error", reason).put("message", message).toString())

private fun now() = Instant.now().toString()

/** The short public card of a user, as lists show it. */
internal fun StandInBackend.person(id: String): JSONObject {
    val u = find("users", id) ?: JSONObject()
    return JSONObject().put("userId", id).put("id", id)
        .put("displayName", u.optString("displayName", u.optString("name", "Player")))
        .put("username", u.optString("name"))
        .put("avatarUrl", u.opt("avatarUrl") ?: JSONObject.NULL)
        .put("countryCode", u.opt("countryCode") ?: JSONObject.NULL)
}

/** Leaves a notification for [userId]; its id is long enough for a push link. */
private fun StandInBackend.notify(userId: String, eventType: String, payload: JSONObject) {
    insert("notifications", JSONObject().put("id", UUID.randomUUID().toString()).put("userId", userId)
        .put("eventType", eventType).put("payload", payload).put("createdAt", now()).put("readAt", JSONObject.NULL))
}

private fun StandInBackend.following(userId: String) =
    table("follows").filter { it.optString("followerId") == userId }.map { it.optString("userId") }

private fun StandInBackend.friendsOf(userId: String) = table("friendships").mapNotNull {
    when (userId) { it.optString("a") -> it.optString("b"); it.optString("b") -> it.optString("a"); else -> null }
}

/** A trace as the feed shows it to [viewer]. */
private fun StandInBackend.traceOut(t: JSONObject, viewer: String?): JSONObject {
    val likes = t.optJSONArray("likes") ?: JSONArray()
    val liked = (0 until likes.length()).any { likes.optString(it) == viewer }
    val comments = table("comments").count { it.optString("traceId") == t.optString("id") && !it.has("deleted_at") }
    return JSONObject(t.toString()).apply {
        remove("likes")
        put("author", person(t.optString("userId")).put("kind", "player"))
        put("likesCount", likes.length()).put("isLikedByMe", liked).put("commentsCount", comments)
    }
}

private fun StandInBackend.matchesOf(userId: String) = table("matches").filter {
    it.optString("userA") == userId || it.optString("userB") == userId
}

/** [userId]'s side (1 or 2) in match [m], by the side's user or its event participant; 0 when not theirs. */
internal fun StandInBackend.sideOf(m: JSONObject, userId: String) = (1..2).firstOrNull { s ->
    m.optJSONObject("player$s")?.optString("userId") == userId
        || find("participants", m.optString("player${s}Id"))?.optString("userId") == userId
} ?: 0

/** The participant id of side [s] in match [m]: the side's own, its event entry, else one made from the match id. */
internal fun sidePid(m: JSONObject, s: Int): String = m.optJSONObject("player$s")?.optString("participantId")?.ifEmpty { null }
    ?: m.optString("player${s}Id").ifEmpty { "${m.getString("id")}-p$s" }

/** Points and darts of side [s] over the finished legs of [m]. */
private fun scored(m: JSONObject, s: Int): Pair<Int, Int> {
    var points = 0; var darts = 0
    val legs = m.optJSONArray("finishedLegs") ?: JSONArray()
    for (i in 0 until legs.length()) {
        val vs = legs.getJSONObject(i).optJSONArray("visits") ?: continue
        for (j in 0 until vs.length()) vs.getJSONObject(j).takeIf { it.optInt("side") == s }?.let {
            if (!it.optBoolean("bust")) points += it.optInt("score"); darts += it.optInt("darts", 3)
        }
    }
    return points to darts
}

/** The game mode of [m]: its own, else that of its event (at the board or online), else its practice mode. */
internal fun StandInBackend.modeOf(m: JSONObject): String = m.optString("gameMode").ifEmpty {
    m.optString("tournamentId").takeIf { it.isNotEmpty() }?.let { t ->
        if (find("tournaments", t)?.optString("mode") == "offline") "offline_match" else "online_match"
    } ?: m.optString("mode")
}

/** The name side [s] of [m] plays under: its own, its event entry's or that entry's player's, else its practice player's. */
internal fun StandInBackend.sideName(m: JSONObject, s: Int): String? = m.optJSONObject("player$s")?.optString("displayName")?.ifEmpty { null }
    ?: find("participants", m.optString("player${s}Id"))?.let { p -> p.optString("participantName").ifEmpty { null } ?: find("users", p.optString("userId"))?.optString("displayName") }
    ?: find("users", m.optString(if (s == 1) "userA" else "userB"))?.optString("displayName")

/** [userId]'s finished matches, newest first, as the history lists them. */
internal fun StandInBackend.history(userId: String): List<JSONObject> = table("matches")
    .filter { it.optString("status") == "completed" && sideOf(it, userId) != 0 }.reversed().sortedByDescending { it.optString("completedAt") }.map { m ->
        val s = sideOf(m, userId); val o = 3 - s
        val mine = m.optJSONObject("legs")?.optInt("player$s") ?: m.optInt("legsP$s")
        val theirs = m.optJSONObject("legs")?.optInt("player$o") ?: m.optInt("legsP$o")
        val (points, darts) = scored(m, s)
        JSONObject().put("matchId", m.getString("id")).put("gameMode", modeOf(m))
            .put("opponent", JSONObject().put("displayName", sideName(m, o) ?: "Player"))
            .put("self", JSONObject().put("participantId", sidePid(m, s)))
            .put("score", JSONObject().put("selfLegsWon", mine).put("opponentLegsWon", theirs))
            .put("outcome", if (mine > theirs) "won" else "lost").put("completedAt", m.opt("completedAt") ?: JSONObject.NULL)
            .put("stats", JSONObject().put("average3D", if (darts > 0) points * 3.0 / darts else JSONObject.NULL))
            .put("points", points).put("darts", darts)
    }

/** The visits of side [s] in each finished leg of [m], and whether the side won that leg. */
internal fun legsOf(m: JSONObject, s: Int): List<Pair<List<JSONObject>, Boolean>> {
    val legs = m.optJSONArray("finishedLegs") ?: JSONArray()
    return (0 until legs.length()).map { i -> legs.getJSONObject(i).let { l ->
        val vs = l.optJSONArray("visits") ?: JSONArray()
        (0 until vs.length()).map { vs.getJSONObject(it) }.filter { it.optInt("side") == s } to (l.optInt("winnerSide") == s)
    } }
}

/** The three-dart average of visits [vs]; null before any dart. */
internal fun avg(vs: List<JSONObject>): Any = vs.sumOf { it.optInt("darts", 3) }.let { d ->
    if (d > 0) vs.filter { !it.optBoolean("bust") }.sumOf { it.optInt("score") } * 3.0 / d else JSONObject.NULL }

/** [m] with the leg under way as one more of its finished legs. */
private fun withOpenLeg(m: JSONObject): JSONObject = JSONObject(m.toString()).also { all ->
    val legs = all.optJSONArray("finishedLegs") ?: JSONArray().also { all.put("finishedLegs", it) }
    m.optJSONArray("visits")?.takeIf { it.length() > 0 }?.let { legs.put(JSONObject().put("visits", it)) }
}

/** Side [s]'s visits over [m]'s legs, the one under way included: each leg's first three, and those thrown from above 101 left (the scoring ones). */
internal fun firstAndScoringVisits(m: JSONObject, s: Int): Pair<List<JSONObject>, List<JSONObject>> {
    val legs = withOpenLeg(m).getJSONArray("finishedLegs")
    val first9 = ArrayList<JSONObject>(); val scoring = ArrayList<JSONObject>()
    for (i in 0 until legs.length()) {
        val l = legs.getJSONObject(i); val vs = l.optJSONArray("visits") ?: continue
        val visits = (0 until vs.length()).map { vs.getJSONObject(it) }
        var left = m.optInt("startingScore", visits.filter { it.optInt("side") == l.optInt("winnerSide") && !it.optBoolean("bust") }.sumOf { it.optInt("score") })
        visits.filter { it.optInt("side") == s }.forEachIndexed { j, v ->
            if (j < 3) first9 += v
            if (left > 101) scoring += v
            if (!v.optBoolean("bust")) left -= v.optInt("score")
        }
    }
    return first9 to scoring
}

/** Side [s]'s figures over [m]'s legs, the one under way included: the first 9, the scoring average and checkouts per dart at a double. */
internal fun figures(m: JSONObject, s: Int): JSONObject {
    val (first9, scoring) = firstAndScoringVisits(m, s)
    val (atDouble, out) = doubles(withOpenLeg(m), s)
    return JSONObject().put("first9Average", avg(first9)).put("scoringAverage", avg(scoring))
        .put("checkoutPct", if (atDouble > 0) out * 100.0 / atDouble else JSONObject.NULL)
}

/** The stats engine's figures over [ms], [userId]'s finished matches. */
internal fun StandInBackend.engineMetrics(ms: List<JSONObject>, userId: String): JSONObject {
    val legs = ms.flatMap { legsOf(it, sideOf(it, userId)) }
    return JSONObject().put("matches", ms.size).put("legsPlayed", legs.size).put("legsWon", legs.count { it.second })
        .put("average", avg(legs.flatMap { it.first })).put("first9Average", avg(legs.flatMap { it.first.take(3) }))
        .put("count180", legs.sumOf { l -> l.first.count { it.optInt("score") == 180 && !it.optBoolean("bust") } })
        .put("checkoutPct", checkoutPct(ms, userId) ?: JSONObject.NULL)
}

internal fun StandInBackend.peopleRoutes() {
    // ---- sign-in with Google: the code stands for the Google account ----
    route("POST", "/auth/google") {
        val code = json.optString("code")
        if (code.isBlank() || json.optString("redirectUri").isBlank()) return@route refuse(400, "invalid_request", "Missing code")
        // Any non-blank code is accepted here, and the same code can be used again and again. Each
        // code maps to a made-up address, so one code always signs in the same user. No one is
        // called to check the code. A real Google OAuth exchange differs: the backend redeems the
        // code once at Google's token endpoint, and a wrong, expired or already used code is
        // refused there.
        val email = "google-$code@example.com"
        val u = table("users").firstOrNull { it.optString("email") == email }
            ?: register(email, UUID.randomUUID().toString(), "google_$code")!!
        ok(JSONObject().put("token", session(u.getString("id"))).put("userId", u.getString("id")))
    }

    // ---- profile and plan ----
    route("GET", "/me/profile") {
        val u = user ?: return@route unauthorized()
        ok(publicUser(u).put("userId", u.getString("id")))
    }
    route("PATCH", "/me/profile") {
        val u = user ?: return@route unauthorized()
        json.keys().forEach { k -> if (k != "id" && k != "pw" && k != "email") u.put(k, json.get(k)) }
        ok(publicUser(u).put("userId", u.getString("id")))
    }
    route("POST", "/me/name-nudge/dismiss") {
        val u = user ?: return@route unauthorized()
        u.put("nameNudgeDismissedAt", now()); ok()
    }
    route("GET", "/me/plan") {
        val u = user ?: return@route unauthorized()
        ok(JSONObject().put("plan", u.optString("plan", "free")).put("playerPremium", u.optBoolean("premium", false)))
    }
    // The rating moves ten points a finished match; the card opens once the player has played CARD_LEGS legs.
    route("GET", "/players/{id}/rating") {
        val ms = (matchesOf(param("id")) + finished(param("id"))).distinct()
        val legs = ms.sumOf { legsOf(it, sideOf(it, param("id"))).size }
        ok(JSONObject().put("overall", if (ms.isEmpty()) JSONObject.NULL else JSONObject().put("ovr", 1000 + 10 * ms.size)
            .put("legs", legs).put("legsRequired", CARD_LEGS).put("cardUnlocked", legs >= CARD_LEGS)))
    }

    // ---- notifications ----
    route("GET", "/users/me/notifications") {
        val me = userId ?: return@route unauthorized()
        val limit = query["limit"]?.toIntOrNull() ?: 30
        val mine = table("notifications").filter { it.optString("userId") == me }.reversed()
        ok(JSONObject().put("notifications", JSONArray(mine.take(limit)))
            .put("unreadCount", mine.count { it.isNull("readAt") }))
    }
    route("POST", "/users/me/notifications/{id}/read") {
        val me = userId ?: return@route unauthorized()
        val n = find("notifications", param("id"))?.takeIf { it.optString("userId") == me }
            ?: return@route err(404, "not_found", "No such notification")
        if (n.isNull("readAt")) n.put("readAt", now())
        ok()
    }
    route("POST", "/users/me/notifications/read-all") {
        val me = userId ?: return@route unauthorized()
        table("notifications").filter { it.optString("userId") == me && it.isNull("readAt") }.forEach { it.put("readAt", now()) }
        ok()
    }
    // Every kind of notification this stand-in sends, by push and by email; all on until switched off.
    route("GET", "/users/me/notification-preferences") {
        val me = userId ?: return@route unauthorized()
        val off = table("notificationPrefs").filter { it.optString("userId") == me }
        val out = JSONArray()
        for (type in listOf("comment_received", "like_received", "follow_received")) for (ch in listOf("push", "email")) {
            val row = off.firstOrNull { it.optString("eventType") == type && it.optString("channelType") == ch }
            out.put(JSONObject().put("eventType", type).put("channelType", ch).put("isEnabled", row?.optBoolean("isEnabled", true) ?: true))
        }
        ok(JSONObject().put("preferences", out))
    }
    route("PATCH", "/users/me/notification-preferences") {
        val me = userId ?: return@route unauthorized()
        val changes = json.optJSONArray("changes") ?: return@route err(422, "validation_error", "No changes")
        for (i in 0 until changes.length()) {
            val c = changes.getJSONObject(i)
            val row = table("notificationPrefs").firstOrNull {
                it.optString("userId") == me && it.optString("eventType") == c.optString("eventType") && it.optString("channelType") == c.optString("channelType")
            } ?: insert("notificationPrefs", JSONObject().put("userId", me).put("eventType", c.optString("eventType")).put("channelType", c.optString("channelType")))
            row.put("isEnabled", c.optBoolean("isEnabled"))
        }
        ok()
    }

    // ---- traces ----
    route("GET", "/me/following-activity") {
        val me = userId ?: return@route unauthorized()
        val who = following(me).toSet() + me
        val limit = query["limit"]?.toIntOrNull() ?: 12
        val all = table("traces").filter { it.optString("userId") in who }.reversed()
        // The cursor is the id of the last row of the page before; the next page starts after it.
        val from = query["cursor"]?.let { c -> all.indexOfFirst { it.optString("id") == c } + 1 } ?: 0
        val rows = all.drop(from).take(limit)
        val next: Any = if (from + rows.size < all.size) rows.last().optString("id") else JSONObject.NULL
        ok(JSONObject().put("items", JSONArray(rows.map { traceOut(it, me) })).put("nextCursor", next))
    }
    route("GET", "/users/{id}/traces") {
        val rows = table("traces").filter { it.optString("userId") == param("id") }.reversed()
        ok(JSONObject().put("items", JSONArray(rows.map { traceOut(it, userId) })).put("total", rows.size))
    }
    route("GET", "/traces/{id}") {
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "This publication is no longer available")
        ok(traceOut(t, userId))
    }
    route("DELETE", "/traces/{id}") {
        val me = userId ?: return@route unauthorized()
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        if (t.optString("userId") != me) return@route err(403, "forbidden", "Only the author can delete it")
        table("traces").remove(t); ok()
    }
    /** Stores what was sent as [me]'s template render of [eventType], [about] what, and answers its traceId. */
    fun StandInBackend.Req.publish(me: String, eventType: String, about: JSONObject.() -> Unit = {}): StandInBackend.Reply {
        val t = insert("traces", JSONObject(json.toString()).put("userId", me).put("kind", "publication")
            .put("traceEditorCaption", json.optString("caption")).put("traceOrigin", "template_render").put("eventType", eventType)
            .put("createdAt", now()).put("likes", JSONArray()).apply(about))
        return created(traceOut(t, me).put("traceId", t.getString("id")))
    }
    route("POST", "/me/traces/template-render-publish") {
        val me = userId ?: return@route unauthorized()
        publish(me, "user_trace_published")
    }
    // A finished match's result, published by one of its players as a trace about that match.
    route("POST", "/matches/{id}/traces/template-render-publish") {
        val me = userId ?: return@route unauthorized()
        val m = find("matches", param("id")) ?: return@route err(404, "not_found", "No such match")
        if (sideOf(m, me) == 0) return@route err(403, "forbidden", "Only a player of the match can publish it")
        publish(me, "match_result_shared") { put("matchId", m.getString("id")).put("subjectType", "match") }
    }
    // The author's new caption; an empty one clears it.
    route("PUT", "/traces/{id}") {
        val me = userId ?: return@route unauthorized()
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        if (t.optString("userId") != me) return@route err(403, "forbidden", "Only the author can change the caption")
        val caption = json.optString("caption").trim()
        if (caption.isEmpty()) t.remove("traceEditorCaption") else t.put("traceEditorCaption", caption)
        ok(traceOut(t, me))
    }
    route("POST", "/traces/{id}/like") {
        val me = userId ?: return@route unauthorized()
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        val likes = t.optJSONArray("likes") ?: JSONArray().also { t.put("likes", it) }
        if ((0 until likes.length()).none { likes.optString(it) == me }) {
            likes.put(me)
            if (t.optString("userId") != me) notify(t.optString("userId"), "like_received",
                JSONObject().put("traceId", t.optString("id")).put("actorUserId", me).put("actorName", person(me).optString("displayName")))
        }
        ok(JSONObject().put("likesCount", likes.length()).put("likedByMe", true))
    }
    route("DELETE", "/traces/{id}/like") {
        val me = userId ?: return@route unauthorized()
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        val likes = t.optJSONArray("likes") ?: JSONArray()
        val kept = JSONArray((0 until likes.length()).map { likes.optString(it) }.filter { it != me })
        t.put("likes", kept)
        ok(JSONObject().put("likesCount", kept.length()).put("likedByMe", false))
    }
    route("GET", "/traces/{id}/comments") {
        val page = query["page"]?.toIntOrNull() ?: 1
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val all = table("comments").filter { it.optString("traceId") == param("id") }
        val shown = all.drop((page - 1) * limit).take(limit).map { c ->
            JSONObject(c.toString()).put("author", person(c.optString("userId")))
        }
        ok(JSONObject().put("comments", JSONArray(shown)).put("total", all.count { !it.has("deleted_at") })
            .put("hasMore", all.size > page * limit))
    }
    route("POST", "/traces/{id}/comments") {
        val me = userId ?: return@route unauthorized()
        val t = find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        val body = json.optString("body").trim()
        if (body.isEmpty()) return@route err(422, "validation_error", "Write something first")
        val c = insert("comments", JSONObject().put("traceId", param("id")).put("userId", me).put("body", body)
            .put("parentId", json.opt("parentId") ?: JSONObject.NULL).put("createdAt", now()))
        if (t.optString("userId") != me) notify(t.optString("userId"), "comment_received",
            JSONObject().put("traceId", param("id")).put("actorUserId", me).put("actorName", person(me).optString("displayName")).put("body", body))
        created(JSONObject(c.toString()).put("author", person(me)))
    }
    route("DELETE", "/traces/{id}/comments/{cid}") {
        val me = userId ?: return@route unauthorized()
        val c = find("comments", param("cid")) ?: return@route err(404, "not_found", "No such comment")
        val t = find("traces", param("id"))
        if (c.optString("userId") != me && t?.optString("userId") != me) return@route err(403, "forbidden", "Not your comment")
        c.put("deleted_at", now()); c.remove("body"); ok()
    }
    route("POST", "/traces/{id}/report") {
        val me = userId ?: return@route unauthorized()
        find("traces", param("id")) ?: return@route err(404, "not_found", "No such publication")
        val msg = json.optString("message").trim()
        if (msg.isEmpty()) return@route err(422, "validation_error", "Say why")
        insert("reports", JSONObject().put("traceId", param("id")).put("userId", me).put("message", msg).put("createdAt", now()))
        ok(JSONObject().put("received", true))
    }

    // ---- blocks: a blocked author's publications and comments are hidden from the blocker ----
    route("GET", "/users/me/personal-communication-blocks") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("blockedUserIds", JSONArray(table("blocks").filter { it.optString("userId") == me }.map { it.optString("blockedUserId") })))
    }
    route("POST", "/users/me/personal-communication-blocks") {
        val me = userId ?: return@route unauthorized()
        val who = json.optString("blockedUserId")
        find("users", who) ?: return@route err(404, "not_found", "No such player")
        if (who == me) return@route err(422, "validation_error", "You can't block yourself")
        if (table("blocks").none { it.optString("userId") == me && it.optString("blockedUserId") == who })
            insert("blocks", JSONObject().put("userId", me).put("blockedUserId", who).put("createdAt", now()))
        ok(JSONObject().put("blocked", true))
    }

    // ---- friends, following, favourites ----
    route("GET", "/me/friends") {
        val me = userId ?: return@route unauthorized()
        ok(JSONArray(friendsOf(me).map { person(it) }))
    }
    route("GET", "/me/friend-requests/incoming") {
        val me = userId ?: return@route unauthorized()
        ok(JSONArray(table("friendRequests").filter { it.optString("toId") == me }.map { person(it.optString("fromId")) }))
    }
    // Finding a player: those whose name or username holds what was typed.
    route("GET", "/users/search") {
        userId ?: return@route unauthorized()
        val q = query["q"].orEmpty().trim().lowercase()
        val hits = table("users").filter { u -> q.isNotEmpty() && listOf("displayName", "name").any { u.optString(it).lowercase().contains(q) } }
        ok(JSONObject().put("users", JSONArray(hits.take(query["limit"]?.toIntOrNull() ?: 20).map { person(it.getString("id")) })))
    }
    route("GET", "/me/following") {
        val me = userId ?: return@route unauthorized()
        ok(JSONArray(following(me).map { person(it) }))
    }
    route("GET", "/me/followed-clubs") {
        val me = userId ?: return@route unauthorized()
        val ids = table("clubFollows").filter { it.optString("userId") == me }.map { it.optString("clubId") }
        ok(JSONObject().put("clubs", JSONArray(ids.mapNotNull { find("clubs", it) }.map { c ->
            JSONObject(c.toString()).put("followersCount", table("clubFollows").count { it.optString("clubId") == c.getString("id") }) })))
    }
    route("GET", "/users/{id}/watch-state") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("isOnMyWatchlist", table("watches").any { it.optString("userId") == me && it.optString("watchedId") == param("id") }))
    }
    route("POST", "/users/{id}/watch") {
        val me = userId ?: return@route unauthorized()
        find("users", param("id")) ?: return@route err(404, "not_found", "No such player")
        if (table("watches").none { it.optString("userId") == me && it.optString("watchedId") == param("id") })
            insert("watches", JSONObject().put("userId", me).put("watchedId", param("id")))
        ok(JSONObject().put("watching", true))
    }
    route("DELETE", "/users/{id}/watch") {
        val me = userId ?: return@route unauthorized()
        table("watches").removeAll { it.optString("userId") == me && it.optString("watchedId") == param("id") }
        ok(JSONObject().put("watching", false))
    }
    route("GET", "/me/watchlist") {
        val me = userId ?: return@route unauthorized()
        val ids = table("watches").filter { it.optString("userId") == me }.map { it.optString("watchedId") }
        val entries = ids.map { id ->
            val last = matchesOf(id).lastOrNull()
            person(id).put("player", person(id)).put("liveMatch", JSONObject.NULL).put("upcomingMatchToday", JSONObject.NULL)
                .put("recentResult", last ?: JSONObject.NULL)
        }
        ok(JSONObject().put("entries", JSONArray(entries)))
    }
    // The favourites' matches in one section (upcoming, live, results), each from the favourite's side, with the counts of all three.
    route("GET", "/me/favorites/players/matches") {
        val me = userId ?: return@route unauthorized()
        val ids = table("watches").filter { it.optString("userId") == me }.map { it.optString("watchedId") }
            .filter { query["player"].isNullOrEmpty() || it == query["player"] }
        fun sectionOf(m: JSONObject) = when (m.optString("status")) { "in_progress" -> "live"; "completed", "forfeited" -> "results"; else -> "upcoming" }
        val all = ids.flatMap { id -> table("matches").mapNotNull { m ->
            val s = sideOf(m, id).takeIf { it != 0 } ?: when (id) { m.optString("userA") -> 1; m.optString("userB") -> 2; else -> 0 }
            if (s == 0) null else Triple(id, m, s)
        } }
        val items = all.filter { sectionOf(it.second) == (query["section"] ?: "upcoming") }.map { (id, m, s) ->
            fun legs(n: Int) = m.optJSONObject("legs")?.optInt("player$n") ?: m.optInt("legsP$n")
            val o = 3 - s
            val opponent = sideName(m, o)
            val t = find("tournaments", m.optString("tournamentId"))
            JSONObject(m.toString()).put("kind", "match").put("matchId", m.optString("id")).put("player", person(id))
                .put("opponent", opponent?.let { JSONObject().put("displayName", it) } ?: JSONObject.NULL)
                .put("score", JSONObject().put("player", legs(s)).put("opponent", legs(o)))
                .put("outcome", if (sectionOf(m) != "results") JSONObject.NULL else if (legs(s) > legs(o)) "won" else "lost")
                .put("tournament", t?.let { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("mode", it.optString("mode")) } ?: JSONObject.NULL)
        }
        ok(JSONObject().put("items", JSONArray(items)).put("players", JSONArray(ids.map { person(it) })).put("nextCursor", JSONObject.NULL)
            .put("counts", JSONObject().apply { for (sec in listOf("upcoming", "live", "results")) put(sec, all.count { sectionOf(it.second) == sec }) }))
    }

    // ---- achievements: ladders over what the store holds for the player ----
    route("GET", "/me/achievements") {
        val me = userId ?: return@route unauthorized()
        fun ladder(key: String, title: String, value: Int, steps: List<Int>): JSONObject {
            val tiers = JSONArray()
            steps.forEachIndexed { i, s ->
                tiers.put(JSONObject().put("threshold", s).put("description", "$title: $s")
                    .put("rarity", listOf("common", "rare", "epic", "legendary")[i.coerceAtMost(3)])
                    .put("unlockedAt", if (value >= s) now() else JSONObject.NULL))
            }
            return JSONObject().put("key", key).put("title", title).put("value", value)
                .put("unlockedTiers", steps.count { value >= it }).put("tiers", tiers)
                .put("nextThreshold", steps.firstOrNull { value < it } ?: JSONObject.NULL)
        }
        ok(JSONObject().put("achievements", JSONArray(listOf(
            ladder("matches", "matches played", matchesOf(me).size, listOf(1, 10, 50, 100)),
            ladder("publications", "publications", table("traces").count { it.optString("userId") == me }, listOf(1, 10, 50)),
            ladder("friends", "friends", friendsOf(me).size, listOf(1, 5, 20)),
        ))))
    }

    // ---- history and the player's own numbers ----
    route("GET", "/matches/history") {
        val me = userId ?: return@route unauthorized()
        val page = query["page"]?.toIntOrNull() ?: 1
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val all = history(me).filter { query["gameMode"].isNullOrEmpty() || it.optString("gameMode") == query["gameMode"] }
        ok(JSONObject().put("matches", JSONArray(all.drop((page - 1) * limit).take(limit))).put("total", all.size))
    }
    // A finished match's figures side by side, from its finished legs (a practice or bot match opened from the history).
    route("GET", "/matches/{id}/stats") {
        val m = find("matches", param("id")) ?: return@route err(404, "not_found", "No such match")
        if (m.optString("status") != "completed") return@route err(409, "match_not_terminal", "The match is not finished yet")
        fun pid(s: Int) = sidePid(m, s)
        val legs = (1..2).map { m.optJSONObject("legs")?.optInt("player$it") ?: m.optInt("legsP$it") }
        val players = (1..2).map { s ->
            val ls = legsOf(m, s); val vs = ls.flatMap { it.first }.filter { !it.optBoolean("bust") }
            val (points, darts) = scored(m, s); val f = figures(m, s)
            JSONObject().put("participantId", pid(s)).put("legsWon", legs[s - 1]).put("legsLost", legs[2 - s])
                .put("threeDartAverage", if (darts > 0) points * 3.0 / darts else JSONObject.NULL)
                .put("scoringAverage", f.get("scoringAverage")).put("checkoutPercentage", f.get("checkoutPct"))
                .put("bestCheckout", ls.filter { it.second && it.first.isNotEmpty() }.maxOfOrNull { it.first.last().optInt("score") } ?: JSONObject.NULL)
                .put("tons100", vs.count { it.optInt("score") in 100..139 }).put("tons140", vs.count { it.optInt("score") in 140..179 })
                .put("tons180", vs.count { it.optInt("score") == 180 })
        }
        fun side(s: Int) = JSONObject(m.optJSONObject("player$s")?.toString() ?: "{}").put("participantId", pid(s))
        ok(JSONObject().put("players", JSONArray(players)).put("player1", side(1)).put("player2", side(2))
            .put("player1LegsWon", legs[0]).put("player2LegsWon", legs[1]).put("status", "completed")
            .put("winner", if (legs[0] == legs[1]) JSONObject.NULL else JSONObject().put("participantId", pid(if (legs[0] > legs[1]) 1 else 2)))
            .put("completedAt", m.opt("completedAt") ?: JSONObject.NULL))
    }
    // The player's coming or running event at the board: the latest one they are entered in.
    route("GET", "/me/offline-event") {
        val me = userId ?: return@route unauthorized()
        val entry = table("participants").filter { it.optString("userId") == me }
            .mapNotNull { p -> find("tournaments", p.optString("tournamentId"))?.let { it to p } }
            .lastOrNull { (t, _) -> t.optString("mode") == "offline" && t.optString("status") !in setOf("completed", "cancelled") }
        ok(JSONObject().put("event", entry?.let { (t, p) -> JSONObject(t.toString()).put("myParticipantId", p.getString("id"))
            .put("live", t.optString("status") in setOf("in_session", "making_bracket")).put("luckyLoser", luckyLoserOffer(t.getString("id"), me)) } ?: JSONObject.NULL))
    }
    // The average over the finished matches of the last [range] days, at the board ("offline") or online.
    route("GET", "/me/stats") {
        val me = userId ?: return@route unauthorized()
        val since = Instant.now().minusSeconds(86_400L * (query["range"]?.removeSuffix("d")?.toLongOrNull() ?: 30))
        val mode = if (query["where"] == "offline") "offline_match" else "online_match"
        val ms = history(me).filter { it.optString("gameMode") == mode && it.optString("completedAt").let { t -> t.length < 10 || Instant.parse(t) > since } }
        fun average(l: List<JSONObject>) = l.sumOf { it.optInt("darts") }.let { d -> if (d > 0) l.sumOf { it.optInt("points") } * 3.0 / d else JSONObject.NULL }
        val days = ms.filter { it.optString("completedAt").length >= 10 }.groupBy { it.optString("completedAt").take(10) }
        ok(JSONObject().put("matchCount", ms.size).put("threeDartAverage", average(ms))
            .put("dailyPoints", JSONArray(days.map { (day, l) -> JSONObject().put("date", day).put("threeDartAverage", average(l)) })))
    }

    // The stats engine: all of a player's finished matches at the board or online, and a window of them against the one before.
    fun played(id: String, where: String?) = table("matches").filter { it.optString("status") == "completed" && sideOf(it, id) != 0 }
        .filter { modeOf(it) == "${where}_match" }
    fun sample(ms: List<JSONObject>, id: String) = engineMetrics(ms, id).let { m ->
        JSONObject().put("matches", ms.size).put("legs", m.getInt("legsPlayed")).put("enough", m.getInt("legsPlayed") >= 10) }
    // A player's page for the stats: the name, and the won legs by fewest darts and by highest finish.
    route("GET", "/players/{id}") {
        val u = find("users", param("id")) ?: return@route err(404, "not_found", "No such player")
        val won = played(param("id"), query["source"]).flatMap { m ->
            legsOf(m, sideOf(m, param("id"))).mapIndexedNotNull { i, (vs, w) ->
                if (!w || vs.isEmpty()) null else JSONObject().put("matchId", m.getString("id")).put("setNumber", 1).put("legNumber", i + 1)
                    .put("dartsUsed", vs.sumOf { it.optInt("darts", 3) }).put("score", vs.last().optInt("score"))
            }
        }
        ok(JSONObject().put("userId", param("id")).put("displayName", u.optString("displayName"))
            .put("bestLegs", JSONArray(won.sortedBy { it.getInt("dartsUsed") })).put("highFinishes", JSONArray(won.sortedByDescending { it.getInt("score") })))
    }
    route("GET", "/players/{id}/stats/engine") {
        val ms = played(param("id"), query["where"])
        ok(JSONObject().put("metrics", engineMetrics(ms, param("id"))).put("sample", sample(ms, param("id"))))
    }
    // Records and streaks over the player's finished matches at the board or online.
    route("GET", "/players/{id}/stats/engine/records") {
        val id = param("id"); val ms = played(id, query["where"])
        fun rec(value: Number?, m: JSONObject?): Any = if (value == null || m == null) JSONObject.NULL else JSONObject().put("value", value)
            .put("ref", JSONObject().put("matchId", m.getString("id")).put("at", m.opt("completedAt") ?: JSONObject.NULL))
        val won = ms.flatMap { m -> legsOf(m, sideOf(m, id)).filter { it.second && it.first.isNotEmpty() }.map { m to it.first } }
        val finish = won.maxByOrNull { it.second.last().optInt("score") }
        val leg = won.minByOrNull { l -> l.second.sumOf { it.optInt("darts", 3) } }
        val each = ms.map { it to engineMetrics(listOf(it), id) }
        val avg = each.filter { !it.second.isNull("average") }.maxByOrNull { it.second.getDouble("average") }
        val tons = each.filter { it.second.getInt("count180") > 0 }.maxByOrNull { it.second.getInt("count180") }
        // Newest first: the current run, then the longest run of wins.
        val outcomes = history(id).filter { it.optString("gameMode") == "${query["where"]}_match" }.map { it.optString("outcome") }
        val current = outcomes.takeWhile { it == outcomes.firstOrNull() }.size
        val longest = outcomes.joinToString("") { if (it == "won") "w" else "-" }.split("-").maxOf { it.length }
        ok(JSONObject().put("records", JSONObject()
            .put("highestFinish", rec(finish?.second?.last()?.optInt("score"), finish?.first))
            .put("bestLeg", rec(leg?.second?.sumOf { it.optInt("darts", 3) }, leg?.first))
            .put("bestMatchAverage", rec(avg?.second?.getDouble("average"), avg?.first))
            .put("most180sInMatch", rec(tons?.second?.getInt("count180"), tons?.first)))
            .put("streaks", JSONObject()
                .put("current", if (current == 0) JSONObject.NULL else JSONObject().put("kind", if (outcomes[0] == "won") "win" else "loss").put("length", current))
                .put("longestWin", if (longest == 0) JSONObject.NULL else JSONObject().put("length", longest)))
            .put("bestTournamentResult", bestTournament(id, query["where"])))
    }
    // The rating moves ten points a finished match (see /players/{id}/rating): its change over the preset's days.
    route("GET", "/players/{id}/rating/change") {
        val ms = matchesOf(param("id"))
        val since = Instant.now().minusSeconds(86_400L * if (query["preset"] == "month") java.time.LocalDate.now().dayOfMonth.toLong() else 30)
        val n = if (query["preset"] == "last50") ms.size.coerceAtMost(50)
            else ms.count { it.optString("completedAt").let { t -> t.length >= 10 && Instant.parse(t) > since } }
        ok(JSONObject().put("overall", if (ms.isEmpty()) JSONObject.NULL else JSONObject().put("delta", 10 * n)))
    }
    route("GET", "/players/{id}/stats/engine/compare") {
        val now = Instant.now()
        val days = when (query["preset"]) { "last30d" -> 30L; "month" -> java.time.LocalDate.now().dayOfMonth.toLong(); else -> null }
        val aFrom = query["aFrom"]?.let { Instant.parse(it) } ?: days?.let { now.minusSeconds(86_400 * it) }
        val aTo = query["aTo"]?.let { Instant.parse(it) } ?: now
        val bFrom = query["bFrom"]?.let { Instant.parse(it) } ?: aFrom?.let { it.minusSeconds(aTo.epochSecond - it.epochSecond) }
        val all = played(param("id"), query["where"]).filter { query["stakes"] in setOf(null, "", "all") || stakesOf(it) == query["stakes"] }
        fun within(from: Instant?, to: Instant) = all.filter { m ->
            val at = m.optString("completedAt").takeIf { it.length >= 10 }?.let { Instant.parse(it) } ?: now
            (from == null || at >= from) && at <= to
        }
        val a = if (query["preset"] == "last50") all.takeLast(50) else within(aFrom, aTo)
        val b = if (query["preset"] == "last50") all.dropLast(50).takeLast(50) else bFrom?.let { within(it, aFrom!!) } ?: emptyList()
        val ma = compareMetrics(a, param("id")); val mb = compareMetrics(b, param("id"))
        val trends = JSONArray(listOf("average", "first9Average", "checkoutPct", "per180", "per140").map { k ->
            val has = !ma.isNull(k) && !mb.isNull(k)
            val d = if (has) ma.getDouble(k) - mb.getDouble(k) else null
            JSONObject().put("key", k).put("abs", d ?: JSONObject.NULL).put("comparisonAvailable", has)
                .put("trend", when { d == null -> JSONObject.NULL; d > 0 -> "better"; d < 0 -> "worse"; else -> "same" })
        })
        ok(JSONObject().put("current", JSONObject().put("metrics", ma)).put("previous", JSONObject().put("metrics", mb))
            .put("sampleCurrent", sample(a, param("id"))).put("metrics", trends))
    }

    // ---- the assistant and help: answers made from the message and the player's own numbers ----
    route("GET", "/me/assistant-chat") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("messages", JSONArray(table("assistantMessages").filter { it.optString("userId") == me })))
    }
    route("GET", "/me/assistant-preference") {
        val u = user ?: return@route unauthorized()
        ok(JSONObject().put("assistantEnabled", u.optBoolean("assistantEnabled", true))
            .put("competitiveCareerStatsInAssistantEnabled", u.optBoolean("competitiveCareerStatsInAssistantEnabled", true)))
    }
    route("PATCH", "/me/assistant-preference") {
        val u = user ?: return@route unauthorized()
        for (k in listOf("assistantEnabled", "competitiveCareerStatsInAssistantEnabled")) if (json.has(k)) u.put(k, json.getBoolean(k))
        ok(JSONObject().put("assistantEnabled", u.optBoolean("assistantEnabled", true))
            .put("competitiveCareerStatsInAssistantEnabled", u.optBoolean("competitiveCareerStatsInAssistantEnabled", true)))
    }
    // Deep analysis: the opt-in and the day's check-ins (one a day; turning it off deletes them all).
    fun deep(me: String): JSONObject {
        val mine = table("checkIns").filter { it.optString("userId") == me }
        return JSONObject().put("enabled", find("users", me)?.optBoolean("deepAnalysis") == true).put("checkIns", mine.size)
            .put("today", mine.firstOrNull { it.optString("day") == java.time.LocalDate.now().toString() } ?: JSONObject.NULL)
    }
    route("GET", "/me/assistant/deep-analysis") { ok(deep(userId ?: return@route unauthorized())) }
    route("PUT", "/me/assistant/deep-analysis") {
        val u = user ?: return@route unauthorized()
        u.put("deepAnalysis", json.getBoolean("enabled"))
        if (!json.getBoolean("enabled")) table("checkIns").removeAll { it.optString("userId") == u.getString("id") }
        ok(deep(u.getString("id")))
    }
    route("POST", "/me/check-ins") {
        val me = userId ?: return@route unauthorized()
        if (find("users", me)?.optBoolean("deepAnalysis") != true) return@route err(409, "deep_analysis_off", "Turn on deep analysis first")
        val day = java.time.LocalDate.now().toString()
        table("checkIns").removeAll { it.optString("userId") == me && it.optString("day") == day }
        ok(insert("checkIns", JSONObject(json.toString()).put("userId", me).put("day", day)))
    }
    // The player's match under way in the mode asked ("offline": at an event's board), as the "Playing now" card reads it.
    route("GET", "/players/{id}/playing-now") {
        val id = param("id")
        val m = table("matches").lastOrNull { it.optString("status") == "in_progress" && sideOf(it, id) != 0 && modeOf(it).removeSuffix("_match") == query["mode"] }
            ?: return@route ok(JSONObject().put("match", JSONObject.NULL))
        val sb = scoreboard(m); val t = find("tournaments", m.optString("tournamentId"))
        fun side(s: Int) = JSONObject(sb.optJSONObject("player$s")?.toString() ?: "{}").also { p ->
            (p.optString("userId").ifEmpty { null } ?: find("participants", m.optString("player${s}Id"))?.optString("userId")?.ifEmpty { null })
                ?.let { u -> person(u).let { p.put("userId", u).put("avatarUrl", it.get("avatarUrl")).put("countryCode", it.get("countryCode")) } }
        }
        ok(JSONObject().put("match", JSONObject().put("matchId", m.getString("id")).put("tournamentId", t?.getString("id") ?: JSONObject.NULL)
            .put("tournamentName", t?.optString("name") ?: JSONObject.NULL).put("boardNumber", m.opt("boardNumber") ?: JSONObject.NULL)
            .put("player1", side(1)).put("player2", side(2)).put("snapshot", JSONObject(sb,
                arrayOf("gameType", "currentThrowerSideParticipantId", "avgP1", "avgP2", "remainingP1", "remainingP2", "legsP1", "legsP2")))))
    }
    route("POST", "/me/assistant-chat/messages") {
        val me = userId ?: return@route unauthorized()
        val text = json.optString("body").trim()
        if (text.isEmpty()) return@route err(422, "validation_error", "Write a message")
        val mine = insert("assistantMessages", JSONObject().put("userId", me).put("role", "user").put("body", text).put("createdAt", now()))
        val n = matchesOf(me).size
        // The player's numbers go into the answer only while "Use my career stats in chat" is on.
        val body = if (user?.optBoolean("competitiveCareerStatsInAssistantEnabled", true) == false) "About \"$text\": your career stats are switched off for chat, so I answer without them."
            else "About \"$text\": I can see $n ${if (n == 1) "match" else "matches"} on your account so far."
        val reply = insert("assistantMessages", JSONObject().put("userId", me).put("role", "assistant").put("createdAt", now()).put("body", body))
        ok(JSONObject().put("message", mine).put("assistantGeneration", JSONObject().put("kind", "ok").put("message", reply)))
    }
    route("POST", "/help/ask") {
        val q = json.optString("question").trim()
        if (q.isEmpty()) return@route err(422, "validation_error", "Ask a question")
        val row = insert("helpQuestions", JSONObject().put("userId", userId ?: JSONObject.NULL).put("question", q)
            .put("history", json.optJSONArray("history") ?: JSONArray()).put("createdAt", now()))
        ok(JSONObject().put("id", row.optString("id")).put("answer", "We got your question (#${row.optString("id")}): \"$q\". The team answers by email."))
    }
}
