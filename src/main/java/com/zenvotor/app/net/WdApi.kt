/*
 * Exposes typed World Darts lookups, and each one hands its result to a callback as an Api.Res.
 * The calls take two routes. Live, schedule, tournament, season events, event details, player
 * profile and player matches are forwarded to WorldDartsDirect. Tournament lists, bracket,
 * standings, player search, player stats and player standings build a path under /world-darts and
 * go through Api.call with the Context. The object keeps no state, so calls can be made in any
 * order.
 */
package com.zenvotor.app.net

import android.content.Context
import java.net.URLEncoder

/** Typed World Darts calls. */
object WdApi {
    /**
     * Percent-encodes a value as UTF-8 form data, so a space becomes +. Of the values sent, only
     * the player search text goes through this.
     */
    private fun q(s: String) = URLEncoder.encode(s, "UTF-8")

    fun live(ctx: Context, then: (Api.Res) -> Unit) = WorldDartsDirect.live(then)
    /**
     * A null date is forwarded unchanged.
     */
    fun schedule(ctx: Context, date: String?, then: (Api.Res) -> Unit) =
        WorldDartsDirect.schedule(date, then)
    fun tournaments(ctx: Context, state: String, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/tournaments?state=$state", then = then)
    fun tournament(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.tournament(id, then)
    fun seasonEvents(ctx: Context, uniqueTournamentId: Long, seasonId: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.seasonEvents(uniqueTournamentId, seasonId, then)
    fun bracket(ctx: Context, seasonId: Long, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/seasons/$seasonId/bracket", then = then)
    fun standings(ctx: Context, seasonId: Long, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/seasons/$seasonId/standings", then = then)

    fun event(ctx: Context, id: Long, then: (Api.Res) -> Unit) = WorldDartsDirect.event(id, then)
    fun eventStats(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.eventStats(id, then)
    fun eventLegs(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.eventLegs(id, then)
    fun eventH2h(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.eventH2h(id, then)

    /**
     * The search text is encoded, so input such as "van gerwen" is sent as van+gerwen.
     */
    fun players(ctx: Context, search: String, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/players?search=${q(search)}", then = then)
    fun player(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        WorldDartsDirect.player(id, then)
    fun playerStats(ctx: Context, id: Long, period: String, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/players/$id/stats?period=$period", then = then)
    /**
     * The limit and the nullable cursor are forwarded unchanged.
     */
    fun playerMatches(ctx: Context, id: Long, limit: Int, cursor: String?, then: (Api.Res) -> Unit) =
        WorldDartsDirect.playerMatches(id, limit, cursor, then)
    fun playerStandings(ctx: Context, id: Long, then: (Api.Res) -> Unit) =
        Api.call(ctx, "/world-darts/players/$id/standings", then = then)
}
