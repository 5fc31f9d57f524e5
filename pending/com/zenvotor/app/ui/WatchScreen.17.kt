package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.backToTournamentTitle
import com.zenvotor.app.core.inkGap
import com.zenvotor.app.core.liveAverageText
import com.zenvotor.app.core.outboxUnsentText
import com.zenvotor.app.core.visitLimitHintText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

class WatchScreen(
    ctx: Context,
    private val matchId: String,
    private val eventName: String?,
    private val eventId: String?,
    private val online: Boolean
) : Screen(ctx) {

    private var busy = false
    private var live: JSONObject? = null
    private var lost = false
    private var onlineMeta: JSONObject? = null

    val body: LinearLayout = LinearLayout(ctx)

    private val avgViews = ArrayList<TextView>()

    /// Opens the match page with the stats page as its follow-up. A match that is
    /// not yet finished (and not online) is finalized first; a failed finalize
    /// shows a snackbar instead.
    private fun openStats(nv: Nav, alreadyDone: Boolean) {
        // Ignores taps while a finalize request is in flight, so the match is never finalized
        // twice from repeated taps.
        if (busy) return
        // Either name falls back to "player" when there is no live data or no player object.
        val opponentName = live?.optJSONObject("player2")?.let { str(it, "displayName") } ?: "player"
        val playerName = live?.optJSONObject("player1")?.let { str(it, "displayName") } ?: "player"
        val toStats = {
            nv.push(MatchStatsScreen(ctx, nv, matchId, opponentName, onlineMeta?.let { if (online) str(it, "myParticipantId") else null }, "$playerName vs $opponentName", if (online) null else eventId, backToTournamentTitle(eventName)))
        }
        // Off-line event matches first unwind to the event's live board and return it to its stage.
        val finish = {
            val lv = if (!online) (nv.unwindTo { it is LiveScreen && it.isEvent(eventId) }) as? LiveScreen else null
            lv?.backToStage()
            openMatchPage(ctx, nv, matchId, if (online) null else eventId, backToTournamentTitle(eventName), toStats)
        }
        // Online matches and matches already finished skip the finalize call and open the match
        // page right away.
        if (alreadyDone || online) finish() else {
            // The busy flag is set before the request and redraw runs so the screen shows the
            // pending state; the callback clears the flag on both outcomes.
            busy = true; redraw()
            Api.matchFinalize(ctx, matchId) { r ->
                busy = false
                when (r) {
                    is Api.Res.Ok -> { redraw(); finish() }
                    is Api.Res.Err -> {
                        body.uiSnackbar(when {
                            // A negative error code is treated as no connection; it is checked
                            // before 403 and before falling back to the server's own message.
                            r.code < 0 -> "No connection. The match isn't finished yet — try again."
                            r.code == 403 -> "This match is closed by whoever ran it — ask them to finish it on the board."
                            else -> r.message
                        }, 0xFFF87171.toInt())
                        redraw()
                    }
                }
            }
        }
    }

    private fun header(layout: ScoreboardLayout, playing: Boolean) {
        val row = ctx.hrow(0, dp(ctx, 8))
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, 0, 0, dpOf(inkGap(layout.scale * 17.5, layout.header, 0.0)))
        val queued = outboxUnsent()
        // While playing with queued throws, the unsent-throws caption replaces the title line.
        val statusLabel = if (queued > 0 && playing) text(outboxUnsentText(queued), layout.header, 0xFFE0A800.toInt(), 700)
        else text(
            listOfNotNull(contextTitle().uppercase(Locale.ROOT), modeChipsLine(live)?.uppercase(Locale.ROOT)).joinToString(" · "),
            layout.header,
            0xFF8A94AD.toInt(), 700).apply {
            letterSpacing = 0.02f
        }
        statusLabel.apply {
            // A single ellipsized line lets the weighted label give way to the fixed-size items
            // placed after it in the row.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        row.addView(statusLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (headUndoShown(live, playing)) row.addView(headUndoRedo(headUndoEnabled()),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 36)))
        // While the connection is lost, the reconnecting caption takes the place of the LIVE dot
        // and label.
        if (playing && lost) row.addView(text("Reconnecting…", layout.header, 0xFFE0A800.toInt(), 700).apply { letterSpacing = 0.02f })
        else if (playing) {
            row.addView(stateDot(ctx, 0xFFFE5C5D.toInt()))
            row.addView(text("LIVE", layout.header, 0xFFFE5C5D.toInt(), 700).apply { letterSpacing = 0.02f })
        } else row.addView(text("FINAL", layout.header, 0xFF8A94AD.toInt(), 700).apply { letterSpacing = 0.02f })
        // Match menu, when the match's format may be changed.
        if (formatChangeShown(live)) row.addView(matchMenu(), LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        body.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    /// One side's card: the player's face and name (or the pair's members), the
    /// remaining score, and the AVG and legs cells.
    private fun sideCard(
        layout: ScoreboardLayout, p: JSONObject?, face: WatchFace?, remaining: Int, legs: Int, avg: Double,
        throwing: Boolean, playing: Boolean,
        won: Boolean = false,
        // Upper bound for the avatar size; the layout's avatar size applies otherwise.
        avatarCapDp: Int? = null,
        legsCaption: String = "LEGS",
        visitsLeft: Int? = null
    ): View {
        val name = p?.let { str(it, "displayName") } ?: "player"
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Gold fill for the winner, accent fill for the side throwing, glass otherwise.
            background = when {
                won -> boardFill(ctx, 14f, 0xFF17120A.toInt(), 0xFF141005.toInt(),
                    0xFFFBBF24.toInt(), 2f, true, 0xFFFBBF24.toInt())
                throwing -> boardFill(ctx, 14f, 0xFF011715.toInt(), 0xFF001914.toInt(),
                    0xFF00E68A.toInt(), 2f, true)
                else -> ctx.dsGlass(14)
            }
            setPadding(dp(ctx, 10), dpOf(layout.scale * 16.0), dp(ctx, 10), dpOf(layout.scale * 15.2))
        }
        // A pair side shows both members instead of one face and name.
        val pair = p?.optJSONObject("pair")
        // A pair object takes precedence; the single face, flag and handicap name are not shown
        // for pair sides.
        if (pair != null) card.addView(pairMembers(layout, pair, throwing && playing),
            LinearLayout.LayoutParams(-1, -2))
        else {
        // A cap only ever shrinks the avatar: the smaller of the cap and the layout's avatar size
        // is used.
        val avSize = avatarCapDp?.let { minOf(it, layout.avatar.toInt()) } ?: layout.avatar.toInt()
        card.addView(ctx.faceWithFlag(name, avSize, face?.avatarUrl, face?.countryCode))
        val nameView = text(name, nameSize(layout, name), 0xFFF2F5F9.toInt(), 700).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
        }
        nameWithHcp(nameView, name, p)
        card.addView(
            nameView,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(inkGap(layout.scale * 7.8, 0.0, layout.name)) }
        )
        }
        // Remaining score: gold for the winner, dimmed for the waiting side of a live match.
        card.addView(
            number(
                remaining.toString(), layout.remaining,
                if (won) 0xFFFBBF24.toInt() else if (throwing || !playing) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt()
            ),
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpOf(inkGap(layout.scale * 16.1, layout.name, layout.remaining)) }
        )
        val row = ctx.hrow(0, 0)
        // A zero or negative average is passed on as null rather than as a number.
        var avgView = statCell(layout, "AVG", liveAverageText(if (avg <= 0) null else avg), false, throwing, won)
        // Child 1 of the cell is its value view; collect it in avgViews.
        (avgView as? LinearLayout)?.getChildAt(1)?.let { it as? TextView }?.let { avgViews.add(it) }
        // Event matches hide the average while the match is still being played.
        if (eventMatch && playing && !won) avgView.visibility = View.INVISIBLE
        // The visits-left hint is laid over the hidden AVG cell.
        if (visitsLeft != null && eventMatch && playing && !won) {
            // The AVG cell stays INVISIBLE rather than GONE, so it keeps its size and the row's
            // two columns stay even while the hint is centred over it.
            val wrap = FrameLayout(ctx)
            wrap.addView(avgView, FrameLayout.LayoutParams(-1, -2))
            val hint = dsStatusPill(ctx, null, visitLimitHintText(visitsLeft), 0xFFFCCB4F.toInt())
                .also { it.contentDescription = visitLimitHintText(visitsLeft) }
            wrap.addView(hint, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            // From here the row receives the wrapper, not the bare AVG cell; avgViews still holds
            // the inner value view collected above.
            avgView = wrap
        }
        row.addView(avgView, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(statCell(layout, legsCaption, legs.toString(), true, throwing, won), LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(inkGap(19.4 * layout.scale, layout.remaining, layout.statLabel)) })
        return card
    }

    /// The two members of a pair, one row each: a ringed disc and the name. The
    /// member throwing for a throwing side gets the accent ring and a bold name.
    private fun pairMembers(layout: ScoreboardLayout, pair: JSONObject, sideThrowing: Boolean, compact: Boolean = false): View {
        val stack = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val stepping = str(pair, "throwerParticipantId")
        // Disc size: fixed when compact, else half the avatar size within 24..36.
        val rail = if (compact) 20 else (layout.avatar * 0.5).toInt().coerceIn(24, 36)
        listOf("memberA", "memberB").forEachIndexed { i, key ->
            val m = pair.optJSONObject(key) ?: return@forEachIndexed
            val mFace = str(m, "displayName") ?: "Player"
            // No member is highlighted when the side is not throwing or when the pair has no
            // thrower id.
            val isStepping = sideThrowing && stepping != null && str(m, "participantId") == stepping
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isBaselineAligned = false
            }
            val disc = FrameLayout(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT)
                    setStroke(dp(ctx, 2), if (isStepping) 0xFF00E68A.toInt() else 0xFF22303E.toInt())
                }
            }
            disc.addView(personFace(ctx, mFace, rail, null, mFace), FrameLayout.LayoutParams(dp(ctx, rail), dp(ctx, rail), Gravity.CENTER))
            val discWrap = disc
            // The disc is 4dp wider than the face, leaving 2dp on each side for the 2dp ring
            // stroke.
            row.addView(discWrap, LinearLayout.LayoutParams(dp(ctx, rail + 4), dp(ctx, rail + 4)).apply { rightMargin = dp(ctx, 8) })
            val nameSize = nameSize(layout, mFace) * if (compact) 0.72 else 0.85
            val names = text(mFace, nameSize, if (isStepping || !sideThrowing) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt(), if (isStepping) 700 else 500).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            row.addView(names, LinearLayout.LayoutParams(0, -2, 1f))
            stack.addView(row, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(ctx, if (compact) 4 else 6) })
        }
        return stack
    }

    /**
     * Returns null when there is no pair, no thrower id, or no member whose participantId matches
     * it.
     */
    private fun pairThrowerName(p: JSONObject?): String? {
        val pair = p?.optJSONObject("pair") ?: return null
        val stepping = str(pair, "throwerParticipantId") ?: return null
        for (key in listOf("memberA", "memberB")) {
            val member = pair.optJSONObject(key) ?: continue
            if (str(member, "participantId") == stepping) return str(member, "displayName")
        }
        return null
    }

    // Largest of 1.0, 0.9 and 0.82 × layout.name at which the name fits its cell's width.
    private fun nameSize(layout: ScoreboardLayout, who: String): Double {
        val dm = ctx.resources.displayMetrics
        // Screen width in dp; for example 1080 px at density 3 gives 360.
        val scoreWidth = (dm.widthPixels / dm.density).roundToInt()
        // Cell width in dp: a 27% share of the screen in columns, else half of the screen minus 38.
        val cell = if (layout.columns) scoreWidth * 0.27 else (scoreWidth - 38) / 2.0
        val usable = (cell - 20) * dm.density // cell minus padding 10 L/R, in px
        val measure = Paint().apply { typeface = Fonts.strong }
        // Sizes are tried from largest to smallest, so the first one that fits is the largest that
        // fits.
        for (f in listOf(1.0, 0.9, 0.82)) {
            measure.textSize = (layout.name * f * dm.density).toFloat()
            if (measure.measureText(who) <= usable) return layout.name * f
        }
        // If even the smallest size overflows, it is still returned and the view's ellipsis trims
        // the name.
        return layout.name * 0.82
    }

    /// A stat cell: a caption above its value. Boxed values sit on a bordered pill
    /// whose colours follow the card's state.
    private fun statCell(layout: ScoreboardLayout, label: String, value: String, boxed: Boolean, throwing: Boolean, won: Boolean = false): View {
        val cell = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // Caption: gold on the winner, muted otherwise.
        cell.addView(
            text(label, layout.statLabel, if (won) 0xFFFBBF24.toInt() else 0xFF8A94AD.toInt(), 700).apply {
                letterSpacing = 0.06f; gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // A boxed value moves up toward its caption by this amount.
        val boxLift = if (boxed) layout.statValue * 0.15900000000000003 / 2 else 0.0
        cell.addView(
            number(value, layout.statValue, if (won) 0xFFFBBF24.toInt() else 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.CENTER
                if (boxed) {
                    // Gold when won, accent while throwing, faint otherwise.
                    val border = if (won) 0xFFFBBF24.toInt() else if (throwing) 0xFF00E68A.toInt() else 0xFF22303E.toInt()
                    background = flat(ctx.dpf(5),
                        if (won) T.alpha(0xFFFBBF24.toInt(), 0.12)
                        else if (throwing) T.alpha(0xFF00E68A.toInt(), 0.1) else T.alpha(0xFFFFFFFF.toInt(), 0.03),
                        border)
                    // The pill keeps a minimum box even for a one-digit value; a statValue of 20
                    // gives about 46.6 by 26.6 before dpOf.
                    minWidth = dpOf(layout.statValue * 2.33)
                    minHeight = dpOf(layout.statValue * 1.33)
                    setPadding(
                        dpOf(layout.statValue * 0.4),
                        dp(ctx, 2),
                        dpOf(layout.statValue * 0.4),
                        dp(ctx, 3)
                    )
                }
            },
            LinearLayout.LayoutParams(-2, -2).apply {
                // The lift is subtracted from the caption gap; unboxed values use a lift of 0, so
                // they keep the full gap.
                topMargin = dpOf(inkGap(8.4 * layout.scale, layout.statLabel, 0.0) - boxLift)
            }
        )
        return cell
    }
}
