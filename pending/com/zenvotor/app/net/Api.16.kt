package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.core.AutoscoreDart
import com.zenvotor.app.core.AutoscorePassport
import org.json.JSONArray
import org.json.JSONObject

/** Mobile client for the server API. */
object Api {

    /**
     * Ok carries the parsed object or array alongside the raw text; notModified defaults to false.
     * Err keeps the code and message, with reason and body optional.
     */
    sealed class Res {
        data class Ok(val json: JSONObject?, val array: JSONArray?, val raw: String, val notModified: Boolean = false) : Res()
        data class Err(val code: Int, val message: String, val reason: String? = null, val body: JSONObject? = null) : Res()
    }

    fun markJunior(ctx: Context, id: String, userId: String, junior: Boolean, then: (Res) -> Unit) {
        // Keyed by userId under registrations. The participant twin uses a participant id under
        // participants instead.
        call(ctx, "/tournaments/$id/registrations/$userId/junior", "PATCH",
            JSONObject().put("junior", junior), then = then)
    }

    // Participant-keyed twin of markJunior.
    fun markParticipantJunior(ctx: Context, id: String, participantId: String, junior: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/participants/$participantId/junior", "PATCH",
            JSONObject().put("junior", junior), then = then)
    }
    fun markRegistrationPaid(ctx: Context, id: String, userId: String, paid: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/registrations/$userId/paid", "PATCH",
            JSONObject().put("paid", paid), then = then)
    }

    // A null min / max is sent as JSON null, so both bounds are always in the body.
    fun eventAverageRange(ctx: Context, id: String, min: Double?, max: Double?, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/registration-settings", "PATCH",
            JSONObject()
                .put("averageMin", min ?: JSONObject.NULL)
                .put("averageMax", max ?: JSONObject.NULL),
            then = then)
    }

    fun matchScoringHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) {
        // An empty JSON object is sent as the POST body.
        call(ctx, "/matches/$matchId/scoring-heartbeat", "POST", JSONObject(), then = then)
    }

    // --- Board release.
    fun matchBoardRelease(ctx: Context, matchId: String, then: (Res) -> Unit = {}) {
        // then defaults to a no-op, so callers may fire the release and ignore the result.
        call(ctx, "/matches/$matchId/board-release", "POST", JSONObject(), then = then)
    }

    fun boardHoldsRelease(ctx: Context, eventId: String, then: (Res) -> Unit = {}) {
        // Unlike matchBoardRelease, this request carries the event's pin headers.
        call(ctx, "/tournaments/$eventId/board-holds/release", "POST", JSONObject(),
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // --- Board devices: which device is checked in to which board.
    fun boardDevices(ctx: Context, id: String, then: (Res) -> Unit) {
        // Neither a method nor a body is given, so call's defaults apply to this read.
        call(ctx, "/tournaments/$id/board-devices", then = then)
    }

    fun boardDeviceDisconnect(ctx: Context, id: String, sessionId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/board-devices/$sessionId/disconnect", "POST", JSONObject(), then = then)
    }

    // Sets another device's board; a null boardNumber is sent as JSON null.
    fun boardDeviceSetBoard(ctx: Context, id: String, sessionId: String, boardNumber: Int?, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/board-devices/$sessionId/board", "PUT",
            JSONObject().put("boardNumber", boardNumber ?: JSONObject.NULL), then = then)
    }

    // --- Tie legs. Every request carries the event's pin headers (pinHeaders).
    fun tieLegs(ctx: Context, eventId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$eventId/tie-legs", headers = pinHeaders(ctx, eventId), then = then)
    }

    fun tieLeg(ctx: Context, eventId: String, legId: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$eventId/tie-legs/$legId", headers = pinHeaders(ctx, eventId), then = then)
    }

    // Sets the opening order for a leg; a given revision is sent as expectRevision.
    fun tieLegOrder(ctx: Context, eventId: String, legId: String, participantIds: List<String>, revision: Int?, then: (Res) -> Unit) {
        val body = JSONObject().put("participantIds", JSONArray(participantIds))
        // Unlike the averages, a null revision drops expectRevision from the body entirely rather
        // than sending JSON null.
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/order", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // Posts a visit; optional fields are left out when null.
    fun tieLegVisit(ctx: Context, eventId: String, legId: String, score: Int, checkoutDart: Int?, revision: Int?, openedIn: Boolean? = null, then: (Res) -> Unit) {
        val body = JSONObject().put("score", score)
        if (checkoutDart != null) body.put("checkoutDart", checkoutDart)
        if (openedIn != null) body.put("openedIn", openedIn)
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/visits", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    fun tieLegUndo(ctx: Context, eventId: String, legId: String, revision: Int?, then: (Res) -> Unit) {
        // With no revision this posts an empty object {}, not an absent body.
        val body = JSONObject()
        if (revision != null) body.put("expectRevision", revision)
        call(ctx, "/tournaments/$eventId/tie-legs/$legId/undo", "POST", body,
            headers = pinHeaders(ctx, eventId), then = then)
    }

    // --- Autoscore: sessions and their darts.

    fun autoscoreSession(ctx: Context, p: AutoscorePassport, matchId: String?, then: (Res) -> Unit) {
        val c = p.clipped()
        // Every passport field goes on the wire; blank text fields become "unknown".
        val body = JSONObject()
            .put("platform", c.platform)
            .put("device", c.device.ifBlank { "unknown" })
            .put("appBuild", c.appBuild.ifBlank { "unknown" })
            .put("eye", c.eye)
            .put("modelVersion", c.modelVersion.ifBlank { "unknown" })
            .put("runtime", c.runtime.ifBlank { "unknown" })
        // matchId is only added when given, so a session with no match sends no matchId key.
        if (matchId != null) body.put("matchId", matchId)
        call(ctx, "/autoscore/sessions", "POST", body, then = then)
    }

    fun autoscoreDarts(ctx: Context, sessionId: String, darts: List<AutoscoreDart>, then: (Res) -> Unit) {
        val arr = JSONArray()
        for (d in darts) {
            // Only kind is always present, sent as its wire value. A null camera or final field is
            // left out rather than sent as null, so an absent key and a zero stay distinct. An
            // empty list posts {"darts": []}.
            val o = JSONObject().put("kind", d.kind.wire)
            if (d.cameraSegment != null) o.put("cameraSegment", d.cameraSegment)
            if (d.cameraMultiplier != null) o.put("cameraMultiplier", d.cameraMultiplier)
            if (d.segment != null) o.put("segment", d.segment)
            if (d.multiplier != null) o.put("multiplier", d.multiplier)
            arr.put(o)
        }
        call(ctx, "/autoscore/sessions/$sessionId/darts", "POST",
            JSONObject().put("darts", arr), then = then)
    }

    // Reads the player's autoscore accuracy.
    fun autoscoreAccuracy(ctx: Context, then: (Res) -> Unit) {
        call(ctx, "/me/autoscore-accuracy", then = then)
    }

    private class PollTry { var done = false; var abandoned = false }
}
