/*
 * Builds the assistant settings page from server data and keeps each control in step with what the
 * server has saved. view() adds the page title and the shared box, then calls load(). load() shows
 * a skeleton while it fetches preferences, then fills box with two preference switches, the
 * deep-analysis host and a button that opens the assistant. loadDeep() fetches and redraws only
 * the deep-analysis section. Its switch and the check-in sheet both send a save and then call
 * loadDeep() again, so that section only ever shows state the server returned.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.CHECKIN_DRINKS
import com.zenvotor.app.core.CHECKIN_SLEEP
import com.zenvotor.app.core.CHECKIN_WARMUP
import com.zenvotor.app.core.checkInComplete
import com.zenvotor.app.core.deepCheckInLine
import com.zenvotor.app.net.Api
import org.json.JSONObject

class AssistantSettingsScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {

    override val parentTitle = "back"
    /**
     * Holds everything load() builds, and load() empties it first, so a retry replaces the old
     * content rather than adding a second copy.
     */
    private val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * A separate container lets loadDeep() redraw just the deep-analysis section without fetching
     * the preference switches again.
     */
    private val deepHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    override fun view(): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(dsPageTitle(ctx, "Assistant", "What the assistant may read and how it answers."))
        root.addView(box, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
        load()
        return screenScroll(ctx, root)
    }

    private fun load() {
        box.removeAllViews()
        box.addView(ctx.uiSkeleton(120))
        Api.assistantPreference(ctx) { r ->
            box.removeAllViews()
            // Any result that is not Ok, and an Ok without json, both lead to the error state; its
            // retry runs load() again.
            val p = (r as? Api.Res.Ok)?.json
            if (p == null) {
                box.addView(uiErrorState(ctx, "Couldn't load assistant settings",
                    "Please check your connection and try again.") { load() })
                return@assistantPreference
            }
            // A missing field falls back to off for the assistant and to on for career stats.
            box.addView(uiSettingCard(ctx, listOf(
                switchRow("Assistant", "Off: the assistant does not answer in chat and does not read your account.",
                    "assistantEnabled", p.optBoolean("assistantEnabled", false)),
                switchRow("Use my career stats in chat",
                    "The same figures as on Statistics, only for the assistant's answers.",
                    "competitiveCareerStatsInAssistantEnabled",
                    p.optBoolean("competitiveCareerStatsInAssistantEnabled", true))
            )))
            // Deep analysis sits between the switches and the chat handoff.
            box.addView(deepHost, LinearLayout.LayoutParams(-1, -2))
            // deepHost is already in place, so when this later fetch returns its rows appear above
            // the button added next.
            loadDeep()
            box.addView(uiSecondary(ctx, "Open the assistant") {
                    nav?.push(AssistantScreen(ctx, nav, backTo = "settings"))
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(24) })
        }
    }

    // Deep analysis is an opt-in: the switch only changes once the confirm
    // sheet is accepted and the server has saved the new state.
    private fun loadDeep() {
        // On failure deepHost is left empty, so the section disappears with no message.
        Api.deepAnalysis(ctx) { r ->
            deepHost.removeAllViews()
            val d = (r as? Api.Res.Ok)?.json ?: return@deepAnalysis
            val enabled = d.optBoolean("enabled", false)
            val checkIns = d.optInt("checkIns", 0)
            val today = d.optJSONObject("today")
            deepHost.addView(ctx.uiSectionHead("Deep analysis"))
            lateinit var sw: UiSwitch
            // Saying no in either sheet skips setDeep, so the switch stays as it was. Example of
            // the off text: checkIns 1 gives "Your 1 check-in is deleted.", and 0 gives "Nothing
            // has been logged yet."
            sw = UiSwitch(ctx, enabled) { on ->
                sw.set(!on) // reflect only after the reload that follows a save
                if (on) ctx.uiConfirmSheet("Turn on deep analysis?",
                    "Once a day you note how you slept, your energy, whether you had a drink and whether you warmed up. The assistant puts it next to your matches. Only you and the assistant see it; it is not medical advice. Honestly: it needs weeks of check-ins — about 28 days in each condition — before it can say anything. Turning it off deletes every check-in.",
                    "I agree", "Not now", false) { setDeep(true) }
                else ctx.uiConfirmSheet("Turn off deep analysis?",
                    if (checkIns > 0) "Your $checkIns ${if (checkIns == 1) "check-in is" else "check-ins are"} deleted."
                    else "Nothing has been logged yet.",
                    "Turn off", "Keep") { setDeep(false) }
            }
            val rows = ArrayList<View>()
            rows.add(ctx.uiSettingRow(null, "Deep analysis", deepCheckInLine(enabled, checkIns), null, sw))
            if (enabled) rows.add(ctx.uiSettingRow(null, "Today's check-in",
                if (today != null) "Logged — tap to change" else "Not logged yet", onClick = { checkInSheet(today) }))
            deepHost.addView(uiSettingCard(ctx, rows))
        }
    }

    private fun setDeep(on: Boolean) {
        // loadDeep() runs after success and after failure, so the switch always returns to the
        // server's state.
        Api.deepAnalysisSet(ctx, on) { r -> if (r !is Api.Res.Ok) box.uiSnackbar("Couldn't save. Try again.", -495247); loadDeep() }
    }

    // A uiSegment that repaints itself with the new selection after each pick.
    private fun liveSegment(labs: List<String>, selIn: Int, onPick: (Int) -> Unit): View {
        // The holder stays in the panel while the segment inside it is swapped out on each pick.
        val holder = FrameLayout(ctx)
        fun paintSeg(sel: Int) {
            holder.removeAllViews()
            holder.addView(uiSegment(ctx, labs, sel) { s -> onPick(s); paintSeg(s) })
        }
        paintSeg(selIn)
        return holder
    }

    private fun checkInSheet(today: JSONObject?) {
        // Stored values from 1 to 3 become segment indexes 0 to 2, so sleep 2 selects index 1. A
        // missing or out-of-range value becomes null, which passes -1 to the segment.
        var sleep: Int? = today?.optInt("sleep")?.takeIf { it in 1..3 }
        var energy: Int? = today?.optInt("energy")?.takeIf { it in 1..5 }
        // Unlike sleep and energy, alcohol is used directly as the segment index and is not
        // checked against a range.
        var alcohol: Int? = if (today?.has("alcohol") == true) today.optInt("alcohol") else null
        // An explicit JSON null counts the same as not having answered.
        var warmed: Boolean? = if (today?.has("warmedUp") == true && !today.isNull("warmedUp")) today.optBoolean("warmedUp") else null
        uiFormSheet(ctx, "Today's check-in") { panel, dismiss ->
            panel.addView(ctx.label("How you feel today, next to today's matches. Only you and the assistant see it.", 13.5f, -1711276033).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) }
            })
            panel.addView(ctx.uiCaption("Slept", false, 14))
            panel.addView(liveSegment(CHECKIN_SLEEP, (sleep ?: 0) - 1) { sleep = it + 1 })
            panel.addView(ctx.uiCaption("Energy", false, 14))
            panel.addView(liveSegment((1..5).map { it.toString() }, (energy ?: 0) - 1) { energy = it + 1 })
            panel.addView(ctx.uiCaption("Drinks", false, 14))
            panel.addView(liveSegment(CHECKIN_DRINKS, alcohol ?: -1) { alcohol = it })
            panel.addView(ctx.uiCaption("Warmed up", false, 14))
            // true maps to index 0, false to 1 and null to 2, so picking the third option clears
            // the answer.
            panel.addView(liveSegment(CHECKIN_WARMUP, when (warmed) { true -> 0; false -> 1; else -> 2 }) {
                warmed = when (it) { 0 -> true; 1 -> false; else -> null }
            })
            panel.addView(uiPrimary(ctx, "Save") {
                val s = sleep; val en = energy; val a = alcohol
                // Warmed-up may stay unanswered, but the other three answers are required and must
                // also pass checkInComplete.
                if (s == null || en == null || a == null || !checkInComplete(s, en, a)) {
                    panel.uiSnackbar("Pick sleep, energy and drinks.", -2054144); return@uiPrimary
                }
                // Success closes the sheet and reloads the section, so the row then reads
                // "Logged". Failure keeps the sheet open with the picks still in place.
                Api.checkInSave(ctx, s, en, a, warmed) { sr ->
                    if (sr is Api.Res.Ok) { dismiss(); loadDeep() } else panel.uiSnackbar("Couldn't save. Try again.", -495247)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) })
        }
    }

    private fun switchRow(title: String, sub: String, field: String, on: Boolean): View {
        lateinit var sw: UiSwitch
        // The switch moves at once and sends a JSON object holding only this field. It is flipped
        // back only if the save fails.
        sw = UiSwitch(ctx, on) { v ->
            val prefs = JSONObject().put(field, v)
            Api.assistantPreferenceSet(ctx, prefs) { r ->
                if (r !is Api.Res.Ok) { sw.set(!v); box.uiSnackbar("Couldn't save. Try again.", -495247) }
            }
        }
        return ctx.uiSettingRow(null, title, sub, null, sw)
    }
}
