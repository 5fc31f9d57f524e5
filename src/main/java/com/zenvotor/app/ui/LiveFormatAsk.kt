/*
 * Guides the user through follow-up sheets after a match-format save and reports one final result
 * through a callback. afterFormatSave first deals with matches whose format was set by hand, and
 * may resend the save with applyToManual. It then passes the current response to
 * afterFormatSaveLive, which parses the in-progress matches and shows either a plain notice or an
 * interrupt-or-finish choice for each match. sendLive resends the original payload plus
 * liveDecisions only when at least one match is to be interrupted; otherwise the callback gets
 * null.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.raceLabel
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject
import kotlin.math.max

/**
 * A missing object, or a missing side, reads as 0, so an absent score gives (0, 0).
 */
private fun pairOf(o: JSONObject?): Pair<Int, Int> =
    Pair(o?.optInt("player1", 0) ?: 0, o?.optInt("player2", 0) ?: 0)

// Reads the in-progress matches touched by a format save. Empty means none are affected.
private fun liveItems(json: JSONObject?): List<LiveItem> {
    // A response without liveAffected, or a null response, yields no items, and the caller then
    // finishes with null.
    val arr = json?.optJSONArray("liveAffected") ?: return emptyList()
    val out = mutableListOf<LiveItem>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects, or that have no matchId, are skipped, because the match id
        // is the key of every later decision.
        val o = arr.optJSONObject(i) ?: continue
        val id = str(o, "matchId") ?: continue
        val p1 = str(o, "player1")?.ifBlank { null } ?: "Player 1"
        val p2 = str(o, "player2")?.ifBlank { null } ?: "Player 2"
        val names = "$p1 — $p2"
        val board = if (o.has("boardNumber") && !o.isNull("boardNumber")) o.optInt("boardNumber") else null
        val cur = o.optJSONObject("current")
        // toWin is clamped to at least 1 and setsToWin to at least 0; a setsToWin of 0 means a
        // legs-only format for the score text below.
        val toWin = max(1, cur?.optInt("legsToWin", 1) ?: 1)
        val setsToWin = max(0, cur?.optInt("setsToWin", 0) ?: 0)
        val under = raceLabel(toWin, setsToWin) ?: "First to $toWin"

        val sub = buildString {
            append(names)
            if (board != null) append(" (Board $board)")
        }
        val legs = pairOf(o.optJSONObject("legs"))
        val sets = pairOf(o.optJSONObject("sets"))
        val legNumber = if (o.has("legNumber") && !o.isNull("legNumber")) o.optInt("legNumber") else null
        val setNumber = if (o.has("setNumber") && !o.isNull("setNumber")) o.optInt("setNumber") else null
        val scores = if (setsToWin > 0) {
            // With no setNumber the current set is taken to be one past those already won. For
            // example, sets 1:0 with setsToWin 2 gives "1:0 in sets, set 2".
            val n = setNumber ?: (sets.first + sets.second + 1)
            "${sets.first}:${sets.second} in sets, set $n"
        } else "${legs.first}:${legs.second}"
        val leg = if (o.optBoolean("legInProgress", false) && legNumber != null) ", leg $legNumber in progress" else ""
        // For example, board 4, sets 1:0 and leg 3 in progress give "Board 4 · 1:0 in sets, set 2,
        // leg 3 in progress"; without a board only the score part remains.
        val sub2 = listOfNotNull(board?.let { "Board $it" }, scores + leg).joinToString(" · ")

        val finish = "Let them finish under $under"
        val itr = o.optJSONObject("interrupt")
        val itrKind = itr?.let { str(it, "kind") }
        val interrupt = when (itrKind) {
            "interrupts_leg" -> "Interrupt now — leg ${legNumber ?: 1} ends without a winner, the set closes"
            "decides" -> {
                // The decided score comes from the interrupt object, using sets when the format
                // has sets and legs otherwise.
                val ss = pairOf(itr?.optJSONObject(if (setsToWin > 0) "sets" else "legs"))
                // When no winner name is given, a winnerId equal to player2Id names the second
                // player; any other case, including a missing id, names the first.
                val winner = str(itr!!, "winner")
                    ?: if (str(itr, "winnerId") != null && str(itr, "winnerId") == str(o, "player2Id")) p2
                    else p1
                "Interrupt now — $winner wins ${ss.first}:${ss.second}"
            }
            else -> null
        }
        out.add(LiveItem(id, names, sub2, interrupt, finish,
            "$sub will finish under $under."))
    }
    return out
}

