/*
 * Edits a league's name, about text and points note, and shows its logo, points per place, active
 * state and a delete action. load chains four requests: settings, the overview for isActive, saved
 * rules, and event defaults when no rules are saved. It then hands only the settings result to the
 * base screen. draw builds the page, and each field change runs paint, which enables the pinned
 * Save button only when the form differs from the orig values and is valid. One busy flag blocks
 * save, logo, active, delete and back while any request runs.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.deleteConfirmed
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

// ── Liga-Einstellungen ──

internal fun Context.lsGroupLabel(text: String, topDp: Int = 16): TextView =
    dsGroupLabel(this, text, topDp).apply { setPadding(dp(this@lsGroupLabel, 2), dp(this@lsGroupLabel, topDp), 0, dp(this@lsGroupLabel, 8)) }

/** League settings: logo, name, about, the points note, the active state and deletion. */
class LeagueSettingsScreen(
    ctx: Context,
    nav: Nav,
    private val orgId: String,
    private val leagueId: String,
    private val leagueName: String,
) : ApiScreen(ctx, "", "Nothing to settle here", nav) {

    override val parentTitle = "league"
    override val showsStatus = false

    /**
     * Null when the settings request failed; draw then falls back to leagueName and empty text.
     */
    private var settings: JSONObject? = null
    /**
     * Null when the overview failed or had no isActive field; stateBlock then draws nothing.
     */
    private var active: Boolean? = null
    /**
     * The saved points rules, or the event defaults when none are saved; null or empty hides the
     * points block.
     */
    private var rules: JSONArray? = null
    private var busy = false
    /**
     * Set after the first draw, so later redraws leave the fields and their typed text alone.
     */
    private var filledOnce = false

    private val name = UiField(ctx, hint = "e.g. Go to PDC", inputType = InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, max = NAME_MAX)
    private val about = UiField(ctx, hint = "What this league is and who plays in it",
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        max = null, lines = 3..6)
    private val points = UiField(ctx, hint = "How points are earned, in words",
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        max = null, lines = 2..6)

    /**
     * Save is enabled through paint, which requires a change, a valid name and no running request.
     */
    private val button = UiPrimaryButton(ctx, "Save") { save() }
    private val bar = ctx.uiPinnedBar()

    /**
     * The baseline that dirty compares against; set on the first fill and again after each
     * successful save.
     */
    private var origName = ""; private var origAbout = ""; private var origPoints = ""

    /**
     * Wraps the base screen's view so its content takes the remaining height and the save bar is
     * pinned underneath it.
     */
    override fun view(): View {
        val inner = super.view()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(inner, LinearLayout.LayoutParams(-1, 0, 1f))
            // The bar is emptied first so it holds just the one Save button.
            bar.removeAllViews(); bar.addView(free(button), LinearLayout.LayoutParams(-1, -2))
            // The bar stays hidden until draw runs, so Save is not offered while loading or on an
            // error page.
            bar.visibility = View.GONE; addView(bar, LinearLayout.LayoutParams(-1, -2))
            // A non-blank name clears an earlier "Give the league a name" error as soon as the
            // user types.
            name.setOnText { if (it.isNotBlank()) name.setError(null); paint() }
            about.setOnText { paint() }
            points.setOnText { paint() }
        }
    }

    /**
     * Placeholders shaped like the page: a title line, a 72dp block and three 52dp blocks.
     */
    override fun loading(into: LinearLayout) {
        into.addView(ctx.uiSkeletonLine(0.6f, 26, 8))
        into.addView(ctx.uiSkeleton(72, 16), LinearLayout.LayoutParams(-1, ctx.dp(72)).apply { topMargin = ctx.dp(18) })
        repeat(3) {
            into.addView(ctx.uiSkeleton(52, 12), LinearLayout.LayoutParams(-1, ctx.dp(52)).apply { topMargin = ctx.dp(24) })
        }
    }

    /**
     * Each branch calls then once, always with the settings result, so the screen's ok or error
     * state depends only on that call; failed overview or rules calls just leave active or rules
     * null.
     */
    override fun load(then: (Api.Res) -> Unit) =
        Api.leagueSettings(ctx, leagueId) { res ->
            settings = (res as? Api.Res.Ok)?.json
            // `isActive` is read off the overview.
            Api.leagueOverview(ctx, orgId, leagueId) { ov ->
                (ov as? Api.Res.Ok)?.json?.let { j -> if (j.has("isActive")) active = j.optBoolean("isActive", true) }
                // The saved rules first; without any, the defaults an event would get.
                Api.leagueRules(ctx, orgId, leagueId) { rr ->
                    rules = (rr as? Api.Res.Ok)?.json?.optJSONArray("items")
                    // Defaults are fetched only when no rules are saved or the saved list is
                    // empty.
                    if (rules == null || rules!!.length() == 0) {
                        Api.leagueEventDefaults(ctx, orgId, leagueId) { dr ->
                            rules = (dr as? Api.Res.Ok)?.json?.optJSONArray("pointsRules")
                            then(res)
                        }
                    } else then(res)
                }
            }
        }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String = draw(into)

    /**
     * Trimmed comparison, so "Pro League " against a stored "Pro League" is not a change.
     */
    private fun dirty() = name.text.trim() != origName.trim() || about.text.trim() != origAbout.trim() || points.text.trim() != origPoints.trim()
    /**
     * The name must be non-blank and at most NAME_MAX characters after trimming.
     */
    private fun valid() = name.text.isNotBlank() && name.text.trim().length <= NAME_MAX

    private fun paint() { button.setReady(!busy && dirty() && valid()) }

    // Back is caught as long as there is something to lose.

    override fun interceptBack(proceed: () -> Unit): Boolean {
        // Back is swallowed while a request is running.
        if (busy) return true
        // Returning false lets back go ahead when nothing would be lost.
        if (!dirty()) return false
        // proceed runs only from the sheet's Discard action; Keep editing leaves the screen open.
        ctx.uiConfirmSheet("Discard changes?", "Your edits will be lost.",
            "Discard", "Keep editing") { proceed() }
        return true
    }

    /**
     * Builds the whole page into `into`; it is called again by redrawKeepingForm, and because the
     * fields are reused, a redraw shows the current settings, active state and rules without
     * touching typed text.
     */
    private fun draw(into: LinearLayout): String {
        val s = settings
        // Fields are filled only once, so a redraw keeps what was typed.
        if (!filledOnce) {
            // If the settings have no name, the name passed in when the screen was opened is used.
            origName = s?.str("name") ?: leagueName
            origAbout = s?.str("description") ?: ""
            origPoints = s?.str("pointsSystemInfo") ?: ""
            name.input.setText(origName)
            about.input.setText(origAbout)
            points.input.setText(origPoints)
            filledOnce = true
        }
        bar.visibility = View.VISIBLE

        into.addView(ctx.dsPageTitle("League settings",
            "What players see about ${s?.str("name") ?: leagueName}, and whether it takes new events."), LinearLayout.LayoutParams(-1, -2))

        into.addView(ctx.uiSectionHead("Logo"))
        // Null when there is no logo; it picks the caption, the button text and whether Remove is
        // shown.
        val logo = s?.str("logoUrl")
        into.addView(ctx.card().apply {
            val row = ctx.row(0, ctx.dp(14)).apply { gravity = Gravity.CENTER_VERTICAL
                addView(ctx.markSquare(s?.str("name") ?: leagueName, 56, 14, logo))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label("Logo", 15f, 0xFFF2F5F9.toInt(), true))
                    addView(ctx.label(if (logo != null) "Shown on every card of this league." else "No logo yet — the letters stand in.",
                        13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, ctx.dp(4), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row, LinearLayout.LayoutParams(-1, -2))
            addView(ctx.row(0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(14), 0, 0)
                addView(ctx.uiSecondary(if (logo != null) "Change the logo" else "Choose a logo") { pickLogo() },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (logo != null) addView(ctx.uiTertiary("Remove") { dropLogo() })
            }, LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))

        into.addView(ctx.uiSectionHead("Profile"))
        into.addView(ctx.card().apply {
            addView(ctx.lsGroupLabel("Name *", 0)); addView(free(name), LinearLayout.LayoutParams(-1, -2))
            addView(ctx.lsGroupLabel("About")); addView(free(about), LinearLayout.LayoutParams(-1, -2))
            addView(ctx.lsGroupLabel("Points system")); addView(free(points), LinearLayout.LayoutParams(-1, -2))
            addView(ctx.label("A note for players. Points per place are set on each event.", 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(ctx.dp(2), ctx.dp(8), 0, 0) })
        }, LinearLayout.LayoutParams(-1, -2))

        // Each block may leave itself out: rules when none are usable, status when the active
        // state is unknown.
        rulesBlock(into)
        stateBlock(into)
        dangerBlock(into)
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))
        // Sets the Save button state for the fields just filled.
        paint()
        return ""
    }

    // — points for a place. —

    private val ruleTypes = listOf("group_participation" to "Played in a group", "group_qualifier" to "Left the group",
        "playoff_round_1" to "Playoff, round 1", "playoff_quarterfinal" to "Quarter-final",
        "playoff_semifinal" to "Semi-final", "playoff_finalist" to "Finalist", "tournament_winner" to "Winner")

    /** What each place is worth, read-only. The winner gets the crown, the other places the trophy. */
    private fun rulesBlock(into: LinearLayout) {
        // Maps ruleType to points; a repeated ruleType keeps the last value, a missing points
        // value counts as 0, and entries without a ruleType are skipped.
        val by = HashMap<String, Int>()
        rules?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                o.str("ruleType")?.let { t -> by[t] = o.optInt("points", 0) }
            }
        }
        // No section is shown when no rule could be read.
        if (by.isEmpty()) return
        into.addView(ctx.uiSectionHead("Points for a place"))
        // Rows follow the order of ruleTypes, not the server order, and types not in that list are
        // never shown; rules {tournament_winner: 100, group_qualifier: 10} give "Left the group
        // 10" and then "Winner 100".
        val legs = ruleTypes.mapNotNull { (type, title) ->
            val pts = by[type] ?: return@mapNotNull null
            val winner = type == "tournament_winner"
            // Gold for the winner, purple for any playoff_ type, and translucent white for group
            // rules.
            val tone = when {
                winner -> 0xFFFCCB4F.toInt()
                type.startsWith("playoff") -> 0xFF9B6BFF.toInt()
                else -> 0x99FFFFFF.toInt()
            }
            ctx.row(0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = ctx.dp(56)
                setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(16), ctx.dp(8))
                addView(ctx.dsIconTile(if (winner) R.drawable.ic_crown else R.drawable.ic_trophy, tone, 36, 20), LinearLayout.LayoutParams(ctx.dp(36), ctx.dp(36)))
                addView(ctx.label(title, 14f, 0xFFF2F5F9.toInt()).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ctx.number("$pts", 16f, if (winner) 0xFFFCCB4F.toInt() else 0xFFF2F5F9.toInt()))
            }
        }
        into.addView(ctx.uiSettingCard(legs), LinearLayout.LayoutParams(-1, -2))
        into.addView(ctx.label("Set when an event is created. This is what the last one used.",
            13.5f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(2), ctx.dp(8), 0, 0) })
    }

    // — active —

    private fun stateBlock(into: LinearLayout) {
        // An unknown active state hides the whole status section.
        val on = active ?: return
        into.addView(ctx.uiSectionHead("Status"))
        // One glass surface for the row and its toggle.
        into.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(18)
            addView(ctx.dsListRow(
                ctx.dsIconTile(R.drawable.ic_bolt, when { on -> 0xFF9B6BFF.toInt(); else -> 0x99FFFFFF.toInt() }, 44, 22),
                title = if (on) "Active" else "Paused",
                sub = if (on) "Takes new events. Pausing keeps everything played and stops new events."
                    else "Doesn't take new events. Everything played stays in the table.",
                chip = ctx.uiStatusChip(if (on) "ACTIVE" else "INACTIVE", if (on) ChipTone.TEXT2 else ChipTone.TEXT3)),
                LinearLayout.LayoutParams(-1, -2))
            // The pill always asks for the opposite of the current state.
            addView(ctx.dsOutlinePill(if (on) "Pause the league" else "Make it active", 0xFF22D3EE.toInt()
            ) { askActive(!on) },
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(70); bottomMargin = ctx.dp(14) })
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Activating runs at once; pausing first needs confirmation from the sheet.
     */
    private fun askActive(want: Boolean) {
        if (busy) return
        if (want) { setActive(true); return }
        ctx.uiConfirmSheet("Pause the league?",
            "It stops taking new events. Played events and the standings stay.", "Pause", "Keep active", false) { setActive(false) }
    }

    private fun setActive(on: Boolean) {
        // Running paint while busy disables Save until the request returns.
        busy = true; paint()
        Api.leagueSetActive(ctx, orgId, leagueId, on) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { active = on
                    button.uiSnackbar(if (on) "The league is active." else "The league is paused."); redrawKeepingForm() }
                is Api.Res.Err -> { paint()
                    // A 403 gets a fixed permission message; other errors show the server's
                    // message.
                    button.uiSnackbar(if (r.code == 403) "Only the brand's creator or a full-rights admin can do this."
                        else r.message, 0xFFF87171.toInt()) }
            }
        }
    }

    // — danger zone —

    private fun dangerBlock(into: LinearLayout) {
        into.addView(ctx.uiSectionHead("Danger zone"))
        into.addView(ctx.card().apply {
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(6))
            addView(ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL
                addView(ctx.dsIconTile(R.drawable.ic_trash, 0xFFFE5C5D.toInt(), 44, 22))
                addView(ctx.label("Its events, standings and seasons go with it. This can't be undone.",
                    13.5f, 0xFF8A94AD.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
            addView(ctx.uiTertiaryDanger("Delete the league") { deleteSheet() }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(4); leftMargin = ctx.dp(44) })
        }, LinearLayout.LayoutParams(-1, -2))
    }

    private fun deleteSheet() {
        // The trimmed current name is what the user must type, and it is also the field's hint.
        val real = (settings?.str("name") ?: leagueName).trim()
        val typed = UiField(ctx, hint = real, inputType = InputType.TYPE_CLASS_TEXT, max = null)
        ctx.uiFormSheet("Delete the league?") { panel, close ->
            panel.addView(ctx.label(
                "Its events, standings and seasons go with it. This can't be undone. Type “$real” to confirm.",
                14f, 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(8), 0, ctx.dp(12)) })
            panel.addView(typed, LinearLayout.LayoutParams(-1, -2))
            panel.addView(ctx.uiDestructive("Delete for good") {
                // deleteConfirmed decides whether the typed text matches; on a mismatch the sheet
                // stays open with an error.
                if (!deleteConfirmed(typed.text, real)) { typed.setError("Type the league's name exactly."); return@uiDestructive }
                // The sheet is closed before the delete request starts.
                close(); remove(real)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
            panel.addView(ctx.uiSecondary("Keep") { close() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        }
    }

    private fun save() {
        // Validation repeats valid so its error messages are shown even if save is reached with a
        // bad name.
        if (busy) return
        val n = name.text.trim()
        if (n.isEmpty()) { name.setError("Give the league a name."); return }
        if (n.length > NAME_MAX) { name.setError("Up to $NAME_MAX characters."); return }

        // The name is sent trimmed; blank about or points text is sent as JSON null through
        // putText.
        val body = JSONObject().put("name", n)
        putText(body, "description", about.text); putText(body, "pointsSystemInfo", points.text)

        // The trimmed text is captured before the request, so text typed while it runs is still
        // counted as a change after success.
        val sentAbout = about.text.trim(); val sentPoints = points.text.trim()
        busy = true; button.setBusy(true)
        Api.leagueSettingsSave(ctx, leagueId, body) { r ->
            busy = false; button.setBusy(false)
            when (r) {
                is Api.Res.Ok -> { origName = n; origAbout = sentAbout; origPoints = sentPoints
                    paint(); button.uiSnackbar("Saved.") }
                is Api.Res.Err -> button.uiSnackbar(r.message, 0xFFF87171.toInt(), "Retry") { save() }
            }
        }
    }

    // Blank text is sent as JSON null.
    private fun putText(body: JSONObject, key: String, raw: String) { val t = raw.trim(); body.put(key, if (t.isEmpty()) JSONObject.NULL else t) }

    // — logo —

    private fun redrawKeepingForm() { // re-draws over the form, without going back to loading
        // The page is rebuilt from the current settings, active state and rules; because
        // filledOnce is set, the fields keep what was typed and it still counts as a change.
        content.removeAllViews(); draw(content)
    }

    private fun pickLogo() {
        if (busy) return
        // The picker needs an Activity context; any other context only gets a snackbar.
        val act = ctx as? Activity
        if (act == null) { button.uiSnackbar("Cannot open the gallery from here.", 0xFFF87171.toInt()); return }
        val opened = PhotoPick.open(act) { uri ->
            uri ?: return@open // the picker was cancelled
            PhotoPick.prepare(ctx, uri) { png, why ->
                if (png == null) { button.uiSnackbar(why ?: "That picture did not open.", 0xFFF87171.toInt()); return@prepare }
                // busy is set only once the picture has been prepared, so an open picker blocks
                // nothing.
                busy = true; paint()
                Api.leagueLogoUpload(ctx, leagueId, png) { r ->
                    busy = false
                    when (r) {
                        is Api.Res.Ok -> {
                            // A returned logo address is copied into settings, so the redraw shows
                            // the new logo without a refetch.
                            r.json?.str("logoUrl")?.let { settings?.put("logoUrl", it) }
                            button.uiSnackbar("Logo set.")
                            // no address came back, so the page is fetched again
                            if (r.json?.str("logoUrl") == null) reload() else redrawKeepingForm()
                        }
                        is Api.Res.Err -> { paint(); button.uiSnackbar(r.message, 0xFFF87171.toInt()) }
                    }
                }
            }
        }
        // open returning false means no picker could be started.
        if (!opened) button.uiSnackbar("No gallery app answered.", 0xFFF87171.toInt())
    }

    private fun dropLogo() {
        if (busy) return
        busy = true; paint()
        // Sends only logoUrl as JSON null, so the name and texts are not part of this request.
        Api.leagueSettingsSave(ctx, leagueId, JSONObject().put("logoUrl", JSONObject.NULL)) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { settings?.remove("logoUrl")
                    button.uiSnackbar("Logo removed."); redrawKeepingForm() }
                is Api.Res.Err -> { paint(); button.uiSnackbar(r.message, 0xFFF87171.toInt()) }
            }
        }
    }

    /**
     * Deletes the league; on success it moves to the league list.
     */
    private fun remove(real: String) {
        if (busy) return
        busy = true; paint()
        Api.leagueDelete(ctx, orgId, leagueId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Back to the list of leagues, since this one is gone.
                    nav?.go("leagues")
                    // The confirmation uses windowSnack instead of the button's snackbar, since
                    // this screen is being left.
                    ctx.windowSnack("“$real” is deleted.")
                }
                is Api.Res.Err -> { paint(); button.uiSnackbar(r.message, 0xFFF87171.toInt()) }
            }
        }
    }

    /**
     * The name limit used by the field, by valid and by save.
     */
    companion object { const val NAME_MAX = 120 }
}
