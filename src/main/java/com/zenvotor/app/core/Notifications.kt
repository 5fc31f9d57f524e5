package com.zenvotor.app.core

import kotlin.math.floor

/*
 * In-app notification logic:
 *   notificationLabel(eventType, zone, get)      → the row title + sub-line
 *   notificationWhen(iso) / notificationAgo(iso) → date stamps ("7 Nov, 19:45", "12 min")
 *   notificationIcon(eventType)                  → which row icon to draw
 *   notificationToday(iso)                       → whether a stamp falls on today
 *   notificationDoor(eventType, get, deepLink)   → where the tap goes
 *
 * `get` is a `(String) -> Any?` payload reader, so callers adapt their own shapes without
 * forcing a common data class.
 */

// ── deep-link doors ────────────────────────────────────────────────────────────────

private val UUID_RX = "[0-9a-fA-F-]{36}"

/**
 * Routes a tapped notification: club deep-link paths first, then the payload's IDs,
 * with event-type defaults.
 */
fun notificationDoor(eventType: String, get: (String) -> Any?, deepLink: String?): NotificationDoor {
    // The query is cut off first, so "/clubs/<id>?tab=x" still matches the anchored patterns
    // below.
    val path = deepLink?.substringBefore('?')
    // UUID_RX accepts any 36 hex digits and hyphens without checking where the hyphens fall. A
    // path that matches no club pattern falls through to the payload IDs. It is looked at again
    // only for "/tournaments/<id>" in the fallback branch.
    if (path != null) {
        // Two path forms are accepted for the same club screens.
        Regex("^/(clubs/fixtures|club-fixtures)/($UUID_RX)$").find(path)?.let {
            // Group 1 is the prefix alternation, so the UUID is group 2 here, unlike the
            // single-group patterns below.
            return NotificationDoor.Fixture(it.groupValues[2])
        }
        Regex("^/(clubs/competitions|club-tournaments)/($UUID_RX)$").find(path)?.let {
            return NotificationDoor.Cup(it.groupValues[2])
        }
        Regex("^/clubs/talks/($UUID_RX)$").find(path)?.let {
            return NotificationDoor.Talks(it.groupValues[1])
        }
        Regex("^/clubs/($UUID_RX)$").find(path)?.let {
            return NotificationDoor.Club(it.groupValues[1])
        }
    }
    // This is read up front but used only for the like, comment and repost doors.
    val traceId = payloadText(get, "traceId")
    val planSeen = eventType == "assistant_in_app" && payloadText(get, "kind") == "night_card"
    // A night card without a tournamentId does not stop here; with no other kind matching, it ends
    // at the Assistant default below. Any other row with a tournamentId passes on.
    payloadText(get, "tournamentId")?.let { if (planSeen) return NotificationDoor.NightCard(it) }
    if (eventType == "assistant_in_app" && payloadText(get, "kind") == "name_nudge") return NotificationDoor.Home
    if (eventType == "assistant_in_app" && payloadText(get, "kind") == "confirm_email") return NotificationDoor.ConfirmEmail
    if (eventType == "assistant_in_app" && payloadText(get, "kind") == "add_request") return NotificationDoor.AddRequests
    // These assistant rows open the event they are about.
    if (eventType == "assistant_in_app" &&
        (payloadText(get, "kind") == "night_recap" ||
            payloadText(get, "kind") == "player_replacement_in" ||
            payloadText(get, "kind") == "player_replacement_out")
    ) {
        // Without a tournamentId these kinds fall through to the plain Assistant door.
        payloadText(get, "tournamentId")?.let { return NotificationDoor.Event(it) }
    }
    // Reached only when no club path and no assistant kind above chose a door.
    return when (eventType) {
        "follow_received" -> payloadText(get, "actorUserId")?.let { NotificationDoor.Player(it) }
            ?: NotificationDoor.None
        "verification_approved", "verification_rejected", "verification_requested" -> {
            // With no organizationId, every verification type opens nothing. The name defaults to
            // "Brand".
            payloadText(get, "organizationId")?.let {
                // A verification request opens the brand's applicants; the others open the brand.
                if (eventType == "verification_requested")
                    NotificationDoor.BrandVerifications(it, payloadText(get, "organizationName") ?: "Brand")
                else NotificationDoor.Brand(it, payloadText(get, "organizationName") ?: "Brand")
            } ?: NotificationDoor.None
        }
        "reputation_warning" -> NotificationDoor.MyAccount
        "new_sign_in" -> NotificationDoor.Devices
        "assistant_in_app" -> if (payloadText(get, "kind") == "profile_now_public") NotificationDoor.MyProfile else NotificationDoor.Assistant
        "like_received", "comment_reply_received", "comment_received", "repost_received" ->
            traceId?.let { NotificationDoor.Trace(it, eventType.startsWith("comment_")) }
                ?: NotificationDoor.None
        "achievement_unlocked" -> NotificationDoor.Achievements
        "what_changed_ready" -> NotificationDoor.Stats
        else -> {
            // event + match + offline → offline match; event + match → that match;
            // event alone → event; else the tournament path, the season or the club; else none.
            val tid = payloadText(get, "tournamentId")
            val mid = payloadText(get, "matchId")
            when {
                // payloadText trims, so " offline " still counts. The offline door needs both IDs.
                tid != null && mid != null && payloadText(get, "tournamentMode") == "offline" ->
                    NotificationDoor.OfflineMatch(tid, mid)
                tid != null && mid != null -> NotificationDoor.Match(tid, mid)
                tid != null -> NotificationDoor.Event(tid)
                // A deep link that is not a tournament path still falls back to the season, then
                // the club.
                path != null ->
                    Regex("^/tournaments/($UUID_RX)$").find(path)
                        ?.let { NotificationDoor.Event(it.groupValues[1]) }
                        ?: payloadText(get, "seasonId")?.let { NotificationDoor.Season(it) }
                        ?: payloadText(get, "clubId")?.let { NotificationDoor.Club(it) }
                        ?: NotificationDoor.None
                else -> payloadText(get, "seasonId")?.let { NotificationDoor.Season(it) }
                    ?: payloadText(get, "clubId")?.let { NotificationDoor.Club(it) }
                    ?: NotificationDoor.None
            }
        }
    }
}