// Restyles the sheet's title view.
private fun Context.liveSheetHead(panel: LinearLayout) {
    // The title is looked up by position, child 0 of panel child 1; if the panel has another shape
    // the title is left unstyled.
    val head = panel.getChildAt(1) as? LinearLayout ?: return
    val title = head.getChildAt(0) as? TextView ?: return
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(20f))
    title.typeface = Fonts.semibold
    title.letterSpacing = -0.01f
}

private fun Context.liveGroup(rows: List<View>, inset: Int = 14): LinearLayout {
    val group = glGroup(this, rows, inset)
    val bg = GradientDrawable()
    bg.cornerRadius = dpf(this, 16)
    bg.setColor(GL.CARD2)
    group.background = bg
    return group
}

private fun Context.liveFoot(text: String): View = glFoot(this, text)

private fun lpTop(ctx: Context, topDp: Int): LinearLayout.LayoutParams {
    // Full width and wrapped height, with only a top margin in dp.
    val lp = LinearLayout.LayoutParams(-1, -2)
    lp.topMargin = dp(ctx, topDp)
    return lp
}

// Notice sheet listing the non-blank lines of [body]; [then] runs once, on "Got it" or on dismissal.
fun Context.liveNotice(title: String, body: String, then: () -> Unit) {
    // Shared by the button and the detach listener so that `then` runs once, whichever comes
    // first.
    var done = false
    uiFormSheet(this, title) { panel, close ->
        liveSheetHead(panel)
        val lines = body.split("\n").filter { it.isNotBlank() }
        if (lines.isNotEmpty()) {
            panel.addView(
                liveGroup(lines.map { line ->
                    glRow(null, 0, line, null, null, 0, false, null, false)
                }),
                lpTop(this, 10)
            )
        }
        panel.addView(liveFoot("Matches in progress keep the format they started under."))
        panel.addView(uiPrimary(this, "Got it") {
            if (!done) {
                // done is set before close() so that the detach caused by closing finds it already
                // true and does not call `then` a second time.
                done = true
                close()
                then()
            }
        }, lpTop(this, 16))

        // Dismissing the sheet without "Got it" still runs `then` once.
        panel.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (!done) {
                    done = true
                    then()
                }
            }
        })
    }
}

// Asks how the saved format should treat the matches in progress, then resends with the decisions.
private fun afterFormatSaveLive(
    context: Context,
    resend: (JSONObject, (Api.Res) -> Unit) -> Unit,
    original: JSONObject,
    respJson: JSONObject?,
    onDone: (Api.Res?) -> Unit,
) {
    val items = liveItems(respJson)
    // With no affected matches no sheet is shown and the save counts as finished with no resend.
    if (items.isEmpty()) return onDone(null)

    // Maps each match id to true for interrupt and false for finish. Only matches in tiled get
    // entries.
    val choice = HashMap<String, Boolean>()
    // Only matches that offer an interrupt option need a decision; the others are listed as
    // keeping their format.
    val tiled = items.filter { it.interrupt != null }
    val info = items.filter { it.interrupt == null }

    if (tiled.isEmpty()) {
        // Nothing to decide: every match finishes under the old format. Say so, finish.
        context.liveNotice("Matches in progress keep their format",
            info.joinToString("\n") { it.infoLine }) {
            // tiled and choice are empty here, so sendLive reports null without resending.
            sendLive(choice, onDone, tiled, resend, original)
        }
        return
    }

    // Every choice starts on finish, so applying without touching anything resends nothing.
    tiled.forEach { choice[it.id] = false }
    var sent = false
    uiFormSheet(
        context,
        if (tiled.size == 1) "A match is in progress" else "${tiled.size} matches are in progress"
    ) { panel, close ->
        context.liveSheetHead(panel)

        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Rebuilds all rows from choice on every tap, so the two options of a match always show
        // the current decision.
        fun paint() {
            box.removeAllViews()
            tiled.forEachIndexed { i, item ->
                val interrupt = choice[item.id] == true
                // lateinit lets each row's click handler refer to the row itself for haptic
                // feedback.
                lateinit var ni: LinearLayout
                lateinit var nf: LinearLayout
                // The !! holds because tiled keeps only items whose interrupt is not null.
                ni = context.glChoiceRow(item.interrupt!!, interrupt) {
                    uiHaptic(ni, Haptic.SELECT); choice[item.id] = true; paint()
                }
                nf = context.glChoiceRow(item.finish, !interrupt) {
                    uiHaptic(nf, Haptic.SELECT); choice[item.id] = false; paint()
                }
                box.addView(context.liveGroup(listOf(
                    context.glRow(R.drawable.ic_dart, GL.LIVE,
                        item.names, item.sub, null, 0, false, null, false),
                    ni, nf
                )), lpTop(context, if (i == 0) 10 else 12))
            }
            if (info.isNotEmpty()) {
                box.addView(glSectionHead(context, "Keep their format"))
                box.addView(context.liveGroup(info.map { item ->
                    context.glRow(R.drawable.ic_dart, GL.SLATE,
                        item.names, item.sub, "Finishes as is", 0, false, null, false)
                }))
            }
        }
        paint()
        panel.addView(box, LinearLayout.LayoutParams(-1, -2))

        panel.addView(context.liveFoot(
            "The new format is saved. Interrupt ends the match by its score now; " +
                "Let them finish keeps the match under its old length."))

        lateinit var apply: UiPrimaryButton
        apply = UiPrimaryButton(context, "Apply") {
            uiHaptic(apply, Haptic.MEDIUM)
            // `sent` keeps a second tap or a later detach from resending. It is set before close(),
            // whose dismissal detaches the panel at once.
            if (!sent) { sent = true; sendLive(choice, onDone, tiled, resend, original) }
            close()
        }
        panel.addView(apply, lpTop(context, 16))

        // Dismissing the sheet without Apply lets every match finish under its old format.
        panel.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (!sent) {
                    // Decisions picked before the dismissal are dropped and every match is reset
                    // to finish, so sendLive ends with null.
                    tiled.forEach { choice[it.id] = false }
                    sent = true
                    sendLive(choice, onDone, tiled, resend, original)
                }
            }
        })
    }
}

