/*
 * Sends the app's requests to the configured API base and posts each parsed outcome to a callback
 * on the main thread. Endpoint wrappers build a path and an optional JSON body and pass them to
 * call, which routes by kind: unsigned requests run at once on the reader pool; signed writes take
 * a sequence number, clear the memo and run one at a time on the writer thread; signed GETs wait
 * for earlier writes, then join any identical read in flight. The memo, waiter maps, ETag store
 * and write counters are shared across threads under their own locks. Each round trip runs
 * runRequest, adoptSessionToken, then deliver, which builds Res.Ok or Res.Err; image uploads skip
 * call and run on their own threads.
 */
package com.zenvotor.app.net

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.Config
import com.zenvotor.app.core.AutoscoreDart
import com.zenvotor.app.core.AutoscorePassport
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.SideHandicap
import com.zenvotor.app.core.TracePublish
import com.zenvotor.app.core.TtlMemo
import com.zenvotor.app.core.VisitLimitWire
import com.zenvotor.app.core.clubCompetitionQuery
import com.zenvotor.app.core.groupStandingsBatchPath
import com.zenvotor.app.core.humanRefusal
import com.zenvotor.app.core.isMeMemoRead
import com.zenvotor.app.core.isPlanRefusal
import com.zenvotor.app.core.jsonBodyKind
import com.zenvotor.app.core.luckyLoserPath
import com.zenvotor.app.core.statsCustomPrevious
import com.zenvotor.app.core.throwAtSource
import com.zenvotor.app.core.visitRetryDelayMs
import com.zenvotor.app.push.Push
import java.net.URLEncoder
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject


/**
 * Returns null when the key is missing, holds JSON null, is blank, or reads as the text "null".
 * Numbers and booleans come back through toString, so {"n":5} gives "5" and {"s":"  "} gives null.
 * The wrappers below rely on this to treat an empty server field as absent.
 */
fun JSONObject.str(key: String): String? {
    val v = opt(key)
    // The "null" check catches a value stored as that literal text, which opt returns as a String
    // rather than as JSONObject.NULL, so the earlier test misses it.
    return if (v == null || v == JSONObject.NULL) null else v.toString().takeIf { it.isNotBlank() && it != "null" }
}

/** Dot-path navigation through nested JSON objects ("atleta.nombre" = obj["atleta"]["nombre"]).
 *  Null when any step is missing or JSONObject.NULL. */
fun jsonAt(root: JSONObject?, path: String): Any? {
    var cur: Any? = root
    // Each dot-separated segment is one level down. For "a.b" on {"a":{"b":7}} the first pass
    // moves to the inner object, the second to 7, and the loop returns 7.
    for (key in path.split('.')) {
        // A step that lands on an array, string or number before the path ends stops the walk:
        // "a.b" on {"a":[1]} gives null, and so does "a.b" on {"a":3}.
        val obj = cur as? JSONObject ?: return null
        // opt never throws, so a missing key simply yields null and is caught on the next line.
        cur = obj.opt(key)
        // JSON null is folded into Kotlin null, so a key holding null reads exactly like a missing
        // key and callers need only one test.
        if (cur == null || cur == JSONObject.NULL) return null
    }
    // The final value is returned as opt gave it, so it may be a JSONObject, JSONArray, String,
    // Number or Boolean; callers cast it themselves.
    return cur
}

/**
 * The app's API client. Parsed [Res] results are delivered back on the main thread.
 */
object Api {

    /**
     * Volatile because setBoardEvent is called from screens while call reads the field on whatever
     * thread issues a request; boardHeaders reads it once per request. Null means no board token
     * is added automatically.
     */
    @Volatile private var boardEvent: String? = null

    /** The event whose board the shown screen runs; its board PIN token goes with requests. */
    fun setBoardEvent(eventId: String?) {
        // Only the event id is kept. The board token itself is read from Config.boardSession on
        // every request, so a PIN entered later takes effect without calling this again.
        boardEvent = eventId
    }

    /** Sequence number of the last write that has finished; reads wait for it under [writeGate]. */
    private var writesDone: Long = 0L

    /** A bare lowercase machine code such as `email_unconfirmed`. */
    private val MACHINE_CODE = Regex("^[a-z][a-z0-9_]*$")

    /**
     * deliver posts every network result through this handler, so callbacks run on the UI thread
     * regardless of which executor produced the answer.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Keyed by session token plus URL. The first caller for a key creates the list and starts the
     * request; identical callers that arrive while it is in flight only append their callback, and
     * pollAndDeliver removes the whole list and answers it with one result.
     */
    private val pollWaiters = HashMap<String, MutableList<(Res) -> Unit>>()

    /**
     * Holds whole HttpResult answers for isMeMemoRead paths, keyed by token, URL and write
     * sequence. Every signed write and every 401 on a memo read clears it completely. All access
     * locks the memo instance itself.
     */
    private val memo: TtlMemo<HttpResult> = TtlMemo()

    /**
     * Same join-in-flight scheme as pollWaiters, but for memo reads and keyed by the memo key, so
     * readers at different write sequences never share a request.
     */
    private val memoWaiters = HashMap<String, MutableList<(Res) -> Unit>>()

    /** Last ETag and body seen per poll key. */
    private val etags = object : LinkedHashMap<String, Pair<String, String>>() {}

    /**
     * Monitor for writesIssued and writesDone. Reads wait on it and writeAndDeliver calls
     * notifyAll after each write; the java.lang.Object casts are needed because Kotlin's Any
     * exposes no wait or notify.
     */
    private val writeGate = Any()

    /** Sequence number of the last write handed to [writer]; guarded by [writeGate]. */
    private var writesIssued: Long = 0L

