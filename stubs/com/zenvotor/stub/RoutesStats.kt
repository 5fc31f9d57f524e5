// Routes of the stand-in backend (see StandInBackend.kt) for statistics: the players' comparison,
// head to head, the stats engine's tournaments, one tournament's numbers, the written analysis of a
// window and the player against their league. Everything is worked
// out from the stored matches and events; comparing answers unpaid players with premium_required.
package com.zenvotor.stub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Legs a player plays before the OVR card opens. */
internal const val CARD_LEGS = 10

private fun finishable(left: Int) = left == 50 || left in 2..40 && left % 2 == 0

/**
 * The darts side [s] threw at a double over [m]'s finished legs, and the legs it checked out. A leg
 * starts from the match's starting score, else from what its winner scored; a visit without its
 * single darts counts all its darts when it began on a double, else the checkout's last one.
 */
internal fun doubles(m: JSONObject, s: Int): Pair<Int, Int> {
    var atDouble = 0; var out = 0
    val legs = m.optJSONArray("finishedLegs") ?: JSONArray()
    for (i in 0 until legs.length()) {
        val l = legs.getJSONObject(i); val w = l.optInt("winnerSide")
        val vs = l.optJSONArray("visits") ?: JSONArray()
        val all = (0 until vs.length()).map { vs.getJSONObject(it) }
        var left = m.optInt("startingScore", all.filter { it.optInt("side") == w && !it.optBoolean("bust") }.sumOf { it.optInt("score") })
        val mine = all.filter { it.optInt("side") == s }
        mine.forEachIndexed { j, v ->
            val ds = v.optJSONArray("thrown") ?: JSONArray()
            if (ds.length() > 0) {
                var r = left
                for (k in 0 until ds.length()) { if (finishable(r)) atDouble++; r -= ds.getJSONObject(k).optInt("score") }
            } else atDouble += if (finishable(left)) v.optInt("darts", 3) else if (w == s && j == mine.lastIndex) 1 else 0
            if (!v.optBoolean("bust")) left -= v.optInt("score")
        }
        if (w == s) out++
    }
    return atDouble to out
}

/** Checkouts per dart at a double over [ms], in percent; null before any dart at a double. */
internal fun StandInBackend.checkoutPct(ms: List<JSONObject>, userId: String): Double? {
    val d = ms.map { doubles(it, sideOf(it, userId)) }
    val thrown = d.sumOf { it.first }
    return if (thrown == 0) null else d.sumOf { it.second } * 100.0 / thrown
}

/** [userId]'s finished matches, oldest first. */
internal fun StandInBackend.finished(userId: String) =
    table("matches").filter { it.optString("status") == "completed" && sideOf(it, userId) != 0 }

private fun legsWon(m: JSONObject, s: Int) = m.optJSONObject("legs")?.optInt("player$s") ?: m.optInt("legsP$s")

private fun at(m: JSONObject): Instant? = m.optString("completedAt").takeIf { it.length >= 10 }?.let { Instant.parse(it) }

private fun eventStakes(e: JSONObject) = e.optString("stakes").ifEmpty { if (e.has("leagueId")) "league" else "tournament" }

/** The mode [m] was played in: its event's (a tournament or a league night), else friendly. */
internal fun StandInBackend.stakesOf(m: JSONObject): String = find("tournaments", m.optString("tournamentId"))?.let { eventStakes(it) } ?: "friendly"

/** Of [ms], those in the asked window: a preset (last30d, month, last50) or from..to; all without one. */
private fun StandInBackend.Req.within(ms: List<JSONObject>): List<JSONObject> {
    val now = Instant.now()
    val from = query["from"]?.let { Instant.parse(it) } ?: when (query["preset"]) {
        "last30d" -> now.minusSeconds(30 * 86_400L)
        "month" -> java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
        else -> null
    }
    val to = query["to"]?.let { Instant.parse(it) } ?: now
    query["last"]?.toIntOrNull()?.let { return ms.takeLast(it) }
    return if (query["preset"] == "last50") ms.takeLast(50) else ms.filter { m -> (at(m) ?: now).let { (from == null || it >= from) && it <= to } }
}

