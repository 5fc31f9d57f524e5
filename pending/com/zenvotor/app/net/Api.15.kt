package com.zenvotor.app.net

import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.SideHandicap
import com.zenvotor.app.core.VisitLimitWire
import org.json.JSONArray
import org.json.JSONObject

object Api {

    fun tournamentReopen(ctx: android.content.Context, id: String, then: (Res) -> Unit) {
        // The reopen request carries an empty JSON object as its body.
        call(ctx, "/tournaments/$id/reopen", "POST", JSONObject(), then = then)
    }

    fun matchMemo(ctx: android.content.Context, id: String, matchId: String, memo: String?, then: (Res) -> Unit) {
        // Passing JSONObject.NULL keeps the "memo" key with an explicit null, since org.json's put
        // with a Kotlin null removes the key instead. A null memo therefore clears the memo rather
        // than leaving it out.
        call(ctx, "/tournaments/$id/matches/$matchId/memo", "PUT",
            JSONObject().put("memo", memo ?: JSONObject.NULL), then = then)
    }

    fun matchHandStats(ctx: android.content.Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/hand-stats", "PUT", body, then = then)
    }

    fun matchVisitEdit(ctx: android.content.Context, id: String, matchId: String, visitId: String, total: Int, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/visits/$visitId", "PATCH", JSONObject().put("total", total), then = then)
    }

    /**
     * Handicap head starts are sent as given, unlike playerHandicap, which turns non-positive legs
     * into null.
     */
    fun matchChangeFormat(ctx: android.content.Context, id: String, matchId: String,
                          legsToWin: Int, setsToWin: Int?, dryRun: Boolean,
                          inMode: String? = null, outMode: String? = null,
                          rules: MatchStartRules? = null,
                          handicap: Pair<SideHandicap, SideHandicap>? = null,
                          visitLimit: VisitLimitWire? = null,
                          then: (Res) -> Unit) {
        // legsToWin is the one field every format change sends.
        val b = JSONObject().put("legsToWin", legsToWin)
        // The visit limit is only sent when provided; the per-player cap
        // goes out as null when the limit is disabled or has no cap.
        visitLimit?.let {
            // perPlayerVisits is null unless the limit is enabled and a cap is given. So
            // enabled=false with perPlayer=5 still sends null.
            b.put("visitLimit", JSONObject()
                .put("enabled", it.enabled)
                .put("perPlayerVisits", if (it.enabled && it.perPlayer != null) it.perPlayer else JSONObject.NULL))
        }
        // setsToWin, inMode and outMode are left out of the body when null, not sent as null. This
        // differs from the visit limit cap and the handicap start scores.
        setsToWin?.let { b.put("setsToWin", it) }
        if (inMode != null) b.put("inMode", inMode)
        if (outMode != null) b.put("outMode", outMode)
        // The four rule fields are sent together or not at all.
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
        // dryRun is only added when true, so a normal request carries no dryRun key.
        if (dryRun) b.put("dryRun", true)
        call(ctx, "/tournaments/$id/matches/$matchId/format", "PUT", b, then = then)
    }

    /** Offline league: sends the match start rules
     *  {throwOrder,setThrowOrder,decidingLegBull,bullOffChoice} as a
     *  PATCH, plus the handicap flag when it is given. */
    fun eventMatchRules(ctx: android.content.Context, id: String, rules: MatchStartRules,
                        handicap: Boolean?, then: (Res) -> Unit) {
        val body = JSONObject()
            .put("throwOrder", rules.throwOrder)
            .put("setThrowOrder", rules.setThrowOrder)
            .put("decidingLegBull", rules.decidingLegBull)
            .put("bullOffChoice", rules.bullOffChoice)
        // The handicap flag is only sent when provided.
        if (handicap != null) body.put("handicap", handicap)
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
        val body = JSONObject()
            .put("startScore", startScore ?: JSONObject.NULL)
            .put("legs", if (legs != null && legs > 0) legs else JSONObject.NULL)
        // participantId takes precedence when both ids are given. When it is null, userId must be
        // non-null, or the path would contain the literal text "null".
        val target = if (participantId != null) "participants/$participantId"
                     else "registrations/$userId"
        // The path ends in /handicap under either the participant or the registration chosen
        // above.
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
        // A null boardNumber goes out as an explicit null so the key stays in the body and clears
        // the assignment.
        val b = JSONObject().put("boardNumber", boardNumber ?: JSONObject.NULL)
        if (swap) b.put("swap", true)
        if (bump) b.put("bump", true)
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
     * The tournament to show travels in the body, separately from id in the path, so the two may
     * name different tournaments.
     */
    fun tvShowEvent(ctx: android.content.Context, id: String, deviceId: String,
                    tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/tv/devices/$deviceId/show", "POST",
            JSONObject().put("tournamentId", tournamentId), then = then)

    // Playoff bye rule: fetch and change it.
    fun playoffByeRule(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/playoff/bye-rule", then = then)

    fun setPlayoffByeRule(ctx: android.content.Context, id: String, rule: String,
                          confirmRebuild: Boolean = false, then: (Res) -> Unit) {
        val body = JSONObject().put("rule", rule)
        // confirmRebuild is only added when true, so a default call sends the rule alone.
        if (confirmRebuild) body.put("confirmRebuild", true)
        call(ctx, "/tournaments/$id/playoff/bye-rule", "PATCH", body, then = then)
    }

    fun livePairs(ctx: android.content.Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live", then = then)

    /**
     * a and b become aParticipantId and bParticipantId, the two members of the new pair.
     */
    fun livePairCreate(ctx: android.content.Context, id: String, a: String, b: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live", "POST", JSONObject().put("aParticipantId", a).put("bParticipantId", b), then = then)

    /**
     * sideId names the live pair, and leave and join name the participants swapped within it.
     */
    fun livePairReplace(ctx: android.content.Context, id: String, sideId: String, leave: String, join: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/pairs/live/$sideId/replace", "POST", JSONObject().put("leaveParticipantId", leave).put("joinParticipantId", join), then = then)

    /**
     * This is the same path as decideByes, but without a method or body. The POST in decideByes
     * applies the decision.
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
     * This DELETE carries no JSON body; only the path names the participant.
     */
    fun eventRemoveParticipant(ctx: android.content.Context, id: String, participantId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants/$participantId", "DELETE", then = then)
}
