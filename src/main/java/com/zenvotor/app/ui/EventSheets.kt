/*
 * Supplies an event's displayed status and its organiser sheets: the announcement card, a player's
 * handicap, a player without an account, and the replacement of a player who leaves. Each sheet
 * opens through uiFormSheet and builds its fields. Its primary button sends one Api call; on Ok
 * the sheet closes and the caller's callback runs, and otherwise the error shows on the first
 * field or in a snack. The replace sheet works in the other order: it loads the server's overview
 * first and builds the sheet only once that answer is in, so a failed load opens nothing.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.ReplaceEffect
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** The status an event shows: an event in session that the organiser paused reads "paused". */
fun shownStatus(e: JSONObject): String {
    // A missing status becomes the empty string, so callers can compare it with plain strings
    // without a null check.
    val status = str(e, "status") ?: ""
    // Only "in_session" together with paused true is rewritten. For example, "in_session" with
    // paused false stays "in_session", and "completed" with paused true stays "completed".
    return if (status == "in_session" && e.optBoolean("paused", false)) "paused" else status
}

/**
 * The JVM name keeps this extension apart from the top-level function above. Both compile to a
 * static method taking one JSONObject, so without it their JVM signatures would clash.
 */
@JvmName("shownStatusOf")
fun JSONObject.shownStatus(): String = shownStatus(this)

/** The event's announcement as a card; the organiser taps it to change or clear it. Null when there
 *  is nothing to show. */
