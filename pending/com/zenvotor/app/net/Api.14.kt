package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.Config
import com.zenvotor.app.core.throwAtSource
import com.zenvotor.app.core.visitRetryDelayMs
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Server endpoints; each call hands its result to `then` as a [Res].
 */
object Api {
    /**
     * Delayed visit retries are posted to this handler, so they are scheduled on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun accountDeletionInfo(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/me/account/deletion", then = then)
    }

    fun accountDelete(ctx: Context, then: (Res) -> Unit) {
        call(
            ctx,
            "/me/account/delete",
            "POST",
            JSONObject().put("confirm", "DELETE"),
            then = then,
        )
    }

    fun helpAsk(
        ctx: Context,
        question: String,
        history: List<Pair<String, String>>,
        then: (Res) -> Unit,
    ) {
        val h = JSONArray()
        // History entries keep their list order in the array.
        for ((role, text) in history)
            h.put(JSONObject().put("role", role).put("text", text))
        call(
            ctx,
            "/help/ask",
            "POST",
            JSONObject().put("question", question).put("history", h),
            then = then,
        )
    }

    /**
     * The default callback ignores the result.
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
        val body = JSONObject()
            .put("trainingMode", mode)
            .put("scoringOrigin", "app")
        when (mode) {
            "around_clock" -> body.put("aroundClockSetup", setup)
            "checkout" -> body.put("startingScore", startingScore.coerceIn(2, 170))
            "local_sparring" -> body.put("sparringSetup", setup)
                .put("sparringStartingScore", startingScore)
                .put("sparringLegsToWin", legsToWin)
                .put("sparringGameType", "x01")
        }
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
        val body = JSONObject().put("total", total).put("source", "manual_per_visit")
        if (checkoutDart != null) body.put("checkoutDart", checkoutDart)
        if (expect != null) body.put("expect", expect)
        if (openedIn != null) body.put("openedIn", openedIn)
        // The key is generated once per visit, not once per attempt.
        matchVisitAttempt(ctx, matchId, body, mapOf("Idempotency-Key" to UUID.randomUUID().toString()), then, attempt = 0)
    }

    private fun matchVisitAttempt(
        ctx: Context,
        matchId: String,
        body: JSONObject,
        headers: Map<String, String>,
        then: (Res) -> Unit,
        attempt: Int,
    ) {
        call(ctx, "/matches/$matchId/visit", "POST", body, extraHeaders = headers, then = { res ->
            val err = res as? Res.Err
            val delayMs = err?.let { visitRetryDelayMs(it.code, it.reason, attempt) }
            if (delayMs == null) {
                // A null delay covers both success and any rejection that visitRetryDelayMs does
                // not retry, so the caller sees exactly one result per visit.
                then(res)
            } else {
                // The cast cannot fail here, because delayMs is non-null only when res is a
                // Res.Err.
                if (Perf.on(ctx)) Perf.log(ctx, "visit retry ${attempt + 1} in $delayMs ms (${(res as Res.Err).code} ${res.reason ?: ""})")
                // Retries go through the main-looper handler with the same body and headers, so
                // every attempt of one visit carries the same Idempotency-Key. The incremented
                // attempt lets visitRetryDelayMs decide when to stop.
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
        // With Map +, the right-hand map wins on a duplicate key, so the caller's key always
        // replaces any Idempotency-Key in the pin headers.
        call(ctx, "/matches/$matchId/visit", "POST", body, extraHeaders = pinHeaders(ctx, eventId) + mapOf("Idempotency-Key" to key), then = then)
    }

    // ── Multiplayer score correction ──
    // [matchUndo] takes back the last visit; [expect] is sent along when given.

    fun matchUndo(ctx: Context, matchId: String, source: String = "manual_per_visit", expect: JSONObject? = null, then: (Res) -> Unit) {
        val body = JSONObject().put("source", source)
        if (expect != null) body.put("expect", expect)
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
        // An empty list sends a total of 0 rather than an empty darts array.
        val body = if (darts.isEmpty()) JSONObject().put("total", 0)
        else {
            val arr = JSONArray()
            for ((seg, mult) in darts)
                // Segment 0 always gets multiplier 1. Other multipliers are clamped, e.g. (20, 5)
                // is sent as (20, 3) and (5, 0) as (5, 1).
                arr.put(JSONObject().put("segment", seg).put("multiplier", if (seg == 0) 1 else mult.coerceIn(1, 3)))
            JSONObject().put("darts", arr)
        }
        call(ctx, "/matches/$matchId/visits/$visitId", "PATCH", body, then = then)
    }

    /** Total-only correction of a visit. */
    fun matchPatchVisitTotal(ctx: Context, matchId: String, visitId: String, total: Int, then: (Res) -> Unit) {
        call(ctx, "/matches/$matchId/visits/$visitId", "PATCH",
            JSONObject().put("total", total), then = then)
    }

