package com.zenvotor.app.core

import kotlin.math.roundToInt

/** Reine Funktionen der Organizer-Oberfläche ohne UI-Abhängigkeit; die Screens binden die Ergebnisse. */

/** Das 1-Stunden-Fenster vor dem geplanten Start. */
const val ATTENDANCE_WINDOW_MS: Long = 60L * 60 * 1000

/** Anzeigetext der Anwesenheitsantwort eines Spielers. */
fun attendanceLabel(status: String?, etaMs: Long?, zone: CoreZone = CoreZone.system()): String =
    when (status) {
        "on_site" -> "on site"
        "absent" -> "not coming"
        "late" -> if (etaMs != null) "late · " + fmtDate(coreAt(etaMs, zone), "HH:mm") else "late"
        else -> "no answer"
    }

/** No-show-Eintragung für alle außer denen, die ausdrücklich absagten. */
fun noShowAllowed(attendanceStatus: String?): Boolean = attendanceStatus != "absent"

/** Innerhalb des Öffnungsfensters vor dem geplanten Start. */
fun attendanceWindowOpen(startsAtMs: Long?, nowMs: Long): Boolean {
    if (startsAtMs == null) return false
    val m = startsAtMs - nowMs
    // The window is half-open: exactly one hour before counts, the start moment itself does not.
    return m <= ATTENDANCE_WINDOW_MS && m > 0
}

/** Die Spätmeldung läuft bis zum geplanten Start. */
fun lateAnswerOpen(startsAtMs: Long?, nowMs: Long): Boolean = startsAtMs != null && startsAtMs > nowMs

/** Löschen gilt als bestätigt, wenn der getippte Name ohne Rücksicht auf Groß-/Kleinschreibung passt. */
fun deleteConfirmed(typed: String?, name: String?): Boolean {
    val t = typed?.trim() ?: return false
    val n = name?.trim() ?: return false
    // A blank typed text never confirms, even when the name is blank too.
    return t.isNotEmpty() && t.equals(n, ignoreCase = true)
}

/** Liest Boards wie "3", "1, 2" oder "1-4"; liefert (Boards, null) oder (null, Fehlertext).
 *  Leere Eingabe ergibt (null, null). */
fun parseGroupBoards(text: String): Pair<List<Int>?, String?> {
    val t = text.trim()
    if (t.isEmpty()) return null to null
    val boards = ArrayList<Int>()
    // Whitespace, commas and semicolons all separate tokens. Empty tokens from leading separators
    // are skipped.
    for (token in t.split(Regex("[\\s,;]+")).filter { it.isNotEmpty() }) {
        val range = Regex("^(\\d+)-(\\d+)$").find(token)
        val nums: List<Int>? = if (range != null) {
            val lo = range.groupValues[1].toIntOrNull() ?: return null to "A board number is 1 to 999."
            val hi = range.groupValues[2].toIntOrNull() ?: return null to "A board number is 1 to 999."
            if (lo <= hi && (lo < 1 || hi > 999)) return null to "A board number is 1 to 999."
            (lo..hi).toList()
        } else if (token.all { it.isDigit() }) {
            listOf(token.toIntOrNull() ?: return null to "A board number is 1 to 999.")
        } else {
            null
        }
        // A reversed range such as "4-1" yields an empty list and is refused here.
        if (nums.isNullOrEmpty()) return null to "Boards: numbers like 3 or 1, 2."
        for (n in nums) {
            // The range applies to every number, including those expanded from a range, so "0-2"
            // is refused.
            if (n !in 1..999) return null to "A board number is 1 to 999."
            // Duplicates are dropped and first-seen order is kept: "3, 1-3" gives [3, 1, 2].
            if (n !in boards) boards.add(n)
        }
    }
    // The limit is checked after duplicates are removed, so "1-4, 2" counts as 4 boards.
    if (boards.size > 16) return null to "Up to 16 boards per group."
    return boards to null
}