fun eventAnnouncementView(ctx: Context, eventId: String, text: String?, canManage: Boolean, onChange: () -> Unit): View? {
    // A viewer who cannot manage gets nothing when there is no text. A manager always gets a card,
    // which shows the add prompt when the text is blank.
    if (text.isNullOrBlank() && !canManage) return null
    val shown = text?.takeIf { it.isNotBlank() }
    // The text colour differs between a real announcement and the add prompt, so the two cases
    // read apart.
    val card = ctx.label(shown ?: "+  Add an announcement", 14f, if (shown != null) 0xFFF2F5F9.toInt() else 0xFF22D3EE.toInt()).apply {
        setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
        // Only a real announcement gets the plain card background; the prompt stays bare.
        if (shown != null) background = ctx.uiToneCard(UiCardTone.PLAIN).background
    }
    if (canManage) card.setOnClickListener {
        // The field is built afresh on each tap and prefilled from the current text, so an edit
        // abandoned in one sheet does not carry into the next.
        val field = UiField(ctx, "What players should know", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 280, 2..6)
        field.input.setText(shown ?: "")
        ctx.uiFormSheet("Announcement") { sheet, close ->
            sheet.addView(field, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(ctx.uiPrimary("Save") {
                // The text is trimmed, and an empty result is sent as null, which is the clearing
                // case the card's doc names.
                Api.tournamentAnnouncement(ctx, eventId, field.text.toString().trim().ifEmpty { null }) { r ->
                    if (r is Api.Res.Ok) { close(); onChange() } else field.setError((r as? Api.Res.Err)?.message)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        }
    }
    return card
}

/** One player's handicap for a handicap night: a start score and legs to win, addressed by
 *  participant or, before the draw, by registration. */
fun openPlayerHandicapSheet(ctx: Context, eventId: String, participantId: String?, userId: String?, name: String?, then: () -> Unit) {
    // Both fields take numbers only. An empty or unparsable entry reaches Api.playerHandicap as
    // null; nothing here refuses it.
    val start = UiField(ctx, "Start score, e.g. 401", InputType.TYPE_CLASS_NUMBER, 4)
    val legs = UiField(ctx, "Legs to win", InputType.TYPE_CLASS_NUMBER, 2)
    ctx.uiFormSheet(if (name != null) "Handicap · $name" else "Handicap") { sheet, close ->
        sheet.addView(ctx.uiCaption("Start score"))
        sheet.addView(start, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(ctx.uiCaption("Legs to win"))
        sheet.addView(legs, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(ctx.uiPrimary("Save") {
            // Both ids pass through unchanged and either may be null, matching the
            // participant-or-registration addressing in the doc above.
            Api.playerHandicap(ctx, eventId, participantId, userId, start.text.toString().toIntOrNull(), legs.text.toString().toIntOrNull()) { r ->
                if (r is Api.Res.Ok) { close(); then() } else start.setError((r as? Api.Res.Err)?.message)
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    }
}

/** A player without an account joins the event under a first and last name; [then] gets the new
 *  participant id (when the event already has participants) and the name. */
fun openGuestPlayerSheet(ctx: Context, eventId: String, lateEntry: Boolean, then: (String?, String) -> Unit) {
    val first = UiField(ctx, "First name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 40)
    val last = UiField(ctx, "Last name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 40)
    ctx.uiFormSheet("Player without account") { sheet, close ->
        sheet.addView(first, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(last, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        sheet.addView(ctx.uiPrimary("Add") {
            // Only the first name is required; the last name may be empty.
            val f = first.text.toString().trim(); val l = last.text.toString().trim()
            if (f.isEmpty()) { first.setError("Enter a first name."); return@uiPrimary }
            Api.eventAddGuest(ctx, eventId, f, l, lateEntry) { r ->
                if (r !is Api.Res.Ok) { first.setError((r as? Api.Res.Err)?.message); return@eventAddGuest }
                close()
                // The participant may arrive wrapped under "participant" or as the body itself;
                // the id handed on is null when neither carries one.
                val p = r.json?.optJSONObject("participant") ?: r.json
                // An empty last name is dropped before joining, so "Ann" with "" gives "Ann" and
                // not "Ann ".
                then(p?.let { str(it, "id") }, listOf(f, l).filter { it.isNotEmpty() }.joinToString(" "))
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    }
}

/** Replace a player who leaves mid-evening: what the swap does to the bracket and the groups, then
 *  the candidates to take the seat. */
fun openReplacePlayerSheet(ctx: Context, eventId: String, leaverId: String, then: () -> Unit) {
    // Nothing opens until the overview answers; a failure only shows a snack with the server's
    // message or a fallback line.
    Api.replaceOverview(ctx, eventId) { r ->
        val j = (r as? Api.Res.Ok)?.json
        if (j == null) { ctx.windowSnack((r as? Api.Res.Err)?.message ?: "Couldn't load the replacement.", 0xFFF87171.toInt()); return@replaceOverview }
        // The effect is looked up under the leaver's own id. With no entry for them, the sheet
        // leaves the explanation out and shows only the candidates.
        val effect = j.optJSONObject("effects")?.optJSONObject(leaverId)?.let { e ->
            ReplaceEffect(str(e, "leaver") ?: "", e.optInt("notStarted"), e.optInt("inProgress"), e.optInt("finished"),
                e.optBoolean("takesGroupSeat"), e.optBoolean("pending"), e.optBoolean("leavesGroup"), e.optInt("groupMatchesRemoved"),
                e.optInt("groupInProgress"), e.optInt("groupNotStarted"), e.optInt("groupPlayed"), str(e, "reason"))
        }
        val arr = j.optJSONArray("candidates")
        // Each candidate's key falls back to its userId, then to "". Its body falls back to
        // {"userId": …}, and that body is exactly what replacePlayer sends.
        val picks = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map { c ->
            ReplacePick(str(c, "key") ?: str(c, "userId") ?: "", str(c, "name") ?: "Player",
                c.optJSONObject("body") ?: JSONObject().put("userId", str(c, "userId")))
        }
        ctx.uiFormSheet("Replace player") { sheet, close ->
            effect?.let { e ->
                sheet.addView(ctx.label(listOfNotNull(
                    "${e.leaver} leaves.",
                    "${e.notStarted} matches not started and ${e.inProgress} in progress pass to the newcomer.".takeIf { e.notStarted + e.inProgress > 0 },
                    "${e.finished} finished matches stay as played.".takeIf { e.finished > 0 },
                    "They take the group seat.".takeIf { e.takesGroupSeat },
                ).joinToString(" "), 14f, 0x99FFFFFF.toInt()))
            }
            if (picks.isEmpty()) sheet.addView(ctx.label("No one is free to take the seat.", 14f, 0x99FFFFFF.toInt()))
            // Each candidate is a button that sends the swap at once, with no confirm step. The
            // sheet stays open on failure, so another candidate can be tried.
            for (p in picks) sheet.addView(ctx.uiSecondary(p.name) {
                Api.replacePlayer(ctx, eventId, leaverId, p.body) { rr ->
                    if (rr is Api.Res.Ok) { close(); then() }
                    else ctx.windowSnack((rr as? Api.Res.Err)?.message ?: "Couldn't replace the player.", 0xFFF87171.toInt())
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        }
    }
}
