package com.zenvotor.app.net

import android.content.Context
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

// Part 4 of 16 of the Api class: endpoint wrappers for engine statistics, assistant,
// check-ins, insights, plans, matches, tournaments, lobby and online-game invites.
// Each one builds a path and body and hands them to the shared request call, which is
// declared in another part as
//   call(ctx, path, method, body, auth, headers, longTimeout, then)
// with defaults for every parameter between path and then.
object Api {

    // ── Wydajność per zawody (engine).
    fun engineTournaments(ctx: Context, userId: String, where: String, limit: Int, stakes: String = "all", series: String? = null, then: (Res) -> Unit) {
        // Opcjonalna seria, dopisywana tylko gdy niepusta.
        val s = if (series.isNullOrBlank()) "" else "&series=" + java.net.URLEncoder.encode(series, "UTF-8")
        // Only series is URL-encoded, and it is left out when null or blank. where, limit and
        // stakes go into the query as given, so callers must pass URL-safe values. For example,
        // series "Liga A" adds "&series=Liga+A".
        call(ctx, "/players/$userId/stats/engine/tournaments?where=$where&limit=$limit&stakes=$stakes$s", then = then)
    }

    // ── Karta nocy
    fun nightCard(ctx: Context, tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/me/night-card/$tournamentId", then = then)
    /**
     * This takes no tournament id and uses the bare night-card path.
     */
    fun nightCardLatest(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/night-card", then = then)

    // ── Widok szczegółowy jednego turnieju (engine)
    fun engineTournament(ctx: Context, userId: String, tournamentId: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/tournament/$tournamentId", then = then)

    // ── Brief przed graniem (engine)
    fun engineBrief(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/brief?where=$where", then = then)

    // ── Asystent
    fun assistantChat(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat", then = then)
    /** Wiadomość użytkownika. */
    @Throws(JSONException::class)
    fun assistantSend(ctx: Context, text: String, surface: String,
                      opponentUserId: String?, matchId: String?, then: (Res) -> Unit) {
        val b = JSONObject().put("body", text)
            .put("invocationSurface", surface).put("clientSurface", "android")
        // Unlike warmedUp in checkInSave, a null opponentUserId or matchId leaves its key out of
        // the body entirely.
        if (opponentUserId != null) b.put("opponentUserId", opponentUserId)
        if (matchId != null) b.put("matchId", matchId)
        // This is the only call in this part that asks for the long timeout.
        call(ctx, "/me/assistant-chat/messages", "POST", b, longTimeout = true, then = then)
    }
    // ── Asystent operacyjny: zatwierdź/anuluj propozycję akcji.
    fun assistantOpsConfirm(ctx: Context, proposal: JSONObject, sig: String, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat/ops/confirm", "POST",
            JSONObject().put("proposal", proposal).put("sig", sig), then = then)
    /**
     * Confirm posts the whole proposal object together with sig. Cancel needs only the proposal's
     * id.
     */
    fun assistantOpsCancel(ctx: Context, proposalId: String, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-chat/ops/cancel", "POST",
            JSONObject().put("proposalId", proposalId), then = then)

    fun assistantPreference(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-preference", then = then)
    /**
     * The patch object is sent unchanged as the PATCH body, under the same path that
     * assistantPreference reads.
     */
    fun assistantPreferenceSet(ctx: Context, patch: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/me/assistant-preference", "PATCH", patch, then = then)
    // ── Głęboka analiza (deep-analysis)
    fun deepAnalysis(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/assistant/deep-analysis", then = then)
    /**
     * This sets the flag with PUT, not PATCH, and the body always contains only enabled.
     */
    fun deepAnalysisSet(ctx: Context, enabled: Boolean, then: (Res) -> Unit) =
        call(ctx, "/me/assistant/deep-analysis", "PUT", JSONObject().put("enabled", enabled), then = then)
    // ── Check-in

    /** Zapis check-inu: sen/energia/alkohol + rozgrzanie (brak wartości → JSONObject.NULL). */
    fun checkInSave(ctx: Context, sleep: Int, energy: Int, alcohol: Int, warmedUp: Boolean?, then: (Res) -> Unit) {
        // All three numbers are sent as given, with no range check here.
        val b = JSONObject().put("sleep", sleep).put("energy", energy).put("alcohol", alcohol)
        // A null warmedUp is sent as an explicit JSON null rather than dropped, because org.json's
        // put with a Kotlin null removes the key instead of writing null.
        b.put("warmedUp", warmedUp ?: JSONObject.NULL)
        call(ctx, "/me/check-ins", "POST", b, then = then)
    }

    // ── Zużycie planu organizacji
    fun brandPlanUsage(ctx: Context, orgId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/plan-usage", then = then)

    // ── Zużycie planu klubu
    fun clubPlanUsage(ctx: Context, clubId: String, then: (Res) -> Unit) =
        call(ctx, "/clubs/$clubId/plan-usage", then = then)

    // ── „Co się zmieniło”
    fun whatChanged(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/me/insights/what-changed", then = then)
    /** „nie pokazuj mi tego” — ukrycie wglądu. */
    fun dismissInsight(ctx: Context, insightId: String, then: (Res) -> Unit) =
        call(ctx, "/me/insights/$insightId/dismiss", "POST", JSONObject(), then = then)

    // ── Statystyki engine
    fun engineRecords(ctx: Context, userId: String, where: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/stats/engine/records?where=$where", then = then)
    /**
     * preset is put into the query without encoding, so it must already be URL-safe.
     */
    fun ratingChange(ctx: Context, userId: String, preset: String, then: (Res) -> Unit) =
        call(ctx, "/players/$userId/rating/change?preset=$preset", then = then)

    // ── Mój plan ──
    fun myPlan(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/plan", then = then)

    // ── Historia + statystyki meczu ──
    // Znacznik czasu ISO-8601 zakodowany do użycia w URL.
    internal fun iso(ms: Long): String = URLEncoder.encode(Instant.ofEpochMilli(ms).toString(), "UTF-8")
    // Historia meczów (paginacja page+limit)
    fun history(ctx: Context, page: Int = 1, limit: Int = 20, then: (Res) -> Unit) =
        call(ctx, "/matches/history?page=$page&limit=$limit", then = then)
    // Historia jednego trybu gry, pierwsza strona.
    fun historyMode(ctx: Context, limit: Int, gameMode: String, then: (Res) -> Unit) =
        call(ctx, "/matches/history?page=1&limit=$limit&gameMode=$gameMode", then = then)
    // Statystyki meczu.
    fun matchStats(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/stats", then = then)
    // Finalizacja meczu.
    fun matchFinalize(ctx: Context, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/matches/$matchId/finalize", "POST", JSONObject(), then = then)

    // ── Lobby online ──
    fun onlineLobby(ctx: Context, tab: String, then: (Res) -> Unit) =
        call(ctx, "/online-lobby?tab=$tab", auth = false, then = then)

    // Jedna pozycja lobby online.
    fun onlineLobbyOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/online-lobby/$id", auth = false, then = then)

    // ── Rejestracja na zawody ──
    fun registerForTournament(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/register", "POST", JSONObject(), then = then)

    // ── Samorejestracja z apki ──

    // Ten sam endpoint co registerForTournament.
    fun eventRegisterMe(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/register", "POST", JSONObject(), then = then)

    // Zapisy na zawody w tym samym czasie.
    fun sameTimeRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me/same-time", then = then)

    // Wycofanie własnego zapisu.
    fun cancelRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me", "DELETE", then = then)

    // Akceptacja promocji.
    fun confirmPromotion(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me/confirm-promotion", "POST", JSONObject(), then = then)

    // Link zaproszenia na zawody.
    fun eventInviteLink(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/invite-link", then = then)

    // ── Moje zapisy na turnieje
    fun myTournamentRegistrations(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/users/me/tournament-registrations", then = then)
    // Mój zapis na jeden turniej.
    fun myRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/me", then = then)
    // ── Katalog turniejów; query doklejane wprost do ścieżki.
    fun tournamentsBrowse(ctx: Context, query: String = "", then: (Res) -> Unit) =
        call(ctx, "/tournaments$query", then = then)


    // ── Lobby graczy
    fun lobbyPlayers(ctx: Context, sort: String = "average", then: (Res) -> Unit) {
        // sort is inserted without encoding and defaults to "average".
        call(ctx, "/lobby/players?sort=${sort}", then = then)
    }


    // ── One Shot Game (online): zaproszenia, dostępność, okno przygotowania.
    fun osgInvite(ctx: Context, receiverId: String, startingScore: Int, legsToWin: Int, then: (Res) -> Unit) {
        // doubleOut is always true; callers choose only startingScore and legsToWin. For example,
        // 501 and 3 give the setup {"startingScore":501,"legsToWin":3,"doubleOut":true}.
        val gs = JSONObject().put("startingScore", startingScore).put("legsToWin", legsToWin).put("doubleOut", true)
        call(ctx, "/osg/invites", "POST", JSONObject().put("receiverId", receiverId).put("gameSetup", gs), then = then)
    }
    /**
     * This reads the state that osgSetAvailability writes.
     */
    fun osgAvailability(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/availability", then = then)
    /**
     * The Boolean is mapped to one of two state strings, so the server never receives true or
     * false here.
     */
    fun osgSetAvailability(ctx: Context, available: Boolean, then: (Res) -> Unit) =
        call(ctx, "/osg/availability", "PATCH",
            JSONObject().put("state", if (available) "online_available" else "online_unavailable"), then = then)
    fun osgInvitesOverview(ctx: Context, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/overview", then = then)
    /**
     * Accept, decline and the three prep steps each post an empty JSON object. They differ only in
     * the path suffix after the invite id.
     */
    fun osgInviteAccept(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/accept", "POST", JSONObject(), then = then)
    fun osgInviteDecline(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/decline", "POST", JSONObject(), then = then)
    fun osgPrepContinue(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/continue", "POST", JSONObject(), then = then)
    fun osgPrepAbort(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/abort", "POST", JSONObject(), then = then)
    fun osgPrepResolve(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/osg/invites/$id/prep/resolve", "POST", JSONObject(), then = then)

}
