package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.core.luckyLoserPath
import org.json.JSONObject

/**
 * Each method sends exactly one request through call and hands its Res to then. The id values are
 * inserted into the path as given.
 */
class Api {
    fun entryFees(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/entry-fees", then = then)
    }

    fun markPaid(ctx: Context, id: String, participantId: String, paid: Boolean, then: (Res) -> Unit) {
        // The participant goes in the path and the request uses PATCH, whereas luckyLoserPaid
        // posts the participant in the body.
        call(ctx, "/tournaments/$id/participants/$participantId/paid", "PATCH", JSONObject().put("paid", paid), then = then)
    }

    fun attendance(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/attendance", then = then)
    }

    fun checkIn(ctx: Context, id: String, status: String, etaIso: String?, then: (Res) -> Unit) {
        val b = JSONObject().put("status", status)
        // etaAt is left out entirely when null, unlike sitOutUserId in pairsFill, which is sent as
        // null.
        if (etaIso != null) b.put("etaAt", etaIso)
        call(ctx, "/tournaments/$id/attendance", "POST", b, then = then)
    }
    fun markNoShow(ctx: Context, id: String, userId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/registrations/$userId/no-show", "POST", JSONObject(), then = then)
    }
    fun announceEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/announce", "POST", JSONObject(), then = then)
    }

    fun pairsBoard(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs", then = then)
    }

    fun pairsMake(ctx: Context, id: String, a: String, b: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs", "POST",
            JSONObject().put("aUserId", a).put("bUserId", b), then = then)
    }

    fun pairsSplit(ctx: Context, id: String, inviteId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/$inviteId", "DELETE", then = then)
    }

    fun pairsFill(ctx: Context, id: String, mode: String, reshuffle: Boolean, sitOut: String?, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/fill", "POST",
            JSONObject().put("mode", mode).put("reshuffle", reshuffle)
                .put("sitOutUserId", sitOut ?: JSONObject.NULL),
            then = then)
    }

    fun pairsUndo(ctx: Context, id: String, batchId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/undo", "POST", JSONObject().put("batchId", batchId), then = then)
    }

    fun pairsLock(ctx: Context, id: String, inviteId: String, locked: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pairs/$inviteId/lock", "POST", JSONObject().put("locked", locked), then = then)
    }

    // Paar-Einladung
    fun pairInvite(ctx: Context, id: String, toUserId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pair-invites", "POST", JSONObject().put("toUserId", toUserId), then = then)
    }

    fun pairInviteRespond(ctx: Context, id: String, inviteId: String, action: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/pair-invites/$inviteId/respond", "POST", JSONObject().put("action", action), then = then)
    }

    // Veranstaltung absagen / löschen
    fun cancelEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/cancel", "POST", JSONObject(), then = then)
    }

    fun deleteEvent(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id", "DELETE", then = then)
    }

    fun groupSettings(ctx: Context, id: String, groupId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/groups/$groupId/settings", "PATCH", body, then = then)
    }

    fun matchAssignBoardNumber(ctx: Context, id: String, matchId: String, boardNumber: Int, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/assign-board", "POST",
            JSONObject().put("boardNumber", boardNumber), then = then)
    }
    fun matchUnassignBoard(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/matches/$matchId/unassign-board", "POST", JSONObject(), then = then)
    }

    // ── Push-Token-Registrierung ────────────────────────────────────────────────
    /** Registriert ein Push-Token (Plattform „android“); Gerätename und App-Version nur, wenn nicht leer. */
    fun pushTokenRegister(ctx: Context, token: String, deviceName: String?, appVersion: String?, then: (Res) -> Unit) {
        val b = JSONObject().put("token", token).put("platform", "android")
        // Blank strings count as null here, so a whitespace-only device name or version is never
        // sent.
        if (!deviceName.isNullOrBlank()) b.put("deviceName", deviceName)
        if (!appVersion.isNullOrBlank()) b.put("appVersion", appVersion)
        call(ctx, "/me/push-tokens", "POST", b, then = then)
    }

    /** Entfernt ein Push-Token. */
    fun pushTokenRemove(ctx: Context, token: String, then: (Res) -> Unit) {
        // The token travels in the body of the DELETE request, not in the path.
        call(ctx, "/me/push-tokens", "DELETE", JSONObject().put("token", token), then = then)
    }

    // ── Lucky-Loser ─────────────────────────────────────────────────────────────
    fun luckyLoser(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/lucky-loser", then = then)
    }
    /** Lucky-Loser-Aktion [action], gesendet mit leerem Body. */
    fun luckyLoserAction(ctx: Context, id: String, action: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/lucky-loser/$action", "POST", JSONObject(), then = then)
    }
    /** Aktiviert Lucky-Loser und kündigt direkt an. */
    fun luckyLoserEnableAndAnnounce(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/lucky-loser/enable", "POST", JSONObject().put("announce", true), then = then)
    }
    /** Eigene Lucky-Loser-Aktion [action], ab [no] > 1 an Lucky-Loser [no]; [advance] wird nur mitgesendet, wenn gesetzt. */
    fun luckyLoserMine(ctx: Context, id: String, action: String, no: Int = 1, advance: Boolean = false, then: (Res) -> Unit) {
        // For no of 1 or less, including 0 or a negative value, the un-numbered path is built
        // here. Only no > 1 goes through luckyLoserPath.
        val path = if (no > 1) luckyLoserPath(id, no, action) else "/tournaments/$id/lucky-loser/$action"
        // The advance key is left out unless true, so the default call posts an empty object.
        val body = JSONObject(); if (advance) body.put("advance", true)
        call(ctx, path, "POST", body, then = then)
    }
    /** Startgeld melden: feeMinor=null → ohne Startgeld, sonst Betrag (+ optional Junior). */
    fun luckyLoserFee(ctx: Context, id: String, feeMinor: Int?, juniorFeeMinor: Int?, no: Int = 1, then: (Res) -> Unit) {
        // With feeMinor null, juniorFeeMinor is ignored and only enabled=false is sent.
        val body = if (feeMinor == null) JSONObject().put("enabled", false)
            else JSONObject().put("enabled", true).put("feeMinor", feeMinor)
                .put("juniorFeeMinor", juniorFeeMinor ?: JSONObject.NULL)
        // Unlike luckyLoserMine, luckyLoserAdmin and luckyLoserKind, this call goes through
        // luckyLoserPath even for no = 1.
        call(ctx, luckyLoserPath(id, no, "fee"), "POST", body, then = then)
    }
    /** Setzt den Bezahlstatus einer gemeldeten Person (Lucky-Loser [no]). */
    fun luckyLoserPaid(ctx: Context, id: String, participantId: String, paid: Boolean, no: Int = 1, then: (Res) -> Unit) {
        call(ctx, luckyLoserPath(id, no, "admin/paid"), "POST", JSONObject().put("participantId", participantId).put("paid", paid), then = then)
    }
    /** Admin-Aktion [action] für eine Registrierung (Lucky-Loser [no]).
     *  [confirmBusy] wird nur mitgesendet, wenn gesetzt. */
    fun luckyLoserAdmin(ctx: Context, id: String, action: String, participantId: String, no: Int = 1,
                        confirmBusy: Boolean = false, then: (Res) -> Unit) {
        // Same rule as luckyLoserMine: only no > 1 uses luckyLoserPath.
        val path = if (no > 1) luckyLoserPath(id, no, "admin/$action") else "/tournaments/$id/lucky-loser/admin/$action"
        val body = JSONObject().put("participantId", participantId)
        // confirmBusy is only sent when true; false and absent look the same in the request.
        if (confirmBusy) body.put("confirmBusy", true)
        call(ctx, path, "POST", body, then = then)
    }
    /** Person nachmelden; [body] wird unverändert gesendet, [no] → Lucky-Loser N. */
    fun luckyLoserAddOutsider(ctx: Context, id: String, body: JSONObject, no: Int = 1, then: (Res) -> Unit) {
        // Every no goes through luckyLoserPath here, including the default 1.
        call(ctx, luckyLoserPath(id, no, "admin/add"), "POST", body, then = then)
    }
    /** Format der Lucky-Loser-Phase [no]: [rounds] plus alle Felder aus [extra]. */
    fun luckyLoserFormats(ctx: Context, id: String, rounds: JSONObject, no: Int = 1,
                          extra: JSONObject? = null, then: (Res) -> Unit) {
        val body = JSONObject().put("rounds", rounds)
        // Extra keys are copied after rounds, so an extra key named "rounds" replaces the rounds
        // argument. A null extra sends rounds alone.
        extra?.keys()?.forEach { k -> body.put(k, extra[k]) }
        call(ctx, luckyLoserPath(id, no, "formats"), "PUT", body, then = then)
    }
    /** Setzt die Lucky-Loser-Art [kind]. */
    fun luckyLoserKind(ctx: Context, id: String, kind: String, no: Int = 1, then: (Res) -> Unit) {
        // Only no > 1 takes the numbered path; 1 or less uses the plain kind path.
        call(ctx, if (no > 1) luckyLoserPath(id, no, "kind") else "/tournaments/$id/lucky-loser/kind",
            "POST", JSONObject().put("kind", kind), then = then)
    }
    /** Lädt die Stage-Formate der Offline-Liga. */
    fun stageFormats(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/offline-league/stage-formats", then = then)
    }
}
