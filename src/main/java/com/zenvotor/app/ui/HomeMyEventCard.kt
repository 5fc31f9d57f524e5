/*
 * Builds, entirely in code, a Home card for the player's current event, then refreshes it from an
 * event JSON object on each bind call. The constructor assembles the view tree once: a clickable
 * head row (status pill, kicker, title, collapsed subtitle, chevron) and a details column holding
 * a pre-event stack, a waiting stack, an on-board stack, an out note, a pin line, path chips and
 * two buttons. bind derives a phase from the live flag, registration status, scheduled start,
 * parsed focus and the passed-in time, and that phase picks the accent colour, which stacks show
 * and the button labels. Collapse state is stored in SharedPreferences as newline-joined keys
 * built from event id and phase, reapplied only when that key changes and flipped by tapping the
 * head. The card stays GONE until the first bind, and hide() returns it to GONE.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.MyEventPhase
import com.zenvotor.app.core.eventPinLine
import com.zenvotor.app.core.fmtFixed
import com.zenvotor.app.core.myEventCollapseKey
import com.zenvotor.app.core.myEventCollapsedLine
import com.zenvotor.app.core.myEventCollapsedSet
import com.zenvotor.app.core.myEventCountdown
import com.zenvotor.app.core.myEventDateTile
import com.zenvotor.app.core.myEventFacesLine
import com.zenvotor.app.core.myEventFee
import com.zenvotor.app.core.myEventFill
import com.zenvotor.app.core.myEventKicker
import com.zenvotor.app.core.myEventLuckyLoserKicker
import com.zenvotor.app.core.myEventPhase
import com.zenvotor.app.core.myEventPill
import com.zenvotor.app.core.myEventPlayersLine
import com.zenvotor.app.core.myEventSeatChip
import com.zenvotor.app.core.myEventWaitBox
import com.zenvotor.app.core.myEventWhen
import com.zenvotor.app.core.parseEventBoardPin
import com.zenvotor.app.core.parseIsoInstantMsOrNull
import com.zenvotor.app.core.parseMyEventFocus
import com.zenvotor.app.core.parseMyLuckyLoser
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The player's "your event" card on Home: status pill, countdown or date tile, the waiting and
 * on-board stacks, and a collapsible details section whose state is remembered per event and phase.
 */
