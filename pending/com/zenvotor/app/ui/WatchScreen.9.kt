package com.zenvotor.app.ui

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.VideoFocus
import com.zenvotor.app.core.bullFit
import com.zenvotor.app.core.inkGap
import com.zenvotor.app.core.mayUndo
import com.zenvotor.app.core.onlineEndText
import com.zenvotor.app.core.throwingSide
import com.zenvotor.app.core.videoFocus
import com.zenvotor.app.net.str
import org.json.JSONObject

class WatchScreen : Screen() {

  private val practice: WatchPractice?
  private val online: Boolean                                  // ← online match
  private var heldElsewhere = false
  private var onlineMeta: JSONObject? = null                   // ← last online match snapshot, read for the end text
  private var onlineMySide = 0                                 // ← my side (1 or 2)
  private var onlineSideNow = 0                                // ← side holding the turn (0 when none)
  private var onlineNote: String? = null

  private val context: String
  private val tablet: Boolean
  private var live: JSONObject? = null
  private val face1: WatchFace
  private val face2: WatchFace
  private var busy = false
  private var undoing = false
  private var padOpen = false
  private var padNote: String? = null
  private var note: String? = null
  private val avgViews = arrayListOf<TextView>()   // ← average readouts
  private val padDock: LinearLayout
  private var dockHoldsPad = false
  val body: LinearLayout
  private var focus: VideoFocus? = null

  private var bullPending = false   // ← a deciding bull is pending
  private var boardInPlaceFn: ((JSONObject, Int, WatchFace, WatchFace) -> Boolean)? = null

