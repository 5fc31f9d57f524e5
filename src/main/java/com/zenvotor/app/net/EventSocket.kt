package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenvotor.app.Config
import com.zenvotor.app.core.LiveSocketEvent
import com.zenvotor.app.core.liveControlMessage
import com.zenvotor.app.core.liveReconnectDelayMs
import com.zenvotor.app.core.liveSocketUrl
import com.zenvotor.app.core.parseLiveSocketMessage
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Per-tournament live event channel — one WebSocket per tournament, shared by
 * every subscriber for that tournament.
 *
 * - [pause] closes every socket; [resume] reconnects them.
 * - Reconnects back off via [liveReconnectDelayMs].
 * - A 401/403/404 on the ticket request, or three refused opens in a row,
 *   latch `authRefused` so the channel stops retrying until the next
 *   subscribe or resume.
 *
 * Main-thread only.
 */
object EventSocket {
    private const val TAG = "zenvotor.ws"

    @Volatile private var paused = false
    @Volatile private var visibilityHooked = false

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // the socket is long-lived
            .pingInterval(25, TimeUnit.SECONDS) // protocol-level keepalive
            .build()
    }

    private class Channel(
        val app: Context,
        val tournamentId: String,
    ) {
        var socket: WebSocket? = null
        var isOpen = false
        var connecting = false
        var authRefused = false
        var attempts = 0
        var refusedOpens = 0
        // Connection generation — late ticket/open/close callbacks for a superseded
        // connection attempt must not touch the current socket.
        var gen = 0
        val subs = ArrayList<Sub>()
        val reconnect = Runnable { connect() }

        fun unionWatched(): Set<String> = subs.fold(mutableSetOf()) { acc, s -> acc.addAll(s.watched); acc }
        fun unionDetail(): Set<String> = subs.fold(mutableSetOf()) { acc, s -> acc.addAll(s.detail); acc }

        fun start() {
            // A non-null socket means one exists, even if not yet open; don't start a second.
            if (paused || authRefused || subs.isEmpty() || isOpen || connecting || socket != null) return
            // Drop a pending backoff retry so connect() isn't run twice.
            main.removeCallbacks(reconnect)
            connect()
        }

        fun stop(reason: String) {
            main.removeCallbacks(reconnect)
            // Invalidates any in-flight ticket reply and every callback of the current listener.
            gen++
            val s = socket
            socket = null
            connecting = false
            markOpen(false)
            runCatching { s?.close(1000, reason) }
        }

        /** Mirror a changed watch set to an open socket. Closed sockets
         *  re-send the full union on the next `open`, so nothing to do then. */
        fun changeWatch(
            add: List<String>,
            remove: List<String>,
            detail: Boolean,
        ) {
            val s = socket ?: return
            if (!isOpen) return
            // Suppress the unwatch for any id another Sub still watches.
            val mine = if (detail) unionDetail() else unionWatched()
            // Ids another Sub still watches are kept. If Sub A and Sub B both watch "m1" and A
            // unwatches it, no unwatch is sent.
            val effRemove = remove.filter { it !in mine }
            val addType = if (detail) "subscribe-match" else "watch"
            val remType = if (detail) "unsubscribe-match" else "unwatch"
            liveControlMessage(addType, add)?.let { s.send(it) }
            liveControlMessage(remType, effRemove)?.let { s.send(it) }
        }

        fun markOpen(v: Boolean) {
            // Subscribers hear only transitions, never a repeat of the same state.
            if (isOpen == v) return
            isOpen = v
            for (s in subs.toList()) s.onConnected?.invoke(v)
        }

        fun scheduleReconnect() {
            if (paused || authRefused || subs.isEmpty()) return
            // attempts is reset to 0 on each good open, so the first retry after a drop passes 1.
            val delay = liveReconnectDelayMs(++attempts)
            main.removeCallbacks(reconnect)
            main.postDelayed(reconnect, delay)
        }

        fun connect() {
            if (paused || authRefused || subs.isEmpty() || connecting) return
            connecting = true
            // Each attempt takes a new generation; a ticket reply that arrives after stop() or a
            // newer connect() sees a different gen and is ignored.
            val myGen = ++gen
            Api.call(
                ctx = app,
                path = "/tournaments/$tournamentId/live-subscribe-token",
                method = "POST",
            ) { res ->
                if (myGen != gen) return@call
                // Cleared only for the current attempt; a stale reply leaves the newer attempt's
                // flag alone.
                connecting = false
                when (res) {
                    is Api.Res.Ok -> {
                        val ticket = res.json?.optString("ticket").orEmpty()
                        // A success without a ticket is treated as transient and retried with
                        // backoff.
                        if (ticket.isEmpty()) {
                            scheduleReconnect()
                            return@call
                        }
                        open(ticket, myGen)
                    }
                    is Api.Res.Err -> {
                        // Auth / membership refusals: stop retrying.
                        if (res.code == 401 || res.code == 403 || res.code == 404) {
                            // No reconnect is scheduled. The latch holds until the next
                            // subscribe() or resume() clears it.
                            authRefused = true
                            Log.i(TAG, "ticket refused ${res.code} for $tournamentId")
                        } else {
                            scheduleReconnect()
                        }
                    }
                }
            }
        }

        fun open(
            ticket: String,
            myGen: Int,
        ) {
            val url = liveSocketUrl(Config.apiBase(app), tournamentId, ticket, true)
            // Set only once onOpen has run for the current gen. It tells a refused handshake apart
            // from a drop after a good open.
            var opened = false
            val listener =
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        main.post {
                            if (myGen != gen) {
                                // A socket from a superseded attempt is closed at once, so the
                                // channel never holds two live sockets.
                                webSocket.close(1000, "stale")
                                return@post
                            }
                            opened = true
                            attempts = 0
                            refusedOpens = 0
                            markOpen(true)
                            // Replay full unions, then a ping.
                            liveControlMessage("watch", unionWatched())?.let { webSocket.send(it) }
                            liveControlMessage("subscribe-match", unionDetail())?.let { webSocket.send(it) }
                            webSocket.send("""{"type":"ping"}""")
                        }
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        val msg = parseLiveSocketMessage(text) ?: return
                        // Pongs are dropped here and never posted or passed to listeners.
                        if (msg is LiveSocketEvent.Pong) return
                        main.post {
                            if (myGen != gen) return@post
                            // Iterate a copy: a listener may close its Sub, which removes it from
                            // subs mid-loop.
                            for (s in subs.toList()) {
                                // A throwing listener is logged and the remaining subscribers
                                // still get the event.
                                if (!s.closed) runCatching { s.listener(msg) }.onFailure { e -> Log.w(TAG, "listener failed", e) }
                            }
                        }
                    }

                    // Don't go through `stop()`: that bumps `gen`, which would
                    // make every handler early-return on `myGen != gen`.
                    // Local cleanup only.
                    override fun onClosing(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) = dropped(code)

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) = dropped(-1)

                    private fun dropped(code: Int) {
                        main.post {
                            if (myGen != gen) return@post
                            // Cleared so start()'s `socket != null` guard lets a later start
                            // through.
                            socket = null
                            markOpen(false)
                            if (!opened) {
                                // Server never let us in. Stop after 3 in a
                                // row; HTTP polling stays the only path.
                                refusedOpens++
                                if (refusedOpens >= MAX_REFUSED_OPENS) {
                                    authRefused = true
                                    Log.i(TAG, "socket refused $refusedOpens times for $tournamentId — polling only")
                                    return@post
                                }
                            }
                            Log.i(TAG, "socket closed ($code) for $tournamentId — reconnecting")
                            scheduleReconnect()
                        }
                    }
                }
            // Assigned on the main thread before any posted listener callback can run.
            socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
        }
    }

    /** One component's view of a channel — watch match ids, subscribe one
     *  match, read connectivity, close. */
    interface Subscription {
        val connected: Boolean

        fun watch(matchIds: Collection<String>)

        fun unwatch(matchIds: Collection<String>)

        fun subscribeMatch(matchIds: Collection<String>)

        fun unsubscribeMatch(matchIds: Collection<String>)

        fun close()
    }

    private class Sub(
        val ch: Channel,
        val listener: (LiveSocketEvent) -> Unit,
        val onConnected: ((Boolean) -> Unit)?,
    ) : Subscription {
        val watched = linkedSetOf<String>()
        val detail = linkedSetOf<String>()
        var closed = false

        /**
         * False once closed, even while the channel itself stays open.
         */
        override val connected: Boolean get() = !closed && ch.isOpen

        override fun watch(matchIds: Collection<String>) {
            if (closed) return
            // add() is true only for new ids, so repeats are not sent again.
            val add = matchIds.filter { watched.add(it) }
            ch.changeWatch(add, emptyList(), false)
        }

        override fun unwatch(matchIds: Collection<String>) {
            if (closed) return
            val rem = matchIds.filter { watched.remove(it) }
            ch.changeWatch(emptyList(), rem, false)
        }

        override fun subscribeMatch(matchIds: Collection<String>) {
            if (closed) return
            val add = matchIds.filter { detail.add(it) }
            ch.changeWatch(add, emptyList(), true)
        }

        override fun unsubscribeMatch(matchIds: Collection<String>) {
            if (closed) return
            val rem = matchIds.filter { detail.remove(it) }
            ch.changeWatch(emptyList(), rem, true)
        }

        override fun close() {
            if (closed) return
            // Snapshot before clearing, for the unwatch and unsubscribe sent below.
            val rw = watched.toList()
            val rd = detail.toList()
            watched.clear()
            detail.clear()
            closed = true
            // Removed before changeWatch, so this Sub's own ids don't keep its own unwatch from
            // going out.
            ch.subs.remove(this)
            ch.changeWatch(emptyList(), rw, false)
            ch.changeWatch(emptyList(), rd, true)
            // Last subscriber gone: close the socket and drop the channel. A later subscribe
            // builds a fresh Channel.
            if (ch.subs.isEmpty()) {
                ch.stop("no subscribers")
                channels.remove(ch.tournamentId)
            }
        }
    }

    private val channels = HashMap<String, Channel>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Acquire the (shared) channel for [tournamentId], start it if it isn't
     * already, and invoke [listener] per parsed event.
     * Cheap to call twice per tournament — both calls share one socket. Main
     * thread only.
     */
    fun subscribe(
        ctx: Context,
        tournamentId: String,
        /** Fires when this tournament's channel opens (true) or closes (false).
         *  May be null. */
        onConnected: ((Boolean) -> Unit)? = null,
        listener: (LiveSocketEvent) -> Unit,
    ): Subscription {
        assertMain()
        hookVisibility(ctx)
        val ch =
            channels.getOrPut(tournamentId) { Channel(ctx.applicationContext, tournamentId) }
        val sub = Sub(ch, listener, onConnected)
        ch.subs.add(sub)
        // A new subscription gets a fresh try.
        ch.authRefused = false
        ch.refusedOpens = 0
        ch.start()
        return sub
    }

    /** True while [tournamentId]'s channel is open. Main thread only. */
    fun isConnected(tournamentId: String): Boolean = channels[tournamentId]?.isOpen == true

    /** Close every live socket — for a long background. Sockets reconnect on
     *  [resume]. Main thread only. */
    fun pause() {
        assertMain()
        if (paused) return
        paused = true
        // Channels stay in the map so resume() can restart them.
        for (ch in channels.values.toList()) ch.stop("paused")
    }

    /** Re-open every surviving channel — for the app coming back to the
     *  foreground. Main thread only. */
    fun resume() {
        assertMain()
        if (!paused) return
        paused = false
        for (ch in channels.values) {
            // Foregrounding clears both refusal latches before restarting.
            ch.refusedOpens = 0
            ch.authRefused = false
            ch.start()
        }
    }

    /** Hook foreground/background transitions once per process: background →
     *  [pause], foreground → [resume]. Mutates static state, so main thread. */
    private fun hookVisibility(ctx: Context) {
        // Only the first subscribe() registers the listener.
        if (visibilityHooked) return
        visibilityHooked = true
        AppVisible.ensure(ctx)
        AppVisible.listen { visible ->
            // Post to the main thread; channels are only touched there.
            main.post { if (visible) resume() else pause() }
        }
    }

    private fun assertMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Only logs; the call still goes ahead off the main thread.
            Log.w(TAG, "EventSocket called off the main thread")
        }
    }

    /** Refused opens in a row that trip `authRefused`. */
    private const val MAX_REFUSED_OPENS = 3
}
