// Routes of the stand-in backend (see StandInBackend.kt) for the device area of the app: push
// tokens, the lucky-loser sign-up that a push notification's buttons send, the board-camera model
// manifest with the model files it names (point Config's manifest setting at
// "$baseUrl/models/manifest.json"), the autoscore accuracy reports, and the match camera's
// publish/subscribe signalling.
package com.zenvotor.stub

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Publishes [bytes] as the tip model that the manifest names; the manifest keeps its sha256. */
fun StandInBackend.publishTipModel(bytes: ByteArray, inputSize: Int, encoding: String = "diff1", version: String = "standin-1") {
    val file = "tip-$version.onnx"
    table("modelFiles").removeAll { it.optString("id") == file }
    insert("modelFiles", JSONObject().put("id", file).put("data", Base64.getEncoder().encodeToString(bytes)))
    table("models").clear()
    insert("models", JSONObject().put("id", "tip").put("version", version).put("file", file)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        .put("inputSize", inputSize).put("inputEncoding", encoding))
}

internal fun StandInBackend.deviceRoutes() {
    // The backend starts with one tip model published; a test may publish another.
    publishTipModel(OnnxModels.tip(320), 320)

    // ── push tokens ──
    route("POST", "/me/push-tokens") {
        val uid = userId ?: return@route unauthorized()
        val token = json.optString("token").takeIf { it.isNotBlank() }
            ?: return@route err(422, "invalid_token", "A push token is required")
        // One row per token: a token moving to another account or device is re-registered.
        table("pushTokens").removeAll { it.optString("token") == token }
        val row = insert("pushTokens", JSONObject().put("token", token).put("userId", uid)
            .put("platform", json.optString("platform")).put("deviceName", json.opt("deviceName"))
            .put("appVersion", json.opt("appVersion")))
        ok(row)
    }
    route("DELETE", "/me/push-tokens") {
        val uid = userId ?: return@route unauthorized()
        val token = json.optString("token")
        val removed = table("pushTokens").removeAll { it.optString("token") == token && it.optString("userId") == uid }
        if (removed) ok() else err(404, "not_found", "No such push token")
    }

    // ── lucky loser: /tournaments/{id}/lucky-loser/{action} and …/lucky-losers/{no}/{action} ──
    fun luckyLoser(req: StandInBackend.Req, no: Int, action: String): StandInBackend.Reply = with(req) {
        val uid = userId ?: return unauthorized()
        val id = param("id")
        val t = find("tournaments", id) ?: return err(404, "not_found", "No such tournament")
        val signups = table("luckyLosers")
        val mine = { r: JSONObject -> r.optString("tournamentId") == id && r.optInt("no") == no && r.optString("userId") == uid }
        when (action) {
            "register" -> {
                // The evening's line of that number, where one is kept (RoutesEvening), else the event's own flag.
                val line = table("ll_lines").firstOrNull { it.optString("tournamentId") == id && it.optInt("no") == no }
                if ((line ?: t.optJSONObject("luckyLoser"))?.optBoolean("generated") == true)
                    return err(409, "lucky_loser_bracket_generated", "Sign-up has closed")
                // A player still in the main event is not eligible yet.
                val players = t.optJSONArray("players")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
                val out = t.optJSONArray("eliminated")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
                // Signed up in advance (advance), a player still in it plays once knocked out.
                if (uid in players && uid !in out && !json.optBoolean("advance")) return err(409, "not_eligible", "Still in the main event")
                if (signups.none(mine)) insert("luckyLosers", JSONObject().put("tournamentId", id).put("no", no).put("userId", uid).put("advance", uid in players && uid !in out))
            }
            // "No thanks" from a push comes from players never signed up too: nothing to undo is done all the same.
            "cancel" -> signups.removeAll(mine)
            else -> return err(404, "not_found", "No such action")
        }
        ok(JSONObject().put("tournamentId", id).put("no", no)
            .put("registered", signups.any(mine)).put("count", signups.count { it.optString("tournamentId") == id && it.optInt("no") == no }))
    }
    route("POST", "/tournaments/{id}/lucky-loser/{action}") { luckyLoser(this, 1, param("action")) }
    route("POST", "/tournaments/{id}/lucky-losers/{no}/{action}") { luckyLoser(this, param("no").toInt(), param("action")) }

    // ── board-camera models ──
    // The later route wins where both match, so the manifest comes after the files.
    route("GET", "/models/{file}") {
        val f = find("modelFiles", param("file")) ?: return@route err(404, "not_found", "No such model file")
        ok(Base64.getDecoder().decode(f.getString("data")))
    }

    route("GET", "/models/manifest.json") {
        val tip = find("models", "tip") ?: return@route err(404, "not_found", "No model published")
        ok(JSONObject().put("version", tip.getString("version"))
            .put("modelUrl", "$baseUrl/models/${tip.getString("file")}").put("sha256", tip.getString("sha256"))
            .put("inputSize", tip.getInt("inputSize")).put("inputEncoding", tip.getString("inputEncoding")))
    }
    // ── autoscore accuracy: a session per match with the device's passport, then its darts ──
    route("POST", "/autoscore/sessions") {
        val uid = userId ?: return@route unauthorized()
        val row = insert("autoscoreSessions", JSONObject(json.toString()).put("userId", uid).put("darts", JSONArray()))
        ok(JSONObject().put("id", row.getString("id")))
    }
    route("POST", "/autoscore/sessions/{id}/darts") {
        val uid = userId ?: return@route unauthorized()
        val s = find("autoscoreSessions", param("id"))?.takeIf { it.optString("userId") == uid }
            ?: return@route err(404, "not_found", "No such session")
        val darts = json.optJSONArray("darts") ?: return@route err(422, "invalid_darts", "darts must be a list")
        for (i in 0 until darts.length()) s.getJSONArray("darts").put(darts.get(i))
        ok(JSONObject().put("count", s.getJSONArray("darts").length()))
    }

    // ── match camera: the publisher's offer is answered, a viewer is offered the other side's track ──
    fun sdp(mid: String, direction: String, track: String?) = buildString {
        append("v=0\r\no=- ${newId()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE $mid\r\n")
        append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=$direction\r\n")
        if (track != null) append("a=msid:board $track\r\n")
        append("a=rtpmap:96 VP8/90000\r\na=end-of-candidates\r\n")
    }
    route("POST", "/matches/{id}/camera/publish/start") {
        val uid = userId ?: return@route unauthorized()
        table("cameraSessions").removeAll { it.optString("matchId") == param("id") && it.optString("userId") == uid }
        val s = insert("cameraSessions", JSONObject().put("matchId", param("id")).put("userId", uid))
        ok(JSONObject().put("sessionId", s.getString("id")).put("iceServers", JSONArray()))
    }
    route("POST", "/matches/{id}/camera/publish/track") {
        val uid = userId ?: return@route unauthorized()
        val s = table("cameraSessions").firstOrNull { it.optString("matchId") == param("id") && it.optString("userId") == uid }
            ?: return@route err(404, "no_session", "Start publishing first")
        val offer = json.optString("offerSdp")
        val mid = json.optString("mid")
        if (!offer.contains("a=mid:$mid")) return@route err(422, "bad_offer", "The offer has no section $mid")
        s.put("trackName", json.optString("trackName")).put("mid", mid)
        val dir = if (offer.contains("a=sendonly")) "recvonly" else "sendrecv"
        ok(JSONObject().put("answerSdp", sdp(mid, dir, null)).put("trackName", json.optString("trackName")))
    }
    route("POST", "/matches/{id}/camera/subscribe") {
        val uid = userId ?: return@route unauthorized()
        val other = table("cameraSessions").lastOrNull {
            it.optString("matchId") == param("id") && it.optString("userId") != uid && it.has("trackName")
        } ?: return@route err(404, "no_track", "The opponent's camera is not live")
        val v = insert("cameraViewers", JSONObject().put("matchId", param("id")).put("userId", uid)
            .put("trackName", other.getString("trackName")))
        ok(JSONObject().put("viewerSessionId", v.getString("id"))
            .put("offerSdp", sdp("0", "sendonly", other.getString("trackName"))).put("iceServers", JSONArray()))
    }
    route("POST", "/matches/{id}/camera/subscribe/renegotiate") {
        userId ?: return@route unauthorized()
        val v = find("cameraViewers", json.optString("viewerSessionId")) ?: return@route err(404, "no_session", "No such viewer")
        if (!json.optString("answerSdp").contains("a=recvonly")) return@route err(422, "bad_answer", "The answer receives nothing")
        ok(v.put("answered", true))
    }
    route("POST", "/matches/{id}/camera/close") {
        val uid = userId ?: return@route unauthorized()
        table("cameraSessions").removeAll { it.optString("matchId") == param("id") && it.optString("userId") == uid }
        table("cameraViewers").removeAll { it.optString("matchId") == param("id") && it.optString("userId") == uid }
        ok()
    }
}