/** Who plays side [s] of [m]: their user id, else their entry's name. */
private fun StandInBackend.who(m: JSONObject, s: Int): String? = m.optJSONObject("player$s")?.optString("userId")?.ifEmpty { null }
    ?: find("participants", m.optString("player${s}Id"))?.let { p -> p.optString("userId").ifEmpty { null } ?: p.optString("participantName") }
    ?: m.optJSONObject("player$s")?.optString("displayName")

/** [userId]'s place in event [t]'s standings (wins, then legs won less lost); null before they played there. */
private fun StandInBackend.placeIn(t: String, userId: String): Int? {
    val rows = HashMap<String, IntArray>()
    for (m in table("matches").filter { it.optString("tournamentId") == t && it.optString("status") == "completed" })
        for (s in 1..2) who(m, s)?.let { w -> rows.getOrPut(w) { IntArray(2) }.let { r ->
            if (legsWon(m, s) > legsWon(m, 3 - s)) r[0]++; r[1] += legsWon(m, s) - legsWon(m, 3 - s) } }
    val order = rows.entries.sortedWith(compareBy({ -it.value[0] }, { -it.value[1] })).map { it.key }
    return order.indexOf(userId).takeIf { it >= 0 }?.plus(1)
}

/** The events [userId] entered at the board or online ([where]), newest first, with their place and average there. */
internal fun StandInBackend.eventsOf(userId: String, where: String?): List<JSONObject> =
    table("participants").filter { it.optString("userId") == userId }.mapNotNull { find("tournaments", it.optString("tournamentId")) }
        .distinct().filter { where == null || (if (it.optString("mode") == "offline") "offline" else "online") == where }.reversed().map { t ->
            val ms = finished(userId).filter { it.optString("tournamentId") == t.getString("id") }
            val league = t.optString("leagueId").ifEmpty { null }
            JSONObject().put("tournamentId", t.getString("id")).put("name", t.optString("name"))
                .put("at", t.opt("completedAt") ?: t.opt("startsAt") ?: t.opt("createdAt") ?: JSONObject.NULL)
                .put("place", placeIn(t.getString("id"), userId) ?: JSONObject.NULL)
                .put("stakes", eventStakes(t))
                .put("series", league ?: JSONObject.NULL).put("logoUrl", t.opt("logoUrl") ?: JSONObject.NULL)
                .put("average", engineMetrics(ms, userId).opt("average"))
        }

/** The best place [userId] took in an event at the board or online, as the records show it. */
internal fun StandInBackend.bestTournament(userId: String, where: String?): Any =
    eventsOf(userId, where).filter { !it.isNull("place") }.minByOrNull { it.getInt("place") }?.let {
        JSONObject().put("place", it.getInt("place")).put("tournamentId", it.getString("tournamentId"))
            .put("tournamentName", it.getString("name")).put("at", it.get("at"))
    } ?: JSONObject.NULL

/** The figures the comparison shows over [ms]: the engine's, per leg, the rates and the bests. */
internal fun StandInBackend.compareMetrics(ms: List<JSONObject>, id: String): JSONObject {
    val m = engineMetrics(ms, id)
    val legs = ms.flatMap { legsOf(it, sideOf(it, id)) }
    val visits = legs.flatMap { it.first }.filter { !it.optBoolean("bust") }.map { it.optInt("score") }
    fun per(n: Int): Any = if (legs.isEmpty()) JSONObject.NULL else n.toDouble() / legs.size
    fun pct(n: Int, of: Int): Any = if (of == 0) JSONObject.NULL else n * 100.0 / of
    val won = legs.filter { it.second && it.first.isNotEmpty() }
    return m.put("per180", per(visits.count { it == 180 })).put("per170", per(visits.count { it in 170..179 }))
        .put("per140", per(visits.count { it in 140..169 })).put("per100", per(visits.count { it in 100..139 }))
        .put("per60", per(visits.count { it in 60..99 }))
        .put("winRate", pct(ms.count { legsWon(it, sideOf(it, id)) > legsWon(it, 3 - sideOf(it, id)) }, ms.size))
        .put("legWinRate", pct(m.getInt("legsWon"), m.getInt("legsPlayed")))
        .put("highestCheckout", won.maxOfOrNull { it.first.last().optInt("score") } ?: JSONObject.NULL)
        .put("bestLegDarts", won.minOfOrNull { l -> l.first.sumOf { it.optInt("darts", 3) } } ?: JSONObject.NULL)
}

