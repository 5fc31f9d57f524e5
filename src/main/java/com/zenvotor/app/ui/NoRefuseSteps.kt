package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.core.guardRefusalText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/** True, wenn der Fehler-Body anbietet, das Turnier wieder zu eröffnen. */
fun Api.Res.Err.reopenable(): Boolean = body?.optBoolean("reopenable", false) == true

/**
 * Fragt, ob das geschlossene Turnier wieder eröffnet werden soll.
 * Klappt das Wiedereröffnen, läuft `retry`; sonst erklärt eine Meldung,
 * warum nicht.
 */
fun Context.reopenThenRetry(eventId: String, button: String,
                            retry: () -> Unit) {
    uiConfirmSheet("The event is closed",
        "Reopen the event to make this change? It runs again until you close it — " +
            "league points are counted again when it closes.",
        button, "Keep closed", false) {
        // retry runs only after the reopen succeeds.
        Api.tournamentReopen(this, eventId) { r ->
            if (r is Api.Res.Ok) retry()
            else {
                // Only event_cancelled gets its own text. Every other failure gets the generic
                // retry hint.
                val code = (r as? Api.Res.Err)?.body?.let { it.str("code") }
                windowSnack(
                    if (code == "event_cancelled")
                        "A cancelled event cannot be reopened."
                    else "Could not reopen the event — try again.", 0xFFF87171.toInt())
            }
        }
    }
}

/**
 * Bietet bei `player_in_bracket` oder `group_stage_closed` (wenn der Server
 * `withdrawable` meldet) an, den Spieler aus dem Turnier zurückzuziehen:
 * gespielte Ergebnisse bleiben, offene Matches werden Walkover.
 * Gibt true zurück, wenn dieser Pfad übernommen hat.
 */
fun Context.offerWithdrawFromEvent(
    eventId: String, pid: String, who: String,
    err: Api.Res.Err, onDone: () -> Unit,
): Boolean {
    val b = err.body ?: return false
    // A missing withdrawable flag counts as false, so this path does not take over.
    if (!b.optBoolean("withdrawable", false)) return false
    val code = b.str("code")
    if (code != "player_in_bracket" && code != "group_stage_closed") return false

    // A negative count from the server is clamped to 0, so it gets the "no matches left" text.
    val remaining = b.optInt("remainingMatches", 0).coerceAtLeast(0)
    val opener = if (code == "player_in_bracket")
        "$who is already in the bracket — the group can no longer change."
    else "The group stage is complete and the bracket is built — the table is final."
    val consequence = when {
        remaining == 1 -> "1 remaining match becomes a Walkover for the opponent. " +
            "Played results stay."
        remaining > 1 -> "$remaining remaining matches become Walkovers for the " +
            "opponents. Played results stay."
        else -> "No matches are left to play. Played results stay."
    }
    uiConfirmSheet("Withdraw $who from the event?", "$opener $consequence",
        "Withdraw from the event", "Keep") {
        Api.participantWithdraw(this, eventId, pid) { r ->
            if (r is Api.Res.Ok) {
                windowSnack("$who withdrawn from the event.")
                onDone()
            } else windowSnack((r as? Api.Res.Err)?.message
                ?: "Could not withdraw the player", 0xFFF87171.toInt())
        }
    }
    // Returns true once the sheet is shown, whether or not the user confirms. The caller must then
    // not show its own refusal.
    return true
}

/**
 * Meldet der Server `next = lucky_loser`, bietet dieser Pfad den Lucky loser
 * an: ohne bestehende Runde wird eine neue gestartet (mit Ankündigung), sonst
 * wird die Runde bei Bedarf geöffnet und der Spieler eingetragen.
 *
 * Gibt true zurück, wenn dieser Pfad übernommen hat. `onDone(added)` runs once the offer ends:
 * true when the player is in, false on "Not now" or a failed call, whose snack shows the reason.
 */
