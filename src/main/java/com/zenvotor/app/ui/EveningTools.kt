package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.HANDICAP_HINT
import com.zenvotor.app.core.HANDICAP_LABEL
import com.zenvotor.app.core.HANDICAP_OPTIONS
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.averageRangeOf
import com.zenvotor.app.core.visitLimitRowSub
import com.zenvotor.app.core.visitLimitStep
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

// The organiser's tools for one evening, opened from its settings and the draw: the match rules,
// the format per stage, the average range, the visit limit, live pairs, the playoff byes and the
// board devices.

private fun Context.failSnack(r: Api.Res) = windowSnack((r as? Api.Res.Err)?.message ?: "Couldn't save.", 0xFFF87171.toInt())

/** The match rules of an evening: who starts, the deciding leg, the bull-off and handicap. */
fun Context.openEventRulesSheet(
    eventId: String, rules: MatchStartRules, handicap: Boolean, usesSets: Boolean,
    then: (MatchStartRules, Boolean) -> Unit,
) {
    var r = rules
    var hc = handicap
    uiFormSheet("Match rules") { sheet, close ->
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun paint() {
            body.removeAllViews()
            body.addView(matchRulesChoice(r, usesSets) { r = it; paint() })
            body.addView(x01ModeChoice("Handicap", HANDICAP_OPTIONS, HANDICAP_LABEL, HANDICAP_HINT, if (hc) "on" else "off") { hc = it == "on"; paint() })
        }
        paint()
        sheet.addView(body, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(uiPrimary("Save") {
            Api.eventMatchRules(this, eventId, r, hc) { res ->
                if (res is Api.Res.Ok) { close(); then(r, hc) } else failSnack(res)
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }
}

/** First to how many legs in each stage of the evening. */
fun Context.openStageFormatsSheet(eventId: String, then: () -> Unit) {
    Api.stageFormats(this, eventId) { res ->
        val stages = (res as? Api.Res.Ok)?.json?.optJSONArray("stages")
        if (stages == null) { failSnack(res); return@stageFormats }
        val legs = LinkedHashMap<String, Int>()
        val labels = HashMap<String, String>()
        for (i in 0 until stages.length()) stages.optJSONObject(i)?.let { s ->
            val key = str(s, "key") ?: return@let
            legs[key] = s.optInt("legsToWin", 3); labels[key] = str(s, "label") ?: key
        }
        uiFormSheet("Match format by stage") { sheet, close ->
            val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            fun paint() {
                rows.removeAllViews()
                for ((key, n) in legs) rows.addView(UiStepper(this, labels[key] ?: key, n, 11, 1, "First to $n") { legs[key] = it; paint() })
            }
            paint()
            sheet.addView(rows, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(uiPrimary("Save") {
                val body = JSONObject(); legs.forEach { (k, n) -> body.put(k, JSONObject().put("legsToWin", n)) }
                Api.patchStageFormats(this, eventId, body, null, null) { r ->
                    if (r !is Api.Res.Ok) return@patchStageFormats failSnack(r)
                    close()
                    // Matches set by hand and those under way are asked about, then the save is sent again with the answers.
                    afterFormatSave(r.json, { extra, cb -> Api.patchStageFormats(this, eventId, body, null, extra, cb) }) { d -> if (d is Api.Res.Err) failSnack(d); then() }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        }
    }
}

/** Who may sign up by their average: from and to, either may be open. */
fun openAverageRangeSheet(ctx: Context, eventId: String, lo: Double?, hi: Double?, then: () -> Unit) {
    val type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    val from = ctx.eventField("From, e.g. 45", type).apply { lo?.let { setText(it.toString()) } }
    val to = ctx.eventField("To, e.g. 60", type).apply { hi?.let { setText(it.toString()) } }
    ctx.uiFormSheet("Average range") { sheet, close ->
        sheet.addView(ctx.fieldBox(null, "FROM", from), LinearLayout.LayoutParams(-1, -2))
        sheet.addView(ctx.fieldBox(null, "TO", to), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        sheet.addView(ctx.hintNote("Leave both empty to let anyone sign up."))
        sheet.addView(ctx.uiPrimary("Save") {
            val d = averageRangeOf(from.text.toString(), to.text.toString())
            if (d.error != null) { from.error = d.error; return@uiPrimary }
            Api.eventAverageRange(ctx, eventId, d.min, d.max) { r -> if (r is Api.Res.Ok) { close(); then() } else ctx.failSnack(r) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
    }
}

/** A visit limit per leg for the whole evening, 13–33 visits, or none. */
fun openVisitLimitSheet(ctx: Context, eventId: String, on: Boolean, perPlayer: Int?, then: (Boolean, Int?) -> Unit) {
    var enabled = on
    var n = visitLimitStep(perPlayer ?: 20, 0)
    ctx.uiFormSheet("Visit limit per leg") { sheet, close ->
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        fun paint() {
            body.removeAllViews()
            body.addView(ctx.glGroup(listOf(ctx.glRow(null, 0, "Limit visits", visitLimitRowSub(enabled, n),
                right = UiSwitch(ctx, enabled) { enabled = it; paint() }))))
            if (enabled) body.addView(ctx.row(0, ctx.dp(10)).apply {
                addView(ctx.uiSecondary("− 1") { n = visitLimitStep(n, -1); paint() })
                addView(ctx.uiSecondary("+ 1") { n = visitLimitStep(n, 1); paint() })
            })
        }
        paint()
        sheet.addView(body, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(ctx.uiPrimary("Save") {
            val lim = if (enabled) n else null
            Api.eventVisitLimit(ctx, eventId, enabled, lim) { r -> if (r is Api.Res.Ok) { close(); then(enabled, lim) } else ctx.failSnack(r) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
    }
}

/** The pairs playing tonight; a pair is formed anew from two players who have none, or one of its
 *  players is swapped for one who has none (tap the pair's player, then the one who joins). */
fun openLivePairsSheet(ctx: Context, eventId: String, then: () -> Unit) {
    Api.livePairs(ctx, eventId) { res ->
        val j = (res as? Api.Res.Ok)?.json ?: return@livePairs ctx.failSnack(res)
        val pairs = j.optJSONArray("pairs")
        val single = j.optJSONArray("unpaired")
        ctx.uiFormSheet("Pairs") { sheet, close ->
            var leave: Pair<String, String>? = null   // the pair's side and its player who makes way
            val rows = (0 until (pairs?.length() ?: 0)).mapNotNull { pairs?.optJSONObject(it) }.flatMap { p ->
                listOf(ctx.glRow(R_PEOPLE, 0xFF22D3EE.toInt(), str(p, "name") ?: "Pair", null, chevron = false)) +
                    listOfNotNull(p.optJSONObject("a"), p.optJSONObject("b")).map { m ->
                        ctx.glChoiceRow(str(m, "name") ?: "Player", false, sub = "Swap out") {
                            leave = (str(p, "sideId") ?: return@glChoiceRow) to (str(m, "participantId") ?: return@glChoiceRow)
                        }
                    }
            }
            if (rows.isNotEmpty()) sheet.addView(ctx.glGroup(rows), LinearLayout.LayoutParams(-1, -2))
            val free = (0 until (single?.length() ?: 0)).mapNotNull { single?.optJSONObject(it) }
            val picked = ArrayList<String>()
            val done: (Api.Res) -> Unit = { r -> if (r is Api.Res.Ok) { close(); then() } else { picked.clear(); leave = null; ctx.failSnack(r) } }
            if (free.size >= 2 || (free.isNotEmpty() && rows.isNotEmpty())) {
                sheet.addView(ctx.glSectionHead("Without a partner"))
                sheet.addView(ctx.glGroup(free.map { p ->
                    ctx.glChoiceRow(str(p, "name") ?: "Player", false) {
                        val id = str(p, "participantId") ?: str(p, "id") ?: return@glChoiceRow
                        leave?.let { (side, out) -> return@glChoiceRow Api.livePairReplace(ctx, eventId, side, out, id, done) }
                        if (id in picked) return@glChoiceRow else picked.add(id)
                        if (picked.size == 2) Api.livePairCreate(ctx, eventId, picked[0], picked[1], done)
                    }
                }), LinearLayout.LayoutParams(-1, -2))
                sheet.addView(ctx.hintNote("Tap two players to make them a pair, or a pair's player and then one of these to swap them."))
            }
            if (rows.isEmpty() && free.size < 2) sheet.addView(ctx.hintNote("No pairs to change tonight."))
        }
    }
}

private val R_PEOPLE get() = com.zenvotor.app.R.drawable.ic_people

/** What the preview says would happen, e.g. "2 byes · decided by group results". */
fun JSONObject.decideByesSub(): String {
    val n = optInt("byes", optJSONArray("byes")?.length() ?: 0)
    return listOfNotNull("$n ${if (n == 1) "bye" else "byes"}", str(this, "ruleLabel")).joinToString(" · ")
}

/** Decide the remaining playoff byes now, after the organiser confirms what the preview shows. */
fun askDecideByes(ctx: Context, eventId: String, preview: JSONObject, then: () -> Unit) {
    ctx.uiConfirmSheet("Decide byes now?", "${preview.decideByesSub()}. The players who get them go straight into the bracket.",
        confirm = "Decide", cancel = "Cancel", red = false) {
        Api.decideByes(ctx, eventId) { r -> if (r is Api.Res.Ok) then() else ctx.failSnack(r) }
    }
}

/** The tablets and laptops on the evening's boards; one can be disconnected. */
fun openBoardDevicesSheet(ctx: Context, eventId: String) {
    Api.boardDevices(ctx, eventId) { res ->
        val arr = (res as? Api.Res.Ok)?.json?.optJSONArray("devices") ?: return@boardDevices ctx.failSnack(res)
        ctx.uiFormSheet("Board devices") { sheet, close ->
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            if (list.isEmpty()) sheet.addView(ctx.hintNote("No device is on a board. Open the event on a tablet with the board PIN."))
            else sheet.addView(ctx.glGroup(list.map { d ->
                val sid = str(d, "sessionId") ?: ""
                ctx.glRow(null, 0, str(d, "name") ?: "Device", d.optInt("boardNumber", 0).takeIf { it > 0 }?.let { "Board $it" } ?: "No board",
                    right = ctx.uiTertiaryDanger("Disconnect") {
                        Api.boardDeviceDisconnect(ctx, eventId, sid) { r -> if (r is Api.Res.Ok) close() else ctx.failSnack(r) }
                    })
            }), LinearLayout.LayoutParams(-1, -2))
        }
    }
}

@JvmName("openEventRulesSheetOf")
fun openEventRulesSheet(ctx: Context, eventId: String, rules: MatchStartRules, handicap: Boolean, usesSets: Boolean,
                        then: (MatchStartRules, Boolean) -> Unit) = ctx.openEventRulesSheet(eventId, rules, handicap, usesSets, then)
