package com.zenvotor.app.net

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Every method builds a path and optional JSON body and passes them to call, which delivers a Res
 * to then. Ids and path segments are interpolated exactly as passed, without encoding.
 */
object Api {

    fun osgInviteHeadToHead(ctx: Context, inviteId: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$inviteId/head-to-head", then = then)

    fun matchLiveSnapshot(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/live-snapshot", then = then)

    /**
     * Each heartbeat sends the fixed signal "none".
     */
    fun matchHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/presence/heartbeat", "POST",
            body = JSONObject().put("signal", "none"), then = then)

    /**
     * The reason code is always "player_emergency". This endpoint requests an abort, while
     * matchSelfForfeit uses a separate one.
     */
    fun matchAbortEmergency(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/abort/request", "POST",
            body = JSONObject().put("reasonCode", "player_emergency"), then = then)

    /**
     * An empty JSON object is sent so the POST still carries a body.
     */
    fun matchSelfForfeit(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/abort/self-forfeit", "POST",
            body = JSONObject(), then = then)

    /* ── Camera ───────────────────────────────────────────── */

    fun cameraPublishStart(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/publish/start", "POST", JSONObject(), then = then)

    /**
     * The SDP offer, mid and track name are sent unchanged in the body.
     */
    fun cameraPublishTrack(ctx: Context, matchId: String, offerSdp: String, mid: String, trackName: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/publish/track", "POST",
            body = JSONObject().put("offerSdp", offerSdp).put("mid", mid).put("trackName", trackName), then = then)

    fun cameraSubscribe(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/subscribe", "POST", JSONObject(), then = then)

    fun cameraRenegotiate(ctx: Context, matchId: String, viewerSessionId: String, answerSdp: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/subscribe/renegotiate", "POST",
            body = JSONObject().put("viewerSessionId", viewerSessionId).put("answerSdp", answerSdp), then = then)

    fun cameraClose(ctx: Context, matchId: String, reason: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/camera/close", "POST",
            body = JSONObject().put("reason", reason), then = then)

    /* ── Bull-Up API ──────────────────────────────────────── */

    fun bullUpRead(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/bull-up", then = then)

    fun bullUpThrow(ctx: Context, matchId: String, segment: Int, multiplier: Int, radiusMm: Double, then: (Res) -> Unit) {
        // Clamps the radius to 0..400 mm, then rounds it to two decimals: 12.345 becomes 12.35,
        // 512.0 becomes 400.0 and -3.0 becomes 0.0. NaN passes coerceIn unchanged and Math.round
        // turns it into 0, so it is sent as 0.0.
        val roundedRadius = Math.round(radiusMm.coerceIn(0.0, 400.0) * 100.0) / 100.0
        call(ctx, "/matches/$matchId/bull-up/throw", "POST",
            body = JSONObject()
                .put("segment", segment)
                .put("multiplier", multiplier)
                .put("scoredRadiusMm", roundedRadius), then = then)
    }

    fun matchInputMode(ctx: Context, matchId: String, slot: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/input-mode", "PATCH",
            body = JSONObject().put("participantSlot", slot).put("inputMode", mode), then = then)

    /**
     * The action string becomes the last path segment.
     */
    fun matchBreak(ctx: Context, matchId: String, action: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/break/$action", "POST", JSONObject(), then = then)

    /* ── Lobby-Chat ────────────────────────────────────────── */

    fun lobbyChat(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/lobby/chat/messages", then = then)

    fun lobbyChatSend(ctx: Context, text: String, then: (Res) -> Unit) =
        call(ctx, "/lobby/chat/messages", "POST",
            body = JSONObject().put("text", text), then = then)

    /* ── Challenges ────────────────────────────────────────── */

    fun challenges(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges", then = then)

    fun takeChallenge(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges/$id/take", "POST", JSONObject(), then = then)

    fun cancelChallenge(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/challenges/$id/cancel", "POST", JSONObject(), then = then)

    fun postChallenge(ctx: Context, startingScore: Int, legsToWin: Int,
                      minAverage: Double?, maxAverage: Double?, gameType: String = "x01",
                      doubleIn: Boolean = false, doubleOut: Boolean = true,
                      friendsOnly: Boolean = false, then: (Res) -> Unit) {
        val payload = JSONObject()
            .put("gameType", gameType)
            .put("legsToWin", legsToWin)
            .put("doubleIn", doubleIn)
            .put("doubleOut", doubleOut)
            .put("friendsOnly", friendsOnly)
        // Cricket challenges carry no startingScore field, so the argument is ignored for them.
        if (gameType != "cricket") {
            payload.put("startingScore", startingScore)
        }
        // JSONObject.put with a Kotlin null removes the key. JSONObject.NULL keeps both bounds in
        // the payload as explicit JSON nulls when no limit is set.
        payload.put("minAverage", minAverage ?: JSONObject.NULL)
        payload.put("maxAverage", maxAverage ?: JSONObject.NULL)
        call(ctx, "/osg/challenges", "POST", payload, then = then)
    }

    /* ── Freunde & watchlist ───────────────────────────────── */

    fun friends(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/friends", then = then)

    fun friendRequestsIncoming(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/friend-requests/incoming", then = then)

    fun watchlist(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/watchlist", then = then)

    fun favoriteMatches(
        ctx: Context,
        section: String,
        player: String?,
        cursor: String?,
        then: (Res) -> Unit,
    ) {
        // The page size is fixed at 20. A null player or cursor omits that parameter entirely. The
        // section value is inserted as given.
        val path = buildString {
            append("/me/favorites/players/matches?section=")
            append(section)
            append("&limit=20")
            // URLEncoder uses form encoding, so a space becomes '+'. Feed cursors go through
            // Uri.encode instead.
            player?.let { append("&player=").append(java.net.URLEncoder.encode(it, "UTF-8")) }
            cursor?.let { append("&cursor=").append(java.net.URLEncoder.encode(it, "UTF-8")) }
        }
        call(ctx, path, then = then)
    }

    fun watchState(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch-state", then = then)

    fun watch(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch", "POST", JSONObject(), then = then)

    /**
     * Unlike watch, this DELETE is sent with no body.
     */
    fun unwatch(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/$userId/watch", "DELETE", then = then)

    /* ── Community-Feed ────────────────────────────────────── */

    fun feed(ctx: Context, limit: Int = 12, cursor: String? = null, then: (Res) -> Unit) {
        // When the caller gives no limit, the feed requests 12 entries.
        val path = StringBuilder("/me/following-activity?feed=published&limit=").append(limit)
        // A blank cursor is treated like null, so the request asks for the first page.
        if (!cursor.isNullOrBlank()) {
            // Uri.encode escapes a space as %20.
            path.append("&cursor=").append(Uri.encode(cursor))
        }
        call(ctx, path.toString(), then = then)
    }

    fun like(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/like", "POST", JSONObject(), then = then)

    /**
     * Unlike like, this DELETE is sent with no body.
     */
    fun unlike(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/like", "DELETE", then = then)

    /**
     * Pages start at 1 by default, with 20 comments per page.
     */
    fun comments(ctx: Context, traceId: String, page: Int = 1, limit: Int = 20,
                 then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/comments?page=$page&limit=$limit", then = then)

    fun postComment(ctx: Context, traceId: String, body: String, parentId: String? = null,
                    then: (Res) -> Unit) {
        val payload = JSONObject().put("body", body)
        // Without parentId the comment is posted at top level. The key is only added when a parent
        // is given.
        if (parentId != null) payload.put("parentId", parentId)
        call(ctx, "/traces/$traceId/comments", "POST", payload, then = then)
    }

    fun deleteComment(ctx: Context, traceId: String, commentId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/comments/$commentId", "DELETE", then = then)

    fun reportTrace(ctx: Context, traceId: String, message: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId/report", "POST",
            body = JSONObject().put("message", message), then = then)

    fun blockUser(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/users/me/personal-communication-blocks", "POST",
            body = JSONObject().put("blockedUserId", userId), then = then)

    fun blockedUsers(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/personal-communication-blocks", then = then)

    fun deleteTrace(ctx: Context, traceId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$traceId", "DELETE", then = then)

    /* ── Repost-Loeschung ──────────────────────────────────── */

    fun deleteRepost(ctx: Context, repostId: String, then: (Res) -> Unit) =
        call(ctx, "/traces/$repostId/repost", "DELETE", then = then)

    /* ── Marken/Veranstalter-Portal ────────────────────────── */

    fun myOrganizations(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/organizations/mine", then = then)

    fun myTournaments(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/registered-upcoming-tournaments", then = then)

    fun createBrand(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/organizations", "POST", body, then = then)

}