    /** Device-board session header: X-Tournament-Access-Token with the stored
        board session's token, only when that session belongs to [eventId]. */
    private fun pinHeaders(ctx: Context, eventId: String): Map<String, String> {
        val s = Config.boardSession(ctx)
        // The token is sent only for the tournament the stored session belongs to. For any other
        // eventId, or with no session, no header is added.
        return if (s != null && s.eventId == eventId)
            mapOf("X-Tournament-Access-Token" to s.token)
        else emptyMap()
    }

    /** This device's board for the tournament. */
    fun deviceBoard(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board", extraHeaders = pinHeaders(ctx, eventId), then = then)

    /** Pin this device to a board. */
    fun setDeviceBoard(ctx: Context, eventId: String, boardNumber: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board", "PUT", JSONObject().put("boardNumber", boardNumber), extraHeaders = pinHeaders(ctx, eventId), then = then)

    /** Reads what comes next on this device's board. */
    fun deviceBoardNext(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/device-board/next", extraHeaders = pinHeaders(ctx, eventId), then = then)

    /**
     * When confirmBusy is false, the body is an empty JSON object.
     */
    fun matchStart(ctx: Context, matchId: String, confirmBusy: Boolean = false, then: (Res) -> Unit) = call(ctx, "/matches/$matchId/start", "POST", JSONObject().apply { if (confirmBusy) put("confirmBusy", true) }, then = then)

    /** Read one match by id. */
    fun matchRead(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId", then = then)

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
        // JSONObject rejects NaN and infinite doubles with a JSONException, so both coordinates
        // are checked before either is put. The ±400 bound drops both values if either one is out
        // of range.
        if (!mmX.isInfinite() && !mmX.isNaN() && !mmY.isInfinite() && !mmY.isNaN() &&
            kotlin.math.abs(mmX) <= 400.0 && kotlin.math.abs(mmY) <= 400.0) {
            // This rounds to two decimals, e.g. 12.3456 * 100 = 1234.56, which rounds to 1235 and
            // gives 12.35.
            body.put("hitX", Math.round(mmX * 100.0) / 100.0)
            body.put("hitY", Math.round(mmY * 100.0) / 100.0)
        }
        if (expect != null) body.put("expect", expect)
        // Without a key, no Idempotency-Key header is sent.
        val headers = if (idempotencyKey != null) mapOf("Idempotency-Key" to idempotencyKey) else emptyMap()
        call(ctx, "/matches/$matchId/throw-at", "POST", body, extraHeaders = headers, then = then)
    }

    @Throws(JSONException::class)
    fun advanceTurn(ctx: Context, matchId: String, force: Boolean, then: (Res) -> Unit) {
        call(ctx, "/matches/$matchId/advance-turn", "POST", JSONObject().put("force", force), then = then)
    }

    // Organizer result correction. Set counts are sent only when both are given.
    fun matchEditResult(ctx: Context, id: String, matchId: String, p1Legs: Int, p2Legs: Int, p1Sets: Int?, p2Sets: Int?, force: Boolean = false, then: (Res) -> Unit) {
        val b = JSONObject().put("player1Legs", p1Legs).put("player2Legs", p2Legs)
        // If only one set count is given, both are left out.
        if (p1Sets != null && p2Sets != null) b.put("player1Sets", p1Sets).put("player2Sets", p2Sets)
        // The force flag is added only when it is true. When false, the key is absent rather than
        // false.
        if (force) b.put("force", true)
        call(ctx, "/tournaments/$id/matches/$matchId/result", "POST", b, then = then)
    }

    fun bracketResetMatch(ctx: Context, id: String, matchId: String, cascade: Boolean, then: (Res) -> Unit) {
        val b = JSONObject().put("matchId", matchId)
        // Cascade is likewise added only when it is true.
        if (cascade) b.put("cascade", true)
        call(ctx, "/tournaments/$id/bracket/reset-match", "POST", b, then = then)
    }

    /** Organizer announcement. A null text is sent as JSON null. */
    fun tournamentAnnouncement(ctx: Context, id: String, text: String?, then: (Res) -> Unit) {
        // JSONObject.put with a null value removes the key. JSONObject.NULL keeps "text" present
        // as JSON null.
        call(ctx, "/tournaments/$id/announcement", "PUT", JSONObject().put("text", text ?: JSONObject.NULL), then = then)
    }
}