  private fun redrawNow() {
    paintNoNet()                                                     // ← repaint the no-internet tag before the rebuild
    // Clearing the setter drops the closure that points at the removed views. A later in-place
    // update cannot then swap views that are no longer shown.
    body.removeAllViews(); avgViews.clear(); boardInPlaceFn = null   // ← rebuild the chrome; in-place updates re-register the board setter

    if (tablet) { padDock.removeAllViews(); padDock.visibility = View.GONE; dockHoldsPad = false }  // ← a rebuild starts from a parked dock
    val layout = layout()
    val live = live
    if (heldElsewhere) { otherBoardCard(); return }   // ← the board is held by another device
    if (live == null) {
      body.addView(ctx.uiKicker(context.ifBlank { "match" }).apply {
        setPadding(dp(ctx, 2), dp(ctx, 14), 0, dp(ctx, 10))
      })

      if (online) {
        val st = onlineMeta?.str("status"); val won = onlineMeta?.str("winnerId")
        val me = onlineMeta?.str("myParticipantId")
        // The winner flag is null unless both ids are known, so a missing id is not read as a
        // loss.
        val ended = onlineEndText(st, if (won != null && me != null) won == me else null)
        // The stuck card is shown only when the match has not ended. An ended match always gets
        // its end text.
        if (ended == null && waitedTooLong()) { stuck(cards = false); return }

        body.addView(
          waitCard(
            if (ended != null) R.drawable.ic_board else R.drawable.ic_signal,
            ended ?: (onlineNote ?: (if (onlineMeta == null && note != null) note!! else "Opening the match\u2026"))
          ), LinearLayout.LayoutParams(-1, -2)
        )

        // An ended or unknown match only offers the exits.
        if (ended != null || (onlineMeta == null && note != null)) {
          exits(cards = false, stats = false, won = 0)
        }
        return
      }

      if (note == null && waitedTooLong()) { stuck(cards = true); return }

      body.addView(
        waitCard(R.drawable.ic_board, note ?: "Reading the board…"),
        LinearLayout.LayoutParams(-1, -2)
      )

      // Exits appear only after a note has replaced the waiting text. Practice games get them
      // without cards.
      if (note != null) exits(cards = practice == null, stats = false, won = 0)
      return
    }

    val p1 = live.optJSONObject("player1"); val p2 = live.optJSONObject("player2")
    val won = wonSide()
    // A missing status counts as in progress, but any won side ends play even while the status
    // still says in_progress.
    val inProgress = (live.str("status") ?: "in_progress") == "in_progress" && won == 0
    var f1 = face1; var f2 = face2
    val pid1 = p1?.str("participantId")
    // Faces arrive in a fixed order, but sides are decided by participantId. If face2 belongs to
    // player1's participant, the two are swapped so each face lands on the side it belongs to.
    if (pid1 != null && f2.participantId == pid1) { val t = f2; f2 = f1; f1 = t }   // ← map faces to sides by participantId
    val faceA = withMyAvatar(f1, p1, 1); val faceB = withMyAvatar(f2, p2, 2)   // ← my avatar on the side I throw for

    if (!tablet) header(layout, inProgress) else paintGameHeader(live, inProgress)
    // Side 0 means no one holds the turn. It is always 0 once play has stopped.
    val side = if (inProgress) throwingSide(
      live.str("currentThrowerPlayerId"), live.str("currentThrowerSideParticipantId"),
      p1?.str("userId"), p1?.str("participantId"), p2?.str("userId"), p2?.str("participantId")
    ) else { 0 }

    onlineSideNow = side                                              // ← the side holding the turn
    if (online) {                                                     // ← repaint the video only when its focus changes
      val focus = videoFocus(onlineMySide, side)
      if (focus != this.focus) { this.focus = focus; paintVideo() }
    }

    // A pending deciding bull keeps the score pad shut.
    if (bullPending) padOpen = false
    maybeCheckBull(inProgress, side)
    maybeAskDecidingBull(live, inProgress)

    // Online and practice games only open the pad for someone who may score.
    if ((online || practice != null) && !mayScore) padOpen = false

    onlineStrip(inProgress, side)

    maybeBot(inProgress, side)
    practiceStrip(inProgress, side, p1, p2)
    // A pending deciding bull takes the whole board.
    if (bullPending && inProgress) {
      val fit = bullFit(sheetAvailableDp())
      body.addView(bullStrip(live, p1, p2, faceA, faceB), LinearLayout.LayoutParams(-1, -2))
      body.addView(bullPanel(live, p1, p2, faceA, faceB, fit), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10.0) })
      padNote?.let { tellOnce(it); padNote = null }
      return
    }

    if (tablet) {
      tabletBoard(live, p1, p2, faceA, faceB, side, inProgress, won)
      padNote?.let { tellOnce(it); padNote = null }
      return
    }

    // The pad opens only while play is on and a side holds the turn. Otherwise the full cards are
    // drawn even if padOpen is set.
    if (padOpen && inProgress && side != 0) {
      // Open pad: compact pair strip above the input panel.
      body.addView(compactPair(layout, p1, p2, live, side), LinearLayout.LayoutParams(-1, -2))
      body.addView(inputPanel(layout, live, side), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(layout.scale * 13.0) })
      padNote?.let { tellOnce(it); padNote = null }
      return
    }

    // Solo practice shows a single player card.
    val solo = isSoloPractice(live)
    val card1 = if (solo) soloCard(layout, p1, faceA, live, inProgress, won == 1) else sideCard(
      layout, p1, faceA, live.optInt("remainingP1", 0), legsShown(live, 1),
      live.optDouble("avgP1", 0.0), side == 1, inProgress, won == 1, null, null, visitsLeftOf(live, 1)
    )
    val card2 = sideCard(
      layout, p2, faceB, live.optInt("remainingP2", 0), legsShown(live, 2),
      live.optDouble("avgP2", 0.0), side == 2, inProgress, won == 2, null, null, visitsLeftOf(live, 2)
    )

    val legView = legCard(layout, live, side)
    if (solo) {
      // The weights 27:46 sum to 73, so the player card takes about 37% of the row and the leg
      // card about 63%.
      if (layout.columns) {            // ← solo practice: player card left, leg card right
        body.addView(ctx.hrow(0, dp(ctx, 14)).apply {
          gravity = android.view.Gravity.CENTER_VERTICAL
          addView(card1, LinearLayout.LayoutParams(0, -2, 27f))
          addView(legView, LinearLayout.LayoutParams(0, -2, 46f))
        }, LinearLayout.LayoutParams(-1, -2))
      } else {
        body.addView(card1, LinearLayout.LayoutParams(-1, -2))
        body.addView(legView, LinearLayout.LayoutParams(-1, -2))
      }
    } else if (layout.columns) {
      // The weights 27:46:27 sum to 100, so the leg card takes 46% of the row between the two
      // player cards.
      body.addView(ctx.hrow(0, dp(ctx, 14)).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        addView(card1, LinearLayout.LayoutParams(0, -2, 27f))
        addView(legView, LinearLayout.LayoutParams(0, -2, 46f))
        addView(card2, LinearLayout.LayoutParams(0, -2, 27f))
      }, LinearLayout.LayoutParams(-1, -2))
    } else {

      body.addView(ctx.hrow(0, dp(ctx, 10)).apply {
        addView(card1, LinearLayout.LayoutParams(0, -2, 1f))
        addView(card2, LinearLayout.LayoutParams(0, -2, 1f))
      }, LinearLayout.LayoutParams(-1, -2))
      body.addView(legView, LinearLayout.LayoutParams(-1, -2))
    }
    // ← live board: register an in-place update that swaps the cards without a full rebuild
    if (inProgress && won == 0) {
      var shown1 = card1
      var shown2: View? = if (solo) null else card2
      var shownLeg = legView
      // The captured shown* views always point at what is on screen, so each later call replaces
      // the previous call's views. A failed swap returns false at once and leaves the remaining
      // views as they were.
      boardInPlaceFn = boardInPlace@{ mm, s, fa, fb ->
        avgViews.clear()
        val q1 = mm.optJSONObject("player1"); val q2 = mm.optJSONObject("player2")
        // The setter is only registered while play is on, so the cards are built as in progress
        // with no winner.
        val nc1 = if (solo) soloCard(layout, q1, fa, mm, true, false)
                  else sideCard(layout, q1, fa, mm.optInt("remainingP1", 0), legsShown(mm, 1), mm.optDouble("avgP1", 0.0), s == 1, true, false, null, null, visitsLeftOf(mm, 1))
        val nc2 = if (solo) null
                  else sideCard(layout, q2, fb, mm.optInt("remainingP2", 0), legsShown(mm, 2), mm.optDouble("avgP2", 0.0), s == 2, true, false, null, null, visitsLeftOf(mm, 2))
        val nleg = legCard(layout, mm, s)
        if (!swapInPlace(shown1, nc1)) return@boardInPlace false
        shown1 = nc1
        val old2 = shown2
        // In solo practice both are null, so only the player card and the leg card are swapped.
        if (old2 != null && nc2 != null) {
          if (!swapInPlace(old2, nc2)) return@boardInPlace false
          shown2 = nc2
        }
        if (!swapInPlace(shownLeg, nleg)) return@boardInPlace false
        shownLeg = nleg
        true
      }
    }

    // Only "completed" counts as settled. A missing status does not.
    val settled = (live.str("status") ?: "") == "completed"
    // Undo and swap are only offered to someone who may score offline. Once a match is completed,
    // they stay only for event matches.
    val undo = if (mayScore && !online && (!settled || eventMatch)) {
      if (swapReady(live, side)) dsSecondaryButton(
        ctx, R.drawable.ic_undo, if (undoing) "…" else "Swap thrower", !undoing && !busy
      ) { swapThrower(side) }
      else dsSecondaryButton(
        ctx, R.drawable.ic_undo, if (undoing) "…" else "Undo", !bullPending && !undoing && mayUndo(
          mayScore && !online, side != 0, won != 0,
          settled && !eventMatch
        )
      ) { undoLast() }
    } else null
    // The pad note is shown once and then cleared, so the next redraw does not repeat it. Every
    // branch that returns early does the same.
    padNote?.let { tellOnce(it); padNote = null }
    exits(cards = false, stats = won != 0 || settled, won = won, undo = undo)

    note?.let { body.addView(note(ctx, it, 0xFF8A94AD.toInt()).apply { gravity = android.view.Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2)) }
  }

  private fun compactPair(layout: ScoreboardLayout, p1: JSONObject?, p2: JSONObject?, m: JSONObject, side: Int): View {
    val row = ctx.hrow(0, dp(ctx, 10))
    // Two columns are drawn unless it is solo practice, where only player1 is shown.
    val doubles = !isSoloPractice(m)
    val count = if (doubles) 2 else 1
    for (n in 1..count) {
      val p = if (n == 1) p1 else p2
      // Here live means that side n holds the turn. That side gets the highlighted fill and the
      // brighter score colour.
      val live = side == n
      val c = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER_HORIZONTAL
        background = if (live) boardFill(
          ctx,
          14f,
          0xFF011715.toInt(),
          0xFF001914.toInt(),
          0xFF00E68A.toInt(),
          2f,
          true
        ) else ctx.dsGlass(14)
        setPadding(dp(ctx, 10), dpOf(layout.scale * 10.0), dp(ctx, 10), dpOf(layout.scale * 10.0))
      }
      val pair = p?.optJSONObject("pair")
      if (pair != null) c.addView(pairMembers(layout, pair, live, true), LinearLayout.LayoutParams(-1, -2))
      else c.addView(
        text(p?.str("displayName") ?: "player", layout.name * 0.86, 0xFFF2F5F9.toInt(), 700)
          .apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity =
            android.view.Gravity.CENTER
          }.also {
          nameWithHcp(
            it,
            p?.str("displayName") ?: "player",
            p
          )
        }, LinearLayout.LayoutParams(-1, -2)
      )
      c.addView(
        number(
          m.optInt(if (n == 1) "remainingP1" else "remainingP2", 0).toString(),
          layout.remaining * 0.55,
          if (live) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt()
        ),
        LinearLayout.LayoutParams(-2, -2).apply {
          // The gap is worked out from the scale and the sizes of the name and score text on
          // either side of it.
          topMargin = dpOf(inkGap(layout.scale * 4.0, layout.name * 0.86, layout.remaining * 0.55))
        })
      c.addView(text("LEGS " + legsShown(m, n), layout.statLabel * 0.92, 0xFF8A94AD.toInt(), 700).apply {
        letterSpacing = 0.06f; gravity = android.view.Gravity.CENTER
      }, LinearLayout.LayoutParams(-1, -2).apply {
          topMargin =
            dpOf(inkGap(layout.scale * 5.0, layout.remaining * 0.55, layout.statLabel * 0.92))
        })
      row.addView(c, LinearLayout.LayoutParams(0, -2, 1f))
    }
    return row
  }
}
