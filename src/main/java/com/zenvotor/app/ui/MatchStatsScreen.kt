package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.core.MatchStatSide
import com.zenvotor.app.core.StatRow
import com.zenvotor.app.core.matchResultPublish
import com.zenvotor.app.core.matchStatRows
import com.zenvotor.app.core.pairStacked
import com.zenvotor.app.core.statAdvantage
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Final match statistics: both players' final numbers side by side, read back once the
 * match is settled. While the match is still running this comes back `409`, so we show an
 * explanation rather than an error.
 */
class MatchStatsScreen(
    ctx: Context,
    nav: Nav,
    private val id: String,
    private val opponent: String,
    /** When present, the headline can be published to Traces (anchored to this match). */
    private val selfParticipantId: String? = null,
    /** Head line for the detail. Defaults to `vs <opponent>`. */
    private val heading: String = "vs $opponent",
    /**
     * The whole-event id — handed through to the match page button.
     */
    private val eventId: String? = null,
    /**
     * Label for the back button. Falls back to "history".
     */
    private val backTo: String = "history",
    /** True when reached from the dartboard cards: no match page button is offered. */
    private val fromCards: Boolean = false,
    /**
     * True in quick mode: no Traces publish offer is shown.
     */
    private val quick: Boolean = false,
) : ApiScreen(ctx, heading, "No stats for this match", nav) {

    override val headerBack = false
    override val parentTitle: String? = null

    override val subtitle = "Statistics of the finished match, side by side."

    override fun load(then: (Api.Res) -> Unit) {
        Api.matchStats(ctx, id) { r ->
            // A 409 here means the match isn't finished yet — say so plainly.
            if (r is Api.Res.Err && r.code == 409)
                // Only the message is replaced; the 409 code and reason pass through so the error
                // path still sees them.
                then(Api.Res.Err(r.code, "This match is not finished yet.", r.reason)) else then(r)
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val b = ok.json ?: return null
        val players = b.optJSONArray("players") ?: return null
        if (players.length() == 0) return null

        publishAnchor(into, players)

        // Links player1, rechts player2.
        val p1 = b.optJSONObject("player1")
        val p2 = b.optJSONObject("player2")
        val pid1 = p1?.let { it.str("participantId") }
        val pid2 = p2?.let { it.str("participantId") }
        val score1 = b.optInt("player1LegsWon", 0)
        val score2 = b.optInt("player2LegsWon", 0)
        val winnerId = b.optJSONObject("winner")?.str("participantId")
        val name1 = p1?.str("displayName") ?: "player"
        val name2 = p2?.str("displayName") ?: "player"
        // The WINNER tag follows winner.participantId compared against each side's id, not the
        // legs score.
        statsHead(into, name1, name2,
            score1, score2,
            winnerId == pid1, winnerId == pid2,
            b.str("status"), fmtWhen(b.str("completedAt")))

        into.addView(uiSectionHead(ctx, "Head to head"))

        val card = card(ctx)
        val side = { p: Int -> statSide(players, if (p == 1) pid1 else pid2, if (p == 1) score1 else score2) }
        val rows = matchStatRows(side(1), side(2))
        rows.forEachIndexed { i, r ->
            // 0.5dp hairline between rows.
            if (i > 0) card.addView(rowDivider(ctx), LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
            card.addView(statRowView(r), LinearLayout.LayoutParams(-1, -2))
        }
        into.addView(card)

        // Review link for participants: either a known participant id, or the signed-in user
        // is one of the two players.
        val uid = Config.userId(ctx)
        // A known self participant id alone counts as participation, even when the signed-in user
        // matches neither player's userId.
        val isParticipant = selfParticipantId != null ||
            (uid != null && (p1?.str("userId") == uid || p2?.str("userId") == uid))
        // Only "completed" matches offer a review, so a forfeited match never shows the link.
        if (isParticipant && b.str("status") == "completed") {
            into.addView(uiSecondary(ctx, "Review this match") {
                nav?.let { n ->
                    n.push(AssistantScreen(ctx, n, surface = "statistics", matchId = id, ask = "Review this match.", backTo = "match"))
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }

        val actions = row(ctx, 0, dp(ctx, 10))
        actions.setPadding(0, dp(ctx, 14), 0, 0)
        // The event's match page only for event matches not reached from the cards.
        if (eventId != null && !fromCards) {
            actions.addView(uiSecondary(ctx, "Match page  ›") { nav?.push(MatchPageScreen(ctx, nav, eventId, id)) },
                LinearLayout.LayoutParams(0, -2, 1f))
        }
        actions.addView(
            uiTertiary(ctx, "←  $backTo") { nav?.pop() }.apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, -2, 1f))
        into.addView(actions, LinearLayout.LayoutParams(-1, -2))
        // An empty string, not null, marks the screen as filled; the null returns above are the
        // no-data paths.
        return ""
    }

    // ─── Head-to-head header ───────────────────────────────────────────────────────────────

    /**
     * Headline card: final legs score with each player's name and a WINNER tag on the
     * victor. Same shared-card chrome as the stat rows, so the whole screen reads one
     * family.
     */
    private fun statsHead(
        into: LinearLayout, n1: String, n2: String,
        l1: Int, l2: Int, won1: Boolean, won2: Boolean,
        status: String?, whenText: String?,
    ) {
        val card = card(ctx)
        // A walkover shows no time, since completedAt is only part of the "FINAL" caption.
        card.addView(caption(ctx, if (status == "forfeited") "WALKOVER"
                                  else "FINAL · $whenText", -7695187, 10.5f).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        })
        val body = row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 12), 0, 0)
        }
        body.addView(statName(n1, won1, -11559681, Gravity.START),
            LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(number(ctx, "$l1 — $l2", 28f, -854535).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-2, -2))
        body.addView(statName(n2, won2, -16310, Gravity.END),
            LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(body, LinearLayout.LayoutParams(-1, -2))
        into.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
            // The top margin applies only when this card is the first child, meaning no publish
            // block was added above it.
            if (into.childCount == 0) topMargin = dp(ctx, 16)
        })
    }

    /**
     * One columnar name + optional WINNER tag. The tag row is reserved even when empty so
     * both names sit on one baseline whatever their length.
     */
    private fun statName(name: String, won: Boolean, tint: Int, side: Int): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(ctx, pairStacked(name), 14f, if (won) -854535 else -1711276033, won).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                gravity = side
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            })
            // A single space keeps the tag row's height when there is no winner, so both names
            // stay level.
            addView(caption(ctx, if (won) "WINNER" else " ", tint, 10.5f).apply {
                gravity = side
                setPadding(0, dp(ctx, 4), 0, 0)
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            })
        }

    // ─── Stat row (expanded) ───────────────────────────────────────────────────────────────

    /**
     * One metric, expanded to full card width: the values as solid anchors at the ends, the
     * metric name centered between them, and a proportional strip below that splits left/right
     * by each value's share — blue left, orange right. The leader stands out.
     */
    private fun statRowView(r: StatRow): View {
        val a = statAdvantage(r)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))

            val top = row(ctx, 0, dp(ctx, 8))
            top.gravity = Gravity.CENTER_VERTICAL
            // Both values have a fixed 58dp width, so the centred label sits in the middle
            // whatever the value lengths are.
            top.addView(
                number(ctx, r.left, 16f, if (a.leader == 1) -854535 else -1711276033),
                LinearLayout.LayoutParams(dp(ctx, 58), -2))
            top.addView(label(ctx, r.label.uppercase(), 10.5f, -7695187, true).apply {
                letterSpacing = 0.14f
                gravity = Gravity.CENTER
                uiFitOneLine(10.5f)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            top.addView(
                number(ctx, r.right, 16f, if (a.leader == 2) -854535 else -1711276033).apply {
                    gravity = Gravity.END
                }, LinearLayout.LayoutParams(dp(ctx, 58), -2))
            addView(top, LinearLayout.LayoutParams(-1, -2))

            val bar = row(ctx, 0, dp(ctx, 3)).apply { setPadding(0, dp(ctx, 10), 0, 0) }
            bar.addView(statHalf(-11559681, a.leader == 1, a.comparable),
                LinearLayout.LayoutParams(0, dp(ctx, 5), maxOf(1.0, a.leftPct).toFloat()))
            bar.addView(statHalf(-16310, a.leader == 2, a.comparable),
                LinearLayout.LayoutParams(0, dp(ctx, 5), maxOf(1.0, a.rightPct).toFloat()))
            addView(bar, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /** One half of the proportional bar: the player's colour when leading, dim when trailing,
     *  a faint neutral when the values aren't comparable. */
    private fun statHalf(tint: Int, leads: Boolean, comparable: Boolean): View =
        View(ctx).apply {
            background = flat(dpf(ctx, 3), when {
                // Values that aren't comparable get one faint neutral fill on both halves, whoever
                // leads.
                !comparable -> T.alpha(-1, 0.06)
                leads -> tint
                else -> T.alpha(tint, 0.30)
            }, 0)
        }

    // ─── Helpers ───────────────────────────────────────────────────────────────────────────

    /**
     * Reads one side of the metrics out of a stats player object — pure field plumbing into
     * the core's [MatchStatSide]; the comparison itself lives in `statAdvantage`.
     */
    private fun statSide(players: JSONArray, participantId: String?, legsWon: Int): MatchStatSide {
        // Without a participant id the side is read from no row at all, so every metric is null or
        // 0 and only the header legs score remains.
        val p: JSONObject? = if (participantId == null) null
        else (0 until players.length()).asSequence()
            .map { players.optJSONObject(it) }
            .firstOrNull { it?.str("participantId") == participantId }
        // The per-player "legsWon" wins over the header's player1LegsWon/player2LegsWon; the
        // header score is used only when the row or key is absent.
        return MatchStatSide(
            legsWon    = p?.optInt("legsWon", legsWon) ?: legsWon,
            average    = p.statNum("threeDartAverage"),
            scoring    = p.statNum("scoringAverage"),
            checkoutPercent = p.statNum("checkoutPercentage"),
            bestCheckout = if (p == null || p.isNull("bestCheckout")) null else p.optInt("bestCheckout"),
            tons100    = p?.optInt("tons100", 0) ?: 0,
            tons140    = p?.optInt("tons140", 0) ?: 0,
            tons180    = p?.optInt("tons180", 0) ?: 0,
        )
    }

    /** A per-player JSON number; null when the key is missing/null — absent data must not
     *  read as an honest zero. */
    private fun JSONObject?.statNum(key: String): Double? =
        if (this == null || isNull(key)) null else this.optDouble(key, 0.0)

    /**
     * Publish the match headline to Traces. Whether there is an offer is decided in the core
     * (`matchResultPublish`); this just composes the headline ("Win 6 — 4 vs … · avg 100.2")
     * and files it, or — once published — shows where it landed.
     */
    private fun publishAnchor(into: LinearLayout, players: JSONArray) {
        // Quick mode has no Traces publish.
        if (quick) return
        // The self id is matched against participantId, not the signed-in user id.
        val uid = selfParticipantId ?: return
        // Find my row by participant id; the other row is the opponent's.
        var me: JSONObject? = null; var them: JSONObject? = null
        for (i in 0 until players.length()) {
            val p = players.optJSONObject(i) ?: continue
            // Every row that isn't mine is taken as the opponent's, so with more than two rows the
            // last non-matching one is used.
            if (p.str("participantId") == uid) me = p else them = p
        }
        me ?: return
        // Legs won/lost; null when the backend doesn't report a value.
        val myWon = me.optInt("legsWon", -1).let { if (it < 0) null else it }
        val myLost = me.optInt("legsLost", -1).let { if (it < 0) null else it }
        // No offer means no publish button at all, and the header card then gets its own top
        // margin instead.
        val offer = matchResultPublish(myWon, myLost, me.opt("threeDartAverage").num(), them?.opt("threeDartAverage").num()) ?: return
        // The headline reads missing legs as 0, while the offer above got null for them; e.g. 6
        // won and 4 lost gives "Win 6 — 4 vs <opponent>", and equal counts read "Draw".
        val myLegs = me.optInt("legsWon", 0); val oppLegs = me.optInt("legsLost", 0)
        val headline = buildString {
            append(if (myLegs > oppLegs) "Win " else if (myLegs < oppLegs) "Loss " else "Draw ")
            append("$myLegs — $oppLegs vs $opponent")
            me.opt("threeDartAverage").num()?.let { append(" · avg ${fmtNum(it, 1)}") }
        }

        // The wrapper's content is replaced in place by the feed link once published.
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The click action is attached on the next line; this handler is left empty.
        val share = uiPrimary(ctx, "Publish to Traces") { }
        share.setOnClickListener {
            ctx.showShareSheet(headline, offer, nav,
                send = { cap, then -> Api.publishMatchTrace(ctx, id, offer, cap, then) },
                onPublished = { traceId ->
                    wrap.removeAllViews()
                    wrap.addView(
                        ctx.publishedRow {
                            // The feed opens on the published trace.
                            nav?.let { n -> n.push(FeedScreen(ctx, n, Config.userId(ctx), traceId)) }
                        },
                        LinearLayout.LayoutParams(-1, -2))
                })
        }
        wrap.addView(share, LinearLayout.LayoutParams(-1, -2))
        into.addView(wrap, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16); bottomMargin = dp(ctx, 12) })
    }
}

/** A JSON number as a Double; null for anything else. */
private fun Any?.num(): Double? = (this as? Number)?.toDouble()
