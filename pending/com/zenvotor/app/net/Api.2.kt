package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.Config
import com.zenvotor.app.core.TtlMemo
import com.zenvotor.app.core.humanRefusal
import com.zenvotor.app.core.jsonBodyKind
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The app's API client. Parsed [Res] results are delivered back on the main thread.
 */
object Api {

    @Volatile var boardEvent: String? = null

    /** Sequence number of the last write that has finished; reads wait for it under [writeGate]. */
    private var writesDone: Long = 0L

    /** A bare lowercase machine code such as `email_unconfirmed`. */
    private val MACHINE_CODE = Regex("^[a-z][a-z0-9_]*$")

    private val main = Handler(Looper.getMainLooper())

    /**
     * Callbacks sharing one in-flight poll per key; guarded by locking the map itself.
     */
    private val pollWaiters = HashMap<String, MutableList<(Res) -> Unit>>()

    private val memo: TtlMemo<HttpResult> = TtlMemo()

    /**
     * Callbacks sharing one in-flight memoized read per key; guarded by locking the map itself.
     */
    private val memoWaiters = HashMap<String, MutableList<(Res) -> Unit>>()

    /** Last ETag and body seen per poll key. */
    private val etags = object : LinkedHashMap<String, Pair<String, String>>() {}

    /**
     * Guards writesDone; reads wait on it and writes notify it.
     */
    private val writeGate = Any()

    /** One HTTP round trip, retried once after the server's back-off when it reports busy. */
    private fun runRequest(
        timed: Boolean,
        startedAt: Ref.LongRef,
        headers: Map<String, String>,
        url: String,
        method: String,
        token: String?,
        body: JSONObject?,
        retryBusy: Boolean,
        endedAt: Ref.LongRef,
        status: Ref.IntRef,
        etag: String? = null,
    ): HttpResult {
        if (timed) {
            startedAt.element = Perf.now()
        }
        // The caller's headers are left untouched; If-None-Match is added only when a cached ETag
        // exists.
        val sent = if (etag == null) headers else headers + ("If-None-Match" to etag)
        var result = Http.request(url, method, token, body?.toString(), sent)
        if (retryBusy && result.serverBusy) {
            // Back-off is the server's Retry-After clamped to 0..5 s, or 1 s when absent. For
            // example, 30 becomes 5000 ms and 0 retries at once. The sleep blocks the calling
            // thread.
            val waitMs = (result.retryAfterSec ?: 1).coerceIn(0, 5) * 1000L
            try {
                Thread.sleep(waitMs)
            } catch (e: InterruptedException) {
            }
            // Only one retry. The second result is returned even if the server is still busy.
            result = Http.request(url, method, token, body?.toString(), sent)
        }
        if (timed) {
            endedAt.element = Perf.now()
            status.element = result.code
        }
        return result
    }

