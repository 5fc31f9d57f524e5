/*
 * Fetches darts data as JSON through SofascoreDirect.get, reshapes it into the app's event,
 * tournament, player and match shapes, and delivers an Api.Res to a callback. Single-request
 * endpoints go through async, which pairs one path with a transform lambda. Schedule, tournament,
 * season and head-to-head lookups start their own thread, chain several requests, and route every
 * exception through errorResult. normalizeEvent is the common event shape used by every list. The
 * only shared state is the main-thread Handler, so calls need no particular order.
 */
package com.zenvotor.app.net

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * World Darts data read straight from the Sofascore API (through
 * `SofascoreDirect`) and normalized into this app's response shapes.
 *
 * Every call does its network work on a background thread and hands its
 * result to `then` on the main thread.
 */
object WorldDartsDirect {

    /**
     * Bound to the main looper at object init; results and errors both leave the worker thread
     * only through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Maps a failure to Api.Res.Err. HttpFail keeps its status code, IOException gets code 0, and
     * anything else gets code 0 with the "can't read" message. A JSON parse error from org.json is
     * not an IOException, so it lands in that last branch.
     */
    private fun errorResult(error: Throwable): Api.Res =
        when (error) {
            is SofascoreDirect.HttpFail ->
                Api.Res.Err(
                    error.code,
                    when (error.code) {
                        // Refusal and rate-limit codes share one message; 404 and any other code
                        // get their own text.
                        403, 429 -> "The data source refused the request (HTTP ${error.code}). Try again in a few minutes."
                        404 -> "The data source has nothing here (HTTP 404)."
                        else -> "The data source answered HTTP ${error.code}."
                    },
                )
            is IOException -> Api.Res.Err(0, "Check your connection and try again.")
            else -> Api.Res.Err(0, "The data source sent something this screen can't read.")
        }

    private fun httpError(message: String): Api.Res = Api.Res.Err(500, message)

    /** Fetches [path], turns the body into JSON with [transform] and posts the result. */
    private fun async(path: String, transform: (String) -> JSONObject, then: (Api.Res) -> Unit) {
        // A fresh thread per call. Nothing is queued or cancelled, so two calls can finish in
        // either order.
        Thread {
            // On success the body goes through transform; on failure the error goes straight to
            // errorResult.
            val result: Api.Res = SofascoreDirect.get(path).fold(
                onSuccess = { raw ->
                    try {
                        // Exceptions thrown by transform are caught here, so a malformed body
                        // becomes an error result and does not kill the thread silently.
                        val obj = transform(raw)
                        // Ok carries the built object, null in the second slot, and the object's
                        // serialized text.
                        Api.Res.Ok(obj, null, obj.toString())
                    } catch (e: Throwable) {
                        errorResult(e)
                    }
                },
                onFailure = { errorResult(it) },
            )
            // The result is computed off the main thread and only the callback invocation is
            // posted.
            main.post { then(result) }
        }.start()
    }

    /**
     * Throws when the body is not a JSON object; every caller catches that and routes it to
     * errorResult.
     */
    private fun source(raw: String): JSONObject = JSONObject(raw)

    /**
     * A missing or non-array "events" key yields an empty array, so callers produce an empty list
     * rather than an error.
     */
    private fun eventsFrom(raw: String): JSONArray =
        source(raw).optJSONArray("events") ?: JSONArray()

    private fun latestSeasonId(raw: String): Long {
        val seasons = source(raw).optJSONArray("seasons") ?: JSONArray()
        for (i in 0 until seasons.length()) {
            val id = seasons.optJSONObject(i)?.optLong("id", 0L) ?: 0L
            if (id != 0L) return id
        }
        return 0L
    }