// ── the icon ───────────────────────────────────────────────────────────────────────

/** Which row icon art to draw. */
fun notificationIcon(eventType: String): String = when {
    // The first match wins, so the order decides mixed types. An "_operator_pin" type gets the
    // key, and a type containing both "board" and "schedule" draws the board.
    eventType == "new_sign_in" -> "lock"
    eventType.contains("operator_pin") || eventType.contains("private_access") -> "key"
    eventType == "like_received" -> "heart"
    eventType.startsWith("comment_") -> "comment"
    eventType == "repost_received" -> "repost"
    eventType == "follow_received" -> "person"
    eventType == "achievement_unlocked" -> "trophy"
    eventType == "what_changed_ready" -> "signal"
    eventType.startsWith("pair_") || eventType.startsWith("club_") -> "people"
    eventType.startsWith("match_") || eventType.contains("board") ||
        eventType == "your_turn_soon" || eventType == "leg_finished" ||
        eventType == "online_match_ready" ||
        eventType.startsWith("favorite_player") -> "board"
    // Any type mentioning registration, such as "season_registration_confirmed", lands here unless
    // an earlier test took it.
    eventType.contains("registration") || eventType.contains("announced") ||
        eventType.contains("schedule") -> "calendar"
    else -> "bell"
}

/** True when the stamp falls on the same calendar day as [nowMs] in [zone]. */
fun notificationToday(iso: String?, nowMs: Long, zone: CoreZone): Boolean =
    parseInstant(iso)?.let { t -> coreDate(t, zone) == coreDate(nowMs, zone) } ?: false

/**
 * The row stamp: "now" / "12 min" / "3 h" today; "Yesterday"; weekday names
 * within a week; "d MMM" after.
 */
