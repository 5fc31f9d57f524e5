// Stand-in for the app's backend, which cannot be had here: an HTTP (and websocket) server on
// localhost, in memory, that answers the endpoints the app's jobs call from what it was sent.
// Accounts and sessions live here; each area of the app adds its routes in its own file
// (Routes*.kt beside this one). Plans and premium answer unpaid. Start it, then point the app
// at it with Config.setApiBase(ctx, backend.baseUrl).
package com.zenvotor.stub

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend {
    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()
    private val ids = AtomicLong(1)
    /** Named in-memory collections of JSON rows, each row with a string "id". */
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private val sessions = LinkedHashMap<String, String>()   // token -> user id, oldest first
    /** Per token: the client that last used it ("label") and when ("lastSeenAt"). */
    val sessionSeen = HashMap<String, JSONObject>()
    /** Every request answered, oldest first, for tests and the start command. */
    val seen: MutableList<Req> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): StandInBackend {
        accountRoutes(); netRoutes(); deviceRoutes()
        matchRoutes(); eventRoutes(); clubRoutes(); peopleRoutes(); practiceRoutes()
        eveningRoutes(); statsRoutes()
        leagueRoutes()
        eveningBoardRoutes(); eveningGroupRoutes()
        eveningPlayoffRoutes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    // ---- routes ----

    class Route(val method: String, val parts: List<String>, val handler: Req.() -> Reply)

    /** Registers [handler] for [method] and a path like "/clubs/{id}/members". */
    fun route(method: String, path: String, handler: Req.() -> Reply) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    class Reply(val code: Int, val body: String, val upgrade: okhttp3.WebSocketListener? = null, val bytes: ByteArray? = null)

    inner class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val params: Map<String, String>,
        val headers: okhttp3.Headers,
        val text: String,
    ) {
        val json: JSONObject by lazy { runCatching { JSONObject(text) }.getOrElse { JSONObject() } }
        val userId: String? get() = headers["Authorization"]?.removePrefix("Bearer ")?.let { synchronized(this@StandInBackend) { sessions[it] } }
        val user: JSONObject? get() = userId?.let { find("users", it) }
        fun param(name: String) = params[name] ?: ""
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val parts = url.encodedPath.trim('/').split('/')
        val query = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        val req0 = Req(r.method ?: "GET", url.encodedPath, query, emptyMap(), r.headers, r.body.readUtf8())
        val reply = synchronized(this) {
            val hit = routes.lastOrNull { it.method == req0.method && matches(it.parts, parts) }
            if (hit == null) err(404, "not_found", "No such endpoint: ${req0.method} ${req0.path}")
            else {
                val params = hit.parts.zip(parts).filter { it.first.startsWith("{") }
                    .associate { it.first.trim('{', '}') to java.net.URLDecoder.decode(it.second, "UTF-8") }
                val req = Req(req0.method, req0.path, query, params, r.headers, req0.text)
                seen += req
                req.headers["Authorization"]?.removePrefix("Bearer ")?.takeIf { it in sessions }?.let { t -> sessionSeen[t] = JSONObject()
                    .put("label", r.getHeader("X-Zenvotor-Client")?.split("; ")?.getOrNull(2) ?: r.getHeader("User-Agent") ?: "Unknown device").put("lastSeenAt", java.time.Instant.now().toString()) }
                try { hit.handler(req) } catch (e: Exception) { err(400, "bad_request", e.message ?: "bad request") }
            }
        }
        reply.upgrade?.let { return MockResponse().withWebSocketUpgrade(it) }
        reply.bytes?.let { return MockResponse().setResponseCode(reply.code)
            .setHeader("Content-Type", "application/octet-stream").setBody(okio.Buffer().write(it)) }
        return MockResponse().setResponseCode(reply.code)
            .setHeader("Content-Type", "application/json").setBody(reply.body)
    }

    private fun matches(route: List<String>, path: List<String>) =
        route.size == path.size && route.zip(path).all { (a, b) -> a.startsWith("{") || a == b }

    // ---- replies ----

    fun ok(o: JSONObject = JSONObject()) = Reply(200, o.toString())
    fun ok(a: JSONArray) = Reply(200, a.toString())
    fun ok(bytes: ByteArray) = Reply(200, "", bytes = bytes)
    fun created(o: JSONObject) = Reply(201, o.toString())
    fun err(code: Int, reason: String, message: String) =
        Reply(code, JSONObject().put("error", message).put("message", message).put("reason", reason).put("code", reason).toString())
    fun unauthorized() = err(401, "unauthorized", "Sign in first")
    /** The answer to anything past a free plan's limit ([limit] as the app names it): this stand-in's users are all unpaid. */
    fun planRefused(limit: String, message: String) = err(402, "plan_limit_$limit", message)

    // ---- store ----

    fun newId(): String = ids.getAndIncrement().toString()
    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }
    fun find(table: String, id: String): JSONObject? = table(table).firstOrNull { it.optString("id") == id }
    /** Adds [row] to [table] with a new id (unless it has one) and returns it. */
    fun insert(table: String, row: JSONObject): JSONObject {
        if (!row.has("id")) row.put("id", newId())
        table(table) += row
        return row
    }
    fun rows(table: String, where: (JSONObject) -> Boolean = { true }) = JSONArray(table(table).filter(where))

    // ---- accounts ----

    private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** Creates a user; null when the email is taken. */
    fun register(email: String, password: String, name: String): JSONObject? {
        val e = email.trim().lowercase()
        if (table("users").any { it.optString("email") == e }) return null
        return insert("users", JSONObject().put("email", e).put("name", name).put("displayName", name)
            .put("pw", hash(password)).put("plan", "free").put("premium", false))
    }

    /** A new session token for the user with this email and password; null when they don't match. */
    fun login(email: String, password: String): String? {
        val u = table("users").firstOrNull { it.optString("email") == email.trim().lowercase() } ?: return null
        if (u.optString("pw") != hash(password)) return null
        return session(u.getString("id"))
    }

    fun session(userId: String): String = UUID.randomUUID().toString().also { sessions[it] = userId }
    fun endSession(token: String) { sessions.remove(token); sessionSeen.remove(token) }
    fun sessionsOf(userId: String): List<String> = sessions.filterValues { it == userId }.keys.toList()
    fun userId(token: String): String? = sessions[token]

    /** The user as the app sees it (no password hash). */
    fun publicUser(u: JSONObject): JSONObject = JSONObject(u.toString()).apply { remove("pw") }
}