/** Prüft die Gruppen-Eingaben und übernimmt nur geänderte Felder in den Body. */
fun groupEdit(
    boardText: String, boardWas: Int?,
    legsText: String, legsWas: Int?,
    advanceText: String, advanceWas: Int?,
    groupSize: Int, formatLocked: Boolean,
    setsText: String? = null, setsWas: Int? = null,
): GroupEdit {
    // (gültig, Wert): leer ist gültig ohne Wert, keine Zahl ist ungültig
    fun parse(s: String): Pair<Boolean, Int?> {
        val t = s.trim()
        if (t.isEmpty()) return true to null
        val n = t.toIntOrNull() ?: return false to null
        return true to n
    }

    val body = LinkedHashMap<String, Int?>()
    val (boardOk, board) = parse(boardText)
    // Each field is validated before any later one. Any refusal returns before the body is used,
    // so a partial body is never sent.
    if (!boardOk || (board != null && board !in 1..999)) return GroupEdit.Refused("A board number is 1 to 999.")
    // An empty field that had a value puts null into the body, so clearing is sent as a change.
    // Unchanged fields are left out.
    if (board != boardWas) body["boardNumber"] = board
    val (legsOk, legs) = parse(legsText)
    if (!legsOk || (legs != null && legs !in 1..25)) return GroupEdit.Refused("First to 1 to 25 legs.")
    if (legs != legsWas) body["legsToWin"] = legs
    // A null setsText means sets are not edited, and setsToWin never enters the body.
    if (setsText != null) {
        val (setsOk, sets) = parse(setsText)
        if (!setsOk || (sets != null && sets !in 1..13)) return GroupEdit.Refused("First to 1 to 13 sets.")
        if (sets != setsWas) body["setsToWin"] = sets
    }
    val (advanceOk, advance) = parse(advanceText)
    if (!advanceOk || (advance != null && advance !in 1..8)) return GroupEdit.Refused("1 to 8 players go through.")
    // A groupSize of 0 skips this check. An advance equal to the group size is allowed.
    if (advance != null && groupSize > 0 && advance > groupSize) {
        return GroupEdit.Refused("Only $groupSize play in this group.")
    }
    if (advance != advanceWas) body["advancePerGroup"] = advance
    // An edit that changes no field is refused rather than sent empty.
    if (body.isEmpty()) return GroupEdit.Refused("Nothing changed.")
    return GroupEdit.Body(body)
}

const val LL_FORMAT_MAX_LEGS: Int = 15

const val LL_PLAYER_BUSY: String = "player_busy_in_event"

const val LUCKY_LOSER_STAGE_KEY: String = "luckyLoserProvenance"
const val LUCKY_LOSER_STAGE_MARK: String = "w12_ll1"

/** Nur eine exakte Gleichheit mit der Marke zählt. */
fun isLuckyLoserStage(configMark: String?): Boolean = configMark == "w12_ll1"

/** Formate, bei denen es keinen Lucky Loser gibt. */
val NO_LUCKY_LOSER_FORMATS: Set<String> = setOf("round_robin", "double_elimination")

/**
 * Unknown statuses are shown as they are, and null shows as empty text.
 */
fun luckyLoserStatusLabel(status: String?): String = when (status) {
    "registered" -> "in"
    "cancelled" -> "withdrew"
    "declined" -> "declined"
    "invited" -> "waiting"
    else -> status ?: ""
}

fun luckyLoserStatusTone(status: String?): ChipTone = when (status) {
    "registered" -> ChipTone.GREEN
    "invited" -> ChipTone.AMBER
    else -> ChipTone.TEXT3
}

fun luckyLoserPhase(enabled: Boolean, announced: Boolean, generated: Boolean): String =
    when {
        // Order matters: a generated bracket reads "running" even when disabled. Enabled but not
        // announced yields "announced", and announced yields "signup".
        generated -> "running"
        !enabled -> "off"
        announced -> "signup"
        else -> "announced"
    }

/** K.o.-Größe (nächste Zweierpotenz) und Zahl der Freilose für eine Teilnehmerzahl. */
fun luckyLoserBracketShape(registered: Int): Pair<Int, Int> {
    // Fewer than two players cannot form a bracket, so the result is (0, 0).
    if (registered < 2) return 0 to 0
    var bracket = 1
    // This doubles up to the next power of two. 5 registered gives a bracket of 8 with 3 byes, and
    // 8 gives 8 with none.
    while (bracket < registered) bracket *= 2
    return bracket to (bracket - registered)
}

fun luckyLoserStartHint(registered: Int, minPlayers: Int): String {
    if (registered < minPlayers)
        return "${minPlayers - registered} more needed — a bracket under $minPlayers is one match, not a second chance."
    // For 5 registered this yields "A bracket of 8, 3 going through without playing."
    val (kind, byes) = luckyLoserBracketShape(registered)
    val tail = if (byes > 0) ", $byes going through without playing" else ""
    return "A bracket of $kind" + tail + "."
}

/** Eine bestehende Stage zeigt den Tab immer; sonst nur bei passendem Format und Stand. */
fun luckyLoserShowsTab(
    runs: Boolean, live: Boolean, groupsPlayed: Boolean,
    enabled: Boolean, announced: Boolean, stageExists: Boolean,
    format: String? = null,
): Boolean = stageExists || ((format == null || format !in NO_LUCKY_LOSER_FORMATS)
        && ((enabled && announced) || (runs && live && (groupsPlayed || enabled))))

