/*
 * Turns raw live-socket text into typed events and decides how a screen should react to each one.
 * It also provides the small helpers a socket client needs: JSON quoting, percent-encoding, the
 * socket address, watch/unwatch control messages, reconnect back-off and poll spacing. Data flows
 * from text through liveJsonParse and parseLiveSocketMessage (with parseLiveSummary for score
 * rows) to liveSocketAction, which picks a LiveAction. No state is shared, and every function
 * depends only on its arguments. liveSocketGate runs these functions against fixed sample messages
 * and reports each outcome to a CheckReport.
 */
package com.zenvotor.app.core

/**
 * Живой сокет турнира: разбор сообщений, решение экрана, ревизия строк,
 * паузы переподключения и шаг опроса. Чистые функции без Android-зависимостей.
 */

/** Сообщение keep-alive. */
const val LIVE_PING_MESSAGE = """{"type":"ping"}"""

/** Типы сообщений, меняющие только счёт матча: строку можно заменить по summary. */
val LIVE_SCORE_EVENT_TYPES: Set<String> = setOf(
    "dart_thrown", "visit_scored", "visit_busted", "visit_replaced",
    "undo_applied", "leg_completed",
    "leg_decided_by_bull_off", "leg_decider_resolved",
    "leg_awaiting_bull_off",
    "starting_player_set",
    "bull_up_updated",
    "match_legs_changed",
)

/** Типы сообщений, после которых матч перечитывается целиком. */
val LIVE_RELOAD_EVENT_TYPES: Set<String> = setOf("match_started", "match_completed", "match_format_changed")

/** Разбор JSON; null — если текст не разобран целиком или битый. */
fun liveJsonParse(text: String): Any? {
    val parser = LiveJsonParser(text)
    // Only the two exception types caught below are turned into null; any other exception raised
    // while parsing reaches the caller.
    return try {
        parser.ws()
        val value = parser.value()
        parser.ws()
        if (parser.i == text.length) value else null
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    }
}

/** Строка в JSON-кавычках с экранированием. */
fun liveJsonQuote(v: String): String {
    // The builder starts with the opening quote, and the closing quote is appended only after
    // every character has been written.
    val builder = StringBuilder("\"")
    for (c in v) {
        when {
            c == '"' -> builder.append("\\\"")
            c == '\\' -> builder.append("\\\\")
            c == '\n' -> builder.append("\\n")
            c == '\r' -> builder.append("\\r")
            c == '\t' -> builder.append("\\t")
            c < ' ' -> {
                builder.append("\\u")
                val hex = c.code.toString(16)
                repeat(4 - hex.length) { builder.append('0') }
                builder.append(hex)
            }
            else -> builder.append(c)
        }
    }
    return builder.append('"').toString()
}

/**
 * Что делать экрану с разобранным сообщением:
 *
 *   - тип из LIVE_RELOAD_EVENT_TYPES или лег/матч открыт обратно → RELOAD_MATCH
 *   - нет summary: тип из LIVE_SCORE_EVENT_TYPES → RELOAD_MATCH, иначе → NONE
 *   - есть summary: тип из LIVE_SCORE_EVENT_TYPES → REPLACE_ROW, иначе → NONE
 */
