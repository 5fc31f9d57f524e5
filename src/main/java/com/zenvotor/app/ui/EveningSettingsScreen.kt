/*
 * Builds the organiser's manage page for one event from the event JSON `e` and a set of server
 * calls. `view` and `onShow` both run `draw`, which fills the vertical `body` with a card and up
 * to four sections. Each section picks its rows from `status`, `started`, `offline` and `quick`.
 * Edits go through text screens, choice screens or sheets, and are saved by `patchAnnouncement` or
 * `patchRegistration`, which copy the saved keys into `e`, call `onChanged` and redraw. Several
 * rows start their own reads (fees, bye rule, byes preview, board PIN) and fill their value labels
 * when the answer lands, if the row is still attached. The announce, cancel and delete actions
 * check the shared `busy` flag before sending.
 */
package com.zenvotor.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.clubDayTime
import com.zenvotor.app.core.completedLabel
import com.zenvotor.app.core.decideByesIdleText
import com.zenvotor.app.core.deleteConfirmed
import com.zenvotor.app.core.groupedPin
import com.zenvotor.app.core.isQuickEvening
import com.zenvotor.app.core.averageRangeLabel
import com.zenvotor.app.core.startRulesChips
import com.zenvotor.app.core.startRulesFromGameConfig
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The organiser's settings for one event: the event card, Entry,
 * Rules, Boards & screens, and End / Cancel / Delete at the bottom.
 */
