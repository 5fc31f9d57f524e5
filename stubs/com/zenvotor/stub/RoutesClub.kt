// Routes of the stand-in backend (see StandInBackend.kt) for the club area of the app: clubs (list,
// create, page, settings, members), invite links and joining by link, club chat, club cups with
// their clubs, schedule, fixtures, table and rosters, brands (organizations), the venues map and a
// player's profile.
// Everything answers from what was sent and what the store holds.
package com.zenvotor.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun now(): String = Instant.now().toString()

private fun JSONObject.s(key: String): String? = if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

private fun list(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }

private fun copy(o: JSONObject): JSONObject = JSONObject(o.toString())

internal fun StandInBackend.clubRoutes() {
    fun membership(clubId: String, userId: String?) =
        userId?.let { u -> table("clubMembers").firstOrNull { it.s("clubId") == clubId && it.s("userId") == u } }
    fun myMembership(userId: String?) =
        userId?.let { u -> table("clubMembers").firstOrNull { it.s("userId") == u } }
    fun members(clubId: String) = table("clubMembers").filter { it.s("clubId") == clubId }
    fun countryName(code: String?) = code?.let { java.util.Locale("", it).getDisplayCountry(java.util.Locale.ENGLISH) }

    /** A club as the app reads it: its own fields, counts and the country's name. */
    fun clubJson(c: JSONObject, viewer: String?): JSONObject = copy(c).apply {
        put("memberCount", members(c.getString("id")).size)
        c.s("countryCode")?.let { put("country", JSONObject().put("code", it).put("name", countryName(it))) }
        membership(c.getString("id"), viewer)?.let { put("myRole", it.s("role")) }
    }
    fun manages(clubId: String, userId: String?) = membership(clubId, userId)?.s("role") == "captain"
    fun invites(clubId: String, userId: String?) = membership(clubId, userId)?.s("role") in setOf("captain", "officer")
    fun userName(id: String?) = id?.let { find("users", it) }?.let { it.s("displayName") ?: it.s("name") } ?: "Player"
    fun memberJson(m: JSONObject) = JSONObject().put("userId", m.s("userId")).put("role", m.s("role"))
        .put("joinedAt", m.s("joinedAt")).put("displayName", userName(m.s("userId")))
    fun userHandle(id: String?) = id?.let { find("users", it) }?.let { it.s("username") ?: it.s("name") }
    fun nights(clubId: String) = table("tournaments").filter { it.s("clubId") == clubId }
    fun join(clubId: String, userId: String, role: String) =
        insert("clubMembers", JSONObject().put("clubId", clubId).put("userId", userId).put("role", role).put("joinedAt", now()))
    /** Cities become known when a club or a brand names them; the city lookup answers from these. */
    fun cityId(countryCode: String?, name: String?): Int? {
        if (countryCode == null || name.isNullOrBlank()) return null
        val known = table("cities").firstOrNull { it.s("countryCode") == countryCode && it.s("name").equals(name.trim(), true) }
        return (known ?: insert("cities", JSONObject().put("countryCode", countryCode).put("name", name.trim()))).getString("id").toInt()
    }

    // ---- clubs ----

    route("GET", "/me/clubs") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("clubs", JSONArray(table("clubMembers").filter { it.s("userId") == me }
            .mapNotNull { m -> find("clubs", m.getString("clubId"))?.let { clubJson(it, me) } })))
    }
    route("GET", "/me/club-invites") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("invites", rows("clubInvites") { it.s("userId") == me && it.s("status") == "pending" }))
    }
    fun applicationJson(a: JSONObject) = copy(a).put("displayName", userName(a.s("userId"))).put("username", userHandle(a.s("userId")))
        .put("club", find("clubs", a.getString("clubId"))?.let { clubJson(it, null) } ?: JSONObject.NULL)
    route("GET", "/me/club-applications") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("applications", JSONArray(table("clubApplications").filter { it.s("userId") == me }.map { applicationJson(it) })))
    }
    route("POST", "/clubs") {
        val me = userId ?: return@route unauthorized()
        val name = json.s("name")?.trim() ?: return@route err(422, "invalid_name", "Give the club a name.")
        if (myMembership(me) != null) return@route err(409, "player_already_in_other_club", "You're already in a club.")
        if (table("clubs").any { it.optString("name").equals(name, true) && it.s("status") != "deleted" })
            return@route err(409, "name_taken", "A club with that name exists.")
        val c = JSONObject().put("name", name).put("createdAt", now()).put("visibility", json.s("visibility") ?: "open")
        for (k in listOf("description", "colorPrimary", "colorSecondary", "countryCode", "homeVenueName", "homeVenueAddress"))
            json.s(k)?.let { c.put(k, it) }
        val city = json.s("city") ?: json.optInt("cityId", -1).takeIf { it > 0 }?.let { find("cities", it.toString())?.s("name") }
        city?.let { c.put("city", it); c.put("cityId", cityId(c.s("countryCode"), it)) }
        insert("clubs", c)
        join(c.getString("id"), me, "captain")
        created(JSONObject().put("clubId", c.getString("id")).put("club", clubJson(c, me)))
    }
    route("GET", "/clubs/{id}") {
        val c = find("clubs", param("id"))?.takeIf { it.s("status") != "deleted" } ?: return@route err(404, "not_found", "No such club")
        val id = c.getString("id")
        val msgs = table("clubMessages").filter { it.s("clubId") == id }
        ok(JSONObject().put("club", clubJson(c, userId)).put("myRole", membership(id, userId)?.s("role") ?: JSONObject.NULL)
            .put("members", JSONArray(members(id).map { memberJson(it) }))
            .put("nightsCount", nights(id).size).put("competitionsCount", table("cupClubs").count { it.s("clubId") == id })
            .put("pendingApplications", table("clubApplications").count { it.s("clubId") == id && it.s("status") == "pending" })
            .put("inviteLinksActive", table("clubLinks").count { it.s("clubId") == id && linkState(it) == "ok" })
            .put("invitesPending", table("clubInvites").count { it.s("clubId") == id && it.s("status") == "pending" })
            .put("lastMessage", msgs.lastOrNull()?.let { messageJson(it, userId) } ?: JSONObject.NULL)
            .put("organizerPackage", false))
    }
    route("GET", "/clubs/directory") {
        val q = query["q"]?.trim()?.lowercase().orEmpty()
        val country = query["country"]
        val list = table("clubs").filter { c ->
            c.s("status") != "deleted" && (q.isEmpty() || c.optString("name").lowercase().contains(q)) &&
                (country == null || c.s("countryCode") == country)
        }.map { c -> clubJson(c, userId).apply {
            put("viewerRelation", when { membership(c.getString("id"), userId) != null -> "member"; else -> JSONObject.NULL })
        } }
        ok(JSONObject().put("clubs", JSONArray(list)).put("total", list.size).put("nextCursor", JSONObject.NULL))
    }
    route("GET", "/clubs/directory/places") {
        val clubs = table("clubs").filter { it.s("status") != "deleted" }
        val countries = clubs.mapNotNull { it.s("countryCode") }.groupingBy { it }.eachCount()
        ok(JSONObject()
            .put("countries", JSONArray(countries.map { (code, n) -> JSONObject().put("code", code).put("name", countryName(code)).put("clubs", n) }))
            .put("cities", JSONArray(clubs.filter { it.s("city") != null }.groupBy { it.s("countryCode") to it.s("city") }
                .map { (k, v) -> JSONObject().put("countryCode", k.first).put("name", k.second).put("id", cityId(k.first, k.second)).put("clubs", v.size) })))
    }
    route("PATCH", "/clubs/{id}") {
        val c = find("clubs", param("id")) ?: return@route err(404, "not_found", "No such club")
        if (!invites(c.getString("id"), userId)) return@route err(403, "forbidden", "Only captains and officers change the club.")
        for (k in listOf("name", "description", "colorPrimary", "colorSecondary", "countryCode", "homeVenueName", "homeVenueAddress", "visibility")) {
            if (json.has(k)) { if (json.isNull(k)) c.remove(k) else c.put(k, json.get(k)) }
        }
        if (c.optString("name").isBlank()) return@route err(422, "invalid_name", "Give the club a name.")
        // Closing the club declines the applications that wait.
        if (c.s("visibility") == "closed") table("clubApplications").filter { it.s("clubId") == c.s("id") && it.s("status") == "pending" }
            .forEach { it.put("status", "rejected").put("retryAt", Instant.now().plus(7, ChronoUnit.DAYS).toString()) }
        if (json.has("city") || json.has("cityId")) {
            val city = json.s("city") ?: json.optInt("cityId", -1).takeIf { it > 0 }?.let { find("cities", it.toString())?.s("name") }
            if (city == null) { c.remove("city"); c.remove("cityId") } else { c.put("city", city); c.put("cityId", cityId(c.s("countryCode"), city)) }
        }
        ok(JSONObject().put("club", clubJson(c, userId)))
    }
    route("DELETE", "/clubs/{id}") {
        val c = find("clubs", param("id")) ?: return@route err(404, "not_found", "No such club")
        if (!manages(c.getString("id"), userId)) return@route err(403, "forbidden", "Only a captain deletes the club.")
        c.put("status", "deleted")
        table("clubMembers").removeAll { it.s("clubId") == c.getString("id") }
        ok(JSONObject().put("club", "deleted"))
    }
    route("PATCH", "/clubs/{id}/members/{userId}") {
        if (!manages(param("id"), userId)) return@route err(403, "forbidden", "Only a captain changes roles.")
        val m = membership(param("id"), param("userId")) ?: return@route err(404, "not_found", "Not in this club")
        val role = json.s("role")?.takeIf { it in setOf("captain", "officer", "member") } ?: return@route err(422, "invalid_role", "Unknown role")
        if (m.s("role") == "captain" && role != "captain" && members(param("id")).count { it.s("role") == "captain" } <= 1)
            return@route err(409, "last_captain", "The club needs a captain.")
        m.put("role", role)
        ok(memberJson(m))
    }
    route("DELETE", "/clubs/{id}/members/{userId}") {
        val self = param("userId") == userId
        if (!self && !manages(param("id"), userId)) return@route err(403, "forbidden", "Only a captain removes members.")
        table("clubMembers").removeAll { it.s("clubId") == param("id") && it.s("userId") == param("userId") }
        ok()
    }
    route("GET", "/clubs/{id}/public") {
        val c = find("clubs", param("id"))?.takeIf { it.s("status") != "deleted" } ?: return@route err(404, "not_found", "No such club")
        val mine = myMembership(userId)
        ok(JSONObject().put("club", clubJson(c, userId)).put("members", JSONArray(members(param("id")).map { memberJson(it) }))
            .put("viewer", JSONObject().put("signedIn", userId != null)
                .put("myRole", membership(param("id"), userId)?.s("role") ?: JSONObject.NULL)
                .put("inOtherClub", mine != null && mine.s("clubId") != param("id"))
                .put("application", table("clubApplications").lastOrNull { it.s("clubId") == param("id") && it.s("userId") == userId }
                    ?.takeIf { it.s("status") in setOf("pending", "rejected") }?.let { applicationJson(it) } ?: JSONObject.NULL)
                .put("myClub", mine?.let { find("clubs", it.getString("clubId")) }?.let { clubJson(it, userId) } ?: JSONObject.NULL))
            .put("nightsCount", nights(param("id")).size)
            // Its ranking, nights, posts and followers are open to all but for a closed club's outsiders.
            .put("championshipReadable", c.s("visibility") != "closed" || membership(param("id"), userId) != null))
    }
    route("GET", "/clubs/{id}/fixtures") {
        ok(JSONObject().put("fixtures", JSONArray(table("fixtures")
            .filter { it.s("homeClubId") == param("id") || it.s("awayClubId") == param("id") }.map { fixtureJson(it) })))
    }
    route("GET", "/clubs/{id}/club-tournaments") {
        ok(JSONObject().put("tournaments", JSONArray(table("cupClubs").filter { it.s("clubId") == param("id") }
            .mapNotNull { cc -> find("cups", cc.getString("cupId"))?.let { cupJson(it) } })))
    }
    route("GET", "/clubs/{id}/plan-usage") {
        // Unpaid: the free plan, one night a month; used counts the club's nights made this month.
        val month = now().take(7)
        ok(JSONObject().put("plan", "free").put("eventsThisMonth", JSONObject()
            .put("used", nights(param("id")).count { (it.s("scheduledStartAt") ?: it.s("createdAt"))?.startsWith(month) == true }).put("limit", 1)))
    }

    // ---- joining by application ----

    route("POST", "/clubs/{id}/applications") {
        val me = userId ?: return@route unauthorized()
        find("clubs", param("id"))?.takeIf { it.s("status") != "deleted" } ?: return@route err(404, "not_found", "No such club")
        if (myMembership(me) != null) return@route err(409, "player_already_in_other_club", "You're already in a club.")
        val last = table("clubApplications").lastOrNull { it.s("clubId") == param("id") && it.s("userId") == me }
        if (last?.s("status") == "pending") return@route err(409, "already_applied", "Your application is waiting.")
        if (last?.s("status") == "rejected" && last.s("retryAt")?.let { Instant.parse(it).isAfter(Instant.now()) } == true)
            return@route err(409, "apply_cooldown", "You can apply again later.")
        val text = json.s("message")?.trim() ?: return@route err(422, "empty", "Write a few words to the club.")
        val a = insert("clubApplications", JSONObject().put("clubId", param("id")).put("userId", me).put("message", text)
            .put("status", "pending").put("createdAt", now()))
        created(JSONObject().put("application", applicationJson(a)))
    }
    route("GET", "/clubs/{id}/applications") {
        if (!invites(param("id"), userId)) return@route err(403, "forbidden", "Only captains and officers read applications.")
        ok(JSONObject().put("applications", JSONArray(table("clubApplications")
            .filter { it.s("clubId") == param("id") && it.s("status") == "pending" }.map { applicationJson(it) })))
    }
    route("POST", "/club-applications/{id}/{move}") {
        val a = find("clubApplications", param("id"))?.takeIf { it.s("status") == "pending" } ?: return@route err(404, "not_found", "No such application")
        val clubId = a.getString("clubId")
        when (param("move")) {
            "withdraw" -> if (a.s("userId") != userId) return@route err(403, "forbidden", "Only the applicant withdraws it.") else a.put("status", "withdrawn")
            "accept", "reject" -> {
                if (!invites(clubId, userId)) return@route err(403, "forbidden", "Only captains and officers answer.")
                if (param("move") == "reject") a.put("status", "rejected").put("rejectReason", json.s("reason") ?: JSONObject.NULL)
                    .put("retryAt", Instant.now().plus(7, ChronoUnit.DAYS).toString())
                else if (myMembership(a.s("userId")) != null) return@route err(409, "player_already_in_other_club", "They're in a club already.")
                else { join(clubId, a.getString("userId"), "member"); a.put("status", "accepted") }
            }
            else -> return@route err(404, "not_found", "No such endpoint")
        }
        ok(JSONObject().put("application", applicationJson(a)))
    }

    // ---- following a club ----

    fun followJson(clubId: String, me: String?) = JSONObject().put("following", table("clubFollows").any { it.s("clubId") == clubId && it.s("userId") == me })
        .put("followersCount", table("clubFollows").count { it.s("clubId") == clubId })
    route("GET", "/clubs/{id}/follow") { ok(followJson(param("id"), userId)) }
    route("POST", "/clubs/{id}/follow") {
        val me = userId ?: return@route unauthorized()
        find("clubs", param("id")) ?: return@route err(404, "not_found", "No such club")
        if (table("clubFollows").none { it.s("clubId") == param("id") && it.s("userId") == me })
            insert("clubFollows", JSONObject().put("clubId", param("id")).put("userId", me))
        ok(followJson(param("id"), me))
    }
    route("DELETE", "/clubs/{id}/follow") {
        val me = userId ?: return@route unauthorized()
        table("clubFollows").removeAll { it.s("clubId") == param("id") && it.s("userId") == me }
        ok(followJson(param("id"), me))
    }

    // ---- rankings from finished nights ----

    /** Each player's record over the finished [events]: nights, matches, wins, legs, and place points on ranked ones, best first. */
    fun records(events: List<JSONObject>, viewer: String?): List<JSONObject> {
        val rec = LinkedHashMap<String, JSONObject>()
        for (t in events.filter { it.s("status") == "completed" }) {
            val tid = t.getString("id")
            val ps = table("participants").filter { it.s("tournamentId") == tid && it.s("userId") != null }
            val ms = table("matches").filter { it.s("tournamentId") == tid && it.s("status") == "completed" }
            val rules = list(t.optJSONArray("pointsRules")).associate { it.s("ruleType") to it.optInt("points") }
            val ranked = t.optBoolean("ranked", t.optBoolean("isRanked"))
            // The winner takes the last knockout match; without one, the most wins.
            val winner = ms.filter { it.s("stage") == "knockout" }.maxByOrNull { it.optInt("round") }?.s("winnerId")
                ?: ps.maxByOrNull { p -> ms.count { it.s("winnerId") == p.s("id") } }?.s("id")
            for (p in ps) {
                val uid = p.getString("userId")
                val r = rec.getOrPut(uid) { JSONObject().put("userId", uid).put("displayName", userName(uid)).put("participantName", userName(uid))
                    .put("username", userHandle(uid)).put("isMe", uid == viewer) }
                var w = 0; var l = 0; var lw = 0; var ll = 0
                for (m in ms) {
                    val side = when (p.s("id")) { m.s("player1Id") -> 1; m.s("player2Id") -> 2; else -> continue }
                    lw += m.optJSONObject("legs")?.optInt("player$side") ?: 0; ll += m.optJSONObject("legs")?.optInt("player${3 - side}") ?: 0
                    if (m.s("winnerId") == p.s("id")) w++ else l++
                }
                val pts = if (!ranked) 0 else (rules["group_participation"] ?: 0) + (if (p.s("id") == winner) rules["tournament_winner"] ?: 0 else 0)
                for ((k, v) in listOf("tournamentsCount" to 1, "events" to 1, "matches" to w + l, "wins" to w, "losses" to l,
                        "legsWon" to lw, "legsLost" to ll, "totalPoints" to pts)) r.put(k, r.optInt(k) + v)
            }
        }
        return rec.values.sortedWith(compareByDescending<JSONObject> { it.optInt("totalPoints") }.thenByDescending { it.optInt("wins") })
            .onEachIndexed { i, r -> r.put("rank", i + 1) }
    }
    /** A page of [rows] as the ranking screens read it: q, offset and limit from the query. */
    fun StandInBackend.Req.rankingPage(rows: List<JSONObject>): JSONObject {
        val q = query["q"]?.trim()?.lowercase().orEmpty()
        val hits = rows.filter { q.isEmpty() || it.optString("displayName").lowercase().contains(q) }
        val from = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 20
        return JSONObject().put("items", JSONArray(hits.drop(from).take(limit))).put("total", hits.size)
            .put("nextOffset", if (from + limit < hits.size) from + limit else JSONObject.NULL)
    }
    route("GET", "/clubs/{id}/ranking") {
        val done = nights(param("id")).filter { it.s("status") == "completed" && it.optBoolean("ranked", it.optBoolean("isRanked")) }
        ok(JSONObject().put("items", JSONArray(records(done, userId))).put("nights", JSONObject().put("rankedFinished", done.size)))
    }
    route("GET", "/clubs/{id}/players/ranking") {
        val days = when (query["period"]) { "30d" -> 30L; "90d" -> 90L; else -> null }
        val since = days?.let { Instant.now().minus(it, ChronoUnit.DAYS).toString() }
        val rows = records(nights(param("id")).filter { since == null || (it.s("completedAt") ?: it.s("createdAt") ?: "") >= since }, userId)
        rows.forEach { r -> r.put("role", membership(param("id"), r.s("userId"))?.s("role") ?: "member") }
        ok(rankingPage(rows).put("period", query["period"] ?: "all"))
    }

    // ---- club chat ----

    route("GET", "/clubs/{id}/messages") {
        if (membership(param("id"), userId) == null) return@route err(403, "forbidden", "Only members read the club room.")
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val msgs = table("clubMessages").filter { it.s("clubId") == param("id") }.takeLast(limit)
        ok(JSONObject().put("messages", JSONArray(msgs.map { messageJson(it, userId) })))
    }
    route("POST", "/clubs/{id}/messages") {
        if (membership(param("id"), userId) == null) return@route err(403, "forbidden", "Only members write in the club room.")
        val text = json.s("text")?.trim() ?: return@route err(422, "empty", "Write something first.")
        if (text.length > 150) return@route err(422, "too_long", "Up to 150 characters.")
        val m = insert("clubMessages", JSONObject().put("clubId", param("id")).put("userId", userId).put("text", text).put("at", now()))
        // The echo is the message itself, so the room appends it at once.
        created(messageJson(m, userId))
    }

    // ---- invite links and joining ----

    route("POST", "/clubs/{id}/invite-links") {
        if (!invites(param("id"), userId)) return@route err(403, "forbidden", "Only captains and officers invite.")
        val days = if (json.isNull("expiresInDays")) null else json.optInt("expiresInDays")
        val l = insert("clubLinks", JSONObject().put("clubId", param("id")).put("createdBy", userId)
            .put("token", UUID.randomUUID().toString().replace("-", "").take(16)).put("usesCount", 0).put("createdAt", now())
            .put("expiresAt", days?.let { Instant.now().plus(it.toLong(), ChronoUnit.DAYS).toString() } ?: JSONObject.NULL))
        created(JSONObject().put("link", linkJson(l)))
    }
    route("GET", "/clubs/{id}/invite-links") {
        if (!invites(param("id"), userId)) return@route err(403, "forbidden", "Only captains and officers invite.")
        ok(JSONObject().put("links", JSONArray(table("clubLinks").filter { it.s("clubId") == param("id") }.reversed().map { linkJson(it) })))
    }
    route("DELETE", "/clubs/{id}/invite-links/{linkId}") {
        if (!invites(param("id"), userId)) return@route err(403, "forbidden", "Only captains and officers invite.")
        val l = find("clubLinks", param("linkId")) ?: return@route err(404, "not_found", "No such link")
        l.put("revoked", true)
        ok(JSONObject().put("link", linkJson(l)))
    }
    route("POST", "/club-invite-links/preview") {
        val l = table("clubLinks").firstOrNull { it.s("token") == json.s("token") } ?: return@route err(404, "not_found", "No such link")
        val c = find("clubs", l.getString("clubId"))?.takeIf { it.s("status") != "deleted" } ?: return@route err(404, "not_found", "No such club")
        val mine = myMembership(userId)
        ok(JSONObject().put("state", linkState(l)).put("club", clubJson(c, userId))
            .put("alreadyMember", mine?.s("clubId") == c.getString("id"))
            .put("inOtherClub", mine != null && mine.s("clubId") != c.getString("id"))
            .put("myClub", mine?.let { find("clubs", it.getString("clubId")) }?.let { clubJson(it, userId) } ?: JSONObject.NULL))
    }
    route("POST", "/club-invite-links/join") {
        val me = userId ?: return@route unauthorized()
        val l = table("clubLinks").firstOrNull { it.s("token") == json.s("token") } ?: return@route err(404, "not_found", "No such link")
        val state = linkState(l)
        if (state != "ok") return@route err(410, "invite_link_$state", "This link no longer works.")
        val mine = myMembership(me)
        if (mine != null && mine.s("clubId") != l.s("clubId")) return@route err(409, "player_already_in_other_club", "You're already in a club.")
        if (mine == null) join(l.getString("clubId"), me, "member")
        l.put("usesCount", l.optInt("usesCount") + 1).put("usedBy", userName(me))
        ok(JSONObject().put("clubId", l.getString("clubId")))
    }

    // ---- club cups ----

    route("POST", "/club-tournaments") {
        val me = userId ?: return@route unauthorized()
        val host = myMembership(me)?.takeIf { it.s("role") in setOf("captain", "officer") }
            ?: return@route err(403, "forbidden", "Captains and officers start competitions.")
        val name = json.s("name")?.trim() ?: return@route err(422, "invalid_name", "Give the competition a name.")
        val t = insert("cups", JSONObject().put("name", name).put("status", "open").put("createdAt", now())
            .put("hostClubId", host.getString("clubId")).put("description", json.opt("description") ?: JSONObject.NULL)
            .put("formatPreset", json.s("formatPreset") ?: "six_singles").put("doubleRoundRobin", json.optBoolean("doubleRoundRobin"))
            .put("managementMode", json.s("managementMode") ?: "organizer").put("startsOn", json.opt("startsOn") ?: JSONObject.NULL))
        insert("cupClubs", JSONObject().put("cupId", t.getString("id")).put("clubId", host.getString("clubId")).put("joinStatus", "accepted"))
        created(JSONObject().put("id", t.getString("id")).put("clubTournamentId", t.getString("id")).put("tournament", cupJson(t)))
    }
    route("GET", "/club-tournaments/{id}") {
        val t = find("cups", param("id")) ?: return@route err(404, "not_found", "No such competition")
        val clubs = table("cupClubs").filter { it.s("cupId") == param("id") }
        val mine = myMembership(userId)
        val entry = mine?.let { m -> clubs.firstOrNull { it.s("clubId") == m.s("clubId") } }
        val host = mine?.s("clubId") == t.s("hostClubId")
        val decides = entry != null && mine?.s("role") in setOf("captain", "officer")
        ok(JSONObject().put("tournament", cupJson(t))
            .put("clubs", JSONArray(clubs.mapNotNull { cc -> find("clubs", cc.getString("clubId"))?.let { c ->
                clubJson(c, userId).put("clubId", c.s("id")).put("joinStatus", cc.s("joinStatus")).put("role", if (c.s("id") == t.s("hostClubId")) "organizer" else "member")
                    .put("roster", JSONObject().put("main", rosterOf(param("id"), c.getString("id"), "main")).put("substitute", rosterOf(param("id"), c.getString("id"), "substitute")))
            } }))
            .put("viewer", JSONObject().put("clubId", mine?.s("clubId") ?: JSONObject.NULL)
                .put("joinStatus", entry?.s("joinStatus") ?: JSONObject.NULL).put("role", if (host) "organizer" else if (entry != null) "member" else JSONObject.NULL)
                .put("decides", decides)
                .put("can", JSONObject().put("schedule", host && decides).put("invite_club", host && decides)
                    .put("edit", host && decides).put("change_mode", host && decides).put("delete", host && decides))))
    }
    route("PATCH", "/club-tournaments/{id}") {
        val t = find("cups", param("id")) ?: return@route err(404, "not_found", "No such competition")
        if (myMembership(userId)?.s("clubId") != t.s("hostClubId")) return@route err(403, "forbidden", "Only the organiser changes it.")
        for (k in listOf("name", "description", "formatPreset", "doubleRoundRobin", "managementMode", "startsOn")) if (json.has(k)) t.put(k, json.get(k))
        ok(JSONObject().put("tournament", cupJson(t)))
    }
    route("POST", "/club-tournaments/{id}/clubs") {
        val t = find("cups", param("id")) ?: return@route err(404, "not_found", "No such competition")
        if (myMembership(userId)?.s("clubId") != t.s("hostClubId")) return@route err(403, "forbidden", "Only the organiser invites clubs.")
        val clubId = json.s("clubId") ?: return@route err(422, "invalid_club", "Pick a club.")
        if (find("clubs", clubId) == null) return@route err(404, "not_found", "No such club")
        if (table("cupClubs").none { it.s("cupId") == param("id") && it.s("clubId") == clubId })
            insert("cupClubs", JSONObject().put("cupId", param("id")).put("clubId", clubId).put("joinStatus", "invited"))
        ok()
    }
    route("POST", "/club-tournaments/{id}/clubs/{clubId}/{move}") {
        val cc = table("cupClubs").firstOrNull { it.s("cupId") == param("id") && it.s("clubId") == param("clubId") }
            ?: return@route err(404, "not_found", "Not invited")
        if (!invites(param("clubId"), userId)) return@route err(403, "forbidden", "Captains and officers answer.")
        cc.put("joinStatus", if (param("move") == "accept") "accepted" else "declined")
        ok()
    }
    route("POST", "/club-tournaments/{id}/schedule") {
        val t = find("cups", param("id")) ?: return@route err(404, "not_found", "No such competition")
        if (myMembership(userId)?.s("clubId") != t.s("hostClubId")) return@route err(403, "forbidden", "Only the organiser makes the schedule.")
        val clubs = table("cupClubs").filter { it.s("cupId") == param("id") && it.s("joinStatus") == "accepted" }.map { it.getString("clubId") }
        if (clubs.size < 2) return@route err(422, "too_few_clubs", "At least two clubs must be in.")
        // Round robin by the circle method: a bye fills an odd field; home and away swap in the second half.
        val field: MutableList<String?> = clubs.toMutableList<String?>().apply { if (size % 2 == 1) add(null) }
        val n = field.size
        var round = 0
        val legs = if (t.optBoolean("doubleRoundRobin")) 2 else 1
        for (leg in 0 until legs) for (r in 0 until n - 1) {
            round++
            for (i in 0 until n / 2) {
                val a = field[i]; val b = field[n - 1 - i]
                if (a == null || b == null) continue
                val (h, aw) = if ((r + leg) % 2 == 0) a to b else b to a
                insert("fixtures", JSONObject().put("cupId", param("id")).put("roundNumber", round).put("homeClubId", h)
                    .put("awayClubId", aw).put("status", "scheduled").put("scheduledStartAt", JSONObject.NULL))
            }
            field.add(1, field.removeAt(n - 1))
        }
        t.put("status", "running")
        ok(JSONObject().put("rounds", round))
    }
    route("GET", "/club-tournaments/{id}/fixtures") {
        val fs = table("fixtures").filter { it.s("cupId") == param("id") }
        ok(JSONObject().put("rounds", JSONArray(fs.groupBy { it.optInt("roundNumber") }.toSortedMap().map { (r, list) ->
            JSONObject().put("round", r).put("roundNumber", r).put("fixtures", JSONArray(list.map { fixtureJson(it) }))
        })))
    }
    route("GET", "/club-tournaments/{id}/table") {
        val clubs = table("cupClubs").filter { it.s("cupId") == param("id") && it.s("joinStatus") == "accepted" }
        val fs = table("fixtures").filter { it.s("cupId") == param("id") && it.optJSONObject("result") != null }
        val rowsOut = clubs.mapNotNull { cc -> find("clubs", cc.getString("clubId")) }.map { c ->
            val id = c.getString("id")
            var p = 0; var w = 0; var d = 0; var l = 0
            for (f in fs) {
                val res = f.getJSONObject("result")
                if (f.s("homeClubId") != id && f.s("awayClubId") != id) continue
                p++
                when { res.optBoolean("isDraw") -> d++; res.s("winnerClubId") == id -> w++; else -> l++ }
            }
            JSONObject().put("club", clubJson(c, userId)).put("played", p).put("won", w).put("drawn", d).put("lost", l).put("points", w * 3 + d)
        }.sortedByDescending { it.optInt("points") }
        ok(JSONObject().put("rows", JSONArray(rowsOut.mapIndexed { i, r -> r.put("rank", i + 1) })))
    }
    route("GET", "/club-fixtures/{id}") {
        val f = find("fixtures", param("id")) ?: return@route err(404, "not_found", "No such fixture")
        val mine = myMembership(userId)
        val side = when (mine?.s("clubId")) { f.s("homeClubId") -> "home"; f.s("awayClubId") -> "away"; else -> null }
        val decides = side != null && mine?.s("role") in setOf("captain", "officer")
        ok(JSONObject().put("fixture", fixtureJson(f)).put("games", JSONArray())
            .put("viewer", JSONObject().put("clubId", mine?.s("clubId") ?: JSONObject.NULL).put("side", side ?: JSONObject.NULL)
                .put("decides", decides).put("canForfeit", decides && f.s("status") == "scheduled")))
    }
    route("POST", "/club-fixtures/{id}/forfeit") {
        val f = find("fixtures", param("id")) ?: return@route err(404, "not_found", "No such fixture")
        val mine = myMembership(userId)
        if (mine?.s("clubId") !in setOf(f.s("homeClubId"), f.s("awayClubId")) || mine?.s("role") !in setOf("captain", "officer"))
            return@route err(403, "forbidden", "Only the clubs' captains and officers set a technical result.")
        if (f.s("status") != "scheduled") return@route err(409, "fixture_started", "The fixture has started.")
        val noShow = json.s("clubId")?.takeIf { it == f.s("homeClubId") || it == f.s("awayClubId") }
            ?: return@route err(422, "invalid_club", "Pick the club that didn't come.")
        val games = gamesOf(f.s("cupId"))
        val winner = if (noShow == f.s("homeClubId")) f.s("awayClubId") else f.s("homeClubId")
        f.put("status", "forfeit").put("result", JSONObject().put("forfeitClubId", noShow).put("winnerClubId", winner).put("isDraw", false)
            .put("homeGamesWon", if (winner == f.s("homeClubId")) games else 0).put("awayGamesWon", if (winner == f.s("awayClubId")) games else 0))
        ok(JSONObject().put("fixture", fixtureJson(f)))
    }
    route("GET", "/club-tournaments/{id}/roster") {
        val t = find("cups", param("id")) ?: return@route err(404, "not_found", "No such competition")
        val mine = myMembership(userId)
        ok(JSONObject().put("roster", JSONArray(table("cupRoster").filter { it.s("cupId") == param("id") }.map { copy(it).put("displayName", userName(it.s("userId"))) }))
            .put("games", gamesOf(t.getString("id"))).put("additionsOpen", t.s("status") == "open").put("beforeSchedule", t.s("status") == "open")
            .put("canEdit", mine?.s("role") in setOf("captain", "officer")))
    }
    route("POST", "/club-tournaments/{id}/roster") {
        val clubId = json.s("clubId") ?: return@route err(422, "invalid_club", "Pick a club.")
        if (!invites(clubId, userId)) return@route err(403, "forbidden", "Captains and officers build the roster.")
        val uid = json.s("userId")?.takeIf { membership(clubId, it) != null } ?: return@route err(422, "not_member", "Only club members play for the club.")
        table("cupRoster").removeAll { it.s("cupId") == param("id") && it.s("userId") == uid }
        insert("cupRoster", JSONObject().put("cupId", param("id")).put("clubId", clubId).put("userId", uid)
            .put("kind", if (json.s("kind") == "substitute") "substitute" else "main").put("active", true).put("eligibleNow", true))
        ok()
    }
    route("PATCH", "/club-tournaments/{id}/roster/{userId}") {
        val e = table("cupRoster").firstOrNull { it.s("cupId") == param("id") && it.s("userId") == param("userId") } ?: return@route err(404, "not_found", "Not on the roster")
        if (!invites(e.getString("clubId"), userId)) return@route err(403, "forbidden", "Captains and officers build the roster.")
        e.put("kind", if (json.s("kind") == "substitute") "substitute" else "main")
        ok()
    }
    route("DELETE", "/club-tournaments/{id}/roster/{userId}") {
        val e = table("cupRoster").firstOrNull { it.s("cupId") == param("id") && it.s("userId") == param("userId") } ?: return@route err(404, "not_found", "Not on the roster")
        if (!invites(e.getString("clubId"), userId)) return@route err(403, "forbidden", "Captains and officers build the roster.")
        table("cupRoster").remove(e)
        ok()
    }
    route("GET", "/club-competitions") {
        val mine = myMembership(userId)?.s("clubId")
        ok(JSONObject().put("competitions", JSONArray(table("cups").map { t ->
            cupJson(t).put("clubCount", table("cupClubs").count { it.s("cupId") == t.s("id") && it.s("joinStatus") == "accepted" })
                .put("host", find("clubs", t.getString("hostClubId"))?.let { clubJson(it, userId) } ?: JSONObject.NULL)
                .put("myClubInvited", table("cupClubs").any { it.s("cupId") == t.s("id") && it.s("clubId") == mine && it.s("joinStatus") == "invited" })
        })).put("myClubRole", myMembership(userId)?.s("role") ?: JSONObject.NULL))
    }
    route("GET", "/club-fixtures") {
        ok(JSONObject().put("fixtures", JSONArray(table("fixtures").map { fixtureJson(it) })))
    }

    // ---- brands (organizations) ----

    fun orgRole(orgId: String, uid: String?) = uid?.let { u -> table("orgAdmins").firstOrNull { it.s("orgId") == orgId && it.s("userId") == u }?.s("role") }
    fun orgJson(o: JSONObject): JSONObject = copy(o).apply {
        put("cities", JSONArray((0 until (o.optJSONArray("cityIds")?.length() ?: 0)).mapNotNull { i ->
                find("cities", o.getJSONArray("cityIds").optInt(i).toString())?.let { JSONObject().put("id", it.getString("id").toInt()).put("name", it.s("name")) }
            }))
        put("followers", table("orgFollows").count { it.s("orgId") == o.s("id") })
    }
    route("POST", "/organizations") {
        val me = userId ?: return@route unauthorized()
        val name = json.s("name")?.trim() ?: return@route err(422, "invalid_name", "Give the brand a name.")
        if (table("orgs").any { it.optString("name").equals(name, true) }) return@route err(409, "name_taken", "That name is taken.")
        val o = insert("orgs", JSONObject().put("name", name).put("createdAt", now()).put("createdBy", me)
            .put("description", json.opt("description") ?: JSONObject.NULL).put("socialLinks", json.optJSONArray("socialLinks") ?: JSONArray()))
        insert("orgAdmins", JSONObject().put("orgId", o.getString("id")).put("userId", me).put("role", "creator"))
        created(orgJson(o))
    }
    route("GET", "/organizations/{id}") {
        val o = find("orgs", param("id")) ?: return@route err(404, "not_found", "No such brand")
        ok(orgJson(o))
    }
    route("GET", "/organizations/mine") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("organizations", JSONArray(table("orgAdmins").filter { it.s("userId") == me }.mapNotNull { a ->
            find("orgs", a.getString("orgId"))?.let { orgJson(it).put("role", a.s("role")).put("canPublish", true) }
        })))
    }
    route("PATCH", "/organizations/{id}") {
        val o = find("orgs", param("id")) ?: return@route err(404, "not_found", "No such brand")
        if (orgRole(param("id"), userId) == null) return@route err(403, "forbidden", "Only those who run the brand change it.")
        for (k in listOf("name", "description", "countryCode", "socialLinks", "cityIds", "coverUrl")) {
            if (json.has(k)) { if (json.isNull(k)) o.remove(k) else o.put(k, json.get(k)) }
        }
        ok(orgJson(o))
    }
    route("DELETE", "/organizations/{id}") {
        if (orgRole(param("id"), userId) != "creator") return@route err(403, "forbidden", "Only the creator deletes the brand.")
        table("orgs").removeAll { it.s("id") == param("id") }
        table("orgAdmins").removeAll { it.s("orgId") == param("id") }
        ok()
    }
    route("GET", "/organizations/{id}/public") {
        val o = find("orgs", param("id")) ?: return@route err(404, "not_found", "No such brand")
        ok(JSONObject().put("organization", orgJson(o)))
    }
    route("GET", "/organizations/{id}/public/tournaments") {
        if (find("orgs", param("id")) == null) return@route err(404, "not_found", "No such brand")
        ok(JSONObject().put("tournaments", rows("tournaments") { it.s("organizationId") == param("id") }))
    }
    route("GET", "/organizations/{id}/viewer-role") {
        ok(JSONObject().put("role", orgRole(param("id"), userId) ?: JSONObject.NULL))
    }
    fun adminJson(a: JSONObject) = JSONObject().put("userId", a.s("userId")).put("role", a.s("role"))
        .put("displayName", userName(a.s("userId"))).put("username", userHandle(a.s("userId")))
        .put("fullBrandRights", a.optBoolean("fullBrandRights"))
    route("GET", "/organizations/{id}/admins") {
        if (orgRole(param("id"), userId) == null) return@route err(403, "forbidden", "Only those who run the brand see this.")
        val staff = table("orgAdmins").filter { it.s("orgId") == param("id") }
        ok(JSONObject().put("creator", staff.firstOrNull { it.s("role") == "creator" }?.let { adminJson(it) } ?: JSONObject.NULL)
            .put("admins", JSONArray(staff.filter { it.s("role") != "creator" }.map { adminJson(it) })))
    }
    // The creator invites an admin by username, changes their rights and removes them.
    route("POST", "/organizations/{id}/admins") {
        if (orgRole(param("id"), userId) != "creator") return@route err(403, "forbidden", "Only the brand's creator invites admins.")
        val name = json.s("value")?.trim()?.removePrefix("@").orEmpty()
        val u = table("users").firstOrNull { userHandle(it.s("id")).equals(name, true) } ?: return@route err(404, "user_not_found", "No player goes by @$name.")
        if (orgRole(param("id"), u.s("id")) != null) return@route err(409, "already_admin", "@$name already runs this brand.")
        created(adminJson(insert("orgAdmins", JSONObject().put("orgId", param("id")).put("userId", u.s("id")).put("role", "admin")
            .put("fullBrandRights", json.optBoolean("fullBrandRights")))))
    }
    fun StandInBackend.Req.admin() = table("orgAdmins").firstOrNull { it.s("orgId") == param("id") && it.s("userId") == param("userId") && it.s("role") == "admin" }
    route("PATCH", "/organizations/{id}/admins/{userId}") {
        if (orgRole(param("id"), userId) != "creator") return@route err(403, "forbidden", "Only the brand's creator changes admins.")
        val a = admin() ?: return@route err(404, "not_found", "They don't run this brand.")
        ok(adminJson(a.put("fullBrandRights", json.optBoolean("fullBrandRights"))))
    }
    route("DELETE", "/organizations/{id}/admins/{userId}") {
        if (orgRole(param("id"), userId) != "creator") return@route err(403, "forbidden", "Only the brand's creator removes admins.")
        val a = admin() ?: return@route err(404, "not_found", "They don't run this brand.")
        table("orgAdmins").remove(a)
        ok()
    }
    fun brandEvents(orgId: String) = table("tournaments").filter { it.s("organizationId") == orgId }
    /** Who took a seat at [t], by player: a doubles night's pair seated as one side is no entrant of its own. */
    fun seats(t: JSONObject) = table("participants").filter { it.s("tournamentId") == t.s("id") && !it.optBoolean("pairSide") }
    /** A player across nights: their account, a guest by name. */
    fun who(p: JSONObject) = p.s("userId") ?: p.s("participantName")
    route("GET", "/organizations/{id}/plan-usage") {
        if (orgRole(param("id"), userId) == null) return@route err(403, "forbidden", "Only those who run the brand see this.")
        // Unpaid: the free plan, one event a month and one league; used counts what the brand holds.
        val month = now().take(7)
        ok(JSONObject().put("plan", "free")
            .put("eventsThisMonth", JSONObject().put("used", brandEvents(param("id")).count { (it.s("scheduledStartAt") ?: it.s("createdAt"))?.startsWith(month) == true }).put("limit", 1))
            .put("leagues", JSONObject().put("used", table("leagues").count { it.s("orgId") == param("id") }).put("limit", 1)))
    }
    route("GET", "/organizations/{id}/players/ranking") {
        ok(rankingPage(records(brandEvents(param("id")), userId)).put("minMatches", 3))
    }
    route("GET", "/organizations/{id}/finance") {
        if (orgRole(param("id"), userId) == null) return@route err(403, "forbidden", "Finance is for the brand's creator and admins.")
        // Each event in the period: its seats, who paid the entry fee and what the others still owe.
        val from = query["from"]; val to = query["to"]
        fun starts(t: JSONObject) = t.s("scheduledStartAt") ?: t.s("createdAt")
        val evs = brandEvents(param("id")).filter { t -> val day = starts(t).orEmpty().take(10)
            (from == null || day >= from) && (to == null || day <= to) && (query["leagueId"] == null || t.s("leagueId") == query["leagueId"]) }
        val unpaid = ArrayList<Pair<JSONObject, JSONObject>>()   // each seat not paid for, with its night
        // A player is new on the night of their first event at the brand.
        val firsts = brandEvents(param("id")).sortedBy { starts(it) }
            .flatMap { t -> seats(t).map { who(it) to t.s("id") } }.distinctBy { it.first }.toSet()
        val nightsOut = evs.map { t ->
            val ps = seats(t)
            val fee = t.optInt("entryFeeMinor")
            val paid = ps.count { it.optBoolean("paid") }
            ps.filter { fee > 0 && !it.optBoolean("paid") }.forEach { unpaid += it to t }
            JSONObject().put("eventId", t.s("id")).put("name", t.s("name")).put("when", starts(t))
                .put("leagueId", t.s("leagueId") ?: JSONObject.NULL).put("leagueName", t.s("leagueId")?.let { find("leagues", it)?.s("name") } ?: JSONObject.NULL)
                .put("status", t.s("status")).put("players", ps.size).put("paid", paid).put("hasFee", fee > 0)
                .put("collectedMinor", paid * fee).put("owedMinor", (ps.size - paid) * fee).put("adultsMinor", paid * fee)
                .put("newPlayers", ps.count { (who(it) to t.s("id")) in firsts })
        }
        // One debtor a player: all they owe over the period, and the last night they left unpaid.
        val debtors = unpaid.groupBy { who(it.first) }.values.map { owed -> val (p, last) = owed.maxBy { starts(it.second).orEmpty() }
            JSONObject().put("displayName", p.s("userId")?.let { userName(it) } ?: p.s("participantName"))
                .put("guest", p.s("userId") == null).put("owedMinor", owed.sumOf { it.second.optInt("entryFeeMinor") })
                .put("last", JSONObject().put("eventId", last.s("id")).put("name", last.s("name")).put("when", starts(last)))
        }
        fun playersAvg(ns: List<JSONObject>) = ns.sumOf { it.optInt("players") }.toDouble() / ns.size
        val seated = nightsOut.sumOf { it.optInt("players") }
        ok(JSONObject().put("leagues", JSONArray(table("leagues").filter { it.s("orgId") == param("id") }.map { JSONObject().put("id", it.s("id")).put("name", it.s("name")) }))
            .put("totals", JSONObject().put("nights", evs.size).put("paidEntries", nightsOut.sumOf { it.optInt("paid") })
                .put("collectedMinor", nightsOut.sumOf { it.optInt("collectedMinor") }).put("owedMinor", nightsOut.sumOf { it.optInt("owedMinor") })
                .put("debtors", debtors.size).put("playersAvg", if (evs.isEmpty()) JSONObject.NULL else playersAvg(nightsOut))
                .put("newPlayers", nightsOut.sumOf { it.optInt("newPlayers") })
                // Of all the seats taken, those of players who had been to the brand's nights before.
                .put("returningShare", if (seated == 0) JSONObject.NULL else 1 - nightsOut.sumOf { it.optInt("newPlayers") }.toDouble() / seated)
                .put("avgNightMinor", if (evs.isEmpty()) JSONObject.NULL else nightsOut.sumOf { it.optInt("collectedMinor") } / evs.size)
                .put("playersPeak", nightsOut.maxByOrNull { it.optInt("players") }?.let { JSONObject().put("name", it.s("name")).put("n", it.optInt("players")) } ?: JSONObject.NULL))
            .put("byLeague", JSONArray(nightsOut.groupBy { it.opt("leagueId") }.values.map { ns -> JSONObject().put("leagueId", ns[0].get("leagueId"))
                .put("name", ns[0].get("leagueName")).put("nights", ns.size).put("playersAvg", playersAvg(ns)).put("collectedMinor", ns.sumOf { it.optInt("collectedMinor") }) }))
            // Players per night on each weekday (1 Monday … 7 Sunday) the brand played on.
            .put("byWeekday", JSONArray(nightsOut.filter { it.s("when") != null }.groupBy { java.time.LocalDate.parse(it.s("when")!!.take(10)).dayOfWeek.value }
                .map { (dow, ns) -> JSONObject().put("dow", dow).put("playersAvg", playersAvg(ns)) }))
            .put("nights", JSONArray(nightsOut)).put("debtors", JSONArray(debtors)))
    }

    // ---- a brand's or a club's publications ----

    fun publication(t: JSONObject) = copy(t).put("author", JSONObject().put("kind", t.s("publishingContextType"))
        .put("id", t.s("publishingContextId")).put("name", t.s("authorName")))
        .put("likesCount", t.optJSONArray("likes")?.length() ?: 0).put("commentsCount", table("comments").count { it.s("traceId") == t.s("id") })
    for (kind in listOf("organization", "club")) {
        val base = if (kind == "club") "/clubs/{id}" else "/organizations/{id}"
        route("POST", "$base/traces") {
            val me = userId ?: return@route unauthorized()
            val owner = (if (kind == "club") find("clubs", param("id")) else find("orgs", param("id"))) ?: return@route err(404, "not_found", "Not found")
            if (if (kind == "club") !invites(param("id"), me) else orgRole(param("id"), me) == null) return@route err(403, "forbidden", "Only those who run it publish.")
            // The multipart body's caption field, when one was sent.
            val caption = Regex("name=\"caption\"\r\n\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)
            created(publication(insert("traces", JSONObject().put("userId", me).put("kind", "publication").put("publishingContextType", kind)
                .put("publishingContextId", param("id")).put("authorName", owner.s("name")).put("caption", caption ?: JSONObject.NULL)
                .put("hasPhoto", true).put("createdAt", now()).put("likes", JSONArray()))))
        }
        route("GET", "$base/publications") {
            val all = table("traces").filter { it.s("publishingContextType") == kind && it.s("publishingContextId") == param("id") }.reversed()
            val from = query["cursor"]?.let { c -> all.indexOfFirst { it.s("id") == c } + 1 } ?: 0
            val page = all.drop(from).take(query["limit"]?.toIntOrNull() ?: 12)
            ok(JSONObject().put("items", JSONArray(page.map { publication(it) })).put("total", all.size)
                .put("nextCursor", if (from + page.size < all.size) page.last().s("id") else JSONObject.NULL))
        }
    }
    route("GET", "/organizations/{id}/favorite") {
        ok(JSONObject().put("following", table("orgFollows").any { it.s("orgId") == param("id") && it.s("userId") == userId }))
    }
    route("POST", "/organizations/{id}/favorite") {
        val me = userId ?: return@route unauthorized()
        if (table("orgFollows").none { it.s("orgId") == param("id") && it.s("userId") == me })
            insert("orgFollows", JSONObject().put("orgId", param("id")).put("userId", me))
        ok(JSONObject().put("following", true))
    }
    route("DELETE", "/organizations/{id}/favorite") {
        table("orgFollows").removeAll { it.s("orgId") == param("id") && it.s("userId") == userId }
        ok(JSONObject().put("following", false))
    }
    route("GET", "/geo/cities") {
        val cc = query["country"]
        val q = query["q"]?.lowercase().orEmpty()
        val limit = query["limit"]?.toIntOrNull() ?: 8
        ok(JSONObject().put("cities", JSONArray(table("cities").filter { it.s("countryCode") == cc && it.optString("name").lowercase().startsWith(q) }
            .take(limit).map { JSONObject().put("id", it.getString("id").toInt()).put("name", it.s("name")) })))
    }

    // ---- the venues map ----

    route("GET", "/map/places") {
        // Each place's finished nights (a club's nights, a brand's events), the day each was played and who played them.
        fun day(t: JSONObject) = t.s("completedAt") ?: t.s("scheduledStartAt") ?: t.s("createdAt")
        fun players(ts: List<JSONObject>) = ts.flatMap { t -> seats(t).map { who(it) } }.toSet().size
        val held = HashMap<String, List<JSONObject>>()
        fun JSONObject.withNights(ts: List<JSONObject>, since: String?) = apply {
            val done = ts.filter { it.s("status") == "completed" }.sortedBy { day(it) }
            held[getString("key")] = done
            put("events", done.size).put("players", players(done)).put("firstEventAt", done.firstOrNull()?.let { day(it) } ?: since)
                .put("lastEventAt", done.lastOrNull()?.let { day(it) } ?: JSONObject.NULL)
        }
        val places = table("clubs").filter { it.s("status") != "deleted" }.map { c ->
            JSONObject().put("key", "club:" + c.s("id")).put("kind", "club").put("name", c.s("homeVenueName") ?: c.s("name"))
                .put("address", c.s("homeVenueAddress") ?: JSONObject.NULL).put("city", c.s("city") ?: JSONObject.NULL)
                .put("countryCode", c.s("countryCode") ?: JSONObject.NULL).put("clubId", c.s("id")).put("href", "/clubs/" + c.s("id"))
                .withNights(nights(c.getString("id")), c.s("createdAt"))
        } + table("orgs").map { o ->
            JSONObject().put("key", "brand:" + o.s("id")).put("kind", "brand").put("name", o.s("name"))
                .put("countryCode", o.s("countryCode") ?: JSONObject.NULL).put("organizationId", o.s("id"))
                .put("href", "/organizations/" + o.s("id")).withNights(brandEvents(o.getString("id")), o.s("createdAt"))
        }
        fun nightsOf(ps: List<JSONObject>) = ps.flatMap { held.getValue(it.getString("key")) }.distinct()
        val every = nightsOf(places)
        val byCountry = places.groupBy { it.s("countryCode") }.filterKeys { it != null }
        val months = (places.mapNotNull { it.s("firstEventAt") } + every.mapNotNull { day(it) }).map { it.take(7) }.toSortedSet()
        ok(JSONObject().put("generatedAt", now()).put("places", JSONArray(places))
            .put("countries", JSONArray(byCountry.map { (cc, ps) -> JSONObject().put("countryCode", cc).put("places", ps.size).put("events", nightsOf(ps).size)
                .put("players", players(nightsOf(ps))) }))
            .put("months", JSONArray(months.map { m -> val ts = every.filter { day(it)?.startsWith(m) == true }
                JSONObject().put("month", m).put("newPlaces", places.count { it.s("firstEventAt")?.startsWith(m) == true }).put("events", ts.size).put("players", players(ts)) }))
            .put("totals", JSONObject().put("places", places.size).put("countries", byCountry.size).put("events", every.size)
                .put("players", players(every))))
    }

    // ---- a player's profile ("profile" in the app): card, titles and finished matches by mode ----

    route("GET", "/players/{id}/card") {
        val u = find("users", param("id")) ?: return@route err(404, "not_found", "No such player")
        val club = myMembership(param("id"))?.let { find("clubs", it.getString("clubId")) }
        ok(publicUser(u).apply { remove("email") }.put("userId", param("id")).put("username", u.s("name"))
            .put("isSelf", userId == param("id")).put("canSee", true)
            .put("club", club?.let { JSONObject().put("id", it.s("id")).put("name", it.s("name")) } ?: JSONObject.NULL))
    }
    route("GET", "/players/{id}/titles") {
        val ts = table("titles").filter { it.s("userId") == param("id") && it.s("mode") == query["mode"] }
        ok(JSONObject().put("counts", JSONObject().put("first", ts.count { it.optInt("place") == 1 })
            .put("second", ts.count { it.optInt("place") == 2 }).put("third", ts.count { it.optInt("place") == 3 }))
            .put("items", JSONArray(ts.map { t -> val e = t.s("tournamentId")?.let { find("tournaments", it) }
                JSONObject().put("tournamentId", t.s("tournamentId")).put("name", e?.s("name") ?: t.s("name")).put("place", t.optInt("place"))
                    .put("completedAt", e?.s("completedAt") ?: t.s("completedAt")) })))
    }
    route("GET", "/players/{id}/matches") {
        val id = param("id")
        // The player's side: by the side's user, its practice user (userA, userB) or its event participant.
        fun sideOf(m: JSONObject) = (1..2).firstOrNull { n -> m.optJSONObject("player$n")?.s("userId") == id
            || m.s(if (n == 1) "userA" else "userB") == id || m.s("player${n}Id") == id
            || m.s("player${n}Id")?.let { find("participants", it) }?.s("userId") == id } ?: 0
        fun side(m: JSONObject, n: Int) = JSONObject().put("legs", m.optJSONObject("legs")?.optInt("player$n") ?: m.optInt("legsP$n"))
            .put("displayName", sideName(m, n) ?: "Player")
        // Event matches are offline, the others online.
        val ms = table("matches").filter { m -> m.s("status") == "completed" && sideOf(m) != 0
            && (if (m.s("tournamentId") != null) "offline" else "online") == query["mode"] }
        val limit = query["limit"]?.toIntOrNull() ?: 10
        ok(JSONObject().put("total", ms.size).put("matches", JSONArray(ms.reversed().sortedByDescending { it.s("completedAt") ?: "" }.take(limit).map { m ->
            val me = side(m, sideOf(m)); val opponent = side(m, 3 - sideOf(m))
            copy(m).put("me", me).put("opponent", opponent).put("won", me.getInt("legs") > opponent.getInt("legs"))
                .put("matchId", m.s("id")).put("tournament", m.s("tournamentId")?.let { find("tournaments", it) }
                ?.let { JSONObject().put("id", it.s("id")).put("name", it.s("name")) } ?: JSONObject.NULL)
        })))
    }
}