fun liveSocketAction(e: LiveSocketEvent): LiveAction = when (e) {
    // Pong and ignored types such as chat need no screen work.
    LiveSocketEvent.Pong, is LiveSocketEvent.Ignored -> LiveAction.NONE
    // Both roster and registration changes arrive as RosterChanged, so either one rereads the
    // whole event.
    LiveSocketEvent.RosterChanged -> LiveAction.RELOAD_EVENT
    is LiveSocketEvent.MatchesChanged, is LiveSocketEvent.StatsReady -> LiveAction.RELOAD_MATCH_LIST
    is LiveSocketEvent.GroupStandings ->
        // без таблицы в сообщении — перечитать событие
        if (e.standings != null) LiveAction.APPLY_STANDINGS else LiveAction.RELOAD_EVENT
    is LiveSocketEvent.Match -> when {
        // This check runs first, so a reload type or a reopened leg or match gives RELOAD_MATCH
        // even when a usable summary came with it. For example, undo_applied with reopenedLeg true
        // rereads the match instead of replacing the row.
        e.type in LIVE_RELOAD_EVENT_TYPES || e.reopened -> LiveAction.RELOAD_MATCH
        // A score event without a summary leaves nothing to patch the row with, so the match is
        // reread. Other match types without a summary do nothing.
        e.summary == null ->
            if (e.type in LIVE_SCORE_EVENT_TYPES) LiveAction.RELOAD_MATCH else LiveAction.NONE
        else -> if (e.type in LIVE_SCORE_EVENT_TYPES) LiveAction.REPLACE_ROW else LiveAction.NONE
    }
}

/**
 * Ревизия строки: запоздавшая строка (меньшая rev) не откатывает счёт.
 * Равная rev принимается; если ревизия неизвестна — строка принимается.
 */
fun liveRowIsNewer(knownRev: Long?, incomingRev: Long?): Boolean =
    knownRev == null || incomingRev == null || incomingRev >= knownRev

/** Шаг опроса: при живом сокете — не чаще [connectedMs], иначе прежний шаг. */
fun livePollIntervalMs(connected: Boolean, currentMs: Long, connectedMs: Long = 45_000L): Long =
    if (connected && connectedMs > currentMs) connectedMs else currentMs

/** Пауза перед переподключением: удвоение от 1 с, не больше 30 с. */
fun liveReconnectDelayMs(attempt: Int): Long {
    // An attempt of 1 or less skips the loop and returns this starting value of 1000 ms. Each
    // further attempt doubles it.
    var delay = 1000L
    for (i in 1 until attempt) {
        // Stopping once 30 s is reached keeps the doubling from growing, and eventually
        // overflowing, for large attempt counts.
        if (delay >= 30_000L) break
        delay *= 2L
    }
    // At attempt 6, the loop doubles 16 000 to 32 000 before the break can act, so this clamp
    // brings the value down to 30 000.
    return if (delay > 30_000L) 30_000L else delay
}

/** Управляющее сообщение (watch/unwatch) со списком матчей; null — если список пуст. */
fun liveControlMessage(type: String, matchIds: Collection<String>): String? {
    // An empty id list produces no message, so the caller has nothing to send.
    if (matchIds.isEmpty()) return null
    return buildString {
        // The type and every id pass through liveJsonQuote, so quotes or backslashes inside them
        // still yield valid JSON.
        append("{\"type\":").append(liveJsonQuote(type))
        append(",\"matchIds\":[")
        // The first flag puts commas only between ids, so "a" and "b" give ["a","b"].
        var first = true
        matchIds.forEach { id ->
            if (!first) append(',')
            first = false
            append(liveJsonQuote(id))
        }
        append("]}")
    }
}

/**
 * Адрес сокета: https → wss, http → ws; билет кодируется в query.
 *
 * [lite] добавляет `watch=lite`.
 */
fun liveSocketUrl(apiBase: String, tournamentId: String, ticket: String, lite: Boolean = true): String {
    // Trailing slashes are removed so the fixed path does not produce a double slash.
    val trimmed = apiBase.trimEnd('/')
    // A base with any other prefix, such as one that is already ws or wss, is kept as it is.
    val scheme = when {
        trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
        trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
        else -> trimmed
    }
    // Only the ticket is percent-encoded; tournamentId is inserted verbatim.
    return "$scheme/ws/tournaments/$tournamentId/live?ticket=${liveUrlEncode(ticket)}${if (lite) "&watch=lite" else ""}"
}