class EveningSettingsScreen(
    ctx: Context,
    private val nav: Nav?,
    private val eventId: String,
    private val e: JSONObject,
    private val mine: Boolean,
    private val signedUp: Int,
    private val onChanged: () -> Unit,
    private val onDeleted: () -> Unit,
) : Screen(ctx) {
    // A cancel, delete or announce request is in flight.
    private var busy = false

    // The event's entry-fee summary; `null` until read.
    private var fees: JSONObject? = null

    /**
     * The one container the screen rebuilds: `redraw` empties it and `draw` fills it again, while
     * the scroll view made in `view` keeps wrapping the same instance.
     */
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    override val parentTitle = "event"

    // Started once `startedAt` is set, or the status is past the start.
    private val started: Boolean
        get() = str(e, "startedAt") != null ||
            status in listOf("in_session", "completed", "cancelled")
    /**
     * Read from `e` on every access, like the other getters here, so it reflects whatever `e`
     * holds at that moment.
     */
    private val status: String? get() = str(e, "status")

    /** Every event except an online one. */
    private val offline: Boolean get() = str(e, "mode") != "online"

    /** A quick evening: no boards, no PIN. */
    private val quick: Boolean
        get() = isQuickEvening(str(e, "mode"), str(e, "offlineTournamentType"),
            str(e, "visibility"),
            e.takeIf { it.has("isQuick") }?.optBoolean("isQuick"))

    /**
     * Draws once and wraps `body` in a scroll container; every later refresh goes through `redraw`
     * on the same `body`.
     */
    override fun view(): View {
        draw()
        return screenScroll(ctx, body)
    }

    /**
     * Rebuilds each time the screen is shown again, so rows come from the current `e`. Because the
     * payments callback cleared `fees`, the card also reads the fee summary again.
     */
    override fun onShow() {
        redraw()
    }

    // Re-render in place after a value changed.
    private fun redraw() {
        // Without clearing first, `draw` would append a second copy of every section.
        body.removeAllViews()
        draw()
    }

    /**
     * Sections are added in a fixed top-to-bottom order. Each returns early and adds nothing when
     * it does not apply, so a cancelled online event gets only the card and the close group.
     */
    private fun draw() {
        body.addView(glTitle(ctx, "Manage"))
        // -1 and -2 are Android's match-parent and wrap-content layout sizes, used the same way
        // throughout this class.
        body.addView(eventCard(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        entrySection()
        rulesSection()
        boardsSection()
        closeSection()
        // Room below the last footer.
        body.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))
    }

    // ── The card ─────────────────────────────────────────────────

    private fun eventCard(): View {
        // The start and the venue joined by " · ", dropping whichever is missing or blank. For
        // example, no start and venue "Hall" gives "Hall", and both missing gives an empty string.
        val ss = listOf(isoMs(str(e, "scheduledStartAt"))?.let { clubDayTime(it) },
            str(e, "venueName")?.ifBlank { null })
            .filterNotNull().joinToString(" · ")
        // Only live, finished and cancelled events get a chip, and `making_bracket` counts as
        // live. Every other status leaves `chip` null, and the title row holds just the name.
        val chip = when (status) {
            "in_session", "making_bracket" -> "\u25cf LIVE" to ChipTone.GREEN
            "completed" -> "FINAL" to ChipTone.TEXT2
            "cancelled" -> "CANCELLED" to ChipTone.TEXT3
            else -> null
        }
        // With an entry fee the card gets a payments ring and a glow, and opens the payments page.
        val feeOn = e.optInt("entryFeeMinor", 0) > 0
        // Created only with a fee, and added as the card's first child so it sits left of the
        // text.
        val ring = if (feeOn) GlRing(ctx) else null
        val card = row(ctx, 0, dp(ctx, 14)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            // Two layers: a plain rounded card, and over it a radial gradient whose first colour
            // is given 0.22 with a fee and 0.0 without, so a free event's card shows no glow.
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    cornerRadius = dpf(ctx, 18); setColor(GL.CARD)
                },
                GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(T.alpha(-210097, if (feeOn) 0.22 else 0.0), 0)).apply {
                    cornerRadius = dpf(ctx, 18)
                    gradientType = GradientDrawable.RADIAL_GRADIENT
                    // The glow is centred 14% across and half way down, on the left side where the
                    // ring is placed.
                    setGradientCenter(0.14f, 0.5f); gradientRadius = dpf(ctx, 180)
                }))
            // Keeps children and the ripple inside the card's rounded outline.
            clipToOutline = true
            if (ring != null) addView(ring, LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64)))
        }
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val top = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL }
        // The name takes the remaining width (weight 1) and is cut to one line with an ellipsis,
        // so a chip after it stays on the row.
        top.addView(ctx.label(str(e, "name") ?: "Event", 16f, -854535, true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, -2, 1f))
        chip?.let { (t, tone) -> top.addView(uiStatusChip(ctx, t, tone)) }
        text.addView(top, LinearLayout.LayoutParams(-1, -2))
        // With a fee the subtitle starts as a loading text, which `put` or the failed-read branch
        // replaces later. Without a fee it is the start and venue line straight away.
        val sub = ctx.label(if (feeOn) "Loading payments…" else ss, 12.5f, -1711276033).apply {
            maxLines = 2; setPadding(0, dp(ctx, 3), 0, 0)
        }
        text.addView(sub)
        card.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        if (feeOn) {
            // Only a card with a fee gets the chevron, the ripple and a click handler; a free
            // event's card does nothing when tapped.
            card.addView(glChevron(ctx), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
            card.foreground = rectRipple(ctx, dpf(ctx, 18), null)
            card.isClickable = true
            card.setOnClickListener {
                // Without a navigator the tap does nothing.
                val n = nav ?: return@setOnClickListener
                // The last argument is whether the event is completed or cancelled. The callback
                // drops the cached summary, so the next draw reads it from the server again.
                n.push(GlPaymentsScreen(ctx, n, eventId,
                    str(e, "name") ?: "Event", status == "completed" || status == "cancelled") {
                    fees = null   // the summary is stale now
                    onChanged()
                })
            }
            // Writes a fee summary into the ring and the subtitle, counting a missing `tally` as 0
            // of 0. For example, paidCount 3, expected 8 and `ss` = "Hall" give "3 of 8 paid ·
            // Hall"; an empty `ss` gives just "3 of 8 paid".
            fun put(j: JSONObject) {
                val tally = j.optJSONObject("tally")
                val paid = tally?.optInt("paidCount", 0) ?: 0
                val expected = tally?.optInt("expected", 0) ?: 0
                ring?.set(paid, expected)
                sub.text = listOf("$paid of $expected paid",
                    ss.ifEmpty { null }).filterNotNull().joinToString(" · ")
            }
            // A cached summary is shown at once. Since `put` returns Unit, the `?:` branch runs
            // only when `fees` is null, so redraws after other edits don't send a new read.
            fees?.let(::put) ?: Api.entryFees(ctx, eventId) { r ->
                val t = (r as? Api.Res.Ok)?.json
                // A failed read falls back to the plain subtitle.
                if (t == null) sub.text = ss else {
                    // Cached even if the card has gone, so the next draw uses it without a new
                    // request.
                    fees = t
                    // The screen may be gone by the time the read lands.
                    if (sub.isAttachedToWindow) put(t)
                }
            }
        }
        return card
    }

    // ── Entry ────────────────────────────────────────────────────

    private fun entrySection() {
        // A cancelled event has no Entry section at all.
        if (status == "cancelled") return
        val rows = mutableListOf<View>()
        // Each text row opens a `GlTextScreen` through `textScreen`, and its save callback patches
        // one key. The name is trimmed and required, while venue, address and city go through
        // `orNull`, so clearing them stores JSON null.
        rows.add(ctx.glRow(R.drawable.ic_edit, -6591489, "Event name",
            value = str(e, "name")?.ifBlank { null }, onClick = {
                textScreen("Event name", str(e, "name") ?: "",
                    "The name players see in lists and notifications.",
                    InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    required = true) { v, done -> patchAnnouncement(JSONObject().put("name", v.trim()), done) }
            }))
        rows.add(ctx.glRow(R.drawable.ic_venue, -14494738, "Venue",
            value = str(e, "venueName")?.ifBlank { null } ?: "Not set", onClick = {
                textScreen("Venue", str(e, "venueName") ?: "", "e.g. The Oche Bar",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) { v, done ->
                    patchAnnouncement(JSONObject().put("venueName", orNull(v)), done)
                }
            }))
        rows.add(ctx.glRow(R.drawable.ic_pin, -14494738, "Address",
            value = str(e, "venueAddress")?.ifBlank { null } ?: "Not set", onClick = {
                textScreen("Address", str(e, "venueAddress") ?: "", "Street and number",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) { v, done ->
                    patchAnnouncement(JSONObject().put("venueAddress", orNull(v)), done)
                }
            }))
        rows.add(ctx.glRow(R.drawable.ic_map, -14494738, "City",
            value = str(e, "city")?.ifBlank { null } ?: "Not set", onClick = {
                textScreen("City", str(e, "city") ?: "", "e.g. Warsaw",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) { v, done ->
                    patchAnnouncement(JSONObject().put("city", orNull(v)), done)
                }
            }))
        // A missing fee, a JSON null fee and 0 all read as free.
        val feeMinor = if (e.isNull("entryFeeMinor")) 0 else e.optInt("entryFeeMinor", 0)
        // Shown in major units, so 3500 shows "35" and 3550 shows "35.50". On save, `feeError`
        // must accept the text first; `feeToMinor` then converts it, and an empty field sends JSON
        // null, which reads back as free.
        rows.add(ctx.glRow(R.drawable.ic_coins, -210097, "Entry fee",
            value = if (feeMinor > 0) feeMajor(feeMinor) else "Free",
            valueColor = if (feeMinor > 0) -210097 else -1711276033,
            onClick = {
                textScreen("Entry fee", if (feeMinor > 0) feeMajor(feeMinor) else "",
                    "In the units you name it in — empty is free.",
                    InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL, validate = ::feeError) { v, done ->
                    patchAnnouncement(JSONObject().put("entryFeeMinor", feeToMinor(v) ?: JSONObject.NULL), done)
                }
            }))
        // Payments: only once there is a fee and someone to pay it.
        if (feeMinor > 0 && (started || signedUp > 0)) {
            // The count comes only from the cached `fees`. If the card's read lands after this row
            // was built, the count appears on the next redraw.
            val t = fees?.optJSONObject("tally")
            rows.add(ctx.glRow(R.drawable.ic_check, -14498466, "Payments",
                value = t?.let { "${it.optInt("paidCount", 0)} of ${it.optInt("expected", 0)} paid" }) {
                val n = nav ?: return@glRow
                // Opens the same payments screen as the card's tap; its callback also clears the
                // cache.
                n.push(GlPaymentsScreen(ctx, n, eventId,
                    str(e, "name") ?: "Event", status == "completed") {
                    fees = null       // the summary is now out of date
                    onChanged()
                })
            })
        }
        rows.add(ctx.glRow(R.drawable.ic_share, -14494738, "Export list",
            "names, emails, paid") {
            rosterExportSheet(ctx, eventId, str(e, "name") ?: "Event")
        })
        // Before the start, this branch offers seats, start time, sign-ups, waiting list, ranking,
        // average range and announcing. After the start, the else branch offers pairs and the
        // protocol instead.
        if (!started) {
            // A missing, null, zero or negative capacity all mean no limit.
            val cap = if (e.isNull("entryCapacity")) null
                else e.optInt("entryCapacity", 0).takeIf { it > 0 }
            // `seatsError` runs before the save, so the save only sees an empty field or an
            // accepted whole number. An empty field becomes JSON null, which reads back as no
            // limit.
            rows.add(ctx.glRow(R.drawable.ic_people, -6591489, "Seats",
                value = cap?.toString() ?: "No limit",
                onClick = {
                    textScreen("Seats", cap?.toString() ?: "",
                        "Empty is no limit. At least $signedUp — that many are signed up.",
                        InputType.TYPE_CLASS_NUMBER,
                        validate = ::seatsError) { v, done ->
                        patchRegistration(JSONObject().put("entryCapacity",
                            v.trim().toIntOrNull() ?: JSONObject.NULL), done)
                    }
                }))
            rows.add(ctx.glRow(R.drawable.ic_calendar, -6591489,
                "Start time",
                value = isoMs(str(e, "scheduledStartAt"))?.let { clubDayTime(it) } ?: "Not set",
                onClick = { pickStart() }))
            // Server values paired with their labels, in the order the choice screen lists them.
            val states = listOf("draft" to "Draft", "scheduled" to "Scheduled",
                "open" to "Open", "closed" to "Closed")
            // A missing status is treated as draft.
            val cur = str(e, "registrationStatus") ?: "draft"
            // A status not in `states` falls back to `humanEnum` for its label. The value gets the
            // highlight colour only while sign-ups are open.
            rows.add(ctx.glRow(R.drawable.ic_link, -6591489, "Sign-ups", null,
                states.firstOrNull { it.first == cur }?.second ?: humanEnum(cur),
                if (cur == "open") -14498466 else -1711276033,
                cur == "open") {
                val n = nav ?: return@glRow
                // Picking the current status again saves nothing.
                n.push(GlChoiceScreen(ctx, n, "Sign-ups", states, cur,
                    footer = "Opening sign-ups tells the brand's followers, and anyone can sign up.") { next ->
                    if (next == cur) return@GlChoiceScreen
                    fun save() {
                        // The result is not needed here: `patchRegistration` already shows an
                        // error snack on failure and redraws on success.
                        patchRegistration(JSONObject().put("registrationStatus", next)) { }
                    }
                    // Opening sign-ups notifies followers, so it asks first.
                    if (next == "open") ctx.uiConfirmSheet("Open sign-ups?",
                        "Opening it tells the brand's followers, and anyone can sign up.",
                        confirm = "Open", cancel = "Cancel", red = false) { save() }
                    else save()
                })
            })
            // Each toggle saves at once through `patchRegistration`. On success it stores the new
            // flag in `e` and redraws, so the switch is rebuilt from `e`.
            val waitOn = e.optBoolean("waitlistEnabled", false)
            rows.add(ctx.glRow(R.drawable.ic_clock, -6591489,
                "Waiting list when full",
                trailing = UiSwitch(ctx, waitOn) { v ->
                    patchRegistration(JSONObject().put("waitlistEnabled", v)) { }
                }, chevron = false))
            // The flag travels through the choice screen as the strings "true" and "false", and is
            // turned back into a boolean when saved.
            val ranked = e.optBoolean("isRanked", false)
            rows.add(ctx.glRow(R.drawable.ic_trophy, -210097,
                "Counts for", value = if (ranked) "Ranked" else "Friendly") {
                val n = nav ?: return@glRow
                n.push(GlChoiceScreen(ctx, n, "Counts for",
                    listOf("true" to "Ranked", "false" to "Friendly"),
                    ranked.toString(),
                    footer = "Fixed once the event starts.") { v ->
                    patchAnnouncement(JSONObject().put("isRanked", v == "true")) { }
                })
            })
            // Only offline events get an average range; `num` turns missing or null bounds into
            // null.
            if (offline) {
                val lo = num("registrationAverageMin")
                val hi = num("registrationAverageMax")
                rows.add(ctx.glRow(R.drawable.ic_target, -6591489,
                    "Average range", value = averageRangeLabel(lo, hi) ?: "Anyone") {
                    // Only `onChanged` runs afterwards; this callback neither updates `e` nor
                    // redraws this page.
                    openAverageRangeSheet(ctx, eventId, lo, hi) { onChanged() }
                })
            }
            // Announcing needs a brand to announce from.
            if (str(e, "organizationId") != null) {
                // With `announcedAt` set, the row offers announcing again and shows
                // `completedLabel`'s text without its "Completed " prefix. Without it, the row
                // shows "Not yet".
                val at = isoMs(str(e, "announcedAt"))
                val done = at != null
                rows.add(ctx.glRow(R.drawable.ic_bell, -562284,
                    if (done) "Announce again" else "Announce to followers",
                    value = if (done) completedLabel(at!!, System.currentTimeMillis())
                        ?.removePrefix("Completed ") else "Not yet") { askAnnounce() })
            }
        } else {
            // After the start, the Pairs row appears only for a pairs game that is not completed
            // yet.
            val gc = e.optJSONObject("gameConfig")
            if (gc != null && gc.optBoolean("pairs", false) &&
                status != "completed") {
                rows.add(ctx.glRow(R.drawable.ic_people, -14494738,
                    "Pairs", value = "Swap, new pair") {
                    openLivePairsSheet(ctx, eventId) { onChanged() }
                })
            }
            // The protocol row is added for every started event that reaches this branch.
            rows.add(ctx.glRow(R.drawable.ic_bars, -6591489,
                "Protocol of the event", value = "Share") {
                val n = nav ?: return@glRow
                n.push(ProtocolScreen(ctx, n, eventId,
                    str(e, "name") ?: "Event"))
            })
        }
        body.addView(glSectionHead(ctx, "Entry"))
        body.addView(ctx.glGroup(rows), LinearLayout.LayoutParams(-1, -2))
        // The foot appears only before the start.
        if (!started) body.addView(glFoot(ctx,
            "Everything saves at once. Players already signed up get a notice when the start time changes."))
    }

    // ── Rules ────────────────────────────────────────────────────

    // A number field of the event, or null when missing, null or NaN.
    private fun num(key: String): Double? =
        if (e.has(key) && !e.isNull(key)) e.optDouble(key).takeUnless { it.isNaN() } else null

    private fun rulesSection() {
        // Online, cancelled and completed events have no Rules section.
        if (!offline || status == "cancelled" || status == "completed") return
        val rows = mutableListOf<View>()
        rows.add(ctx.glRow(R.drawable.ic_bars, -6591489,
            "Match format by stage", value = stageFormatSummary()) {
            ctx.openStageFormatsSheet(eventId) { onChanged() }
        })
        rows.add(ctx.glRow(R.drawable.ic_dart, -6591489,
            "Match rules", value = matchRulesSummary()) {
            // The sheet is seeded from the current `gameConfig`. The last argument is whether sets
            // are in use (`sets_to_win` above 0).
            val gc = e.optJSONObject("gameConfig")
            openEventRulesSheet(ctx, eventId,
                startRulesFromGameConfig(gc),
                gc?.optBoolean("handicap", false) == true,
                (gc?.optInt("sets_to_win", 0) ?: 0) > 0) { rules, handicap ->
                // Keep `e` in step with what was saved so a re-open reads it back.
                val g = e.optJSONObject("gameConfig") ?: JSONObject().also { e.put("gameConfig", it) }
                // Only the throw-order, bull and handicap keys are written back into `e`; other
                // `gameConfig` keys, such as the legs and sets, stay as they were.
                g.put("throw_order", rules.throwOrder)
                    .put("set_throw_order", rules.setThrowOrder)
                    .put("deciding_leg_bull", rules.decidingLegBull)
                    .put("bull_off_choice", rules.bullOffChoice)
                    .put("handicap", handicap)
                // `redraw` rebuilds this page, so the summary line under "Match rules" shows the
                // saved choice.
                onChanged()
                redraw()
            }
        })
        if (started) {
            // The visit limit can only be changed after the start.
            val limitOn = e.optBoolean("visitLimitEnabled", false)
            // Off unless both the flag and a positive number are stored.
            val n = e.optInt("visitLimitPerPlayer", 0).takeIf { it > 0 }
            rows.add(ctx.glRow(R.drawable.ic_clock, -14494738,
                "Visit limit per leg",
                value = if (limitOn && n != null) "$n visits" else "Off") {
                // The callback mirrors the saved values into `e`. A null limit is stored as JSON
                // null, which `optInt` reads as 0, so the row then shows "Off".
                openVisitLimitSheet(ctx, eventId, limitOn, n) { v, lim ->
                    e.put("visitLimitEnabled", v)
                    e.put("visitLimitPerPlayer", lim ?: JSONObject.NULL)
                    onChanged()
                    redraw()
                }
            })
        }
        // The bye rule only applies to the two-stage formats.
        if (str(e, "format") == "rr_ko" || str(e, "format") == "rr_ko_x2")
            rows.add(byeRuleRow())
        // Decide byes appears only after the start.
        if (started) rows.add(decideByesRow())
        body.addView(glSectionHead(ctx, "Rules"))
        body.addView(ctx.glGroup(rows), LinearLayout.LayoutParams(-1, -2))
        // The foot text differs before and after the start.
        body.addView(glFoot(ctx,
            if (started) "New rules apply to matches not started yet. A live match the new length would decide asks “Interrupt now / Let them finish”."
            else "Defaults for the whole event; a group or a match can have its own."))
    }

    /** The line under “Match format by stage”: the sets, else the legs, to win. */
    private fun stageFormatSummary(): String? {
        // No `gameConfig`, or no positive `legs_to_win`, gives null, and the row then shows no
        // value. Legs 3 with sets 0 gives "First to 3"; legs 3 with sets 2 gives "First to 2
        // sets".
        val gc = e.optJSONObject("gameConfig") ?: return null
        val legs = gc.optInt("legs_to_win", 0).takeIf { it > 0 } ?: return null
        return if (gc.optInt("sets_to_win", 0) > 0) "First to ${gc.optInt("sets_to_win", 0)} sets"
            else "First to $legs"
    }

    /** The match rules as one `·`-joined line, or “Default” when nothing is set. */
    private fun matchRulesSummary(): String {
        val gc = e.optJSONObject("gameConfig")
        val rules = startRulesFromGameConfig(gc)
        val chips = startRulesChips(rules, (gc?.optBoolean("handicap", false) == true).let {
            (gc?.optInt("sets_to_win", 0) ?: 0) > 0
        }).toMutableList()
        // Handicap is added after the chips from `startRulesChips`; with no chips and no handicap
        // the line reads "Default".
        if (gc?.optBoolean("handicap", false) == true) chips.add("Handicap")
        return chips.joinToString(" · ").ifEmpty { "Default" }
    }

    /** The playoff bye rule, read from the server; locked once a playoff match has started. */
    private fun byeRuleRow(): View {
        // Turns a stored rule into the row's label; any value other than "results" reads as by
        // group number.
        val value = { v: String -> if (v == "results") "By group results" else "By group number" }
        // Null until the server read lands, and taps on the row are ignored while it is null.
        var current: String? = null
        // Set from the server read, or from a `bracket_started` error on save; once true, taps
        // show `lockedText` instead of opening the choice.
        var locked = false
        // Assigned further down, before the read or any tap can reach `paint`.
        lateinit var row: LinearLayout
        val lockedText = "A playoff match has started, so the rule stays as it is. To give the remaining byes now, use Decide byes now."

        fun paint() {
            row.valueOf()?.text = current?.let(value) ?: "…"
        }

        // `rebuild` confirms taking placed players out of the bracket.
        fun byeRuleRowSave(s: String, rebuild: Boolean) {
            // The first call passes `rebuild` false. When the server answers `bye_rule_rebuild`,
            // the user confirms and the same call repeats with true.
            Api.setPlayoffByeRule(ctx, eventId, s, rebuild) { r ->
                when (r) {
                    is Api.Res.Ok -> {
                        current = s
                        paint()
                        onChanged()
                        // A positive `rebuilt` count means the bracket was redone under the new
                        // rule.
                        val n = r.json?.optInt("rebuilt", 0) ?: 0
                        if (n > 0) ctx.windowSnack("Bracket rebuilt by the new rule.")
                    }
                    is Api.Res.Err -> when (r.reason) {
                        "bye_rule_rebuild" -> {
                            // Placed 1 gives "1 player is already in the bracket"; placed 4 gives
                            // "4 players are already in the bracket".
                            val reached = r.body?.optInt("placed", 0) ?: 0
                            val people = if (reached == 1) "1 player is already in the bracket"
                                else "$reached players are already in the bracket"
                            ctx.uiConfirmSheet("Rebuild the bracket?",
                                "$people. No playoff match has started, so they come out and the bracket is rebuilt by the new rule.",
                                confirm = "Rebuild", cancel = "Cancel") {
                                byeRuleRowSave(s, true)
                            }
                        }
                        "bracket_started" -> {
                            locked = true
                            ctx.windowSnack(lockedText, -495247)
                        }
                        else -> ctx.windowSnack(
                            r.message ?: "Couldn't change the bye rule.", -495247)
                    }
                }
            }
        }

        // The row first shows "…" until the read fills it.
        row = ctx.glRow(R.drawable.ic_trophy, -210097, "Playoff byes", value = "…") {
            val cur = current ?: return@glRow
            val n = nav ?: return@glRow
            if (locked) {
                ctx.windowSnack(lockedText)
                return@glRow
            }
            n.push(GlChoiceScreen(ctx, n, "Playoff byes",
                listOf("group_order" to "By group number — no waiting",
                    "results" to "By group results — decided live"),
                cur,
                footer = "By group number, group winners get the byes in group order from the start: each pair is ready as soon as its two groups finish. By group results, the best wins and leg difference get the byes, and players go into the bracket as soon as the result is certain.") { next ->
                if (next != cur) byeRuleRowSave(next, false)
            })
        }
        Api.playoffByeRule(ctx, eventId) { res ->
            val j = (res as? Api.Res.Ok)?.json
            // "results" and "average" both map to results, and any other rule that is present maps
            // to group_order. A failed read, or a missing rule, leaves `current` null, so the row
            // shows "Couldn't read" and ignores taps.
            current = j?.let { str(it, "rule") }?.let { if (it == "results" || it == "average") "results" else "group_order" }
            locked = j?.optBoolean("locked", false) == true
            // The screen may already be gone when the read lands.
            if (row.isAttachedToWindow) row.valueOf()?.text = current?.let(value) ?: "Couldn't read"
        }
        return row
    }

    /** Decide the remaining byes now, when the server says it applies. */
    private fun decideByesRow(): View {
        // Holds the server's answer only when it says the action applies. A tap with no preview
        // reads again instead of acting.
        var preview: JSONObject? = null
        var subtitle = "Checking…"
        lateinit var row: LinearLayout

        // Re-reads the preview and repaints the row's value.
        fun decideByesRead() {
            Api.decideByesPreview(ctx, eventId) { r ->
                val j = (r as? Api.Res.Ok)?.json
                // An error gives a retry text. Any other answer turns its `reason` (default
                // not_applicable) into idle text through `decideByesIdleText`.
                preview = if (j != null && j.optBoolean("applicable", false)) j else null
                subtitle = if (r is Api.Res.Err) "Couldn't check — tap to retry"
                    else decideByesIdleText(j?.let { str(it, "reason") } ?: "not_applicable")
                if (row.isAttachedToWindow) {
                    // An applicable preview shows its own `decideByesSub` line; otherwise the row
                    // shows the subtitle.
                    row.valueOf()?.text = preview?.decideByesSub() ?: subtitle
                }
            }
        }

        // `subtitle` is read when the row is made, so it first shows "Checking…".
        row = ctx.glRow(R.drawable.ic_bolt, -16534, "Decide byes now",
            value = subtitle) {
            val p = preview
            if (p == null) {
                decideByesRead()
                // The snack shows the subtitle from before this read, because the new answer
                // arrives later.
                ctx.windowSnack(subtitle)
            } else askDecideByes(ctx, eventId, p) {
                onChanged()
                decideByesRead()
            }
        }
        // Starts the first read as soon as the row exists.
        decideByesRead()
        return row
    }

    // ── The boards ───────────────────────────────────────────────

    private fun boardsSection() {
        // Online, cancelled and quick events have no boards section.
        if (!offline || status == "cancelled" || quick) return
        val rows = mutableListOf<View>()
        // Set only by the PIN read; a tap before it lands, or after a failed read, copies nothing.
        var pin: String? = null
        val pinRow = ctx.glRow(R.drawable.ic_key, -14494738, "Board PIN",
            value = "…", chevron = false) {
            val p = pin ?: return@glRow
            // Copies the PIN as plain text to the system clipboard.
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("Board PIN", p))
            ctx.windowSnack("PIN copied.")
        }
        pinRow.valueOf()?.typeface = Fonts.digits(1)
        Api.boardPin(ctx, eventId) { r ->
            pin = (r as? Api.Res.Ok)?.json?.let { str(it, "pin") }
            if (!pinRow.isAttachedToWindow) return@boardPin
            val v = pinRow.valueOf() ?: return@boardPin
            if (pin != null) { v.text = groupedPin(pin!!); v.setTextColor(-854535) }
            else v.text = if (r is Api.Res.Ok) "After the start" else "Didn't load"
        }
        rows.add(pinRow)
        // Board devices are offered only while the event is started and not completed.
        if (started && status != "completed")
            rows.add(ctx.glRow(R.drawable.ic_board, -14494738,
                "Board devices", value = "Tablets, laptops") {
                openBoardDevicesSheet(ctx, eventId)})
        body.addView(glSectionHead(ctx, "Boards & screens"))
        body.addView(ctx.glGroup(rows), LinearLayout.LayoutParams(-1, -2))
        body.addView(glFoot(ctx, if (started) "Give the PIN to the device at each board. It works until the event ends."
            else "The PIN appears when you start the event."))
    }

    // ── End · Cancel · Delete, at the bottom ─────────────────────

    private fun closeSection() {
        // Collects the destructive rows into one group, added below with a larger top margin.
        val doors = mutableListOf<View>()
        if (status == "cancelled")
            body.addView(glFoot(ctx, "This event is cancelled."))
        // End: only while an offline, non-quick event is live.
        if (offline && (status == "in_session" || status == "making_bracket") &&
            e.optBoolean("isQuick", false) == false) {
            // This check reads the raw `isQuick` flag, not the `quick` getter.
            doors.add(ctx.glRow(null, 0, "End event", destructive = true) {
                endEventAsking(ctx, eventId) { onChanged() }
            })
        }
        // Cancel: the creator, or whoever the server allows to cancel.
        if ((mine || e.optBoolean("viewerMayCancelEvent", false)) &&
            status != "cancelled" && status != "completed") {
            // The confirm text depends on whether the event has started.
            val sub = if (started)
                "Matches not started yet are cancelled; played and live matches stay as they are. No league points for this event. Everyone in it is told. This can't be undone."
            else
                "Everyone signed up is told and taken off. This can't be undone."
            doors.add(ctx.glRow(null, 0, "Cancel event", destructive = true) {
                ctx.uiConfirmSheet("Cancel the event?", sub,
                    confirm = "Cancel event", cancel = "Keep") { cancelEvening() }
            })
        }
        // Delete is added in every state, with no `mine` check here.
        doors.add(ctx.glRow(null, 0, "Delete event", destructive = true) {
            deleteSheet()
        })
        body.addView(ctx.glGroup(doors, 14),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 28) })
        body.addView(glFoot(ctx,
            if (started) "End keeps results and league points; Cancel keeps nothing counted; Delete removes the event for good."
            else "Cancel tells everyone signed up; Delete removes the event for good."))
    }

    // One field per screen, saved on confirm.
    private fun textScreen(title: String, value: String, hint: String,
                           inputType: Int, required: Boolean = false,
                           validate: ((String) -> String?)? = null,
                           save: (String, (Api.Res) -> Unit) -> Unit) {
        // Without a navigator nothing opens. The save callback gets the entered text and a `done`
        // that reports the result back to the text screen.
        val n = nav ?: return
        n.push(GlTextScreen(ctx, n, title, value, hint, inputType, required, validate, save))
    }

    /**
     * On success, every patched key is copied into `e` before `onChanged` and `redraw`, so the
     * page shows the new values without a reload. On failure, `e` is left as it was and the error
     * is shown. `done` runs either way.
     */
    private fun patchAnnouncement(patch: JSONObject, done: (Api.Res) -> Unit) {
        Api.eventAnnouncement(ctx, eventId, patch) { r ->
            if (r is Api.Res.Ok) {
                // JSON null values are stored as they are, so `isNull` checks here see a cleared
                // field.
                patch.keys().forEach { e.put(it, patch.get(it)) }
                onChanged()
                redraw()
            } else ctx.windowSnack((r as Api.Res.Err).message, -495247)
            done(r)
        }
    }

    /**
     * Same flow as `patchAnnouncement`, but through the registration-settings call used for seats,
     * start time, sign-ups and the waiting list.
     */
    private fun patchRegistration(patch: JSONObject, done: (Api.Res) -> Unit) {
        Api.eventRegistrationSettings(ctx, eventId, patch) { r ->
            if (r is Api.Res.Ok) {
                patch.keys().forEach { e.put(it, patch.get(it)) }
                onChanged()
                redraw()
            } else ctx.windowSnack((r as Api.Res.Err).message, -495247)
            done(r)
        }
    }

    // Date first, then time; a start in the past is refused.
    private fun pickStart() {
        // The pickers open on the stored start, or on now when none is set or it doesn't parse.
        val cal = Calendar.getInstance()
        isoMs(str(e, "scheduledStartAt"))?.let { cal.timeInMillis = it }
        DatePickerDialog(ctx, { _, y, m, d ->
            TimePickerDialog(ctx, { _, hh, mm ->
                val picked = cal.clone() as Calendar
                // The clone keeps the calendar's time zone. The picked date and time are set with
                // seconds and milliseconds zeroed.
                picked.set(y, m, d, hh, mm, 0); picked.set(Calendar.MILLISECOND, 0)
                // Checked here because the date picker's minimum only blocks earlier days, not an
                // earlier time today.
                if (picked.timeInMillis <= System.currentTimeMillis()) {
                    ctx.windowSnack("The start time is in the past.", -495247)
                    return@TimePickerDialog
                }
                // Sent as UTC ISO text with milliseconds and a Z suffix, along with the device's
                // zone id. For example, 19:30 local in a UTC+2 zone becomes "…T17:30:00.000Z".
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(picked.time)
                patchRegistration(JSONObject().put("scheduledStartAt", iso)
                    .put("timeZone", TimeZone.getDefault().id)) { }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)).apply {
            // Set a second before now, so today itself can still be picked.
            datePicker.minDate = System.currentTimeMillis() - 1000
        }.show()
    }

    /** Major units → minor; null when empty or not a number. */
    private fun feeToMinor(raw: String): Int? {
        // Accepts a comma as the decimal mark and rounds to whole minor units. "35,5" gives 3550,
        // and "0.999" gives 100.
        val cleaned = raw.trim().replace(',', '.')
        if (cleaned.isEmpty()) return null
        return cleaned.toDoubleOrNull()?.let { Math.round(it * 100).toInt() }
    }

    /**
     * Uses the same cleaning as `feeToMinor`, so text accepted here converts there; empty is
     * allowed and means free. "abc" asks for a number, and "-1" or "100001" are out of range.
     */
    private fun feeError(raw: String): String? {
        val cleaned = raw.trim().replace(',', '.')
        if (cleaned.isEmpty()) return null
        val v = cleaned.toDoubleOrNull() ?: return "A number, like 35 or 35.50."
        return if (v < 0 || v > 100_000) "From 0 to 100 000." else null
    }

    /**
     * Checks in this order: a whole number, then 1 up to `maxPlayers` (no upper bound when it is 0
     * or missing), then not below `signedUp`. With maxPlayers 32 and signedUp 10, "40" is out of
     * range, "8" is below the sign-ups, and "" is accepted as no limit.
     */
    private fun seatsError(raw: String): String? {
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return null
        val n = cleaned.toIntOrNull() ?: return "A whole number."
        val max = e.optInt("maxPlayers", 0)
        if (n < 1 || (max > 0 && n > max))
            return if (max > 0) "From 1 to $max seats." else "At least 1."
        return if (n < signedUp) "At least $signedUp — that many are signed up." else null
    }

    // The trimmed text, or JSON null when empty.
    private fun orNull(raw: String): Any = raw.trim().ifEmpty { null } ?: JSONObject.NULL

    // ── Actions ──────────────────────────────────────────────────

    private fun askAnnounce() {
        ctx.uiConfirmSheet("Tell the brand's followers about this event?",
            "Everyone following the brand gets a notification.",
            confirm = "Announce", cancel = "Cancel", red = false) { announce() }
    }

    private fun announce() {
        // Skips a second request while an announce, cancel or delete is in flight.
        if (busy) return
        busy = true
        Api.announceEvent(ctx, eventId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Delivered 1 gives "1 person was told"; 0 or missing gives "0 people were
                    // told".
                    val n = r.json?.optInt("delivered", 0) ?: 0
                    ctx.windowSnack("Announced — $n ${if (n == 1) "person was" else "people were"} told.")
                    // Stores the device's current instant, so on redraw the row switches to
                    // "Announce again".
                    e.put("announcedAt", Instant.now().toString())
                    onChanged()
                    redraw()
                }
                is Api.Res.Err -> ctx.windowSnack(r.message, -495247)
            }
        }
    }

    private fun cancelEvening() {
        if (busy) return
        busy = true
        Api.cancelEvent(ctx, eventId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    onChanged()
                    // Pops only while this screen is on top, so a screen pushed since then isn't
                    // closed instead.
                    nav?.takeIf { it.isTop(this) }?.pop()
                    ctx.windowSnack("The event is cancelled.")
                }
                is Api.Res.Err -> ctx.windowSnack(when (r.body?.let { str(it, "code") }) {
                    "already_started" -> "The event has started — it can't be cancelled any more."
                    "event_finished" -> "The event is already over."
                    "not_creator" -> "Only the event creator, the brand owner or the league's staff can cancel it."
                    "already_cancelled" -> "The event is already cancelled."
                    else -> r.message
                }, -495247)
            }
        }
    }

    // Deleting asks for the event's name to be typed first.
    private fun deleteSheet() {
        // The name the user must type; with no name it is "the event".
        val name = str(e, "name") ?: "the event"
        val field = UiField(ctx, name, 1, null)
        uiFormSheet(ctx, "Delete the event?") { p, close ->
            p.addView(ctx.label("It disappears with its matches and results. This can't be undone. Type “$name” to confirm.", 14f, -1711276033).apply {
                setPadding(0, dp(ctx, 8), 0, dp(ctx, 12))
            })
            p.addView(field, LinearLayout.LayoutParams(-1, -2))
            p.addView(uiDestructive(ctx, "Delete for good") {
                // Compared through `deleteConfirmed`; a mismatch keeps the sheet open and shows an
                // error on the field.
                if (!deleteConfirmed(field.text, name)) field.setError("Type the event's name exactly.")
                else { close(); deleteEvening(name, field.text) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            p.addView(uiSecondary(ctx, "Keep") { close() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
    }

    private fun deleteEvening(name: String, typedName: String) {
        if (busy) return
        // The typed name is checked again here, so no request is sent without a match.
        if (!deleteConfirmed(typedName, name)) return
        busy = true
        Api.deleteEvent(ctx, eventId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Pops first, while this screen may still be on top, then tells the owner the
                    // event is gone.
                    nav?.takeIf { it.isTop(this) }?.pop()
                    onDeleted()
                    ctx.windowSnack("“$name” is deleted.")
                }
                is Api.Res.Err -> ctx.windowSnack(r.message, -495247)
            }
        }
    }

    /** The first text view in a row's horizontal child: the row's value label. */
    private fun LinearLayout.valueOf(): TextView? {
        // Walks only the row's direct children, and returns the first TextView in the first
        // horizontal child that has one. A row with no such child gives null, and the callers then
        // skip the update.
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c is LinearLayout && c.orientation == LinearLayout.HORIZONTAL) {
                for (j in 0 until c.childCount) {
                    val t = c.getChildAt(j) as? TextView
                    if (t != null) return t
                }
            }
        }
        return null
    }

    /**
     * A blank, missing or unparseable text gives null, so rows show "Not set" instead of failing.
     */
    private fun isoMs(iso: String?): Long? =
        try { if (iso.isNullOrBlank()) null else Instant.parse(iso).toEpochMilli() }
        catch (e: Exception) { null }

    /**
     * 3500 gives "35" and 3550 gives "35.50"; Locale.ROOT keeps a dot as the decimal mark.
     */
    private fun feeMajor(minor: Int): String =
        if (minor % 100 == 0) "${minor / 100}" else "%.2f".format(Locale.ROOT, minor / 100.0)
}