fun notificationAgo(iso: String?, nowMs: Long, zone: CoreZone): String? {
    // No stamp, or an unreadable one, gives no row stamp at all.
    val t = parseInstant(iso) ?: return null
    val diff = nowMs - t
    val dTime = coreDate(t, zone)
    val nowLocal = coreAt(nowMs, zone).toLocalDate()
    val sameDay = dTime == nowLocal
    return when {
        // A stamp later today gives a negative diff, so it also reads "now".
        sameDay && diff < 60_000L -> "now"
        // Likewise 119,999 ms reads "1 min".
        sameDay && diff < 3_600_000L -> "${diff / 60_000L} min"
        // Integer division floors, so 3 h 59 min reads "3 h".
        sameDay -> "${diff / 3_600_000L} h"
        // This compares calendar days, not 24-hour spans. A stamp at 23:50 seen at 00:05 reads
        // "Yesterday", though it is only 15 minutes old.
        dTime == nowLocal.minusDays(1) -> "Yesterday"
        // Two to six days back show the weekday. Exactly seven days back fails isAfter and shows
        // "d MMM".
        dTime.isAfter(nowLocal.minusDays(7)) -> dowShort(dTime.dayOfWeek)
        else -> fmtDate(dTime, "d MMM")
    }
}

/** Counts the items with both flags set, and the items with the first flag set. */
fun emailOnCount(items: List<Pair<Boolean, Boolean>>): Pair<Int, Int> {
    // Items with both flags are a subset of those with the first, so the first count never exceeds
    // the second. An empty list gives (0, 0).
    val unseen = items.count { (d, s) -> d && s }
    return unseen to items.count { (d, _) -> d }
}

/** The long stamp: "7 Nov, 19:45"; null when blank or unreadable. */
fun notificationWhen(iso: String?, zone: CoreZone): String? {
    // Blank input returns null before parsing. Any exception from parsing or formatting also
    // returns null instead of reaching the row.
    val t = iso?.takeIf { it.isNotBlank() } ?: return null
    return try {
        fmtDate(coreAt(parseIsoInstantMs(t), zone), "d MMM, HH:mm")
    } catch (e: Exception) {
        null
    }
}

private fun parseInstant(iso: String?): Long? = parseIsoInstantMsOrNull(iso)

/** The notification id carried by a `/notifications?id=…` push link. */
fun pushNotificationId(url: String): String? {
    // The path must be exactly "/notifications"; "/notifications/" or any other path gives null.
    if (url.substringBefore('?') != "/notifications") return null
    // The id is 8 to 64 letters, digits or hyphens right after "?" or "&". The first match wins,
    // so "&xid=" is skipped. An id under 8 characters gives null, and a longer one yields its
    // first 64 characters.
    return Regex("[?&]id=([0-9a-zA-Z-]{8,64})").find(url)?.groupValues?.get(1)
}

/** The operator board-PIN notice for a started league; null without a PIN. */
fun boardPinNotice(eventType: String, get: (String) -> Any?): BoardPinNotice? {
    // Only these two event types carry a PIN notice; every other type returns null.
    val season = eventType == "season_started_operator_pin"
    if (!season && eventType != "offline_league_started_operator_pin") return null
    // The PIN goes through payloadText, so a numeric 1234.0 reads "1234". Without a PIN there is
    // no notice, even for the right event type.
    val pin = payloadText(get, "operatorPin") ?: return null
    // Names are taken untrimmed. Either type falls back to "Tournament".
    val title = (if (season) firstString(get, "seasonName") else firstString(get, "tournamentName"))
        ?: "Tournament"
    return BoardPinNotice(title, pin, boardText(get))
}