/** Percent-кодирование UTF-8 байтов; незарезервированные символы остаются как есть. */
fun liveUrlEncode(v: String): String = buildString {
    // Encoding works on UTF-8 bytes, so one non-ASCII character becomes several %XX groups.
    v.encodeToByteArray().forEach { byte ->
        val unsigned = byte.toInt() and 0xFF
        // Masking keeps the char in the range 0–255. Bytes at 0x80 or above never fall in the
        // unreserved ranges, so they are always escaped.
        val char = unsigned.toChar()
        if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char == '-' || char == '_' || char == '.' || char == '~') {
            append(char)
        } else {
            // The high and low nibbles are written as uppercase hex digits. For example, '+'
            // (0x2B) gives %2B, '/' gives %2F and '=' gives %3D.
            append('%')
            append("0123456789ABCDEF"[unsigned shr 4])
            append("0123456789ABCDEF"[byte.toInt() and 0xF])
        }
    }
}

/**
 * Проверка 150: разбор сообщений сокета, действие экрана, ревизия,
 * паузы переподключения, шаг опроса, управляющие сообщения и адрес.
 */
fun liveSocketGate(r: CheckReport) {
    r.section("150. Сокет вечера: разбор сообщений, действие экрана, ревизия, пауза переподключения (W29-DROIDFAST3)")

    val scoredMsg = """{"type":"visit_scored","matchId":"m1","tournamentId":"t1","payload":{"legFinished":false,"summary":{"matchId":"m1","rev":12,"status":"in_progress","legsToWin":3,"setsToWin":0,"legsP1":1,"legsP2":0,"remainingP1":301,"remainingP2":420,"avgP1":66.5,"avgP2":27,"currentThrowerPlayerId":"u2","legStarterPlayerId":"u1","currentSetNumber":1,"legsInSetP1":1,"legsInSetP2":0,"winnerUserId":null,"currentLegVisits":[{"visitNumber":1,"player1Score":100,"player2Score":null,"isCurrent":false},{"visitNumber":2,"player1Score":null,"player2Score":0,"isCurrent":false,"bust":true}],"player1":{"displayName":"Anna \"A\" Łódź"}}},"ts":1}"""
    val scored = parseLiveSocketMessage(scoredMsg)
    val scM = scored as? LiveSocketEvent.Match
    val s = scM?.summary
    // This check covers the whole path: a Match event, the REPLACE_ROW action, the numbers read
    // through the helpers (the integer avgP2 of 27 compares equal to 27.0), and the bust flag on
    // the second visit.
    r.ok(
        "visit_scored → строка матча на месте: леги, остаток, средний, бросающий, подходы, перебор",
        scored != null && scM != null && liveSocketAction(scored) == LiveAction.REPLACE_ROW &&
            s != null && s.rev == 12L && s.legsP1 == 1 && s.remainingP1 == 301 && s.remainingP2 == 420 &&
            s.avgP1 == 66.5 && s.avgP2 == 27.0 && s.currentThrowerPlayerId == "u2" &&
            s.winnerUserId == null && s.visits != null && s.visits.size == 2 &&
            s.visits[1].bust && s.visits[0].player1Score == 100,
        s.toString(),
    )
    // экранированные кавычки и не-ASCII символы в сыром summary
    val p5Name = (s?.raw?.get("player1") as? Map<*, *>)?.get("displayName")
    // The name is read from the raw summary map, so this check confirms that the parser unescapes
    // \" and keeps non-ASCII letters intact.
    r.ok(
        "строки с кавычками и \\u — как у сервера",
        p5Name == "Anna \"A\" Łódź",
        p5Name.toString(),
    )

    // lite-режим: без currentLegVisits подходы остаются null
    val slim = parseLiveSocketMessage("""{"type":"visit_scored","matchId":"m1","payload":{"summary":{"matchId":"m1","legsP1":0,"legsP2":0}}}""")
    val slimM = slim as? LiveSocketEvent.Match
    r.ok(
        "watch=lite: подходов нет — visits = null (экран прежние не стирает)",
        slimM?.summary?.visits == null,
        "",
    )

    // All three reload types must give RELOAD_MATCH even with a summary present. A reopened leg
    // and a score event with an empty payload must also give RELOAD_MATCH.
    val ok = listOf("match_started", "match_completed", "match_format_changed").all { t ->
        liveSocketAction(parseLiveSocketMessage("""{"type":"$t","matchId":"m1","payload":{"summary":{"matchId":"m1"}}}""")!!) == LiveAction.RELOAD_MATCH
    } &&
        liveSocketAction(parseLiveSocketMessage("""{"type":"undo_applied","matchId":"m1","payload":{"reopenedLeg":true,"summary":{"matchId":"m1"}}}""")!!) == LiveAction.RELOAD_MATCH &&
        // событие счёта без summary — перечитать матч
        liveSocketAction(parseLiveSocketMessage("""{"type":"visit_scored","matchId":"m1","payload":{}}""")!!) == LiveAction.RELOAD_MATCH
    r.ok(
        "старт / конец / смена формата / лег открыт обратно — точечная перечитка",
        ok,
        "",
    )

    val st = parseLiveSocketMessage(
        """{"type":"group_standings","matchId":"m1","tournamentId":"t1","groupId":"g1","payload":{"groupId":"g1","revision":7,"standings":[{"participantId":"p1","points":2}]}}""",
    )
    val stG = st as? LiveSocketEvent.GroupStandings
    // Here groupId comes from the top level and revision 7 is read as a Long. Roster and
    // registration messages must both equal the same RosterChanged object.
    r.ok(
        "group_standings → таблица группы без GET; состав / список / статистика — перечитка",
        stG != null && stG.groupId == "g1" && stG.revision == 7L && stG.standings?.size == 1 &&
            liveSocketAction(stG) == LiveAction.APPLY_STANDINGS &&
            parseLiveSocketMessage("""{"type":"event_roster_changed","tournamentId":"t1","payload":{"tournamentId":"t1"}}""") == LiveSocketEvent.RosterChanged &&
            parseLiveSocketMessage("""{"type":"event_registrations_changed","tournamentId":"t1","payload":{"tournamentId":"t1","scope":"registrations"}}""") == LiveSocketEvent.RosterChanged &&
            parseLiveSocketMessage("""{"type":"matches_changed","payload":{"version":"v9"}}""").let { it as? LiveSocketEvent.MatchesChanged }?.version == "v9" &&
            liveSocketAction(parseLiveSocketMessage("""{"type":"event_stats_ready","payload":{"matchId":"m1"}}""")!!) == LiveAction.RELOAD_MATCH_LIST,
        st.toString(),
    )

    // An unterminated object, a top-level array (not a map) and empty text must each give null.
    r.ok(
        "pong / чат / экран зала / битый JSON — ничего",
        parseLiveSocketMessage("""{"type":"pong"}""") == LiveSocketEvent.Pong &&
            liveSocketAction(parseLiveSocketMessage("""{"type":"event_chat_message","payload":{}}""")!!) == LiveAction.NONE &&
            parseLiveSocketMessage("""{"type":""") == null &&
            parseLiveSocketMessage("[1,2]") == null &&
            parseLiveSocketMessage("") == null,
        "",
    )

    // Equal revisions are accepted, and a missing revision on either side never blocks the row.
    r.ok(
        "ревизия: запоздавшая строка не откатывает счёт (W29-LIVEREV1)",
        liveRowIsNewer(12, 13) && liveRowIsNewer(12, 12) && !liveRowIsNewer(12, 11) &&
            liveRowIsNewer(null, 3) && liveRowIsNewer(5, null),
        "",
    )
    // Attempts 7 and 8 are included to show that the delay stays at 30 s once the cap is reached.
    val plan = (1..8).map { liveReconnectDelayMs(it) }
    r.ok(
        "переподключение 1 → 2 → 4 → 8 → 16 → 30 → 30 с",
        plan == listOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L, 30000L, 30000L),
        plan.toString(),
    )
    // With the socket up, 4000 rises to 45000, while 60000 is kept because it is already longer.
    // With the socket down, 4000 stays unchanged.
    r.ok(
        "опрос: сокет жив — 45 с (не чаще прежнего), нет — прежний шаг",
        livePollIntervalMs(true, 4000) == 45000L &&
            livePollIntervalMs(false, 4000) == 4000L &&
            livePollIntervalMs(true, 60000) == 60000L,
        "",
    )
    // The ticket's '+', '/' and '=' must come out percent-encoded while '.' stays as it is. The
    // base's trailing slash must be dropped, and lite = false must omit the watch flag.
    val wm = liveControlMessage("watch", listOf("a", "b"))
    r.ok(
        "управление: watch с id, пустой — нет сообщения; адрес wss + билет + watch=lite",
        wm == """{"type":"watch","matchIds":["a","b"]}""" &&
            liveControlMessage("watch", emptyList()) == null &&
            liveSocketUrl("https://api.scoreboard.example/", "t1", "ab.c+/=") ==
                "wss://api.scoreboard.example/ws/tournaments/t1/live?ticket=ab.c%2B%2F%3D&watch=lite" &&
            liveSocketUrl("http://10.0.2.2:3001", "t1", "x", lite = false) ==
                "ws://10.0.2.2:3001/ws/tournaments/t1/live?ticket=x",
        liveSocketUrl("https://api.scoreboard.example/", "t1", "ab.c+/="),
    )
}

