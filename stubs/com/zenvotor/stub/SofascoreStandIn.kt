// Stand-in for the SofaScore API that the app's World Darts pages read (net/SofascoreDirect): a
// small HTTP server on localhost holding darts tournaments, seasons, players and matches in memory.
// A match is kept as its legs, visit by visit; its score, point-by-point and statistics are worked
// out from them. serveWorldDartsFrom() also gives the app's own backend stand-in the /world-darts
// lists it serves from the same data. Point SofascoreDirect.base at baseUrl.
package com.zenvotor.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId

class SofascoreStandIn {
    class Player(val id: Long, val name: String, val country: String)
    class Tournament(val id: Long, val name: String, val seasonId: Long, val seasonYear: String, val start: Long, val end: Long)
    /** A visit: who threw (home or away) and what it scored. */
    class Visit(val home: Boolean, val score: Int)
    class Match(
        val id: Long, val tournament: Tournament, val home: Player, val away: Player,
        val start: Long, val bestOfLegs: Int, val round: String,
        val legs: MutableList<MutableList<Visit>> = mutableListOf(),
    )

    private val server = MockWebServer()
    val players = LinkedHashMap<Long, Player>()
    val tournaments = LinkedHashMap<Long, Tournament>()
    val matches = LinkedHashMap<Long, Match>()
    private var nextId = 1000L

    val baseUrl: String get() = server.url("/api/v1").toString().trimEnd('/')