fun Context.offerLateToLuckyLoser(
    eventId: String, pid: String, who: String, err: Api.Res.Err,
    onDone: (Boolean) -> Unit,
): Boolean {
    val b = err.body ?: return false
    if (b.str("next") != "lucky_loser") return false
    // Nummer der bestehenden Lucky-loser-Runde, falls es eine gibt.
    val ln = if (b.isNull("luckyLoserNo")) null
        else b.optInt("luckyLoserNo", 0).takeIf { it > 0 }
    // The ready flag counts only when a round exists. A fresh round is never ready.
    val ready = ln != null && b.optBoolean("luckyLoserReady", false)
    // Round 1 and a fresh round both read "Lucky loser". For example, ln = 2 gives "Lucky loser
    // 2".
    val tag = if ((ln ?: 1) <= 1) "Lucky loser" else "Lucky loser $ln"
    val fresh = ln == null
    val msg = if (fresh) "The playoff has already started — $who can't join the " +
        "groups any more. A new Lucky loser starts sign-ups now; players knocked " +
        "out of the groups get an invitation too."
    else "The playoff has already started — $who can't join the groups any more, " +
        "but can play the Lucky loser."
    // The round number is passed in because a fresh round's number is known only after the start
    // call returns.
    fun addIn(n: Int) {
        Api.luckyLoserAdmin(this, eventId, "add", pid, n, true) { r ->
            if (r is Api.Res.Ok) {
                val nm = if (n <= 1) "Lucky loser" else "Lucky loser $n"
                windowSnack("$who — in $nm.")
                onDone(true)
            } else {
                windowSnack((r as? Api.Res.Err)?.message
                    ?: "Could not add to the Lucky loser", 0xFFF87171.toInt())
                onDone(false)
            }
        }
    }
    uiConfirmSheet(
        if (fresh) "Start a Lucky loser for $who?" else "Add $who to $tag?",
        msg, if (fresh) "Start Lucky loser" else "Add to Lucky loser", "Not now", false,
        { onDone(false) }) {
        when {
            // Noch keine Runde: eine neue starten und ankündigen, dann eintragen.
            fresh -> Api.call(this, "/tournaments/$eventId/lucky-losers", "POST",
                org.json.JSONObject().put("announce", true)) { r ->
                val n = (r as? Api.Res.Ok)?.json?.optInt("luckyLoserNo", 0)
                    ?.takeIf { it > 0 }
                // The player is added only if the start reply carries a positive luckyLoserNo. An
                // Ok without one shows the fallback start error.
                if (n != null) addIn(n)
                else {
                    windowSnack((r as? Api.Res.Err)?.message
                        ?: "Could not start the Lucky loser", 0xFFF87171.toInt())
                    onDone(false)
                }
            }
            // Runde da, aber noch nicht bereit: öffnen und ankündigen, dann eintragen.
            !ready -> Api.luckyLoserEnableAndAnnounce(this, eventId) { r ->
                if (r is Api.Res.Ok) addIn(ln!!)
                else {
                    windowSnack((r as? Api.Res.Err)?.message
                        ?: "Could not open the Lucky loser", 0xFFF87171.toInt())
                    onDone(false)
                }
            }
            // Runde bereit: direkt eintragen.
            else -> addIn(ln!!)
        }
    }
    return true
}

/**
 * Puts `pid` in this group and offers a next step on the usual refusals:
 *
 *  - **late_group_entry_disabled** → offer to turn late group entry on,
 *    then try the add again.
 *  - **already_in_group** → only when the player sits in a DIFFERENT
 *    group: offer to move them here (remove them from that group, then
 *    try the add again).
 *  - otherwise, if the server points to the Lucky loser, offer that.
 *
 * @param done (added: Boolean, message: String?) — `added` is true when
 *   the player was placed (in the group or in the Lucky loser); `message`
 *   carries the refusal text, if any.
 */
