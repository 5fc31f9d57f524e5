/*
 * Builds and updates the match screen as a tree of Android views made in code. The constructor
 * creates every view once, styles each group in its build step and then places them with
 * assemble(), which picks a tablet-landscape, tablet-portrait or phone arrangement; reassemble()
 * moves the same views into a fresh arrangement when the orientation changes. render() takes a
 * MatchViewState and rewrites the player band, eye, dart tiles, message box, correction sheet and
 * dock from it, rebuilding the band and tile rows on every call. Taps leave only through the
 * public function properties, which the host assigns and which are read at click time. The
 * correction sheet keeps one piece of its own state, the chosen multiplier, across renders.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.boardEyeSidePx
import java.util.Locale
import kotlin.math.max

/**
 * THE MATCH SCREEN — a pure View.
 *
 * The square "board eye" (BoardEyeView), the player band, the per-dart tiles,
 * a message box, a dock pinned to the bottom and a dart-correction sheet
 * drawn above everything else.
 */
class MatchScreen(
    private val ctx: Context,
    /** Whether the screen shows its own context line above the content. */
    private val showContext: Boolean = true,
) {
    // ── EVENT PORTS ─────────────────────────────────────────────────────────
    var onCalibrate: () -> Unit = {}
    /**
     * Every port defaults to a no-op, so a tap that comes before the host assigns a handler does
     * nothing instead of failing.
     */
    var onSwitchPlayer: () -> Unit = {}
    var onSettings: () -> Unit = {}
    var onMessageAction: () -> Unit = {}
    var onCopyDetail: () -> Unit = {}
    /**
     * Receives a zero-based dart index: the tile labelled "DART 1" reports 0.
     */
    var onDartTap: (idx: Int) -> Unit = {}
    /**
     * Called as (multiplier, sector): sector pad buttons pass the current multiplier with 1..20,
     * the bull buttons pass (1, 25) or (2, 25), and miss passes (1, 0).
     */
    var onCorrectPick: (mult: Int, sector: Int) -> Unit = { _, _ -> }
    var onCorrectRemove: () -> Unit = {}
    var onCorrectCancel: () -> Unit = {}

    /** Published board/eye surface (renderer target). */
    val eye = BoardEyeView(ctx)

    private val root: FrameLayout
    private val scroll: ScrollView
    private val body: LinearLayout
    private val contextLine: TextView
    /**
     * Public so the host can put its own content here; reassemble() moves the slot as a whole, so
     * any children the host added travel with it.
     */
    val remoteSlot: FrameLayout
    private val band: LinearLayout
    private val dartRow: LinearLayout
    private val messageBox: LinearLayout
    private val messageTitle: TextView
    private val messageBody: TextView
    private val messageButton: TextView
    private val messageCopy: TextView
    private val messageFacts: TextView
    private val messageShot: ImageView
    // Holds the tone's icon tile; rebuilt only when the tone changes.
    private val messageTile: FrameLayout
    private val messageWell: LinearLayout
    private val dock: LinearLayout

    // Dart-correction sheet: a full-screen scrim added to the root last, so it
    // draws above the content and the dock.
    private val correctSheet: LinearLayout
    private val correctTitle: TextView
    private val correctRemove: TextView
    /**
     * Filled in SINGLE, DOUBLE, TREBLE order, so list index i matches multiplier i + 1;
     * paintMults() depends on that order.
     */
    private val multButtons = ArrayList<TextView>(3)

    /** Current segment-pad multiplier 1/2/3 — persists across picks. */
    private var correctMult = 1

    private val calibrateBtn: TextView
    private val switchBtn: TextView

    // ── TABLET LAYOUT COLUMNS ───────────────────────────────────────────────
    private val leftCol: LinearLayout
    private val rightCol: LinearLayout
    /**
     * Decided once in the constructor; only the landscape check is made again on each assemble(),
     * so a device stays in its tablet or phone layouts for the life of this object.
     */
    private val tablet: Boolean

    init {
        // The root colour matches the dock host's, so the strip behind the dock blends with the
        // screen.
        root = FrameLayout(ctx); root.setBackgroundColor(0xFF05070B.toInt())
        scroll = ScrollView(ctx)
        body = LinearLayout(ctx); body.orientation = LinearLayout.VERTICAL
        contextLine = TextView(ctx)
        remoteSlot = FrameLayout(ctx)
        band = LinearLayout(ctx); band.orientation = LinearLayout.VERTICAL
        dartRow = LinearLayout(ctx); dartRow.orientation = LinearLayout.HORIZONTAL
        // SIGNAL BOX — hidden when there is no message.
        messageBox = LinearLayout(ctx); messageBox.orientation = LinearLayout.VERTICAL
        messageTitle = TextView(ctx); messageBody = TextView(ctx)
        messageButton = TextView(ctx); messageCopy = TextView(ctx); messageFacts = TextView(ctx)
        messageShot = ImageView(ctx); messageTile = FrameLayout(ctx)
        messageWell = LinearLayout(ctx); messageWell.orientation = LinearLayout.VERTICAL
        // THE DOCK: a weighted row of two buttons pinned at the bottom.
        dock = LinearLayout(ctx); dock.orientation = LinearLayout.HORIZONTAL
        correctSheet = LinearLayout(ctx); correctTitle = TextView(ctx); correctRemove = TextView(ctx)
        calibrateBtn = TextView(ctx); switchBtn = TextView(ctx)
        leftCol = LinearLayout(ctx); leftCol.orientation = LinearLayout.VERTICAL
        rightCol = LinearLayout(ctx); rightCol.orientation = LinearLayout.VERTICAL
        // Must be set before assemble() runs, because assemble() branches on it.
        tablet = isTablet(ctx)
        // Styling comes before assemble() because assemble() only places views that already exist;
        // buildCorrect() must run before anything reads multButtons, since it fills that list and
        // then calls paintMults().
        buildTopLine(); buildBand(); buildDartRow()
        buildMessage(); buildDock(); buildCorrect(); assemble()
        correctMult = 1
    }

    /**
     * The same root instance is returned before and after reassemble(), because the root is
     * emptied and refilled rather than replaced, so the host can keep it attached.
     */
    fun view(): View = root

    /** Re-assembles the layout for the CURRENT orientation WITHOUT discarding
     *  the child views: the views detach from their old parents and are
     *  re-added by assemble(). */
    fun reassemble() {
        // Empty the containers assemble() fills …
        for (v in listOf(root, scroll, body, leftCol, rightCol)) v.removeAllViews()
        // … and detach every reused view still held by another parent: adding a
        // view that already has a parent throws.
        for (v in listOf<View>(eye, band, dartRow, messageBox, contextLine, remoteSlot, dock, correctSheet, leftCol, rightCol)) {
            (v.parent as? ViewGroup)?.removeView(v)
        }
        // Runs only after every reused view has been detached; otherwise the first addView of a
        // still-parented view would throw.
        assemble()
    }

    /** (Re-)lays the panel tree for the CURRENT orientation.
     *
     *  Tablet landscape places the eye (400 dp) and the dart tiles in a left
     *  column beside the band and the message box. Tablet portrait and phones
     *  use a single centred column. */
    private fun assemble() {
        // Horizontal and vertical padding of the scrolling body, the same in all three layouts.
        val padH = dp(ctx, 16); val padTop = dp(ctx, 8)
        body.setPadding(padH, padTop, padH, padTop)
        // The orientation is read fresh on each call, which is what lets reassemble() switch
        // between the two tablet arrangements.
        if (tablet && isLandscape(ctx)) {
            // A new row is made on every call; the previous one drops out when reassemble() clears
            // the body.
            val cols = LinearLayout(ctx); cols.orientation = LinearLayout.HORIZONTAL
            // e is both the side of the square eye and the fixed width of the left column, so the
            // eye exactly fills its column; gap separates the columns.
            val e = dp(ctx, 400); val gap = dp(ctx, 24)
            leftCol.addView(eye, LinearLayout.LayoutParams(e, e).apply { topMargin = dp(ctx, 6) })
            leftCol.addView(dartRow, wrapRow(dp(ctx, 10)))
            rightCol.addView(band, wrapRow(0))
            rightCol.addView(messageBox, wrapRow(dp(ctx, 10)))
            cols.addView(leftCol, LinearLayout.LayoutParams(e, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Zero width with weight 1 makes the right column take all width left over after the
            // left column and the gap.
            cols.addView(rightCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { leftMargin = gap })
            if (showContext) body.addView(contextLine, wrapRow(0))
            // The context line is added only when showContext is set; every other view is always
            // placed in each layout.
            body.addView(cols, wrapRow(dp(ctx, 8)))
            // The remote slot spans the full width below both columns.
            body.addView(remoteSlot, wrapRow(dp(ctx, 8)))
        } else if (tablet) {
            // TABLET PORTRAIT: one centred column with a 360 dp eye.
            if (showContext) body.addView(contextLine, wrapRow(0))
            // The eye gets a fixed square here, unlike the phone layout, where EyeFrame works out
            // the side at measure time.
            val e = dp(ctx, 360)
            val top = dp(ctx, 8)
            body.addView(eye, LinearLayout.LayoutParams(e, e).apply {
                topMargin = top; gravity = Gravity.CENTER_HORIZONTAL
            })
            body.addView(dartRow, wrapRow(dp(ctx, 10)))
            body.addView(band, wrapRow(dp(ctx, 12)))
            body.addView(messageBox, wrapRow(dp(ctx, 10)))
            body.addView(remoteSlot, wrapRow(dp(ctx, 8)))
        } else {
            // PHONE: band above the eye.
            if (showContext) body.addView(contextLine, wrapRow(0))
            // On phones the band comes before the eye, while both tablet layouts put the eye
            // first.
            body.addView(band, wrapRow(dp(ctx, 10)))
            // The eye frame measures the eye to one square side (boardEyeSidePx).
            val eyeFrame = EyeFrame(ctx)
            // The eye fills the frame, so it takes on the square size EyeFrame forces on itself.
            eyeFrame.addView(eye, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            body.addView(eyeFrame, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 12); gravity = Gravity.CENTER_HORIZONTAL
            })
            body.addView(dartRow, wrapRow(dp(ctx, 10)))
            body.addView(messageBox, wrapRow(dp(ctx, 10)))
            body.addView(remoteSlot, wrapRow(dp(ctx, 8)))
        }
        // The body wraps its height inside the scroll view, so it can grow taller than the screen
        // and scroll.
        scroll.addView(body, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Stretches the body to at least the visible height when the content is short.
        scroll.isFillViewport = true
        root.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The dock is pinned OUTSIDE the scroll, full-width, shell-backed so the
        // scrolling content never shows through behind it.
        val dockHost = FrameLayout(ctx); dockHost.setBackgroundColor(0xFF05070B.toInt())
        dockHost.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 10))
        dockHost.addView(dock, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Added after the scroll view so that it draws above the scrolling content, aligned to the
        // bottom.
        root.addView(dockHost, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Keep the last content clear of the dock strip.
        scroll.setPadding(0, 0, 0, dp(ctx, 70))
        // With clipping off, content still draws into the padded area and shows while scrolling,
        // and only the final resting position is held clear of the dock.
        scroll.clipToPadding = false
        // Added last so it draws above both the scroll view and the dock host; it stays hidden
        // until render() shows it.
        root.addView(correctSheet, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Full-width, wrap-height params with only a top margin, the standard row used throughout the
     * vertical layouts.
     */
    private fun wrapRow(topMarginPx: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = topMarginPx }

    private fun buildTopLine() {
        contextLine.setTextColor(0xFF8A94AD.toInt()); contextLine.textSize = 10.5f
        contextLine.letterSpacing = 0.14f; contextLine.typeface = Fonts.strong
        contextLine.gravity = Gravity.CENTER
        // The context line doubles as a settings entry point.
        contextLine.setOnClickListener { onSettings() }
    }

    private fun buildBand() {
        // Transparent host — the cards carry their own background (dsCard).
        band.background = null
    }

    private fun buildDartRow() { dartRow.gravity = Gravity.CENTER_VERTICAL }

    private fun buildMessage() {
        // Default glass; paintMessageTone() swaps it per tone.
        messageBox.background = dsGlass(ctx, 18)
        messageBox.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 14))
        messageTitle.setTextColor(0xFFF2F5F9.toInt()); messageTitle.textSize = 15f
        messageTitle.typeface = Fonts.strong
        messageBody.setTextColor(0xFF8A94AD.toInt()); messageBody.textSize = 13.5f
        messageBody.setPadding(0, dp(ctx, 4), 0, 0)
        // Action button; its colours and background follow the tone.
        messageButton.setTextColor(0xFFF2F5F9.toInt()); messageButton.textSize = 14f
        messageButton.typeface = Fonts.strong; messageButton.gravity = Gravity.CENTER
        messageButton.maxLines = 1; messageButton.minHeight = dp(ctx, 44)
        messageButton.setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
        // The button label is set per message in renderMessage(); the click does not carry that
        // label to the handler.
        messageButton.setOnClickListener { onMessageAction() }
        // Dim SMALL caption: a secondary copy path.
        messageCopy.setTextColor(0x99FFFFFF.toInt()); messageCopy.textSize = 12f
        messageCopy.typeface = Fonts.strong; messageCopy.gravity = Gravity.CENTER
        messageCopy.background = rectRipple(ctx, dpf(ctx, 999),
            LiquidGlass(dpf(ctx, 999), max(1f, dpf(ctx, 0.75f))))
        messageCopy.minHeight = dp(ctx, 36)
        messageCopy.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
        // The click calls onCopyDetail with no arguments; the message's detail text is used only
        // to decide whether this caption shows.
        messageCopy.setOnClickListener { onCopyDetail() }
        // Reading data in mono digits under the body.
        messageFacts.setTextColor(0x99FFFFFF.toInt()); messageFacts.textSize = 12f
        messageFacts.typeface = Fonts.digits(0)
        messageFacts.setPadding(0, dp(ctx, 8), 0, 0)
        // The shot is upscaled without bitmap filtering (nearest-neighbour),
        // keeping its aspect ratio (FIT_CENTER).
        messageShot.scaleType = ImageView.ScaleType.FIT_CENTER
        // The Paint given here is used when the software layer is drawn, with its filtering flag
        // switched off; renderMessage switches off the shot drawable's own filtering, which keeps
        // the shot's pixels hard-edged when enlarged.
        messageShot.setLayerType(View.LAYER_TYPE_SOFTWARE, Paint().apply {
            isFilterBitmap = false
        })
        messageShot.background = flat(dpf(ctx, 6),
            T.alpha(0x99FFFFFF.toInt(), 0.06), T.alpha(0x99FFFFFF.toInt(), 0.30))
        // Tone icon tile + title/body column.
        messageBox.addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            addView(messageTile, LinearLayout.LayoutParams(
                dp(ctx, 40), dp(ctx, 40)))
            addView(LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
                addView(messageTitle); addView(messageBody)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { leftMargin = dp(ctx, 12); topMargin = dp(ctx, 2) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        // Children are added once in their final order (facts, shot, numbers well, button, copy
        // caption); renderMessage() only changes their contents and visibility.
        messageBox.addView(messageFacts)
        // The shot always takes a fixed 140 by 140 box; FIT_CENTER scales the bitmap to fit that
        // box.
        messageBox.addView(messageShot, LinearLayout.LayoutParams(
            dp(ctx, 140), dp(ctx, 140)).apply { topMargin = dp(ctx, 8) })
        messageBox.addView(messageWell, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        messageBox.addView(messageButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(ctx, 12) })
        messageBox.addView(messageCopy, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(ctx, 8) })
    }

    // ── DART-CORRECTION SHEET ───────────────────────────────────────────────
    // Multiplier row, sector pad 1..20, bulls and miss; every pick goes to
    // onCorrectPick(multiplier, sector).
    private fun buildCorrect() {
        // Starts hidden; only render() with a non-null correcting index shows it.
        correctSheet.orientation = LinearLayout.VERTICAL; correctSheet.visibility = View.GONE
        // Heavy flat scrim; it swallows taps so nothing below reacts.
        correctSheet.setBackgroundColor(T.alpha(Color.BLACK, 0.86))
        val pad = dp(ctx, 14); correctSheet.setPadding(pad, pad, pad, pad)
        // A clickable scrim with an empty listener consumes every tap on its own area, so the
        // board, tiles and dock beneath do not react while it is open.
        correctSheet.isClickable = true; correctSheet.setOnClickListener {}
        correctTitle.setTextColor(0xFFF2F5F9.toInt()); correctTitle.textSize = 15f
        correctTitle.typeface = Fonts.strong; correctTitle.gravity = Gravity.CENTER
        correctSheet.addView(correctTitle)
        // Multiplier row.
        val mults = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Index 0, 1, 2 becomes multiplier 1, 2, 3; the lambda captures m per button.
        listOf("SINGLE", "DOUBLE", "TREBLE").forEachIndexed { i, lab ->
            val m = i + 1
            mults.addView(styleDockButton(TextView(ctx), lab).apply {
                textSize = 12f
                // Changes only local state and repaints the highlight; nothing goes to the host
                // until a sector is picked.
                setOnClickListener { correctMult = m; paintMults() }
                multButtons.add(this)
            }, LinearLayout.LayoutParams(0, dp(ctx, 40), 1f).apply {
                // The first button in each row gets no left margin, so the weighted buttons line
                // up with the sheet edges.
                if (i > 0) leftMargin = dp(ctx, 8) })
        }
        correctSheet.addView(mults, wrapRow(dp(ctx, 12)))
        // Sector pad 1..20 in rows of 5.
        for (row in 0 until 4) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 0 until 5) {
                // Gives 1..20 across four rows of five: row 0, col 0 is 1; row 3, col 4 is 3 * 5 +
                // 4 + 1 = 20.
                val n = row * 5 + col + 1
                line.addView(styleDockButton(TextView(ctx), n.toString()).apply {
                    // The multiplier is read when the button is tapped, not when it is built, so
                    // the latest SINGLE/DOUBLE/TREBLE choice applies.
                    textSize = 16f; setOnClickListener { onCorrectPick(correctMult, n) }
                }, LinearLayout.LayoutParams(0, dp(ctx, 44), 1f)
                    .apply { if (col > 0) leftMargin = dp(ctx, 8) })
            }
            correctSheet.addView(line, wrapRow(dp(ctx, 8)))
        }
        // Bull row + Miss: sector 25 for the bulls, 0 for a miss.
        val bulls = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // The bull buttons and MISS pass fixed multipliers and ignore correctMult, so the
        // multiplier row cannot turn a bull into a treble.
        bulls.addView(styleDockButton(TextView(ctx), "BULL 25").apply {
            setOnClickListener { onCorrectPick(1, 25) } },
            LinearLayout.LayoutParams(0, dp(ctx, 44), 1f))
        bulls.addView(styleDockButton(TextView(ctx), "BULL 50").apply {
            setOnClickListener { onCorrectPick(2, 25) } },
            LinearLayout.LayoutParams(0, dp(ctx, 44), 1f).apply { leftMargin = dp(ctx, 8) })
        bulls.addView(styleDockButton(TextView(ctx), "MISS").apply {
            setOnClickListener { onCorrectPick(1, 0) } },
            LinearLayout.LayoutParams(0, dp(ctx, 44), 1f).apply { leftMargin = dp(ctx, 8) })
        correctSheet.addView(bulls, wrapRow(dp(ctx, 8)))
        // Remove + Cancel — same dock-button family.
        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Kept as a field because render() shows or hides it depending on whether the corrected
        // slot already holds a dart.
        styleDockButton(correctRemove, "Remove dart"); correctRemove.setOnClickListener { onCorrectRemove() }
        actions.addView(correctRemove, LinearLayout.LayoutParams(0, dp(ctx, 46), 1f))
        actions.addView(styleDockButton(TextView(ctx), "Cancel").apply {
            setOnClickListener { onCorrectCancel() } },
            LinearLayout.LayoutParams(0, dp(ctx, 46), 1f).apply { leftMargin = dp(ctx, 8) })
        correctSheet.addView(actions, wrapRow(dp(ctx, 14)))
        // Paints the starting highlight, SINGLE while correctMult is 1.
        paintMults()
    }

    /**
     * Exactly one button is lit, the one whose i + 1 equals correctMult; with correctMult 2, index
     * 1 (DOUBLE) is lit and the others are dimmed to alpha 0.45.
     */
    private fun paintMults() {
        for ((i, b) in multButtons.withIndex()) {
            val on = i + 1 == correctMult
            b.alpha = if (on) 1f else 0.45f; b.setTextColor(if (on) 0xFF86EFAC.toInt() else 0x52FFFFFF)
        }
    }

    private fun buildDock() {
        // These labels show only until the first render(), which overwrites both from the state.
        styleDockButton(calibrateBtn, "⟳  Calibrate")
        styleDockButton(switchBtn, "⇄  Switch player")
        // The dock pills: rectRipple over LiquidGlass with a full pill radius.
        for (b in listOf(calibrateBtn, switchBtn)) {
            // Replaces the background set by styleDockButton with a pill shape for the two dock
            // buttons.
            b.background = rectRipple(ctx, dpf(ctx, 999),
                LiquidGlass(dpf(ctx, 999), max(1f, dpf(ctx, 0.75f))))
            b.typeface = Fonts.medium
            b.maxLines = 1
        }
        // The listeners read the handler properties at click time, so handlers
        // assigned later by the host are picked up.
        calibrateBtn.setOnClickListener { onCalibrate() }
        switchBtn.setOnClickListener { onSwitchPlayer() }
        // Both buttons share ONE height in a weighted row that fills the width.
        dock.addView(calibrateBtn, LinearLayout.LayoutParams(0, dp(ctx, 46), 1f))
        dock.addView(switchBtn, LinearLayout.LayoutParams(0, dp(ctx, 46), 1f)
            .apply { leftMargin = dp(ctx, 10) })
    }

    /**
     * Shared look for the dock and every correction-sheet button; returns the same view, so calls
     * can be chained with apply.
     */
    private fun styleDockButton(v: TextView, text: String): TextView {
        v.text = text; v.setTextColor(0xFFF2F5F9.toInt()); v.textSize = 13.5f; v.gravity = Gravity.CENTER
        // A pill tile filled with the home-well material; the ripple is clipped
        // to the same radius.
        v.background = rectRipple(ctx, dpf(ctx, 13), homeWell(ctx, 13))
        return v
    }

    // ── RENDER ──────────────────────────────────────────────────────────────
    fun render(s: MatchViewState) {
        // Kotlin's uppercase() does not depend on the device locale, so the context line reads the
        // same on every device.
        contextLine.text = s.context.uppercase()
        // The band and dart rows are rebuilt from scratch, while the message box and correction
        // sheet keep their views and only change contents and visibility.
        renderBand(s.players, s.checkout)
        // The eye receives its own part of the state, s.eye.
        eye.apply(s.eye)
        renderDarts(s.darts)
        renderMessage(s.message)
        // The correction sheet shows while a dart index is being corrected.
        when (val dart = s.correcting) {
            // A null index hides the sheet; any index opens it, and the title shows the index plus
            // one, so index 0 reads "DART 1".
            null -> correctSheet.visibility = View.GONE
            else -> {
                correctSheet.visibility = View.VISIBLE
                correctTitle.text = "DART ${dart + 1} — pick the sector"
                // Remove is offered only when the slot being corrected already holds a dart.
                correctRemove.visibility = if (s.correctingHasDart) View.VISIBLE else View.GONE
            }
        }
        calibrateBtn.text = s.calibrateLabel
        // DISABLED = DIMMED.
        calibrateBtn.alpha = if (s.calibrateEnabled) 1f else 0.42f
        calibrateBtn.isEnabled = s.calibrateEnabled
        switchBtn.visibility = if (s.showSwitchPlayer) View.VISIBLE else View.GONE
        // Only touch the text when it changed.
        if (switchBtn.text.toString() != s.switchLabel) switchBtn.text = s.switchLabel
    }

    /**
     * The checkout string goes to every row, but playerRowView shows it only on the active
     * player's card.
     */
    private fun renderBand(players: List<PlayerRow>, checkout: String?) {
        // All cards are dropped and rebuilt each render, so the band always matches the list,
        // including when players are added, removed or reordered.
        band.removeAllViews()
        for ((i, p) in players.withIndex()) {
            val card = dsCard(ctx, p.active, 18)
            card.addView(playerRowView(p, checkout),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The first card has no top margin; each later card sits 8 below the one above it.
            band.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { if (i > 0) topMargin = dp(ctx, 8) })
        }
    }

    /** Player initials (up to two) on a round disc, fitted to one line;
     *  "?" when the name has none. */
    private fun faceDisc(name: String, active: Boolean): View {
        // Splits on runs of whitespace and keeps the first letter of the first two words: "Anna
        // van Dyk" gives "Av", then "AV". A blank name splits to one empty string, which the
        // filter removes, so the result is empty and becomes "?".
        val initials = name.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }
            .uppercase().ifBlank { "?" }
        val face = label(ctx, initials, 15f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER; uiFitOneLine(this, 10.5f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Active players get a violet fill and ring; inactive ones a faint white fill and
                // ring.
                setColor(if (active) T.alpha(0xFF9B6BFF.toInt(), 0.18) else T.alpha(0xFFFFFFFF.toInt(), 0.06))
                // The ring width is never below one pixel.
                setStroke(max(1, dp(ctx, 1)),
                    if (active) T.alpha(0xFF9B6BFF.toInt(), 0.75) else T.alpha(0xFFFFFFFF.toInt(), 0.16))
            }
        }
        return face
    }

    private fun playerRowView(p: PlayerRow, checkout: String?): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 9), dp(ctx, 14), dp(ctx, 9))
        }
        val faceView = faceDisc(p.name, p.active)
        row.addView(faceView, LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
        // LEGS won — a small bordered tile, highlighted for the active player.
        row.addView(TextView(ctx).apply {
            text = p.legs.toString(); gravity = Gravity.CENTER; textSize = 12f
            typeface = Fonts.digits(1)
            setTextColor(if (p.active) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
            background = flat(dpf(ctx, 7),
                if (p.active) T.alpha(0xFF9B6BFF.toInt(), 0.2) else T.alpha(0xFFFFFFFF.toInt(), 0.05),
                if (p.active) T.alpha(0xFF9B6BFF.toInt(), 0.45) else 0x00000000)
            // Gives screen readers "Legs N" instead of a bare number.
            contentDescription = "Legs ${p.legs}"
        }, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 22))
            .apply { leftMargin = dp(ctx, 10) })
        val nameCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // A long name clamps to ONE line and shrinks to fit the column.
        val nameView = label(ctx, p.name, 15f, 0xFFF2F5F9.toInt(), p.active)
        uiFitOneLine(nameView, 13.5f)
        nameCol.addView(nameView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // SHORTHAND: LAST visit and AVG; dashes until both are known.
        val short = if (p.last != null && p.avg != null)
            "LAST ${p.last} · AVG ${String.format(Locale.ROOT, "%.1f", p.avg)}"
        else "LAST — · AVG —"
        nameCol.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 4), 0, 0)
            addView(caption(ctx, short, 0xFF8A94AD.toInt()))
            // CHECKOUT chip, only on the active player's card; dimmed when
            // there is no checkout.
            if (p.active) addView(TextView(ctx).apply {
                // With no checkout the chip still shows, reading "OUT —" in a dimmer colour at
                // half alpha.
                text = "OUT ${checkout ?: "—"}"
                setTextColor(if (checkout != null) 0xFF22D3EE.toInt() else 0x52FFFFFF)
                textSize = 10f; letterSpacing = 0.06f; includeFontPadding = false
                typeface = Fonts.digits(1)
                setPadding(dp(ctx, 7), dp(ctx, 3), dp(ctx, 7), dp(ctx, 3))
                background = flat(dpf(ctx, 999),
                    T.alpha(0xFF22D3EE.toInt(), if (checkout != null) 0.12 else 0.05),
                    T.alpha(0xFF22D3EE.toInt(), if (checkout != null) 0.4 else 0.14))
                alpha = if (checkout != null) 1f else 0.5f
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(ctx, 8) })
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(nameCol, LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(ctx, 10) })
        // REMAINING + visit, right-aligned.
        val scoreCol = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
        }
        // The remaining score is drawn larger on tablets, 54 instead of 34.
        scoreCol.addView(number(ctx, p.remaining.toString(), if (tablet) 54f else 34f).apply { gravity = Gravity.END })
        scoreCol.addView(LinearLayout(ctx).apply {
            gravity = Gravity.END
            addView(caption(ctx, "visit", 0xFF8A94AD.toInt(), 10f))
            // A visit of 60 shows as "−60"; with no visit it shows a dash.
            addView(number(ctx, p.visit?.let { "−$it" } ?: "—", 12f,
                if (p.visit != null) 0xFF86EFAC.toInt() else 0x52FFFFFF).apply { setPadding(dp(ctx, 5), 0, 0, 0) })
            // The whole visit line, caption included, dims to alpha 0.45 when there is no visit.
            alpha = if (p.visit == null) 0.45f else 1f
        })
        row.addView(scoreCol, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return row
    }

    private fun renderDarts(tiles: List<DartTile>) {
        // Tiles are rebuilt each render; the list's order decides slot numbers, so the first tile
        // is dart 1.
        dartRow.removeAllViews()
        for ((didx, r) in tiles.withIndex()) {
            // Weight 1 with zero width gives every tile the same width whatever the count; tiles
            // after the first get an 8 left margin.
            dartRow.addView(dartTileView(r, didx + 1), LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (didx > 0) leftMargin = dp(ctx, 8) })
        }
    }

    /**
     * index is one-based and used for the "DART n" labels; tap handlers subtract one before
     * calling onDartTap.
     */
    private fun dartTileView(t: DartTile, index: Int): View {
        val tile = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(ctx, 6), dp(ctx, 9), dp(ctx, 6), dp(ctx, 8))
        }
        val num = TextView(ctx).apply {
            // Dart values are drawn larger on tablets, 30 instead of 25.
            textSize = if (tablet) 30f else 25f; typeface = Fonts.digits(1)
            letterSpacing = -0.045f; gravity = Gravity.CENTER
        }
        val sub = caption(ctx, "", 0x52FFFFFF)
        when (t) {
            // A READ dart: tinted glass with its value and label; tap to correct.
            is DartTile.Read -> {
                tile.background = dsGlass(ctx, 14, T.alpha(0xFF22C55E.toInt(), 0.6), T.alpha(0xFF22C55E.toInt(), 0.3))
                num.text = t.value.toString(); num.setTextColor(0xFFF2F5F9.toInt())
                sub.text = t.label.uppercase(); sub.setTextColor(0xFF86EFAC.toInt())
                // Read, Next and NotRead tiles report taps; only Empty has no listener.
                tile.setOnClickListener { onDartTap(index - 1) }
            }
            // NEXT — the slot of the next dart: a dashed outline; tap to correct.
            is DartTile.Next -> {
                tile.background = GradientDrawable().apply {
                    cornerRadius = dpf(ctx, 14); setColor(T.alpha(0xFF22C55E.toInt(), 0.05))
                    // The last two setStroke arguments set dash length and gap, 4 and 3, which
                    // give the dashed outline.
                    setStroke(dp(ctx, 1), T.alpha(0xFF22C55E.toInt(), 0.28), dpf(ctx, 4), dpf(ctx, 3))
                }
                num.text = "–"; num.setTextColor(0x52FFFFFF)
                sub.text = "DART ${index}"; sub.setTextColor(0x52FFFFFF)
                tile.setOnClickListener { onDartTap(index - 1) }
            }
            // NOT READ: an amber-edged tile asking for a tap.
            is DartTile.NotRead -> {
                tile.background = flat(dpf(ctx, 14),
                    T.alpha(0xFFE0A800.toInt(), 0.1), 0xFFE0A800.toInt())
                // The shorter text size keeps "NOT READ" inside a tile sized for one- to
                // three-digit scores.
                num.text = "NOT READ"; num.textSize = 12f; num.setTextColor(0xFFFDE68A.toInt())
                sub.text = "TAP"; sub.setTextColor(0xFFFDE68A.toInt())
                tile.setOnClickListener { onDartTap(index - 1) }
            }
            // EMPTY: a plain home-well slot, not tappable.
            is DartTile.Empty -> {
                tile.background = homeWell(ctx, 14)
                num.text = "–"; num.setTextColor(0x52FFFFFF)
                sub.text = "DART ${index}"; sub.setTextColor(0x52FFFFFF)
            }
        }
        // num and sub are added after the type switch, so every tile has the same two-line layout.
        tile.addView(num); sub.setPadding(0, dp(ctx, 3), 0, 0); tile.addView(sub)
        return tile
    }

    /**
     * Starts null so that the first message always paints its tone.
     */
    private var messageToneShown: MsgTone? = null

    private fun renderMessage(m: EyeMessage?) {
        // Returns early with only the box hidden: the old text, image and button stay in the views
        // until the next message overwrites them.
        if (m == null) { messageBox.visibility = View.GONE; return }
        messageBox.visibility = View.VISIBLE
        messageTitle.text = m.title; messageBody.text = m.body
        // Runs before the button is shown or hidden, so a tone change restyles the button whether
        // or not this message has an action.
        paintMessageTone(m.tone)
        if (m.action != null) {
            messageButton.visibility = View.VISIBLE
            messageButton.text = m.action
        } else messageButton.visibility = View.GONE
        // Key/value well of measurements under the body copy.
        messageWell.removeAllViews()
        // A null or empty list adds no well at all, so no empty gap is left.
        m.numbers?.takeIf { it.isNotEmpty() }?.let {
            messageWell.addView(dsNumbersWell(ctx, it),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 14) })
        }
        if (m.detail != null) {
            messageCopy.visibility = View.VISIBLE
            messageCopy.text = "⧉  Copy details"
        } else messageCopy.visibility = View.GONE
        if (m.facts != null) {
            messageFacts.visibility = View.VISIBLE; messageFacts.text = m.facts
        } else messageFacts.visibility = View.GONE
        // The shot is a square ARGB pixel array, shotSize on each side.
        m.shot?.takeIf { m.shotSize > 0 && it.size >= m.shotSize * m.shotSize }?.let {
            messageShot.visibility = View.VISIBLE
            // A new bitmap is made from the array on every render that carries a shot.
            messageShot.setImageBitmap(Bitmap.createBitmap(it, m.shotSize, m.shotSize, Bitmap.Config.ARGB_8888))
            messageShot.drawable?.setFilterBitmap(false)
        } ?: run { messageShot.visibility = View.GONE; messageShot.setImageBitmap(null) }
    }

    /** Rebuilds the icon tile, the box background and the action button for
     *  this tone, only when the tone changes. */
    private fun paintMessageTone(tone: MsgTone) {
        // Same tone as last time: the tile, box background and button style are already right, so
        // nothing is rebuilt.
        if (messageToneShown == tone) return
        messageToneShown = tone
        // One icon and accent colour per tone.
        val (glyphRes, mark) = when (tone) {
            MsgTone.RESULT -> R.drawable.ic_board to 0xFF9B6BFF.toInt()
            MsgTone.WIN -> R.drawable.ic_trophy to 0xFFFCCB4F.toInt()
            MsgTone.ALERT -> R.drawable.ic_signal to 0xFFFE5C5D.toInt()
            MsgTone.NOTE -> R.drawable.ic_info to 0xFF22D3EE.toInt()
        }
        messageTile.removeAllViews()
        // The tile is replaced instead of recoloured, so at most one icon ever sits in
        // messageTile.
        messageTile.addView(dsIconTile(ctx, glyphRes, mark, 40, 22),
            FrameLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
        // NOTE and RESULT share the plain glass; only ALERT and WIN differ.
        messageBox.background = when (tone) {
            MsgTone.NOTE -> dsGlass(ctx, 18)
            MsgTone.RESULT -> dsGlass(ctx, 18)
            // Alert: red-tinted glass.
            MsgTone.ALERT -> dsGlass(ctx, 18, T.alpha(0xFFFE5C5D.toInt(), 0.55),
                T.alpha(0xFFFE5C5D.toInt(), 0.18))
            // The completed match: selected glass.
            MsgTone.WIN -> SelectedGlass(dpf(ctx, 18), dpf(ctx, 1.2f))
        }
        val rad = dpf(ctx, 999)
        // Filled buttons (result/win) are taller than outlined ones.
        messageButton.minHeight = dp(ctx, if (tone == MsgTone.RESULT || tone == MsgTone.WIN) 52 else 44)
        when (tone) {
            // Filled gradient pill.
            MsgTone.RESULT -> {
                // RESULT and WIN build the same filled gradient pill with white text; they differ
                // only in icon and box background.
                messageButton.setTextColor(WHITE)
                messageButton.background = rectRipple(ctx, rad,
                    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        HOME_PLAY_GRADIENT).apply { cornerRadius = rad })
            }
            MsgTone.WIN -> {
                messageButton.setTextColor(WHITE)
                messageButton.background = rectRipple(ctx, rad,
                    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        HOME_PLAY_GRADIENT).apply { cornerRadius = rad })
            }
            // ALERT and NOTE use an outlined pill whose stroke is never below one pixel, tinted
            // red or cyan.
            MsgTone.ALERT -> { messageButton.setTextColor(0xFFF2F5F9.toInt())
                messageButton.background = rectRipple(ctx, rad,
                    flat(rad, T.alpha(0xFFFE5C5D.toInt(), 0.1), T.alpha(0xFFFE5C5D.toInt(), 0.6), max(1, dp(ctx, 1)))) }
            MsgTone.NOTE -> { messageButton.setTextColor(0xFF22D3EE.toInt())
                messageButton.background = rectRipple(ctx, rad,
                    flat(rad, T.alpha(0xFF22D3EE.toInt(), 0.06), T.alpha(0xFF22D3EE.toInt(), 0.75), max(1, dp(ctx, 1)))) }
        }
    }

    /** THE EYE FRAME: measures itself square, to the side the board uses
     *  (boardEyeSidePx from the width and the display height). */
    private inner class EyeFrame(c: Context) : FrameLayout(c) {
        /**
         * The height spec is ignored; the side is worked out from the offered width and the
         * display's height and density, then forced on both axes as an exact size.
         */
        override fun onMeasure(ws: Int, hs: Int) {
            val dm = resources.displayMetrics
            val side = boardEyeSidePx(
                MeasureSpec.getSize(ws), dm.heightPixels, dm.density)
            val m = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
            // Passing the same exact spec for width and height makes the frame, and the eye
            // filling it, square.
            super.onMeasure(m, m)
        }
    }

}
