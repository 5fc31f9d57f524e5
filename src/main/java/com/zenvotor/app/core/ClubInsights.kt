package com.zenvotor.app.core

import java.util.HashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only records is always present; every other section may be null, and both lists may be empty.
 */
data class ClubInsights(
    val sinceMs: Long?,
    val facts: ClubFacts?,
    val month: ClubMonth?,
    val records: ClubRecords,
    val live: List<ClubLiveRow>,
    val next: ClubNextUp?,
    val recent: List<ClubRecentRow>,
    val vsClubs: ClubVsClubs?,
)

// ── Ranking period (what the app asks the backend to sort by) ─────────────
//
// Pure strings: the key and its display label.

val CLUB_RANKING_PERIODS: List<Pair<String, String>> = listOf(
    "30d" to "30 days",
    "90d" to "90 days",
    "all" to "All time",
)

// Any unknown period falls back to "all".
fun clubRankingPeriod(raw: String?): String =
    CLUB_RANKING_PERIODS.firstOrNull { it.first == raw }?.first ?: "all"

// Ranking thresholds: the minimum matches a player needs to be ranked, and the
// size of the top slice.
const val CLUB_RANKING_MIN_MATCHES = 3
const val CLUB_RANKING_TOP = 5

// Defensive reads: blank, "null" and non-finite values read as absent.
private fun JSONObject.ciText(key: String): String? {
    // The isNull check comes first because optString renders a JSON null as the text "null". The
    // literal string "null" is caught separately after trimming.
    if (!has(key) || isNull(key)) return null
    val s = optString(key).trim()
    return if (s.isEmpty() || s == "null") null else s
}

private fun JSONObject.ciNum(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // optDouble yields NaN when the value is missing or not numeric, so a non-numeric string also
    // reads as absent. A numeric string such as "12.5" still parses.
    val d = optDouble(key)
    return if (d.isNaN() || d.isInfinite()) null else d
}

/**
 * Kotlin's toInt truncates toward zero and saturates at the Int range, so 3.9 reads as 3.
 */
private fun JSONObject.ciInt(key: String): Int? = ciNum(key)?.toInt()

// Array → the objects in it, skipping anything that isn't an object.
private fun JSONArray?.ciObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Any non-null object yields a person, even an empty one, which then shows the fallback name.
 */
private fun parsePerson(o: JSONObject?, fallbackName: String = "Player"): ClubPerson? {
    if (o == null) return null
    return ClubPerson(
        userId = o.ciText("userId"),
        // Display name, then username, then the fallback.
        displayName = o.ciText("displayName") ?: o.ciText("username") ?: fallbackName,
        avatarUrl = o.ciText("avatarUrl")
    )
}

/**
 * Parses one ranked player. A missing rank falls back to the row's position
 * in its input, counted from 1.
 */
fun parseClubRankRow(o: JSONObject, index: Int): ClubRankRow =
    ClubRankRow(
        rank = o.ciInt("rank") ?: (index + 1),
        userId = o.ciText("userId"),
        username = o.ciText("username"),
        displayName = o.ciText("displayName") ?: o.ciText("username") ?: "Player",
        avatarUrl = o.ciText("avatarUrl"),
        countryCode = o.ciText("countryCode")?.uppercase(),
        role = when (o.ciText("role")) {
            "captain" -> "captain"
            "admin" -> "admin"
            else -> "member"
        },
        average = o.ciNum("average"),
        matches = o.ciInt("matches") ?: 0,
        events = o.ciInt("events") ?: 0,
        trend = o.ciNum("trend")
    )

/** Reads a ranking page. A missing/null body is an empty page. */
fun parseClubRanking(j: JSONObject?): ClubRankingPage {
    // An absent body reads as an empty all-time page, with no next offset.
    if (j == null) return ClubRankingPage("all", 0, null, emptyList())
    // The index counts only the entries that are objects. A skipped non-object does not use up a
    // fallback rank.
    val items = j.optJSONArray("items").ciObjects().mapIndexed { i, o -> parseClubRankRow(o, i) }
    // total defaults to the number of items received.
    return ClubRankingPage(
        period = clubRankingPeriod(j.ciText("period")),
        total = j.ciInt("total") ?: items.size,
        nextOffset = j.ciInt("nextOffset"),
        items = items
    )
}

