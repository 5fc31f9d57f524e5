package com.zenvotor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.LegHistoryRow
import com.zenvotor.app.core.LegVisit
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.boardCardHeight
import com.zenvotor.app.core.legHistoryHidden
import com.zenvotor.app.core.playerLegHistory
import com.zenvotor.app.core.scoreboardLayout
import com.zenvotor.app.core.visitLimitVisitsLeft
import com.zenvotor.app.core.visitLimitZoneRow
import com.zenvotor.app.core.x01CheckoutHint
import com.zenvotor.app.net.Perf
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONObject

class WatchScreen(
    private val ui: Ui,
    private val serverUrl: String,
    private val code: String,
    private val hostPin: String?,
    private val pid: String,
    private val onDisplay: (() -> Unit)?,
    private val onMenu: () -> Unit,
    private val onNote: () -> Unit,
) : Screen() {
    private val tablet = isTabletWidth(ctx)

    val body: LinearLayout = LinearLayout(ctx)
    private var sheet: ScrollView? = null
    private val avgViews = ArrayList<TextView>()
    private var visitLimitPer: Int? = null
    private var undoing = false
    private var redrawQueued = false

    // Swap-thrower button while a swap is possible, otherwise undo-last-visit.
    private fun undoButton(m: JSONObject, side: Int): View {
        val busy = "\u2026"
        return if (swapReady(m, side)) {
            // While an undo is in flight, the button is disabled and shows an ellipsis.
            ctx.dsSecondaryButton(R.drawable.ic_undo, if (!undoing) "Swap thrower" else busy, !undoing) {
                swapThrower(side)
            }
        } else {
            ctx.dsSecondaryButton(R.drawable.ic_undo, if (!undoing) "Undo last visit" else busy, !undoing) {
                undoLast()
            }
        }
    }

    // Rebuilds the tablet board's player cards, turn strip and leg card and swaps them in
    // place. Returns false when a swap fails and the caller has to rebuild the whole board.
    private fun patchTabletBoard(
        solo: Boolean,
        sceneRef: Ref.ObjectRef<ScoreboardLayout>,
        withHist: Boolean,
        histDp: Double,
        cardsRef: Ref.ObjectRef<View>,
        stripRef: Ref.ObjectRef<View?>,
        legLayout: ScoreboardLayout?,
        legRef: Ref.ObjectRef<View?>,
        mm: JSONObject,
        thrower: Int,
        face1: WatchFace,
        face2: WatchFace,
    ): Boolean {
        val p1 = mm.optJSONObject("player1")
        val p2 = mm.optJSONObject("player2")
        // The average views belonged to the cards being replaced below.
        avgViews.clear()
        val row = ctx.hrow(0, ctx.dp(12))
        val avatarCap = 64
        if (solo) {
            val card = soloCard(sceneRef.element, p1, face1, mm, true, false, avatarCap)
            row.addView(
                if (withHist) withHistory(card, sceneRef.element, mm, 1, thrower == 1, histDp) else card,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        } else {
            val card1 = sideCard(
                sceneRef.element, p1, face1, mm.optInt("remainingP1", 0), legsShown(mm, 1),
                mm.optDouble("avgP1", 0.0), thrower == 1, true, false, avatarCap,
                visitsLeft = visitsLeftOf(mm, 1)
            )
            val card2 = sideCard(
                sceneRef.element, p2, face2, mm.optInt("remainingP2", 0), legsShown(mm, 2),
                mm.optDouble("avgP2", 0.0), thrower == 2, true, false, avatarCap,
                visitsLeft = visitsLeftOf(mm, 2)
            )
            row.addView(
                if (withHist) withHistory(card1, sceneRef.element, mm, 1, thrower == 1, histDp) else card1,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            row.addView(
                if (withHist) withHistory(card2, sceneRef.element, mm, 2, thrower == 2, histDp) else card2,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }
        // Each ref is updated only after its swap succeeds. On a false return some parts may
        // already be replaced, which is why the caller rebuilds the whole board.
        if (!swapInPlace(cardsRef.element, row)) return false
        cardsRef.element = row
        val strip = stripRef.element
        if (strip != null) {
            val fresh = turnStrip(mm, thrower, true, sceneRef.element)
            if (!swapInPlace(strip, fresh)) return false
            stripRef.element = fresh
        }
        val legView = legRef.element
        if (legView != null) {
            // A leg card is on screen but there is no layout to rebuild it with, so only a full
            // rebuild can update it.
            if (legLayout == null) return false
            val fresh = legCard(legLayout, mm, thrower)
            if (!swapInPlace(legView, fresh)) return false
            legRef.element = fresh
        }
        return true
    }

    private fun dockKeyDp(availDp: Double): Int {
        val usable = availDp * 0.32 - 93
        // Example: 1400dp gives 1400 × 0.32 − 93 = 355, and 355 / 5 = 71. 800dp gives 32.6, which
        // is raised to 48.
        return (usable / 5.0).toInt().coerceIn(48, 72)
    }

    // Board card height with the avatar capped at 64dp.
    private fun tabletCardDp(layout: ScoreboardLayout): Double =
        boardCardHeight(layout) - max(0.0, layout.avatar - 64.0)

    // Steps the scale down by 0.05 (not below 1.0) until the portrait scene fits the budget.
    private fun fitPortraitScene(base: ScoreboardLayout, budgetDp: Double): ScoreboardLayout {
        var scale = base.scale
        while (scale > 1.0) {
            val layout = base.copy(scale = scale, columns = 3)
            if (tabletCardDp(layout) + 34.0 + 12.0 + (layout.legTitle * 1.171 + 22.0) + 64.0 + 12.0 +
                legBlockDp(scale) <= budgetDp
            ) break
            scale -= 0.05
        }
        // If no scale above 1.0 fits the budget, the result is 1.0 even when it still overflows. A
        // base scale below 1.0 is raised to 1.0.
        return base.copy(scale = max(1.0, scale))
    }

    /**
     * Never below 36dp. Scale 1.2 gives 41.7dp.
     */
    private fun histRowDp(layout: ScoreboardLayout): Double = max(36.0, layout.scale * 34.72)

    private fun histHeadDp(layout: ScoreboardLayout): Double = layout.statLabel * 1.171 + 14.0

    // Header plus four rows and padding.
    private fun histMinDp(layout: ScoreboardLayout): Double =
        histHeadDp(layout) + 4 * histRowDp(layout) + 16.0

    // Steps the scale down by 0.05 (not below 0.9) until the card and a minimal history fit.
    private fun fitLandscapeScene(base: ScoreboardLayout, budgetDp: Double): ScoreboardLayout {
        var scale = base.scale
        while (scale > 0.9) {
            val layout = base.copy(scale = scale)
            if (tabletCardDp(layout) + 12.0 + histMinDp(layout) <= budgetDp) break
            scale -= 0.05
        }
        // Same clamping as the portrait fit, with a floor of 0.9.
        return base.copy(scale = max(0.9, scale))
    }

    private fun l1KeyDp(budgetDp: Double, perDart: Boolean): Int {
        // Example: a 500dp budget gives (500 − 136) / 5.46 = 66 per dart. Otherwise it gives 81,
        // which is capped at 80.
        val raw = if (perDart) (budgetDp - 136.0) / 5.46 else (budgetDp - 93.0) / 5.0
        return raw.toInt().coerceIn(40, 80)
    }

    private fun snapshotLegVisits(m: JSONObject): List<LegVisit> {
        val array = m.optJSONArray("currentLegVisits") ?: return emptyList()
        val list = ArrayList<LegVisit>(array.length())
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i) ?: continue
            list.add(
                LegVisit(
                    visit.optInt("visitNumber", i + 1),
                    if (visit.isNull("player1Score")) null else visit.optInt("player1Score"),
                    if (visit.isNull("player2Score")) null else visit.optInt("player2Score"),
                    visit.optBoolean("isCurrent", false)
                )
            )
        }
        return list
    }

    private fun visitsLeftOf(m: JSONObject, side: Int): Int? {
        // No visit limit means no count is shown.
        val limit = visitLimitPer ?: return null
        // With no visit array, nothing has been thrown yet.
        val array = m.optJSONArray("currentLegVisits") ?: return visitLimitVisitsLeft(true, limit, 0)
        var thrown = 0
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i)
            // Only finished visits where this side has a score count as thrown. The current visit
            // is left out.
            if (visit != null && !visit.optBoolean("isCurrent", false) &&
                !visit.isNull("player${side}Score") && visit.has("player${side}Score")
            ) thrown++
        }
        return visitLimitVisitsLeft(true, limit, thrown)
    }

    private fun pendingCountOf(m: JSONObject, side: Int): Int {
        val array = m.optJSONArray("currentLegVisits") ?: return 0
        var count = 0
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i)
            // Counts every visit flagged pendingDim where this side has a score.
            if (visit != null && visit.optBoolean("pendingDim", false) && !visit.isNull("player${side}Score")) count++
        }
        return count
    }

    private fun withHistory(
        card: View,
        layout: ScoreboardLayout,
        m: JSONObject,
        side: Int,
        throwing: Boolean,
        heightDp: Double,
    ): View {
        val col = LinearLayout(ctx)
        col.orientation = LinearLayout.VERTICAL
        col.addView(card, LinearLayout.LayoutParams(-1, -2))
        val history = playerHistory(layout, m, side, throwing, heightDp)
        col.addView(history, LinearLayout.LayoutParams(-1, dpOf(heightDp)).apply { topMargin = ctx.dp(12) })
        return col
    }

    private fun playerHistory(
        layout: ScoreboardLayout,
        m: JSONObject,
        side: Int,
        throwing: Boolean,
        heightDp: Double,
    ): View {
        val remaining = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        val rows = playerLegHistory(snapshotLegVisits(m), side, remaining).toMutableList()
        // The throwing side always shows a current row, even before its first dart.
        if (throwing && rows.none { it.isCurrent }) {
            rows.add(LegHistoryRow(0, remaining, true))
        }
        val rowDp = histRowDp(layout)
        // At least one row always fits. Example: height 200, head 28, row 36 gives (200 - 28 - 16)
        // / 36 = 4.3, so 4 rows.
        val fitRows = max(1, ((heightDp - histHeadDp(layout) - 16.0) / rowDp).toInt())
        val hidden = legHistoryHidden(rows.size, fitRows)

        val panel = LinearLayout(ctx)
        panel.orientation = LinearLayout.VERTICAL
        panel.background = ctx.dsGlass(13)
        panel.setPadding(ctx.dp(8), ctx.dp(6), ctx.dp(8), ctx.dp(10))

        val head = ctx.hrow(0, 0)
        head.gravity = Gravity.CENTER_VERTICAL
        val title = text("THIS LEG", layout.statLabel, -7695187, 700)
        title.letterSpacing = 0.15f
        title.maxLines = 1
        head.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        val earlier = text(if (hidden > 0) "+$hidden earlier" else " ", layout.statLabel * 0.9, -7695187, 600)
        earlier.maxLines = 1
        head.addView(earlier)
        panel.addView(head, LinearLayout.LayoutParams(-1, dpOf(histHeadDp(layout))))

        val list = LinearLayout(ctx)
        list.orientation = LinearLayout.VERTICAL
        if (rows.isEmpty()) {
            val empty = text("No visits yet", layout.statLabel, -7695187, 500)
            empty.gravity = Gravity.CENTER
            list.addView(empty, LinearLayout.LayoutParams(-1, dpOf(rowDp)))
        }
        val pending = pendingCountOf(m, side)
        val finished = rows.count { !it.isCurrent }
        rows.forEachIndexed { index, row ->
            val visitNo = index + 1
            val zone = visitLimitZoneRow(visitLimitPer, visitNo)
            val line = ctx.hrow(0, ctx.dp(8))
            line.gravity = Gravity.CENTER_VERTICAL
            line.setPadding(ctx.dp(10), 0, ctx.dp(12), 0)
            // Dim the last finished visits that are still pending.
            if (!row.isCurrent && pending > 0 && index >= finished - pending) {
                line.alpha = 0.5f
            }
            line.background = when {
                row.isCurrent -> flat(
                    ctx.dpf(10),
                    T.alpha(if (zone) -278748 else -16718198, 0.08),
                    if (zone) -278748 else -16718198,
                    ctx.dp(1.5)
                )
                zone -> flat(ctx.dpf(10), T.alpha(-278748, 0.12), 0)
                index % 2 == 0 -> flat(ctx.dpf(10), 318767103, 0)
                else -> null
            }
            val label = if (row.isCurrent) {
                "\u25b6"
            } else {
                "$visitNo \u00b7 ${visitNo * 3}".takeIf { zone } ?: visitNo.toString()
            }
            val labelView = text(
                label, layout.statLabel,
                if (zone) -278748 else if (row.isCurrent) -16718198 else -7695187, 600
            )
            labelView.maxLines = 1
            line.addView(labelView, LinearLayout.LayoutParams(dpOf(layout.statLabel * (if (zone) 3.4 else 2.2)), -2))
            val scoreView = number(
                if (row.isCurrent && row.score == 0) "\u2014" else row.score.toString(),
                layout.name * 1.1,
                if (row.isCurrent) -16718198 else -854535
            )
            scoreView.gravity = Gravity.CENTER
            line.addView(scoreView, LinearLayout.LayoutParams(0, -2, 1f))
            val leftView = number(row.remainingAfter.toString(), layout.name * 0.95, -7695187)
            leftView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            line.addView(leftView, LinearLayout.LayoutParams(0, -2, 1f))
            list.addView(line, LinearLayout.LayoutParams(-1, dpOf(rowDp)))
        }

        val scroll = ScrollView(ctx)
        scroll.isVerticalScrollBarEnabled = false
        scroll.isHorizontalScrollBarEnabled = false
        scroll.isVerticalFadingEdgeEnabled = false
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        scroll.addView(list, FrameLayout.LayoutParams(-1, -2))
        // Keep the newest visit in view.
        scroll.post { scroll.scrollTo(0, list.height) }
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        return panel
    }

    private fun checkoutHintSlot(m: JSONObject, side: Int, layout: ScoreboardLayout): View {
        val slot = FrameLayout(ctx)
        val remaining = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        // Side 0 never gets a hint. The slot is returned empty when there is no hint.
        val hint = if (side != 0) x01CheckoutHint(remaining, liveOutMode(m), sideNotOpened(m, side) != null) else null
        if (hint != null) {
            val row = ctx.hrow(0, ctx.dp(10))
            row.gravity = Gravity.CENTER
            row.background = flat(ctx.dpf(12), T.alpha(-16718198, 0.06), T.alpha(-16718198, 0.35))
            row.setPadding(ctx.dp(12), 0, ctx.dp(12), 0)
            val label = text("CHECKOUT", layout.statLabel, -7695187, 700)
            label.letterSpacing = 0.12f
            row.addView(label)
            val route = text(hint, layout.legTitle * 1.05, -16718198, 700)
            route.maxLines = 1
            row.addView(route)
            slot.addView(row, FrameLayout.LayoutParams(-1, -1))
        }
        return slot
    }

    private fun toTop() {
        val sheet = sheet ?: return
        // Posted so the scroll runs after any pending layout of the sheet.
        sheet.post { sheet.smoothScrollTo(0, 0) }
    }

    private fun layout(): ScoreboardLayout {
        val displayMetrics = ctx.resources.displayMetrics
        return scoreboardLayout(
            ctx.contentWidthDp(),
            Math.round(displayMetrics.heightPixels / displayMetrics.density)
        )
    }

    // Coalesces redraw requests into one per posted frame once the body is attached.
    private fun redraw() {
        // Before the body is attached, redraw at once rather than posting, so the first content
        // exists before the view is shown.
        if (!body.isAttachedToWindow) {
            redrawMeasured()
            return
        }
        // The flag is cleared before drawing, so a redraw requested while this one draws queues
        // one more frame instead of being lost.
        if (redrawQueued) return
        redrawQueued = true
        body.post {
            redrawQueued = false
            redrawMeasured()
        }
    }

    private fun redrawMeasured() {
        if (!Perf.on(ctx)) {
            redrawNow()
            return
        }
        val start = Perf.now()
        redrawNow()
        val buildMs = Perf.now() - start
        // Logged from a posted runnable, so the second figure also counts the wait until the next
        // frame, not just the build time.
        body.post {
            Perf.log(
                ctx,
                "board redraw: build $buildMs ms, to next frame ${Perf.now() - start} ms (tablet=$tablet)"
            )
        }
    }
}
