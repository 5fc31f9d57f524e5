package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.Config
import com.zenvotor.app.core.groupStandingsBatchPath
import com.zenvotor.app.core.luckyLoserPath
import org.json.JSONObject

object Api {

    fun patchStageFormats(ctx: Context, id: String, stageFormats: JSONObject?, thirdPlaceMatch: Boolean?, extra: JSONObject?, then: (Res) -> Unit) {
        val body = JSONObject()
        // A null argument leaves its key out of the body. The extra keys are put afterwards, so an
        // extra key named stageFormats or thirdPlaceMatch replaces the value set here.
        if (stageFormats != null) body.put("stageFormats", stageFormats)
        if (thirdPlaceMatch != null) body.put("thirdPlaceMatch", thirdPlaceMatch)
        // Any extra keys are merged into the same body
        extra?.keys()?.forEach { k -> body.put(k, extra.get(k)) }
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", body, then = then)
    }

    fun organizerAttention(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/organizer-attention", then = then)
    }

    fun meOrganizer(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/me/organizer", then = then)
    }

    // The first lucky-loser bracket uses the plain path, later ones a numbered path
    fun luckyLoserRound1(ctx: Context, id: String, round1: String, no: Int = 1, then: (Res) -> Unit) {
        // Any no of 1 or less, including 0 or a negative number, falls back to the plain path. The
        // default of 1 keeps existing callers on it.
        val base = "/tournaments/$id/lucky-loser/round1"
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
        // The path rule is the same as in luckyLoserRound1. For example, no = 3 goes through
        // luckyLoserPath(id, 3, "start").
        val url = if (no > 1) luckyLoserPath(id, no, "start") else base
        // thirdPlace is always sent. legsToWin is left out of the body when it is null.
        call(ctx, url, "POST", JSONObject().put("thirdPlace", thirdPlace).apply {
            legsToWin?.let { put("legsToWin", it) }
        }, then = then)
    }

    fun luckyLosers(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers", then = then)

    fun luckyLoserCreate(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers", "POST", JSONObject(), then = then)

    /**
     * Deletion is a POST to a "/delete" path with an empty body, not an HTTP DELETE.
     */
    fun luckyLoserDelete(ctx: Context, id: String, no: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/lucky-losers/$no/delete", "POST", JSONObject(), then = then)

    fun tournamentProtocol(ctx: Context, id: String, view: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/protocol?view=$view", then = then)

    /**
     * This method, offlineFormat and offlineSets each PATCH the same format endpoint as
     * patchStageFormats, with a body of a single key.
     */
    fun eventGroupPointsWin(ctx: Context, id: String, points: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("groupPointsWin", points), then = then)

    fun eventFormatPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", body, then = then)

    fun eventBannerUpload(ctx: Context, id: String, bytes: ByteArray, then: (Res) -> Unit) {
        // The URL and token are read on the calling thread, before the worker starts, so the
        // worker never touches ctx.
        val url = base(ctx) + "/tournaments/$id/banner"
        val token = Config.token(ctx)
        // This upload does not go through call. It runs on its own thread, which is marked as a
        // daemon so it does not keep the process alive on exit. The file name and MIME type are
        // always the JPEG ones, whatever the bytes hold.
        Thread {
            deliver(Http.uploadMultipart(url, token, emptyMap(), "banner", "banner.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    fun offlineFormat(ctx: Context, id: String, format: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("format", format), then = then)

    fun offlineSets(ctx: Context, id: String, setsToWin: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/format", "PATCH", JSONObject().put("setsToWin", setsToWin), then = then)

    fun tournamentGroups(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups", then = then)

    fun groupStandings(ctx: Context, id: String, groupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/standings", then = then)

    fun groupStandingsAll(ctx: Context, id: String, groupIds: Collection<String>? = null, then: (Res) -> Unit) =
        call(ctx, groupStandingsBatchPath(id, groupIds), then = then)

    fun tournamentMatches(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches", then = then)

    fun tournamentLiveSnapshot(ctx: Context, id: String, matchId: String? = null, lite: Boolean = false, then: (Res) -> Unit) {
        val params = listOfNotNull(
            matchId?.let { "matchId=$it" },
            if (lite) "lite=1" else null,
        )
        // With matchId "m1" and lite true this gives "?matchId=m1&lite=1". With neither, the path
        // has no query string at all.
        val qs = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        call(ctx, "/tournaments/$id/live-snapshot$qs", then = then)
    }

    fun matchCenter(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/center", then = then)

    fun matchWinVote(ctx: Context, id: String, matchId: String, side: Int, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/win-vote", "PUT", JSONObject().put("side", side), then = then)

    fun matchHeadToHead(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/head-to-head", then = then)

    fun tournamentWatchLink(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/watch-link", then = then)

    fun matchSetStartingPlayer(ctx: Context, matchId: String, participantId: String, then: (Res) -> Unit) {
        // The chosen participant is sent both as participantId and as bullOffWinnerId, and the
        // method is always "bull_off".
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

    fun matchOpenOnBoard(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/open-on-board", "POST", JSONObject(), then = then)

    fun matchDocument(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId", then = then)

    fun tournamentBoards(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/boards", then = then)

    fun matchAssignBoard(ctx: Context, id: String, matchId: String, boardId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/matches/$matchId/assign-board", "POST", JSONObject().put("boardId", boardId), then = then)

    fun tournamentStages(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages", then = then)

    fun playoffStatus(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/playoff-status", then = then)

    fun playoffBracket(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/playoff-bracket", then = then)

    fun promoteToPlayoff(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/promote-to-playoff", "POST", JSONObject(), then = then)

    fun matchAdminResult(ctx: Context, matchId: String, resultType: String, awardedWinnerId: String?, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/admin-result", "POST", JSONObject().apply {
            put("resultType", resultType)
            // When awardedWinnerId is null, only resultType is sent.
            if (awardedWinnerId != null) put("awardedWinnerId", awardedWinnerId)
        }, then = then)

    fun finalizePlayoffStage(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/stages/$stageId/finalize-playoff-stage", "POST", JSONObject(), then = then)

    fun tournamentFinalPlacement(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/final-placement", then = then)

    fun tournamentFinalStandings(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/final-standings", then = then)

    fun tournamentNightRecap(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/night-recap", then = then)

    fun tournamentAutoClose(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/auto-close", then = then)
}
