// Routes of the stand-in backend (see StandInBackend.kt) for accounts: register, log in, who am I,
// sign out. A wrong password or a taken email is refused with the reason the app shows.
package com.zenvotor.stub

import org.json.JSONObject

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
        headers["Authorization"]?.removePrefix("Bearer ")?.let { endSession(it) }
        ok()
    }
}