internal fun StandInBackend.statsRoutes() {
    // ---- comparing two players (premium), and the people the viewer can pick ----
    route("GET", "/players/compare/people") {
        val me = userId ?: return@route unauthorized()
        val ids = query["ids"].orEmpty().split(',').filter { it.isNotBlank() && find("users", it) != null }
        val opponents = finished(me).mapNotNull { m -> who(m, 3 - sideOf(m, me))?.takeIf { find("users", it) != null } }
        ok(JSONObject().put("players", JSONArray(ids.map { person(it) }))
            .put("played", JSONArray(opponents.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
                .map { JSONObject().put("player", person(it.key)).put("matches", it.value) })))
    }
    route("GET", "/players/compare") {
        val u = user ?: return@route unauthorized()
        if (!u.optBoolean("premium", false)) return@route err(402, "premium_required", "Comparing players comes with Premium")
        val a = query["a"].orEmpty(); val b = query["b"].orEmpty()
        if (find("users", a) == null || find("users", b) == null) return@route err(404, "not_found", "No such player")
        val now = Instant.now()
        fun window(id: String): List<JSONObject> {
            val ms = finished(id).filter { m -> when (val t = query["type"]) {
                "offline", "online" -> modeOf(m) == "${t}_match"
                "friendly", "league", "tournament" -> stakesOf(m) == t
                else -> true
            } }
            return when (query["preset"]) {
                "last50" -> ms.takeLast(50)
                "last30d" -> ms.filter { (at(it) ?: now) > now.minusSeconds(30 * 86_400L) }
                "year" -> ms.filter { ((at(it) ?: now).toString().take(4)) == now.toString().take(4) }
                else -> ms
            }
        }
        fun side(id: String) = window(id).let { ms -> val m = compareMetrics(ms, id)
            // The scoring average over the window's visits thrown from above 101 left.
            m.put("scoringAverage", avg(ms.flatMap { firstAndScoringVisits(it, sideOf(it, id)).second }))
            JSONObject().put("player", person(id)).put("metrics", m)
                .put("sample", JSONObject().put("matches", ms.size).put("legs", m.getInt("legsPlayed")).put("enough", m.getInt("legsPlayed") >= CARD_LEGS))
                .put("series", JSONArray(ms.map { JSONObject().put("average", engineMetrics(listOf(it), id).get("average")) })) }
        val sa = side(a); val sb = side(b)
        val leaders = JSONObject(); val gaps = JSONArray()
        for (k in sa.getJSONObject("metrics").keys()) {
            val x = sa.getJSONObject("metrics").opt(k) as? Number ?: continue
            val y = sb.getJSONObject("metrics").opt(k) as? Number ?: continue
            if (x.toDouble() == y.toDouble() || k in setOf("matches", "legsPlayed", "legsWon")) continue
            val lead = if ((x.toDouble() > y.toDouble()) != (k == "bestLegDarts")) "a" else "b"
            leaders.put(k, lead)
            // Gaps only for the metrics the app words (compareGapPhrase).
            if (k in setOf("first9Average", "scoringAverage", "per180", "per140", "per100", "checkoutPct", "winRate", "legWinRate"))
                gaps.put(JSONObject().put("key", k).put("leader", lead).put("a", x).put("b", y))
        }
        val met = finished(a).filter { sideOf(it, b) != 0 }
        val h2h = if (met.isEmpty()) JSONObject.NULL else JSONObject().put("matches", met.size)
            .put("aWon", met.count { legsWon(it, sideOf(it, a)) > legsWon(it, sideOf(it, b)) })
            .put("bWon", met.count { legsWon(it, sideOf(it, b)) > legsWon(it, sideOf(it, a)) })
            .put("aLegs", met.sumOf { legsWon(it, sideOf(it, a)) }).put("bLegs", met.sumOf { legsWon(it, sideOf(it, b)) })
            .put("lastPlayedAt", met.last().opt("completedAt") ?: JSONObject.NULL)
        ok(JSONObject().put("a", sa).put("b", sb).put("leaders", leaders).put("gaps", gaps).put("h2h", h2h))
    }

    // ---- an event match's two players: their meetings in the stored matches ----
    route("GET", "/tournaments/{id}/matches/{matchId}/head-to-head") {
        val m = find("matches", param("matchId"))?.takeIf { it.optString("tournamentId") == param("id") }
            ?: return@route err(404, "not_found", "No such match")
        val a = who(m, 1); val b = who(m, 2)
        fun face(s: Int, w: String?) = if (w != null && find("users", w) != null) person(w)
            else JSONObject().put("displayName", w ?: m.optJSONObject("player$s")?.optString("displayName") ?: "Player")
        val meetings = table("matches").filter { it.optString("status") == "completed" && a != null && b != null
            && setOf(who(it, 1), who(it, 2)) == setOf(a, b) }.reversed().map { x ->
            val sa = if (who(x, 1) == a) 1 else 2
            JSONObject().put("matchId", x.getString("id")).put("completedAt", x.opt("completedAt") ?: JSONObject.NULL)
                .put("tournament", find("tournaments", x.optString("tournamentId"))?.let { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")) } ?: JSONObject.NULL)
                .put("aLegs", legsWon(x, sa)).put("bLegs", legsWon(x, 3 - sa))
        }
        ok(JSONObject().put("a", face(1, a)).put("b", face(2, b)).put("meetings", JSONArray(meetings))
            .put("aWon", meetings.count { it.getInt("aLegs") > it.getInt("bLegs") })
            .put("bWon", meetings.count { it.getInt("bLegs") > it.getInt("aLegs") }))
    }

    // ---- the stats engine's trend (by week, month or ten matches) and its modes side by side ----
    route("GET", "/players/{id}/stats/engine/series") {
        val id = param("id")
        val ms = within(finished(id).filter { modeOf(it) == "${query["where"]}_match" && (query["stakes"] in setOf(null, "", "all") || stakesOf(it) == query["stakes"]) })
        val zone = java.time.ZoneOffset.UTC
        val buckets: List<Triple<String, Pair<Instant?, Instant?>, List<JSONObject>>> = if (query["bucket"] == "matches10")
            ms.chunked(10).mapIndexed { i, c -> Triple("${i * 10 + 1}\u2013${i * 10 + c.size}", at(c.first()) to at(c.last()), c) }
        else ms.filter { at(it) != null }.groupBy { m ->
            val d = at(m)!!.atZone(zone).toLocalDate()
            if (query["bucket"] == "month") d.withDayOfMonth(1) else d.minusDays(d.dayOfWeek.value - 1L)
        }.toSortedMap().map { (d, c) ->
            val end = if (query["bucket"] == "month") d.plusMonths(1) else d.plusDays(7)
            Triple(if (query["bucket"] == "month") d.toString().take(7) else d.toString(),
                d.atStartOfDay(zone).toInstant() as Instant? to end.atStartOfDay(zone).toInstant() as Instant?, c)
        }
        ok(JSONObject().put("bucket", query["bucket"]).put("points", JSONArray(buckets.map { (label, span, c) ->
            JSONObject().put("label", label).put("from", span.first?.toString() ?: JSONObject.NULL).put("to", span.second?.toString() ?: JSONObject.NULL)
                .put("matches", c.size).put("enough", c.size >= com.zenvotor.app.core.ADV_MIN_MATCHES).put("metrics", compareMetrics(c, id))
        })))
    }
    route("GET", "/players/{id}/stats/engine/stakes") {
        val id = param("id")
        val ms = within(finished(id).filter { modeOf(it) == "${query["where"]}_match" })
        ok(JSONObject().put("stakes", JSONArray(listOf("all", "tournament", "league", "friendly").map { k ->
            val c = ms.filter { k == "all" || stakesOf(it) == k }
            JSONObject().put("key", k).put("matches", c.size).put("enough", c.size >= com.zenvotor.app.core.ADV_MIN_MATCHES).put("metrics", compareMetrics(c, id))
        })))
    }

    // ---- what changed: the player's latest matches (up to ten) against as many before them, at the board and online ----
    route("GET", "/me/insights/what-changed") {
        val me = userId ?: return@route unauthorized()
        val hidden = table("insightDismissals").filter { it.optString("userId") == me }.map { it.optString("insightId") }
        val cards = listOf("offline", "online").mapNotNull { where ->
            val ms = finished(me).filter { modeOf(it) == "${where}_match" }
            val n = (ms.size / 2).coerceAtMost(10)
            val now = compareMetrics(ms.takeLast(n), me); val before = compareMetrics(ms.dropLast(n).takeLast(n), me)
            fun d(k: String) = now.getDouble(k) - before.getDouble(k)
            val key = listOf("average", "first9Average", "checkoutPct", "per180").filter { !now.isNull(it) && !before.isNull(it) && d(it) != 0.0 }
                .maxByOrNull { kotlin.math.abs(d(it)) / maxOf(kotlin.math.abs(before.getDouble(it)), 1e-9) } ?: return@mapNotNull null
            JSONObject().put("id", "$where-$key-${ms.size}").put("key", key).put("abs", d(key)).put("trend", if (d(key) > 0) "better" else "worse")
                .put("current", now.get(key)).put("previous", before.get(key)).put("recent", n).put("baseline", n).put("where", where)
        }.filter { it.getString("id") !in hidden }
        ok(JSONObject().put("cards", JSONArray(cards)))
    }
    route("POST", "/me/insights/{id}/dismiss") {
        val me = userId ?: return@route unauthorized()
        insert("insightDismissals", JSONObject().put("userId", me).put("insightId", param("id")))
        ok()
    }

    // ---- the stats engine's events: by series, as a list, and one event's numbers ----
    route("GET", "/players/{id}/stats/engine/tournaments") {
        val all = eventsOf(param("id"), query["where"]).filter { query["stakes"].isNullOrEmpty() || query["stakes"] == "all" || it.optString("stakes") == query["stakes"] }
        val shown = all.filter { query["series"].isNullOrEmpty() || it.optString("series") == query["series"] }
        val groups = all.filter { !it.isNull("series") }.groupBy { it.getString("series") }.map { (key, ts) ->
            JSONObject().put("key", key).put("name", find("leagues", key)?.optString("name") ?: key).put("count", ts.size).put("logoUrl", JSONObject.NULL)
        }
        ok(JSONObject().put("total", shown.size).put("groups", JSONArray(groups))
            .put("tournaments", JSONArray(shown.take(query["limit"]?.toIntOrNull() ?: 50))))
    }
    route("GET", "/players/{id}/stats/engine/tournament/{tid}") {
        val id = param("id")
        val ms = finished(id).filter { it.optString("tournamentId") == param("tid") }
        val m = compareMetrics(ms, id)
        // A result entered by hand has no scored legs: its legs count from the result.
        val unscored = ms.filter { (it.optJSONArray("finishedLegs")?.length() ?: 0) == 0 }
        ok(JSONObject().put("stats", JSONObject().put("matches", ms.size).put("average", m.get("average"))
            .put("wins", ms.count { legsWon(it, sideOf(it, id)) > legsWon(it, 3 - sideOf(it, id)) })
            .put("legsWon", m.getInt("legsWon") + unscored.sumOf { legsWon(it, sideOf(it, id)) })
            .put("legsLost", m.getInt("legsPlayed") - m.getInt("legsWon") + unscored.sumOf { legsWon(it, 3 - sideOf(it, id)) })
            .put("checkoutPct", m.get("checkoutPct")).put("oneEighties", m.getInt("count180"))
            .put("highestCheckout", m.get("highestCheckout")).put("place", placeIn(param("tid"), id) ?: JSONObject.NULL)
            .put("stakes", find("tournaments", param("tid"))?.let { eventStakes(it) } ?: JSONObject.NULL)
            .put("at", find("tournaments", param("tid"))?.opt("completedAt") ?: ms.mapNotNull { it.optString("completedAt").ifEmpty { null } }.maxOrNull() ?: JSONObject.NULL)))
    }

    // ---- the engine's analysis of a window: the legs' anatomy, slices of legs won and what stands out ----
    route("GET", "/players/{id}/stats/engine/analysis") {
        val id = param("id")
        val ms = within(finished(id).filter { modeOf(it) == "${query["where"]}_match" })
        /** One of [id]'s legs: the score left before each of their visits, and how the leg stood. */
        class Leg(val mine: List<Pair<Int, JSONObject>>, val won: Boolean, val onThrow: Boolean, val deciding: Boolean, val behind: Int)
        val legs = ms.flatMap { m ->
            val s = sideOf(m, id); val raw = m.optJSONArray("finishedLegs") ?: JSONArray()
            var mine = 0; var theirs = 0
            (0 until raw.length()).map { i ->
                val l = raw.getJSONObject(i); val vs = l.optJSONArray("visits") ?: JSONArray()
                val all = (0 until vs.length()).map { vs.getJSONObject(it) }
                var left = m.optInt("startingScore", all.filter { it.optInt("side") == l.optInt("winnerSide") && !it.optBoolean("bust") }.sumOf { it.optInt("score") })
                val seen = all.filter { it.optInt("side") == s }.map { v -> (left to v).also { if (!v.optBoolean("bust")) left -= v.optInt("score") } }
                val won = l.optInt("winnerSide") == s
                Leg(seen, won, all.firstOrNull()?.optInt("side") == s, raw.length() > 1 && i == raw.length() - 1 && kotlin.math.abs(legsWon(m, 1) - legsWon(m, 2)) == 1,
                    theirs.compareTo(mine)).also { if (won) mine++ else theirs++ }
            }
        }
        val visits = legs.flatMap { it.mine }; val scoring = visits.filter { it.first > 101 }
        val wonLegs = legs.filter { it.won && it.mine.isNotEmpty() }
        fun avg3(vs: List<Pair<Int, JSONObject>>): Any = vs.sumOf { it.second.optInt("darts", 3) }.let { d ->
            if (d == 0) JSONObject.NULL else vs.filter { !it.second.optBoolean("bust") }.sumOf { it.second.optInt("score") } * 3.0 / d }
        fun pct(n: Int, of: Int): Any = if (of == 0) JSONObject.NULL else n * 100.0 / of
        fun share(key: String, ls: List<Leg>) = JSONObject().put("key", key).put("n", ls.size).put("pct", pct(ls.count { it.won }, ls.size))
        val m = engineMetrics(ms, id)
        val overall = JSONObject().put("scoringAvg", avg3(scoring)).put("first9", m.get("first9Average"))
            .put("badVisitPct", pct(scoring.count { it.second.optBoolean("bust") || it.second.optInt("score") < 40 }, scoring.size))
            .put("dartsPerLegWon", if (wonLegs.isEmpty()) JSONObject.NULL else wonLegs.sumOf { l -> l.mine.sumOf { it.second.optInt("darts", 3) } }.toDouble() / wonLegs.size)
            .put("legWinPct", pct(m.getInt("legsWon"), m.getInt("legsPlayed")))
        val atDouble = if (wonLegs.isEmpty()) null else wonLegs.sumOf { l -> l.mine.count { finishable(it.first) } }.toDouble() / wonLegs.size
        val ranges = listOf(2..40, 41..80, 81..120, 121..170).mapNotNull { r -> visits.filter { it.first in r }.takeIf { it.isNotEmpty() }?.let { vs ->
            JSONObject().put("label", "${r.first}\u2013${r.last} left").put("n", vs.size)
                .put("pct", pct(vs.count { !it.second.optBoolean("bust") && it.second.optInt("score") == it.first }, vs.size)) } }
        val nights = ms.groupBy { m -> ms.takeWhile { it !== m }.count { at(it)?.toString()?.take(10) == at(m)?.toString()?.take(10) }.coerceAtMost(3) }
            .toSortedMap().map { (i, c) -> JSONObject().put("key", i + 1).put("label", "${com.zenvotor.app.core.advOrdinal(i + 1)}${if (i == 3) "+" else ""} match")
                .put("n", c.size).put("avg", engineMetrics(c, id).get("average")) }
        val slices = JSONObject().put("visitsAtDouble", JSONArray().put(JSONObject().put("key", "won_legs").put("n", wonLegs.size).put("avg", atDouble ?: JSONObject.NULL)))
            .put("checkoutByRange", JSONArray(ranges)).put("matchOfEvening", JSONArray(nights))
            .put("throw", JSONArray().put(share("on", legs.filter { it.onThrow })).put(share("against", legs.filter { !it.onThrow })))
            .put("decidingLegs", JSONArray().put(share("deciding", legs.filter { it.deciding })).put(share("other", legs.filter { !it.deciding })))
            .put("score", JSONArray(listOf("leading", "level", "trailing").mapIndexed { i, k -> share(k, legs.filter { it.behind == i - 1 }) }))
        // What stands out, each with how sure the gap makes it: strong, likely, or a hint.
        fun strength(gap: Double, likely: Double, strong: Double) = if (gap >= strong) "strong" else if (gap >= likely) "likely" else "hint"
        val findings = mutableListOf<JSONObject>()
        val on = slices.getJSONArray("throw").getJSONObject(0).opt("pct") as? Double; val against = slices.getJSONArray("throw").getJSONObject(1).opt("pct") as? Double
        if (on != null && against != null && on - against >= 10) findings += JSONObject().put("strength", strength(on - against, 20.0, 30.0))
            .put("text", "You win %.0f%% of legs on your throw but %.0f%% against it: breaking the throw is where legs go.".format(java.util.Locale.US, on, against))
        (overall.opt("badVisitPct") as? Double)?.takeIf { it >= 15 }?.let { findings += JSONObject().put("strength", strength(it, 20.0, 30.0))
            .put("text", "%.0f%% of your visits above 101 score under 40: steadier scoring keeps you in the leg.".format(java.util.Locale.US, it)) }
        atDouble?.takeIf { it >= 2 }?.let { findings += JSONObject().put("strength", strength(it, 2.5, 3.0))
            .put("text", "You need %.1f visits at a double to close a leg you win: practise your doubles.".format(java.util.Locale.US, it)) }
        val first = nights.firstOrNull()?.opt("avg") as? Double; val later = engineMetrics(ms.filter { m -> ms.takeWhile { it !== m }.any { at(it)?.toString()?.take(10) == at(m)?.toString()?.take(10) } }, id).opt("average") as? Double
        if (first != null && later != null && first - later >= 5) findings += JSONObject().put("strength", strength(first - later, 8.0, 12.0))
            .put("text", "Your average falls from %.1f in the first match of the evening to %.1f later on.".format(java.util.Locale.US, first, later))
        ok(JSONObject().put("enough", ms.size >= com.zenvotor.app.core.ADV_MIN_MATCHES && legs.size >= 15).put("overall", overall).put("slices", slices)
            .put("findings", JSONArray(findings.sortedBy { listOf("strong", "likely", "hint").indexOf(it.getString("strength")) })))
    }
    // The league of [id]'s latest league match in the window: its average, its top eight's and [id]'s ranks among those with 3 matches there.
    route("GET", "/players/{id}/stats/engine/league") {
        val id = param("id")
        val lid = within(finished(id)).lastOrNull { stakesOf(it) == "league" }?.let { find("tournaments", it.optString("tournamentId"))?.optString("leagueId") }
        val league = lid?.let { find("leagues", it) } ?: return@route ok(JSONObject().put("league", JSONObject.NULL).put("you", JSONObject.NULL))
        val ms = within(table("matches").filter { it.optString("status") == "completed" && find("tournaments", it.optString("tournamentId"))?.optString("leagueId") == lid })
        val players = ms.flatMap { m -> (1..2).mapNotNull { s -> who(m, s)?.takeIf { find("users", it) != null } } }.distinct()
            .map { p -> p to ms.filter { sideOf(it, p) != 0 }.let { engineMetrics(it, p) } }
        val ranked = players.filter { it.second.getInt("matches") >= 3 }
        fun rank(key: String) = ranked.filter { !it.second.isNull(key) }.sortedByDescending { it.second.getDouble(key) }.indexOfFirst { it.first == id } + 1
        val visits = ms.flatMap { m -> (1..2).flatMap { s -> legsOf(m, s).flatMap { it.first } } }
        val darts = visits.sumOf { it.optInt("darts", 3) }
        val top = players.filter { !it.second.isNull("average") }.sortedByDescending { it.second.getDouble("average") }.take(8)
        ok(JSONObject().put("league", JSONObject().put("id", lid).put("name", league.optString("name"))
                .put("average", if (darts == 0) JSONObject.NULL else visits.filter { !it.optBoolean("bust") }.sumOf { it.optInt("score") } * 3.0 / darts))
            .put("you", JSONObject().put("average", players.firstOrNull { it.first == id }?.second?.get("average") ?: JSONObject.NULL)
                .put("rankAverage", rank("average")).put("rankCheckout", rank("checkoutPct")))
            .put("top", JSONObject().put("size", top.size).put("average", if (top.isEmpty()) JSONObject.NULL else top.sumOf { it.second.getDouble("average") } / top.size))
            .put("ranked", ranked.size))
    }
}
