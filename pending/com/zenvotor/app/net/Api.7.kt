package com.zenvotor.app.net

import android.content.Context
import org.json.JSONObject

// Request methods for seasons, league cycles, tournaments, registrations, groups and participants.
object Api {

    // Liga-Admin: Spielergebnis, Forfeit, Absage und Registrierungen einer Saison.
    fun seasonMatchResult(ctx: Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/result", method = "PATCH", body = body, then = then)
    /**
     * Result and forfeit take the caller's body unchanged. Its fields are not checked here.
     */
    fun seasonMatchForfeit(ctx: Context, id: String, matchId: String, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/forfeit", method = "PATCH", body = body, then = then)
    /**
     * Cancel has no payload but still sends an empty JSON object as body, as the other body-less
     * POST/PATCH calls here do.
     */
    fun seasonMatchCancel(ctx: Context, id: String, matchId: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches/$matchId/cancel", method = "PATCH", body = JSONObject(), then = then)
    /**
     * Move and drop share this path and differ only by method. Both carry the caller's version in
     * the body.
     */
    fun seasonMoveRegistration(ctx: Context, id: String, userId: String, status: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/user/$userId", method = "PATCH",
            body = org.json.JSONObject().put("status", status).put("version", version), then = then)
    /**
     * Same path as the move call above, but DELETE, and the body holds only version.
     */
    fun seasonDropRegistration(ctx: Context, id: String, userId: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/user/$userId", method = "DELETE",
            body = org.json.JSONObject().put("version", version), then = then)

    // Liga-Teilnehmer aufnehmen / entfernen (mit Version, OCC).
    fun seasonEnroll(ctx: Context, id: String, userId: String, divisionId: String?,
                     version: Int, then: (Res) -> Unit) {
        val body = org.json.JSONObject().put("userId", userId).put("version", version)
        // A null divisionId leaves the key out entirely instead of sending a JSON null.
        if (divisionId != null) body.put("divisionId", divisionId)
        call(ctx, "/seasons/$id/participants", method = "POST", body = body, then = then)
    }
    /**
     * Unenroll addresses the participant by participantId in the path, while enroll sends a userId
     * in the body.
     */
    fun seasonUnenroll(ctx: Context, id: String, participantId: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/participants/$participantId", method = "DELETE",
            body = org.json.JSONObject().put("version", version), then = then)

    // Ligaschicht: eine Liga über viele Saisons.
    // Zyklen einer Liga.
    fun leagueCycles(ctx: Context, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/cycles", cacheable = false, then = then)
    // Saisonübergreifende Tabelle eines Zyklus.
    fun cycleStandings(ctx: Context, cycleId: String, then: (Res) -> Unit) =
        call(ctx, "/league-cycles/$cycleId/standings", cacheable = false, then = then)
    // Spielhistorie eines Zyklus.
    fun cycleEvents(ctx: Context, cycleId: String, then: (Res) -> Unit) =
        call(ctx, "/league-cycles/$cycleId/events", cacheable = false, then = then)

    // Liga-Admin: Neuen Zyklus anlegen, Division hinzufügen + Mitgliedschaft.
    fun createCycle(ctx: Context, leagueId: String, name: String, structure: String,
                    then: (Res) -> Unit) {
        val body = org.json.JSONObject().put("name", name).put("structure", structure)
        call(ctx, "/leagues/$leagueId/cycles", method = "POST", body = body, then = then)
    }
    fun cycleAddDivision(ctx: Context, cycleId: String, name: String, order: Int,
                         then: (Res) -> Unit) {
        // order is sent as a JSON number. Division order is chosen by the caller.
        val body = org.json.JSONObject().put("name", name).put("order", order)
        call(ctx, "/league-cycles/$cycleId/divisions", method = "POST", body = body, then = then)
    }
    // Mitgliedschaft: userId → divisionId setzen.
    fun cycleSetMember(ctx: Context, cycleId: String, userId: String, divisionId: String,
                       then: (Res) -> Unit) {
        // Membership is posted to the cycle, so the division is named only in the body.
        val body = org.json.JSONObject().put("userId", userId).put("divisionId", divisionId)
        call(ctx, "/league-cycles/$cycleId/members", method = "POST", body = body, then = then)
    }
    // Saison dem Zyklus zuordnen.
    fun cycleAddSeason(ctx: Context, cycleId: String, seasonId: String, then: (Res) -> Unit) {
        // The season id goes in the body. The cycle is identified by the path.
        val body = org.json.JSONObject().put("seasonId", seasonId)
        call(ctx, "/league-cycles/$cycleId/seasons", method = "POST", body = body, then = then)
    }
    // Nächsten Zyklus starten: schließt `cycleId`, der neue Zyklus heißt `nextName`.
    fun cycleClose(ctx: Context, cycleId: String, nextName: String, then: (Res) -> Unit) {
        val body = org.json.JSONObject().put("nextName", nextName)
        call(ctx, "/league-cycles/$cycleId/close", method = "POST", body = body, then = then)
    }

    /**
     * cacheable = false is passed explicitly, as for the cycle reads. The tournament reads below
     * use call's default.
     */
    fun seasonDivisions(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/divisions", cacheable = false, then = then)

    // Liga-Admin: Division anlegen / droppen.
    fun seasonAddDivision(ctx: Context, id: String, name: String, order: Int,
                          version: Int, then: (Res) -> Unit) {
        // promotionSpots and relegationSpots always start at 0 here. Only name, order and version
        // come from the caller.
        val body = org.json.JSONObject().put("name", name).put("order", order)
            .put("promotionSpots", 0).put("relegationSpots", 0).put("version", version)
        call(ctx, "/seasons/$id/divisions", method = "POST", body = body, then = then)
    }
    fun seasonDropDivision(ctx: Context, id: String, divisionId: String,
                           version: Int, then: (Res) -> Unit) {
        // DELETE /seasons/:id/divisions/:divisionId, Body {version}.
        val body = org.json.JSONObject().put("version", version)
        // This DELETE carries a body, because version must reach the server with the request.
        call(ctx, "/seasons/$id/divisions/$divisionId", method = "DELETE",
            body = body, then = then)
    }
    // Self-Service-Anmeldung zu einer Liga-Saison: eigener Status und Anmeldung.
    fun seasonMyRegistration(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations/me", then = then)

    /**
     * userId is optional. Both cases post to the same path.
     */
    fun seasonRegister(ctx: Context, id: String, userId: String?, then: (Res) -> Unit) {
        val body = org.json.JSONObject()
        // With a null userId the body posted is an empty JSON object.
        if (userId != null) body.put("userId", userId)
        call(ctx, "/seasons/$id/register", method = "POST", body = body, then = then)
    }

    // ── Turnier-Kreis ──────────────────────────────────────────────────────────
    // Einzel-Turnier laden.
    fun tournamentOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id", then = then)

    // Turnier-Teilnehmerliste.
    fun tournamentParticipants(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants", then = then)

    // Setzt die Ankündigung des Event-Detail.
    fun eventAnnouncement(ctx: Context, id: String, body: org.json.JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/announcement", method = "PATCH", body = body, then = then)
    // Anmeldeeinstellungen des Events.
    fun eventRegistrationSettings(ctx: Context, id: String, body: org.json.JSONObject,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registration-settings", method = "PATCH", body = body,
            then = then)
    // Gruppen-Einstellungen der Offline-Liga.
    fun eventGroupSettings(ctx: Context, id: String, body: org.json.JSONObject,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/offline-league/group-settings", method = "POST".let { "PATCH" }, body = body,
            then = then)

    // Einzel-Teilnehmer direkt anlegen; lateEntry markiert einen Späteinstieg.
    fun eventAddParticipant(ctx: Context, id: String, userId: String,
                            lateEntry: Boolean = false, then: (Res) -> Unit) {
        val b = org.json.JSONObject().put("userId", userId)
        // lateEntry false leaves the key out, so the body then carries only userId.
        if (lateEntry) b.put("lateEntry", true)
        // The participant is created directly by userId, with no registration step in this call.
        call(ctx, "/tournaments/$id/participants", method = "POST", body = b, then = then)
    }
    // KO-Grid: Slot eines Spiels setzen; die Felder aus pick werden übernommen.
    fun bracketSetSlot(ctx: Context, id: String, matchId: String, side: Int,
                       pick: org.json.JSONObject, force: Boolean, then: (Res) -> Unit) {
        // side is sent as a JSON number, not a string.
        val b = org.json.JSONObject().put("matchId", matchId).put("side", side)
        // This iterator shadows Kotlin's implicit lambda name only inside this function. The copy
        // order follows pick's own key order.
        val it = pick.keys()
        // Every key of pick is copied after matchId and side, so a pick key with either name
        // overwrites the value set just above.
        while (it.hasNext()) { val k = it.next(); b.put(k, pick.get(k)) }
        // force is sent only when true. Otherwise the key is absent rather than false.
        if (force) b.put("force", true)
        // The body always holds matchId and side, plus whatever pick contributed.
        call(ctx, "/tournaments/$id/bracket/set-slot", method = "POST", body = b, then = then)
    }
    // Schnelltest-Turnier anlegen.
    fun createQuickTournament(ctx: Context, body: org.json.JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments/quick", method = "POST", body = body, then = then)
    // Lobby zum "Spieler hinzufügen" auflisten.
    fun lobbyUsers(ctx: Context, then: (Res) -> Unit) = call(ctx, "/lobby/users", then = then)
    // Admin: vorhandenen Benutzer zum Event anmelden.
    fun eventRegisterUser(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "POST",
            body = org.json.JSONObject(), then = then)
    // Admin: Anmeldeliste lesen.
    fun eventRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations", then = then)
    // Öffentliche Anmeldeliste.
    fun eventRegistrationsPublic(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/public", then = then)
    // Admin: Status einer Anmeldung ändern.
    fun eventMoveRegistration(ctx: Context, id: String, userId: String, status: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "PATCH",
            body = org.json.JSONObject().put("status", status), then = then)
    // Admin: Anmeldung entfernen.
    fun eventCancelRegistration(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/registrations/user/$userId", method = "DELETE", then = then)
    // Admin: Gruppen-Operationen.
    fun groupAddParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants", method = "POST",
            body = org.json.JSONObject().put("participantId", participantId), then = then)
    // Admin: Spieler aus der Gruppe entfernen.
    fun groupRemoveParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants/$participantId/remove",
            method = "POST", body = org.json.JSONObject(), then = then)
    /**
     * The source group goes in the path and the target group in the body as toGroupId.
     */
    fun groupMoveParticipant(ctx: Context, id: String, groupId: String, participantId: String,
        toGroupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/participants/$participantId/move",
            method = "POST", body = org.json.JSONObject().put("toGroupId", toGroupId), then = then)
    /**
     * Deletion is a POST to a /delete path with an empty body, not an HTTP DELETE.
     */
    fun groupDelete(ctx: Context, id: String, groupId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/groups/$groupId/delete", method = "POST",
            body = org.json.JSONObject(), then = then)
    // Admin: Teilnehmer aus dem Turnier zurückziehen.
    fun participantWithdraw(ctx: Context, id: String, participantId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$id/participants/$participantId/withdraw", method = "POST",
            body = org.json.JSONObject(), then = then)
}
