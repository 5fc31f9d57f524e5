package com.zenvotor.app.net

import android.content.Context

import com.zenvotor.app.Config

import java.net.URLEncoder
import org.json.JSONObject

// Club, bot, match, training, checkout and sprint request helpers. Each builds
// the path and an optional JSON body and passes them to the shared request function.
object Api {

    // ============================================================
    // CLUBS
    // ============================================================

    /** Revoke a pending invite — DELETE /clubs/:id/invites/:inviteId. */
    fun clubRevokeInvite(ctx: Context, id: String, inviteId: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id/invites/$inviteId", "DELETE", then = then)
    }

    /** Follow state — /clubs/:id/follow. */
    fun clubFollowState(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id/follow", then = then)
    }

    /** Clubs the current user follows — /me/followed-clubs. */
    fun followedClubs(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/me/followed-clubs", then = then)
    }

    /** Follow (on = true) / unfollow (on = false) a club. */
    fun clubFollow(ctx: Context, id: String, on: Boolean, then: (Res) -> Unit) {
        // Following POSTs an empty JSON object; unfollowing DELETEs with no body. Both use the
        // same path.
        call(ctx, "/clubs/$id/follow", if (on) "POST" else "DELETE",
            if (on) JSONObject() else null, then = then)
    }

    // ---- group invite links (/clubs/:id/invite-links) ----

    fun clubInviteLinks(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id/invite-links", then = then)
    }

    fun clubInviteRelations(
        ctx: Context, id: String, userIds: List<String>, then: (Res) -> Unit
    ) {
        // Only the first 50 ids are sent and the rest are dropped. They are joined with commas
        // before encoding, so ["a","b"] goes out as ids=a%2Cb. An empty list sends an empty ids
        // value.
        val ids = userIds.take(50).joinToString(",")
        call(ctx, "/clubs/$id/invite-relations?ids=${URLEncoder.encode(ids, "UTF-8")}", then = then)
    }

    fun clubInviteLinkCreate(ctx: Context, id: String, days: Int?, then: (Res) -> Unit) {
        // A null days is put as JSONObject.NULL, so the body always carries "expiresInDays", as
        // null when no expiry is given. Passing a plain null to put would remove the key instead.
        call(ctx, "/clubs/$id/invite-links", "POST",
            JSONObject().put("expiresInDays", days ?: JSONObject.NULL), then = then)
    }

    fun clubInviteLinkRevoke(ctx: Context, id: String, linkId: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id/invite-links/$linkId", "DELETE", then = then)
    }

    fun clubLinkPreview(ctx: Context, token: String, then: (Res) -> Unit) {
        call(ctx, "/club-invite-links/preview", "POST",
            JSONObject().put("token", token), then = then)
    }

    fun clubLinkJoin(ctx: Context, token: String, then: (Res) -> Unit) {
        call(ctx, "/club-invite-links/join", "POST",
            JSONObject().put("token", token), then = then)
    }

    fun clubSetRole(
        ctx: Context,
        id: String,
        userId: String,
        role: String,
        then: (Res) -> Unit,
    ) {
        call(ctx, "/clubs/$id/members/$userId", "PATCH",
            JSONObject().put("role", role), then = then)
    }

    // Delete a club — DELETE /clubs/:id.
    fun clubDelete(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/clubs/$id", "DELETE", then = then)
    }

    // Remove a member — DELETE /clubs/:id/members/:userId.
    fun clubRemoveMember(
        ctx: Context,
        id: String,
        userId: String,
        then: (Res) -> Unit,
    ) {
        call(ctx, "/clubs/$id/members/$userId", "DELETE", then = then)
    }

    // Create a club night tournament — POST /clubs/:id/tournaments.
    fun clubNightCreate(
        ctx: Context,
        id: String,
        body: JSONObject,
        then: (Res) -> Unit,
    ) {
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
        // startingScore and legsToWin are left out of the body when null, so the key is absent
        // rather than null.
        val body = JSONObject().put("userId", userId)
        if (startingScore != null) body.put("startingScore", startingScore)
        if (legsToWin != null) body.put("legsToWin", legsToWin)
        call(ctx, "/clubs/$id/ladder/challenge", "POST", body, then = then)
    }

    // ============================================================
    // BOT MATCHES
    // ============================================================

    /** /bots — the bot list. */
    fun bots(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/bots", flag = false, then = then)
    }

    /** POST /bots/match — start a match against a bot. */
    fun botMatch(ctx: Context, botId: String, legsToWin: Int, gameType: String = "x01", then: (Res) -> Unit) {
        // A missing stored user id is sent as an empty string, not omitted. "format" is always
        // "501", whatever gameType is.
        val body: JSONObject = JSONObject()
            .put("userId", Config.userId(ctx) ?: "")
            .put("botId", botId)
            .put("format", "501")
            .put("gameType", gameType)
            .put("legsToWin", legsToWin)
            .put("scoringOrigin", "app")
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
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", "manual_per_dart")
        // expect is nested as an object under "expect" and left out when null.
        if (expect != null) body.put("expect", expect)
        // The Idempotency-Key header is only added when a key is passed; otherwise no extra
        // headers are sent.
        val headers = if (idempotencyKey != null) mapOf("Idempotency-Key" to idempotencyKey) else emptyMap()
        call(ctx, "/matches/$matchId/throw", "POST", body, headers = headers, then = then)
    }