public class HomeMyEventCard(
    private val ctx: Context,
    private val onOpen: () -> Unit,
) {
    /**
     * Root card, assigned at the end of init; bind sets it VISIBLE and hide sets it GONE.
     */
    public val view: FrameLayout

    /**
     * Collapse key of the last bound event and phase; stays null until the first bind, which makes
     * toggle a no-op before then.
     */
    private var key: String? = null
    /**
     * Mirrors the state last applied by setCollapsed; toggle flips it.
     */
    private var collapsed = false
    /**
     * Only the "collapsed.v1" entry of this preferences file is read or written, by readKeys and
     * writeKeys.
     */
    private val prefs = ctx.getSharedPreferences("zenvotor.homeEvent", Context.MODE_PRIVATE)

    // Head
    private val pillDot = View(ctx)
    /**
     * Text and colour are replaced on every bind, so the constructor colour is overwritten before
     * the card is first shown.
     */
    private val pillText = ctx.label("", 10.5f, -6591489, true).apply { letterSpacing = 0.12f; maxLines = 1 }
    /**
     * Background is rebuilt on every bind from the phase accent.
     */
    private val pill = ctx.row(0, ctx.dp(5)).apply { setPadding(ctx.dp(8), ctx.dp(3), ctx.dp(8), ctx.dp(3)) }
    /**
     * Hidden by bind whenever its text is blank.
     */
    private val kicker = ctx.label("", 10.5f, -1711276033, true).apply {
        letterSpacing = 0.14f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * bind switches the size between 22 in live mode and 19 otherwise.
     */
    private val title = ctx.label("", 19f, -854535, true).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val collapsedSub = ctx.label("", 12f, -1711276033).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Rotation encodes the state: 0 when collapsed, 180 when expanded.
     */
    private val chevron = icon(ctx, R.drawable.ic_chevron_down, -1711276033, 18)
    private val chevronWrap = FrameLayout(ctx)
    /**
     * The whole head row is the tap target for collapsing and expanding.
     */
    private val head = ctx.row(0, ctx.dp(10))

    // Details
    private val where = ctx.label("", 12f, -1711276033).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Visible only in the TODAY phase; bind falls back to an em dash when no countdown can be
     * computed.
     */
    private val countdown = ctx.number("", 40f, -854535)
    private val countdownTail = ctx.label("to the start", 13.5f, -1711276033, true)
    private val countdownRow = ctx.row(0, ctx.dp(6)).apply { gravity = Gravity.BOTTOM }
    /**
     * Top band of the date tile; its own background rounds only the top corners so it sits flush
     * in the tile.
     */
    private val dateDow = ctx.label("", 10.5f, -14494738, true).apply {
        letterSpacing = 0.14f
        gravity = Gravity.CENTER
    }
    private val dateDay = ctx.number("", 16f, -854535).apply { gravity = Gravity.CENTER }
    private val dateTile = LinearLayout(ctx)
    private val dateLine = ctx.label("", 16f, -854535, true).apply {
        maxLines = 1
        uiFitOneLine(this, 13.5f)
    }
    private val formatLine = ctx.label("", 12f, -1711276033).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val dateRow = ctx.row(0, ctx.dp(12))
    /**
     * Left and right halves come from the pair returned by myEventPlayersLine.
     */
    private val playersLeft = ctx.label("", 12f, -1711276033, true)
    private val playersRight = ctx.label("", 12f, -1711276033, true).apply { gravity = Gravity.END }
    private val playersRow = ctx.row(0, 0)
    /**
     * Fill and rest share the bar by layout weight: a fill of 0.25 gives weights 0.25 and 0.75, so
     * the coloured part takes a quarter of the width.
     */
    private val barFill = View(ctx)
    private val barRest = View(ctx)
    private val bar = LinearLayout(ctx)
    private val faces = ctx.label("", 12f, -1711276033, true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Seat and fee chips share one flow row so they wrap when the card is narrow.
     */
    private val seatChip = chip()
    private val feeChip = chip()
    private val chips = UiFlowRow(ctx, ctx.dp(6), ctx.dp(6))
    /**
     * Pre-event stack, visible only in the ANNOUNCED and TODAY phases.
     */
    private val before = LinearLayout(ctx)

    /**
     * Each box is a Triple of container, big line and caption; bind writes to the second and
     * third.
     */
    private val boxWhere = box(-14494738)
    private val boxWhen = box(-854535)
    private val boxes = ctx.row(0, ctx.dp(8))
    private val nowOnBoard = ctx.label("", 12f, -1711276033, true).apply { maxLines = 2 }
    private val stage = ctx.label("", 12f, -7695187, true).apply { maxLines = 1 }
    /**
     * Left part carries a span that highlights the rank number.
     */
    private val standingLeft = ctx.label("", 13.5f, -854535)
    private val standingRight = ctx.label("", 13.5f, -1711276033).apply { gravity = Gravity.END }
    private val standing = ctx.row(0, ctx.dp(8)).apply {
        setPadding(0, ctx.dp(8), 0, 0)
        // Line thickness is forced to at least one pixel in case the 1dp conversion rounds down to
        // zero.
        background = TopLine(452984831, ctx.dp(1).coerceAtLeast(1))
    }
    /**
     * Shown in the waiting stack only while the next match is not yet known.
     */
    private val waitingNote = ctx.label(
        "The event is on \u2014 your match appears here as soon as it is drawn.",
        13.5f, -1711276033,
    )
    /**
     * Waiting stack, visible only in the WAITING phase.
     */
    private val waiting = LinearLayout(ctx)

    private val boardCap = ctx.label("BOARD", 12f, -1711276033, true).apply {
        letterSpacing = 0.20f; gravity = Gravity.CENTER
    }
    private val boardNum = ctx.number("", 40f, -854535).apply { gravity = Gravity.CENTER }
    private val legsMe = ctx.number("", 28f, -854535)
    private val legsOpp = ctx.number("", 28f, -854535)
    private val legsRow = ctx.row(0, ctx.dp(16)).apply { gravity = Gravity.CENTER }
    private val leftLine = ctx.label("", 12f, -1711276033).apply { gravity = Gravity.CENTER }
    /**
     * On-board stack, visible only in ON_BOARD when a next match exists.
     */
    private val onBoard = LinearLayout(ctx)
    /**
     * Visible only in the OUT phase.
     */
    private val outNote = ctx.label(
        "No more matches for you tonight \u2014 your night card comes when the event closes.",
        13.5f, -1711276033,
    )
    /**
     * Filled only in live mode and only when a board pin was parsed.
     */
    private val pinLine = ctx.label("", 12f, -1711276033, true).apply { maxLines = 2 }
    /**
     * Fixed pool of chips reused on every bind; path steps beyond this count are never shown.
     */
    private val pathChips = List(MAX_PATH_CHIPS) {
        ctx.label("", 10.5f, -854535, true).apply {
            letterSpacing = 0.06f
            setPadding(ctx.dp(7), ctx.dp(4), ctx.dp(7), ctx.dp(4))
        }
    }
    private val path = UiFlowRow(ctx, ctx.dp(4), ctx.dp(4))
    /**
     * Label switches with live mode, but the tap action is always onOpen.
     */
    private val primary = uiPrimary(ctx, "Event page", onOpen).apply {
        minHeight = ctx.dp(44); setPadding(ctx.dp(12), ctx.dp(8), ctx.dp(12), ctx.dp(8)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
    }
    /**
     * Cast so bind can relabel it; whichever label it shows, a tap calls onOpen.
     */
    private val secondary = dsOutlinePill(ctx, "Running late", -14494738) { onOpen() } as TextView
    private val buttons = ctx.row(0, ctx.dp(8))
    /**
     * Hidden as a whole while collapsed.
     */
    private val details = LinearLayout(ctx)

    /**
     * Builds the hierarchy once; bind only changes text, colours, visibility and bar weights
     * afterwards.
     */
    init {
        // Head row
        pill.addView(free(pillDot), LinearLayout.LayoutParams(ctx.dp(6), ctx.dp(6)))
        pill.addView(free(pillText))

        val kickerRow = ctx.row(0, ctx.dp(8))
        kickerRow.addView(free(pill), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        kickerRow.addView(free(kicker), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val headStack = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        headStack.addView(kickerRow, LinearLayout.LayoutParams(-1, -2))
        headStack.addView(free(title), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        headStack.addView(free(collapsedSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(3) })
        // Faint circular backdrop behind the chevron.
        chevronWrap.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(-1, 0.06)) }
        chevronWrap.addView(free(chevron), FrameLayout.LayoutParams(ctx.dp(18), ctx.dp(18), Gravity.CENTER))
        head.apply {
            setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(12), ctx.dp(12))
            background = rectRipple(ctx, ctx.dpf(22), null)
            isClickable = true
            // Tapping the head persists and animates the collapse change.
            setOnClickListener { toggle() }
        }
        head.addView(headStack, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // 32dp circle holding the 18dp chevron centred.
        head.addView(free(chevronWrap), LinearLayout.LayoutParams(ctx.dp(32), ctx.dp(32)))

        // Details
        before.orientation = LinearLayout.VERTICAL
        before.addView(free(where), LinearLayout.LayoutParams(-1, -2))
        countdownRow.addView(free(countdown))
        countdownRow.addView(free(countdownTail), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = ctx.dp(4) })
        before.addView(free(countdownRow), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        dateTile.orientation = LinearLayout.VERTICAL
        dateTile.background = flat(ctx.dpf(14), 0, 452984831)
        // Clips children to the tile's background outline so the coloured weekday band follows its
        // rounded corners.
        dateTile.clipToOutline = true
        dateDow.background = GradientDrawable().apply {
            // GradientDrawable takes eight radii as x/y pairs from top-left clockwise; the first
            // four round only the top corners.
            cornerRadii = floatArrayOf(ctx.dpf(14), ctx.dpf(14), ctx.dpf(14), ctx.dpf(14), 0f, 0f, 0f, 0f)
            setColor(T.alpha(-14494738, 0.18))
        }
        dateDow.setPadding(0, ctx.dp(3), 0, ctx.dp(3))
        dateDay.setPadding(0, ctx.dp(4), 0, ctx.dp(6))
        dateTile.addView(free(dateDow), LinearLayout.LayoutParams(-1, -2))
        dateTile.addView(free(dateDay), LinearLayout.LayoutParams(-1, -2))
        dateRow.addView(free(dateTile), LinearLayout.LayoutParams(ctx.dp(56), -2))
        val dateStack = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        dateStack.addView(free(dateLine), LinearLayout.LayoutParams(-1, -2))
        dateStack.addView(free(formatLine), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(2) })
        dateRow.addView(dateStack, LinearLayout.LayoutParams(0, -2, 1f))
        before.addView(free(dateRow), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        playersRow.addView(free(playersLeft), LinearLayout.LayoutParams(0, -2, 1f))
        playersRow.addView(free(playersRight), LinearLayout.LayoutParams(-2, -2))
        before.addView(free(playersRow), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        bar.orientation = LinearLayout.HORIZONTAL
        bar.background = GradientDrawable().apply { cornerRadius = ctx.dpf(6); setColor(T.alpha(-1, 0.08)) }
        // Clipping keeps the square fill inside the bar's rounded outline when the fill is short.
        bar.clipToOutline = true
        barFill.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, DS.PICK).apply { cornerRadius = ctx.dpf(6) }
        // Fill starts at weight 0; bind sets both weights from the fill fraction.
        bar.addView(free(barFill), LinearLayout.LayoutParams(0, -1, 0f))
        bar.addView(free(barRest), LinearLayout.LayoutParams(0, -1, 1f))
        before.addView(free(bar), LinearLayout.LayoutParams(-1, ctx.dp(6)).apply { topMargin = ctx.dp(6) })
        before.addView(free(faces), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        chips.addView(free(seatChip))
        chips.addView(free(feeChip))
        before.addView(free(chips), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })

        waiting.orientation = LinearLayout.VERTICAL
        // Equal weights split the row evenly between the two boxes.
        boxes.addView(boxWhere.first, LinearLayout.LayoutParams(0, -2, 1f))
        boxes.addView(boxWhen.first, LinearLayout.LayoutParams(0, -2, 1f))
        waiting.addView(free(boxes), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) })
        waiting.addView(free(nowOnBoard), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        waiting.addView(free(stage), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) })
        standing.addView(free(standingLeft), LinearLayout.LayoutParams(0, -2, 1f))
        standing.addView(free(standingRight), LinearLayout.LayoutParams(-2, -2))
        waiting.addView(free(standing), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        waiting.addView(free(waitingNote), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })

        onBoard.orientation = LinearLayout.VERTICAL
        onBoard.addView(free(boardCap), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) })
        onBoard.addView(free(boardNum), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(2) })
        legsRow.addView(free(legsMe))
        // The "legs" caption never changes, so it is not kept in a field.
        legsRow.addView(ctx.label("legs", 12f, -1711276033, true))
        legsRow.addView(free(legsOpp))
        onBoard.addView(free(legsRow), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        onBoard.addView(free(leftLine), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(2) })

        // All chips are attached up front; bind hides the ones without a path step.
        pathChips.forEach { path.addView(free(it)) }
        buttons.addView(free(primary), LinearLayout.LayoutParams(0, -2, 1f))
        // Fixed 44dp height matches the primary button's minimum height.
        buttons.addView(free(secondary), LinearLayout.LayoutParams(0, ctx.dp(44), 1f))

        details.orientation = LinearLayout.VERTICAL
        details.setPadding(ctx.dp(14), 0, ctx.dp(14), ctx.dp(14))
        // Order here is the on-screen order: phase stacks first, then pin line, path and buttons.
        details.addView(free(before), LinearLayout.LayoutParams(-1, -2))
        details.addView(free(waiting), LinearLayout.LayoutParams(-1, -2))
        details.addView(free(onBoard), LinearLayout.LayoutParams(-1, -2))
        details.addView(free(outNote), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        details.addView(free(pinLine), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        details.addView(free(path), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        details.addView(free(buttons), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })

        // Root card, hidden until the first bind
        view = ctx.homeToneCard(18)
        // Stays hidden until bind has filled it with data.
        view.visibility = View.GONE
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(free(head), LinearLayout.LayoutParams(-1, -2))
        content.addView(free(details), LinearLayout.LayoutParams(-1, -2))
        view.addView(content, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * Size of the reusable path chip pool.
     */
    private companion object { const val MAX_PATH_CHIPS = 8 }

    /**
     * True only when e is non-null and contains a "focus" object; bind itself still works without
     * one, leaving focus-dependent rows hidden.
     */
    public fun hasFocus(e: JSONObject?): Boolean = e?.optJSONObject("focus") != null

    /**
     * The card has no timer of its own: countdown and phase change only when bind is called again
     * with a later nowMs. Every text goes through setTextIfChanged, and visibility of each part is
     * decided on each call.
     */
    public fun bind(e: JSONObject, nowMs: Long) {
        val focus = parseMyEventFocus(jsonTree(e.optJSONObject("focus")))
        val live = e.optBoolean("live", false)
        val regStatus = str(e, "registrationStatus")
        val start = parseIsoInstantMsOrNull(str(e, "scheduledStartAt"))
        // Phase drives almost everything below: accent, which stack shows, kicker and button
        // labels, and the collapse key.
        val phase = myEventPhase(live, regStatus, start, focus, nowMs)
        val tz = CoreZone.system()
        // A paused status overrides the computed timing text with "On pause".
        val whenText = if (shownStatus(e) == "paused") "On pause" else myEventWhen(live, str(e, "status"), regStatus, start, nowMs, tz)
        val name = str(e, "name") ?: "Your event"
        // A when used as an expression over the enum must cover every phase, so a new MyEventPhase
        // value needs a branch here before this compiles.
        val accent = when (phase) {
            MyEventPhase.ANNOUNCED, MyEventPhase.OUT -> -6591489
            MyEventPhase.TODAY -> -14494738
            MyEventPhase.WAITING, MyEventPhase.ON_BOARD -> -107427
        }
        // Live mode covers both in-event phases: waiting for a match and playing on a board.
        val liveMode = phase == MyEventPhase.WAITING || phase == MyEventPhase.ON_BOARD
        val next = focus?.next

        // Accent-coloured outline drawn as a foreground so it sits above the card content.
        view.foreground = GradientDrawable().apply {
            cornerRadius = ctx.dpf(18)
            setStroke(ctx.dp(1).coerceAtLeast(1), T.alpha(accent, 0.28))
        }

        // Pill with a coloured dot while the player is live in the event
        pill.background = GradientDrawable().apply { cornerRadius = ctx.dpf(999); setColor(T.alpha(accent, 0.16)) }
        pillDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
        pillDot.visibility = if (liveMode) View.VISIBLE else View.GONE
        pillText.setTextColor(accent)
        setTextIfChanged(pillText, myEventPill(phase, whenText))

        // In live mode the lucky-loser kicker takes priority; when it yields null the phase-based
        // kicker is used instead.
        val kickerText = (if (liveMode) myEventLuckyLoserKicker(parseMyLuckyLoser(jsonTree(e.optJSONObject("luckyLoser"))), next?.stage) else null)
            ?: myEventKicker(phase, name, focus?.groupName, myEventCountdown(start, nowMs))
        setTextIfChanged(kicker, kickerText)
        kicker.visibility = if (kickerText.isBlank()) View.GONE else View.VISIBLE
        title.textSize = if (liveMode) 22f else 19f
        // Shows "vs <opponent>" only when live and the opponent is known, otherwise the event
        // name.
        setTextIfChanged(title, if (liveMode && next?.opponent != null) "vs ${next.opponent}" else name)
        setTextIfChanged(collapsedSub, myEventCollapsedLine(phase, next, whenText))

        // Details content
        before.visibility = if (phase == MyEventPhase.ANNOUNCED || phase == MyEventPhase.TODAY) View.VISIBLE else View.GONE
        // Example: kind "club", clubName "Arrows", no venueName, city "Leeds" gives "Arrows ·
        // Leeds"; null parts are dropped before joining.
        val kindVenue = listOf(
            str(e, if (str(e, "kind") == "club") "clubName" else "organizationName"),
            str(e, "venueName") ?: str(e, "city"),
        ).filterNotNull().joinToString(" \u00b7 ")
        setTextIfChanged(where, kindVenue)
        where.visibility = if (kindVenue.isBlank()) View.GONE else View.VISIBLE
        countdownRow.visibility = if (phase == MyEventPhase.TODAY) View.VISIBLE else View.GONE
        // Set even when the row is hidden, so the text is current if the phase changes.
        setTextIfChanged(countdown, myEventCountdown(start, nowMs) ?: "\u2014")
        // The date tile appears only for announced events with a parsed start time.
        dateRow.visibility = if (phase == MyEventPhase.ANNOUNCED && start != null) View.VISIBLE else View.GONE
        if (start != null) {
            val (dow, day, line) = myEventDateTile(start, tz)
            setTextIfChanged(dateDow, dow); setTextIfChanged(dateDay, day); setTextIfChanged(dateLine, line)
        }
        setTextIfChanged(formatLine, focus?.format ?: "")
        formatLine.visibility = if (focus?.format != null) View.VISIBLE else View.GONE
        // A missing focus counts as zero players with no maximum.
        val (playersText, playersCap) = myEventPlayersLine(focus?.playersCount ?: 0, focus?.playersMax)
        playersRow.visibility = if (focus != null) View.VISIBLE else View.GONE
        setTextIfChanged(playersLeft, playersText)
        setTextIfChanged(playersRight, playersCap ?: "")
        // Null when there is no focus or myEventFill returns null, which hides the bar.
        val fill = focus?.let { myEventFill(it.playersCount, it.playersMax) }
        bar.visibility = if (fill != null) View.VISIBLE else View.GONE
        if (fill != null) {
            (barFill.layoutParams as LinearLayout.LayoutParams).weight = fill.toFloat()
            (barRest.layoutParams as LinearLayout.LayoutParams).weight = (1.0 - fill).toFloat()
            // Changing weight inside existing LayoutParams does not trigger a new layout by
            // itself.
            bar.requestLayout()
        }
        val facesLine = focus?.let { myEventFacesLine(it.faces, it.playersCount) }
        setTextIfChanged(faces, facesLine ?: "")
        faces.visibility = if (facesLine != null) View.VISIBLE else View.GONE
        val seat = myEventSeatChip(regStatus, focus?.waitlistPosition)
        // The boolean in the seat pair picks between the two chip colours.
        paintChip(seatChip, seat.first, if (seat.second) -14498466 else -210097)
        val fee = myEventFee(focus?.feeMinor)
        feeChip.visibility = if (fee != null) View.VISIBLE else View.GONE
        // A paid entry appends "paid" and uses the same colour as a confirmed seat.
        if (fee != null) paintChip(feeChip, if (focus?.paid == true) "Entry $fee \u00b7 paid" else "Entry $fee", if (focus?.paid == true) -14498466 else -210097)

        // Waiting stack: match boxes once the next match is known, otherwise the note
        val seen = focus != null && next != null
        waiting.visibility = if (phase == MyEventPhase.WAITING) View.VISIBLE else View.GONE
        boxes.visibility = if (seen) View.VISIBLE else View.GONE
        waitingNote.visibility = if (!seen) View.VISIBLE else View.GONE
        standing.visibility = if (seen && focus?.standing != null) View.VISIBLE else View.GONE
        nowOnBoard.visibility = if (seen && next?.nowOnBoard != null) View.VISIBLE else View.GONE
        stage.visibility = if (seen && next?.stage != null) View.VISIBLE else View.GONE
        // Texts are written whenever a next match exists, independent of whether the waiting stack
        // is visible.
        if (next != null) {
            setTextIfChanged(boxWhere.second, next.board?.let { "Board $it" } ?: "No board yet")
            setTextIfChanged(boxWhere.third, "WHERE")
            val (waitBig, waitCap) = myEventWaitBox(next)
            setTextIfChanged(boxWhen.second, waitBig); setTextIfChanged(boxWhen.third, waitCap)
            next.nowOnBoard?.let { nob ->
                setTextIfChanged(nowOnBoard, "Board ${next.board ?: "\u2014"} now: ${nob.name1 ?: "\u2014"} ${nob.legs1}\u2013${nob.legs2} ${nob.name2 ?: "\u2014"}")
            }
            setTextIfChanged(stage, next.stage ?: "")
        }
        focus?.standing?.let { st ->
            val groupName = focus?.groupName ?: "the group"
            // Example: rank 2 of 8 gives "2 of 8 in Group A", with only the leading "2" coloured
            // and bold. A new SpannableString is built each time, so this bypasses
            // setTextIfChanged.
            standingLeft.text = SpannableString("${st.rank} of ${st.of} in $groupName").apply {
                val n = st.rank.toString().length
                setSpan(ForegroundColorSpan(-6591489), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The average is appended after a middle dot only when present.
            val avg = st.average?.let { " \u00b7 ${fmtFixed(it, 1)}" } ?: ""
            setTextIfChanged(standingRight, "${st.wins}\u2013${st.losses}$avg")
        }

        val l = next?.live
        onBoard.visibility = if (phase == MyEventPhase.ON_BOARD && next != null) View.VISIBLE else View.GONE
        setTextIfChanged(boardNum, next?.board?.toString() ?: "\u2014")
        legsRow.visibility = if (l != null) View.VISIBLE else View.GONE
        if (l != null) { setTextIfChanged(legsMe, l.legsMe.toString()); setTextIfChanged(legsOpp, l.legsOpp.toString()) }
        // Needs both remaining scores; for example "you 121 left · Opp 40", with "opponent" when
        // no name is known.
        val left = if (l?.leftMe != null && l.leftOpp != null) "you ${l.leftMe.toInt()} left \u00b7 ${next?.opponent ?: "opponent"} ${l.leftOpp.toInt()}" else null
        setTextIfChanged(leftLine, left ?: "")
        leftLine.visibility = if (left != null) View.VISIBLE else View.GONE
        outNote.visibility = if (phase == MyEventPhase.OUT) View.VISIBLE else View.GONE
        // The board pin is parsed only in live mode, so the pin line stays hidden outside it.
        val boardPin = if (liveMode) parseEventBoardPin(jsonTree(e.optJSONObject("boardPin"))) else null
        val pin = boardPin?.pin
        setTextIfChanged(pinLine, pin?.let { eventPinLine(it) } ?: "")
        pinLine.visibility = if (pin != null) View.VISIBLE else View.GONE
        val pathItems = focus?.path ?: emptyList()
        // A single-step path is not shown; at least two steps are needed.
        path.visibility = if (pathItems.size > 1) View.VISIBLE else View.GONE
        pathChips.forEachIndexed { i, chip ->
            val step = pathItems.getOrNull(i)
            chip.visibility = if (step != null) View.VISIBLE else View.GONE
            if (step != null) {
                // Each step is a label and a done flag; ("group", true) shows as "GROUP ✓" with
                // the done colours.
                setTextIfChanged(chip, step.first.uppercase() + if (step.second) " \u2713" else "")
                chip.setTextColor(if (step.second) -14498466 else -854535)
                chip.background = flat(
                    ctx.dpf(8),
                    if (step.second) 0 else T.alpha(-6591489, 0.14),
                    if (step.second) T.alpha(-14498466, 0.4) else T.alpha(-6591489, 0.7),
                )
            }
        }
        setTextIfChanged(primary, if (liveMode) "Open the event" else "Event page")
        // WAITING with a known board gives "Watch Board 5"-style text, TODAY gives "Running late",
        // every other case hides the button.
        val secondaryAction = if (phase == MyEventPhase.WAITING && next?.board != null) "Watch Board ${next.board}"
            else if (phase == MyEventPhase.TODAY) "Running late" else null
        secondary.visibility = if (secondaryAction != null) View.VISIBLE else View.GONE
        if (secondaryAction != null) setTextIfChanged(secondary, secondaryAction)

        // Collapsed state persists per event and phase.
        val newKey = myEventCollapseKey(str(e, "id") ?: "", phase)
        // Reapplying only on a key change keeps the current state across repeated binds of the
        // same event and phase; a key not in the stored list starts expanded.
        if (newKey != key) {
            key = newKey
            // No animation here, so a rebind never spins the chevron.
            setCollapsed(readKeys().contains(newKey), animate = false)
        }
        view.visibility = View.VISIBLE
    }

    /**
     * Leaves key untouched, so a later bind of the same event and phase keeps the current collapse
     * state without rereading preferences.
     */
    public fun hide() { view.visibility = View.GONE }

    private fun toggle() {
        // Without a bound key there is nothing to persist, so the tap is ignored.
        val k = key ?: return
        val next = !collapsed
        // The updated key list is saved before the view changes, via myEventCollapsedSet.
        writeKeys(myEventCollapsedSet(readKeys(), k, next))
        setCollapsed(next, animate = true)
    }

    /**
     * Applies a collapse state to the details, subtitle, accessibility description and chevron in
     * one place.
     */
    private fun setCollapsed(c: Boolean, animate: Boolean) {
        collapsed = c
        details.visibility = if (c) View.GONE else View.VISIBLE
        collapsedSub.visibility = if (c) View.VISIBLE else View.GONE
        head.contentDescription = if (c) "Show your event" else "Hide the details"
        val to = if (c) 0f else 180f
        // Animated taps rotate over 160ms; otherwise the rotation jumps straight to the target.
        if (animate) chevron.animate().rotation(to).setDuration(160).start() else chevron.rotation = to
    }

    /**
     * Keys are stored newline-separated; blank entries are dropped, and any read failure is
     * treated as no collapsed events.
     */
    private fun readKeys(): List<String> = try {
        prefs.getString("collapsed.v1", null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    private fun writeKeys(keys: List<String>) {
        // apply() writes asynchronously; exceptions are swallowed, so the view still toggles even
        // if saving fails.
        try { prefs.edit().putString("collapsed.v1", keys.joinToString("\n")).apply() } catch (e: Exception) {}
    }

    /**
     * Shared style for the seat and fee chips; text and colours come from paintChip.
     */
    private fun chip(): TextView = ctx.label("", 12f, -854535, true).apply {
        maxLines = 1; setPadding(ctx.dp(9), ctx.dp(4), ctx.dp(9), ctx.dp(4))
    }

    /**
     * Text, text colour and outline all derive from one colour, the outline being that colour
     * passed through T.alpha with 0.45.
     */
    private fun paintChip(c: TextView, text: String, color: Int) {
        setTextIfChanged(c, text)
        c.setTextColor(color)
        c.background = flat(ctx.dpf(999), 0, T.alpha(color, 0.45))
    }

    /**
     * Returns container, big line and caption so bind can update the two texts without lookups.
     */
    private fun box(tone: Int): Triple<LinearLayout, TextView, TextView> {
        val big = ctx.label("", 19f, tone, true).apply { maxLines = 1; uiFitOneLine(this, 14f) }
        val cap = ctx.label("", 10.5f, -7695187, true).apply { letterSpacing = 0.12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(10), ctx.dp(8))
            background = flat(ctx.dpf(14), 0, 452984831)
        }
        box.addView(big, LinearLayout.LayoutParams(-1, -2))
        box.addView(cap, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(2) })
        return Triple(box, big, cap)
    }
}