    /** Writes go out one at a time, in the order they were made. */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "api-writes").apply { isDaemon = true } }

    /** Reads run side by side. */
    private val readers = Executors.newCachedThreadPool { r -> Thread(r, "api-reads").apply { isDaemon = true } }

    /** How long a polled read may take before its answer is given up. */
    private const val POLL_DEADLINE_MS = 15_000L

    /** Shown for a refusal whose reason is a plan limit (set by the activity). */
    @Volatile var planRefused: ((Context, Res.Err) -> Unit)? = null

    /** The API base the app talks to (Settings ▸ Advanced, [Config.apiBase]). */
    fun base(ctx: Context): String = Config.apiBase(ctx)

    /**
     * Sends one request to [path] under the API base and hands its [Res] to [then] on the main
     * thread. Signed requests ([auth]) carry the session token; a refusal with a plan code also
     * goes to [planRefused]. Writes go out in order, and a read waits for the writes made before
     * it. The memoized reads ([isMeMemoRead]) answer from the memo for a while; other reads
     * revalidate with the last ETag unless [cacheable] is false. The assistant chat's longer
     * timeout ([longTimeout]) is picked by [Http.request] from its path.
     */
    fun call(
        ctx: Context,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        auth: Boolean = true,
        headers: Map<String, String> = emptyMap(),
        @Suppress("UNUSED_PARAMETER") longTimeout: Boolean = false,
        cacheable: Boolean = true,
        then: (Res) -> Unit,
    ) {
        // A full address (the settings' check of another backend or manifest) goes out as given.
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path else base(ctx) + path
        // Read once, here. Memo storage and session-token adoption later compare against this
        // exact value, so a sign-in or sign-out that happens while the request is running is
        // detected.
        val token = if (auth) Config.token(ctx) else null
        // Map plus lets entries on the right replace those on the left, so a caller-supplied
        // X-Tournament-Access-Token, such as one from pinHeaders, wins over the automatic board
        // token.
        val sent = boardHeaders(ctx) + headers
        // Perf.on is checked once per call; when it is false, runRequest never writes the Ref
        // holders below and done skips the log line.
        val timed = Perf.on(ctx)
        // Ref holders let runRequest, which runs on a worker thread, hand timing and status back
        // to done without a return value. Each call gets its own set.
        val startedAt = Ref.LongRef()
        val endedAt = Ref.LongRef()
        // Stays 0 for a caller that only joined a request already in flight, because the worker
        // writes the first caller's holders; such joiners therefore never log a timing line.
        val status = Ref.IntRef()
        // done wraps then: it logs timing when measured, passes plan refusals to planRefused, and
        // always forwards the result. It is the callback stored in every waiter list, so joined
        // callers get the same handling.
        val done: (Res) -> Unit = { r ->
            if (timed && status.element != 0) Perf.log(ctx, method + " " + Perf.shortPath(url) + " " + status.element + " in " + (endedAt.element - startedAt.element) + " ms")
            if (r is Res.Err && isPlanRefusal(r.reason)) planRefused?.invoke(ctx, r)
            then(r)
        }
        // Unsigned requests, reads and writes alike, skip write ordering, the memo, ETags and
        // in-flight joining. Login, registration and kiosk PIN posts can therefore overlap with
        // signed writes.
        if (!auth) {
            // token is null, so runRequest sends no session and adoptSessionToken ignores any
            // token in the reply; retryBusy is true, so one busy reply is retried.
            readers.execute { requestAndDeliver(ctx, null, done, timed, startedAt, sent, url, method, body, true, endedAt, status) }
            return
        }
        // Any method other than GET counts as a write, DELETE, PATCH and PUT included.
        if (method != "GET") {
            // The increment happens under writeGate before the task is queued, so sequence numbers
            // follow call order and a GET issued afterwards on any thread sees this number and
            // waits for it.
            val seq = synchronized(writeGate) { ++writesIssued }
            // What was memoized may be changed by this write.
            synchronized(memo) { memo.clear() }
            // The writer runs tasks in submission order on one thread, so writes reach the server
            // one at a time in the order they were made; writeAndDeliver then publishes seq as
            // done.
            writer.execute { writeAndDeliver(ctx, token, done, timed, startedAt, sent, url, method, body, true, endedAt, status, seq) }
            return
        }
        // Snapshot of the writes issued so far; this read waits only for those. Example: with
        // writesIssued at 3 and writesDone at 2, the read blocks until write 3 finishes, but not
        // for a write 4 issued after it.
        val seq = synchronized(writeGate) { writesIssued }
        // Keys carry the token, so one session never gets another's answer.
        val key = (token ?: "") + " " + url
        // isMeMemoRead decides on the raw path given by the wrapper, before the base address is
        // prefixed.
        if (isMeMemoRead(path)) {
            // The memo key also carries the write sequence, so an answer begun before a write is
            // never served or joined after it.
            val memoKey = key + " " + seq
            // The current time is passed in so the memo can age its entries. A hit answers
            // straight away, without touching the network or the write gate.
            val hit = synchronized(memo) { memo.get(memoKey, System.currentTimeMillis()) }
            if (hit != null) {
                // A hit is still posted to the main thread by deliver, so then never runs inside
                // call itself.
                deliver(hit, done)
                return
            }
            // Check and insert share one lock, so exactly one caller per memo key starts a request
            // and every other caller joins its list.
            synchronized(memoWaiters) {
                // The return exits call itself, not just the lambda, because synchronized and let
                // are inline: a joiner schedules no work of its own.
                memoWaiters[memoKey]?.let { it.add(done); return }
                // The first caller's done becomes the first waiter; readAfterWrites answers it
                // through this list rather than through its then parameter.
                memoWaiters[memoKey] = mutableListOf(done)
            }
            // The same done is passed as then, but with a memo key present readAfterWrites answers
            // only through the waiter list, so the caller is not answered twice.
            readers.execute { readAfterWrites(ctx, token, memoKey, done, seq, timed, startedAt, sent, url, method, body, true, endedAt, status) }
            return
        }
        // Non-memo reads join by token plus URL alone; the first caller's write snapshot governs
        // the shared request and every joiner gets its result.
        synchronized(pollWaiters) {
            pollWaiters[key]?.let { it.add(done); return }
            pollWaiters[key] = mutableListOf(done)
        }
        // The wait for earlier writes runs on a reader thread, so call returns at once even when
        // writes are still pending.
        readers.execute {
            synchronized(writeGate) {
                // Timed 250 ms waits re-check the counter even if a notifyAll is missed; the loop
                // exits once writeAndDeliver has recorded a sequence at least as high as seq.
                while (writesDone < seq) (writeGate as java.lang.Object).wait(250L)
            }
            // cacheable decides whether the stored ETag is sent and updated; retryBusy is always
            // true for reads.
            pollAndDeliver(cacheable, ctx, token, url, timed, key, startedAt, sent, method, body, true, endedAt, status)
        }
    }

    /** Runs [fetch] but gives its answer up after [POLL_DEADLINE_MS]: a late answer is dropped. */
    private fun pollWithDeadline(ctx: Context, url: String, fetch: () -> HttpResult): HttpResult {
        // Shared between this waiting thread and the fetching thread; both of its flags are only
        // read and written under its monitor.
        val t = PollTry()
        // Set by the fetcher only while the waiter is still interested, and read back under the
        // same lock.
        var result: HttpResult? = null
        // The fetch runs on a second reader thread so this one can stop waiting at the deadline.
        // The fetch is not cancelled: it keeps its thread until Http.request returns.
        readers.execute {
            val r = fetch()
            synchronized(t) {
                // A result that arrives after the waiter gave up is dropped here, so it is neither
                // delivered nor written into the ETag store.
                if (!t.abandoned) result = r
                // done is set even for a late result, which ends any wait still in progress.
                t.done = true
                (t as java.lang.Object).notifyAll()
            }
        }
        // The deadline is computed after the lock is taken, so the 15 s budget counts from here,
        // not from when the fetch was queued.
        synchronized(t) {
            val until = System.currentTimeMillis() + POLL_DEADLINE_MS
            // Loops because wait can return early or spuriously; each pass recomputes how much of
            // the deadline is left.
            while (!t.done) {
                val left = until - System.currentTimeMillis()
                // Example: a fetch still running when 15 000 ms have passed leaves left at zero or
                // below, so the loop ends with done still false.
                if (left <= 0) break
                (t as java.lang.Object).wait(left)
            }
            // Setting abandoned under the same lock the fetcher checks means the result either
            // lands before this line or is discarded after it; there is no window in between.
            if (!t.done) {
                t.abandoned = true
                // This log call is not gated on the timed flag, so a give-up is reported to
                // Perf.log whether or not the request was being timed.
                Perf.log(ctx, "GET " + Perf.shortPath(url) + " given up after " + POLL_DEADLINE_MS + " ms")
                // Code -1 is negative, so deliver reports it as a connection failure unless the
                // text parses to JSON carrying a message or error field.
                return HttpResult(-1, "Timed out")
            }
            // The elvis only satisfies the nullable type: once done is true and abandoned is
            // false, the fetcher has stored its result.
            return result ?: HttpResult(-1, "Timed out")
        }
    }

    /** Drops the stored address overrides that only repeat this release's defaults, so a later
     *  release's defaults reach the app. */
    fun dropReleaseOverrides(ctx: Context) {
        // Same preferences file and keys under which the address overrides are stored.
        val prefs = ctx.getSharedPreferences("zenvotor", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // Each key is removed only when its stored text equals the current default exactly; a
        // custom address, even one that differs by a trailing slash, is kept.
        if (prefs.getString("apiBase", null) == Config.DEFAULT_API) edit.remove("apiBase")
        if (prefs.getString("siteBase", null) == Config.DEFAULT_SITE) edit.remove("siteBase")
        if (prefs.getString("manifestUrl", null) == Config.DEFAULT_MANIFEST) edit.remove("manifestUrl")
        // apply writes asynchronously; one edit covers all three removals and is applied even when
        // none of them matched.
        edit.apply()
    }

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
        // Timing starts before the first attempt, so a busy retry and its back-off sleep are
        // included in the logged duration.
        if (timed) {
            startedAt.element = Perf.now()
        }
        // Only polled reads that already have a stored ETag send If-None-Match; every other
        // request sends the headers unchanged.
        val sent = if (etag == null) headers else headers + ("If-None-Match" to etag)
        // The body is serialized from the same JSONObject on each attempt, so a retry sends
        // identical content.
        var result = Http.request(url, method, token, body?.toString(), sent)
        // Only one retry: a second busy reply is returned as it is.
        if (retryBusy && result.serverBusy) {
            // Retry-After is clamped to 0..5 seconds and defaults to 1. Example: no header gives
            // 1000 ms, 30 gives 5000 ms, a negative value gives 0.
            val waitMs = (result.retryAfterSec ?: 1).coerceIn(0, 5) * 1000L
            try {
                // Sleeps on the worker thread. For writes that is the single writer, so every
                // later write waits too.
                Thread.sleep(waitMs)
            } catch (e: InterruptedException) {
            }
            // The retry reuses url, token and headers, If-None-Match included, and runs even if
            // the sleep was interrupted.
            result = Http.request(url, method, token, body?.toString(), sent)
        }
        if (timed) {
            // End time and status describe the final attempt; done reads them only after the
            // worker has finished.
            endedAt.element = Perf.now()
            status.element = result.code
        }
        return result
    }

    /**
     * Used only for unsigned requests: one round trip, token adoption (which has nothing to do
     * without a sent token), then delivery to a single callback with no waiter list.
     */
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
        // Runs request, token adoption and delivery in that order on the reader thread that call
        // picked.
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
        // The stored pair is (etag, body) from the last successful read of this key; nothing is
        // looked up when cacheable is false.
        val cached: Pair<String, String>? = if (useEtag) {
            synchronized(etags) { etags[key] }
        } else {
            null
        }
        // pollWithDeadline caps the whole attempt, busy retry and back-off included, at
        // POLL_DEADLINE_MS; session-token adoption then runs on whatever it returned, timeouts
        // included.
        var result = adoptSessionToken(
            ctx, token,
            pollWithDeadline(ctx, url) {
                // The lambda runs on another reader thread and fills this call's startedAt,
                // endedAt and status holders.
                runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status, cached?.first)
            },
        )
        // Uncacheable reads neither read nor write the ETag store, so their entries stay as the
        // last cacheable read of the same key left them.
        if (useEtag) {
            // A 304 is rebuilt as a 200 carrying the stored body with notModified true, so callers
            // get an ordinary Ok and can skip redrawing. Example: a stored pair ("abc", "{...}")
            // and a 304 reply give Res.Ok with that stored body.
            if (result.code == 304 && cached != null) {
                // The session token from the 304 reply is carried over; adoptSessionToken has
                // already acted on it above.
                result = HttpResult(200, cached.second, result.sessionToken, notModified = true)
                if (timed) {
                    Perf.log(ctx, "GET " + Perf.shortPath(url) + " 304 \u2014 not modified")
                }
            } else if (result.ok) {
                // A fresh success replaces the stored pair; a success without an ETag removes it
                // so a stale tag is never sent again.
                val etag = result.etag
                // Only successful replies reach this branch; errors and timeouts leave the stored
                // pair as it was for the next poll.
                synchronized(etags) {
                    if (etag != null) {
                        etags[key] = etag to result.body
                    } else {
                        etags.remove(key)
                    }
                }
            }
        }
        // The list is removed only after the result exists, so callers that joined during the
        // request are in it; a caller arriving after the removal starts a new request.
        val waiters = synchronized(pollWaiters) {
            pollWaiters.remove(key) ?: ArrayList()
        }
        // Every waiter gets the same HttpResult, each turned into its own Res and posted
        // separately.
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
        // Waits until every write issued before this read has finished, with the same 250 ms
        // re-check loop as polled reads.
        synchronized(writeGate) {
            while (writesDone < writeSeq) {
                (writeGate as java.lang.Object).wait(250L)
            }
        }
        // Memo reads get no deadline and no ETag; a busy reply is still retried once.
        val result = adoptSessionToken(
            ctx, token,
            runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status),
        )
        // A 401 clears the whole memo, not just this key, so no memoized answer outlives a
        // rejected session.
        if (result.code == 401) {
            synchronized(memo) {
                memo.clear()
            }
        }
        // With a memo key the answer goes to every waiter registered in call, the caller's own
        // done among them; without one it goes only to then.
        if (memoKey == null) {
            deliver(result, then)
        } else {
            // Only successful answers are stored, and only while the stored token still equals the
            // one sent; after a sign-out, a sign-in or a rotated token during the request, the
            // answer is delivered but not memoized.
            if (result.ok && Config.token(ctx) == token) {
                synchronized(memo) {
                    // The key carries the write sequence, so this entry is found only by reads
                    // issued before any later write; such a write also clears the memo.
                    memo.put(memoKey, result, System.currentTimeMillis())
                }
            }
            // Removing the list under its lock closes the join window: later callers for this key
            // either hit the memo entry stored above or start a new request.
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
        // try/finally marks the sequence done even if runRequest or delivery throws, so reads
        // waiting on this write are released in every case.
        try {
            // Delivery is only posted to the main thread; the writer moves on to the next write
            // without waiting for then to run.
            deliver(
                adoptSessionToken(
                    ctx, token,
                    runRequest(timed, startedAt, headers, url, method, token, body, retryBusy, endedAt, status),
                ),
                then,
            )
        } finally {
            synchronized(writeGate) {
                // A plain assignment is enough because the single writer finishes writes in
                // sequence order, so writesDone only grows. Example: with writes 4 and 5 queued,
                // finishing 4 releases reads that hold seq 4 while reads holding 5 keep waiting.
                writesDone = writeSeq
                (writeGate as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Adds the board PIN token only when a board event is set and the stored board session belongs
     * to that same event; any mismatch adds nothing.
     */
    private fun boardHeaders(ctx: Context): Map<String, String> {
        val event = boardEvent ?: return emptyMap()
        val session = Config.boardSession(ctx) ?: return emptyMap()
        // Example: boardEvent "e1" with a stored session for "e2" gives an empty map, so a PIN
        // entered for another event is never sent here.
        return if (session.eventId == event) {
            mapOf("X-Tournament-Access-Token" to session.token)
        } else {
            emptyMap()
        }
    }

    /** Stores a token the server rotated, but only if the user is still signed in with the one that was sent. */
    private fun adoptSessionToken(ctx: Context, sent: String?, r: HttpResult): HttpResult {
        // Most replies carry no session token and pass through untouched.
        val sessionToken = r.sessionToken ?: return r
        // Unsigned requests sent no token and never adopt one; a token rotated for a session the
        // user has since left is ignored as well.
        if (sent != null && Config.token(ctx) == sent) {
            // Only the token changes; the stored user id and name are written back as they were.
            Config.signIn(ctx, sessionToken, Config.userId(ctx), Config.userName(ctx))
        }
        // The HttpResult is returned as it came, so callers further down still see its token
        // field.
        return r
    }

    /**
     * Builds the Res on whichever thread calls it, a worker for network answers or the caller for
     * memo hits, and posts only the callback to the main thread.
     */
    private fun deliver(r: HttpResult, then: (Res) -> Unit) {
        val res: Res
        if (r.ok) {
            // jsonBodyKind picks the parser: an object body fills json, an array body fills array,
            // and anything else, such as plain text, is kept only as raw.
            res = when (jsonBodyKind(r.body)) {
                '{' -> Res.Ok(r.json(), null, r.body, r.notModified)
                '[' -> Res.Ok(null, r.jsonArray(), r.body, r.notModified)
                else -> Res.Ok(null, null, r.body, r.notModified)
            }
        } else {
            // Error bodies are parsed too, so the server's message, code and whole JSON can reach
            // the caller.
            val json = r.json()
            // Message priority: the message field, then the error field, then a fallback by code.
            // Example: a 503 with no JSON body becomes "HTTP 503".
            var message = json?.str("message") ?: json?.str("error") ?: when {
                // Code -2 carries its own text in the body, which is shown as it stands.
                r.code == -2 -> r.body
                // Other negative codes, such as the -1 of a given-up poll, are reported as a
                // missing connection.
                r.code < 0 -> "No connection"
                else -> "HTTP " + r.code
            }
            // A message that is a bare machine code, such as email_unconfirmed, is replaced by the
            // text humanRefusal returns; ordinary sentences fail the pattern because of spaces or
            // capitals.
            if (MACHINE_CODE.matches(message)) {
                message = humanRefusal(message)
            }
            // reason prefers an explicit code field; an error field counts only when it looks like
            // a machine code, so a human sentence in error never becomes a reason.
            val reason = json?.str("code") ?: json?.str("error")?.takeIf { MACHINE_CODE.matches(it) }
            // Err keeps the numeric code, so callers can still branch on 401 or 429 after the
            // display text has been chosen.
            res = Res.Err(r.code, message, reason, json)
        }
        // The Res is complete before posting, so the main thread only runs then.
        main.post { then(res) }
    }

    /**
     * Unsigned POST, so it runs on the reader pool outside write ordering; the caller gets
     * (success, message) instead of a Res.
     */
    fun login(ctx: Context, email: String, password: String, then: (Boolean, String?) -> Unit) {
        call(ctx, "/auth/login", "POST", JSONObject().put("email", email).put("password", password), false) { r ->
            when (r) {
                is Res.Err -> {
                    // The unconfirmed case first asks for a fresh confirmation mail and answers
                    // only when that request has returned.
                    if (r.reason == "email_unconfirmed") {
                        // email is non-null, so confirmEmailResend sends it unsigned; its success
                        // flag is ignored and the same message is shown either way.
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
                    // A success reply without a token still counts as a failed login for the
                    // caller.
                    val token = r.json?.str("token")
                    if (token == null) {
                        then(false, "Server did not return a token")
                    } else {
                        // The name is stored as null here; the me call below fills it from the
                        // server.
                        Config.signIn(ctx, token, r.json.str("userId"), null)
                        // me runs as a signed GET after signIn has stored the token; its empty
                        // callback discards the profile, and its effect is the Config update
                        // inside me.
                        me(ctx) { }
                        // then fires right away, before me has answered, so the caller may briefly
                        // see a signed-in state with no name.
                        then(true, null)
                    }
                }
            }
        }
    }

    /**
     * With an email the request is unsigned and names the address; without one it is signed with
     * an empty body and the server goes by the session.
     */
    fun confirmEmailResend(ctx: Context, email: String?, then: (Boolean) -> Unit) {
        val body = JSONObject()
        if (email != null) {
            body.put("email", email)
        }
        // auth is true only when no email is given, so the session token is sent just in the
        // signed-in case.
        call(ctx, "/auth/confirm-email/resend", "POST", body, email == null) { r ->
            then(r is Res.Ok)
        }
    }

    /**
     * Unsigned POST; on success the server's message, if any, is passed on, otherwise null.
     */
    fun passwordResetRequest(ctx: Context, email: String, then: (Boolean, String?) -> Unit) {
        call(ctx, "/auth/password-reset/request", "POST", JSONObject().put("email", email), false) { r ->
            when (r) {
                is Res.Err -> then(false, r.message)
                is Res.Ok -> then(true, r.json?.str("message"))
            }
        }
    }

    /**
     * Answers (success, reason, message), where reason is the machine code deliver extracted from
     * the error body.
     */
    fun register(
        ctx: Context,
        email: String,
        username: String,
        password: String,
        countryCode: String?,
        then: (Boolean, String?, String?) -> Unit,
    ) {
        val body = JSONObject().put("email", email).put("username", username).put("password", password)
        // A null or blank country code is left out of the body rather than sent empty.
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
                        // Unlike login, the entered username is stored at once; me then refreshes
                        // it from the server.
                        Config.signIn(ctx, token, r.json.str("userId"), username)
                        me(ctx) { }
                        then(true, null, null)
                    }
                }
            }
        }
    }

    /**
     * Unsigned PIN check that answers (success, entity name, retry wait in seconds, message).
     */
    fun kioskPin(ctx: Context, pin: String, then: (Boolean, String?, Int, String?) -> Unit) {
        call(ctx, "/access/kiosk-pin", "POST", JSONObject().put("pin", pin), false) { r ->
            when (r) {
                is Res.Ok -> {
                    val json = r.json
                    val entityId = json?.str("entityId")
                    val sessionToken = json?.str("sessionToken")
                    // A board session is stored only for kind tournament with both an entity id
                    // and a session token; any other success is still reported as true but stores
                    // nothing.
                    if (json?.str("kind") == "tournament" && entityId != null && sessionToken != null) {
                        Config.setBoardSession(ctx, entityId, json.str("entityName") ?: "", sessionToken)
                    }
                    then(true, json?.str("entityName"), 0, null)
                }
                is Res.Err -> {
                    // retryAfterSeconds is read from the parsed error body; a missing body or
                    // field gives 0.
                    val retryAfter = r.body?.optInt("retryAfterSeconds", 0) ?: 0
                    then(false, null, retryAfter, r.message)
                }
            }
        }
    }

    /**
     * Signed PIN entry for one event; the returned session token becomes the board session for
     * eventId under eventName.
     */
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
                        // A success without a token is reported as a failure with a generic retry
                        // message.
                        then(false, 0, "Something went wrong. Try again.")
                    } else {
                        Config.setBoardSession(ctx, eventId, eventName, sessionToken)
                        then(true, 0, null)
                    }
                }
                is Res.Err -> {
                    // Same retryAfterSeconds read as kioskPin, 0 when absent.
                    val retryAfter = r.body?.optInt("retryAfterSeconds", 0) ?: 0
                    // Rate-limited attempts carry no message, only the wait.
                    val message = when {
                        r.code == 429 -> null
                        // Negative codes come from the transport rather than the server, so the
                        // text points at the network; every other error is treated as a wrong
                        // code.
                        r.code < 0 -> "No connection. Check the venue Wi-Fi and try again."
                        else -> "That's not this event's code. Check the digits with the organizer."
                    }
                    then(false, retryAfter, message)
                }
            }
        }
    }

    /**
     * Signed GET of the event's board PIN; identical reads in flight share one request.
     */
    fun boardPin(ctx: Context, eventId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/" + eventId + "/board-pin", then = then)
    }

    /**
     * Same shape as boardPin on the my-board-pin path; both wait for earlier writes before going
     * out.
     */
    fun myBoardPin(ctx: Context, eventId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/" + eventId + "/my-board-pin", then = then)
    }

    /**
     * Refreshes the stored user from /auth/me and hands the raw JSON, or null on any error, to
     * then.
     */
    fun me(ctx: Context, then: (JSONObject?) -> Unit) {
        call(ctx, "/auth/me") { r ->
            when (r) {
                is Res.Err -> {
                    // Only a 401 signs the user out; network failures and other errors leave the
                    // stored session in place.
                    if (r.code == 401) {
                        Config.signOut(ctx)
                    }
                    then(null)
                }
                is Res.Ok -> {
                    val json = r.json
                    val token = Config.token(ctx)
                    // The stored token is kept; userId and username are refreshed only when the
                    // server reports authenticated as true.
                    if (json != null && token != null && json.optBoolean("authenticated", false)) {
                        Config.signIn(ctx, token, json.str("userId"), json.str("username"))
                    }
                    then(json)
                }
            }
        }
    }


    // ----- Sessions. -------------------------------------------------------------------------- //

    /** Your active sign-in sessions. */
    fun sessions(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/sessions", then = then)

    /** Revoke one session. */
    fun sessionRevoke(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/me/sessions/$id", "DELETE", then = then)

    /** Sign out everywhere else. A fresh `token` in the reply replaces the stored one
     *  while this device is signed in. */
    fun sessionsRevokeOthers(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/sessions/revoke-others", "POST", JSONObject(), then = { res ->
            val token = (res as? Res.Ok)?.json?.str("token")
            if (token != null && Config.signedIn(ctx)) {
                // User id and name stay as stored; only the token is swapped.
                Config.signIn(ctx, token, Config.userId(ctx), Config.userName(ctx))
                Push.register(ctx) // re-bind the push registration to the new session
            }
            then(res)
        })

    /** Best-effort sign-out of just this device's session (POST /auth/sign-out).
     *  The result is ignored. */
    fun signOutHere(ctx: Context) {
        // The token is read when call runs, so this must be called before the local token is
        // cleared, otherwise the request goes out without a session.
        call(ctx, "/auth/sign-out", "POST", JSONObject(), then = { /* fire-and-forget */ })
    }

    // ----- Match devices. --------------------------------------------------------------------- //

    /** The device list for a match. */
    fun matchDevices(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices", then = then)

    /** Heartbeat for this device on the match. */
    fun matchDevicesHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/heartbeat", "POST", JSONObject(), then = then)

    /** Request to take the match over on this device. */
    fun matchDevicesTakeover(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/takeover", "POST", JSONObject(), then = then)

    /** Answer a pending takeover request. */
    fun matchDevicesTakeoverAnswer(ctx: Context, matchId: String, allow: Boolean, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/takeover/answer", "POST", JSONObject().put("allow", allow), then = then)

    /** Release this device from the match. */
    fun matchDevicesRelease(ctx: Context, matchId: String, then: (Res) -> Unit = {}) =
        call(ctx, "/matches/$matchId/devices/release", "POST", JSONObject(), then = then)

    // ----- Profile + avatar. ------------------------------------------------------------------ //

    /** The caller's own profile. */
    fun myProfile(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/profile", then = then)

    /** Upload a JPEG as the new avatar on a background thread. */
    fun avatarUpload(ctx: Context, bytes: ByteArray, then: (Res) -> Unit) {
        // Bypasses call: no board headers, memo clearing, write ordering, busy retry, token
        // adoption, timing or plan-refusal hook; only deliver is shared.
        val url = base(ctx) + "/me/profile/avatar"
        val token = Config.token(ctx)
        // A new daemon thread per upload, so several uploads can run at once and finish in any
        // order.
        Thread {
            deliver(Http.upload(url, token, "avatar.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    /** Remove the avatar. */
    fun avatarDelete(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/profile/avatar", "DELETE", then = then)

    // ----- RUD -------------------------------------------------------------------------------- //

    /** RUD is disabled: always answers with an rud_disabled error. */
    fun pointsBalance(ctx: Context, then: (Res) -> Unit) =
        then(Res.Err(0, "RUD is not available yet", "rud_disabled"))

    // ----- Player card. ----------------------------------------------------------------------- //

    /** A player's rating. */
    fun rating(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating", then = then)

    /** The caller's achievements. */
    fun achievements(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/achievements", then = then)

    /**
     * Signed GET of the caller's entry bands; the answer goes to then as a raw Res.
     */
    fun tournamentEntryBands(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/tournament-entry-bands", then = then)

    /** The caller's offline stats for the last 30 days. */
    fun myStats(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/stats?range=30d&where=offline", then = then)

    // ----- Profile & titles. ------------------------------------------------------------------ //

    /** A player's card. */
    fun playerCard(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/card", then = then)

    /** Participant clubs of a tournament (byParticipant). Any failure yields {}. */
    fun eventPlayerClubs(ctx: Context, tournamentId: String, then: (JSONObject) -> Unit) =
        call(ctx, "/tournaments/$tournamentId/player-clubs", then = { res ->
            val map = (res as? Res.Ok)?.json ?: JSONObject()
            then(map.optJSONObject("byParticipant") ?: JSONObject())
        })

    /** A player's titles in a mode. */
    fun playerTitles(ctx: Context, userId: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/titles?mode=$mode", then = then)

    /** A player's matches in a mode, up to `limit`. */
    fun playerMatchesByMode(ctx: Context, userId: String, mode: String, limit: Int, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/matches?mode=$mode&limit=$limit", then = then)

    /** What a player is playing now in a mode. */
    fun playerPlayingNow(ctx: Context, userId: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/playing-now?mode=$mode", then = then)

    /** Edit the caller's profile (PATCH /me/profile). */
    fun updateMyProfile(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/me/profile", "PATCH", body, then = then)

    /** Dismiss the name nudge. */
    fun dismissNameNudge(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/name-nudge/dismiss", "POST", JSONObject(), then = then)

    // ----- Stats engine. ---------------------------------------------------------------------- //

    /** A player's profile, with the given source. */
    fun playerProfile(ctx: Context, userId: String, source: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId?source=$source", then = then)

    /** A player's rating. */
    fun playerRating(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating", then = then)

    /** A player's stats engine board (GET .../stats/engine). */
    fun engineWindow(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine?where=$where", then = then)

    /** Two period blocks (a + b) for comparison: a preset, or 'custom' with the picked
     *  window as a and the window before it as b. */
    fun engineCompare(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // The explicit a/b form is used only when period is custom and both bounds are set; a
        // custom period missing a bound falls through and goes out as preset=custom.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            // statsCustomPrevious derives window b from a's bounds; all four instants are then
            // sent through iso, URL-encoded.
            val (bFrom, bTo) = statsCustomPrevious(fromMs, toMs)
            "aFrom=${iso(fromMs)}&aTo=${iso(toMs)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}"
        } else "preset=$period"
        // where and period go into the query unencoded, so they must already be URL-safe.
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&$window", then = then)
    }

    /** Auto-bucketed series (GET /players/{id}/stats/engine/series); 'all' sends no window. */
    fun engineFormLine(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // Three cases: custom with both bounds sends from and to, all sends no window, anything
        // else is sent as a preset.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            "&from=${iso(fromMs)}&to=${iso(toMs)}"
        } else if (period == "all") "" else "&preset=$period"
        // bucket is fixed to auto here; engineSeries lets the caller choose it.
        call(ctx, "/players/$userId/stats/engine/series?where=$where&bucket=auto$window", then = then)
    }

    /** The window query: custom from/to, a known preset, or nothing. */
    private fun windowQuery(period: String, fromMs: Long?, toMs: Long?): String =
        if (period == "custom" && fromMs != null && toMs != null) "&from=${iso(fromMs)}&to=${iso(toMs)}"
        else if (period == "last30d" || period == "month" || period == "last50") "&preset=$period" else ""

    /** Stakes partition across a window (GET .../stakes). */
    fun engineStakes(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/stakes?where=$where${windowQuery(period, fromMs, toMs)}", then = then)

    /** Series within a window. split adds split=1 to the query. */
    fun engineSeries(ctx: Context, userId: String, where: String, stakes: String, bucket: String, period: String, fromMs: Long?, toMs: Long?, split: Boolean = false, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/series?where=$where&stakes=$stakes&bucket=$bucket${if (split) "&split=1" else ""}${windowQuery(period, fromMs, toMs)}", then = then)

    /** Period comparison within one stakes slice. */
    fun engineCompareStakes(ctx: Context, userId: String, where: String, stakes: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // Same a/b derivation as engineCompare, with the stakes slice added to the query.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            val (bFrom, bTo) = statsCustomPrevious(fromMs, toMs)
            "aFrom=${iso(fromMs)}&aTo=${iso(toMs)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}"
        } else "preset=$period"
        // stakes and where go in unencoded, like the window values.
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&stakes=$stakes&$window", then = then)
    }

    /** Analysis (GET .../analysis); q is appended to the query as given. */
    fun engineAnalysis(ctx: Context, userId: String, where: String, q: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/analysis?where=$where$q", then = then)

    /** League stats, windowed from fromMs to toMs (or now) when fromMs is set. */
    fun engineLeague(ctx: Context, userId: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/league${fromMs?.let { "?from=${iso(it)}&to=${iso(toMs ?: System.currentTimeMillis())}" } ?: ""}", then = then)

    /** Comparison of two explicit windows a and b. */
    fun engineComparePair(ctx: Context, userId: String, where: String, aFrom: Long, aTo: Long, bFrom: Long, bTo: Long, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&aFrom=${iso(aFrom)}&aTo=${iso(aTo)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}", then = then)

    // ----- Head-to-head. ---------------------------------------------------------------------- //

    /** Head-to-head: player a vs player b, with a preset and match type. */
    fun comparePlayers(ctx: Context, a: String, b: String, preset: String, type: String, then: (Res) -> Unit) =
        call(ctx, "/players/compare?a=$a&b=$b&preset=$preset&type=$type", then = then)

    /** Resolve user ids to people; the ids go comma-joined and URL-encoded. */
    fun comparePeople(ctx: Context, ids: List<String>, then: (Res) -> Unit) =
        call(ctx, "/players/compare/people?ids=" + URLEncoder.encode(ids.joinToString(","), "UTF-8"), then = then)

// The Api class's endpoint wrappers for engine statistics, assistant,
// check-ins, insights, plans, matches, tournaments, lobby and online-game invites.
// Each one builds a path and body and hands them to the shared request call, which is
// declared at the top of the class as
//   call(ctx, path, method, body, auth, headers, longTimeout, cacheable, then)
// with defaults for every parameter between path and then.

    // ── Wydajność per zawody (engine).
    fun engineTournaments(ctx: Context, userId: String, where: String, limit: Int, stakes: String = "all", series: String? = null, then: (Res) -> Unit) {
        // Opcjonalna seria, dopisywana tylko gdy niepusta.
        val s = if (series.isNullOrBlank()) "" else "&series=" + java.net.URLEncoder.encode(series, "UTF-8")
        // where, limit and stakes go in as given; only series is encoded, and a blank series is
        // left out entirely.
        call(ctx, "/players/$userId/stats/engine/tournaments?where=$where&limit=$limit&stakes=$stakes$s", then = then)
    }

    // ── Karta nocy
    fun nightCard(ctx: Context, tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/me/night-card/$tournamentId", then = then)
    /**
     * Without a tournament id the path asks for the latest card; nightCard addresses one
     * tournament.
     */
    fun nightCardLatest(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/night-card", then = then)

    // ── Widok szczegółowy jednego turnieju (engine)
    fun engineTournament(ctx: Context, userId: String, tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/tournament/$tournamentId", then = then)

    // ── Brief przed graniem (engine)
    fun engineBrief(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/brief?where=$where", then = then)

    // ── Asystent
    fun assistantChat(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat", then = then)
    /** Wiadomość użytkownika. */
    @Throws(JSONException::class)
    fun assistantSend(ctx: Context, text: String, surface: String,
                      opponentUserId: String?, matchId: String?, then: (Res) -> Unit) {
        // clientSurface is always android; invocationSurface is whatever the caller passes.
        val b = JSONObject().put("body", text)
            .put("invocationSurface", surface).put("clientSurface", "android")
        // Optional context ids are left out when null rather than sent as JSON null.
        if (opponentUserId != null) b.put("opponentUserId", opponentUserId)
        if (matchId != null) b.put("matchId", matchId)
        // This is the only call in the Api class that asks for the long timeout.
        call(ctx, "/me/assistant-chat/messages", "POST", b, longTimeout = true, then = then)
    }
    // ── Asystent operacyjny: zatwierdź/anuluj propozycję akcji.
    fun assistantOpsConfirm(ctx: Context, proposal: JSONObject, sig: String, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat/ops/confirm", "POST",
            JSONObject().put("proposal", proposal).put("sig", sig), then = then)
    /**
     * Cancel names only the proposal id, while confirm sends back the whole proposal together with
     * its sig.
     */
    fun assistantOpsCancel(ctx: Context, proposalId: String, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat/ops/cancel", "POST",
            JSONObject().put("proposalId", proposalId), then = then)

    /**
     * Read and update share one path; the read is a signed GET.
     */
    fun assistantPreference(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-preference", then = then)
    /**
     * PATCH sends the caller's patch object exactly as given.
     */
    fun assistantPreferenceSet(ctx: Context, patch: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-preference", "PATCH", patch, then = then)
    // ── Głęboka analiza (deep-analysis)
    fun deepAnalysis(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant/deep-analysis", then = then)
    /**
     * Uses PUT with the flag always present, unlike the PATCH used for assistant preferences.
     */
    fun deepAnalysisSet(ctx: Context, enabled: Boolean, then: (Res) -> Unit) =
        call(ctx, "/me/assistant/deep-analysis", "PUT", JSONObject().put("enabled", enabled), then = then)
    // ── Check-in

    /** Zapis check-inu: sen/energia/alkohol + rozgrzanie (brak wartości → JSONObject.NULL). */
    fun checkInSave(ctx: Context, sleep: Int, energy: Int, alcohol: Int, warmedUp: Boolean?, then: (Res) -> Unit) {
        // The three ratings go out as given; nothing here clamps them to a range.
        val b = JSONObject().put("sleep", sleep).put("energy", energy).put("alcohol", alcohol)
        // warmedUp null becomes JSON null, so the key is always present in the body.
        b.put("warmedUp", warmedUp ?: JSONObject.NULL)
        // A signed write, so it clears the memo and later reads wait for it to finish.
        call(ctx, "/me/check-ins", "POST", b, then = then)
    }

    // ── Zużycie planu organizacji
    fun brandPlanUsage(ctx: Context, orgId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/plan-usage", then = then)

    // ── Zużycie planu klubu
    fun clubPlanUsage(ctx: Context, clubId: String, then: (Res) -> Unit) =
        call(ctx, "/clubs/$clubId/plan-usage", then = then)

    // ── „Co się zmieniło”
    fun whatChanged(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/insights/what-changed", then = then)
    /** „nie pokazuj mi tego” — ukrycie wglądu. */
    fun dismissInsight(ctx: Context, insightId: String, then: (Res) -> Unit) =
        call(ctx, "/me/insights/$insightId/dismiss", "POST", JSONObject(), then = then)

    // ── Statystyki engine
    fun engineRecords(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/records?where=$where", then = then)
    /**
     * preset is inserted into the query unencoded.
     */
    fun ratingChange(ctx: Context, userId: String, preset: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating/change?preset=$preset", then = then)

    // ── Mój plan ──
    fun myPlan(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/plan", then = then)

    // ── Historia + statystyki meczu ──
    // Znacznik czasu ISO-8601 zakodowany do użycia w URL.
    internal fun iso(ms: Long): String = URLEncoder.encode(Instant.ofEpochMilli(ms).toString(), "UTF-8")
    // Historia meczów (paginacja page+limit)
    fun history(ctx: Context, page: Int = 1, limit: Int = 20, then: (Res) -> Unit) =
        call(ctx, "/matches/history?page=$page&limit=$limit", then = then)
    // Historia jednego trybu gry, pierwsza strona.
    fun historyMode(ctx: Context, limit: Int, gameMode: String, then: (Res) -> Unit) =
        call(ctx, "/matches/history?page=1&limit=$limit&gameMode=$gameMode", then = then)
    // Statystyki meczu.
    fun matchStats(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/stats", then = then)
    // Finalizacja meczu.
    fun matchFinalize(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/finalize", "POST", JSONObject(), then = then)

    // ── Lobby online ──
    fun onlineLobby(ctx: Context, tab: String, then: (Res) -> Unit) =
        call(ctx, "/online-lobby?tab=$tab", auth = false, then = then)

    // Jedna pozycja lobby online.
    fun onlineLobbyOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/online-lobby/$id", auth = false, then = then)

    // ── Rejestracja na zawody ──
    fun registerForTournament(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/register", "POST", JSONObject(), then = then)

    // ── Samorejestracja z apki ──

    // Ten sam endpoint co registerForTournament.
    fun eventRegisterMe(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/register", "POST", JSONObject(), then = then)

    // Zapisy na zawody w tym samym czasie.
    fun sameTimeRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me/same-time", then = then)

    // Wycofanie własnego zapisu.
    fun cancelRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me", "DELETE", then = then)

    // Akceptacja promocji.
    fun confirmPromotion(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me/confirm-promotion", "POST", JSONObject(), then = then)

    // Link zaproszenia na zawody.
    fun eventInviteLink(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/invite-link", then = then)

    // ── Moje zapisy na turnieje
    fun myTournamentRegistrations(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/tournament-registrations", then = then)
    // Mój zapis na jeden turniej.
    fun myRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me", then = then)
    // ── Katalog turniejów; query doklejane wprost do ścieżki.
    fun tournamentsBrowse(ctx: Context, query: String = "", then: (Res) -> Unit) =
        call(ctx, "/tournaments$query", then = then)


    // ── Lobby graczy
    fun lobbyPlayers(ctx: Context, sort: String = "average", then: (Res) -> Unit) {
        // sort defaults to average and is inserted unencoded.
        call(ctx, "/lobby/players?sort=${sort}", then = then)
    }


    // ── One Shot Game (online): zaproszenia, dostępność, okno przygotowania.
    fun osgInvite(ctx: Context, receiverId: String, startingScore: Int, legsToWin: Int, then: (Res) -> Unit) {
        // doubleOut is always true for invites; there is no parameter to change it.
        val gs = JSONObject().put("startingScore", startingScore).put("legsToWin", legsToWin).put("doubleOut", true)
        // The game setup is nested under gameSetup, beside the receiver id.
        call(ctx, "/osg/invites", "POST", JSONObject().put("receiverId", receiverId).put("gameSetup", gs), then = then)
    }
    /**
     * Read and write of availability share a path; the write uses PATCH.
     */
    fun osgAvailability(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/availability", then = then)
    /**
     * true maps to online_available and false to online_unavailable; no other state can be sent
     * from here.
     */
    fun osgSetAvailability(ctx: Context, available: Boolean, then: (Res) -> Unit) =
        call(ctx, "/osg/availability", "PATCH",
            JSONObject().put("state", if (available) "online_available" else "online_unavailable"), then = then)
    /**
     * Signed GET of the invite overview; rapid polls share one request while it is in flight.
     */
    fun osgInvitesOverview(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/overview", then = then)
    /**
     * Each invite action is a signed write, so actions made in sequence, such as accept then prep
     * continue, reach the server in that order.
     */
    fun osgInviteAccept(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/accept", "POST", JSONObject(), then = then)
    /**
     * Decline sends an empty object body, like accept.
     */
    fun osgInviteDecline(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/decline", "POST", JSONObject(), then = then)
    /**
     * continue, abort and resolve differ only in the last path segment and all send {}.
     */
    fun osgPrepContinue(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/continue", "POST", JSONObject(), then = then)
    fun osgPrepAbort(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/abort", "POST", JSONObject(), then = then)
    fun osgPrepResolve(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/resolve", "POST", JSONObject(), then = then)



    /**
     * Signed GET scoped to one invite id.
     */
    fun osgInviteHeadToHead(ctx: Context, inviteId: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$inviteId/head-to-head", then = then)

    /**
     * Signed GET; after a throw or visit write, this read waits until that write has finished.
     */
    fun matchLiveSnapshot(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/live-snapshot", then = then)

    /**
     * The signal is fixed to none; the body never varies.
     */
    fun matchHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/presence/heartbeat", "POST",
            body = JSONObject().put("signal", "none"), then = then)

    /**
     * The reason code is fixed to player_emergency.
     */
    fun matchAbortEmergency(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/abort/request", "POST",
            body = JSONObject().put("reasonCode", "player_emergency"), then = then)

    /**
     * Sends {} rather than no body.
     */
    fun matchSelfForfeit(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/abort/self-forfeit", "POST",
            body = JSONObject(), then = then)

    /* ── Camera ───────────────────────────────────────────── */

    fun cameraPublishStart(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/publish/start", "POST", JSONObject(), then = then)

    /**
     * SDP text, media id and track name are sent as given, as JSON string values.
     */
    fun cameraPublishTrack(ctx: Context, matchId: String, offerSdp: String, mid: String, trackName: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/publish/track", "POST",
            body = JSONObject().put("offerSdp", offerSdp).put("mid", mid).put("trackName", trackName), then = then)

    /**
     * Subscribe sends {}; renegotiation then posts the answer SDP for the viewer session.
     */
    fun cameraSubscribe(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/subscribe", "POST", JSONObject(), then = then)

    /**
     * viewerSessionId and answerSdp both go in the body; nothing is put in the path besides the
     * match id.
     */
    fun cameraRenegotiate(ctx: Context, matchId: String, viewerSessionId: String, answerSdp: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/subscribe/renegotiate", "POST",
            body = JSONObject().put("viewerSessionId", viewerSessionId).put("answerSdp", answerSdp), then = then)

    /**
     * reason is sent as given.
     */
    fun cameraClose(ctx: Context, matchId: String, reason: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/close", "POST",
            body = JSONObject().put("reason", reason), then = then)

    /* ── Bull-Up API ──────────────────────────────────────── */

    fun bullUpRead(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/bull-up", then = then)

    /**
     * The throw is a signed write, so it is ordered behind earlier throws of the same app.
     */
    fun bullUpThrow(ctx: Context, matchId: String, segment: Int, multiplier: Int, radiusMm: Double, then: (Res) -> Unit) {
        // Radius is clamped to 0..400 mm, then rounded to two decimals: 123.456 gives 123.46 and
        // 512.0 gives 400.0.
        val roundedRadius = Math.round(radiusMm.coerceIn(0.0, 400.0) * 100.0) / 100.0
        // segment and multiplier are sent without checks.
        call(ctx, "/matches/$matchId/bull-up/throw", "POST",
            body = JSONObject()
                .put("segment", segment)
                .put("multiplier", multiplier)
                .put("scoredRadiusMm", roundedRadius), then = then)
    }

    /**
     * PATCH naming the participant slot and its new input mode, both as given.
     */
    fun matchInputMode(ctx: Context, matchId: String, slot: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/input-mode", "PATCH",
            body = JSONObject().put("participantSlot", slot).put("inputMode", mode), then = then)

    /**
     * action becomes the last path segment unencoded.
     */
    fun matchBreak(ctx: Context, matchId: String, action: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/break/$action", "POST", JSONObject(), then = then)

    /* ── Lobby-Chat ────────────────────────────────────────── */

    fun lobbyChat(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/lobby/chat/messages", then = then)

    /**
     * text is sent as given in the body.
     */
    fun lobbyChatSend(ctx: Context, text: String, then: (Res) -> Unit) =
        call(ctx, "/lobby/chat/messages", "POST",
            body = JSONObject().put("text", text), then = then)

    /* ── Challenges ────────────────────────────────────────── */

    fun challenges(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges", then = then)

    /**
     * Take and cancel send {} and differ only in the path segment.
     */
    fun takeChallenge(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges/$id/take", "POST", JSONObject(), then = then)

    /**
     * A signed write, so it clears the memo and later reads of the challenge list wait for it.
     */
    fun cancelChallenge(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges/$id/cancel", "POST", JSONObject(), then = then)

    /**
     * Defaults give an x01 double-out game with doubleIn false and friendsOnly false.
     */
    fun postChallenge(ctx: Context, startingScore: Int, legsToWin: Int,
                      minAverage: Double?, maxAverage: Double?, gameType: String = "x01",
                      doubleIn: Boolean = false, doubleOut: Boolean = true,
                      friendsOnly: Boolean = false, then: (Res) -> Unit) {
        // The flags are always present in the body, true or false.
        val payload = JSONObject()
            .put("gameType", gameType)
            .put("legsToWin", legsToWin)
            .put("doubleIn", doubleIn)
            .put("doubleOut", doubleOut)
            .put("friendsOnly", friendsOnly)
        // Cricket omits startingScore; every other gameType sends it.
        if (gameType != "cricket") {
            payload.put("startingScore", startingScore)
        }
        // Both average bounds are always present, as JSON null when not set.
        payload.put("minAverage", minAverage ?: JSONObject.NULL)
        payload.put("maxAverage", maxAverage ?: JSONObject.NULL)
        call(ctx, "/osg/challenges", "POST", payload, then = then)
    }

    /* ── Freunde & watchlist ───────────────────────────────── */

    fun friends(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/friends", then = then)

    /**
     * Signed GET of incoming friend requests.
     */
    fun friendRequestsIncoming(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/friend-requests/incoming", then = then)

    /**
     * Signed GET of the watchlist; watch and unwatch below change it.
     */
    fun watchlist(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/watchlist", then = then)

    /**
     * Cursor-paged list of favorite players' matches; the page size is fixed.
     */
    fun favoriteMatches(
        ctx: Context,
        section: String,
        player: String?,
        cursor: String?,
        then: (Res) -> Unit,
    ) {
        // section is inserted unencoded, while player and cursor are URL-encoded; limit is always
        // 20.
        val path = buildString {
            append("/me/favorites/players/matches?section=")
            append(section)
            append("&limit=20")
            // A null player or cursor leaves that parameter out.
            player?.let { append("&player=").append(java.net.URLEncoder.encode(it, "UTF-8")) }
            cursor?.let { append("&cursor=").append(java.net.URLEncoder.encode(it, "UTF-8")) }
        }
        call(ctx, path, then = then)
    }

    /**
     * Signed GET of the watch state for one user.
     */
    fun watchState(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch-state", then = then)

    /**
     * watch and unwatch share one path: POST with {} adds, DELETE removes.
     */
    fun watch(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch", "POST", JSONObject(), then = then)

    /**
     * DELETE with no body; still ordered with other writes.
     */
    fun unwatch(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch", "DELETE", then = then)

    /* ── Community-Feed ────────────────────────────────────── */

    fun feed(ctx: Context, limit: Int = 12, cursor: String? = null, then: (Res) -> Unit) {
        // feed=published is fixed; only limit and cursor vary.
        val path = StringBuilder("/me/following-activity?feed=published&limit=").append(limit)
        // A blank cursor counts as none, so the first page is asked for.
        if (!cursor.isNullOrBlank()) {
            // Uri.encode, unlike URLEncoder used elsewhere, encodes a space as %20 rather than +.
            path.append("&cursor=").append(Uri.encode(cursor))
        }
        call(ctx, path.toString(), then = then)
    }

    /**
     * like and unlike share one path: POST with {} and DELETE.
     */
    fun like(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/like", "POST", JSONObject(), then = then)

    /**
     * DELETE with no body.
     */
    fun unlike(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/like", "DELETE", then = then)

    /**
     * Defaults ask for page 1 with 20 comments.
     */
    fun comments(ctx: Context, traceId: String, page: Int = 1, limit: Int = 20,
                 then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/comments?page=$page&limit=$limit", then = then)

    /**
     * body is the comment text; parentId is optional.
     */
    fun postComment(ctx: Context, traceId: String, body: String, parentId: String? = null,
                    then: (Res) -> Unit) {
        val payload = JSONObject().put("body", body)
        // parentId is added only when given.
        if (parentId != null) payload.put("parentId", parentId)
        call(ctx, "/traces/$traceId/comments", "POST", payload, then = then)
    }

    /**
     * Addresses the comment under its trace.
     */
    fun deleteComment(ctx: Context, traceId: String, commentId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/comments/$commentId", "DELETE", then = then)

    /**
     * message is sent as given.
     */
    fun reportTrace(ctx: Context, traceId: String, message: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/report", "POST",
            body = JSONObject().put("message", message), then = then)

    /**
     * POST and the GET in blockedUsers share one path.
     */
    fun blockUser(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/me/personal-communication-blocks", "POST",
            body = JSONObject().put("blockedUserId", userId), then = then)

    /**
     * Signed GET; after a block, it waits for that write to finish.
     */
    fun blockedUsers(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/personal-communication-blocks", then = then)

    /**
     * DELETE with no body.
     */
    fun deleteTrace(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId", "DELETE", then = then)

    /* ── Repost-Loeschung ──────────────────────────────────── */

    fun deleteRepost(ctx: Context, repostId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$repostId/repost", "DELETE", then = then)

    /* ── Marken/Veranstalter-Portal ────────────────────────── */

    fun myOrganizations(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/organizations/mine", then = then)

    /**
     * Signed GET of the caller's upcoming registered tournaments.
     */
    fun myTournaments(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/registered-upcoming-tournaments", then = then)

    /**
     * The brand body is sent exactly as the caller built it.
     */
    fun createBrand(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/organizations", "POST", body, then = then)


    // Создать турнир.
    fun createTournament(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments", "POST", body, then = then)

    // ── Оргструктура (бренды) ─────────────────────────────

    // Публичный каталог брендов.
    fun brandDirectory(ctx: Context, limit: Int = 24, then: (Res) -> Unit) {
        // limit defaults to 24.
        call(ctx, "/organizations/public-directory?limit=$limit", then = then)
    }

    // Состояние подписки текущего пользователя на бренд.
    fun brandFollowState(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Read, follow and unfollow share the favorite path.
        call(ctx, "/organizations/$orgId/favorite", then = then)
    }

    // Подписаться на бренд.
    fun brandFollow(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Follow sends {}, unfollow sends DELETE with no body.
        call(ctx, "/organizations/$orgId/favorite", "POST", body = JSONObject(), then = then)
    }

    // Отписаться от бренда.
    fun brandUnfollow(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // DELETE with no body.
        call(ctx, "/organizations/$orgId/favorite", "DELETE", then = then)
    }

    // Публичный лендинг бренда.
    fun brandPublic(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Unsigned GET: no token is sent and each call makes its own request, with no joining or
        // ETag.
        call(ctx, "/organizations/$orgId/public", auth = false, then = then)
    }

    // Роль текущего пользователя в бренде.
    fun brandRole(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Signed GET, since the role depends on who is signed in.
        call(ctx, "/organizations/$orgId/viewer-role", then = then)
    }

    // Турниры бренда для вкладки «Турниры» лендинга.
    fun brandTournaments(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Unsigned, like the other public brand reads.
        call(ctx, "/organizations/$orgId/public/tournaments", auth = false, then = then)
    }

    // Архив чемпионов бренда.
    fun brandChampions(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Unsigned; every call makes a fresh request.
        call(ctx, "/organizations/$orgId/public/champions-archive", auth = false, then = then)
    }

    // Рейтинг игроков бренда: пагинация через offset, q передаётся только если не пуст.
    fun brandRanking(ctx: Context, orgId: String, q: String, offset: Int, limit: Int,
                     then: (Res) -> Unit) {
        // Example: limit 20, offset 0 and q " ace " give ?limit=20&q=ace; offset 40 adds
        // &offset=40 before q.
        val qs = buildString {
            append("?limit=$limit")
            if (offset > 0) append("&offset=$offset")
            if (q.isNotBlank()) append("&q=" + URLEncoder.encode(q.trim(), "UTF-8"))
        }
        // The query string is appended to the ranking path as built.
        call(ctx, "/organizations/$orgId/players/ranking$qs", then = then)
    }

    // Игроки бренда.
    fun brandPlayers(ctx: Context, orgId: String, limit: Int = 24, then: (Res) -> Unit) {
        // Unsigned, unlike brandRanking.
        call(ctx, "/organizations/$orgId/players?limit=$limit", auth = false, then = then)
    }

    // Финансы организации. Пустые from/to/leagueId не передаются; tz — часовой пояс устройства.
    fun brandFinance(ctx: Context, orgId: String, from: String?, to: String?,
                     leagueId: String?, then: (Res) -> Unit) {
        // The local add writes ? before the first kept pair and & before every later one.
        val sb = StringBuilder()
        fun add(k: String, v: String?) {
            // Null or blank values are skipped; kept values are URL-encoded.
            if (!v.isNullOrBlank())
                sb.append(if (sb.isEmpty()) "?" else "&").append(k).append("=")
                    .append(URLEncoder.encode(v, "UTF-8"))
        }
        // Example: from null, to "x" and leagueId null with zone UTC give ?to=x&tz=UTC.
        add("from", from); add("to", to); add("leagueId", leagueId)
        // tz is added last from the device's default zone id, encoded, so a slash in the id
        // becomes %2F.
        add("tz", TimeZone.getDefault().id)
        call(ctx, "/organizations/$orgId/finance$sb", then = then)
    }

    // Выгрузка заявок турнира.
    fun rosterExport(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/registrations/export", then = then)

    // Заявки на верификацию организации в статусе pending.
    fun brandVerifications(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Fixed to the pending status.
        call(ctx, "/organizations/$orgId/verification/inbox?status=pending", then = then)
    }

    // Инбокс верификаций организации по произвольному статусу.
    fun brandVerificationsBy(ctx: Context, orgId: String, status: String,
                             then: (Res) -> Unit) {
        // status is inserted unencoded.
        call(ctx, "/organizations/$orgId/verification/inbox?status=$status", then = then)
    }

    // Одобрить запрос на верификацию.
    fun verificationApprove(ctx: Context, requestId: String, then: (Res) -> Unit) =
        call(ctx, "/verification-requests/$requestId/approve", "POST", body = JSONObject(),
            then = then)

    // Вернуть запрос на верификацию на доработку.
    fun verificationReopen(ctx: Context, requestId: String, then: (Res) -> Unit) =
        call(ctx, "/verification-requests/$requestId/reopen", "POST", body = JSONObject(),
            then = then)

    // Журнал верификаций организации; userId — необязательный фильтр.
    fun verificationJournal(ctx: Context, orgId: String, userId: String?,
                            then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/verification/journal" +
            if (userId.isNullOrBlank()) "" else "?userId=$userId", then = then)

    // Отозвать верификацию; причина передаётся, только если не пуста.
    fun verificationRevoke(ctx: Context, requestId: String, reason: String?,
                           then: (Res) -> Unit) = call(
        ctx, "/verification-requests/$requestId/revoke", "POST",
        body = JSONObject().apply { if (!reason.isNullOrBlank()) put("reason", reason.trim()) },
        then = then)

    // Отклонить запрос на верификацию; причина передаётся, только если не пуста.
    fun verificationReject(ctx: Context, requestId: String, reason: String?,
                           then: (Res) -> Unit) = call(
        ctx, "/verification-requests/$requestId/reject", "POST",
        body = JSONObject().apply { if (!reason.isNullOrBlank()) put("reason", reason.trim()) },
        then = then)

    // ── Лиги бренда ──

    // Список лиг бренда.
    fun brandLeagues(ctx: Context, orgId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards", auth = false, then = then)

    // Турниры, привязанные к лиге.
    fun leagueLinks(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/tournaments", auth = false,
            then = then)

    // Привязать турнир к лиге. pointsRules передаётся, только если задан.
    fun leagueLinkTournament(ctx: Context, orgId: String, leagueId: String, tournamentId: String,
                             pointsRules: JSONArray? = null, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/tournaments", "POST",
            body = JSONObject().apply {
                // tournamentId is always sent; pointsRules only when not null.
                put("tournamentId", tournamentId)
                if (pointsRules != null) put("pointsRules", pointsRules)
            }, then = then)

    // Дефолты создания события лиги; maxPlayers передаётся, только если задан.
    fun leagueEventDefaults(ctx: Context, orgId: String, leagueId: String,
                            maxPlayers: Int? = null, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/event-defaults" +
            if (maxPlayers == null) "" else "?maxPlayers=$maxPlayers", then = then)

    // Настройки лиги.
    fun leagueSettings(ctx: Context, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/settings", then = then)

    // Сохранить настройки лиги.
    fun leagueSettingsSave(ctx: Context, leagueId: String, body: JSONObject,
                           then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/settings", "PATCH", body, then = then)

    // Логотип лиги: JPEG отправляется multipart-запросом в фоновом потоке.
    fun leagueLogoUpload(ctx: Context, leagueId: String, bytes: ByteArray, then: (Res) -> Unit) {
        // Same direct upload as the avatar: outside call, so no write ordering or memo clearing.
        val url = base(ctx) + "/leagues/$leagueId/logo"
        val token = Config.token(ctx)
        Thread {
            // Multipart with no extra fields; the file goes in the logo field as logo.jpg.
            deliver(Http.uploadMultipart(url, token, emptyMap(), "logo", "logo.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    // Включить или выключить лигу.
    fun leagueSetActive(ctx: Context, orgId: String, leagueId: String, active: Boolean, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/" + if (active) "activate" else "deactivate", "POST", body = JSONObject(), then = then)

    /**
     * DELETE with no body on the league itself.
     */
    fun leagueDelete(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId", "DELETE", then = then)

    /**
     * Unsigned GET of the rules.
     */
    fun leagueRules(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/rules", auth = false, then = then)

    // ── Сезоны ──

    fun seasonOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id", auth = false, then = then)

    // Участники сезона (до 200).
    fun seasonParticipants(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/participants?limit=200", auth = false, then = then)

    /**
     * Unsigned GET; every call makes its own request.
     */
    fun seasonStandings(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/standings", auth = false, then = then)

    // Матчи сезона, сгруппированные (до 200).
    fun seasonMatches(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches?grouped=true&limit=200", auth = false, then = then)

    /**
     * Unsigned, like the other season reads.
     */
    fun seasonGroups(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/groups", auth = false, then = then)

    /**
     * Unsigned; no session is needed for the podium.
     */
    fun seasonPodium(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/podium", auth = false, then = then)

    /**
     * Registrations are read signed, unlike the surrounding season reads.
     */
    fun seasonRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations", then = then)

    // Сгенерировать расписание сезона; version — текущая версия сезона.
    fun seasonGenerateSchedule(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/generate-schedule", "POST", JSONObject().put("version", version),
            then = then)

    /**
     * start carries the same version field as schedule generation.
     */
    fun seasonStart(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/start", "POST", JSONObject().put("version", version), then = then)

    /**
     * finish also carries the version.
     */
    fun seasonFinish(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/finish", "POST", JSONObject().put("version", version), then = then)


// Request methods for seasons, league cycles, tournaments, registrations, groups and participants.

    // Liga-Admin: Spielergebnis, Forfeit, Absage und Registrierungen einer Saison.
    fun seasonMatchResult(ctx: Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/result", method = "PATCH", body = body, then = then)
    /**
     * Forfeit takes the caller's body as is, like the result PATCH.
     */
    fun seasonMatchForfeit(ctx: Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/forfeit", method = "PATCH", body = body, then = then)
    /**
     * Cancel sends PATCH with an empty object body.
     */
    fun seasonMatchCancel(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/cancel", method = "PATCH", body = JSONObject(), then = then)
    /**
     * The registration is addressed by user id, with the new status and the version.
     */
    fun seasonMoveRegistration(ctx: Context, id: String, userId: String, status: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/user/$userId", method = "PATCH",
            body = org.json.JSONObject().put("status", status).put("version", version), then = then)
    /**
     * A DELETE that still carries a JSON body with the version.
     */
    fun seasonDropRegistration(ctx: Context, id: String, userId: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/user/$userId", method = "DELETE",
            body = org.json.JSONObject().put("version", version), then = then)

    // Liga-Teilnehmer aufnehmen / entfernen (mit Version, OCC).
    fun seasonEnroll(ctx: Context, id: String, userId: String, divisionId: String?,
                     version: Int, then: (Res) -> Unit) {
        // divisionId is added only when given.
        val body = org.json.JSONObject().put("userId", userId).put("version", version)
        if (divisionId != null) body.put("divisionId", divisionId)
        call(ctx, "/seasons/$id/participants", method = "POST", body = body, then = then)
    }
    /**
     * Unenroll addresses the participant id and, like enroll, sends the version.
     */
    fun seasonUnenroll(ctx: Context, id: String, participantId: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/participants/$participantId", method = "DELETE",
            body = org.json.JSONObject().put("version", version), then = then)

    // Ligaschicht: eine Liga über viele Saisons.
    // Zyklen einer Liga.
    fun leagueCycles(ctx: Context, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/cycles", cacheable = false, then = then)
    // Saisonübergreifende Tabelle eines Zyklus.
    fun cycleStandings(ctx: Context, cycleId: String, then: (Res) -> Unit) =
        call(ctx, "/league-cycles/$cycleId/standings", cacheable = false, then = then)
    // Spielhistorie eines Zyklus.
    fun cycleEvents(ctx: Context, cycleId: String, then: (Res) -> Unit) =
        call(ctx, "/league-cycles/$cycleId/events", cacheable = false, then = then)

    // Liga-Admin: Neuen Zyklus anlegen, Division hinzufügen + Mitgliedschaft.
    fun createCycle(ctx: Context, leagueId: String, name: String, structure: String,
                    then: (Res) -> Unit) {
        // name and structure are sent as given.
        val body = org.json.JSONObject().put("name", name).put("structure", structure)
        call(ctx, "/leagues/$leagueId/cycles", method = "POST", body = body, then = then)
    }
    /**
     * order is sent as given.
     */
    fun cycleAddDivision(ctx: Context, cycleId: String, name: String, order: Int,
                         then: (Res) -> Unit) {
        // The body holds only name and order.
        val body = org.json.JSONObject().put("name", name).put("order", order)
        call(ctx, "/league-cycles/$cycleId/divisions", method = "POST", body = body, then = then)
    }
    // Mitgliedschaft: userId → divisionId setzen.
    fun cycleSetMember(ctx: Context, cycleId: String, userId: String, divisionId: String,
                       then: (Res) -> Unit) {
        // Both ids go in the body; the cycle is in the path.
        val body = org.json.JSONObject().put("userId", userId).put("divisionId", divisionId)
        call(ctx, "/league-cycles/$cycleId/members", method = "POST", body = body, then = then)
    }
    // Saison dem Zyklus zuordnen.
    fun cycleAddSeason(ctx: Context, cycleId: String, seasonId: String, then: (Res) -> Unit) {
        // Links one season id to the cycle.
        val body = org.json.JSONObject().put("seasonId", seasonId)
        call(ctx, "/league-cycles/$cycleId/seasons", method = "POST", body = body, then = then)
    }
    // Nächsten Zyklus starten: schließt `cycleId`, der neue Zyklus heißt `nextName`.
    fun cycleClose(ctx: Context, cycleId: String, nextName: String, then: (Res) -> Unit) {
        val body = org.json.JSONObject().put("nextName", nextName)
        call(ctx, "/league-cycles/$cycleId/close", method = "POST", body = body, then = then)
    }

    /**
     * cacheable = false, like the cycle reads: no If-None-Match is sent, so each poll downloads
     * the full body.
     */
    fun seasonDivisions(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/divisions", cacheable = false, then = then)

    // Liga-Admin: Division anlegen / droppen.
    fun seasonAddDivision(ctx: Context, id: String, name: String, order: Int,
                          version: Int, then: (Res) -> Unit) {
        // New divisions start with zero promotion and relegation spots; there is no parameter for
        // them here.
        val body = org.json.JSONObject().put("name", name).put("order", order)
            .put("promotionSpots", 0).put("relegationSpots", 0).put("version", version)
        call(ctx, "/seasons/$id/divisions", method = "POST", body = body, then = then)
    }
    fun seasonDropDivision(ctx: Context, id: String, divisionId: String,
                           version: Int, then: (Res) -> Unit) {
        // DELETE /seasons/:id/divisions/:divisionId, Body {version}.
        val body = org.json.JSONObject().put("version", version)
        // A DELETE that carries the version in its JSON body.
        call(ctx, "/seasons/$id/divisions/$divisionId", method = "DELETE",
            body = body, then = then)
    }
    // Self-Service-Anmeldung zu einer Liga-Saison: eigener Status und Anmeldung.
    fun seasonMyRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/me", then = then)

    /**
     * With no userId the body is empty; with one, the id is added.
     */
    fun seasonRegister(ctx: Context, id: String, userId: String?, then: (Res) -> Unit) {
        val body = org.json.JSONObject()
        if (userId != null) body.put("userId", userId)
        call(ctx, "/seasons/$id/register", method = "POST", body = body, then = then)
    }

    // ── Turnier-Kreis ──────────────────────────────────────────────────────────
    // Einzel-Turnier laden.
    fun tournamentOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id", then = then)

    // Turnier-Teilnehmerliste.
    fun tournamentParticipants(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants", then = then)

    // Setzt die Ankündigung des Event-Detail.
    fun eventAnnouncement(ctx: Context, id: String, body: org.json.JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/announcement", method = "PATCH", body = body, then = then)
    // Anmeldeeinstellungen des Events.
    fun eventRegistrationSettings(ctx: Context, id: String, body: org.json.JSONObject,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registration-settings", method = "PATCH", body = body,
            then = then)
    // Gruppen-Einstellungen der Offline-Liga.
    fun eventGroupSettings(ctx: Context, id: String, body: org.json.JSONObject,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/group-settings", method = "POST".let { "PATCH" }, body = body,
            then = then)

    // Einzel-Teilnehmer direkt anlegen; lateEntry markiert einen Späteinstieg.
    fun eventAddParticipant(ctx: Context, id: String, userId: String,
                            lateEntry: Boolean = false, then: (Res) -> Unit) {
        // userId is always sent.
        val b = org.json.JSONObject().put("userId", userId)
        // lateEntry is sent only as true; false leaves the key out.
        if (lateEntry) b.put("lateEntry", true)
        call(ctx, "/tournaments/$id/participants", method = "POST", body = b, then = then)
    }
    // KO-Grid: Slot eines Spiels setzen; die Felder aus pick werden übernommen.
    fun bracketSetSlot(ctx: Context, id: String, matchId: String, side: Int,
                       pick: org.json.JSONObject, force: Boolean, then: (Res) -> Unit) {
        // matchId and side go in first, then every key of pick is copied over them, so pick can
        // replace either.
        val b = org.json.JSONObject().put("matchId", matchId).put("side", side)
        val it = pick.keys()
        // keys() yields only present keys, so each get finds its value.
        while (it.hasNext()) { val k = it.next(); b.put(k, pick.get(k)) }
        // force is sent only as true.
        if (force) b.put("force", true)
        call(ctx, "/tournaments/$id/bracket/set-slot", method = "POST", body = b, then = then)
    }
    // Schnelltest-Turnier anlegen.
    fun createQuickTournament(ctx: Context, body: org.json.JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/quick", method = "POST", body = body, then = then)
    // Lobby zum "Spieler hinzufügen" auflisten.
    fun lobbyUsers(ctx: Context, then: (Res) -> Unit) = call(ctx, "/lobby/users", then = then)
    // Admin: vorhandenen Benutzer zum Event anmelden.
    fun eventRegisterUser(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "POST",
            body = org.json.JSONObject(), then = then)
    // Admin: Anmeldeliste lesen.
    fun eventRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations", then = then)
    // Öffentliche Anmeldeliste.
    fun eventRegistrationsPublic(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/public", then = then)
    // Admin: Status einer Anmeldung ändern.
    fun eventMoveRegistration(ctx: Context, id: String, userId: String, status: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "PATCH",
            body = org.json.JSONObject().put("status", status), then = then)
    // Admin: Anmeldung entfernen.
    fun eventCancelRegistration(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "DELETE", then = then)
    // Admin: Gruppen-Operationen.
    fun groupAddParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants", method = "POST",
            body = org.json.JSONObject().put("participantId", participantId), then = then)
    // Admin: Spieler aus der Gruppe entfernen.
    fun groupRemoveParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants/$participantId/remove",
            method = "POST", body = org.json.JSONObject(), then = then)
    /**
     * The target group goes in the body; source group and participant are in the path.
     */
    fun groupMoveParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        toGroupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants/$participantId/move",
            method = "POST", body = org.json.JSONObject().put("toGroupId", toGroupId), then = then)
    /**
     * Deletion uses POST with {} on a delete path.
     */
    fun groupDelete(ctx: Context, id: String, groupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/delete", method = "POST",
            body = org.json.JSONObject(), then = then)
    // Admin: Teilnehmer aus dem Turnier zurückziehen.
    fun participantWithdraw(ctx: Context, id: String, participantId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants/$participantId/withdraw", method = "POST",
            body = org.json.JSONObject(), then = then)

    /**
     * Signed GET of the entry fees.
     */
    fun entryFees(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/entry-fees", then = then)
    }

    /**
     * PATCH with the paid flag always present.
     */
    fun markPaid(ctx: Context, id: String, participantId: String, paid: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/participants/$participantId/paid", "PATCH", JSONObject().put("paid", paid), then = then)
    }

    /**
     * Signed GET; after a check-in write, this read waits for it.
     */
    fun attendance(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/attendance", then = then)
    }

    /**
     * status is always sent.
     */
    fun checkIn(ctx: Context, id: String, status: String, etaIso: String?, then: (Res) -> Unit) {
        val b = JSONObject().put("status", status)
        // etaAt is present only when an ETA string is given; it is passed on as is.
        if (etaIso != null) b.put("etaAt", etaIso)
        call(ctx, "/tournaments/$id/attendance", "POST", b, then = then)
    }
    /**
     * The registration is addressed by user id.
     */
    fun markNoShow(ctx: Context, id: String, userId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/registrations/$userId/no-show", "POST", JSONObject(), then = then)
    }
    /**
     * Sends {}.
     */
    fun announceEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/announce", "POST", JSONObject(), then = then)
    }

    /**
     * Read of the pairs board; writes below change it.
     */
    fun pairsBoard(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs", then = then)
    }

    /**
     * Both user ids go in the body.
     */
    fun pairsMake(ctx: Context, id: String, a: String, b: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs", "POST",
            JSONObject().put("aUserId", a).put("bUserId", b), then = then)
    }

    /**
     * Splitting addresses the pair by its invite id.
     */
    fun pairsSplit(ctx: Context, id: String, inviteId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/$inviteId", "DELETE", then = then)
    }

    /**
     * sitOutUserId is always present, as JSON null when sitOut is null.
     */
    fun pairsFill(ctx: Context, id: String, mode: String, reshuffle: Boolean, sitOut: String?, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/fill", "POST",
            JSONObject().put("mode", mode).put("reshuffle", reshuffle)
                .put("sitOutUserId", sitOut ?: JSONObject.NULL),
            then = then)
    }

    /**
     * Undo names the batch to reverse.
     */
    fun pairsUndo(ctx: Context, id: String, batchId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/undo", "POST", JSONObject().put("batchId", batchId), then = then)
    }

    /**
     * locked is always present, true or false.
     */
    fun pairsLock(ctx: Context, id: String, inviteId: String, locked: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/$inviteId/lock", "POST", JSONObject().put("locked", locked), then = then)
    }

    // Paar-Einladung
    fun pairInvite(ctx: Context, id: String, toUserId: String, then: (Res) -> Unit) {
        // Invites one user by id.
        call(ctx, "/tournaments/$id/pair-invites", "POST", JSONObject().put("toUserId", toUserId), then = then)
    }

    /**
     * action is sent as given in the body.
     */
    fun pairInviteRespond(ctx: Context, id: String, inviteId: String, action: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pair-invites/$inviteId/respond", "POST", JSONObject().put("action", action), then = then)
    }

    // Veranstaltung absagen / löschen
    fun cancelEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/cancel", "POST", JSONObject(), then = then)
    }

    /**
     * DELETE with no body.
     */
    fun deleteEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id", "DELETE", then = then)
    }

    /**
     * The body is sent as given.
     */
    fun groupSettings(ctx: Context, id: String, groupId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/groups/$groupId/settings", "PATCH", body, then = then)
    }

    /**
     * boardNumber is sent as an integer; matchAssignBoard posts a boardId to the same path.
     */
    fun matchAssignBoardNumber(ctx: Context, id: String, matchId: String, boardNumber: Int, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/assign-board", "POST",
            JSONObject().put("boardNumber", boardNumber), then = then)
    }
    /**
     * Sends {}.
     */
    fun matchUnassignBoard(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/unassign-board", "POST", JSONObject(), then = then)
    }

    // ── Push-Token-Registrierung ────────────────────────────────────────────────
    /** Registriert ein Push-Token (Plattform „android“); Gerätename und App-Version nur, wenn nicht leer. */
    fun pushTokenRegister(ctx: Context, token: String, deviceName: String?, appVersion: String?, then: (Res) -> Unit) {
        // platform is fixed to android; a blank device name or app version is left out.
        val b = JSONObject().put("token", token).put("platform", "android")
        if (!deviceName.isNullOrBlank()) b.put("deviceName", deviceName)
        if (!appVersion.isNullOrBlank()) b.put("appVersion", appVersion)
        call(ctx, "/me/push-tokens", "POST", b, then = then)
    }

    /** Entfernt ein Push-Token. */
    fun pushTokenRemove(ctx: Context, token: String, then: (Res) -> Unit) {
        // A DELETE with a JSON body naming the token.
        call(ctx, "/me/push-tokens", "DELETE", JSONObject().put("token", token), then = then)
    }

    // ── Lucky-Loser ─────────────────────────────────────────────────────────────
    fun luckyLoser(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET of the lucky-loser state.
        call(ctx, "/tournaments/$id/lucky-loser", then = then)
    }
    /** Lucky-Loser-Aktion [action], gesendet mit leerem Body. */
    fun luckyLoserAction(ctx: Context, id: String, action: String, then: (Res) -> Unit) {
        // action becomes the last path segment unencoded.
        call(ctx, "/tournaments/$id/lucky-loser/$action", "POST", JSONObject(), then = then)
    }
    /** Aktiviert Lucky-Loser und kündigt direkt an. */
    fun luckyLoserEnableAndAnnounce(ctx: Context, id: String, then: (Res) -> Unit) {
        // announce is always true here.
        call(ctx, "/tournaments/$id/lucky-loser/enable", "POST", JSONObject().put("announce", true), then = then)
    }
    /** Eigene Lucky-Loser-Aktion [action], ab [no] > 1 an Lucky-Loser [no]; [advance] wird nur mitgesendet, wenn gesetzt. */
    fun luckyLoserMine(ctx: Context, id: String, action: String, no: Int = 1, advance: Boolean = false, then: (Res) -> Unit) {
        // Lucky loser 1 uses the plain path; from 2 up luckyLoserPath builds the numbered one.
        // Values of 0 or below also take the plain path.
        val path = if (no > 1) luckyLoserPath(id, no, action) else "/tournaments/$id/lucky-loser/$action"
        // advance is sent only as true, so the body may be {}.
        val body = JSONObject(); if (advance) body.put("advance", true)
        call(ctx, path, "POST", body, then = then)
    }
    /** Startgeld melden: feeMinor=null → ohne Startgeld, sonst Betrag (+ optional Junior). */
    fun luckyLoserFee(ctx: Context, id: String, feeMinor: Int?, juniorFeeMinor: Int?, no: Int = 1, then: (Res) -> Unit) {
        // A null fee sends only enabled false; with a fee, juniorFeeMinor is always present, as
        // JSON null when not given.
        val body = if (feeMinor == null) JSONObject().put("enabled", false)
            else JSONObject().put("enabled", true).put("feeMinor", feeMinor)
                .put("juniorFeeMinor", juniorFeeMinor ?: JSONObject.NULL)
        // This path goes through luckyLoserPath for every no, including 1, unlike luckyLoserMine.
        call(ctx, luckyLoserPath(id, no, "fee"), "POST", body, then = then)
    }
    /** Setzt den Bezahlstatus einer gemeldeten Person (Lucky-Loser [no]). */
    fun luckyLoserPaid(ctx: Context, id: String, participantId: String, paid: Boolean, no: Int = 1, then: (Res) -> Unit) {
        // participantId and paid are both always sent.
        call(ctx, luckyLoserPath(id, no, "admin/paid"), "POST", JSONObject().put("participantId", participantId).put("paid", paid), then = then)
    }
    /** Admin-Aktion [action] für eine Registrierung (Lucky-Loser [no]).
     *  [confirmBusy] wird nur mitgesendet, wenn gesetzt. */
    fun luckyLoserAdmin(ctx: Context, id: String, action: String, participantId: String, no: Int = 1,
                        confirmBusy: Boolean = false, then: (Res) -> Unit) {
        // Same numbering rule as luckyLoserMine, applied to admin/action.
        val path = if (no > 1) luckyLoserPath(id, no, "admin/$action") else "/tournaments/$id/lucky-loser/admin/$action"
        val body = JSONObject().put("participantId", participantId)
        // confirmBusy only as true.
        if (confirmBusy) body.put("confirmBusy", true)
        call(ctx, path, "POST", body, then = then)
    }
    /** Person nachmelden; [body] wird unverändert gesendet, [no] → Lucky-Loser N. */
    fun luckyLoserAddOutsider(ctx: Context, id: String, body: JSONObject, no: Int = 1, then: (Res) -> Unit) {
        // body is sent unchanged.
        call(ctx, luckyLoserPath(id, no, "admin/add"), "POST", body, then = then)
    }
    /** Format der Lucky-Loser-Phase [no]: [rounds] plus alle Felder aus [extra]. */
    fun luckyLoserFormats(ctx: Context, id: String, rounds: JSONObject, no: Int = 1,
                          extra: JSONObject? = null, then: (Res) -> Unit) {
        // rounds goes in first; keys from extra are copied after it, so an extra rounds key
        // replaces it.
        val body = JSONObject().put("rounds", rounds)
        extra?.keys()?.forEach { k -> body.put(k, extra[k]) }
        // Uses PUT.
        call(ctx, luckyLoserPath(id, no, "formats"), "PUT", body, then = then)
    }
    /** Setzt die Lucky-Loser-Art [kind]. */
    fun luckyLoserKind(ctx: Context, id: String, kind: String, no: Int = 1, then: (Res) -> Unit) {
        // Same plain-or-numbered rule as luckyLoserMine.
        call(ctx, if (no > 1) luckyLoserPath(id, no, "kind") else "/tournaments/$id/lucky-loser/kind",
            "POST", JSONObject().put("kind", kind), then = then)
    }
    /** Lädt die Stage-Formate der Offline-Liga. */
    fun stageFormats(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET of the stage formats.
        call(ctx, "/tournaments/$id/offline-league/stage-formats", then = then)
    }

    fun patchStageFormats(ctx: Context, id: String, stageFormats: JSONObject?, thirdPlaceMatch: Boolean?, extra: JSONObject?, then: (Res) -> Unit) {
        // With all three arguments null the PATCH carries an empty object.
        val body = JSONObject()
        if (stageFormats != null) body.put("stageFormats", stageFormats)
        if (thirdPlaceMatch != null) body.put("thirdPlaceMatch", thirdPlaceMatch)
        // Any extra keys are merged into the same body
        extra?.keys()?.forEach { k -> body.put(k, extra.get(k)) }
        // Same format path as eventFormatPatch, offlineFormat and offlineSets, each of which sends
        // only its own fields.
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", body, then = then)
    }

    fun organizerAttention(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/tournaments/$id/organizer-attention", then = then)
    }

    fun meOrganizer(ctx: Context, then: (Res) -> Unit) {
        // Signed GET of the caller's organizer view.
        call(ctx, "/me/organizer", then = then)
    }

    // The first lucky-loser bracket uses the plain path, later ones a numbered path
    fun luckyLoserRound1(ctx: Context, id: String, round1: String, no: Int = 1, then: (Res) -> Unit) {
        val base = "/tournaments/$id/lucky-loser/round1"
        // round1 is sent as a string value.
        call(ctx, if (no > 1) luckyLoserPath(id, no, "round1") else base,
            "POST", JSONObject().put("round1", round1), then = then)
    }

    fun luckyLoserStart(
        ctx: Context,
        id: String,
        legsToWin: Int?,
        thirdPlace: Boolean,
        no: Int = 1,
        then: (Res) -> Unit,
    ) {
        val base = "/tournaments/$id/lucky-loser/start"
        // Same plain-or-numbered path rule as the other lucky-loser calls.
        val url = if (no > 1) luckyLoserPath(id, no, "start") else base
        // thirdPlace is always present; legsToWin only when not null.
        call(ctx, url, "POST", JSONObject().put("thirdPlace", thirdPlace).apply {
            legsToWin?.let { put("legsToWin", it) }
        }, then = then)
    }

    /**
     * The plural path lists the tournament's lucky-loser brackets.
     */
    fun luckyLosers(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers", then = then)

    /**
     * Creating sends {}.
     */
    fun luckyLoserCreate(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers", "POST", JSONObject(), then = then)

    /**
     * Deletion uses POST with the bracket number in the path.
     */
    fun luckyLoserDelete(ctx: Context, id: String, no: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers/$no/delete", "POST", JSONObject(), then = then)

    /**
     * view is inserted unencoded.
     */
    fun tournamentProtocol(ctx: Context, id: String, view: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/protocol?view=$view", then = then)

    /**
     * PATCH of only groupPointsWin on the shared format path.
     */
    fun eventGroupPointsWin(ctx: Context, id: String, points: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("groupPointsWin", points), then = then)

    /**
     * body is sent unchanged.
     */
    fun eventFormatPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", body, then = then)

    /**
     * Same direct upload pattern as the league logo, outside call.
     */
    fun eventBannerUpload(ctx: Context, id: String, bytes: ByteArray, then: (Res) -> Unit) {
        val url = base(ctx) + "/tournaments/$id/banner"
        val token = Config.token(ctx)
        Thread {
            // The file goes in the banner field as banner.jpg.
            deliver(Http.uploadMultipart(url, token, emptyMap(), "banner", "banner.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    /**
     * PATCH of only the format field.
     */
    fun offlineFormat(ctx: Context, id: String, format: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("format", format), then = then)

    /**
     * PATCH of only setsToWin.
     */
    fun offlineSets(ctx: Context, id: String, setsToWin: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("setsToWin", setsToWin), then = then)

    /**
     * Signed GET of the groups.
     */
    fun tournamentGroups(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups", then = then)

    /**
     * One group's standings.
     */
    fun groupStandings(ctx: Context, id: String, groupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/standings", then = then)

    /**
     * groupStandingsBatchPath builds the whole path, query included, from the id and optional
     * group ids.
     */
    fun groupStandingsAll(ctx: Context, id: String, groupIds: Collection<String>? = null, then: (Res) -> Unit) =
        call(ctx, groupStandingsBatchPath(id, groupIds), then = then)

    /**
     * Signed GET of the matches.
     */
    fun tournamentMatches(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches", then = then)

    /**
     * Example: matchId m and lite true give ?matchId=m&lite=1; neither gives no query at all.
     */
    fun tournamentLiveSnapshot(ctx: Context, id: String, matchId: String? = null, lite: Boolean = false, then: (Res) -> Unit) {
        // matchId is inserted unencoded.
        val params = listOfNotNull(
            matchId?.let { "matchId=$it" },
            if (lite) "lite=1" else null,
        )
        val qs = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        call(ctx, "/tournaments/$id/live-snapshot$qs", then = then)
    }

    /**
     * Signed GET of one match's center.
     */
    fun matchCenter(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/center", then = then)

    /**
     * PUT of the chosen side.
     */
    fun matchWinVote(ctx: Context, id: String, matchId: String, side: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/win-vote", "PUT", JSONObject().put("side", side), then = then)

    /**
     * Signed GET.
     */
    fun matchHeadToHead(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/head-to-head", then = then)

    /**
     * Signed GET of the watch link.
     */
    fun tournamentWatchLink(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/watch-link", then = then)

    fun matchSetStartingPlayer(ctx: Context, matchId: String, participantId: String, then: (Res) -> Unit) {
        // participantId doubles as bullOffWinnerId; matchSetLegStarter sends them separately.
        call(
            ctx,
            "/matches/$matchId/set-starting-player",
            "POST",
            JSONObject()
                .put("participantId", participantId)
                .put("method", "bull_off")
                .put("bullOffWinnerId", participantId),
            then = then,
        )
    }

    /**
     * Sends {}.
     */
    fun matchOpenOnBoard(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/open-on-board", "POST", JSONObject(), then = then)

    /**
     * Same path as matchRead.
     */
    fun matchDocument(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId", then = then)

    /**
     * Signed GET of the boards.
     */
    fun tournamentBoards(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/boards", then = then)

    /**
     * boardId form of assign-board; matchAssignBoardNumber posts a boardNumber to the same path.
     */
    fun matchAssignBoard(ctx: Context, id: String, matchId: String, boardId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/assign-board", "POST", JSONObject().put("boardId", boardId), then = then)

    /**
     * Signed GET of the stages.
     */
    fun tournamentStages(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages", then = then)

    /**
     * Status of one playoff stage.
     */
    fun playoffStatus(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/playoff-status", then = then)

    /**
     * Bracket of one playoff stage.
     */
    fun playoffBracket(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/playoff-bracket", then = then)

    /**
     * Sends {}.
     */
    fun promoteToPlayoff(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/promote-to-playoff", "POST", JSONObject(), then = then)

    /**
     * resultType is always sent.
     */
    fun matchAdminResult(ctx: Context, matchId: String, resultType: String, awardedWinnerId: String?, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/admin-result", "POST", JSONObject().apply {
            put("resultType", resultType)
            // awardedWinnerId is left out when null.
            if (awardedWinnerId != null) put("awardedWinnerId", awardedWinnerId)
        }, then = then)

    /**
     * Sends {}.
     */
    fun finalizePlayoffStage(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/finalize-playoff-stage", "POST", JSONObject(), then = then)

    /**
     * Signed GET.
     */
    fun tournamentFinalPlacement(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/final-placement", then = then)

    /**
     * Signed GET.
     */
    fun tournamentFinalStandings(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/final-standings", then = then)

    /**
     * Signed GET.
     */
    fun tournamentNightRecap(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/night-recap", then = then)

    /**
     * A GET despite the name; it does not clear the memo.
     */
    fun tournamentAutoClose(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/auto-close", then = then)

    fun tournamentCloseNow(ctx: Context, id: String, cancelOpen: Boolean, then: (Res) -> Unit) {
        // cancelOpen is sent only as true.
        call(ctx, "/tournaments/$id/close-now", "POST",
            JSONObject().apply { if (cancelOpen) put("cancelOpen", true) }, then = then)
    }

    fun tournamentPlayerStats(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/tournaments/$id/player-stats", then = then)
    }
    fun tournamentAggregatedStats(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/tournaments/$id/aggregated-player-stats", then = then)
    }
    fun stageAggregatedStats(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) {
        // stageId is URL-encoded.
        call(ctx, "/tournaments/$id/aggregated-player-stats?stageId=" +
            java.net.URLEncoder.encode(stageId, "UTF-8"), then = then)
    }

    /** Computed seeding ratings. */
    fun eventSeedingRatings(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/tournaments/$id/seeding-ratings", then = then)
    }

    /** Start an offline-league event. Group plan optional. */
    fun eventStartOfflineLeague(ctx: Context, id: String, seeding: String, groupPlan: JSONObject? = null, then: (Res) -> Unit) {
        // seedingMode is always sent; groupPlan only when given.
        call(ctx, "/tournaments/$id/offline-league/start", "POST",
            JSONObject().put("seedingMode", seeding).apply { groupPlan?.let { put("groupPlan", it) } }, then = then)
    }

    /** People search. Optional ?guestsOf= filter. */
    fun searchUsers(ctx: Context, q: String, then: (Res) -> Unit) = searchUsers(ctx, q, null, then)
    /**
     * q is encoded; guestsOf is inserted unencoded; limit is fixed at 20.
     */
    fun searchUsers(ctx: Context, q: String, guestsOf: String?, then: (Res) -> Unit) {
        val enc = java.net.URLEncoder.encode(q, "UTF-8")
        val g = if (guestsOf != null) "&guestsOf=$guestsOf" else ""
        call(ctx, "/users/search?q=$enc&limit=20$g", then = then)
    }

    /** Organization profile. */
    fun brandProfile(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Signed GET of the organization.
        call(ctx, "/organizations/$orgId", then = then)
    }
    fun brandProfileSave(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        // PATCH with the caller's body.
        call(ctx, "/organizations/$orgId", "PATCH", body, then = then)
    }

    /** City autocomplete. */
    fun geoCities(ctx: Context, country: String, q: String, then: (Res) -> Unit) {
        // country is trimmed, encoded and always present; a blank q is left out; limit is fixed at
        // 8.
        val url = buildString {
            append("/geo/cities?country=").append(java.net.URLEncoder.encode(country.trim(), "UTF-8"))
            if (q.trim().isNotEmpty()) append("&q=").append(java.net.URLEncoder.encode(q.trim(), "UTF-8"))
            append("&limit=8")
        }
        call(ctx, url, then = then)
    }

    /** Deletes the organization. */
    fun brandDelete(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // DELETE with no body.
        call(ctx, "/organizations/$orgId", "DELETE", then = then)
    }

    /** Brand-logo upload. Multipart to
     *  /organizations/:id/brand-logo (field "logo"). */
    fun brandLogoUpload(ctx: Context, orgId: String, bytes: ByteArray, then: (Res) -> Unit) {
        // Same direct upload pattern as the other images, outside call.
        val url = base(ctx) + "/organizations/$orgId/brand-logo"
        val tok = Config.token(ctx)
        // The file goes in the logo field as logo.jpg.
        Thread { val r = Http.uploadMultipart(url, tok, emptyMap(), "logo", "logo.jpg", "image/jpeg", bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /** Banner/cover upload → /organizations/:id/brand-cover (field "cover"). */
    fun brandCoverUpload(ctx: Context, orgId: String, bytes: ByteArray, then: (Res) -> Unit) {
        // Same pattern, posted to brand-cover.
        val url = base(ctx) + "/organizations/$orgId/brand-cover"
        val tok = Config.token(ctx)
        Thread { val r = Http.uploadMultipart(url, tok, emptyMap(), "cover", "cover.jpg", "image/jpeg", bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /** Remove the banner only. */
    fun brandCoverClear(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Sets coverUrl to JSON null through the profile PATCH; no other profile field is sent.
        call(ctx, "/organizations/$orgId", "PATCH", JSONObject().put("coverUrl", JSONObject.NULL), then = then)
    }

    /** Admin manager. */
    fun brandAdminAdd(ctx: Context, orgId: String, username: String, full: Boolean, then: (Res) -> Unit) {
        // The admin is looked up by username; fullBrandRights is always sent.
        call(ctx, "/organizations/$orgId/admins", "POST",
            JSONObject().put("lookup", "username").put("value", username).put("fullBrandRights", full), then = then)
    }
    fun brandAdminRights(ctx: Context, orgId: String, userId: String, full: Boolean, then: (Res) -> Unit) {
        // PATCH of only the rights flag.
        call(ctx, "/organizations/$orgId/admins/$userId", "PATCH", JSONObject().put("fullBrandRights", full), then = then)
    }
    fun brandAdminRemove(ctx: Context, orgId: String, userId: String, then: (Res) -> Unit) {
        // DELETE with no body.
        call(ctx, "/organizations/$orgId/admins/$userId", "DELETE", then = then)
    }

    /** Verification. */
    fun verificationApply(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        // body is sent as given.
        call(ctx, "/organizations/$orgId/verification/apply", "POST", body, then = then)
    }
    fun myVerifications(ctx: Context, status: String = "all", then: (Res) -> Unit) {
        // status defaults to all and is inserted unencoded.
        call(ctx, "/me/verifications?status=$status", then = then)
    }
    /**
     * orgId is inserted unencoded.
     */
    fun myVerificationJournal(ctx: Context, orgId: String?, then: (Res) -> Unit) {
        // Scoped to the given organization when orgId is set.
        call(ctx, "/me/verifications/journal" + (if (orgId.isNullOrBlank()) "" else "?organizationId=$orgId"), then = then)
    }
    fun brandAdmins(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Signed GET of the admins.
        call(ctx, "/organizations/$orgId/admins", then = then)
    }

    /** League manager. */
    fun lastSeasonConfig(ctx: Context, leagueId: String, format: String, then: (Res) -> Unit) {
        // format is inserted unencoded.
        call(ctx, "/leagues/$leagueId/last-season-config?format=$format", then = then)
    }
    fun createLeague(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        // body is sent as given.
        call(ctx, "/organizations/$orgId/series-leaderboards", "POST", body, then = then)
    }
    fun leagueOverview(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        // This read passes cacheable = false, as do seasons and standings. The other reads here use
        // call's default.
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/overview", cacheable = false, then = then)
    }
    /** Events of the league. */
    fun leagueEvents(ctx: Context, leagueId: String, then: (Res) -> Unit) {
        // Signed GET using call's default caching.
        call(ctx, "/leagues/$leagueId/events", then = then)
    }

    /** League seasons, up to [limit]. */
    fun leagueSeasons(ctx: Context, leagueId: String, limit: Int = 20, then: (Res) -> Unit) {
        // limit defaults to 20.
        call(ctx, "/leagues/$leagueId/seasons?limit=$limit", cacheable = false, then = then)
    }

    /** Generic league standings. */
    fun leagueStandings(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        // Uncacheable, like the overview.
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/standings", cacheable = false, then = then)
    }
    /** Generic aggregated player stats. */
    fun leagueStats(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        // Signed GET using call's default caching.
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/aggregated-stats", then = then)
    }

    /** Organization publication feed (cursor-paged). */
    fun orgPublications(ctx: Context, orgId: String, cursor: String? = null, limit: Int = 12, then: (Res) -> Unit) {
        // cursor is appended as given, unencoded; without it the first page is asked for.
        call(ctx, "/organizations/$orgId/publications?limit=$limit" + (cursor?.let { "&cursor=$it" } ?: ""), then = then)
    }

    /** Club publication feed (cursor-paged). */
    fun clubPublications(ctx: Context, clubId: String, cursor: String? = null, limit: Int = 12, then: (Res) -> Unit) {
        // Same paging as orgPublications.
        call(ctx, "/clubs/$clubId/publications?limit=$limit" + (cursor?.let { "&cursor=$it" } ?: ""), then = then)
    }

    /**
     * Publish a brand photo: multipart to /organizations/:id/traces, or /clubs/:id/traces
     * when [kind] is "club". The caption is sent only when non-empty.
     */
    fun publishBrandPhoto(ctx: Context, orgId: String, caption: String, bytes: ByteArray, mimeType: String, kind: String = "organization", then: (Res) -> Unit) {
        // kind club switches to the club path; any other value uses the organization path.
        val url = base(ctx) + (if (kind == "club") "/clubs/" else "/organizations/") + orgId + "/traces"
        val tok = Config.token(ctx)
        // Only an empty caption is dropped; a caption of spaces is sent.
        val fields = if (caption.isEmpty()) emptyMap<String, String>() else mapOf("caption" to caption)
        // Example: image/png gives photo.png; image/jpeg, or any type without png, gives
        // photo.jpg.
        val ext = if (mimeType.contains("png")) "png" else "jpg"
        // The image goes in the image field with the caller's MIME type.
        Thread { val r = Http.uploadMultipart(url, tok, fields, "image", "photo.$ext", mimeType, bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /**
     * Repost a trace as a feed post, in the current brand's context if one is selected,
     * otherwise as the user [me]. Caption optional.
     */
    fun repost(ctx: Context, traceId: String, me: String, caption: String = "", then: (Res) -> Unit) {
        // With no brand selected the repost is published as the user with id me; otherwise
        // Config.brandKind and Config.brandId name the context.
        call(ctx, "/traces/$traceId/repost", "POST", JSONObject()
            .put("publishingContextType", if (Config.brandId(ctx) == null) "user" else Config.brandKind(ctx))
            .put("publishingContextId", Config.brandId(ctx) ?: me)
            .put("kind", "feed_post").apply { if (caption.isNotBlank()) put("caption", caption) }, then = then)
    }


/** İnce API istemcisi: tüm uç noktaları tek çağrı yolundan çalıştırır. */

  // ── Sosyal ────────────────────────────────────────────────────────────────
  fun following(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/following", then = then)

  /** Bir kullanıcının yayınlanmış izleri, sayfalı. */
  fun userTraces(ctx: Context, userId: String, page: Int = 1, limit: Int = 24, then: (Res) -> Unit) =
    call(ctx, "/users/$userId/traces?kind=publications&page=$page&limit=$limit", then = then)

  /**
   * Signed GET of one trace.
   */
  fun trace(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/traces/$id", then = then)

  /**
   * Signed GET of the trace's match facts.
   */
  fun traceMatchFacts(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/traces/$id/match-facts", then = then)

  /**
   * PUT of only the caption.
   */
  fun traceCaption(ctx: Context, id: String, caption: String, then: (Res) -> Unit) =
    call(ctx, "/traces/$id", "PUT", JSONObject().put("caption", caption), then = then)

  /** Yayın gövdesi; caption boş değilse hem gövdeye hem editör verisine eklenir. */
  private fun publishBody(publish: TracePublish, caption: String): JSONObject {
    // The payload version is fixed at 4; templateData is converted by jsonObjectOf before it is
    // nested.
    val payload = JSONObject().put("v", 4).put("templateId", publish.templateId)
      .put("variantId", publish.variantId)
      .put("templateData", jsonObjectOf(publish.templateData))
    // payload is stored in body by reference, so the caption added below still reaches the
    // request.
    val body = JSONObject().put("traceEditorPayload", payload)
    // An empty caption is left out of both the body and the editor payload.
    if (caption.isNotEmpty()) {
      body.put("caption", caption)
      payload.put("caption", caption)
    }
    // The body holds the payload and, when given, the caption.
    return body
  }

  /**
   * Match and user publishing share publishBody and differ only in the path.
   */
  fun publishMatchTrace(ctx: Context, matchId: String, publish: TracePublish, caption: String, then: (Res) -> Unit) =
    call(ctx, "/matches/$matchId/traces/template-render-publish", "POST", publishBody(publish, caption), then = then)

  /**
   * Same body as publishMatchTrace.
   */
  fun publishUserTrace(ctx: Context, publish: TracePublish, caption: String, then: (Res) -> Unit) =
    call(ctx, "/me/traces/template-render-publish", "POST", publishBody(publish, caption), then = then)

  /**
   * limit defaults to 30.
   */
  fun notifications(ctx: Context, limit: Int = 30, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications?limit=$limit", then = then)
  /**
   * Marking one notification read sends {}.
   */
  fun readNotification(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications/$id/read", "POST", JSONObject(), then = then)

  /** Bildirim tercihleri — on/off matrisi (eventType × channel). */
  fun notificationPrefs(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/users/me/notification-preferences", then = then)
  /**
   * Each call changes one cell: the changes array always holds a single entry.
   */
  fun notificationPrefsSave(ctx: Context, eventType: String, channel: String, on: Boolean, then: (Res) -> Unit) =
    call(ctx, "/users/me/notification-preferences", "PATCH",
      JSONObject().put("changes", JSONArray().put(JSONObject()
        .put("eventType", eventType).put("channelType", channel).put("isEnabled", on))), then = then)

  /**
   * Sends {}.
   */
  fun readAllNotifications(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications/read-all", "POST", JSONObject(), then = then)

  // ── Kulüpler ──────────────────────────────────────────────────────────────
  fun myClubs(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/clubs", then = then)
  /**
   * Signed GET of club invites.
   */
  fun clubInvites(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/club-invites", then = then)
  /**
   * Signed GET of one club.
   */
  fun club(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/clubs/$id", then = then)

  /** Kulübün halka açık sayfası. */
  fun clubPublic(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/public", then = then)

  /**
   * Kulüp oyuncu sıralaması. `offset` yalnız 0'dan büyükse, `q` yalnız boş değilse
   * (kırpılıp kodlanarak) sorguya eklenir.
   */
  fun clubPlayersRanking(ctx: Context, clubId: String, period: String, q: String, offset: Int, limit: Int, then: (Res) -> Unit) {
    // period and limit are always present, period unencoded; offset is added only above 0 and q
    // only when not blank.
    val sb = StringBuilder("?period=").append(period).append("&limit=$limit")
    if (offset > 0) sb.append("&offset=$offset")
    if (q.isNotBlank()) sb.append("&q=").append(URLEncoder.encode(q.trim(), "UTF-8"))
    // The built query is appended to the ranking path.
    call(ctx, "/clubs/$clubId/players/ranking$sb", then = then)
  }

  /** Kulüp içgörüleri. */
  fun clubInsights(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/insights", then = then)

  /** Kulübün sponsorları. */
  fun clubSponsors(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/sponsors", then = then)

  /** Harita yerleri. */
  fun mapPlaces(ctx: Context, then: (Res) -> Unit) = call(ctx, "/map/places", auth = false, then = then)

  /**
   * Kulüp Rehberi. Boş filtreler sorguya eklenmez; değerler kırpılıp kodlanır.
   */
  fun clubDirectory(ctx: Context, country: String?, cityId: Int?, city: String?, q: String?, cursor: String?, then: (Res) -> Unit) {
    // Only non-blank values are kept, trimmed and URL-encoded, in the order they are added.
    val qp = ArrayList<String>()
    fun add(k: String, v: String?) { if (!v.isNullOrBlank()) qp.add("$k=" + URLEncoder.encode(v.trim(), "UTF-8")) }
    // country goes first when set.
    add("country", country)
    if (cityId != null) add("cityId", cityId.toString()) else add("city", city)  // cityId varsa o; yoksa metin şehir
    // q and cursor are trimmed and encoded like the other filters.
    add("q", q); add("cursor", cursor)
    // With no filters the path has no query at all.
    call(ctx, "/clubs/directory" + if (qp.isEmpty()) "" else "?" + qp.joinToString("&"), then = then)
  }
  /** Rehber filtreleri için yerler. country verilirse sorguya eklenir. */
  fun clubPlaces(ctx: Context, country: String?, then: (Res) -> Unit) = call(
    ctx, "/clubs/directory/places" + if (country.isNullOrBlank()) "" else "?country=" + URLEncoder.encode(country, "UTF-8"), then = then,
  )
  /** Bu kulübe başvur. */
  fun clubApply(ctx: Context, id: String, message: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/applications", "POST", JSONObject().put("message", message), then = then)
  /** Kulübe gelen başvuruları görüntüle. */
  fun clubApplications(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/clubs/$id/applications", then = then)
  /**
   * Başvuruyu onayla/reddet. Ret gerekçesi yalnız reddederken ve boş değilse
   * (kırpılarak) gönderilir.
   */
  fun clubApplicationDecide(ctx: Context, applicationId: String, accept: Boolean, reason: String?, then: (Res) -> Unit) {
    // The body starts empty.
    val body = JSONObject()
    // The reason is sent only on reject and only when not blank.
    if (!accept && !reason.isNullOrBlank()) body.put("reason", reason.trim())
    // accept picks the last path segment.
    call(ctx, "/club-applications/$applicationId/${if (accept) "accept" else "reject"}", "POST", body, then = then)
  }
  /** "Başvurularım" — kullanıcının kendi kulüp başvuruları. */
  fun myClubApplications(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/club-applications", then = then)
  /** Başvuruyu geri çek. */
  fun clubApplicationWithdraw(ctx: Context, applicationId: String, then: (Res) -> Unit) =
    call(ctx, "/club-applications/$applicationId/withdraw", "POST", JSONObject(), then = then)

  /** Bu kulübün kupaları. */
  fun clubCups(ctx: Context, clubId: String, then: (Res) -> Unit) = call(ctx, "/clubs/$clubId/club-tournaments", then = then)

  // ── Kulüpler arası rekabet ────────────────────────────────────────────────
  /** Kulüp turnuvaları (benim/yerel). */
  fun clubCompetitions(ctx: Context, ours: Boolean, place: String, then: (Res) -> Unit) =
    call(ctx, "/club-competitions${clubCompetitionQuery(ours, place)}", then = then)
  /** Kulüp maç fikstürleri (benim/yerel). */
  fun clubFixturesList(ctx: Context, ours: Boolean, place: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures${clubCompetitionQuery(ours, place)}", then = then)

  // ── Kulüp kupaları (clubTournaments) ──────────────────────────────────────
  /** Tek kulüp kupası. */
  fun clubCup(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/club-tournaments/$id", then = then)
  /**
   * body is sent as given.
   */
  fun clubCupCreate(ctx: Context, body: JSONObject, then: (Res) -> Unit) = call(ctx, "/club-tournaments", "POST", body, then = then)
  /**
   * PATCH with the caller's body.
   */
  fun clubCupPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id", "PATCH", body, then = then)
  /**
   * DELETE with no body.
   */
  fun clubCupDelete(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/club-tournaments/$id", "DELETE", then = then)
  /**
   * Invites one club by id.
   */
  fun clubCupInvite(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs", "POST", JSONObject().put("clubId", clubId), then = then)
  /**
   * accept picks accept, otherwise decline, as the last segment.
   */
  fun clubCupAnswer(ctx: Context, id: String, clubId: String, accept: Boolean, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs/$clubId/${if (accept) "accept" else "decline"}", "POST", JSONObject(), then = then)
  /**
   * DELETE with no body.
   */
  fun clubCupRemove(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs/$clubId", "DELETE", then = then)
  /**
   * Offer sends {}.
   */
  fun clubCupCoorgOffer(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId", "POST", JSONObject(), then = then)
  /**
   * Acceptance sends {}.
   */
  fun clubCupCoorgAccept(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId/accept", "POST", JSONObject(), then = then)
  /**
   * DELETE with no body.
   */
  fun clubCupCoorgDrop(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId", "DELETE", then = then)
  /**
   * Names the receiving club.
   */
  fun clubCupTransfer(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer", "POST", JSONObject().put("clubId", clubId), then = then)
  /**
   * DELETE with no body.
   */
  fun clubCupTransferDrop(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer", "DELETE", then = then)

// Club, club cup, fixture, friendly and club talk requests. Each one builds a path and an
// optional body and sends them through the shared call function.
  fun clubCupTransferAccept(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer/accept", "POST", JSONObject(), then = then)

  /**
   * Signed GET of the roster.
   */
  fun clubCupRoster(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster", then = then)
  /**
   * kind is sent as given.
   */
  fun clubCupRosterAdd(
    ctx: Context, id: String, clubId: String, userId: String, kind: String, then: (Res) -> Unit,
  ) = call(ctx, "/club-tournaments/$id/roster", "POST",
    JSONObject().put("clubId", clubId).put("userId", userId).put("kind", kind), then = then)
  /**
   * PATCH of only kind.
   */
  fun clubCupRosterKind(ctx: Context, id: String, userId: String, kind: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster/$userId", "PATCH", JSONObject().put("kind", kind), then = then)
  /**
   * DELETE with no body.
   */
  fun clubCupRosterRemove(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster/$userId", "DELETE", then = then)

  /**
   * Signed GET of one fixture.
   */
  fun clubFixture(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id", then = then)
  /**
   * PUT with the side and the games array as given.
   */
  fun clubFixtureLineup(ctx: Context, id: String, side: String, games: JSONArray, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/lineup", "PUT",
      JSONObject().put("side", side).put("games", games), then = then)
  /**
   * side is sent as given.
   */
  fun clubFixtureLock(ctx: Context, id: String, side: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/lineup/lock", "POST", JSONObject().put("side", side), then = then)

  /** Live substitution: puts `userId` into `side`'s slot `slot` (default 1); the slot is only sent when it is 2. */
  fun clubFixtureSubstitute(
    ctx: Context, id: String, game: Int, side: String, userId: String, slot: Int = 1,
    then: (Res) -> Unit,
  ) = call(ctx, "/club-fixtures/$id/games/$game/substitute", "POST",
    JSONObject().put("side", side).put("userId", userId).also { if (slot == 2) it.put("slot", 2) },
    then = then)

  /**
   * Sends {}.
   */
  fun clubFixtureStartGame(ctx: Context, id: String, game: Int, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/games/$game/start", "POST", JSONObject(), then = then)

  /**
   * Names the forfeiting club.
   */
  fun clubFixtureForfeit(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/forfeit", "POST", JSONObject().put("clubId", clubId), then = then)

  /**
   * A PATCH of the fixture itself with the caller's body.
   */
  fun clubFixtureAnnounce(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id", "PATCH", body, then = then)

  /**
   * Signed GET of the club's fixtures.
   */
  fun clubFixtures(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/fixtures", then = then)

  /**
   * Scheduling uses POST with {}.
   */
  fun clubCupSchedule(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/schedule", "POST", JSONObject(), then = then)
  /**
   * Signed GET.
   */
  fun clubCupFixtures(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/fixtures", then = then)
  /**
   * Signed GET.
   */
  fun clubCupTable(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/table", then = then)
  /**
   * Signed GET of the cup's messages.
   */
  fun clubCupMessages(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/messages", then = then)
  /**
   * text is sent as given.
   */
  fun clubCupSend(ctx: Context, id: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/messages", "POST", JSONObject().put("text", text), then = then)

  /** `myClubId` challenges `toClubId`; `proposedStartAt` is only sent when given. */
  fun clubChallenge(
    ctx: Context, myClubId: String, toClubId: String, proposedStartAt: String?,
    then: (Res) -> Unit,
  ) = call(ctx, "/clubs/$myClubId/challenges", "POST",
    JSONObject().put("toClubId", toClubId).also {
      // proposedStartAt is sent as given when present; nothing formats it here.
      if (proposedStartAt != null) it.put("proposedStartAt", proposedStartAt)
    }, then = then)

  /**
   * accept maps to accept, otherwise decline, through clubFriendlyMove.
   */
  fun clubChallengeAnswer(ctx: Context, fixtureId: String, accept: Boolean, then: (Res) -> Unit) =
    clubFriendlyMove(ctx, fixtureId, if (accept) "accept" else "decline", then)
  /**
   * move is inserted unencoded as the last path segment.
   */
  fun clubFriendlyMove(ctx: Context, fixtureId: String, move: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$fixtureId/$move", "POST", JSONObject(), then = then)

  /**
   * Signed GET.
   */
  fun clubTalks(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/club-talks", then = then)
  /**
   * Signed GET of the conversation with one club.
   */
  fun clubTalksWith(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId", then = then)
  /**
   * Signed GET of one thread's messages.
   */
  fun clubTalksThread(ctx: Context, conversationId: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/$conversationId/messages", then = then)
  /**
   * text is sent as given.
   */
  fun clubTalksSend(ctx: Context, clubId: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId/messages", "POST", JSONObject().put("text", text), then = then)
  /**
   * body is sent as given.
   */
  fun clubTalksFriendly(ctx: Context, clubId: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId/friendly", "POST", body, then = then)

  /**
   * Withdraws through the club-competitions path with {}.
   */
  fun clubCupWithdraw(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-competitions/$id/clubs/$clubId/withdraw", "POST", JSONObject(), then = then)
  /**
   * Signed GET.
   */
  fun clubTournaments(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/tournaments", then = then)
  /**
   * Signed GET.
   */
  fun clubRanking(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/ranking", then = then)
  /**
   * Signed GET.
   */
  fun clubLadder(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/ladder", then = then)

  /**
   * Delegates with no place, so only name, description and colors go in.
   */
  fun clubCreate(
    ctx: Context,
    name: String,
    description: String?,
    primary: String?,
    secondary: String?,
    then: (Res) -> Unit,
  ) = clubCreate(ctx, name, description, primary, secondary, null, then)

  /**
   * Every key of [place] is copied into the request body as it is.
   */
  fun clubCreate(
    ctx: Context,
    name: String,
    description: String?,
    primary: String?,
    secondary: String?,
    place: JSONObject?,
    then: (Res) -> Unit,
  ) {
    // name goes in first, then place keys, which can replace name.
    val body = JSONObject().put("name", name)
    // Each place value is copied by get, so its original type is kept.
    place?.keys()?.forEach { key -> body.put(key, place.get(key)) }
    // A blank description is left out.
    description?.takeIf { it.isNotBlank() }?.let { body.put("description", it) }
    // Colors are sent whenever not null; description and colors are put after place, so they win
    // over same-named place keys.
    primary?.let { body.put("colorPrimary", it) }
    secondary?.let { body.put("colorSecondary", it) }
    // A signed write.
    call(ctx, "/clubs", "POST", body, then = then)
  }

  /**
   * accept is always sent, true or false.
   */
  fun clubInviteRespond(ctx: Context, inviteId: String, accept: Boolean, then: (Res) -> Unit) =
    call(
      ctx,
      "/club-invites/$inviteId/respond",
      "POST",
      JSONObject().put("accept", accept),
      then = then,
    )

  /** A club's channel history.
   *
   *  [limit] is coerced to 1..200; without it 50 messages are asked for. */
  fun clubMessages(ctx: Context, id: String, then: (Res) -> Unit) =
    clubMessages(ctx, id, limit = 50, then = then)

  /**
   * Example: 0 becomes 1 and 500 becomes 200.
   */
  fun clubMessages(ctx: Context, id: String, limit: Int, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/messages?limit=${limit.coerceIn(1, 200)}", then = then)
  /**
   * text is sent as given.
   */
  fun clubSend(ctx: Context, id: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/messages", "POST", JSONObject().put("text", text), then = then)
  /**
   * PATCH with the caller's body.
   */
  fun clubPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id", "PATCH", body, then = then)

  /** Multipart JPEG upload on a daemon thread. [kind] is the path segment and the form field name. */
  fun clubImageUpload(
    ctx: Context, id: String, kind: String, bytes: ByteArray, then: (Res) -> Unit,
  ) {
    // kind is used unencoded as path segment, form field and file name: logo gives /clubs/id/logo
    // with logo.jpg.
    val url = base(ctx) + "/clubs/$id/$kind"
    val token = Config.token(ctx)
    // A new daemon thread per upload, outside call.
    Thread {
      val r = Http.uploadMultipart(url, token, emptyMap(), kind, "$kind.jpg", "image/jpeg", bytes)
      // Only deliver is shared with call's path.
      deliver(r, then)
    }.apply { isDaemon = true }.start()
  }

  /**
   * userId is always sent.
   */
  fun clubInviteUser(
    ctx: Context, id: String, userId: String, note: String?, then: (Res) -> Unit,
  ) = call(ctx, "/clubs/$id/invites", "POST",
    JSONObject().put("userId", userId).also {
      // A blank note is left out.
      if (!note.isNullOrBlank()) it.put("note", note)
    }, then = then)

  /**
   * Same path as the invite POST, read with GET.
   */
  fun clubSentInvites(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/invites", then = then)

// Club, bot, match, training, checkout and sprint request helpers. Each builds
// the path and an optional JSON body and passes them to the shared request function.

    // ============================================================
    // CLUBS
    // ============================================================

    /** Revoke a pending invite — DELETE /clubs/:id/invites/:inviteId. */
    fun clubRevokeInvite(ctx: Context, id: String, inviteId: String, then: (Res) -> Unit) {
        // DELETE with no body.
        call(ctx, "/clubs/$id/invites/$inviteId", "DELETE", then = then)
    }

    /** Follow state — /clubs/:id/follow. */
    fun clubFollowState(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET of the follow state.
        call(ctx, "/clubs/$id/follow", then = then)
    }

    /** Clubs the current user follows — /me/followed-clubs. */
    fun followedClubs(ctx: Context, then: (Res) -> Unit) {
        // Signed GET of followed clubs.
        call(ctx, "/me/followed-clubs", then = then)
    }

    /** Follow (on = true) / unfollow (on = false) a club. */
    fun clubFollow(ctx: Context, id: String, on: Boolean, then: (Res) -> Unit) {
        // Follow sends POST with {}, unfollow sends DELETE with no body.
        call(ctx, "/clubs/$id/follow", if (on) "POST" else "DELETE",
            if (on) JSONObject() else null, then = then)
    }

    // ---- group invite links (/clubs/:id/invite-links) ----

    fun clubInviteLinks(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET of the invite links.
        call(ctx, "/clubs/$id/invite-links", then = then)
    }

    /**
     * Answers for at most 50 users per call.
     */
    fun clubInviteRelations(
        ctx: Context, id: String, userIds: List<String>, then: (Res) -> Unit
    ) {
        // Only the first 50 ids are asked about.
        val ids = userIds.take(50).joinToString(",")
        // The comma-joined list is URL-encoded as one value, so commas become %2C.
        call(ctx, "/clubs/$id/invite-relations?ids=${URLEncoder.encode(ids, "UTF-8")}", then = then)
    }

    /**
     * Creates a link with an optional lifetime.
     */
    fun clubInviteLinkCreate(ctx: Context, id: String, days: Int?, then: (Res) -> Unit) {
        // expiresInDays is always present, as JSON null when days is null.
        call(ctx, "/clubs/$id/invite-links", "POST",
            JSONObject().put("expiresInDays", days ?: JSONObject.NULL), then = then)
    }

    /**
     * DELETE with no body.
     */
    fun clubInviteLinkRevoke(ctx: Context, id: String, linkId: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id/invite-links/$linkId", "DELETE", then = then)
    }

    /**
     * Preview and join both post the link token and differ only in path.
     */
    fun clubLinkPreview(ctx: Context, token: String, then: (Res) -> Unit) {
        // The token goes in the body, not the query.
        call(ctx, "/club-invite-links/preview", "POST",
            JSONObject().put("token", token), then = then)
    }

    /**
     * Join posts the same token as preview.
     */
    fun clubLinkJoin(ctx: Context, token: String, then: (Res) -> Unit) {
        // A signed write, ordered after any earlier write.
        call(ctx, "/club-invite-links/join", "POST",
            JSONObject().put("token", token), then = then)
    }

    /**
     * role is sent as given.
     */
    fun clubSetRole(
        ctx: Context,
        id: String,
        userId: String,
        role: String,
        then: (Res) -> Unit,
    ) {
        // PATCH of only the role.
        call(ctx, "/clubs/$id/members/$userId", "PATCH",
            JSONObject().put("role", role), then = then)
    }

    // Delete a club — DELETE /clubs/:id.
    fun clubDelete(ctx: Context, id: String, then: (Res) -> Unit) {
        // DELETE with no body.
        call(ctx, "/clubs/$id", "DELETE", then = then)
    }

    // Remove a member — DELETE /clubs/:id/members/:userId.
    fun clubRemoveMember(
        ctx: Context,
        id: String,
        userId: String,
        then: (Res) -> Unit,
    ) {
        // DELETE with no body.
        call(ctx, "/clubs/$id/members/$userId", "DELETE", then = then)
    }

    // Create a club night tournament — POST /clubs/:id/tournaments.
    fun clubNightCreate(
        ctx: Context,
        id: String,
        body: JSONObject,
        then: (Res) -> Unit,
    ) {
        // body is sent as given.
        call(ctx, "/clubs/$id/tournaments", "POST", body, then = then)
    }

    // Signal a challenge against an opponent.
    // POST /clubs/:id/ladder/challenge with body
    //   { userId, startingScore?, legsToWin? }.
    fun clubChallenge(
        ctx: Context, id: String, userId: String,
        startingScore: Int?, legsToWin: Int?,
        then: (Res) -> Unit,
    ) {
        // userId is always sent.
        val body = JSONObject().put("userId", userId)
        if (startingScore != null) body.put("startingScore", startingScore)
        // startingScore and legsToWin are each left out when null.
        if (legsToWin != null) body.put("legsToWin", legsToWin)
        // A signed write on the ladder path.
        call(ctx, "/clubs/$id/ladder/challenge", "POST", body, then = then)
    }

    // ============================================================
    // BOT MATCHES
    // ============================================================

    /** /bots — the bot list. */
    fun bots(ctx: Context, then: (Res) -> Unit) {
        // cacheable = false: no If-None-Match is sent, so every call downloads the full list.
        call(ctx, "/bots", cacheable = false, then = then)
    }

    /** POST /bots/match — start a match against a bot. */
    fun botMatch(ctx: Context, botId: String, legsToWin: Int, gameType: String = "x01", then: (Res) -> Unit) {
        // format is fixed to 501 whatever gameType is; userId comes from Config at call time.
        val body: JSONObject = JSONObject()
            .put("userId", Config.userId(ctx) ?: "")
            .put("botId", botId)
            .put("format", "501")
            .put("gameType", gameType)
            .put("legsToWin", legsToWin)
            .put("scoringOrigin", "app")
        // A signed write.
        call(ctx, "/bots/match", "POST", body, then = then)
    }

    /** POST /matches/:matchId/throw — one dart (source 'manual_per_dart').
     *  [expect] is added to the body when given; [idempotencyKey] is sent as the
     *  Idempotency-Key header. */
    fun matchThrow(
        ctx: Context,
        matchId: String,
        segment: Int,
        multiplier: Int,
        expect: JSONObject? = null,
        idempotencyKey: String? = null,
        then: (Res) -> Unit,
    ) {
        // source is fixed to manual_per_dart.
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", "manual_per_dart")
        // expect is added only when given.
        if (expect != null) body.put("expect", expect)
        // Without a key no extra header is sent; with one, call merges it after the board headers.
        val headers = if (idempotencyKey != null) mapOf("Idempotency-Key" to idempotencyKey) else emptyMap()
        // A signed write, so throws reach the server in the order they were made.
        call(ctx, "/matches/$matchId/throw", "POST", body, headers = headers, then = then)
    }

    /** POST /matches/:id/bot-turn — asks the server to play the bot's turn. */
    fun botTurn(ctx: Context, matchId: String, then: (Res) -> Unit) {
        // Sends {}.
        call(ctx, "/matches/$matchId/bot-turn", "POST", JSONObject(), then = then)
    }

    // ============================================================
    // TRAINING
    // ============================================================

    /** POST /training/match — Around the Clock. */
    fun trainingAroundClock(
        ctx: Context,
        setup: String,
        botId: String?,
        guestName: String?,
        then: (Res) -> Unit,
    ) {
        // aroundClockSetup is the caller's setup string; scoringOrigin is fixed to app.
        val body = JSONObject()
            .put("trainingMode", "around_clock")
            .put("aroundClockSetup", setup)
            .put("scoringOrigin", "app")
        // botId is optional.
        if (botId != null) body.put("botId", botId)
        // A blank guest name is left out.
        if (!guestName.isNullOrBlank()) body.put("guestName", guestName)
        // A signed write.
        call(ctx, "/training/match", "POST", body, then = then)
    }

    /** POST /training/match — Checkout Ladder at the given difficulty. */
    fun trainingLadder(ctx: Context, difficulty: String, then: (Res) -> Unit) {
        // trainingMode and scoringOrigin are fixed; difficulty is sent as given.
        val body = JSONObject()
            .put("trainingMode", "checkout_progressive")
            .put("checkoutDifficulty", difficulty)
            .put("scoringOrigin", "app")
        // A signed write.
        call(ctx, "/training/match", "POST", body, then = then)
    }

    // ============================================================
    // TRAINING throws — per-dart via /matches/:id/training/...
    // ============================================================

    /**
     * POST /matches/:id/training/throw — one dart. The multiplier is
     * sent as at least 1; `fromCamera` marks the dart
     * source:'camera_detected'.
     */
    fun trainingThrow(
        ctx: Context,
        matchId: String,
        segment: Int,
        multiplier: Int,
        fromCamera: Boolean = false,
        then: (Res) -> Unit,
    ) {
        // segment goes in as given.
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier.coerceAtLeast(1))
        // Without the camera flag no source key is sent.
        if (fromCamera) body.put("source", "camera_detected")
        // A signed write.
        call(ctx, "/matches/$matchId/training/throw", "POST", body, then = then)
    }

    /**
     * POST /matches/:id/training/checkout-throw — a Checkout Ladder dart,
     * with the same body as [trainingThrow].
     */
    fun trainingCheckoutThrow(
        ctx: Context, matchId: String, segment: Int, multiplier: Int,
        fromCamera: Boolean = false, then: (Res) -> Unit,
    ) {
        // Body built like trainingThrow's.
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier.coerceAtLeast(1))
        // Same camera-only source as trainingThrow.
        if (fromCamera) body.put("source", "camera_detected")
        // Posted to checkout-throw instead of throw.
        call(ctx, "/matches/$matchId/training/checkout-throw", "POST", body, then = then)
    }

    // ============================================================
    // CHECKOUT SESSIONS
    // ============================================================

    /** POST /checkout/sessions — begin a session at `target`. */
    fun checkoutSession(ctx: Context, target: Int, then: (Res) -> Unit) {
        // target is sent as given; scoringOrigin is fixed to app.
        val body = JSONObject()
            .put("target", target)
            .put("scoringOrigin", "app")
        // A signed write.
        call(ctx, "/checkout/sessions", "POST", body, then = then)
    }

    /**
     * POST /checkout/sessions/:id/darts — one dart; source is
     * 'camera' or 'manual'.
     */
    fun checkoutDart(
        ctx: Context,
        sessionId: String,
        segment: Int,
        multiplier: Int,
        fromCamera: Boolean = false,
        then: (Res) -> Unit,
    ) {
        // source is always sent: camera or manual.
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", if (fromCamera) "camera" else "manual")
        // A signed write, ordered with the session's other darts.
        call(ctx, "/checkout/sessions/$sessionId/darts", "POST", body, then = then)
    }

    /** /checkout/sessions/:id — reads the session. */
    fun checkoutSessionRead(ctx: Context, sessionId: String, then: (Res) -> Unit) {
        // Signed GET of the session.
        call(ctx, "/checkout/sessions/$sessionId", then = then)
    }

    /** /checkout/sessions/:id/rev — reads the session revision. */
    fun checkoutRev(ctx: Context, sessionId: String, then: (Res) -> Unit) {
        // Signed GET of the revision.
        call(ctx, "/checkout/sessions/$sessionId/rev", then = then)
    }

    /** POST /checkout/sessions/:id/undo — undo with the given scope. */
    fun checkoutUndo(ctx: Context, sessionId: String, scope: String, then: (Res) -> Unit) {
        // scope is sent as given.
        val body = JSONObject().put("scope", scope)
        // A signed write.
        call(ctx, "/checkout/sessions/$sessionId/undo", "POST", body, then = then)
    }

    /** POST /matches/:id/training/checkout-undo — Checkout Ladder undo
     *  with the given scope. */
    fun ladderUndo(ctx: Context, matchId: String, scope: String, then: (Res) -> Unit) {
        // scope is sent as given.
        val body = JSONObject().put("scope", scope)
        // Posted under the match, not a checkout session.
        call(ctx, "/matches/$matchId/training/checkout-undo", "POST", body, then = then)
    }

    /** DELETE /checkout/sessions/:id — discards the session. */
    fun checkoutLeave(ctx: Context, sessionId: String, then: (Res) -> Unit = {}) {
        // then defaults to a no-op, so callers can leave without handling the answer.
        call(ctx, "/checkout/sessions/$sessionId", "DELETE", then = then)
    }

    /** /checkout/me/best — best score for a target. */
    fun checkoutBest(ctx: Context, target: Int, then: (Res) -> Unit) {
        // target is inserted as a number.
        call(ctx, "/checkout/me/best?target=$target", then = then)
    }

    // ============================================================
    // SPRINT SESSIONS
    // ============================================================

    /** POST /sprint/sessions — starts a session. */
    fun sprintSession(ctx: Context, then: (Res) -> Unit) {
        // The only body field is scoringOrigin.
        val body = JSONObject().put("scoringOrigin", "app")
        // A signed write.
        call(ctx, "/sprint/sessions", "POST", body, then = then)
    }

    /**
     * POST /sprint/sessions/:id/darts — one dart; source is
     * 'camera' or 'manual'.
     */
    fun sprintDart(
        ctx: Context,
        sessionId: String,
        segment: Int,
        multiplier: Int,
        fromCamera: Boolean = false,
        then: (Res) -> Unit,
    ) {
        // source is always sent: camera or manual.
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", if (fromCamera) "camera" else "manual")
        // A signed write.
        call(ctx, "/sprint/sessions/$sessionId/darts", "POST", body, then = then)
    }

    /** DELETE /sprint/sessions/:id — discards the session. */
    fun sprintLeave(ctx: Context, sessionId: String, then: (Res) -> Unit = {}) {
        // then defaults to a no-op.
        call(ctx, "/sprint/sessions/$sessionId", "DELETE", then = then)
    }

    /** /sprint/me/highs — the user's best results. */
    fun sprintHighs(ctx: Context, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/sprint/me/highs", then = then)
    }


/**
 * Server endpoints; each call hands its result to `then` as a [Res].
 */

    fun accountDeletionInfo(ctx: Context, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/me/account/deletion", then = then)
    }

    fun accountDelete(ctx: Context, then: (Res) -> Unit) {
        // The confirm field is fixed to the text DELETE.
        call(
            ctx,
            "/me/account/delete",
            "POST",
            JSONObject().put("confirm", "DELETE"),
            then = then,
        )
    }

    /**
     * Sends the question together with the earlier conversation.
     */
    fun helpAsk(
        ctx: Context,
        question: String,
        history: List<Pair<String, String>>,
        then: (Res) -> Unit,
    ) {
        // Each history pair becomes an object with role and text, in list order.
        val h = JSONArray()
        for ((role, text) in history)
            h.put(JSONObject().put("role", role).put("text", text))
        // A signed POST, so it waits behind earlier writes.
        call(
            ctx,
            "/help/ask",
            "POST",
            JSONObject().put("question", question).put("history", h),
            then = then,
        )
    }

    /**
     * then defaults to a no-op.
     */
    fun matchLeave(ctx: Context, matchId: String, then: (Res) -> Unit = {}) =
        call(ctx, "/matches/$matchId/leave", "POST", JSONObject(), then = then)

    // ── Training ──────────────────────────────────────────────────────────

    /** Starts a "local_sparring" training match with the given [setup]. */
    fun trainingMatch(ctx: Context, setup: String, startingScore: Int, legsToWin: Int, then: (Res) -> Unit) =
        trainingMatch(ctx, "local_sparring", setup, startingScore, legsToWin, then)

    /**
     * Sparring match of the human against a guest: cricket when [gameType]
     * is "cricket", x01 otherwise.
     */
    fun trainingSparring(ctx: Context, gameType: String, startingScore: Int, legsToWin: Int, then: (Res) -> Unit) {
        // Any gameType other than cricket is sent as x01.
        call(
            ctx,
            "/training/match",
            "POST",
            JSONObject()
                .put("trainingMode", "local_sparring")
                .put("sparringSetup", "human_vs_guest")
                .put("sparringStartingScore", startingScore)
                .put("sparringLegsToWin", legsToWin)
                .put("sparringGameType", if (gameType == "cricket") "cricket" else "x01")
                .put("scoringOrigin", "app"),
            then = then,
        )
    }

    /**
     * Starts a training match in [mode]; only the fields that mode uses are
     * sent (checkout clamps [startingScore] to 2..170).
     */
    fun trainingMatch(ctx: Context, mode: String, setup: String, startingScore: Int, legsToWin: Int, then: (Res) -> Unit) {
        // Every mode sends trainingMode and scoringOrigin; other fields depend on the branch
        // below.
        val body = JSONObject()
            .put("trainingMode", mode)
            .put("scoringOrigin", "app")
        // An unknown mode adds nothing more. Checkout clamps the score, 1 to 2 and 501 to 170, and
        // sends neither setup nor legsToWin.
        when (mode) {
            "around_clock" -> body.put("aroundClockSetup", setup)
            "checkout" -> body.put("startingScore", startingScore.coerceIn(2, 170))
            "local_sparring" -> body.put("sparringSetup", setup)
                .put("sparringStartingScore", startingScore)
                .put("sparringLegsToWin", legsToWin)
                .put("sparringGameType", "x01")
        }
        // A signed write.
        call(ctx, "/training/match", "POST", body, then = then)
    }

    // ── Multiplayer ──

    /**
     * Visit submit. Every submit carries a fresh UUID Idempotency-Key that is
     * reused by the retries of this visit. When [visitRetryDelayMs] gives a
     * delay for a rejection, the visit is sent again after that delay; every
     * other result goes to [then].
     */
    fun matchVisit(
        ctx: Context,
        matchId: String,
        total: Int,
        checkoutDart: Int?,
        expect: JSONObject? = null,
        openedIn: Boolean? = null,
        then: (Res) -> Unit,
    ) {
        // total and source are always sent; the optional fields only when not null.
        val body = JSONObject().put("total", total).put("source", "manual_per_visit")
        if (checkoutDart != null) body.put("checkoutDart", checkoutDart)
        if (expect != null) body.put("expect", expect)
        if (openedIn != null) body.put("openedIn", openedIn)
        // The UUID is made once here and kept in headers, so every retry of this visit carries the
        // same key.
        matchVisitAttempt(ctx, matchId, body, mapOf("Idempotency-Key" to UUID.randomUUID().toString()), then, attempt = 0)
    }

    /**
     * One attempt; on a retryable error it schedules the next attempt itself, with attempt
     * counting up from 0.
     */
    private fun matchVisitAttempt(
        ctx: Context,
        matchId: String,
        body: JSONObject,
        headers: Map<String, String>,
        then: (Res) -> Unit,
        attempt: Int,
    ) {
        // Each attempt is a fresh signed write through call, so it queues behind other writes and
        // clears the memo again.
        call(ctx, "/matches/$matchId/visit", "POST", body, headers = headers, then = { res ->
            val err = res as? Res.Err
            val delayMs = err?.let { visitRetryDelayMs(it.code, it.reason, attempt) }
            if (delayMs == null) {
                // Success, or an error for which visitRetryDelayMs gives null, ends the chain and
                // reaches the caller exactly once.
                then(res)
            } else {
                // The cast holds because delayMs can only be non-null when res is an Err.
                if (Perf.on(ctx)) Perf.log(ctx, "visit retry ${attempt + 1} in $delayMs ms (${(res as Res.Err).code} ${res.reason ?: ""})")
                // postDelayed on the main handler, so the wait holds no worker thread; body and
                // headers are reused unchanged.
                main.postDelayed({ matchVisitAttempt(ctx, matchId, body, headers, then, attempt + 1) }, delayMs)
            }
        })
    }

    /**
     * One-shot visit submit: the same /matches/{id}/visit route as
     * [matchVisit], with the caller's Idempotency-Key [key] and the board
     * session header for [eventId], but with no internal retry.
     */
    fun matchVisitOnce(
        ctx: Context,
        matchId: String,
        eventId: String,
        body: JSONObject,
        key: String,
        then: (Res) -> Unit,
    ) {
        // pinHeaders is merged after the board headers that call adds, so the token for eventId
        // wins; the caller's key goes in the same map.
        call(ctx, "/matches/$matchId/visit", "POST", body, headers = pinHeaders(ctx, eventId) + mapOf("Idempotency-Key" to key), then = then)
    }

    // ── Multiplayer score correction ──
    // [matchUndo] takes back the last visit; [expect] is sent along when given.

    fun matchUndo(ctx: Context, matchId: String, source: String = "manual_per_visit", expect: JSONObject? = null, then: (Res) -> Unit) {
        // source defaults to manual_per_visit.
        val body = JSONObject().put("source", source)
        // expect is added only when given.
        if (expect != null) body.put("expect", expect)
        // A signed write.
        call(ctx, "/matches/$matchId/undo", "POST", body, then = then)
    }

    /** Reads the match's revision. */
    fun matchRev(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/rev", then = then)

    /** Reads the match's scoring state. */
    fun matchScoringState(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/scoring-state", then = then)

    /**
     * Dart-level visit edit. darts: (segment, multiplier) pairs, or empty to
     * set the visit's total to 0. The multiplier is clamped to 1..3 and is
     * always 1 for segment 0.
     */
    fun matchPatchVisitDarts(ctx: Context, matchId: String, visitId: String, darts: List<Pair<Int, Int>>, then: (Res) -> Unit) {
        // An empty list sends only total 0 instead of a darts array.
        val body = if (darts.isEmpty()) JSONObject().put("total", 0)
        else {
            val arr = JSONArray()
            for ((seg, mult) in darts)
                // Example: (20, 5) sends multiplier 3, (20, 0) sends 1, and (0, 3) sends 1 because
                // segment 0 is forced to 1.
                arr.put(JSONObject().put("segment", seg).put("multiplier", if (seg == 0) 1 else mult.coerceIn(1, 3)))
            JSONObject().put("darts", arr)
        }
        // PATCH of one visit.
        call(ctx, "/matches/$matchId/visits/$visitId", "PATCH", body, then = then)
    }

    /** Total-only correction of a visit. */
    fun matchPatchVisitTotal(ctx: Context, matchId: String, visitId: String, total: Int, then: (Res) -> Unit) {
        // PATCH with only total.
        call(ctx, "/matches/$matchId/visits/$visitId", "PATCH",
            JSONObject().put("total", total), then = then)
    }

    /** Device-board session header: X-Tournament-Access-Token with the stored
        board session's token, only when that session belongs to [eventId]. */
    private fun pinHeaders(ctx: Context, eventId: String): Map<String, String> {
        // Unlike boardHeaders, this checks the stored session against an explicit event id and
        // ignores boardEvent.
        val s = Config.boardSession(ctx)
        // A session for another event gives an empty map.
        return if (s != null && s.eventId == eventId)
            mapOf("X-Tournament-Access-Token" to s.token)
        else emptyMap()
    }

    /** This device's board for the tournament. */
    fun deviceBoard(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board", headers = pinHeaders(ctx, eventId), then = then)

    /** Pin this device to a board. */
    fun setDeviceBoard(ctx: Context, eventId: String, boardNumber: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board", "PUT", JSONObject().put("boardNumber", boardNumber), headers = pinHeaders(ctx, eventId), then = then)

    /** Reads what comes next on this device's board. */
    fun deviceBoardNext(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board/next", headers = pinHeaders(ctx, eventId), then = then)

    /**
     * confirmBusy is sent only as true.
     */
    fun matchStart(ctx: Context, matchId: String, confirmBusy: Boolean = false, then: (Res) -> Unit) = call(ctx, "/matches/$matchId/start", "POST", JSONObject().apply { if (confirmBusy) put("confirmBusy", true) }, then = then)

    /** Read one match by id. */
    fun matchRead(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId", then = then)

    /**
     * POST of the winner id for one leg's bull-off.
     */
    fun matchBullOffResolution(ctx: Context, matchId: String, legId: String, winnerId: String, then: (Res) -> Unit) = call(ctx, "/matches/$matchId/legs/$legId/bull-off-resolution", "POST", JSONObject().put("winnerId", winnerId), then = then)

    /**
     * One dart → POST /matches/{id}/throw-at. [mmX]/[mmY] are sent as
     * hitX/hitY, rounded to 0.01, only when both are finite and within
     * ±400. [expect] and [idempotencyKey] are sent when given.
     */
    fun throwAt(
        ctx: Context, matchId: String,
        slotIndex: Int, segment: Int, multiplier: Int,
        mmX: Double, mmY: Double,
        fromCamera: Boolean,
        expect: JSONObject? = null, idempotencyKey: String? = null,
        then: (Res) -> Unit,
    ) {
        // holdHandover is always sent.
        val body = JSONObject()
            .put("slotIndex", slotIndex)
            .put("segment", segment).put("multiplier", multiplier)
            .put("source", throwAtSource(fromCamera))
            .put("holdHandover", true)
        // Both coordinates must be finite and within ±400 mm, or neither is sent: one NaN or a
        // value of 401.0 drops both.
        if (!mmX.isInfinite() && !mmX.isNaN() && !mmY.isInfinite() && !mmY.isNaN() &&
            kotlin.math.abs(mmX) <= 400.0 && kotlin.math.abs(mmY) <= 400.0) {
            // Rounded to two decimals: 12.3456 gives 12.35.
            body.put("hitX", Math.round(mmX * 100.0) / 100.0)
            body.put("hitY", Math.round(mmY * 100.0) / 100.0)
        }
        // expect is added only when given.
        if (expect != null) body.put("expect", expect)
        // Same optional Idempotency-Key handling as matchThrow.
        val headers = if (idempotencyKey != null) mapOf("Idempotency-Key" to idempotencyKey) else emptyMap()
        // A signed write.
        call(ctx, "/matches/$matchId/throw-at", "POST", body, headers = headers, then = then)
    }

    @Throws(JSONException::class)
    fun advanceTurn(ctx: Context, matchId: String, force: Boolean, then: (Res) -> Unit) {
        // force is always present, true or false.
        call(ctx, "/matches/$matchId/advance-turn", "POST", JSONObject().put("force", force), then = then)
    }

    // Organizer result correction. Set counts are sent only when both are given.
    fun matchEditResult(ctx: Context, id: String, matchId: String, p1Legs: Int, p2Legs: Int, p1Sets: Int?, p2Sets: Int?, force: Boolean = false, then: (Res) -> Unit) {
        // Legs are always sent.
        val b = JSONObject().put("player1Legs", p1Legs).put("player2Legs", p2Legs)
        // Sets only when both counts are given, so one null drops both.
        if (p1Sets != null && p2Sets != null) b.put("player1Sets", p1Sets).put("player2Sets", p2Sets)
        // force only as true.
        if (force) b.put("force", true)
        call(ctx, "/tournaments/$id/matches/$matchId/result", "POST", b, then = then)
    }

    fun bracketResetMatch(ctx: Context, id: String, matchId: String, cascade: Boolean, then: (Res) -> Unit) {
        // matchId is always sent.
        val b = JSONObject().put("matchId", matchId)
        // cascade only as true.
        if (cascade) b.put("cascade", true)
        call(ctx, "/tournaments/$id/bracket/reset-match", "POST", b, then = then)
    }

    /** Organizer announcement. A null text is sent as JSON null. */
    fun tournamentAnnouncement(ctx: Context, id: String, text: String?, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/announcement", "PUT", JSONObject().put("text", text ?: JSONObject.NULL), then = then)
    }

    fun tournamentReopen(ctx: android.content.Context, id: String, then: (Res) -> Unit) {
        // Sends {}.
        call(ctx, "/tournaments/$id/reopen", "POST", JSONObject(), then = then)
    }

    fun matchMemo(ctx: android.content.Context, id: String, matchId: String, memo: String?, then: (Res) -> Unit) {
        // A null memo is sent as JSON null.
        call(ctx, "/tournaments/$id/matches/$matchId/memo", "PUT",
            JSONObject().put("memo", memo ?: JSONObject.NULL), then = then)
    }

    fun matchHandStats(ctx: android.content.Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) {
        // body is sent as given.
        call(ctx, "/tournaments/$id/matches/$matchId/hand-stats", "PUT", body, then = then)
    }

    fun matchVisitEdit(ctx: android.content.Context, id: String, matchId: String, visitId: String, total: Int, then: (Res) -> Unit) {
        // PATCH with only total, under the tournament path.
        call(ctx, "/tournaments/$id/matches/$matchId/visits/$visitId", "PATCH", JSONObject().put("total", total), then = then)
    }

    fun matchChangeFormat(ctx: android.content.Context, id: String, matchId: String,
                          legsToWin: Int, setsToWin: Int?, dryRun: Boolean,
                          inMode: String? = null, outMode: String? = null,
                          rules: MatchStartRules? = null,
                          handicap: Pair<SideHandicap, SideHandicap>? = null,
                          visitLimit: VisitLimitWire? = null,
                          then: (Res) -> Unit) {
        // legsToWin is always sent; every other field only when given.
        val b = JSONObject().put("legsToWin", legsToWin)
        // The visit limit is only sent when provided; the per-player cap
        // goes out as null when the limit is disabled or has no cap.
        visitLimit?.let {
            // enabled is sent as is; perPlayerVisits carries the cap only when enabled and set.
            // Example: enabled false with cap 10 sends null.
            b.put("visitLimit", JSONObject()
                .put("enabled", it.enabled)
                .put("perPlayerVisits", if (it.enabled && it.perPlayer != null) it.perPlayer else JSONObject.NULL))
        }
        // setsToWin only when not null.
        setsToWin?.let { b.put("setsToWin", it) }
        if (inMode != null) b.put("inMode", inMode)
        if (outMode != null) b.put("outMode", outMode)
        // All four start rules go together when rules is given.
        rules?.let {
            b.put("throwOrder", it.throwOrder)
                .put("setThrowOrder", it.setThrowOrder)
                .put("decidingLegBull", it.decidingLegBull)
                .put("bullOffChoice", it.bullOffChoice)
        }
        // The handicap is only sent when provided; a missing start score
        // goes out as null.
        handicap?.let { (a, bv) ->
            b.put("handicap", JSONObject()
                .put("player1StartScore", a.startScore ?: JSONObject.NULL)
                .put("player2StartScore", bv.startScore ?: JSONObject.NULL)
                .put("player1LegsHeadStart", a.legsHeadStart)
                .put("player2LegsHeadStart", bv.legsHeadStart))
        }
        // dryRun only as true.
        if (dryRun) b.put("dryRun", true)
        // PUT of the whole format change.
        call(ctx, "/tournaments/$id/matches/$matchId/format", "PUT", b, then = then)
    }

    /** Offline league: sends the match start rules
     *  {throwOrder,setThrowOrder,decidingLegBull,bullOffChoice} as a
     *  PATCH, plus the handicap flag when it is given. */
    fun eventMatchRules(ctx: android.content.Context, id: String, rules: MatchStartRules,
                        handicap: Boolean?, then: (Res) -> Unit) {
        // The four start rules are always present.
        val body = JSONObject()
            .put("throwOrder", rules.throwOrder)
            .put("setThrowOrder", rules.setThrowOrder)
            .put("decidingLegBull", rules.decidingLegBull)
            .put("bullOffChoice", rules.bullOffChoice)
        // The handicap flag is only sent when provided.
        if (handicap != null) body.put("handicap", handicap)
        // Same format path used by the other offline-league patches.
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", body, then = then)
    }

    // Fetches the tournament's handicaps.
    fun eventHandicaps(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/handicaps", then = then)

    /** Sets one player's handicap, addressed by participant or, without
     *  one, by registration (user id). A null start score and a missing
     *  or non-positive legs value are sent as null. */
    fun playerHandicap(ctx: android.content.Context, id: String,
                       participantId: String?, userId: String?,
                       startScore: Int?, legs: Int?,
                       then: (Res) -> Unit) {
        // Example: legs 0 or -1 sends null, legs 2 sends 2; a null startScore sends null.
        val body = JSONObject()
            .put("startScore", startScore ?: JSONObject.NULL)
            .put("legs", if (legs != null && legs > 0) legs else JSONObject.NULL)
        // participantId wins when both ids are given.
        val target = if (participantId != null) "participants/$participantId"
                     else "registrations/$userId"
        // PUT to the chosen target's handicap.
        call(ctx, "/tournaments/$id/$target/handicap", "PUT", body, then = then)
    }

    /** Sets the leg's starting player as decided by a bull-off. */
    fun matchSetLegStarter(ctx: android.content.Context, matchId: String, participantId: String, bullOffWinnerId: String, then: (Res) -> Unit) =
        call(
            ctx,
            "/matches/$matchId/set-starting-player",
            "POST",
            JSONObject()
                .put("participantId", participantId)
                .put("method", "bull_off")
                .put("bullOffWinnerId", bullOffWinnerId),
            then = then
        )

    // Fetches the tournament's boards.
    fun eventBoards(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/boards", then = then)

    // Assigns (or clears, boardNumber=null) a board for one match.
    // swap and bump are only sent when set.
    fun matchMoveBoard(ctx: android.content.Context, id: String, matchId: String,
                       boardNumber: Int?, swap: Boolean = false, bump: Boolean = false,
                       then: (Res) -> Unit) {
        // A null boardNumber is sent as JSON null; swap and bump only as true.
        val b = JSONObject().put("boardNumber", boardNumber ?: JSONObject.NULL)
        if (swap) b.put("swap", true)
        if (bump) b.put("bump", true)
        // PUT on the match's board.
        call(ctx, "/tournaments/$id/matches/$matchId/board", "PUT", b, then = then)
    }

    // Fetches the match's board hold.
    fun matchBoardHold(ctx: android.content.Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/board-hold", then = then)

    // Releases the match's board hold.
    fun matchBoardHoldRelease(ctx: android.content.Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/board-hold/release", "POST", JSONObject(), then = then)

    // Group stage: toggles whether late group entry is allowed.
    fun setLateGroupEntry(ctx: android.content.Context, id: String, allowed: Boolean, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/late-group-entry", "PUT", JSONObject().put("allowed", allowed), then = then)

    // Fetches the replace-player overview.
    fun replaceOverview(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/replace-player", then = then)

    // Replaces the leaving participant with the given newcomer.
    fun replacePlayer(ctx: android.content.Context, id: String, leaverParticipantId: String, newcomer: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants/$leaverParticipantId/replace-player", "POST", newcomer, then = then)

    // TV display control: list the devices, then show a tournament on one.
    fun tvDevices(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/tv/devices", then = then)
    /**
     * tournamentId goes in the body; the path holds the event and device.
     */
    fun tvShowEvent(ctx: android.content.Context, id: String, deviceId: String,
                    tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/tv/devices/$deviceId/show", "POST",
            JSONObject().put("tournamentId", tournamentId), then = then)

    // Playoff bye rule: fetch and change it.
    fun playoffByeRule(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/playoff/bye-rule", then = then)

    /**
     * rule is always sent.
     */
    fun setPlayoffByeRule(ctx: android.content.Context, id: String, rule: String,
                          confirmRebuild: Boolean = false, then: (Res) -> Unit) {
        val body = JSONObject().put("rule", rule)
        // confirmRebuild only as true.
        if (confirmRebuild) body.put("confirmRebuild", true)
        call(ctx, "/tournaments/$id/playoff/bye-rule", "PATCH", body, then = then)
    }

    /**
     * Signed GET of the live pairs.
     */
    fun livePairs(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live", then = then)

    /**
     * Both participant ids go in the body.
     */
    fun livePairCreate(ctx: android.content.Context, id: String, a: String, b: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live", "POST", JSONObject().put("aParticipantId", a).put("bParticipantId", b), then = then)

    /**
     * Leaving and joining participants are both sent.
     */
    fun livePairReplace(ctx: android.content.Context, id: String, sideId: String, leave: String, join: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live/$sideId/replace", "POST", JSONObject().put("leaveParticipantId", leave).put("joinParticipantId", join), then = then)

    /**
     * The GET here previews; decideByes posts to the same path.
     */
    fun decideByesPreview(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/playoff/decide-byes", then = then)

    /** Persists the group's standings order for tied players as the
     *  given participant order. */
    fun groupTieOrder(ctx: android.content.Context, id: String, groupId: String, participantIds: List<String>, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/tie-order", "PUT",
            JSONObject().put("participantIds", JSONArray(participantIds)), then = then)
    /** Decides the playoff byes. */
    fun decideByes(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/playoff/decide-byes", "POST", JSONObject(), then = then)


    // Visit limit for the tournament. `perPlayer` is sent as null when the
    // limit is disabled or has no cap; `dryRun` is only sent when set.
    fun eventVisitLimit(ctx: android.content.Context, id: String, enabled: Boolean, perPlayer: Int?, dryRun: Boolean = false, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/visit-limit", "PUT",
            JSONObject().put("enabled", enabled)
                .put("perPlayerVisits", if (enabled && perPlayer != null) perPlayer else JSONObject.NULL)
                .apply { if (dryRun) put("dryRun", true) }, then = then)
    // Adds a guest participant; `lateEntry` is only sent when set.
    fun eventAddGuest(ctx: android.content.Context, id: String, firstName: String, lastName: String, lateEntry: Boolean, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/guest-participants", "POST", JSONObject().put("firstName", firstName).put("lastName", lastName).apply { if (lateEntry) put("lateEntry", true) }, then = then)

    /**
     * DELETE with no body.
     */
    fun eventRemoveParticipant(ctx: android.content.Context, id: String, participantId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants/$participantId", "DELETE", then = then)

/** Mobile client for the server API. */

    sealed class Res {
        // json is set for object bodies, array for array bodies, raw always; notModified marks a
        // 304 answered from the stored body.
        data class Ok(val json: JSONObject?, val array: JSONArray?, val raw: String, val notModified: Boolean = false) : Res()
        // code is the HTTP status or a negative transport code; reason is the machine code when
        // one was found; body is the parsed error JSON when there was one.
        data class Err(val code: Int, val message: String, val reason: String? = null, val body: JSONObject? = null) : Res()
    }

    /**
     * The registration is addressed by user id.
     */
    fun markJunior(ctx: Context, id: String, userId: String, junior: Boolean, then: (Res) -> Unit) {
        // PATCH with the junior flag always present.
        call(ctx, "/tournaments/$id/registrations/$userId/junior", "PATCH",
            JSONObject().put("junior", junior), then = then)
    }

    // Participant-keyed twin of markJunior.
    fun markParticipantJunior(ctx: Context, id: String, participantId: String, junior: Boolean, then: (Res) -> Unit) {
        // Addressed by participant id instead of user id.
        call(ctx, "/tournaments/$id/participants/$participantId/junior", "PATCH",
            JSONObject().put("junior", junior), then = then)
    }
    /**
     * Same registration addressing as markJunior.
     */
    fun markRegistrationPaid(ctx: Context, id: String, userId: String, paid: Boolean, then: (Res) -> Unit) {
        // PATCH with paid always present.
        call(ctx, "/tournaments/$id/registrations/$userId/paid", "PATCH",
            JSONObject().put("paid", paid), then = then)
    }

    // A null min / max is sent as JSON null, so both bounds are always in the body.
    fun eventAverageRange(ctx: Context, id: String, min: Double?, max: Double?, then: (Res) -> Unit) {
        // PATCH of only the two average bounds.
        call(ctx, "/tournaments/$id/registration-settings", "PATCH",
            JSONObject()
                .put("averageMin", min ?: JSONObject.NULL)
                .put("averageMax", max ?: JSONObject.NULL),
            then = then)
    }

    /**
     * Sends {}.
     */
    fun matchScoringHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) {
        // A signed write, ordered with other writes.
        call(ctx, "/matches/$matchId/scoring-heartbeat", "POST", JSONObject(), then = then)
    }

    // --- Board release.
    fun matchBoardRelease(ctx: Context, matchId: String, then: (Res) -> Unit = {}) {
        // Sends {}; then defaults to a no-op.
        call(ctx, "/matches/$matchId/board-release", "POST", JSONObject(), then = then)
    }

    /**
     * Carries the event's board token when the stored session matches eventId.
     */
    fun boardHoldsRelease(ctx: Context, eventId: String, then: (Res) -> Unit = {}) {
        // then defaults to a no-op.
        call(ctx, "/tournaments/$eventId/board-holds/release", "POST", JSONObject(),
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // --- Board devices: which device is checked in to which board.
    fun boardDevices(ctx: Context, id: String, then: (Res) -> Unit) {
        // Signed GET.
        call(ctx, "/tournaments/$id/board-devices", then = then)
    }

    fun boardDeviceDisconnect(ctx: Context, id: String, sessionId: String, then: (Res) -> Unit) {
        // Sends {}.
        call(ctx, "/tournaments/$id/board-devices/$sessionId/disconnect", "POST", JSONObject(), then = then)
    }

    // Sets another device's board; a null boardNumber is sent as JSON null.
    fun boardDeviceSetBoard(ctx: Context, id: String, sessionId: String, boardNumber: Int?, then: (Res) -> Unit) {
        // A null boardNumber is sent as JSON null.
        call(ctx, "/tournaments/$id/board-devices/$sessionId/board", "PUT",
            JSONObject().put("boardNumber", boardNumber ?: JSONObject.NULL), then = then)
    }

    // --- Tie legs. Every request carries the event's pin headers (pinHeaders).
    fun tieLegs(ctx: Context, eventId: String, then: (Res) -> Unit) {
        // A GET with the event's board token.
        call(ctx, "/tournaments/$eventId/tie-legs", headers = pinHeaders(ctx, eventId), then = then)
    }

    fun tieLeg(ctx: Context, eventId: String, legId: String, then: (Res) -> Unit) {
        // Same headers as tieLegs.
        call(ctx, "/tournaments/$eventId/tie-legs/$legId", headers = pinHeaders(ctx, eventId), then = then)
    }

    // Sets the opening order for a leg; a given revision is sent as expectRevision.
    fun tieLegOrder(ctx: Context, eventId: String, legId: String, participantIds: List<String>, revision: Int?, then: (Res) -> Unit) {
        // The order is sent as given, as a JSON array.
        val body = JSONObject().put("participantIds", JSONArray(participantIds))
        // expectRevision only when a revision is given.
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/order", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // Posts a visit; optional fields are left out when null.
    fun tieLegVisit(ctx: Context, eventId: String, legId: String, score: Int, checkoutDart: Int?, revision: Int?, openedIn: Boolean? = null, then: (Res) -> Unit) {
        // score is always sent.
        val body = JSONObject().put("score", score)
        if (checkoutDart != null) body.put("checkoutDart", checkoutDart)
        // openedIn only when given.
        if (openedIn != null) body.put("openedIn", openedIn)
        // expectRevision only when given.
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/visits", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    /**
     * Undo sends only the optional revision.
     */
    fun tieLegUndo(ctx: Context, eventId: String, legId: String, revision: Int?, then: (Res) -> Unit) {
        // With no revision the undo body is {}.
        val body = JSONObject()
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/undo", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // --- Autoscore: sessions and their darts.

    fun autoscoreSession(ctx: Context, p: AutoscorePassport, matchId: String?, then: (Res) -> Unit) {
        // Only the clipped copy's fields are sent; p is not read again.
        val c = p.clipped()
        // Every passport field goes on the wire; blank text fields become "unknown".
        val body = JSONObject()
            .put("platform", c.platform)
            .put("device", c.device.ifBlank { "unknown" })
            .put("appBuild", c.appBuild.ifBlank { "unknown" })
            .put("eye", c.eye)
            .put("modelVersion", c.modelVersion.ifBlank { "unknown" })
            .put("runtime", c.runtime.ifBlank { "unknown" })
        // matchId only when given.
        if (matchId != null) body.put("matchId", matchId)
        // A signed write.
        call(ctx, "/autoscore/sessions", "POST", body, then = then)
    }

    fun autoscoreDarts(ctx: Context, sessionId: String, darts: List<AutoscoreDart>, then: (Res) -> Unit) {
        // All darts go in one array in list order.
        val arr = JSONArray()
        for (d in darts) {
            // Each dart sends its kind's wire value.
            val o = JSONObject().put("kind", d.kind.wire)
            // The four numeric fields are each left out when null.
            if (d.cameraSegment != null) o.put("cameraSegment", d.cameraSegment)
            if (d.cameraMultiplier != null) o.put("cameraMultiplier", d.cameraMultiplier)
            if (d.segment != null) o.put("segment", d.segment)
            if (d.multiplier != null) o.put("multiplier", d.multiplier)
            arr.put(o)
        }
        // The darts array is wrapped under the darts key.
        call(ctx, "/autoscore/sessions/$sessionId/darts", "POST",
            JSONObject().put("darts", arr), then = then)
    }

    // Reads the player's autoscore accuracy.
    fun autoscoreAccuracy(ctx: Context, then: (Res) -> Unit) {
        // Signed GET of the caller's accuracy.
        call(ctx, "/me/autoscore-accuracy", then = then)
    }

    /**
     * Two flags shared by pollWithDeadline and its fetcher; both are read and written under the
     * instance's monitor.
     */
    private class PollTry { var done = false; var abandoned = false }
}