fun Context.addToGroupWithNextStep(
    eventId: String, groupId: String, groupName: String,
    pid: String, who: String,
    done: (Boolean, String?) -> Unit,
) {
    Api.groupAddParticipant(this, eventId, groupId, pid) { r ->
        if (r is Api.Res.Ok) {
            // A missing json or count counts as 0 catch-up matches.
            val created = r.json?.optInt("matchesCreated", 0) ?: 0
            val note = if (created > 0)
                "$who is in $groupName — $created catch-up ${if (created == 1) "match" else "matches"} added."
            else "$who is in $groupName."
            windowSnack(note)
            done(true, null)
            return@groupAddParticipant
        }
        // Any result that is not Ok is taken to be Err.
        val err = r as Api.Res.Err
        // The body's code is preferred. err.reason is used when the body has no code.
        val code = err.body?.str("code") ?: err.reason
        // The group the player already sits in (only present on conflict).
        val wrongGroupId = err.body?.str("groupId")
        when {
            code == "late_group_entry_disabled" -> uiConfirmSheet(
                "Adding players is turned off",
                "Adding players during the group stage is turned off for this event. Turn it on and add $who to $groupName?",
                "Turn on and add",
                "Cancel",
                false,
                { done(false, null) }
            ) {
                // On success this re-runs the whole add with the same done. A further refusal goes
                // through these offers again.
                Api.setLateGroupEntry(this, eventId, true) { st ->
                    if (st is Api.Res.Ok) addToGroupWithNextStep(
                        eventId, groupId, groupName, pid, who, done)
                    else done(false, (st as? Api.Res.Err)?.message)
                }
            }
            // If the player is already in this same group, or the body has no groupId, this falls
            // through to the Lucky loser check.
            code == "already_in_group" && wrongGroupId != null && wrongGroupId != groupId -> {
                val fromName = err.body?.str("groupName") ?: "another group"
                uiConfirmSheet(
                    "$who is already in a group",
                    "$who plays in $fromName. Move them to $groupName? Their unplayed matches in $fromName are removed.",
                    "Move here",
                    "Cancel",
                    false,
                    { done(false, null) }
                ) {
                    Api.groupRemoveParticipant(this, eventId, wrongGroupId, pid) { st ->
                        if (st is Api.Res.Ok) addToGroupWithNextStep(
                            eventId, groupId, groupName, pid, who, done)
                        else {
                            // A known guard text for the reason wins over the server message.
                            val refusal = guardRefusalText(
                                (st as? Api.Res.Err)?.reason)
                            done(false, refusal ?: (st as? Api.Res.Err)?.message)
                        }
                    }
                }
            }
            // This condition runs the Lucky loser offer as a side effect. It is tried only after
            // both refusals above fail to match. A true result means the offer took over, so the
            // branch body is empty. It reports added = true on a placement, else false with no
            // message, as its own snack has shown the failure.
            offerLateToLuckyLoser(eventId, pid, who, err) { added -> done(added, null) } -> { /* das Lucky-loser-Angebot hat übernommen */ }
            else -> done(false, err.message)
        }
    }
}

// ── Turnier beenden ──
// Erst ohne Abbruch schließen; bleiben Matches offen, wird nachgefragt,
// ob sie abgebrochen werden sollen.

/** Eine Zeile pro Match: „Spieler 1 – Spieler 2 · Gruppe · Board n“. */
private fun JSONObject.matchLabel(): String {
    // The group name wins. Otherwise the stage round is used with underscores shown as spaces, and
    // prefixed for Lucky loser matches.
    val where = str("groupName")
        ?: str("stageRound")?.let {
            "${if (optBoolean("luckyLoser", false)) "Lucky loser · " else ""}${it.replace('_', ' ')}"
        }
        ?: if (optBoolean("luckyLoser", false)) "Lucky loser" else null
    // Both a missing and a null boardNumber leave the board out.
    val board = if (isNull("boardNumber") || !has("boardNumber")) null
        else "Board ${optInt("boardNumber")}"
    val what = if (str("kind") == "golden_leg") "Golden leg"
        else "${str("player1") ?: "TBD"} – ${str("player2") ?: "TBD"}"
    return what + (if (where != null) " · $where" else "") +
        (if (board != null) " · $board" else "")
}

private fun JSONArray?.matchLines(max: Int): String {
    // A null array, or entries that are not objects, give no lines. A null array yields an empty
    // string.
    val items = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
    val lines = items.take(max).map { "• ${it.matchLabel()}" }.toMutableList()
    // For example, 9 matches with max 6 give 6 lines plus "• and 3 more".
    if (items.size > max) lines.add("• and ${items.size - max} more")
    return lines.joinToString("\n")
}

private fun Context.explainLive(live: JSONArray?) {
    uiConfirmSheet("A match is still being played",
        "${live.matchLines(6)}\n\nFinish it, give a Walkover or Reset it — then end the event.",
        "OK", "Close", false) {}
}

