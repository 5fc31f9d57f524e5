/*
 * Edits a club competition's name, description, fixture format, start date and management mode,
 * and sends only the fields that changed. The server JSON lives in `view`. seed() copies its
 * values into the orig* snapshots and into the working fields, then repaints each holder. build()
 * lays out the form and calls seed() last. Format controls are editable only while the tournament
 * status is "open", and the mode and delete sections depend on viewer permissions. dirty(),
 * savable() and save() compare the working values with the snapshots, and failed() answers a
 * version conflict by reloading and reseeding.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.CLUB_CUP_MODES
import com.zenvotor.app.core.CLUB_CUP_PRESETS
import com.zenvotor.app.core.clubCupFormatLabelOf
import com.zenvotor.app.core.clubCupPresetHint
import com.zenvotor.app.core.clubCupPresetTitle
import com.zenvotor.app.core.clubCupAboutTone
import com.zenvotor.app.core.clubCupDateLabel
import com.zenvotor.app.core.clubCupModeTitle
import com.zenvotor.app.core.clubCupNameTone
import com.zenvotor.app.core.clubCupPlaysFact
import com.zenvotor.app.core.clubCupPlaysHint
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import org.json.JSONObject

// Settings editor for a club competition: name, description, format and who manages it.
class ClubCupSettingsScreen(
    ctx: Context,
    nav: Nav?,
    private val cupId: String,
    view: JSONObject,
    private val onChanged: () -> Unit,
) : ClubFormScreen(ctx, nav, "Competition settings") {
    private var view: JSONObject = view
    override val parentTitle = "competition"
    override val subtitle = "Name, description, format and who manages it."

    /**
     * Falls back to an empty object, so lookups on a response without "tournament" read from an
     * empty object rather than a null one.
     */
    private val tournament: JSONObject get() = view.optJSONObject("tournament") ?: JSONObject()
    /**
     * True only when viewer.can.<k> is present and true; a missing level at any depth gives false.
     */
    private fun can(k: String): Boolean =
        view.optJSONObject("viewer")?.optJSONObject("can")?.optBoolean(k, false) == true
    /**
     * Recomputed on each access, so after failed() replaces `view`, dirty() and save() use the
     * fresh status.
     */
    private val open: Boolean get() = tournament.str("status") == "open"

    /**
     * The limit is 60 or the stored name's length, whichever is larger: a 75-character stored name
     * gives 75, and a 20-character one gives 60.
     */
    private val name = UiField(
        ctx, "e.g. City Club League", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        max = maxOf(60, (tournament.str("name") ?: "").length),
        tone = { n: Int -> clubCupNameTone(n) },
    )
    private val about = UiField(
        ctx, "When, where, who it's for",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        1000, 3..6,
        tone = { n: Int -> clubCupAboutTone(n) },
    )
    /**
     * Gates the blank-name error in onFocus, so it appears only after onText has fired at least
     * once.
     */
    private var nameTouched = false

    /**
     * Server values captured by seed(); dirty() and save() diff the working values against these.
     */
    private var origName = ""
    private var origAbout = ""
    private var origPreset = 0
    private var origTwice = false
    private var origStart: String? = null
    private var origMode = 0

    /**
     * Working selections: an index into CLUB_CUP_PRESETS, the play-twice flag, and an index into
     * CLUB_CUP_MODES.
     */
    private var preset = 0
    private var twice = false
    private var mode = 0
    /**
     * Picking a day repaints the date field and re-evaluates the form.
     */
    private val day = DayPick(ctx) { paintDate(); refresh() }.also { it.minToday = true }

    private val formatHolder = FrameLayout(ctx)
    private val playsHolder = FrameLayout(ctx)
    private val playsHint = ctx.label("", 13.5f, -1711276033).also { it.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0) }
    private val dateHolder = FrameLayout(ctx)
    /**
     * Created once and reused; paintModes() only clears and refills its children.
     */
    private val modeBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; cupRadioCard(ctx, this) }

    private fun seed() {
        val t = tournament
        origName = t.str("name") ?: ""
        origAbout = t.str("description") ?: ""
        // indexOf gives -1 for a missing or unknown preset string, and coerceAtLeast(0) turns that
        // into the first preset.
        origPreset = CLUB_CUP_PRESETS.indexOf(t.str("formatPreset")).coerceAtLeast(0)
        origTwice = t.optBoolean("doubleRoundRobin", false)
        origStart = t.str("startsOn")
        origMode = CLUB_CUP_MODES.indexOf(t.str("managementMode")).coerceAtLeast(0)
        // Overwrites anything the user typed, because seed() also runs after a conflict reload.
        name.input.setText(origName); about.input.setText(origAbout)
        preset = origPreset; twice = origTwice; day.iso = origStart; mode = origMode
        paintFormat(); paintPlays(); paintDate(); paintModes(); refresh()
    }

    override fun build(body: LinearLayout) {
        body.addView(ctx.uiCaption("Name", true)); body.addView(name.free(), LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.uiCaption("Description")); body.addView(about.free(), LinearLayout.LayoutParams(-1, -2))
        // Read once at layout time; the form shows either editable format controls or a read-only
        // summary.
        if (open) {
            body.addView(ctx.uiCaption("Fixture format", false, 22))
            body.addView(formatHolder, LinearLayout.LayoutParams(-1, -2))
            ctx.label("Each game is 501, first to 2 legs. The club that wins more games wins the fixture; a draw is possible.", 13.5f, -1711276033)
                .also { it.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0); body.addView(it) }
            ctx.label("Points: win 3 · draw 1 · loss 0.", 12f, 1392508927)
                .also { it.setPadding(dp(ctx, 2), dp(ctx, 4), 0, 0); body.addView(it) }

            body.addView(ctx.uiCaption("Each club plays"))
            body.addView(playsHolder, LinearLayout.LayoutParams(-1, -2))
            body.addView(playsHint.free())

            body.addView(ctx.uiCaption("Starts"))
            body.addView(dateHolder, LinearLayout.LayoutParams(-1, -2))
            ctx.label("A guide for clubs. Each fixture gets its own date in the schedule.", 12f, 1392508927)
                .also { it.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0); body.addView(it) }
        } else {
            body.addView(ctx.uiCaption("Format", false, 22))
            body.addView(
                cupFacts(ctx, listOf(
                    Triple(R.drawable.ic_dart, clubCupFormatLabelOf(tournament), false),
                    Triple(R.drawable.ic_repost, clubCupPlaysFact(tournament.optBoolean("doubleRoundRobin", false)), false),
                )),
                LinearLayout.LayoutParams(-1, -2),
            )
            ctx.label("The schedule is made — the format stays as it is.", 13.5f, 1392508927)
                .also { it.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0); body.addView(it) }
        }

        if (can("change_mode")) {
            body.addView(ctx.uiCaption("Who manages", false, 22))
            body.addView(modeBox, LinearLayout.LayoutParams(-1, -2))
        }

        // Deleting is offered only while the competition is still open.
        if (can("delete") && open) dangerZone(body)

        // Listeners are attached before seed(), so the setText calls in seed() go through them.
        name.onText = { nameTouched = true; if (!it.isBlank()) name.error = null; refresh() }
        name.onFocus = { focused -> if (!focused && nameTouched && name.text.isBlank()) name.error = "Give the competition a name." }
        about.onText = { refresh() }
        // Runs last so the holders are already in the layout when they are painted.
        seed()
    }

    private fun paintFormat() {
        formatHolder.removeAllViews()
        formatHolder.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            cupRadioCard(ctx, this)
            CLUB_CUP_PRESETS.forEachIndexed { i, p ->
                if (i > 0) addView(
                    cupHairline(ctx),
                    LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))).apply { leftMargin = dp(ctx, 38) },
                )
                // Rows are disabled while busy. A tap stores the index and rebuilds the whole list
                // so only the chosen row shows as selected.
                addView(uiRadioRow(ctx, clubCupPresetTitle(p), clubCupPresetHint(p), i == preset, !busy) {
                    preset = i; paintFormat(); refresh()
                })
            }
        }, FrameLayout.LayoutParams(-1, -2))
        formatHolder.alpha = if (busy) 0.5f else 1f
    }

    private fun paintPlays() {
        playsHolder.removeAllViews()
        // Taps are ignored while busy; segment index 1 means "Twice".
        playsHolder.addView(uiSegment(ctx, listOf("Once", "Twice"), if (twice) 1 else 0) { if (!busy) { twice = it == 1; paintPlays(); refresh() } })
        playsHint.text = clubCupPlaysHint(twice)
        playsHolder.alpha = if (busy) 0.5f else 1f
    }

    private fun paintDate() {
        dateHolder.removeAllViews()
        // The second callback clears the date to null, which save() sends as JSON null if a date
        // was stored.
        dateHolder.addView(ctx.uiDateField(clubCupDateLabel(day.iso), !busy,
            { day.open() }, { day.iso = null; paintDate(); refresh() }),
            FrameLayout.LayoutParams(-1, -2))
    }

    private fun paintModes() {
        modeBox.removeAllViews()
        CLUB_CUP_MODES.forEachIndexed { i, m ->
            if (i > 0) modeBox.addView(
                cupHairline(ctx),
                LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))).apply { leftMargin = dp(ctx, 38) },
            )
            modeBox.addView(uiRadioRow(ctx, clubCupModeTitle(m), modeHint(m), i == mode, !busy) { mode = i; paintModes(); refresh() })
        }
    }

    private fun dangerZone(body: LinearLayout) {
        body.addView(ctx.uiSectionHead("Danger zone"))
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(18, T.alpha(-107427, 0.55), T.alpha(-107427, 0.18))
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
            addView(ctx.label("Delete the competition before the schedule is made. The clubs in it are simply out.", 13.5f, -1711276033))
            addView(
                uiDestructive(ctx, "Delete competition") { confirmDelete() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) },
            )
        }
        body.addView(box, LinearLayout.LayoutParams(-1, -2))
    }

    private fun confirmDelete() {
        // Also checked in delete(), since busy can change while the sheet is open.
        if (busy) return
        val label = tournament.str("name") ?: "this competition"
        ctx.uiConfirmSheet(
            "Delete $label?", "The clubs in it are simply out. This can't be undone.",
            "Delete", "Keep",
        ) { delete() }
    }

    private fun delete() {
        if (busy) return
        // busy is set before lock(), because the paint methods read busy to disable rows. Both are
        // reset when the callback runs, whatever the result.
        busy = true; lock(true)
        Api.clubCupDelete(ctx, cupId) { r ->
            busy = false; lock(false)
            when (r) {
                is Api.Res.Ok -> {
                    ClubCompsChanges.bump()
                    // Pop this editor and the screen beneath it.
                    nav?.let { if (it.isTop(this)) { it.pop(); it.pop() } }
                    ctx.windowSnack("Competition deleted.")
                }
                is Api.Res.Err -> button.uiSnackbar(r.message, -495247)
            }
        }
    }

    /**
     * Format fields count only while open, and mode only with change_mode, matching exactly what
     * save() sends. For example, a closed competition with a changed preset index is not dirty.
     */
    override fun dirty(): Boolean =
        name.text.trim() != origName || about.text.trim() != origAbout ||
            (open && (preset != origPreset || twice != origTwice || day.iso != origStart)) ||
            (can("change_mode") && mode != origMode)

    /**
     * A blank name blocks saving even when other fields changed.
     */
    override fun savable(): Boolean = name.text.isNotBlank() && dirty()

    /**
     * Each holder is rebuilt so its controls pick up the current busy state.
     */
    override fun lock(on: Boolean) { name.locked = on; about.locked = on; paintFormat(); paintPlays(); paintDate(); paintModes() }

    override fun save(done: (Api.Res) -> Unit) {
        // Echoes the stored version, so the server can reject a stale edit with the 409 handled in
        // failed().
        val body = JSONObject().put("version", tournament.optInt("version", 0))
        if (name.text.trim() != origName) body.put("name", name.text.trim())
        // An empty trimmed description is sent as JSON null: "   " trims to "", ifEmpty gives
        // null, and the elvis turns that into JSONObject.NULL.
        if (about.text.trim() != origAbout) body.put("description", about.text.trim().ifEmpty { null } ?: JSONObject.NULL)
        if (open) {
            if (preset != origPreset) body.put("formatPreset", CLUB_CUP_PRESETS[preset])
            if (twice != origTwice) body.put("doubleRoundRobin", twice)
            // A cleared date becomes JSON null rather than omitting the key.
            if (day.iso != origStart) body.put("startsOn", day.iso ?: JSONObject.NULL)
        }
        if (can("change_mode") && mode != origMode) body.put("managementMode", CLUB_CUP_MODES[mode])
        Api.clubCupPatch(ctx, cupId, body) { r ->
            if (r is Api.Res.Ok) { ClubCompsChanges.bump(); onChanged() }
            done(r)
        }
    }

    override fun failed(r: Api.Res.Err): Boolean {
        // Returns false for any other error, leaving it to the caller; returning true means it is
        // handled here.
        if (r.code != 409 || r.reason != "version_conflict") return false
        Api.clubCup(ctx, cupId) { res ->
            val fresh = (res as? Api.Res.Ok)?.json
            // Reseeding replaces the snapshots and discards unsaved edits. The layout built from
            // the old open status is not rebuilt.
            if (fresh != null) { view = fresh; seed(); button.uiSnackbar("Someone changed this meanwhile — here's the latest.", -2054144) }
            else button.uiSnackbar("Someone changed this meanwhile — couldn't load the latest. Reopen to try again.", -495247)
        }
        return true
    }
}