    /** Local calendar date (yyyy-MM-dd) for a start timestamp in seconds. */
    private fun localDate(timestamp: Long): String {
        // A new formatter is made per call, so no threads share one. Locale.US keeps the digits
        // ASCII, and the device's default zone decides the calendar day.
        val out = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }
        // Timestamps from the source are in seconds; Date wants milliseconds. For example, 86400
        // becomes 86400000.
        return out.format(Date(timestamp * 1000L))
    }

    /**
     * Flattens one raw event into the app shape using only opt* reads, so a missing key falls back
     * to 0, "" or a placeholder and never throws.
     */
    private fun normalizeEvent(event: JSONObject): JSONObject {
        val tournament = event.optJSONObject("tournament")
        // The unique tournament may sit on the event itself or be nested inside "tournament"; the
        // event-level one wins.
        val unique = event.optJSONObject("uniqueTournament") ?: tournament?.optJSONObject("uniqueTournament")
        val season = event.optJSONObject("season")
        val status = event.optJSONObject("status")
        val homeTeam = event.optJSONObject("homeTeam")
        val awayTeam = event.optJSONObject("awayTeam")
        val roundInfo = event.optJSONObject("roundInfo")
        val homeScore = event.optJSONObject("homeScore")
        val awayScore = event.optJSONObject("awayScore")

        // optString returns "" for a missing key, so blank checks step from name to shortName,
        // then to the literal "Home".
        val homeName = homeTeam?.optString("name")?.takeIf { it.isNotBlank() }
            ?: homeTeam?.optString("shortName")?.takeIf { it.isNotBlank() }
            ?: "Home"
        val awayName = awayTeam?.optString("name")?.takeIf { it.isNotBlank() }
            ?: awayTeam?.optString("shortName")?.takeIf { it.isNotBlank() }
            ?: "Away"

        // An id of 0 from the unique tournament falls through to the plain tournament id. With
        // neither present, the id is 0.
        val uniqueId = unique?.optLong("id", 0L)?.takeIf { it != 0L }
            ?: tournament?.optLong("id", 0L)
            ?: 0L
        // Unlike the id, this fallback can still end blank: a present tournament with no name
        // gives "".
        val tournamentName = unique?.optString("name")?.takeIf { it.isNotBlank() }
            ?: tournament?.optString("name")
            ?: ""

        // groupName prefers the plain tournament's own name and otherwise reuses the unique
        // tournament name. The logo URL is built only for a nonzero id.
        val tournamentObj = JSONObject()
            .put("name", tournamentName)
            .put("uniqueTournamentId", uniqueId)
            .put("slug", unique?.optString("slug", "") ?: "")
            .put("groupName", tournament?.optString("name", "")?.takeIf { it.isNotBlank() } ?: tournamentName)
            .put("logoUrl", if (uniqueId != 0L) "https://img.sofascore.com/api/v1/unique-tournament/$uniqueId/image" else "")

        // Team id 0 yields an empty photoUrl. "score" is the current total and "point" is the
        // first-period value, both 0 when absent.
        val home = JSONObject()
            .put("id", homeTeam?.optLong("id", 0L) ?: 0L)
            .put("name", homeName)
            .put("photoUrl", homeTeam?.optLong("id", 0L)?.let { id ->
                if (id != 0L) "https://img.sofascore.com/api/v1/team/$id/image" else ""
            } ?: "")
            .put("flagCode", homeTeam?.optJSONObject("country")?.optString("alpha2", "") ?: "")
            .put("score", homeScore?.optInt("current", 0) ?: 0)
            .put("point", homeScore?.optInt("period1", 0) ?: 0)

        val away = JSONObject()
            .put("id", awayTeam?.optLong("id", 0L) ?: 0L)
            .put("name", awayName)
            .put("photoUrl", awayTeam?.optLong("id", 0L)?.let { id ->
                if (id != 0L) "https://img.sofascore.com/api/v1/team/$id/image" else ""
            } ?: "")
            .put("flagCode", awayTeam?.optJSONObject("country")?.optString("alpha2", "") ?: "")
            .put("score", awayScore?.optInt("current", 0) ?: 0)
            .put("point", awayScore?.optInt("period1", 0) ?: 0)

        val format = JSONObject()
            .put("bestOfSets", event.optInt("bestOfSets", 0))
            .put("bestOfLegs", event.optInt("bestOfLegs", 0))

        val round = JSONObject()
            .put("name", roundInfo?.optString("name", "") ?: "")
            .put("number", roundInfo?.optInt("round", 0) ?: 0)

        // The source's firstToServe is exposed as "throwing". "sets" is always an empty array
        // here.
        return JSONObject()
            .put("id", event.optLong("id", 0L))
            .put("customId", event.optString("customId", ""))
            .put("slug", event.optString("slug", ""))
            .put("startTimestamp", event.optLong("startTimestamp", 0L))
            .put("status", status?.optString("type", "") ?: "")
            .put("statusDescription", status?.optString("description", "") ?: "")
            .put("tournament", tournamentObj)
            .put("seasonId", season?.optLong("id", 0L) ?: 0L)
            .put("seasonName", season?.optString("name", "") ?: "")
            .put("round", round)
            .put("format", format)
            .put("home", home)
            .put("away", away)
            .put("winnerCode", event.optInt("winnerCode", 0))
            .put("throwing", event.optInt("firstToServe", 0))
            .put("sets", JSONArray())
    }

    /**
     * Entries that are not JSON objects are skipped, so the output can be shorter than the input.
     */
    private fun normalizeEvents(events: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            out.put(normalizeEvent(event))
        }
        return out
    }

    // ── Live ───────────────────────────────────────────────────────

    fun live(then: (Api.Res) -> Unit) = async("/sport/darts/events/live", { raw ->
        JSONObject()
            .put("events", normalizeEvents(eventsFrom(raw)))
            .put("collecting", false)
    }, then)

    /** Body at [path], or null when the source answers 404; other failures are thrown. */
    private fun getOrNull(path: String): String? {
        // Only a 404 is softened to null; callers treat that as "skip this page or tournament".
        val result = SofascoreDirect.get(path)
        result.exceptionOrNull()?.let { e ->
            if ((e as? SofascoreDirect.HttpFail)?.code == 404) return null
            // Any other failure is rethrown into the calling thread's catch, which aborts the
            // whole request.
            throw e
        }
        // Reached only on success, so this returns the body.
        return result.getOrNull()
    }

    // ── Schedule ───────────────────────────────────────────────────

    fun schedule(date: String?, then: (Api.Res) -> Unit) {
        Thread {
            try {
                // With no date given, today is used, taken in the device's time zone and in the
                // same yyyy-MM-dd form used for filtering below.
                val day = date ?: localDate(System.currentTimeMillis() / 1000L)

                // Tournaments with events on that day, at most five pages.
                val tournamentIds = LinkedHashSet<Long>()
                // Pages start at 1 and are requested in sequence.
                var page = 1
                while (true) {
                    // A 404 page ends paging quietly instead of failing the schedule.
                    val raw = getOrNull("/sport/darts/scheduled-tournaments/$day/page/$page") ?: break
                    val root = source(raw)
                    val scheduled = root.optJSONArray("scheduled") ?: JSONArray()
                    for (i in 0 until scheduled.length()) {
                        val id = scheduled.optJSONObject(i)
                            ?.optJSONObject("tournament")
                            ?.optJSONObject("uniqueTournament")
                            ?.optLong("id", 0L) ?: 0L
                        // The set drops repeated tournament ids while keeping first-seen order,
                        // which is the order of the per-tournament requests.
                        if (id != 0L) tournamentIds.add(id)
                    }
                    // Stops when the source reports no next page or after page 5, so at most five
                    // page requests are made.
                    if (!root.optBoolean("hasNextPage", false) || page >= 5) break
                    page++
                }

                // Keyed by event id, so an event listed under two tournaments is kept once. A
                // later copy replaces the earlier one but keeps its position.
                val byId = LinkedHashMap<Long, JSONObject>()
                for (tournamentId in tournamentIds) {
                    // Tournaments whose event list answers 404 are skipped.
                    val raw = getOrNull("/unique-tournament/$tournamentId/scheduled-events/$day") ?: continue
                    val events = eventsFrom(raw)
                    for (i in 0 until events.length()) {
                        val event = events.optJSONObject(i) ?: continue
                        val start = event.optLong("startTimestamp", 0L)
                        val id = event.optLong("id", 0L)
                        // Events without an id or start time are dropped, as are those whose start
                        // falls on a different local day. For example, an event listed for the
                        // requested day that starts after local midnight is excluded.
                        if (id != 0L && start != 0L && localDate(start) == day) byId[id] = event
                    }
                }

                // Ascending by start time. Every kept event has a nonzero start, so the MAX_VALUE
                // default never applies.
                val sorted = byId.values.sortedBy { it.optLong("startTimestamp", Long.MAX_VALUE) }
                val events = JSONArray()
                for (event in sorted) events.put(normalizeEvent(event))
                // "days" always holds a single entry: the requested day and the number of events
                // found.
                val days = JSONArray().put(JSONObject().put("day", day).put("n", sorted.size))
                val out = JSONObject()
                    .put("date", day)
                    .put("days", days)
                    .put("events", events)
                    .put("collecting", false)
                main.post { then(Api.Res.Ok(out, null, out.toString())) }
            } catch (e: Throwable) {
                // A non-404 failure on any page or tournament discards everything gathered so far.
                main.post { then(errorResult(e)) }
            }
        }.start()
    }

    // ── Tournament and seasons ─────────────────────────────────────

    fun tournament(tournamentId: Long, then: (Api.Res) -> Unit) {
        Thread {
            try {
                // The tournament details are optional; the season list is not.
                val info = runCatching {
                    // Failures fetching the details are swallowed into an empty object, so the
                    // screen still gets a default name.
                    source(SofascoreDirect.get("/unique-tournament/$tournamentId").getOrThrow())
                }.getOrElse { JSONObject() }
                // getOrThrow sends an HTTP or network failure of the season list to the catch
                // below.
                val seasonsRaw = SofascoreDirect.get("/unique-tournament/$tournamentId/seasons").getOrThrow()
                val seasons = source(seasonsRaw).optJSONArray("seasons") ?: JSONArray()
                val seasonList = JSONArray()
                for (i in 0 until seasons.length()) {
                    val season = seasons.optJSONObject(i) ?: continue
                    val id = season.optLong("id", 0L)
                    // Seasons without an id are left out.
                    if (id == 0L) continue
                    // The event count of 1 and the false bracket and standings flags are
                    // constants, not read from the source.
                    seasonList.put(JSONObject()
                        .put("id", id)
                        .put("name", season.optString("name", ""))
                        .put("year", season.optString("year", ""))
                        .put("events", 1)
                        .put("hasBracket", false)
                        .put("hasStandings", false))
                }
                // With empty details, t is info itself, so name resolves to "World Darts" and slug
                // to "".
                val t = info.optJSONObject("uniqueTournament") ?: info.optJSONObject("tournament") ?: info
                val tournamentObj = JSONObject()
                    .put("id", tournamentId)
                    .put("name", t.optString("name", "World Darts").ifBlank { "World Darts" })
                    .put("slug", t.optString("slug", ""))
                    .put("logoUrl", "https://img.sofascore.com/api/v1/unique-tournament/$tournamentId/image")
                val out = JSONObject()
                    .put("tournament", tournamentObj)
                    .put("seasons", seasonList)
                main.post { then(Api.Res.Ok(out, null, out.toString())) }
            } catch (e: Throwable) {
                main.post { then(errorResult(e)) }
            }
        }.start()
    }

    fun seasonEvents(uniqueTournamentId: Long, seasonId: Long, then: (Api.Res) -> Unit) {
        Thread {
            try {
                val byId = LinkedHashMap<Long, JSONObject>()
                // Two requests, past ("last") and upcoming ("next"), each for page 0 only.
                for (direction in listOf("last", "next")) {
                    // A 404 on either direction skips it, so a season with only upcoming events
                    // still returns them.
                    val raw = getOrNull(
                        "/unique-tournament/$uniqueTournamentId/season/$seasonId/events/$direction/0"
                    ) ?: continue
                    val events = eventsFrom(raw)
                    for (i in 0 until events.length()) {
                        val event = events.optJSONObject(i) ?: continue
                        val id = event.optLong("id", 0L)
                        // A repeated id keeps its first position and takes the later copy's data.
                        if (id != 0L) byId[id] = event
                    }
                }
                // Order is past events followed by upcoming ones, with no re-sorting by start
                // time.
                val out = JSONObject().put("events", normalizeEvents(JSONArray(byId.values.toList())))
                main.post { then(Api.Res.Ok(out, null, out.toString())) }
            } catch (e: Throwable) {
                main.post { then(errorResult(e)) }
            }
        }.start()
    }

    // ── Event: detail + stats + legs + h2h ────────────────────────

    fun event(eventId: Long, then: (Api.Res) -> Unit) = async("/event/$eventId", { raw ->
        val root = source(raw)
        // The payload may wrap the event in "event" or be the event itself.
        val ev = normalizeEvent(root.optJSONObject("event") ?: root)
        // These availability flags are fixed values, not derived from the response.
        val has = JSONObject()
            .put("stats", true)
            .put("legs", true)
            .put("bracket", false)
        JSONObject().put("event", ev).put("has", has)
    }, then)

    fun eventStats(eventId: Long, then: (Api.Res) -> Unit) = async("/event/$eventId/statistics", { raw ->
        val root = source(raw)
        val stats = JSONArray()
        val periods = root.optJSONArray("statistics") ?: JSONArray()
        for (i in 0 until periods.length()) {
            val period = periods.optJSONObject(i) ?: continue
            // Only the whole-match period "ALL" is read; per-set periods are ignored.
            if (period.optString("period", "") != "ALL") continue
            val groups = period.optJSONArray("groups") ?: JSONArray()
            for (j in 0 until groups.length()) {
                val group = groups.optJSONObject(j) ?: continue
                val items = group.optJSONArray("statisticsItems") ?: JSONArray()
                for (k in 0 until items.length()) {
                    val item = items.optJSONObject(k) ?: continue
                    // The display name falls back to the key. Items with both blank are skipped.
                    val name = item.optString("name", "").ifBlank { item.optString("key", "") }
                    if (name.isBlank()) continue
                    val home = item.optString("home", "")
                    val away = item.optString("away", "")
                    // The key falls back to the name. The totals repeat the home and away strings
                    // unchanged.
                    stats.put(JSONObject()
                        .put("key", item.optString("key", name))
                        .put("name", name)
                        .put("home", home)
                        .put("away", away)
                        .put("homeTotal", home)
                        .put("awayTotal", away))
                }
            }
        }
        JSONObject().put("stats", stats)
    }, then)

    fun eventLegs(eventId: Long, then: (Api.Res) -> Unit) = async("/event/$eventId/point-by-point", { raw ->
        val sets = source(raw).optJSONArray("pointByPoint") ?: JSONArray()
        val legs = JSONArray()
        for (i in 0 until sets.length()) {
            val set = sets.optJSONObject(i) ?: continue
            // A missing set number falls back to the 1-based position, and the same applies to leg
            // numbers.
            val setNumber = set.optInt("set", i + 1)
            val setLegs = set.optJSONArray("legs") ?: JSONArray()
            for (j in 0 until setLegs.length()) {
                val leg = setLegs.optJSONObject(j) ?: continue
                val legNumber = leg.optInt("leg", j + 1)
                val score = leg.optJSONObject("score")
                val visits = JSONArray()
                val points = leg.optJSONArray("points") ?: JSONArray()
                // Each point carries both players' remaining scores; a visit's
                // score is how much the thrower's remainder dropped.
                var homeLeft = 501
                // Both remainders restart at 501 for every leg.
                var awayLeft = 501
                for (k in 0 until points.length()) {
                    val point = points.optJSONObject(k) ?: continue
                    // A missing remainder keeps the previous value, which yields a visit score of
                    // 0.
                    val newHomeLeft = point.optInt("homePoint", homeLeft)
                    val newAwayLeft = point.optInt("awayPoint", awayLeft)
                    val byHome = point.optBoolean("isHome", false)
                    // Score is the thrower's drop. For example, 501 to 441 gives 60. An unchanged
                    // or increased remainder gives 0.
                    val scored = if (byHome) (homeLeft - newHomeLeft).coerceAtLeast(0)
                    else (awayLeft - newAwayLeft).coerceAtLeast(0)
                    // A checkout needs the thrower's remainder to reach 0 from above 0, so a
                    // repeated 0 after the finish does not count twice.
                    val checkout = if (byHome) newHomeLeft == 0 && homeLeft > 0
                    else newAwayLeft == 0 && awayLeft > 0
                    visits.put(JSONObject()
                        .put("by", if (byHome) "home" else "away")
                        .put("score", scored)
                        .put("homeLeft", newHomeLeft)
                        .put("awayLeft", newAwayLeft)
                        .put("checkout", checkout))
                    // Both remainders advance after every visit, so the next difference is
                    // measured from this point.
                    homeLeft = newHomeLeft
                    awayLeft = newAwayLeft
                }
                // homeScore and awayScore come from the leg's "score" object and default to 0.
                // "suspect" is always false.
                legs.put(JSONObject()
                    .put("set", setNumber)
                    .put("leg", legNumber)
                    .put("homeScore", score?.optInt("homeScore", 0) ?: 0)
                    .put("awayScore", score?.optInt("awayScore", 0) ?: 0)
                    .put("suspect", false)
                    .put("visits", visits))
            }
        }
        JSONObject().put("legs", legs)
    }, then)

    // ── Player ─────────────────────────────────────────────────────

    fun player(playerId: Long, then: (Api.Res) -> Unit) = async("/team/$playerId", { raw ->
        val root = source(raw)
        // The payload may wrap the player in "team" or be the player itself.
        val team = root.optJSONObject("team") ?: root
        val country = team.optJSONObject("country")
        // flagCode uses the country's alpha2 when a country object exists, even if that is blank.
        // Otherwise it uses countryAlpha2. A missing or null birth timestamp becomes JSON null,
        // and userCount is copied to "followers". The photo URL uses the requested id, not the
        // returned one.
        val player = JSONObject()
            .put("id", team.optLong("id", playerId))
            .put("name", team.optString("name").takeIf { it.isNotBlank() } ?: team.optString("shortName", ""))
            .put("shortName", team.optString("shortName", ""))
            .put("fullName", team.optString("fullName", ""))
            .put("countryName", country?.optString("name", "") ?: "")
            .put("flagCode", country?.optString("alpha2", "") ?: team.optString("countryAlpha2", ""))
            .put("birthDateTimestamp",
                if (team.has("birthDateTimestamp") && !team.isNull("birthDateTimestamp"))
                    team.optLong("birthDateTimestamp") else JSONObject.NULL)
            .put("userCount", team.optLong("userCount", 0L))
            .put("followers", team.optLong("userCount", 0L))
            .put("photoUrl", "https://img.sofascore.com/api/v1/team/$playerId/image")
        JSONObject().put("player", player)
    }, then)

    fun playerMatches(playerId: Long, limit: Int, cursor: String?, then: (Api.Res) -> Unit) {
        // The cursor is a page index as text. Null or non-numeric input starts at page 0.
        val page = cursor?.toIntOrNull() ?: 0
        // The source pages by index only; limit is clamped but not sent.
        limit.coerceIn(1, 30)
        // Only page and player id reach the path.
        async("/team/$playerId/events/last/$page", { raw ->
            val root = source(raw)
            // Within this lambda, "source" names the events array and shadows the parsing
            // function.
            val source = root.optJSONArray("events") ?: JSONArray()
            val events = JSONArray()
            for (i in 0 until source.length()) {
                val event = source.optJSONObject(i) ?: continue
                events.put(normalizeEvent(event))
            }
            // With hasNextPage, cursor "2" yields nextCursor "3". Otherwise nextCursor is JSON
            // null.
            val hasNext = root.optBoolean("hasNextPage", false)
            JSONObject()
                .put("events", events)
                .put("nextCursor", if (hasNext) (page + 1).toString() else JSONObject.NULL)
        }, then)
    }

    // ── Head to head ───────────────────────────────────────────────

    fun eventH2h(eventId: Long, then: (Api.Res) -> Unit) {
        Thread {
            try {
                // The event is fetched first because the head-to-head lookup is keyed by its
                // customId, not its numeric id.
                val root = source(SofascoreDirect.get("/event/$eventId").getOrThrow())
                val event = root.optJSONObject("event") ?: root
                val customId = event.optString("customId", "")
                // Without a customId there is no h2h lookup; answer with an empty set.
                if (customId.isBlank()) {
                    main.post {
                        // This early answer has the same keys as the full one, but its raw text is
                        // "" rather than the serialized object.
                        then(Api.Res.Ok(
                            JSONObject()
                                .put("playerIds", JSONArray())
                                .put("wins", JSONObject())
                                .put("draws", 0)
                                .put("events", JSONArray()),
                            null,
                            "",
                        ))
                    }
                    // Ends the thread, so no head-to-head request is made.
                    return@Thread
                }
                val meetings = source(SofascoreDirect.get("/event/$customId/h2h/events").getOrThrow())
                    .optJSONArray("events") ?: JSONArray()

                val events = JSONArray()
                val wins = JSONObject()
                // The current event is normalized only to read both player ids.
                val ev = normalizeEvent(event)
                val homeId = ev.optJSONObject("home")?.optLong("id", 0L) ?: 0L
                val awayId = ev.optJSONObject("away")?.optLong("id", 0L) ?: 0L
                // Known ids are seeded with zero wins, so each appears in "wins" even without a
                // win.
                if (homeId != 0L) wins.put(homeId.toString(), 0)
                if (awayId != 0L) wins.put(awayId.toString(), 0)

                for (i in 0 until meetings.length()) {
                    val meeting = meetings.optJSONObject(i) ?: continue
                    events.put(normalizeEvent(meeting))
                    // Sides can be swapped in earlier meetings, so credit the winner by id.
                    val winnerId = when (meeting.optInt("winnerCode", 0)) {
                        1 -> meeting.optJSONObject("homeTeam")?.optLong("id", 0L) ?: 0L
                        2 -> meeting.optJSONObject("awayTeam")?.optLong("id", 0L) ?: 0L
                        else -> 0L
                    }
                    // Winners who are neither current player are not counted. For example, if the
                    // player with id 5 won twice as home and once as away, "5" ends at 3.
                    if (winnerId != 0L && (winnerId == homeId || winnerId == awayId)) {
                        wins.put(winnerId.toString(), wins.optInt(winnerId.toString(), 0) + 1)
                    }
                }

                // playerIds omits zero ids, and draws is always 0.
                val out = JSONObject()
                    .put("playerIds", JSONArray().apply {
                        if (homeId != 0L) put(homeId)
                        if (awayId != 0L) put(awayId)
                    })
                    .put("wins", wins)
                    .put("draws", 0)
                    .put("events", events)
                main.post { then(Api.Res.Ok(out, null, out.toString())) }
            } catch (e: Throwable) {
                main.post { then(errorResult(e)) }
            }
        }.start()
    }
}