    private fun requestAndDeliver(
        ctx: Context,
        token: String?,
        then: (Res) -> Unit,
        timed: Boolean,
        startedAt: Ref.LongRef,
        headers: Map<String, String>,
        url: String,
        method: String,
        body: JSONObject?,
        retryBusy: Boolean,
        endedAt: Ref.LongRef,
        status: Ref.IntRef,
    ) {
        deliver(
            adoptSessionToken(
                ctx, token,
                runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status),
            ),
            then,
        )
    }

    /** A polled GET: revalidates against the cached ETag and answers every waiter on [key]. */
    private fun pollAndDeliver(
        useEtag: Boolean,
        ctx: Context,
        token: String?,
        url: String,
        timed: Boolean,
        key: String,
        startedAt: Ref.LongRef,
        headers: Map<String, String>,
        method: String,
        body: JSONObject?,
        retryBusy: Boolean,
        endedAt: Ref.LongRef,
        status: Ref.IntRef,
    ) {
        // When ETags are off, no If-None-Match is sent and the cache is neither read nor updated.
        val cached: Pair<String, String>? = if (useEtag) {
            synchronized(etags) { etags[key] }
        } else {
            null
        }
        var result = adoptSessionToken(
            ctx, token,
            pollWithDeadline(ctx, url) {
                runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status, cached?.first)
            },
        )
        if (useEtag) {
            // A 304 is turned back into a 200 carrying the cached body, with notModified set so
            // callers can skip re-rendering. A 304 with nothing cached is not rewritten.
            if (result.code == 304 && cached != null) {
                result = HttpResult(200, cached.second, result.sessionToken, notModified = true)
                if (timed) {
                    Perf.log(ctx, "GET " + Perf.shortPath(url) + " 304 \u2014 not modified")
                }
            } else if (result.ok) {
                val etag = result.etag
                synchronized(etags) {
                    // A fresh body without an ETag drops the cached entry, so the next poll sends
                    // no stale If-None-Match.
                    if (etag != null) {
                        etags[key] = etag to result.body
                    } else {
                        etags.remove(key)
                    }
                }
            }
        }
        // Waiters are taken out under the lock before delivery, so each one is answered exactly
        // once. A caller arriving afterwards finds no entry for this key.
        val waiters = synchronized(pollWaiters) {
            pollWaiters.remove(key) ?: ArrayList()
        }
        for (waiter in waiters) {
            deliver(result, waiter)
        }
    }

    /** A read that first waits until write [writeSeq] has finished, then fills the memo for [memoKey]. */
    private fun readAfterWrites(
        ctx: Context,
        token: String?,
        memoKey: String?,
        then: (Res) -> Unit,
        writeSeq: Long,
        timed: Boolean,
        startedAt: Ref.LongRef,
        headers: Map<String, String>,
        url: String,
        method: String,
        body: JSONObject?,
        retryBusy: Boolean,
        endedAt: Ref.LongRef,
        status: Ref.IntRef,
    ) {
        // Waits in 250 ms slices and rechecks, so a notify that comes before the wait starts costs
        // at most one slice.
        synchronized(writeGate) {
            while (writesDone < writeSeq) {
                (writeGate as java.lang.Object).wait(250L)
            }
        }
        val result = adoptSessionToken(
            ctx, token,
            runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status),
        )
        // Any 401 empties the whole memo, because every cached response belongs to a session the
        // server no longer accepts.
        if (result.code == 401) {
            synchronized(memo) {
                memo.clear()
            }
        }
        if (memoKey == null) {
            deliver(result, then)
        } else {
            // Only memoized if the signed-in token is still the one sent. A response fetched for
            // an earlier session must not be served to the next one.
            if (result.ok && Config.token(ctx) == token) {
                synchronized(memo) {
                    memo.put(memoKey, result, System.currentTimeMillis())
                }
            }
            val waiters = synchronized(memoWaiters) {
                memoWaiters.remove(memoKey) ?: ArrayList()
            }
            for (waiter in waiters) {
                deliver(result, waiter)
            }
        }
    }

    /** A write; always marks [writeSeq] done and wakes waiting reads, even when it fails. */
    private fun writeAndDeliver(
        ctx: Context,
        token: String?,
        then: (Res) -> Unit,
        timed: Boolean,
        startedAt: Ref.LongRef,
        headers: Map<String, String>,
        url: String,
        method: String,
        body: JSONObject?,
        retryBusy: Boolean,
        endedAt: Ref.LongRef,
        status: Ref.IntRef,
        writeSeq: Long,
    ) {
        try {
            deliver(
                adoptSessionToken(
                    ctx, token,
                    runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status),
                ),
                then,
            )
        } finally {
            // Runs in finally so that reads waiting on this sequence number are released even when
            // the request or delivery throws.
            synchronized(writeGate) {
                writesDone = writeSeq
                (writeGate as java.lang.Object).notifyAll()
            }
        }
    }

    private fun boardHeaders(ctx: Context): Map<String, String> {
        // The board token is sent only while the stored board session belongs to the current
        // boardEvent. Any mismatch or null sends no extra header.
        val event = boardEvent ?: return emptyMap()
        val session = Config.boardSession(ctx) ?: return emptyMap()
        return if (session.eventId == event) {
            mapOf("X-Tournament-Access-Token" to session.token)
        } else {
            emptyMap()
        }
    }

    /** Stores a token the server rotated, but only if the user is still signed in with the one that was sent. */
    private fun adoptSessionToken(ctx: Context, sent: String?, r: HttpResult): HttpResult {
        val sessionToken = r.sessionToken ?: return r
        // A rotated token is ignored when none was sent or when the user has since signed out or
        // switched accounts.
        if (sent != null && Config.token(ctx) == sent) {
            Config.signIn(ctx, sessionToken, Config.userId(ctx), Config.userName(ctx))
        }
        return r
    }

    private fun deliver(r: HttpResult, then: (Res) -> Unit) {
        val res: Res
        if (r.ok) {
            res = when (jsonBodyKind(r.body)) {
                '{' -> Res.Ok(r.json(), null, r.body, r.notModified)
                '[' -> Res.Ok(null, r.jsonArray(), r.body, r.notModified)
                else -> Res.Ok(null, null, r.body, r.notModified)
            }
        } else {
            val json = r.json()
            // Fallback order is body "message", then "error", then the raw body for code -2, "No
            // connection" for other negative codes, and otherwise e.g. "HTTP 503".
            var message = json?.str("message") ?: json?.str("error") ?: when {
                r.code == -2 -> r.body
                r.code < 0 -> "No connection"
                else -> "HTTP " + r.code
            }
            // Bare machine codes are never shown as-is; they are swapped for human text.
            if (MACHINE_CODE.matches(message)) {
                message = humanRefusal(message)
            }
            // "error" only counts as a reason when it is code-shaped, so a prose error message is
            // never mistaken for one.
            val reason = json?.str("code") ?: json?.str("error")?.takeIf { MACHINE_CODE.matches(it) }
            res = Res.Err(r.code, message, reason, json)
        }
        // Callbacks always run on the main thread, whatever thread finished the request.
        main.post { then(res) }
    }

    fun login(ctx: Context, email: String, password: String, then: (Boolean, String?) -> Unit) {
        call(ctx, "/auth/login", "POST", JSONObject().put("email", email).put("password", password), false) { r ->
            when (r) {
                is Res.Err -> {
                    // The account is unconfirmed. A new link is requested, and the user sees the
                    // same explanation whether or not the resend succeeds.
                    if (r.reason == "email_unconfirmed") {
                        confirmEmailResend(ctx, email) {
                            then(
                                false,
                                "14 days to confirm your email have passed. We've emailed a new link to " + email +
                                    " \u2014 open it, then sign in.",
                            )
                        }
                    } else {
                        then(false, r.message)
                    }
                }
                is Res.Ok -> {
                    val token = r.json?.str("token")
                    if (token == null) {
                        then(false, "Server did not return a token")
                    } else {
                        Config.signIn(ctx, token, r.json.str("userId"), null)
                        // Login stores no user name, so a follow-up profile fetch fills it in.
                        me(ctx) { }
                        then(true, null)
                    }
                }
            }
        }
    }

    fun confirmEmailResend(ctx: Context, email: String?, then: (Boolean) -> Unit) {
        val body = JSONObject()
        if (email != null) {
            body.put("email", email)
        }
        call(ctx, "/auth/confirm-email/resend", "POST", body, email == null) { r ->
            then(r is Res.Ok)
        }
    }

    fun passwordResetRequest(ctx: Context, email: String, then: (Boolean, String?) -> Unit) {
        call(ctx, "/auth/password-reset/request", "POST", JSONObject().put("email", email), false) { r ->
            when (r) {
                is Res.Err -> then(false, r.message)
                is Res.Ok -> then(true, r.json?.str("message"))
            }
        }
    }

    fun register(
        ctx: Context,
        email: String,
        username: String,
        password: String,
        countryCode: String?,
        then: (Boolean, String?, String?) -> Unit,
    ) {
        val body = JSONObject().put("email", email).put("username", username).put("password", password)
        if (!countryCode.isNullOrBlank()) {
            body.put("countryCode", countryCode)
        }
        call(ctx, "/auth/register", "POST", body, false) { r ->
            when (r) {
                is Res.Err -> then(false, r.reason, r.message)
                is Res.Ok -> {
                    val token = r.json?.str("token")
                    if (token == null) {
                        then(false, null, "Server did not return a token")
                    } else {
                        Config.signIn(ctx, token, r.json.str("userId"), username)
                        me(ctx) { }
                        then(true, null, null)
                    }
                }
            }
        }
    }

    fun kioskPin(ctx: Context, pin: String, then: (Boolean, String?, Int, String?) -> Unit) {
        call(ctx, "/access/kiosk-pin", "POST", JSONObject().put("pin", pin), false) { r ->
            when (r) {
                is Res.Ok -> {
                    val json = r.json
                    val entityId = json?.str("entityId")
                    val sessionToken = json?.str("sessionToken")
                    // A board session is stored only for tournament entries that carry both an id
                    // and a token. Other kinds still report success.
                    if (json?.str("kind") == "tournament" && entityId != null && sessionToken != null) {
                        Config.setBoardSession(ctx, entityId, json.str("entityName") ?: "", sessionToken)
                    }
                    then(true, json?.str("entityName"), 0, null)
                }
                is Res.Err -> {
                    // A missing retryAfterSeconds means 0, i.e. no wait.
                    val retryAfter = r.body?.optInt("retryAfterSeconds", 0) ?: 0
                    then(false, null, retryAfter, r.message)
                }
            }
        }
    }

    fun eventPin(
        ctx: Context,
        eventId: String,
        eventName: String,
        pin: String,
        then: (Boolean, Int, String?) -> Unit,
    ) {
        call(ctx, "/tournaments/" + eventId + "/access/pin", "POST", JSONObject().put("pin", pin)) { r ->
            when (r) {
                is Res.Ok -> {
                    val sessionToken = r.json?.str("sessionToken")
                    if (sessionToken == null) {
                        then(false, 0, "Something went wrong. Try again.")
                    } else {
                        Config.setBoardSession(ctx, eventId, eventName, sessionToken)
                        then(true, 0, null)
                    }
                }
                is Res.Err -> {
                    val retryAfter = r.body?.optInt("retryAfterSeconds", 0) ?: 0
                    // Rate-limited attempts carry no message, only the wait.
                    val message = when {
                        r.code == 429 -> null
                        r.code < 0 -> "No connection. Check the venue Wi-Fi and try again."
                        else -> "That's not this event's code. Check the digits with the organizer."
                    }
                    then(false, retryAfter, message)
                }
            }
        }
    }

    fun boardPin(ctx: Context, eventId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/" + eventId + "/board-pin", then = then)
    }

    fun myBoardPin(ctx: Context, eventId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/" + eventId + "/my-board-pin", then = then)
    }

    fun me(ctx: Context, then: (JSONObject?) -> Unit) {
        call(ctx, "/auth/me") { r ->
            when (r) {
                is Res.Err -> {
                    // A 401 here means the stored token is dead, so the user is signed out
                    // locally.
                    if (r.code == 401) {
                        Config.signOut(ctx)
                    }
                    then(null)
                }
                is Res.Ok -> {
                    val json = r.json
                    val token = Config.token(ctx)
                    // The current token is kept; only the user id and name are refreshed, and only
                    // when the server says the request was authenticated.
                    if (json != null && token != null && json.optBoolean("authenticated", false)) {
                        Config.signIn(ctx, token, json.str("userId"), json.str("username"))
                    }
                    then(json)
                }
            }
        }
    }
}