private fun parseRecord(o: JSONObject?): ClubRecord? {
    if (o == null) return null
    // A record with no usable value is dropped entirely, whatever else it carries.
    val value = o.ciNum("value") ?: return null  // a record without a number is no record
    val person = parsePerson(o) ?: return null
    return ClubRecord(
        value = value,
        person = person,
        atMs = parseIsoInstantMsOrNull(o.ciText("at")),
        matchId = o.ciText("matchId"),
        eventName = o.ciText("eventName")
    )
}

/** Reads the club insights body; everything inside is optional. A missing/null
 *  body is null, not an empty screen. */
fun parseClubInsights(j: JSONObject?): ClubInsights? {
    if (j == null) return null
    // optJSONObject gives null for a missing key or a non-object value. Each such section then
    // stays null, or for records every entry is null.
    val f = j.optJSONObject("facts")
    val m = j.optJSONObject("month")
    val r = j.optJSONObject("records")
    val v = j.optJSONObject("vsClubs")
    return ClubInsights(
        sinceMs = parseIsoInstantMsOrNull(j.ciText("since")),
        facts = f?.let {
            ClubFacts(
                players = it.ciInt("players") ?: 0,
                clubAverage = it.ciNum("clubAverage"),
                matches = it.ciInt("matches") ?: 0,
                tons180 = it.ciInt("tons180") ?: 0
            )
        },
        month = m?.let {
            ClubMonth(
                matches = it.ciInt("matches") ?: 0,
                tons180 = it.ciInt("tons180") ?: 0,
                clubAverage = it.ciNum("clubAverage"),
                checkouts100 = it.ciInt("checkouts100") ?: 0
            )
        },
        records = ClubRecords(
            highestFinish = parseRecord(r?.optJSONObject("highestFinish")),
            bestLeg = parseRecord(r?.optJSONObject("bestLeg")),
            bestMatchAverage = parseRecord(r?.optJSONObject("bestMatchAverage")),
            most180sInMatch = parseRecord(r?.optJSONObject("most180sInMatch"))
        ),
        live = j.optJSONArray("live").ciObjects().mapNotNull { o ->
            ClubLiveRow(
                matchId = o.ciText("matchId"),
                tournamentId = o.ciText("tournamentId"),
                eventName = o.ciText("eventName"),
                stage = o.ciText("stage"),
                board = o.ciInt("board"),
                online = o.optBoolean("online", false),
                member = parsePerson(o.optJSONObject("member")) ?: return@mapNotNull null,
                // Never drop a live row over a missing opponent.
                opponent = parsePerson(o.optJSONObject("opponent"), "Opponent")
                    ?: ClubPerson(null, "Opponent", null),
                legsMember = o.ciInt("legsMember") ?: 0,
                legsOpponent = o.ciInt("legsOpponent") ?: 0,
                legNo = o.ciInt("legNo"),
                restMember = o.ciInt("restMember")
            )
        },
        next = j.optJSONObject("next")?.let { n ->
            ClubNextUp(
                tournamentId = n.ciText("tournamentId"),
                name = n.ciText("name") ?: "Event",
                startMs = parseIsoInstantMsOrNull(n.ciText("scheduledStartAt")),
                venueName = n.ciText("venueName"),
                city = n.ciText("city"),
                confirmedCount = n.ciInt("confirmedCount") ?: 0,
                seats = n.ciInt("seats")?.takeIf { it > 0 },
                members = n.optJSONArray("members").ciObjects().mapNotNull { parsePerson(it) }
            )
        },
        recent = j.optJSONArray("recent").ciObjects().mapNotNull { o ->
            ClubRecentRow(
                matchId = o.ciText("matchId"),
                atMs = parseIsoInstantMsOrNull(o.ciText("at")),
                member = parsePerson(o.optJSONObject("member")) ?: return@mapNotNull null,
                opponentName = o.ciText("opponentName") ?: "Opponent",
                won = o.optBoolean("won", false),
                legsFor = o.ciInt("legsFor") ?: 0,
                legsAgainst = o.ciInt("legsAgainst") ?: 0,
                average = o.ciNum("average"),
                eventName = o.ciText("eventName"),
                stage = o.ciText("stage")
            )
        },
        vsClubs = v?.let {
            ClubVsClubs(
                won = it.ciInt("won") ?: 0,
                drawn = it.ciInt("drawn") ?: 0,
                lost = it.ciInt("lost") ?: 0
            )
        }
    )
}

// ── What the screen shows (pure formatting) ───────────────────────────────

