package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.Config
import com.zenvotor.app.core.statsCustomPrevious
import com.zenvotor.app.push.Push
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Path and query values are put into the URL as given. Only comparePeople URL-encodes its input.
 */
object Api {

    // ----- Sessions. -------------------------------------------------------------------------- //

    /** Your active sign-in sessions. */
    fun sessions(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/sessions", then = then)

    /** Revoke one session. */
    fun sessionRevoke(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/me/sessions/$id", "DELETE", then = then)

    /** Sign out everywhere else. A fresh `token` in the reply replaces the stored one
     *  while this device is signed in. */
    fun sessionsRevokeOthers(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/sessions/revoke-others", "POST", JSONObject(), then = { res ->
            val token = (res as? Res.Ok)?.json?.str("token")
            if (token != null && Config.signedIn(ctx)) {
                // Only the token changes; the stored user id and name are kept. The token is
                // stored only if this device is still signed in when the reply arrives, so a late
                // reply can't sign a signed-out device back in.
                Config.signIn(ctx, token, Config.userId(ctx), Config.userName(ctx))
                // Called only after the new token has been stored.
                Push.register(ctx) // re-bind the push registration to the new session
            }
            then(res)
        })

    /** Best-effort sign-out of just this device's session (POST /auth/sign-out).
     *  The result is ignored. */
    fun signOutHere(ctx: Context) {
        // Sends an empty JSON body. Errors are dropped along with every other result.
        call(ctx, "/auth/sign-out", "POST", JSONObject(), then = { /* fire-and-forget */ })
    }

    // ----- Match devices. --------------------------------------------------------------------- //

    /** The device list for a match. */
    fun matchDevices(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices", then = then)

    /** Heartbeat for this device on the match. */
    fun matchDevicesHeartbeat(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/heartbeat", "POST", JSONObject(), then = then)

    /** Request to take the match over on this device. */
    fun matchDevicesTakeover(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/takeover", "POST", JSONObject(), then = then)

    /** Answer a pending takeover request. */
    fun matchDevicesTakeoverAnswer(ctx: Context, matchId: String, allow: Boolean, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/devices/takeover/answer", "POST", JSONObject().put("allow", allow), then = then)

    /** Release this device from the match. */
    fun matchDevicesRelease(ctx: Context, matchId: String, then: (Res) -> Unit = {}) =
        call(ctx, "/matches/$matchId/devices/release", "POST", JSONObject(), then = then)

    // ----- Profile + avatar. ------------------------------------------------------------------ //

    /** The caller's own profile. */
    fun myProfile(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/profile", then = then)

    /** Upload a JPEG as the new avatar on a background thread. */
    fun avatarUpload(ctx: Context, bytes: ByteArray, then: (Res) -> Unit) {
        // The URL and token are read on the calling thread, so the background thread never uses
        // ctx.
        val url = base(ctx) + "/me/profile/avatar"
        // Captured once here. A token change after this point does not affect this upload.
        val token = Config.token(ctx)
        // Daemon, so a pending upload never keeps the process alive on its own.
        Thread {
            deliver(Http.upload(url, token, "avatar.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    /** Remove the avatar. */
    fun avatarDelete(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/profile/avatar", "DELETE", then = then)

    // ----- RUD -------------------------------------------------------------------------------- //

    /** RUD is disabled: always answers with an rud_disabled error. */
    fun pointsBalance(ctx: Context, then: (Res) -> Unit) =
        then(Res.Err(0, "RUD is not available yet", "rud_disabled"))

    // ----- Player card. ----------------------------------------------------------------------- //

    /** A player's rating. */
    fun rating(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating", then = then)

    /** The caller's achievements. */
    fun achievements(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/achievements", then = then)

    /**
     * The caller's tournament entry bands.
     */
    fun tournamentEntryBands(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/tournament-entry-bands", then = then)

    /** The caller's offline stats for the last 30 days. */
    fun myStats(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/stats?range=30d&where=offline", then = then)

    // ----- Profile & titles. ------------------------------------------------------------------ //

    /** A player's card. */
    fun playerCard(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/card", then = then)

    /** Participant clubs of a tournament (byParticipant). Any failure yields {}. */
    fun eventPlayerClubs(ctx: Context, tournamentId: String, then: (JSONObject) -> Unit) =
        call(ctx, "/tournaments/$tournamentId/player-clubs", then = { res ->
            val map = (res as? Res.Ok)?.json ?: JSONObject()
            then(map.optJSONObject("byParticipant") ?: JSONObject())
        })

    /** A player's titles in a mode. */
    fun playerTitles(ctx: Context, userId: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/titles?mode=$mode", then = then)

    /** A player's matches in a mode, up to `limit`. */
    fun playerMatchesByMode(ctx: Context, userId: String, mode: String, limit: Int, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/matches?mode=$mode&limit=$limit", then = then)

    /** What a player is playing now in a mode. */
    fun playerPlayingNow(ctx: Context, userId: String, mode: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/playing-now?mode=$mode", then = then)

    /** Edit the caller's profile (PATCH /me/profile). */
    fun updateMyProfile(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/me/profile", "PATCH", body, then = then)

    /** Dismiss the name nudge. */
    fun dismissNameNudge(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/name-nudge/dismiss", "POST", JSONObject(), then = then)

    // ----- Stats engine. ---------------------------------------------------------------------- //

    /** A player's profile, with the given source. */
    fun playerProfile(ctx: Context, userId: String, source: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId?source=$source", then = then)

    /** A player's rating. */
    fun playerRating(ctx: Context, userId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating", then = then)

    /** A player's stats engine board (GET .../stats/engine). */
    fun engineWindow(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine?where=$where", then = then)

    /** Two period blocks (a + b) for comparison: a preset, or 'custom' with the picked
     *  window as a and the window before it as b. */
    fun engineCompare(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // The custom window is used only when both bounds are set. A 'custom' period missing
        // either bound is sent as preset=custom.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            // b is the window before the picked one, as worked out by statsCustomPrevious. Only
            // the custom branch sends explicit b bounds.
            val (bFrom, bTo) = statsCustomPrevious(fromMs, toMs)
            "aFrom=${iso(fromMs)}&aTo=${iso(toMs)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}"
        } else "preset=$period"
        // The window part has no leading '&', so the literal '&' here joins it to where; a and b
        // follow where in the query.
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&$window", then = then)
    }

    /** Auto-bucketed series (GET /players/{id}/stats/engine/series); 'all' sends no window. */
    fun engineFormLine(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // Unlike compare, this window carries its own leading '&', so 'all' adds nothing to the
        // query. Unlike windowQuery, any other period is forwarded as a preset without checking
        // its name.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            "&from=${iso(fromMs)}&to=${iso(toMs)}"
        } else if (period == "all") "" else "&preset=$period"
        // The bucket is fixed to auto here. engineSeries takes the bucket from its caller instead.
        call(ctx, "/players/$userId/stats/engine/series?where=$where&bucket=auto$window", then = then)
    }

    /** The window query: custom from/to, a known preset, or nothing. */
    private fun windowQuery(period: String, fromMs: Long?, toMs: Long?): String =
        if (period == "custom" && fromMs != null && toMs != null) "&from=${iso(fromMs)}&to=${iso(toMs)}"
        else if (period == "last30d" || period == "month" || period == "last50") "&preset=$period" else ""

    /** Stakes partition across a window (GET .../stakes). */
    fun engineStakes(ctx: Context, userId: String, where: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/stakes?where=$where${windowQuery(period, fromMs, toMs)}", then = then)

    /** Series within a window. split adds split=1 to the query. */
    fun engineSeries(ctx: Context, userId: String, where: String, stakes: String, bucket: String, period: String, fromMs: Long?, toMs: Long?, split: Boolean = false, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/series?where=$where&stakes=$stakes&bucket=$bucket${if (split) "&split=1" else ""}${windowQuery(period, fromMs, toMs)}", then = then)

    /** Period comparison within one stakes slice. */
    fun engineCompareStakes(ctx: Context, userId: String, where: String, stakes: String, period: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) {
        // Builds the window the same way as engineCompare. A 'custom' period with a missing bound
        // falls back to preset=custom.
        val window = if (period == "custom" && fromMs != null && toMs != null) {
            val (bFrom, bTo) = statsCustomPrevious(fromMs, toMs)
            "aFrom=${iso(fromMs)}&aTo=${iso(toMs)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}"
        } else "preset=$period"
        // stakes comes before the window, and the window again brings no leading '&' of its own.
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&stakes=$stakes&$window", then = then)
    }

    /** Analysis (GET .../analysis); q is appended to the query as given. */
    fun engineAnalysis(ctx: Context, userId: String, where: String, q: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/analysis?where=$where$q", then = then)

    /** League stats, windowed from fromMs to toMs (or now) when fromMs is set. */
    fun engineLeague(ctx: Context, userId: String, fromMs: Long?, toMs: Long?, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/league${fromMs?.let { "?from=${iso(it)}&to=${iso(toMs ?: System.currentTimeMillis())}" } ?: ""}", then = then)

    /** Comparison of two explicit windows a and b. */
    fun engineComparePair(ctx: Context, userId: String, where: String, aFrom: Long, aTo: Long, bFrom: Long, bTo: Long, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/compare?where=$where&aFrom=${iso(aFrom)}&aTo=${iso(aTo)}&bFrom=${iso(bFrom)}&bTo=${iso(bTo)}", then = then)

    // ----- Head-to-head. ---------------------------------------------------------------------- //

    /** Head-to-head: player a vs player b, with a preset and match type. */
    fun comparePlayers(ctx: Context, a: String, b: String, preset: String, type: String, then: (Res) -> Unit) =
        call(ctx, "/players/compare?a=$a&b=$b&preset=$preset&type=$type", then = then)

    /** Resolve user ids to people; the ids go comma-joined and URL-encoded. */
    fun comparePeople(ctx: Context, ids: List<String>, then: (Res) -> Unit) =
        call(ctx, "/players/compare/people?ids=" + URLEncoder.encode(ids.joinToString(","), "UTF-8"), then = then)
}