    fun start(): SofascoreStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.removePrefix("/api/v1")
                val body = synchronized(this@SofascoreStandIn) { answer(path) }
                return if (body == null) MockResponse().setResponseCode(404).setBody("{\"error\":{\"code\":404}}")
                else MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
            }
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    @Synchronized fun player(name: String, country: String) = Player(nextId++, name, country).also { players[it.id] = it }
    @Synchronized fun tournament(name: String, start: Long, end: Long) =
        Tournament(nextId++, name, nextId++, Instant.ofEpochSecond(start).atZone(ZoneId.of("UTC")).year.toString(), start, end)
            .also { tournaments[it.id] = it }
    @Synchronized fun match(t: Tournament, home: Player, away: Player, start: Long, bestOfLegs: Int, round: String) =
        Match(nextId++, t, home, away, start, bestOfLegs, round).also { matches[it.id] = it }
    /** Adds a leg thrown visit by visit (home first), [scores] alternating home, away, home, … */
    @Synchronized fun leg(m: Match, vararg scores: Int) {
        m.legs += scores.mapIndexed { i, s -> Visit(i % 2 == 0, s) }.toMutableList()
    }

    // ---- what a match's legs add up to ----

    private fun left(leg: List<Visit>, home: Boolean) = 501 - leg.filter { it.home == home }.sumOf { it.score }
    private fun legWinner(leg: List<Visit>): Boolean? = when { left(leg, true) == 0 -> true; left(leg, false) == 0 -> false; else -> null }
    private fun won(m: Match, home: Boolean) = m.legs.count { legWinner(it) == home }
    private fun status(m: Match): String {
        val need = m.bestOfLegs / 2 + 1
        return when {
            won(m, true) >= need || won(m, false) >= need -> "finished"
            m.legs.isNotEmpty() -> "inprogress"
            else -> "notstarted"
        }
    }

    private fun team(p: Player) = JSONObject().put("id", p.id).put("name", p.name).put("shortName", p.name)
        .put("country", JSONObject().put("alpha2", p.country).put("name", p.country))

    private fun uniqueTournament(t: Tournament) = JSONObject().put("id", t.id).put("name", t.name).put("slug", t.name.lowercase().replace(' ', '-'))

    private fun event(m: Match): JSONObject {
        val st = status(m)
        val cur = m.legs.lastOrNull()?.takeIf { legWinner(it) == null }
        return JSONObject().put("id", m.id).put("customId", "m${minOf(m.home.id, m.away.id)}x${maxOf(m.home.id, m.away.id)}")
            .put("startTimestamp", m.start)
            .put("status", JSONObject().put("type", st).put("description", when (st) { "finished" -> "Ended"; "inprogress" -> "Leg ${m.legs.size}"; else -> "Not started" }))
            .put("tournament", JSONObject().put("name", m.tournament.name).put("uniqueTournament", uniqueTournament(m.tournament)))
            .put("season", JSONObject().put("id", m.tournament.seasonId).put("name", "${m.tournament.name} ${m.tournament.seasonYear}"))
            .put("roundInfo", JSONObject().put("name", m.round).put("round", 1))
            .put("homeTeam", team(m.home)).put("awayTeam", team(m.away))
            .put("homeScore", JSONObject().put("current", won(m, true)).put("period1", cur?.let { left(it, true) } ?: 0))
            .put("awayScore", JSONObject().put("current", won(m, false)).put("period1", cur?.let { left(it, false) } ?: 0))
            .put("winnerCode", if (st != "finished") 0 else if (won(m, true) > won(m, false)) 1 else 2)
            .put("bestOfSets", 0).put("bestOfLegs", m.bestOfLegs)
    }

    private fun events(list: List<Match>) = JSONObject().put("events", JSONArray(list.map { event(it) })).put("hasNextPage", false)

    private fun statistics(m: Match): JSONObject {
        fun side(home: Boolean): Map<String, Double> {
            val v = m.legs.flatten().filter { it.home == home }
            val checkouts = m.legs.filter { legWinner(it) == home }.map { leg -> leg.last { it.home == home }.score }
            return mapOf(
                "Average3Darts" to if (v.isEmpty()) 0.0 else v.sumOf { it.score }.toDouble() / v.size,
                "Thrown180" to v.count { it.score == 180 }.toDouble(),
                "ThrownOver140" to v.count { it.score >= 140 }.toDouble(),
                "ThrownOver100" to v.count { it.score >= 100 }.toDouble(),
                "HighestCheckout" to (checkouts.maxOrNull() ?: 0).toDouble(),
            )
        }
        val h = side(true); val a = side(false)
        val items = JSONArray(h.keys.map { k ->
            JSONObject().put("key", k).put("name", k).put("home", fmt(h.getValue(k))).put("away", fmt(a.getValue(k)))
        })
        return JSONObject().put("statistics", JSONArray().put(JSONObject().put("period", "ALL")
            .put("groups", JSONArray().put(JSONObject().put("groupName", "Match").put("statisticsItems", items)))))
    }

    private fun fmt(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else String.format(java.util.Locale.ROOT, "%.2f", d)

    private fun pointByPoint(m: Match): JSONObject {
        val legs = JSONArray()
        m.legs.forEachIndexed { i, leg ->
            var h = 501; var a = 501
            val points = JSONArray(leg.map { v ->
                if (v.home) h -= v.score else a -= v.score
                JSONObject().put("homePoint", h).put("awayPoint", a).put("isHome", v.home)
            })
            val before = m.legs.take(i + 1)
            legs.put(JSONObject().put("leg", i + 1).put("points", points)
                .put("score", JSONObject().put("homeScore", before.count { legWinner(it) == true }).put("awayScore", before.count { legWinner(it) == false })))
        }
        return JSONObject().put("pointByPoint", JSONArray().put(JSONObject().put("set", 1).put("legs", legs)))
    }

    private fun day(sec: Long) = Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    private fun answer(path: String): JSONObject? {
        val p = path.trim('/').split('/')
        fun n(i: Int) = p.getOrNull(i)?.toLongOrNull()
        return when {
            path == "/sport/darts/events/live" -> events(matches.values.filter { status(it) == "inprogress" })
            p.size == 6 && path.startsWith("/sport/darts/scheduled-tournaments/") -> {
                val d = p[3]
                val ts = matches.values.filter { day(it.start) == d }.map { it.tournament }.distinct()
                if (ts.isEmpty() || p[5] != "1") null
                else JSONObject().put("scheduled", JSONArray(ts.map { JSONObject().put("tournament", JSONObject().put("uniqueTournament", uniqueTournament(it))) }))
                    .put("hasNextPage", false)
            }
            p.size == 4 && p[0] == "unique-tournament" && p[2] == "scheduled-events" ->
                events(matches.values.filter { it.tournament.id == n(1) && day(it.start) == p[3] })
            p.size == 2 && p[0] == "unique-tournament" -> tournaments[n(1)]?.let { JSONObject().put("uniqueTournament", uniqueTournament(it)) }
            p.size == 3 && p[0] == "unique-tournament" && p[2] == "seasons" -> tournaments[n(1)]?.let {
                JSONObject().put("seasons", JSONArray().put(JSONObject().put("id", it.seasonId).put("name", "${it.name} ${it.seasonYear}").put("year", it.seasonYear)))
            }
            p.size == 7 && p[0] == "unique-tournament" && p[2] == "season" -> {
                val now = System.currentTimeMillis() / 1000
                val list = matches.values.filter { it.tournament.id == n(1) && it.tournament.seasonId == n(3) }
                events(if (p[5] == "last") list.filter { it.start <= now } else list.filter { it.start > now })
            }
            p.size == 2 && p[0] == "event" -> matches[n(1)]?.let { JSONObject().put("event", event(it)) }
            p.size == 3 && p[0] == "event" && p[2] == "statistics" -> matches[n(1)]?.let { statistics(it) }
            p.size == 3 && p[0] == "event" && p[2] == "point-by-point" -> matches[n(1)]?.let { pointByPoint(it) }
            p.size == 4 && p[0] == "event" && p[2] == "h2h" -> {
                val same = matches.values.filter { event(it).optString("customId") == p[1] }
                events(same)
            }
            p.size == 2 && p[0] == "team" -> players[n(1)]?.let { JSONObject().put("team", team(it)) }
            // Here the fourth path segment (last or next) is ignored, so both ask for every match
            // the player is in, newest first, on page 0 and for none on any later page, whereas
            // SofaScore's own API splits a team's past events from its coming ones.
            p.size == 5 && p[0] == "team" && p[2] == "events" -> {
                val id = n(1)
                if (p[4] != "0") events(emptyList())
                else events(matches.values.filter { it.home.id == id || it.away.id == id }.sortedByDescending { it.start })
            }
            else -> null
        }
    }

    /** [p]'s finished matches, oldest first: whether they won it, and their average (points a visit of three darts). */
    @Synchronized fun resultsOf(p: Player): List<Triple<Match, Boolean, Double?>> =
        matches.values.filter { status(it) == "finished" && (it.home == p || it.away == p) }.sortedBy { it.start }.map { m ->
            val home = m.home == p
            val visits = m.legs.flatten().filter { it.home == home }
            Triple(m, won(m, home) > won(m, !home), if (visits.isEmpty()) null else visits.sumOf { it.score }.toDouble() / visits.size)
        }

    /** The table of [t]'s season: each player's finished matches there, two points a win, best first. */
    @Synchronized fun standing(t: Tournament): List<JSONObject> =
        matches.values.filter { it.tournament.seasonId == t.seasonId }.flatMap { listOf(it.home, it.away) }.distinct().map { p ->
            val r = resultsOf(p).filter { it.first.tournament.seasonId == t.seasonId }
            val w = r.count { it.second }
            JSONObject().put("player", JSONObject().put("id", p.id).put("name", p.name).put("flagCode", p.country))
                .put("played", r.size).put("wins", w).put("losses", r.size - w).put("points", 2 * w)
        }.sortedByDescending { it.getInt("points") }.mapIndexed { i, o -> o.put("position", i + 1) }

    /** A tournament as the app's backend lists it. */
    @Synchronized fun tournamentCard(t: Tournament): JSONObject {
        val final = matches.values.filter { it.tournament == t && status(it) == "finished" }.maxByOrNull { it.start }
        val holder = final?.let { if (won(it, true) > won(it, false)) it.home else it.away }
        return JSONObject().put("id", t.id).put("name", t.name).put("seasonId", t.seasonId)
            .put("logoUrl", JSONObject.NULL)
            .put("startTimestamp", t.start).put("endTimestamp", t.end)
            .put("titleHolder", holder?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
    }
}

/** The backend's World Darts lists, served from [wd]'s data: tournaments by state and player search. */
fun StandInBackend.serveWorldDartsFrom(wd: SofascoreStandIn) {
    route("GET", "/world-darts/tournaments") {
        val now = System.currentTimeMillis() / 1000
        val list = synchronized(wd) { wd.tournaments.values.toList() }.filter { t ->
            when (query["state"]) {
                "current" -> t.start <= now && t.end >= now
                "upcoming" -> t.start > now
                "recent" -> t.end < now
                else -> true
            }
        }
        ok(JSONObject().put("tournaments", JSONArray(list.map { wd.tournamentCard(it) })))
    }
    // A player's numbers over all their matches, the latest season's or the last 50; the tables they stand in.
    route("GET", "/world-darts/players/{id}/stats") {
        val p = synchronized(wd) { wd.players[param("id").toLong()] } ?: return@route err(404, "not_found", "No such player")
        val all = wd.resultsOf(p)
        val shown = when (query["period"]) {
            "last50" -> all.takeLast(50)
            "season" -> all.lastOrNull()?.first?.tournament?.seasonYear.let { y -> all.filter { it.first.tournament.seasonYear == y } }
            else -> all
        }
        ok(JSONObject().put("matches", shown.size).put("wins", shown.count { it.second })
            .put("averages", JSONArray(shown.map { it.third ?: JSONObject.NULL })))
    }
    route("GET", "/world-darts/players/{id}/standings") {
        val p = synchronized(wd) { wd.players[param("id").toLong()] } ?: return@route err(404, "not_found", "No such player")
        val seasons = wd.resultsOf(p).map { it.first.tournament }.distinctBy { it.seasonId }
        ok(JSONObject().put("standings", JSONArray(seasons.map { t ->
            JSONObject().put("seasonId", t.seasonId).put("name", "${t.name} ${t.seasonYear}").put("logoUrl", JSONObject.NULL)
                .put("position", wd.standing(t).first { it.getJSONObject("player").getLong("id") == p.id }.getInt("position"))
        })))
    }
    route("GET", "/world-darts/seasons/{id}/standings") {
        val t = synchronized(wd) { wd.tournaments.values.firstOrNull { it.seasonId == param("id").toLong() } }
            ?: return@route err(404, "not_found", "No such season")
        ok(JSONObject().put("hasDraws", false).put("tables", JSONArray().put(JSONObject().put("rows", JSONArray(wd.standing(t))))))
    }
    route("GET", "/world-darts/players") {
        val q = query["search"].orEmpty().lowercase()
        val found = synchronized(wd) { wd.players.values.toList() }.filter { q.isNotEmpty() && it.name.lowercase().contains(q) }
        ok(JSONObject().put("players", JSONArray(found.map {
            JSONObject().put("id", it.id).put("name", it.name).put("flagCode", it.country).put("photoUrl", JSONObject.NULL)
        })))
    }
}