/** Разбор сообщения сокета; null — если это не JSON-объект с непустым type. */
fun parseLiveSocketMessage(text: String): LiveSocketEvent? {
    // Unparsable text and JSON that is not an object, such as an array, number or string, give
    // null.
    val map = liveJsonParse(text) as? Map<*, *> ?: return null
    // This unchecked cast lets the typed map helpers below be used.
    val map2 = map as Map<String, Any?>
    // A type that is missing, not a string, or empty gives null, because str treats an empty
    // string as absent.
    val type = map2.str("type") ?: return null
    // A missing or non-object payload becomes an empty map, so later lookups simply fall back to
    // null or their defaults.
    val payload = map2.obj("payload") ?: emptyMap()
    return when (type) {
        "pong" -> LiveSocketEvent.Pong
        "event_roster_changed" -> LiveSocketEvent.RosterChanged
        "event_registrations_changed" -> LiveSocketEvent.RosterChanged
        "matches_changed" -> LiveSocketEvent.MatchesChanged(payload.str("version"))
        "event_stats_ready" -> LiveSocketEvent.StatsReady(payload.str("matchId") ?: map2.str("matchId"))
        "group_standings" -> {
            // The top-level groupId takes precedence over the payload's. Without either one, the
            // message is ignored.
            val groupId = map2.str("groupId") ?: payload.str("groupId") ?: return LiveSocketEvent.Ignored(type)
            LiveSocketEvent.GroupStandings(
                groupId = groupId,
                revision = (payload["revision"] as? Number)?.toLong(),
                standings = payload["standings"] as? List<Any?>,
                matchId = map2.str("matchId"),
            )
        }
        else -> when {
            // чат, экран зала и режиссёр трансляции экрану матча не нужны
            type.startsWith("event_chat_") || type == "venue_screen" || type == "stream_director" ->
                LiveSocketEvent.Ignored(type)
            else -> {
                // Every remaining type counts as a match event, but it still needs a non-empty
                // matchId or it is ignored.
                val matchId = map2.str("matchId") ?: return LiveSocketEvent.Ignored(type)
                // legFinished is true through either the payload flag or the leg_completed type.
                // reopened is true if either reopenedLeg or reopenedMatch is true.
                LiveSocketEvent.Match(
                    type = type,
                    matchId = matchId,
                    summary = parseLiveSummary(payload.obj("summary")),
                    legFinished = payload["legFinished"] == true || type == "leg_completed",
                    reopened = payload["reopenedLeg"] == true || payload["reopenedMatch"] == true,
                    payload = payload,
                )
            }
        }
    }
}