private fun StandInBackend.linkState(l: JSONObject): String = when {
    l.optBoolean("revoked") -> "revoked"
    l.s("expiresAt")?.let { Instant.parse(it).isBefore(Instant.now()) } == true -> "expired"
    else -> "ok"
}

private fun StandInBackend.linkJson(l: JSONObject): JSONObject = copy(l).put("state", linkState(l))

private fun StandInBackend.messageJson(m: JSONObject, viewer: String?): JSONObject {
    val u = m.s("userId")?.let { find("users", it) }
    return JSONObject().put("id", m.s("id")).put("userId", m.s("userId")).put("text", m.s("text")).put("at", m.s("at"))
        .put("author", u?.let { it.s("displayName") ?: it.s("name") } ?: "Player").put("mine", viewer != null && viewer == m.s("userId"))
}

/** Games a fixture of this cup has: eight or six singles by its format. */
private fun StandInBackend.gamesOf(cupId: String?): Int =
    if (cupId?.let { find("cups", it) }?.s("formatPreset") == "eight_singles") 8 else 6

private fun StandInBackend.rosterOf(cupId: String, clubId: String, kind: String): Int =
    table("cupRoster").count { it.s("cupId") == cupId && it.s("clubId") == clubId && it.s("kind") == kind && it.optBoolean("active", true) }

private fun StandInBackend.cupJson(t: JSONObject): JSONObject = copy(t).put("formatInfo", JSONObject().put("games", gamesOf(t.s("id"))))
    .put("host", t.s("hostClubId")?.let { find("clubs", it) }?.let { copy(it) } ?: JSONObject.NULL)

private fun StandInBackend.fixtureJson(f: JSONObject): JSONObject = copy(f).apply {
    put("home", f.s("homeClubId")?.let { find("clubs", it) }?.let { copy(it) } ?: JSONObject.NULL)
    put("away", f.s("awayClubId")?.let { find("clubs", it) }?.let { copy(it) } ?: JSONObject.NULL)
    put("format", JSONObject().put("games", gamesOf(f.s("cupId"))))
    f.s("cupId")?.let { find("cups", it) }?.let { put("clubTournament", JSONObject().put("id", it.s("id")).put("name", it.s("name"))) }
    f.optJSONObject("result")?.let { put("homeGamesWon", it.optInt("homeGamesWon")); put("awayGamesWon", it.optInt("awayGamesWon")) }
}
