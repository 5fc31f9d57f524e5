// Routes of the stand-in backend (see StandInBackend.kt) for accounts: register, log in, who am I,
// sign out, the sessions of Settings ▸ Devices, deleting the account, and a brand's verification of
// its players (requests in "verifications": waiting, then approved or rejected, revoked, reopened). A wrong password or a taken email is refused with the reason the app shows.
package com.zenvotor.stub

import org.json.JSONArray
import org.json.JSONObject

/** The session token the request was sent with. */
private fun StandInBackend.Req.bearer() = headers["Authorization"]?.removePrefix("Bearer ")

internal fun StandInBackend.accountRoutes() {
    route("POST", "/auth/register") {
        val email = json.optString("email").trim()
        val name = json.optString("username").trim()
        val pw = json.optString("password")
        when {
            !email.contains('@') -> err(422, "invalid_email", "Enter a valid email address")
            name.isEmpty() -> err(422, "invalid_username", "Choose a username")
            pw.length < 8 -> err(422, "weak_password", "Use at least 8 characters for the password")
            else -> {
                val u = register(email, pw, name) ?: return@route err(409, "email_taken", "That email already has an account")
                json.optString("countryCode").takeIf { it.isNotEmpty() }?.let { u.put("countryCode", it) }
                ok(JSONObject().put("token", session(u.getString("id"))).put("userId", u.getString("id")))
            }
        }
    }
    route("POST", "/auth/login") {
        val token = login(json.optString("email"), json.optString("password"))
            ?: return@route err(401, "invalid_credentials", "Wrong email or password")
        ok(JSONObject().put("token", token).put("userId", userId(token)))
    }
    route("GET", "/auth/me") {
        // A bearer that names no session (unknown, or ended) is refused; no bearer at all is a guest.
        val u = user ?: return@route if (headers["Authorization"] == null) ok(JSONObject().put("authenticated", false)) else unauthorized()
        ok(publicUser(u).put("authenticated", true).put("userId", u.getString("id"))
            .put("username", u.optString("name")))
    }
    // What Settings ▸ Advanced checks: the server answers, with what it holds.
    route("GET", "/health") { ok(JSONObject().put("status", "ok").put("users", table("users").size)) }
    route("POST", "/auth/sign-out") {
        bearer()?.let { endSession(it) }
        ok()
    }
    // A session's id is a name made from its token, so the token itself never leaves the server.
    fun sessionId(token: String) = java.util.UUID.nameUUIDFromBytes(token.toByteArray()).toString()
    route("GET", "/me/sessions") {
        val me = userId ?: return@route unauthorized()
        ok(JSONObject().put("sessions", JSONArray(sessionsOf(me).map { t ->
            val seen = sessionSeen[t]
            JSONObject().put("id", sessionId(t)).put("label", seen?.optString("label") ?: "Unknown device")
                .put("lastSeenAt", seen?.opt("lastSeenAt") ?: JSONObject.NULL).put("current", t == bearer())
        })))
    }
    route("DELETE", "/me/sessions/{id}") {
        val me = userId ?: return@route unauthorized()
        val t = sessionsOf(me).firstOrNull { sessionId(it) == param("id") } ?: return@route err(404, "not_found", "No such session")
        endSession(t); ok()
    }
    route("POST", "/me/sessions/revoke-others") {
        val me = userId ?: return@route unauthorized()
        val others = sessionsOf(me).filter { it != bearer() }
        others.forEach { endSession(it) }
        ok(JSONObject().put("revoked", others.size))
    }
    // What deleting would erase, and what stops it: a club the player captains or a brand they created.
    route("GET", "/me/account/deletion") {
        val me = userId ?: return@route unauthorized()
        val clubs = table("clubMembers").filter { it.optString("userId") == me && it.optString("role") == "captain" }
            .mapNotNull { find("clubs", it.optString("clubId")) }.map { "Hand over or delete your club ${it.optString("name")}." }
        val brands = table("orgAdmins").filter { it.optString("userId") == me && it.optString("role") == "creator" }
            .mapNotNull { find("orgs", it.optString("orgId")) }.map { "Delete your brand ${it.optString("name")}." }
        val traces = table("traces").count { it.optString("userId") == me }
        ok(JSONObject().put("blockers", JSONArray((clubs + brands).map { JSONObject().put("message", it) }))
            .put("effects", JSONArray(listOf("Your profile and your $traces ${if (traces == 1) "publication" else "publications"} are erased.",
                "You are signed out on ${sessionsOf(me).size} ${if (sessionsOf(me).size == 1) "device" else "devices"}."))))
    }
    route("POST", "/me/account/delete") {
        val me = userId ?: return@route unauthorized()
        if (json.optString("confirm") != "DELETE") return@route err(422, "confirm_required", "Type DELETE to confirm")
        table("users").removeAll { it.optString("id") == me }
        table("traces").removeAll { it.optString("userId") == me }
        sessionsOf(me).forEach { endSession(it) }
        ok()
    }

    // ---- verification: those who run the brand answer its players' requests ----
    fun runs(orgId: String, userId: String?) = table("orgAdmins").any { it.optString("orgId") == orgId && it.optString("userId") == userId }
    fun requestOut(v: JSONObject): JSONObject {
        val u = find("users", v.optString("userId")) ?: JSONObject()
        return JSONObject(v.toString()).put("user", JSONObject().put("userId", v.optString("userId"))
            .put("displayName", u.optString("displayName", u.optString("name"))).put("username", u.optString("name")))
    }
    route("GET", "/organizations/{id}/verification/inbox") {
        if (!runs(param("id"), userId)) return@route err(403, "forbidden", "Only those who run the brand see its requests")
        ok(JSONObject().put("requests", JSONArray(table("verifications").filter { it.optString("orgId") == param("id")
            && (query["status"] == "all" || it.optString("status") == (query["status"] ?: "pending")) }.map { requestOut(it) })))
    }
    route("GET", "/organizations/{id}/verification/journal") {
        if (!runs(param("id"), userId)) return@route err(403, "forbidden", "Only those who run the brand see its journal")
        ok(JSONObject().put("entries", JSONArray(table("verifications").filter { it.optString("orgId") == param("id")
            && it.optString("status") != "pending" && (query["userId"].isNullOrEmpty() || it.optString("userId") == query["userId"])
        }.sortedByDescending { it.optLong("decidedSeq") }.map { requestOut(it) })))
    }
    // Each answer moves a request on from the states it may come from.
    for ((action, move) in mapOf("approve" to (setOf("pending") to "approved"), "reject" to (setOf("pending") to "rejected"),
        "revoke" to (setOf("approved") to "revoked"), "reopen" to (setOf("rejected", "revoked") to "pending"))) {
        route("POST", "/verification-requests/{id}/$action") {
            val v = find("verifications", param("id")) ?: return@route err(404, "not_found", "No such request")
            if (!runs(v.optString("orgId"), userId)) return@route err(403, "forbidden", "Only those who run the brand answer requests")
            if (v.optString("status") !in move.first) return@route err(409, "wrong_state", "This request is ${v.optString("status")}")
            v.put("status", move.second).put("decidedAt", java.time.Instant.now().toString()).put("decidedSeq", newId().toLong()).put("decidedBy", userId)
                .put("reason", json.optString("reason").ifEmpty { null } ?: JSONObject.NULL)
            ok(requestOut(v))
        }
    }
}