/** Строка, только если непустая. */
private fun Map<String, Any?>.str(k: String): String? = (get(k) as? String)?.takeIf { it.isNotEmpty() }
/**
 * Numbers are truncated by toInt, so 2.9 becomes 2. A missing or non-numeric value falls back to
 * d.
 */
private fun Map<String, Any?>.int(k: String, d: Int = 0): Int = (get(k) as? Number)?.toInt() ?: d
/**
 * This returns null rather than 0 when the value is absent, so an empty score cell stays distinct
 * from a score of 0.
 */
private fun Map<String, Any?>.intOrNull(k: String): Int? = (get(k) as? Number)?.toInt()
/**
 * Integer JSON numbers are widened, so 27 becomes 27.0.
 */
private fun Map<String, Any?>.dbl(k: String, d: Double = 0.0): Double = (get(k) as? Number)?.toDouble() ?: d
/**
 * A non-object value gives null; the key and value types are not checked.
 */
private fun Map<String, Any?>.obj(k: String): Map<String, Any?>? = get(k) as? Map<String, Any?>

/**
 * Summary матча из payload; без matchId строки нет.
 */
fun parseLiveSummary(m: Map<String, Any?>?): LiveMatchSummary? {
    m ?: return null
    // A summary without a non-empty matchId is dropped entirely, and the caller gets a null
    // summary.
    val id = m.str("matchId") ?: return null
    // нет currentLegVisits — visits = null, экран прежние подходы не стирает
    val visits = (m["currentLegVisits"] as? List<Any?>)?.mapNotNull { raw ->
        val v = raw as? Map<String, Any?> ?: return@mapNotNull null
        LiveVisitRow(
            visitNumber = v.int("visitNumber"),
            player1Score = v.intOrNull("player1Score"),
            player2Score = v.intOrNull("player2Score"),
            isCurrent = v["isCurrent"] == true,
            bust = v["bust"] == true,
        )
    }
    // rev stays null when absent or non-numeric, and liveRowIsNewer then accepts the row
    // unconditionally.
    val rev = (m["rev"] as? Number)?.toLong()
    // Status is read from status, then matchStatus, and defaults to in_progress when neither is a
    // non-empty string.
    val status = m.str("status") ?: m.str("matchStatus") ?: "in_progress"
    // Missing counters default to 0, except currentSetNumber, which defaults to 1. raw keeps the
    // whole map so fields that are not copied, such as player names, stay reachable.
    return LiveMatchSummary(
        matchId = id,
        rev = rev,
        status = status,
        legsToWin = m.int("legsToWin"),
        setsToWin = m.int("setsToWin"),
        legsP1 = m.int("legsP1"),
        legsP2 = m.int("legsP2"),
        setsP1 = m.int("setsP1"),
        setsP2 = m.int("setsP2"),
        remainingP1 = m.int("remainingP1"),
        remainingP2 = m.int("remainingP2"),
        avgP1 = m.dbl("avgP1"),
        avgP2 = m.dbl("avgP2"),
        currentThrowerPlayerId = m.str("currentThrowerPlayerId"),
        currentThrowerSideParticipantId = m.str("currentThrowerSideParticipantId"),
        legStarterPlayerId = m.str("legStarterPlayerId"),
        currentSetNumber = m.int("currentSetNumber", 1),
        legsInSetP1 = m.int("legsInSetP1"),
        legsInSetP2 = m.int("legsInSetP2"),
        winnerUserId = m.str("winnerUserId"),
        visits = visits,
        raw = m,
    )
}