    /** POST /matches/:id/bot-turn — asks the server to play the bot's turn. */
    fun botTurn(ctx: Context, matchId: String, then: (Res) -> Unit) {
        // The POST carries an empty JSON object rather than no body.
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
        val body = JSONObject()
            .put("trainingMode", "around_clock")
            .put("aroundClockSetup", setup)
            .put("scoringOrigin", "app")
        // botId is only sent when given, so a null botId leaves the key out.
        if (botId != null) body.put("botId", botId)
        // A null, empty or whitespace-only guest name is not sent.
        if (!guestName.isNullOrBlank()) body.put("guestName", guestName)
        call(ctx, "/training/match", "POST", body, then = then)
    }

    /** POST /training/match — Checkout Ladder at the given difficulty. */
    fun trainingLadder(ctx: Context, difficulty: String, then: (Res) -> Unit) {
        val body = JSONObject()
            .put("trainingMode", "checkout_progressive")
            .put("checkoutDifficulty", difficulty)
            .put("scoringOrigin", "app")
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
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier.coerceAtLeast(1))
        // Without fromCamera the body has no "source" key at all. checkoutDart and sprintDart
        // always send one.
        if (fromCamera) body.put("source", "camera_detected")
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
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier.coerceAtLeast(1))
        // Same body rules as trainingThrow: multiplier at least 1, and "source" only for camera
        // darts.
        if (fromCamera) body.put("source", "camera_detected")
        call(ctx, "/matches/$matchId/training/checkout-throw", "POST", body, then = then)
    }

    // ============================================================
    // CHECKOUT SESSIONS
    // ============================================================

    /** POST /checkout/sessions — begin a session at `target`. */
    fun checkoutSession(ctx: Context, target: Int, then: (Res) -> Unit) {
        val body = JSONObject()
            .put("target", target)
            .put("scoringOrigin", "app")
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
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", if (fromCamera) "camera" else "manual")
        call(ctx, "/checkout/sessions/$sessionId/darts", "POST", body, then = then)
    }

    /** /checkout/sessions/:id — reads the session. */
    fun checkoutSessionRead(ctx: Context, sessionId: String, then: (Res) -> Unit) {
        call(ctx, "/checkout/sessions/$sessionId", then = then)
    }

    /** /checkout/sessions/:id/rev — reads the session revision. */
    fun checkoutRev(ctx: Context, sessionId: String, then: (Res) -> Unit) {
        call(ctx, "/checkout/sessions/$sessionId/rev", then = then)
    }

    /** POST /checkout/sessions/:id/undo — undo with the given scope. */
    fun checkoutUndo(ctx: Context, sessionId: String, scope: String, then: (Res) -> Unit) {
        val body = JSONObject().put("scope", scope)
        call(ctx, "/checkout/sessions/$sessionId/undo", "POST", body, then = then)
    }

    /** POST /matches/:id/training/checkout-undo — Checkout Ladder undo
     *  with the given scope. */
    fun ladderUndo(ctx: Context, matchId: String, scope: String, then: (Res) -> Unit) {
        val body = JSONObject().put("scope", scope)
        call(ctx, "/matches/$matchId/training/checkout-undo", "POST", body, then = then)
    }

    /** DELETE /checkout/sessions/:id — discards the session. */
    fun checkoutLeave(ctx: Context, sessionId: String, then: (Res) -> Unit = {}) {
        call(ctx, "/checkout/sessions/$sessionId", "DELETE", then = then)
    }

    /** /checkout/me/best — best score for a target. */
    fun checkoutBest(ctx: Context, target: Int, then: (Res) -> Unit) {
        // target is an Int, so it goes into the query without encoding.
        call(ctx, "/checkout/me/best?target=$target", then = then)
    }

    // ============================================================
    // SPRINT SESSIONS
    // ============================================================

    /** POST /sprint/sessions — starts a session. */
    fun sprintSession(ctx: Context, then: (Res) -> Unit) {
        val body = JSONObject().put("scoringOrigin", "app")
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
        val body = JSONObject()
            .put("segment", segment)
            .put("multiplier", multiplier)
            .put("source", if (fromCamera) "camera" else "manual")
        call(ctx, "/sprint/sessions/$sessionId/darts", "POST", body, then = then)
    }

    /** DELETE /sprint/sessions/:id — discards the session. */
    fun sprintLeave(ctx: Context, sessionId: String, then: (Res) -> Unit = {}) {
        call(ctx, "/sprint/sessions/$sessionId", "DELETE", then = then)
    }

    /** /sprint/me/highs — the user's best results. */
    fun sprintHighs(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/sprint/me/highs", then = then)
    }

}