/** A club average cell: "10.0", or "—" before anyone has thrown a match. */
fun clubAvgText(v: Double?): String = if (v == null) "—" else coreFormat("%.1f", v)

/** The line under the club name: "BRAND CLUB · SINCE JUN 2026". A just-started
 *  club reads "… · NEW"; without a since date it is plain "CLUB" / "BRAND CLUB". */
fun clubSinceKicker(
    brandBacked: Boolean, sinceMs: Long?, justStarted: Boolean,
    zone: CoreZone = CoreZone.system(),
): String {
    // A just-started club reads NEW even when a since date exists.
    val base = if (brandBacked) "BRAND CLUB" else "CLUB"
    if (justStarted) return "$base · NEW"
    if (sinceMs == null) return base
    // Month and year are taken in the given zone, so an instant near a month boundary can land in
    // a different month per zone.
    val t = coreAt(sinceMs, zone)
    return "$base · SINCE ${monthShort(t.monthValue).uppercase()} ${t.year}"
}

/** The fact cells: players / club average / matches / 180s. The average cell
 *  is omitted while unknown, matches and 180s while zero. */
fun clubFactCells(f: ClubFacts): List<Pair<String, String>> {
    val cells = mutableListOf<Pair<String, String>>()
    // The player cell is always present, even at zero ("0 Players"). Only exactly one is singular.
    cells += f.players.toString() to if (f.players == 1) "Player" else "Players"
    f.clubAverage?.let { cells += clubAvgText(it) to "Club avg" }
    if (f.matches > 0) cells += f.matches.toString() to if (f.matches == 1) "Match" else "Matches"
    if (f.tons180 > 0) cells += f.tons180.toString() to "180s"
    return cells
}

/** The month cells; empty means the caller hides the strip. */
fun clubMonthCells(m: ClubMonth?): List<Pair<String, String>> {
    // The strip hides on zero matches even if the other month counts are non-zero. Once shown, all
    // four cells appear, including zeros and "—" for an unknown average.
    if (m == null || m.matches <= 0) return emptyList()
    return listOf(
        m.matches.toString() to if (m.matches == 1) "match" else "matches",
        m.tons180.toString() to "180s",
        clubAvgText(m.clubAverage) to "club average",
        m.checkouts100.toString() to "100+ checkouts",
    )
}

/** The trend arrow: under five hundredths is flat, as is a missing trend. */
fun clubTrend(trend: Double?): Pair<String, ClubTrendTone> {
    // For example, 0.04 and -0.03 are flat, while -0.4 gives "▼ 0.4".
    if (trend == null || abs(trend) < 0.05) return "—" to ClubTrendTone.FLAT
    // The arrow carries the sign, so a falling trend prints its magnitude without a minus.
    return if (trend > 0) {
        "▲ ${coreFormat("%.1f", trend)}" to ClubTrendTone.UP
    } else {
        "▼ ${coreFormat("%.1f", -trend)}" to ClubTrendTone.DOWN
    }
}

/** The board's footnote when the roster outgrows the rows shown; null when it
 *  fits. */
fun clubViewAllPlayers(total: Int, shown: Int): String? =
    if (total > shown) "View all $total ${if (total == 1) "player" else "players"} ›" else null

/** Ranking card subtitle: "12 players · 3+ matches", led by the club name when
 *  it is set. */
fun clubRankingSubtitle(club: String?, total: Int?): String {
    // A null total drops the player count. A blank club name is treated like a missing one.
    val players = total?.let { "$it ${if (it == 1) "player" else "players"}" }
    return listOfNotNull(club?.ifBlank { null }, players, "3+ matches").joinToString(" · ")
}

/** The empty ranking line, in the words of the period it says nothing about. */
fun clubRankingEmptyLine(period: String, query: String): String = when {
    // A search wins over the period, so a search with no hits never reads as an empty period.
    query.isNotBlank() -> "No players match “${query.trim()}”."
    period == "30d" -> "No one has 3+ matches in the last 30 days."
    period == "90d" -> "No one has 3+ matches in the last 90 days."
    else -> "Players appear here after $CLUB_RANKING_MIN_MATCHES matches."
}

/** The four club records as displayable lines; an unset record is omitted,
 *  never placeholdered. The sub line is the holder and, when known, the date. */
