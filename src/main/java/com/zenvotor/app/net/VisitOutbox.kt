package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.core.OutboxVerdict
import com.zenvotor.app.core.OutboxVisit
import com.zenvotor.app.core.allowedCheckoutDarts
import com.zenvotor.app.core.outboxBackoffMs
import com.zenvotor.app.core.outboxVerdict
import com.zenvotor.app.core.visitRefusalText
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Per-match outbox of visits, persisted in SharedPreferences and delivered one at a time, oldest
 * first. One instance per match, held app-wide.
 *
 * When the head visit fails for good, it and every entry after it are dropped and reported as
 * rolled back.
 */
class VisitOutbox private constructor(
    private val app: Context,
    val matchId: String
) {
    interface Listener {
        /** The entries changed. */
        fun outboxChanged()

        /** [dropped] was rolled back; [first] is the visit that failed. */
        fun outboxRolledBack(first: OutboxVisit, dropped: List<OutboxVisit>, message: String, allowedDarts: List<Int>?)

        /** [e] was confirmed; [json] is the server's answer, or null when it was confirmed from the match document. */
        fun outboxConfirmed(e: OutboxVisit, json: JSONObject?)

        /** Delivery stopped; [dropped] are the unconfirmed entries that were removed. */
        fun outboxStopped(err: Api.Res.Err, dropped: List<OutboxVisit>)
    }

    var listener: Listener? = null

    private val handler = Handler(Looper.getMainLooper())

    private var list: MutableList<OutboxVisit> = read().toMutableList()
    private var sending = false
    private var timerSet = false
    private var stopped = false

    /** A copy of the entries, oldest first. */
    fun entries(): List<OutboxVisit> = list.toList()

    /** Number of entries not yet confirmed. */
    fun unsent(): Int = list.count { it.status != "confirmed" }

    /** True while a request is in flight. */
    fun inFlight(): Boolean = sending

    /** Whether the last retried answer was a network failure or a 502-504 error. */
    var lastFailedNetwork = false
        private set

    /** Queue a visit; queueing also clears a stop and starts delivery. */
    fun enqueue(e: OutboxVisit) {
        list.add(e)
        stopped = false
        persist()
        pump()
    }

    /** Removes the last entry if it is queued and was never attempted. */
    fun removeLastUnsent(): OutboxVisit? {
        val last = list.lastOrNull() ?: return null
        // Only a queued entry that was never attempted can be taken back, because an attempted one
        // may already have reached the server.
        if (last.status != "queued" || last.attempts > 0) return null
        list.removeAt(list.size - 1)
        persist()
        return last
    }

    /** Removes the last entry, but only when every entry is confirmed. */
    fun dropLastConfirmed(): OutboxVisit? {
        // This refuses while any entry is still unconfirmed, so the entry removed is never one
        // awaiting delivery.
        if (list.any { it.status != "confirmed" }) return null
        val last = list.lastOrNull() ?: return null
        list.removeAt(list.size - 1)
        persist()
        return last
    }

    /** Drop every confirmed entry [isAbsorbed] accepts. */
    fun absorb(isAbsorbed: (OutboxVisit) -> Boolean) {
        val kept = list.filterNot { it.status == "confirmed" && isAbsorbed(it) }
        // When nothing is absorbed, nothing is persisted and the listener is not called.
        if (kept.size == list.size) return
        list = kept.toMutableList()
        persist()
    }

    /** Drops the entry with [id] and everything after it, and reports them as rolled back with [message]. */
    fun rollbackFrom(id: String, message: String) {
        val index = list.indexOfFirst { it.id == id }
        // An unknown id is ignored and nothing is reported.
        if (index < 0) return
        val dropped = dropFrom(index)
        persist()
        listener?.outboxRolledBack(dropped.first(), dropped, message, null)
    }

    /** Cancels a pending retry timer and tries to send now. */
    fun wake() {
        if (timerSet) {
            // Clearing timerSet is what lets pump go ahead; a request already in flight still
            // blocks it.
            handler.removeCallbacks(tick)
            timerSet = false
        }
        pump()
    }

    private fun dropFrom(index: Int): List<OutboxVisit> {
        // subList is a view of list, so the dropped entries are copied before list is replaced.
        val dropped = list.subList(index, list.size).toList()
        list = list.subList(0, index).toMutableList()
        return dropped
    }

    private fun replace(e: OutboxVisit) {
        val index = list.indexOfFirst { it.id == e.id }
        if (index >= 0) list[index] = e
    }

    private val tick = Runnable {
        timerSet = false
        pump()
    }

    private fun pump() {
        // only one request at a time
        if (sending || timerSet || stopped) return
        // the oldest entry not yet confirmed
        val head = list.firstOrNull { it.status != "confirmed" } ?: return
        sending = true
        // Attempts go up and the entry is persisted as "sending" before the request. If the
        // process dies, read() turns it back into "queued" and the attempt count is kept.
        val attemptedAt = head.copy(status = "sending", attempts = head.attempts + 1)
        replace(attemptedAt)
        persist()

        val body = try {
            JSONObject(attemptedAt.body)
        } catch (e: Exception) {
            // A body that is not valid JSON is rebuilt from the total alone.
            JSONObject()
                .put("total", attemptedAt.total)
                .put("source", "manual_per_visit")
        }
        Api.matchVisitOnce(app, matchId, attemptedAt.eventId, body, attemptedAt.id) { r -> answered(attemptedAt, r) }
    }

    private fun answered(e: OutboxVisit, r: Api.Res) {
        sending = false
        // the entry was dropped while the request was in flight
        if (list.none { it.id == e.id }) {
            pump()
            return
        }

        val ok = r as? Api.Res.Ok
        val ne = r as? Api.Res.Err
        val verdict = if (ok != null) outboxVerdict(200, null, ok.json?.str("result"))
                      else outboxVerdict(ne!!.code, ne.reason, null)
        // Only a retry counts here, and only for an Err whose code is -1 or 502 to 504. A
        // confirmation or rollback clears the flag.
        lastFailedNetwork = verdict == OutboxVerdict.RETRY && ne != null && (ne.code == -1 || ne.code in 502..504)

        when (verdict) {
            OutboxVerdict.CONFIRMED -> {
                val confirmed = e.copy(
                    status = "confirmed",
                    resultRemaining = ok?.json?.takeIf { it.has("remaining") && !it.isNull("remaining") }
                        ?.let { it.optInt("remaining") },
                    resultBust = ok?.json?.str("result") == "bust"
                )
                replace(confirmed); persist()
                listener?.outboxConfirmed(confirmed, ok?.json)
            }

            OutboxVerdict.RETRY -> {
                replace(e.copy(status = "queued")); persist()
                // the server's retryAfterSeconds hint, in ms
                val serverHint = ne?.body?.let {
                    // A hint of 2.5 seconds becomes 2500 ms. A missing or negative hint becomes
                    // null.
                    if (it.has("retryAfterSeconds")) Math.round(it.optDouble("retryAfterSeconds", -1.0) * 1000) else null
                }?.takeIf { ms -> ms >= 0 }
                val delay = outboxBackoffMs(
                    e.attempts,
                    if (ne?.reason == "idempotency_in_progress") serverHint ?: 1_000L else serverHint,
                    Math.random()
                )
                if (Perf.on(app)) Perf.log(app, "outbox ${e.total}: retry ${e.attempts} in ${delay} ms (${ne?.code} ${ne?.reason ?: ""})")
                timerSet = true
                handler.postDelayed(tick, delay)
                return
            }

            OutboxVerdict.RECONCILE -> {
                // reconcile keeps sending true until the document answers, so pump sends nothing
                // meanwhile.
                reconcile(e); return
            }

            OutboxVerdict.CHECKOUT -> {
                val allowed = ok?.json?.optJSONArray("allowedCheckoutDarts")
                    ?.let { a -> (0 until a.length()).map { i -> a.optInt(i, 0) } } ?: emptyList()
                val index = list.indexOfFirst { it.id == e.id }
                // The index is never negative here, because the entry was found in the list above.
                val dropped = dropFrom(index)
                persist()
                listener?.outboxRolledBack(e, dropped, "Which dart finished it?", allowedCheckoutDarts(allowed))
            }

            OutboxVerdict.ROLLBACK -> {
                val index = list.indexOfFirst { it.id == e.id }
                val dropped = dropFrom(index)
                persist()
                listener?.outboxRolledBack(
                    e, dropped, visitRefusalText(ne!!.code, ne.reason).takeIf { ne.code == 409 || ne.code == 423 } ?: ne.message,
                    null
                )
            }

            OutboxVerdict.STOP -> {
                // confirmed entries stay; everything from the first unconfirmed one is dropped
                val index = list.indexOfFirst { it.status != "confirmed" }
                val dropped = if (index < 0) emptyList() else dropFrom(index)
                // Only enqueue clears stopped. wake and the timer do nothing until then.
                stopped = true
                persist()
                listener?.outboxStopped(ne!!, dropped)
            }
        }
        // After a confirmation or rollback, the next unconfirmed entry is sent straight away.
        pump()
    }

    /**
     * The request's outcome is unknown: fetch the match document and confirm the visit if it
     * landed, otherwise roll it back.
     */
    private fun reconcile(e: OutboxVisit) {
        sending = true
        Api.matchDocument(app, matchId) { r ->
            sending = false
            if (list.none { it.id == e.id }) { pump(); return@matchDocument }

            val legs = (r as? Api.Res.Ok)?.json?.optJSONArray("legs")
            if (legs == null) {
                // no document: requeue and retry later
                replace(e.copy(status = "queued")); persist()
                timerSet = true
                // Without a document there is no server hint, so the delay comes from the attempt
                // count alone.
                handler.postDelayed(tick, outboxBackoffMs(e.attempts, null, Math.random()))
                return@matchDocument
            }

            if (delivered(e, legs)) {
                val confirmed = e.copy(status = "confirmed"); replace(confirmed); persist()
                listener?.outboxConfirmed(confirmed, null)
            } else {
                val index = list.indexOfFirst { it.id == e.id }
                val dropped = dropFrom(index)
                persist()
                listener?.outboxRolledBack(
                    e, dropped,
                    "The score changed on another device. Check it and enter the visit again.",
                    null
                )
            }
            pump()
        }
    }

    /**
     * Whether [e] shows up in one of the last two legs: the visit at [e]'s position, ordered by
     * turnIndex, for the same player, whose score equals [e]'s total or which is a bust that fits it.
     */
    private fun delivered(e: OutboxVisit, legs: JSONArray): Boolean {
        val claim = e.total
        // Index -1 or -2 gives no leg object, so a document with fewer than two legs just checks
        // what it has.
        for (leg in listOf(legs.length() - 1, legs.length() - 2)) {
            val turns = legs.optJSONObject(leg)?.optJSONArray("visits") ?: continue
            val stored = (0 until turns.length()).mapNotNull { turns.optJSONObject(it) }
                .sortedBy { it.optInt("turnIndex", 0) }
                .getOrNull(e.position) ?: continue
            // With no participantId the player check is skipped and only the position and score
            // are compared.
            if (e.participantId != null && stored.str("playerId") != e.participantId) continue
            val bust = stored.optBoolean("bust", false)
            // the sum of the darts' scores, or the visit's total when it has no darts
            val outcome = stored.optJSONArray("darts")
                ?.takeIf { it.length() > 0 }
                ?.let { darts -> (0 until darts.length()).sumOf { darts.optJSONObject(it)?.optInt("score", 0) ?: 0 } }
                ?: stored.optInt("total", -1)
            if (outcome == claim) return true
            if (bust) {
                val before = if (stored.has("startValue") && !stored.isNull("startValue")) stored.optInt("startValue") else null
                // no start value to check the bust against: accept it
                if (before == null) return true
                // A bust fits the claim when the claim is more than the start value, leaves
                // exactly 1, or equals the start value on a visit not marked winning. From a start
                // of 40, claims of 39, 40 and 45 fit; 20 does not.
                if (claim <= before && before - claim != 1 && (claim != before || e.winning)) continue
                return true
            }
        }
        return false
    }

    private fun persist() {
        val arr = JSONArray()
        for (e in list) arr.put(toJson(e))
        prefs().edit().apply {
            // An empty outbox removes its key instead of storing an empty array.
            if (list.isEmpty()) remove(KEY + matchId) else putString(KEY + matchId, arr.toString())
        }.apply()
        // The listener hears about every persisted change, including the switch to "sending".
        listener?.outboxChanged()
    }

    private fun read(): List<OutboxVisit> {
        val raw = prefs().getString(KEY + matchId, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { fromJson(it) } }
                .filter { it.matchId == matchId }
                // a send interrupted by the process ending is queued again
                .map { if (it.status == "sending") it.copy(status = "queued") else it }
        } catch (e: Exception) {
            // Stored data that will not parse yields an empty outbox.
            emptyList()
        }
    }

    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "zenvotor.board.outbox"
        // preference key prefix; the match id follows
        private const val KEY = "m:"

        // one outbox per match id
        private val all = HashMap<String, VisitOutbox>()

        fun of(ctx: Context, matchId: String): VisitOutbox {
            all[matchId]?.let { return it }
            val fresh = VisitOutbox(ctx.applicationContext, matchId)
            // The first pump is posted to the main looper rather than run here. Called on the main
            // thread, this lets the caller set listener before any callback.
            fresh.handler.post { fresh.pump() }
            all[matchId] = fresh
            return fresh
        }

        /** Clears [listener] if it is the current one, and frees an idle, empty outbox. */
        fun release(matchId: String, listener: Listener) {
            val outbox = all[matchId] ?: return
            if (outbox.listener === listener) outbox.listener = null
            // An outbox with entries, a request in flight or a pending timer stays registered, so
            // delivery goes on without a listener.
            if (outbox.list.isEmpty() && !outbox.sending && !outbox.timerSet) all.remove(matchId)
        }

        fun newId(): String = UUID.randomUUID().toString()

        private fun toJson(e: OutboxVisit) = JSONObject()
            .put("id", e.id)
            .put("matchId", e.matchId)
            .put("eventId", e.eventId)
            .put("side", e.side)
            .put("participantId", e.participantId ?: JSONObject.NULL)
            .put("total", e.total)
            .put("checkoutDart", e.checkoutDart ?: JSONObject.NULL)
            .put("legKey", e.legKey)
            .put("position", e.position)
            .put("winning", e.winning)
            .put("createdAt", e.createdAt)
            .put("status", e.status)
            .put("attempts", e.attempts)
            .put("body", e.body)
            .put("resultRemaining", e.resultRemaining ?: JSONObject.NULL)
            .put("resultBust", e.resultBust)
            // null is kept distinct from false
            .put("openedIn", e.openedIn ?: JSONObject.NULL)

        private fun fromJson(o: JSONObject): OutboxVisit? {
            val id = o.str("id") ?: return null
            val matchId = o.str("matchId") ?: return null
            val status = o.str("status") ?: return null
            // Entries with an unknown status, a side other than 1 or 2, a total outside 0 to 180,
            // or no legKey or position are skipped by read().
            if (status !in listOf("queued", "sending", "confirmed")) return null
            val side = o.optInt("side", 0)
            if (side != 1 && side != 2) return null
            val total = o.optInt("total", -1)
            if (total !in 0..180) return null
            // A checkoutDart outside 1 to 3 is read back as null.
            val checkout = if (o.isNull("checkoutDart")) null else o.optInt("checkoutDart").takeIf { it in 1..3 }
            return OutboxVisit(
                id = id,
                matchId = matchId,
                eventId = o.str("eventId") ?: "",
                side = side,
                participantId = o.str("participantId"),
                total = total,
                checkoutDart = checkout,
                legKey = o.str("legKey") ?: return null,
                position = o.optInt("position", -1).also { if (it < 0) return null },
                winning = o.optBoolean("winning", false),
                createdAt = o.optLong("createdAt", 0),
                status = status,
                attempts = o.optInt("attempts", 0),
                body = o.str("body") ?: "",
                resultRemaining = if (o.isNull("resultRemaining") || !o.has("resultRemaining")) null else o.optInt("resultRemaining"),
                resultBust = o.optBoolean("resultBust", false),
                openedIn = if (!o.has("openedIn") || o.isNull("openedIn")) null else o.optBoolean("openedIn")
            )
        }
    }
}
