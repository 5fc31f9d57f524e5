package com.zenvotor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.mayUndo
import com.zenvotor.app.core.pdartLabel
import com.zenvotor.app.core.scoreboardLayout
import com.zenvotor.app.net.str
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

class WatchScreen : Screen() {
    private var boardInPlaceFn: ((JSONObject, Int, WatchFace, WatchFace) -> Boolean)? = null
    private var bullPending = false
    private var dockHoldsPad = false
    private var dockPlayPx = 0
    private var onlineMySide = 0
    private var padOpen = false
    private val online: Boolean
    private val practice: WatchPractice?
    private val tabBody: LinearLayout
    private val camPractice: Boolean
    private val camDarts = ArrayList<PDart>()
    private val body: LinearLayout
    private var note: String? = null
    /** The bottom pad dock: holds the dock keypad or the end buttons when they show. */
    private val padDock: LinearLayout
    /** Height (dp) of the checkout hint slot above the side keypad. */
    private val L1_HINT_DP: Int

    /** Scoreboard layout for the tablet scene, with the scale clamped between a floor
     *  and what fits two cards side by side. */
    private fun tabletLayout(sceneWdp: Int, hDp: Int, land: Boolean): ScoreboardLayout {
        val layout = scoreboardLayout(sceneWdp, hDp)
        // The ceiling is applied last, so on a narrow scene it wins over the floor. For sceneWdp
        // 400 the ceiling is about 1.16, below even the landscape floor of about 1.52, so 1.16 is
        // used.
        val floor = (if (land) 120.0 else 160.0) / 79.0
        val ceiling = ((sceneWdp - 12) / 2.0 - 20.0) / 150.1
        return layout.copy(min(max(layout.scale, floor), ceiling), false)
    }

    /** Three cells for the camera darts of the visit; the next dart to land is outlined. */
    private fun dartCellsRow(darts: List<PDart>, layout: ScoreboardLayout, active: Boolean): View {
        val row = ctx.hrow(0, dp(ctx, 8))
        for (i in 0 until 3) {
            val dart = darts.getOrNull(i)
            // Only the first empty cell is outlined. With three darts in, no cell matches.
            val next = active && i == darts.size
            val cell = number(dart?.let { pdartLabel(it) } ?: "—", layout.throwScore * 0.8,
                if (dart != null) -854535 else -7695187)
            cell.gravity = Gravity.CENTER
            cell.background = flat(
                dpf(ctx, 12),
                if (next) T.alpha(-16718198, 0.07) else 318767103,
                if (next) -16718198 else 0,
                if (next) dp(ctx, 1.5) else 0
            )
            row.addView(cell, LinearLayout.LayoutParams(0, dp(ctx, 72), 1f))
        }
        return row
    }

    /** The strip under the cards telling whose turn it is, plus the leg and sets line. */
    private fun turnStrip(m: JSONObject, side: Int, playing: Boolean, layout: ScoreboardLayout): View {
        val name = m.optJSONObject(if (side == 2) "player2" else "player1")?.let { str(it, "displayName") } ?: "Player"
        val mine = online && side == onlineMySide
        val title = if (!playing) {
            "FINAL"
        } else if (isSoloPractice(m)) {
            legLabel(m).uppercase()
        } else if (practice != null && side == practice.botSide) {
            "${name.uppercase()} IS THROWING"
        } else if (mine) {
            "YOUR TURN"
        } else {
            legLabel(m).uppercase()
        }
        // When the title already is the leg label, it is not repeated in the extra line.
        val titleIsLeg = playing && !isSoloPractice(m) &&
            (practice == null || side != practice.botSide) && !mine
        val extra = if (isSoloPractice(m)) "" else
            listOfNotNull(if (playing && !titleIsLeg) legLabel(m) else null, setsLine(m)).joinToString(" · ")
        val strip = ctx.hrow(0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER
            background = flat(dpf(ctx, 12), T.alpha(-16718198, 0.08), T.alpha(-16718198, 0.25))
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        }
        strip.addView(text(title, layout.legTitle, if (!playing) -7695187 else -16718198, 700).apply {
            letterSpacing = 0.08f
            maxLines = 1
        })
        if (extra.isNotEmpty()) {
            strip.addView(text("· $extra", layout.legTitle * 0.9, -7695187, 600).apply { maxLines = 1 })
        }
        return strip
    }