private fun sendLive(
    choice: Map<String, Boolean>,
    onDone: (Api.Res?) -> Unit,
    tiled: List<LiveItem>,
    resend: (JSONObject, (Api.Res) -> Unit) -> Unit,
    original: JSONObject,
) {
    // If nothing is interrupted the save already stands, so the request is not repeated and the
    // result is null.
    if (tiled.none { choice[it.id] == true }) return onDone(null)
    val decisions = JSONObject()
    for (item in tiled) {
        // Every tiled match is listed, including the ones left to finish, not only the interrupted
        // ones.
        decisions.put(item.id, if (choice[item.id] == true) "interrupt" else "finish")
    }
    // original is copied through its JSON text so the caller's object is not changed. It may
    // already hold applyToManual, which is then sent again with the decisions.
    resend(JSONObject(original.toString()).put("liveDecisions", decisions)) { res -> onDone(res) }
}

// Asks first whether matches with a hand-set format should take the new one too.
fun Context.afterFormatSave(
    first: JSONObject?,
    resend: (JSONObject, (Api.Res) -> Unit) -> Unit,
    done: (Api.Res?) -> Unit,
) {
    // keptManual counts matches that kept a hand-set format; a missing field or a null response
    // counts as none.
    val kept = first?.optInt("keptManual", 0) ?: 0
    if (kept <= 0) {
        // The first save's response is used as it is, with an empty original payload for any later
        // resend.
        afterFormatSaveLive(this, resend, JSONObject(), first, done)
        return
    }
    var answered = false
    uiConfirmSheet(
        this,
        "$kept ${if (kept == 1) "match has" else "matches have"} their own format",
        "Their format was changed by hand (Change format), so the new format was not put on them. " +
            "Apply the new format to these $kept ${if (kept == 1) "match" else "matches"} too?",
        "Apply to them too",
        "Keep their format",
        false,
        {
            // answered keeps the two handlers from both running.
            if (!answered) {
                answered = true
                afterFormatSaveLive(this, resend, JSONObject(), first, done)
            }
        },
    ) {
        if (!answered) {
            answered = true
            // This extra object is also the original for the live step, so a later liveDecisions
            // resend keeps applyToManual.
            val extra = JSONObject().put("applyToManual", true)
            resend(extra) { r ->
                if (r is Api.Res.Ok) {
                    // The live step uses the resend's response, since applying to hand-set matches
                    // can change which matches are affected.
                    afterFormatSaveLive(this, resend, extra, r.json, done)
                } else {
                    // A failed resend ends the flow at once with that result, and the live step is
                    // skipped.
                    done(r)
                }
            }
        }
    }
}