/** Spieler, die weder angemeldet noch eingeladen sind; Ausgeschiedene zuerst, dann nach Name. */
fun luckyLoserAvailable(
    roster: List<Pair<String, String>>,
    poolStatus: Map<String, String>,
    eliminated: Set<String>,
): List<LuckyLoserAvailable> = roster
    .filter { (id, _) -> id !in poolStatus || poolStatus[id] !in setOf("registered", "invited") }
    .map { (id, name) ->
        val status = when (poolStatus[id]) {
            "declined" -> "said no"
            "cancelled" -> "taken out"
            else -> null
        }
        val out = id in eliminated
        // A declined or cancelled label replaces the elimination text, but the out flag still
        // decides sorting.
        LuckyLoserAvailable(id, name, out, status ?: (if (out) "out of the groups" else "still playing"))
    }
    .sortedWith(compareBy({ !it.knockedOut }, { it.name.lowercase() }))

/** Der erste Lucky Loser hat den einfachen Pfad, weitere tragen ihre Nummer. */
fun luckyLoserPath(eventId: String, no: Int, action: String): String =
    if (no <= 1) "/tournaments/$eventId/lucky-loser/$action"
    else "/tournaments/$eventId/lucky-losers/$no/$action"

/** Phase vom Server, sonst aus den Flags abgeleitet; "finished" zählt dabei als "running". */
fun luckyLoserPhaseOf(serverPhase: String?, enabled: Boolean, announced: Boolean, generated: Boolean): String =
    when (serverPhase) {
        "announced" -> "announced"
        "signup" -> "signup"
        "running", "finished" -> "running"
        else -> luckyLoserPhase(enabled, announced, generated)
    }

fun luckyLoserPillLabel(no: Int, phase: String?, mine: Boolean): String {
    // Your own entry wins over "Live". Once finished, the text falls through to "Done".
    val when_ = if (mine && phase != "finished") "You're in" else when {
        phase == "running" -> "Live"
        phase == "finished" -> "Done"
        else -> null
    }
    return "Lucky loser $no" + if (when_ == null) "" else " · $when_"
}

/** Nummer der ersten nicht beendeten Linie, in der der Spieler angemeldet ist. */
fun luckyLoserMineNo(
    entries: List<Triple<Int, String, List<Pair<String, String>>>>,
    viewerPid: String?,
): Int? {
    if (viewerPid == null) return null
    // If the viewer is in several lines, the first one in list order wins.
    return entries.firstOrNull { (_, phase, players) ->
        phase != "finished" && players.any { (id, status) -> id == viewerPid && status == "registered" }
    }?.first
}

/** Ablehnungscode → Satz für den Benutzer; unbekannte Codes bekommen den Fallback. */
fun luckyLoserRefusalText(code: String?, fallback: String): String = when (code) {
    "lucky_loser_not_registered" -> "Only players in the lucky loser can be marked as paid."
    "lucky_loser_no_free_slot" -> "No free place in the bracket any more."
    "lucky_loser_remove_bye" -> "This player is on a bye — they can't be removed now."
    "not_eligible" -> "Only players who are out can join the lucky loser bracket."
    "player_busy_in_event" -> "This player is still playing in another match tonight."
    "lucky_loser_formats_invalid" -> "This format can't be used here."
    "lucky_loser_add_invalid" -> "Pick a player, or enter a first and a last name."
    "lucky_loser_too_few", "lucky_loser_insufficient_players" -> "Not enough players in yet."
    "lucky_loser_tournament_not_running" -> "Lucky loser is turned on while the event is running."
    "lucky_loser_advance_not_in_event" -> "Only players of this event can sign up in advance."
    "lucky_loser_not_found" -> "This lucky loser is gone — refresh the event."
    "lucky_loser_window_closed" -> "It's too late for lucky loser — the bracket has moved past its first round."
    "lucky_loser_already_in" -> "This player is already in this lucky loser."
    "lucky_loser_disabled" -> "Lucky loser is off."
    "lucky_loser_fee_invalid" -> "Enter the entry fee as a number, for example 10 or 12.50."
    "lucky_loser_bracket_generated" -> "This lucky-loser bracket is already drawn."
    "lucky_loser_limit" -> "That's the most lucky losers one event can have."
    "lucky_loser_round_started" -> "This round has already started — its format can't change."
    "lucky_loser_first_round_over" -> "The first round is over — nobody can be added any more."
    "lucky_loser_player_played" -> "This player has already played here — they can't be removed."
    else -> fallback
}