/** The board-call notice: your turn on a board, or a changed up-next board. */
fun boardCallNotice(eventType: String, get: (String) -> Any?): BoardCallNotice? {
    val kind = payloadText(get, "kind")
    val versus = payloadText(get, "opponentName")?.let { "vs $it" }
    // Golden-leg calls have their own row label and never become a board-call notice.
    if (eventType == "your_turn_soon" && kind == "golden_leg_call") return null
    return when {
        eventType == "your_turn_soon" -> {
            // A turn call with neither board number has no notice.
            val board = boardText(get) ?: return null
            BoardCallNotice(
                if (kind == "board_call") "Let's play" else "You're up next",
                board, versus, payloadText(get, "stageLabel"),
            )
        }
        // Other reassignments, such as the season shape, produce no notice.
        eventType == "match_board_reassigned_before_start" && kind == "up_next_board_changed" ->
            BoardCallNotice(
                "Board changed",
                boardText(get)?.let { "Now $it" } ?: "No board yet",
                versus, payloadText(get, "stageLabel"),
            )
        else -> null
    }
}

// ── row labels ─────────────────────────────────────────────────────────────────────

private fun firstString(get: (String) -> Any?, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { (get(it) as? String)?.takeIf(String::isNotEmpty) }

/**
 * boardNumber wins over expectedBoardNumber. A number 3 reads "Board 3".
 */
private fun boardText(get: (String) -> Any?): String? =
    payloadText(get, "boardNumber")?.let { "Board $it" }
        ?: payloadText(get, "expectedBoardNumber")?.let { "Board $it" }

/** A string payload value, untrimmed; blank reads as absent. */
private fun nonBlank(get: (String) -> Any?, key: String): String? =
    (get(key) as? String)?.takeUnless { it.isBlank() }

/** Title + the context line the row shows under it. */
data class NotificationLabel(val title: String, val body: String)

/** Title + the context line the row shows under it. */
fun notificationLabel(eventType: String, zone: CoreZone = CoreZone.system(), get: (String) -> Any?): NotificationLabel {
    // Unlike payloadText, firstString ignores numbers and keeps surrounding whitespace and the
    // text "null" as present.
    val tname = firstString(get, "tournamentName")
    val sname = firstString(get, "seasonName")
    val fallbackTournament = tname ?: "Tournament"
    return when (eventType) {
        // ── score & board ─────────────────────────────────────────────────────────
        "your_turn_soon" -> when {
            // This check comes first, so a golden-leg row never takes the call-row shape below,
            // whatever else its payload holds.
            payloadText(get, "kind") == "golden_leg_call" -> NotificationLabel(
                nonBlank(get, "title") ?: "Golden leg",
                nonBlank(get, "body") ?: fallbackTournament,
            )
            get("opponentName") != null || // the CALL row: board · opponent · stage
                get("stageLabel") != null ->
                NotificationLabel(
                    if (payloadText(get, "kind") == "board_call") "Let's play"
                    else "You're up next",
                    listOfNotNull(boardText(get), payloadText(get, "opponentName")?.let { "vs $it" }, payloadText(get, "stageLabel"))
                        .joinToString(" · ").ifEmpty { fallbackTournament },
                )
            else -> NotificationLabel(
                nonBlank(get, "title") ?: "You're up next",
                nonBlank(get, "body") ?: fallbackTournament,
            )
        }
        "match_ready_on_board" -> NotificationLabel(
            "Your board is ready",
            listOfNotNull(boardText(get), payloadText(get, "opponentName"))
                .joinToString(" · ").ifEmpty { tname ?: "Go to your board" },
        )
        "match_starting_soon" -> NotificationLabel(
            "Your match starts soon",
            listOfNotNull(boardText(get), payloadText(get, "opponentName"), payloadText(get, "stageName"))
                .joinToString(" · ").ifEmpty { fallbackTournament },
        )
        "match_finished" -> NotificationLabel(
            nonBlank(get, "title") ?: "Your match finished",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        "match_opening_cancelled_before_start" -> NotificationLabel(
            "Your match was called off", tname ?: "Wait for a new board",
        )
        "online_match_ready" -> NotificationLabel(
            "Confirm you are at the board",
            payloadText(get, "opponentName") ?: tname ?: "Your match",
        )
        "match_assigned" -> // season rows use the payload's own title and body
            if (get("seasonId") is String) NotificationLabel(
                (get("title") as? String) ?: "Your match is ready",
                (get("body") as? String) ?: (sname ?: "Season"),
            )
            else NotificationLabel(
                "You are drawn against an opponent",
                listOfNotNull(payloadText(get, "opponentName"), payloadText(get, "stageName")).joinToString(" · ")
                    .ifEmpty { tname ?: sname ?: "Tournament" },
            )
        "match_board_reassigned_before_start" -> when {
            // two shapes on one event type: an up-next board change …
            payloadText(get, "kind") == "up_next_board_changed" -> NotificationLabel(
                "Board changed",
                listOfNotNull(boardText(get)?.let { "Now $it" } ?: "No board yet", payloadText(get, "opponentName")?.let { "vs $it" })
                    .joinToString(" · "),
            )
            // … or a season match, with the payload's own title and body.
            get("seasonId") is String -> NotificationLabel(
                (get("title") as? String) ?: "Match board updated",
                (get("body") as? String) ?: (sname ?: "Season"),
            )
            else -> NotificationLabel(
                "Your board changed",
                listOfNotNull(boardText(get), tname ?: sname).joinToString(" · ").ifEmpty { "Check where you play" },
            )
        }
        "offline_league_started_operator_pin" -> NotificationLabel(
            "The tournament has started",
            listOfNotNull(tname ?: "Tournament",
                payloadText(get, "operatorPin")?.let { "Board PIN $it" },
                if (payloadText(get, "operatorPin") != null) "On the tablet: bullring.example → Board PIN" else null)
                .joinToString(" · "),
        )
        "season_started_operator_pin" -> NotificationLabel(
            "The tournament has started",
            listOfNotNull(sname ?: "Tournament",
                payloadText(get, "operatorPin")?.let { "Board PIN $it" })
                .joinToString(" · "),
        )
        "favorite_player_playing" -> NotificationLabel(
            nonBlank(get, "title") ?: "A favourite player is playing",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        "favorite_player_match_finished" -> NotificationLabel(
            nonBlank(get, "title") ?: "A favourite player's match finished",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        // ── pairs ─────────────────────────────────────────────────────────────────
        "pair_invite_received" -> NotificationLabel(
            (nonBlank(get, "fromName")?.let { "$it asks you to pair" }) ?: "Someone asks you to pair",
            fallbackTournament,
        )
        "pair_invite_accepted" -> NotificationLabel(
            (nonBlank(get, "fromName")?.let { "$it accepted — you're a pair" }) ?: "You're a pair",
            fallbackTournament,
        )
        "pair_invite_declined" -> NotificationLabel(
            (nonBlank(get, "fromName")?.let { "$it declined your pair request" }) ?: "Your pair request was declined",
            fallbackTournament,
        )
        "pair_broken" -> NotificationLabel(
            (nonBlank(get, "fromName")?.let { "$it broke your pair" }) ?: "Your pair was broken",
            fallbackTournament,
        )
        "pair_set_by_organizer" -> NotificationLabel("The organizer changed your pair", fallbackTournament)
        "pair_partner_tonight" -> NotificationLabel(
            "Your partner tonight: ${(get("partnerName") as? String) ?: "see the event"}",
            fallbackTournament,
        )
        // ── registration & waitlist ───────────────────────────────────────────────
        "registration_confirmed" -> NotificationLabel("You're registered", fallbackTournament)
        "registration_cancelled" -> NotificationLabel("Your registration was cancelled", fallbackTournament)
        "registration_closing_soon" -> NotificationLabel(
            nonBlank(get, "title") ?: "Entries close soon",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        "registration_waitlist_promoted" -> NotificationLabel(
            "A seat opened up — you are in", tname ?: sname ?: "Tournament"
        )
        "registration_opened" -> NotificationLabel(
            "Registration opened", sname ?: tname ?: "New tournament"
        )
        "registration_waitlist_confirmation_lapsed" ->
            NotificationLabel("Your seat is still waiting for confirmation", fallbackTournament)
        // seasons
        "season_registration_cancelled" -> NotificationLabel(
            "Your registration was cancelled", sname ?: tname ?: "Tournament"
        )
        "season_registration_confirmed" -> NotificationLabel("You're registered", sname ?: "Tournament")
        "season_registration_waitlist_promoted" -> NotificationLabel(
            "A seat opened up — you are in", sname ?: tname ?: "Tournament"
        )
        "season_schedule_edited" -> NotificationLabel("The schedule changed", sname ?: tname ?: "Tournament")
        "season_lucky_loser_invitation" -> NotificationLabel(
            "Lucky Loser invitation",
            sname?.let { "You've been invited to the Lucky Loser consolation bracket in $it." }
                ?: "You've been invited to the Lucky Loser consolation bracket.",
        )
        "tournament_attendance_check_in" -> NotificationLabel("Check in for tonight", fallbackTournament)
        "tournament_private_access_granted" ->
            NotificationLabel("You were let into a private event", fallbackTournament)
        "event_player_late" -> NotificationLabel(
            nonBlank(get, "title")
                ?: (if (payload(get, "cantCome") as? Boolean == true)
                    "⏱ ${nonBlank(get, "playerName") ?: "A player"} can't come"
                else "⏱ ${nonBlank(get, "playerName") ?: "A player"} is running late"),
            nonBlank(get, "body") ?: fallbackTournament,
        )
        "tournament_updated" -> NotificationLabel(
            nonBlank(get, "title") ?: "An event you entered changed",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        "public_online_single_replacement_offer" ->
            NotificationLabel("A place came free — take it?", fallbackTournament)
        "tournament_announced" -> NotificationLabel(
            "New event announced",
            listOfNotNull(fallbackTournament, notificationWhen(payloadText(get, "scheduledStartAt"), zone), payloadText(get, "venueLine"))
                .joinToString(" · "),
        )
        "tournament_lucky_loser_announced" -> NotificationLabel(
            "Lucky Loser is open",
            tname?.let { "You are out of the groups, but $it is running a Lucky Loser bracket. Sign up to play again tonight." }
                ?: "You are out of the groups, but a Lucky Loser bracket is running. Sign up to play again tonight.",
        )
        "leg_finished" -> NotificationLabel(
            nonBlank(get, "title") ?: "A leg finished",
            nonBlank(get, "body") ?: fallbackTournament,
        )
        // ── moderation ────────────────────────────────────────────────────────────
        "reputation_warning" -> NotificationLabel(
            "A warning on your record",
            payloadText(get, "reason") ?: "Open to read it",
        )
        // ── verification ──────────────────────────────────────────────────────────
        "verification_requested" -> {
            // These are raw strings, untrimmed. When only one name is present, it is used alone.
            val first = payload(get, "applicantFirstName") as? String
            val last = payload(get, "applicantLastName") as? String
            NotificationLabel(
                (if (first != null && last != null) "$first $last" else first ?: last ?: "Someone") +
                    " applied for verification",
                firstString(get, "organizationName") ?: "Your brand",
            )
        }
        "verification_approved" -> NotificationLabel(
            "Verification approved", firstString(get, "organizationName") ?: "Brand",
        )
        "verification_rejected" -> {
            // The reason is trimmed and dropped when empty, so the line reads "Brand - reason" or
            // just the brand.
            val reason = (payload(get, "rejectReason") as? String)?.trim().orEmpty()
            NotificationLabel(
                if (payload(get, "revoked") as? Boolean == true) "Verification withdrawn"
                else "Verification not approved",
                listOf(firstString(get, "organizationName") ?: "Brand", reason)
                    .filter { it.isNotEmpty() }.joinToString(" - "),
            )
        }
        // ── AI assistant ──────────────────────────────────────────────────────────
        "assistant_in_app" -> NotificationLabel(
            nonBlank(get, "title") ?: "Bullring",
            payload(get, "body") as? String ?: "",
        )
        "what_changed_ready" -> NotificationLabel(
            nonBlank(get, "title") ?: "Something has changed in your game",
            payload(get, "body") as? String ?: "",
        )
        "new_sign_in" -> NotificationLabel(
            "New sign-in",
            // The full body first; else the device label.
            nonBlank(get, "body") ?: (nonBlank(get, "label") ?: "A new device"),
        )
        // ── clubs ─────────────────────────────────────────────────────────────────
        "club_application_received" -> NotificationLabel(
            "${payload(get, "applicant") as? String ?: "A player"} wants to join ${payload(get, "clubName") as? String ?: "your club"}",
            (payload(get, "body") as? String)?.takeIf { it.isNotEmpty() }
                ?: "Read the letter on the Members tab.",
        )
        "club_application_accepted" -> NotificationLabel(
            "You are in ${payload(get, "clubName") as? String ?: "the club"}",
            "Welcome to the club.",
        )
        "club_application_rejected" -> NotificationLabel(
            "${payload(get, "clubName") as? String ?: "The club"} declined your application",
            (payload(get, "body") as? String)?.takeIf { it.isNotEmpty() } ?: "You can apply again in a week.",
        )
        "club_invite_received" -> NotificationLabel(
            "${payload(get, "invitedBy") as? String ?: "Someone"} invited you to ${payload(get, "clubName") as? String ?: "a club"}",
            (payload(get, "body") as? String)?.takeIf { it.isNotEmpty() }
                ?: "This invitation is yours to accept or decline.",
        )
        "club_challenge_received" -> NotificationLabel(
            payload(get, "title") as? String
                ?: "${payload(get, "challengerName") as? String ?: "A club"} challenges your club",
            payload(get, "body") as? String ?: "Accept or decline on the fixture page.",
        )
        "club_tournament_invite_received", "club_tournament_rights_offered" -> NotificationLabel(
            payload(get, "title") as? String ?: "Club competition",
            payload(get, "body") as? String
                ?: (payload(get, "clubTournamentName") as? String ?: "Open the tournament"),
        )
        "club_fixture_rescheduled", "club_fixture_lineup_required", "club_fixture_cancelled",
        "club_fixture_starting", "club_fixture_result" -> {
            // Only present names are joined. Both give "Home vs Away", one gives that name alone,
            // and none gives "Club fixture".
            val fixture = listOfNotNull(
                payload(get, "homeClubName") as? String, payload(get, "awayClubName") as? String,
            ).joinToString(" vs ").ifEmpty { "Club fixture" }
            // A payload title replaces the built title for every fixture type.
            NotificationLabel(
                payload(get, "title") as? String ?: when (eventType) {
                    "club_fixture_rescheduled" -> "$fixture: new date or place"
                    "club_fixture_lineup_required" -> "Lineup needed: $fixture"
                    "club_fixture_cancelled" -> "$fixture: Friendly called off"
                    "club_fixture_starting" -> "$fixture starts soon"
                    else -> "$fixture: result"
                },
                payload(get, "body") as? String ?: "Open the fixture",
            )
        }
        else -> NotificationLabel(
            // An unknown type reads as words, never a raw key.
            eventType.replace('_', ' ').trim(),
            tname ?: sname ?: "Tournament",
        )
    }
}

/** A payload value as text: whole numbers without ".0", trimmed strings; empty or "null" is absent. */
private fun payloadText(get: (String) -> Any?, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key ->
        when (val value = get(key)) {
            // Keys are tried in order, and the first one giving text wins. Any type other than a
            // number or string counts as absent.
            null -> null
            is Number -> {
                val d = value.toDouble()
                // NaN and infinities read as absent. Whole values drop the fraction (3.0 gives
                // "3", while 2.5 stays "2.5"). A whole value beyond the Long range saturates, so
                // 1e20 reads "9223372036854775807".
                if (d.isNaN() || d.isInfinite()) null
                else if (d == floor(d)) d.toLong().toString() else d.toString()
            }
            is String -> value.trim().takeUnless { it.isEmpty() || it == "null" }
            else -> null
        }
    }

/**
 * This is the raw value: no trimming, and blank or "null" strings are kept, unlike payloadText.
 */
private fun payload(get: (String) -> Any?, key: String): Any? = get(key)