fun clubRecordLines(r: ClubRecords, zone: CoreZone = CoreZone.system()): List<ClubRecordLine> {
    // The display name is never null, so the sub line always holds at least the holder's name.
    fun sub(rec: ClubRecord): String {
        val date = rec.atMs?.let { clubShortDate(it, zone) }
        return listOfNotNull(rec.person.displayName, date).joinToString(" · ")
    }
    val out = mutableListOf<ClubRecordLine>()
    r.highestFinish?.let {
        // The value is truncated to a whole number: 170.0 shows "170". Lines keep this fixed
        // order: finish, leg, average, 180s.
        out += ClubRecordLine("Highest finish", it.value.toInt().toString(), it.person, sub(it))
    }
    r.bestLeg?.let {
        out += ClubRecordLine("Best leg", "${it.value.toInt()} darts", it.person, sub(it))
    }
    r.bestMatchAverage?.let {
        out += ClubRecordLine("Best match avg", clubAvgText(it.value), it.person, sub(it))
    }
    r.most180sInMatch?.let {
        out += ClubRecordLine("Most 180s · match", it.value.toInt().toString(), it.person, sub(it))
    }
    return out
}

/** The where/what line under a live player row:
 *  "Online · Winter Open · Round 1". Board play shows "Board 3" instead of
 *  "Online"; no board simply omits. */
fun clubLiveWhere(row: ClubLiveRow): String = buildList {
    // "Online" and a board are mutually exclusive. The board goes last, as in "Winter Open · Round
    // 1 · Board 3".
    if (row.online) add("Online")
    row.eventName?.let(::add)
    row.stage?.let(::add)
    if (!row.online) row.board?.let { add("Board $it") }
}.joinToString(" · ")

/** The sublabel under the mark: "leg 3 · 124 left". Null while the rest is
 *  unknown. */
fun clubLiveLegLine(legNo: Int?, rest: Int?): String? {
    // Without a rest the line is null even when the leg is known. Without a leg it is just "124
    // left".
    rest ?: return null
    return listOfNotNull(legNo?.let { "leg $it" }, "$rest left").joinToString(" · ")
}

/** A change-gate for polling: equal signatures mean nothing worth rebuilding. */
fun clubLiveSignature(rows: List<ClubLiveRow>): String =
    rows.joinToString("|") { "${it.matchId}:${it.legsMember}:${it.legsOpponent}:${it.legNo}:${it.restMember}" }

/** The next event's subtitle: "2 of us are in"; null when nobody is. */
fun clubNextUsLine(n: Int): String? =
    when {
        // A negative count is treated as nobody.
        n <= 0 -> null
        n == 1 -> "1 of us is in"
        else -> "$n of us are in"
    }

/** The next event's meta line: "19:00 · Darts City · 4 / 12". The seat count
 *  joins only when seats are set; otherwise "4 signed up". */
fun clubNextMeta(n: ClubNextUp, zone: CoreZone = CoreZone.system()): String {
    val clock = n.startMs?.let { clubClock(it, zone) }
    // The venue is preferred, and the city shows only when the venue is absent. The line never
    // shows both.
    val place = n.venueName ?: n.city
    // Seats are only ever positive here, since zero or less is dropped when parsing. With seats
    // set, zero confirmed still shows "0 / 12". Without seats, zero confirmed is omitted, so the
    // line can be empty.
    val signed = n.seats?.let { "${n.confirmedCount} / $it" }
        ?: if (n.confirmedCount > 0) "${n.confirmedCount} signed up" else null
    return listOfNotNull(clock, place, signed).joinToString(" · ")
}

/** One recent result's position: "Winter Open · Round 1 · 25 Jun". */
fun clubRecentMeta(r: ClubRecentRow, zone: CoreZone = CoreZone.system()): String =
    listOfNotNull(r.eventName, r.stage, r.atMs?.let { clubShortDate(it, zone) }).joinToString(" · ")

/** Whether the club-vs-club record shows at all: hidden rather than printing
 *  "0 / 0 / 0". */
fun clubVsClubsVisible(v: ClubVsClubs?): Boolean =
    v != null && (v.won + v.drawn + v.lost) > 0

/** Averages by user id; rows without an id or an average are skipped. */
fun clubSquadAverages(rows: List<ClubRankRow>): Map<String, Double> =
    rows.mapNotNull { r -> r.average?.let { a -> r.userId?.let { it to a } } }.toMap(HashMap())

/** True until the club has a first night or competition; the since line then
 *  reads "CLUB · NEW". */
fun clubJustStarted(nightsCount: Int, competitionsCount: Int): Boolean =
    nightsCount <= 0 && competitionsCount <= 0