/** Eingabe in Cent; Komma gilt als Punkt. null bei leerer Eingabe, -1 bei ungültiger. */
fun luckyLoserFeeInput(raw: String): Int? {
    val s = raw.trim().replace(',', '.')
    if (s.isEmpty()) return null
    // -1 marks invalid input so it differs from null (empty); "1,5" becomes "1.5" and then 150.
    if (!Regex("^\\d{1,7}(\\.\\d{1,2})?$").matches(s)) return -1
    // The regex caps the amount at 7 integer digits and 2 decimals, so at most 999999999 cents,
    // which still fits an Int. Rounding instead of truncating absorbs binary error in the product,
    // which may land just below the exact cent.
    return (s.toDouble() * 100).roundToInt()
}

/** Cent zurück in den Eingabetext; ganze Beträge ohne Nachkommastellen. */
fun luckyLoserFeeInputValue(minor: Int?): String = when {
    minor == null -> ""
    // Whole amounts drop the decimals: 1200 gives "12". Otherwise the cents are padded: 1205 gives
    // "12.05".
    minor % 100 == 0 -> (minor / 100).toString()
    else -> "${minor / 100}." + (minor % 100).toString().padStart(2, '0')
}

/** "offer" ohne eigenen Status, "signed" bei bestätigter Vorab-Anmeldung, sonst null. */
fun luckyLoserAdvanceState(
    signup: Boolean, myPid: String?, eliminated: Boolean, myStatus: String?,
    myAdvance: Boolean, myStillPlaying: Boolean?,
): String? {
    if (!signup || myPid == null || eliminated) return null
    // Having no status in the pool is what makes the offer available.
    if (myStatus == null) return "offer"
    // A null myStillPlaying does not block "signed"; only an explicit false does.
    if (myStatus == "registered" && myAdvance && myStillPlaying != false) return "signed"
    return null
}

/** Nur bei diesem einen Grund wird nachgefragt; jeder andere Code ergibt null. */
fun luckyLoserBusyQuestion(code: String?, playerName: String?, eventName: String?): String? {
    if (code != "player_busy_in_event") return null
    // Blank names fall back to generic wording, as does the event name below.
    val who = playerName?.trim()?.takeIf { it.isNotEmpty() } ?: "This player"
    val where = eventName?.trim()?.takeIf { it.isNotEmpty() } ?: "another event"
    return "$who is still playing in $where. Add anyway?"
}

/** Das Format einer einzelnen Lucky-Loser-Runde als Text. */
fun llRoundFormatText(legsToWin: Int, setsToWin: Int): String =
    raceLabel(legsToWin, setsToWin) ?: "First to $legsToWin"

/** Default-Text mit dem Wert des gewählten Anker-Formats. */
fun llDefaultText(from: String?, legsToWin: Int, setsToWin: Int): String {
    val src = when (from) { "groups" -> "the group stage format"; "first_round" -> "the first playoff round"; else -> "the event format" }
    return "Default: $src (${llRoundFormatText(legsToWin, setsToWin)})"
}

fun llLegsStep(current: Int, delta: Int): Int? {
    val n = current + delta
    // Steps that would leave 1..LL_FORMAT_MAX_LEGS give null instead of a clamped value.
    return if (n in 1..LL_FORMAT_MAX_LEGS) n else null
}

fun llRoundNote(r: LlRoundFormat, bracketGenerated: Boolean): String? = when {
    // Locked takes precedence over every other note.
    r.locked -> "Every match has started"
    bracketGenerated -> "Applies to matches not started yet"
    r.custom -> "Set by you"
    else -> null
}

/** Ein noch nicht entschiedenes Match, in dem der Spieler steht. */
fun llMineInMatch(viewerPid: String?, p1: String?, p2: String?, winnerId: String?): Boolean =
    viewerPid != null && winnerId == null && (viewerPid == p1 || viewerPid == p2)

/** A group match is still open until it is completed, forfeited or cancelled. */
fun groupMatchStillOpen(status: String): Boolean =
    status != "completed" && status != "forfeited" && status != "cancelled"

/** Fertig, wenn es Gruppen gibt, jede Gruppe Spiele hat und keines mehr offen ist. */
fun groupStageFinished(statusesByGroup: List<List<String>>): Boolean =
    statusesByGroup.isNotEmpty() && statusesByGroup.all { matches -> matches.isNotEmpty() && matches.none { groupMatchStillOpen(it) } }

/** Häufigster positiver Wert; bei Gleichstand der zuerst gefundene. */
fun mostCommonPositive(values: List<Int>): Int? =
    values.filter { it > 0 }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

/**
 * A bracket that is already drawn cannot be started again, whatever the count.
 */
fun luckyLoserCanStart(registered: Int, minPlayers: Int, bracketGenerated: Boolean): Boolean =
    !bracketGenerated && registered >= minPlayers