    private fun tabletBoard(
        m: JSONObject, p1: JSONObject, p2: JSONObject, f1: WatchFace, f2: WatchFace, side: Int,
        playing: Boolean, won: Int
    ) {
        // Undo for the last visit of the side.
        fun undoButton(): View = text("Undo last visit", 15.0, -854535, 600).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 14), 0, dp(ctx, 14))
            background = flat(dpf(ctx, 12), 318767103, 0)
            setOnClickListener { undoVisit(m, side) }
        }

        val landscape = isLandscape(ctx)
        val dm = ctx.resources.displayMetrics
        val screenWdp = (dm.widthPixels / dm.density).roundToInt()
        val screenHdp = (dm.heightPixels / dm.density).roundToInt()
        val camLive = camPractice && camOn
        val botSide = practice?.botSide ?: 0
        // The keypad shows for a side that may be scored by tap.
        val padUp = playing && side != 0 && mayScore && side != botSide && !camLive && !bullPending
        val sidePad = landscape && padUp
        val dockPad = !landscape && padUp
        // Before the first layout tabBody has height 0, so the screen height minus 80 dp stands
        // in.
        val availDp = (if (tabBody.height > 0) tabBody.height / dm.density else (screenHdp - 80).toFloat()).toDouble()
        val sideHistory = landscape && !camLive
        // The match counts as over once there is a winner or the status says completed, whichever
        // comes first.
        val over = won != 0 || (str(m, "status") ?: "") == "completed"
        val sideEnd = over && sideHistory
        val dockEnd = over && !sideEnd
        // In a split, the board gets 62% of the width left after the gaps. For a 1280 dp screen
        // that is 758 dp for the scene, leaving splitWdp 466 dp.
        val sceneWdp = if (camLive && landscape) {
            screenWdp - 464
        } else if (!sidePad && !sideEnd) {
            screenWdp - 32
        } else {
            ((screenWdp - 56) * 0.62).toInt()
        }
        val fullWdp = screenWdp - 32
        // This is only used when the board is split. In full width it comes out negative, so
        // fullWdp is used instead.
        val splitWdp = screenWdp - 56 - sceneWdp
        val dockKeyPx = if (dockPad) dp(ctx, dockKeyDp(availDp)) else 0
        val dockDp = if (dockPad) dockPadDp(dockKeyPx.toDouble() / dm.density, perDart(m, side)) else 0.0
        val soloPractice = isSoloPractice(m)
        // Undo is blocked in online play and while bullPending is set.
        val canUndo = !bullPending && mayUndo(
            mayScore && !online, side != 0, won != 0,
            (str(m, "status") ?: "") == "completed" && !eventMatch
        )
        val endDp = if (!dockEnd) {
            0.0
        } else if (camLive) {
            endButtonsDp(canUndo) + 18.0
        } else if (dockPlayPx > 0) {
            // This keeps the end dock at least as tall as dockPlayPx and never shorter than the
            // end buttons plus 18 dp.
            max(dockPlayPx.toDouble() / dm.density, endButtonsDp(canUndo) + 18.0)
        } else {
            max(dockPadDp(dockKeyDp(availDp).toDouble(), false), endButtonsDp(canUndo) + 18.0)
        }
        var scene = tabletLayout(sceneWdp, screenHdp, landscape)
        // The scene is shrunk to fit the height left above the dock.
        if (dockPad) scene = fitPortraitScene(scene, availDp - dockDp)
        if (dockEnd && !camLive && !landscape) scene = fitPortraitScene(scene, availDp - endDp)
        val padLayout = scoreboardLayout(if (!sidePad && !sideEnd) fullWdp else splitWdp, screenHdp)
        // This reserves height for what stacks under the cards: the strip with its 12 dp margin,
        // the undo row and the end buttons.
        val stackDp = if (sideHistory && !sidePad && !sideEnd) {
            scene.legTitle * 1.171 + 22.0 + 12.0 + (if (canUndo) 64.0 else 0.0) + (if (over) 72.0 else 0.0)
        } else {
            0.0
        }
        if (sideHistory) scene = fitLandscapeScene(scene, availDp - 34.0 - stackDp)
        val historyDp = if (sideHistory) {
            // History fills the height left under the card and is never smaller than histMinDp.
            max(histMinDp(scene), availDp - 34.0 - stackDp - tabletCardDp(scene) - 12.0 - 4.0)
        } else {
            0.0
        }

        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        var cardsRow = ctx.hrow(0, dp(ctx, 12))
        if (soloPractice) {
            val card = soloCard(scene, p1, f1, m, playing, won == 1, 64)
            cardsRow.addView(
                if (sideHistory) withHistory(card, scene, m, 1, playing && side == 1, historyDp) else card,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        } else {
            var card1 = sideCard(scene, p1, f1, m.optInt("remainingP1", 0), legsShown(m, 1), m.optDouble("avgP1", 0.0),
                side == 1, playing, won == 1, 64, visitsLeft = visitsLeftOf(m, 1))
            var card2 = sideCard(scene, p2, f2, m.optInt("remainingP2", 0), legsShown(m, 2), m.optDouble("avgP2", 0.0),
                side == 2, playing, won == 2, 64, visitsLeft = visitsLeftOf(m, 2))
            if (sideHistory) card1 = withHistory(card1, scene, m, 1, playing && side == 1, historyDp)
            cardsRow.addView(card1, LinearLayout.LayoutParams(0, -2, 1f))
            if (sideHistory) card2 = withHistory(card2, scene, m, 2, playing && side == 2, historyDp)
            cardsRow.addView(card2, LinearLayout.LayoutParams(0, -2, 1f))
        }
        column.addView(cardsRow, LinearLayout.LayoutParams(-1, -2))
        // The strip is a var so the in-place refresh can swap it.
        var strip: View? = if (!sidePad && !sideEnd) turnStrip(m, side, playing, scene) else null
        strip?.let {
            column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        if (camLive && playing) {
            column.addView(dartCellsRow(camDarts, scene, side != botSide),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        if (canUndo && !sidePad && !over) {
            column.addView(undoButton(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
        // The leg card is dropped when history sits beside the cards. With a keypad or end buttons
        // in the dock, it uses the compact tier 3.
        val legLayout = if (!sideHistory) {
            if (dockEnd && !camLive) {
                scene.copy(tier = 3)
            } else if (!padUp && !camLive) {
                scene
            } else if (dockPad) {
                scene.copy(tier = 3)
            } else {
                null
            }
        } else {
            null
        }
        var leg: View? = legLayout?.let { legCard(it, m, side) }
        leg?.let {
            column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        // The in-place refresh is set only while nothing takes input and the match is still
        // running. It returns false when the old row is detached or the new status is completed,
        // and the screen must then be rebuilt.
        if (!padUp && !camLive && playing && (won == 0 && !over)) {
            // Lets a score update refresh the cards, the strip and the leg card without rebuilding the screen.
            boardInPlaceFn = { nm, nside, nf1, nf2 ->
                fun swapIn(old: View, fresh: View) {
                    val parent = old.parent as? ViewGroup ?: return
                    val index = parent.indexOfChild(old)
                    parent.removeViewAt(index)
                    // The old layout params are reused so the new view keeps the weight and top
                    // margin of the one it replaces.
                    parent.addView(fresh, index, old.layoutParams)
                }
                if (cardsRow.parent == null || (str(nm, "status") ?: "") == "completed") {
                    false
                } else {
                    val np1 = nm.optJSONObject("player1") ?: JSONObject()
                    val np2 = nm.optJSONObject("player2") ?: JSONObject()
                    val freshRow = ctx.hrow(0, dp(ctx, 12))
                    if (soloPractice) {
                        // This refresh only runs during play, so playing is passed as true and no
                        // winner as false.
                        val card = soloCard(scene, np1, nf1, nm, true, false, 64)
                        freshRow.addView(
                            if (sideHistory) withHistory(card, scene, nm, 1, nside == 1, historyDp) else card,
                            LinearLayout.LayoutParams(0, -2, 1f)
                        )
                    } else {
                        for (s in 1..2) {
                            var card = sideCard(scene, if (s == 1) np1 else np2, if (s == 1) nf1 else nf2,
                                nm.optInt("remainingP$s", 0), legsShown(nm, s), nm.optDouble("avgP$s", 0.0),
                                nside == s, true, false, 64, visitsLeft = visitsLeftOf(nm, s))
                            if (sideHistory) card = withHistory(card, scene, nm, s, nside == s, historyDp)
                            freshRow.addView(card, LinearLayout.LayoutParams(0, -2, 1f))
                        }
                    }
                    swapIn(cardsRow, freshRow)
                    // The closure keeps this var, so the next update swaps out the row that is now
                    // on screen and not the first one.
                    cardsRow = freshRow
                    val oldStrip = strip
                    if (oldStrip != null) {
                        val freshStrip = turnStrip(nm, nside, true, scene)
                        swapIn(oldStrip, freshStrip)
                        strip = freshStrip
                    }
                    val oldLeg = leg
                    if (oldLeg != null && legLayout != null) {
                        val freshLeg = legCard(legLayout, nm, nside)
                        swapIn(oldLeg, freshLeg)
                        leg = freshLeg
                    }
                    true
                }
            }
        }
        if (padUp) padOpen = true
        if (!sidePad && !sideEnd) {
            body.addView(column, LinearLayout.LayoutParams(-1, -2))
            if (dockPad) {
                padDock.addView(inputPanel(padLayout, m, side, dockKeyPx), LinearLayout.LayoutParams(-1, -2))
                padDock.visibility = View.VISIBLE
                dockHoldsPad = true
            }
            if (dockEnd) {
                val endButtons = tabletEndButtons(won, canUndo)
                // The 18 dp added into endDp is taken back here for the buttons' own minimum
                // height.
                endButtons.minimumHeight = max(0, dp(ctx, endDp) - dp(ctx, 18))
                padDock.addView(endButtons, LinearLayout.LayoutParams(-1, -2))
                padDock.visibility = View.VISIBLE
            }
        } else {
            // Landscape with keypad or end buttons: the board on the left, the controls on the right.
            val split = ctx.hrow(0, dp(ctx, 24))
            split.gravity = Gravity.TOP
            // The 62/38 weights match the 0.62 share used for sceneWdp.
            split.addView(column, LinearLayout.LayoutParams(0, -2, 62f))
            val controls = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // The hint slot has a fixed height, the same L1_HINT_DP that keyBudgetDp takes off.
            controls.addView(checkoutHintSlot(m, side, padLayout), LinearLayout.LayoutParams(-1, dp(ctx, L1_HINT_DP)))
            controls.addView(turnStrip(m, side, playing, padLayout),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            if (sideEnd) {
                controls.addView(tabletEndButtons(won, canUndo),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            } else {
                // Each term matches a view added to the controls: the hint slot, margins, the turn
                // strip and the undo row. The rest is left for the keys.
                val keyBudgetDp = availDp - 34.0 - L1_HINT_DP - 8.0 - (padLayout.legTitle * 1.171 + 22.0) - 12.0 -
                    (if (canUndo) 64.0 else 0.0) - 8.0
                controls.addView(inputPanel(padLayout, m, side, dp(ctx, l1KeyDp(keyBudgetDp, perDart(m, side)))),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
                if (canUndo) {
                    controls.addView(undoButton(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                }
            }
            split.addView(controls, LinearLayout.LayoutParams(0, -2, 38f))
            body.addView(split, LinearLayout.LayoutParams(-1, -2))
        }
        note?.let {
            body.addView(ctx.label(it, 13.5f, -7695187).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 10), 0, dp(ctx, 10))
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }
}