private fun Context.closeEvent(eventId: String, onDone: () -> Unit, cancelOpen: Boolean) {
    // The first call never cancels open matches. Cancelling happens only after the user confirms.
    Api.tournamentCloseNow(this, eventId, cancelOpen) { result ->
        if (result is Api.Res.Ok) {
            windowSnack("The event is closed.")
            onDone()
            return@tournamentCloseNow
        }
        val err = result as Api.Res.Err
        val body = err.body
        val code = body?.str("code") ?: err.reason
        val live = body?.optJSONArray("liveMatches")
        when {
            // A match in progress blocks closing even when cancelling is allowed.
            code == "matches_in_progress" -> explainLive(live)
            // Offene Matches und noch nicht bestätigt: nachfragen
            code == "event_not_finished" && body?.optJSONArray("openMatches") != null
                && !cancelOpen -> {
                // Läuft noch etwas oder ist Abbrechen nicht erlaubt: erst erklären.
                if ((live?.length() ?: 0) > 0 || body.optBoolean("cancelable", true) == false) {
                    explainLive(live); return@tournamentCloseNow
                }
                val open = body.optJSONArray("openMatches")
                val n = open?.length() ?: 0
                val what = when {
                    n == 1 -> "1 match is not played — it will be cancelled. " +
                        "Played results and league points stay."
                    n > 1 -> "$n matches are not played — they will be cancelled. " +
                        "Played results and league points stay."
                    else -> "Nothing is left to play. Played results and league points stay."
                }
                uiConfirmSheet("End the event now?",
                    if (n > 0) "$what\n\n${open.matchLines(6)}" else what,
                    if (n > 0) "Cancel them and end" else "End the event",
                    "Keep playing", n > 0) {
                    // Repeats the close with cancelOpen = true, so the open matches are cancelled
                    // this time.
                    closeEvent(eventId, onDone, cancelOpen = true)
                }
            }
            code == "auto_close_not_applicable" -> windowSnack(
                "This event closes with its last match.", 0xFFF2F5F9.toInt())
            else -> windowSnack(err.message, 0xFFF87171.toInt())
        }
    }
}

/** Turnier jetzt beenden; gefragt wird nur, wenn noch Matches offen sind. */
fun Context.endEventAsking(eventId: String, onDone: () -> Unit) =
    closeEvent(eventId, onDone, cancelOpen = false)

// ── Board-Freigabe ──

/** Board-Freigabe: erst beim Server prüfen, ob ein Gerät das Match hält,
 *  und nur dann fragen, ob die Sperre gelöst werden soll. */
fun Context.releaseBoardAsking(eventId: String, matchId: String, onDone: () -> Unit) {
    Api.matchBoardHold(this, eventId, matchId) { r ->
        val b = (r as? Api.Res.Ok)?.json
        // An Ok without json is handled like an error and shows the fallback text.
        if (b == null) {
            windowSnack((r as? Api.Res.Err)?.message
                ?: "Could not check the board.", 0xFFF87171.toInt())
            return@matchBoardHold
        }
        // A missing held flag counts as not held, so no sheet is shown.
        if (!b.optBoolean("held", false)) {
            windowSnack("No device holds this match now.")
            return@matchBoardHold
        }
        // A null freeInMs shows no timer. A negative value is clamped to 0.
        val ms = if (b.isNull("freeInMs")) null
            else b.optLong("freeInMs", 0).coerceAtLeast(0)
        // For example, 125000 ms is 125 s, which shows as "2:05".
        val timer = ms?.let { "%d:%02d".format(it / 1000 / 60, it / 1000 % 60) }
        uiConfirmSheet("Release the board?",
            "The device that holds this match stops scoring it. The next tablet " +
                "that opens the match scores it."
                + if (timer != null) " (It frees itself in $timer.)" else "",
            "Release board", "Keep", false) {
            Api.matchBoardHoldRelease(this, eventId, matchId) { rr ->
                if (rr is Api.Res.Ok) {
                    windowSnack("Board released — the next tablet that opens " +
                        "the match scores it.")
                    onDone()
                } else windowSnack((rr as? Api.Res.Err)?.message
                    ?: "Could not release the board.", 0xFFF87171.toInt())
            }
        }
    }
}

@JvmName("offerWithdrawFromEventOf")
fun offerWithdrawFromEvent(ctx: Context, eventId: String, pid: String, who: String, err: Api.Res.Err, onDone: () -> Unit): Boolean =
    ctx.offerWithdrawFromEvent(eventId, pid, who, err, onDone)

@JvmName("addToGroupWithNextStepOf")
fun addToGroupWithNextStep(ctx: Context, eventId: String, groupId: String, groupName: String, pid: String, who: String, done: (Boolean, String?) -> Unit) =
    ctx.addToGroupWithNextStep(eventId, groupId, groupName, pid, who, done)

@JvmName("endEventAskingOf")
fun endEventAsking(ctx: Context, eventId: String, onDone: () -> Unit) = ctx.endEventAsking(eventId, onDone)
