/*
 * Shows one leg of a match: the two players, a side-by-side summary and each visit. load fetches
 * the match record. fill finds the leg by set and leg number, turns its visits into RawVisit and
 * RawDart lists, and passes them to legSide for the summary and to legRounds for the visit rows.
 * fill sets doubleOutOf, which cell reads later, so cells are built only after it is set.
 * summaryTitle adds a share button only when the signed-in user played in the match.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.LegCell
import com.zenvotor.app.core.LegRow
import com.zenvotor.app.core.LegSide
import com.zenvotor.app.core.RawDart
import com.zenvotor.app.core.RawVisit
import com.zenvotor.app.core.checkoutDartLabel
import com.zenvotor.app.core.finishCheckoutText
import com.zenvotor.app.core.legRounds
import com.zenvotor.app.core.legSide
import com.zenvotor.app.core.legStatisticsPublish
import com.zenvotor.app.core.minCheckoutDarts
import com.zenvotor.app.core.pairStacked
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

private const val LEG_GOLD = 0xFFFCCB4F.toInt()

/** Leg detail — a leg's side-by-side summary and visit-by-visit
 *  breakdown. */
class LegStatsScreen(
    ctx: Context,
    nav: Nav,
    private val matchId: String,
    private val setNumber: Int,
    private val legNumber: Int,
    private val backTo: String,
) : ApiScreen(ctx, "Set $setNumber · Leg $legNumber", "This leg is not in the match record", nav) {

    // The back target's title is the backTo value given by the caller.
    override val parentTitle: String = backTo
    override val subtitle: String = "Both players, visit by visit."

    /** Out rule read from the match record; double-out unless the
     *  match says otherwise. */
    private var doubleOutOf = true

    override fun load(then: (Api.Res) -> Unit) = Api.matchRead(ctx, matchId, then)

    // Returns null when the record has no JSON or no legs array; a leg that is not found gets an
    // empty state and returns "".
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val m = ok.json ?: return null
        val legs = m.optJSONArray("legs") ?: return null
        // A missing setNumber or legNumber counts as 1, so a leg without numbers matches only Set
        // 1 · Leg 1.
        val leg = (0 until legs.length()).map { legs.optJSONObject(it) }
            .firstOrNull { it != null &&
                it.optInt("setNumber", 1) == setNumber &&
                it.optInt("legNumber", 1) == legNumber
            } ?: run {
            // not in the record
            into.addView(uiPartEmpty(ctx, R.drawable.ic_board,
                "This leg is not in the match record",
                "The whole match is still on its match page."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            return ""
        }

        val p1Id = str(m, "player1Id"); val p2Id = str(m, "player2Id")
        val p1Name = m.optJSONObject("player1")?.let { str(it, "displayName") } ?: "player"
        val p2Name = m.optJSONObject("player2")?.let { str(it, "displayName") } ?: "player"
        // Offline matches show a board icon and never show a finish route.
        val offline = str(m, "gameMode") == "offline_match"
        // outMode wins when present, where anything but "single" means double-out; otherwise the
        // doubleOut flag is used, and the default is true.
        doubleOutOf = str(m, "outMode")?.let { it != "single" }
            ?: m.optBoolean("doubleOut", true)
        val winner = str(leg, "winnerId")
        // The leg's own starting score is used when set, otherwise the match's, otherwise 501.
        val legStart = if (leg.isNull("startingScore") || !leg.has("startingScore")) {
            m.optInt("startingScore", 501)
        } else leg.optInt("startingScore", 501)

        // the leg's visits, darts within each ordered by dartNumber
        val vs = ArrayList<RawVisit>()
        val vArr = leg.optJSONArray("visits")
        if (vArr != null) {
            for (i in 0 until vArr.length()) {
                val v = vArr.optJSONObject(i) ?: continue
                val darts = ArrayList<RawDart>()
                val dArr = v.optJSONArray("darts")
                if (dArr != null) {
                    (0 until dArr.length()).mapNotNull { dArr.optJSONObject(it) }
                        .sortedBy { it.optInt("dartNumber", 0) }
                        .forEach {
                            darts.add(RawDart(it.optInt("segment", 0), it.optInt("multiplier", 0),
                                it.optInt("score", 0), it.optBoolean("isCheckout", false)))
                        }
                }
                // A visit without playerId is skipped by the continue inside the argument list;
                // turnIndex defaults to the visit's position, and absent or null start and end
                // values become null.
                vs.add(RawVisit(
                    playerId = str(v, "playerId") ?: continue,
                    turnIndex = v.optInt("turnIndex", i),
                    startValue = if (v.isNull("startValue") || !v.has("startValue"))
                        null else v.optInt("startValue"),
                    endValue = if (v.isNull("endValue") || !v.has("endValue"))
                        null else v.optInt("endValue"),
                    bust = v.optBoolean("bust", false),
                    dartsThrown = v.optInt("dartsThrown", 0),
                    darts = darts,
                ))
            }
        }

        // head card
        val head = card(ctx)
        head.addView(row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A null winnerId marks neither player as the winner.
            addView(side(p1Name, winner != null && winner == p1Id, Gravity.START),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(caption(ctx, "VS", 0x52FFFFFF.toInt(), 10f))
            addView(side(p2Name, winner != null && winner == p2Id, Gravity.END),
                LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2))
        head.addView(row(ctx, 0, dp(ctx, 14)).apply {
            gravity = Gravity.CENTER
            addView(dsMeta(ctx, R.drawable.ic_target, legStart.toString()))
            addView(dsMeta(ctx, if (offline) R.drawable.ic_board else R.drawable.ic_signal,
                if (offline) "Offline" else "Online"))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        into.addView(head, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })

        // leg summary + publish
        val s1 = legSide(vs, p1Id)
        val s2 = legSide(vs, p2Id)
        into.addView(summaryTitle(m, p1Id, p2Id, p1Name, p2Name, s1, s2, legs),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 24); bottomMargin = dp(ctx, 10) })
        val sum = card(ctx).apply { setPadding(dp(ctx, 16), dp(ctx, 6), dp(ctx, 16), dp(ctx, 6)) }
        val sumRows = listOf(
            sumRow("DARTS", s1.darts.toString(), s2.darts.toString()),
            sumRow("3-DART AVG", s1.avg?.let { fmtNum(it) } ?: "—",
                s2.avg?.let { fmtNum(it) } ?: "—"),
            sumRow("BEST VISIT", s1.best?.toString() ?: "—", s2.best?.toString() ?: "—"),
            sumRow("CHECKOUT", s1.finish?.toString() ?: "—", s2.finish?.toString() ?: "—"),
        )
        // Dividers go only between rows, and maxOf keeps them at least 1 px when half a dp rounds
        // to 0.
        sumRows.forEachIndexed { i, v ->
            if (i > 0) sum.addView(rowDivider(ctx), LinearLayout.LayoutParams(-1,
                maxOf(1, dp(ctx, 0.5))))
            sum.addView(v)
        }
        into.addView(sum, LinearLayout.LayoutParams(-1, -2))

        // visit-by-visit
        into.addView(uiSectionHead(ctx, "Visits"))
        val vis = card(ctx).apply { setPadding(dp(ctx, 16), dp(ctx, 6), dp(ctx, 16), dp(ctx, 6)) }
        // legRounds pairs the two players' visits into numbered rows; either side of a row may be
        // null.
        val turnRows = legRounds(vs, p1Id, p2Id)
        // With no rows, an empty state replaces the visits card, which is then never added.
        if (turnRows.isEmpty()) {
            // no visits recorded
            into.addView(uiPartEmpty(ctx, R.drawable.ic_dart,
                "No visits were recorded in this leg",
                "The totals above are all the match record holds."),
                LinearLayout.LayoutParams(-1, -2))
        }
        turnRows.forEachIndexed { i, tr ->
            if (i > 0) vis.addView(rowDivider(ctx),
                LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
            vis.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 52)
                setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
                addView(cell(tr.p1, offline, Gravity.START), LinearLayout.LayoutParams(0, -2, 1f))
                addView(caption(ctx, tr.number.toString(), 0xFF8A94AD.toInt(), 10.5f).apply {
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(dp(ctx, 28), -2))
                addView(cell(tr.p2, offline, Gravity.END), LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
        }
        if (turnRows.isNotEmpty()) {
            into.addView(vis, LinearLayout.LayoutParams(-1, -2))
        }
        // back to the whole match
        into.addView(uiSecondary(ctx, "Whole match  ›") {
            openMatchPage(ctx, nav, matchId, null, "leg")
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        return ""
    }

    // Builds the summary heading; when the user is a player and legStatisticsPublish gives a
    // snippet, a share button is added at the end.
    private fun summaryTitle(m: JSONObject, p1Id: String?, p2Id: String?, p1Name: String,
                             p2Name: String, s1: LegSide, s2: LegSide,
                             legs: JSONArray): View {
        val bar = row(ctx, 0, 0).apply { gravity = Gravity.CENTER_VERTICAL }
        val title = label(ctx, "Leg summary", 19f, 0xFFF2F5F9.toInt(), true)
        uiFitOneLine(title, 15f)
        title.setPadding(dp(ctx, 2), 0, 0, 0)
        bar.addView(title, LinearLayout.LayoutParams(0, -2, 1f))

        // publishing is offered only to a player of this match
        val me = Config.userId(ctx)
        // Signed-out users and users who did not play in the match get the plain title.
        if (me == null || (me != p1Id && me != p2Id)) return bar
        val mineIsP1 = me == p1Id
        // The shared rows are seen from the user's side, with the user's values first whether they
        // were player 1 or 2.
        val (mine, theirs) = if (mineIsP1) s1 to s2 else s2 to s1
        val (mineName, theirsName) = if (mineIsP1) p1Name to p2Name else p2Name to p1Name
        // multi-set when any leg belongs to a set past the first
        var multiSet = false
        // Any leg in a set past the first makes the match multi-set: sets 1, 1, 2 give true, and a
        // missing setNumber counts as 1.
        for (i in 0 until legs.length()) {
            if ((legs.optJSONObject(i)?.optInt("setNumber", 1) ?: 1) > 1) multiSet = true
        }
        // A null snippet means there is nothing to publish, so no share button is added.
        val publishSnippet = legStatisticsPublish(
            matchId, setNumber, legNumber, multiSet, mineName, theirsName,
            listOf(
                LegRow("3-DART AVG",
                    mine.avg?.let { fmtNum(it) } ?: "—",
                    theirs.avg?.let { fmtNum(it) } ?: "—"),
                LegRow("DARTS", mine.darts.toString(), theirs.darts.toString()),
                LegRow("BEST VISIT", mine.best?.toString() ?: "—",
                    theirs.best?.toString() ?: "—"),
                LegRow("CHECKOUT", mine.finish?.toString() ?: "—",
                    theirs.finish?.toString() ?: "—"),
            ),
        ) ?: return bar
        bar.addView(ctx.shareAnchor {
            // the share title names the other player
            ctx.showShareSheet(
                "Set $setNumber · Leg $legNumber vs $theirsName",
                publishSnippet, nav, { c, t -> Api.publishUserTrace(ctx, publishSnippet, c, t) }) {}
        }, LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)).apply {
            // Negative margins let the 44dp touch target spill past the row without making the
            // heading taller.
            topMargin = -dp(ctx, 10); bottomMargin = -dp(ctx, 10); rightMargin = -dp(ctx, 8)
        })
        return bar
    }

    // One player's column: the name is gold and gets a WON THE LEG caption when that player won.
    private fun side(name: String, won: Boolean, g: Int) = column(ctx, 0, dp(ctx, 3)).apply {
        gravity = g
        addView(label(ctx, pairStacked(name), 15f,
            if (won) 0xFFFCCB4F.toInt() else 0xFFF2F5F9.toInt(), true).apply {
            maxLines = 2
            gravity = g
        })
        addView(caption(ctx, if (won) "WON THE LEG" else "", 0xFF8A94AD.toInt(), 10f).apply {
            gravity = g
        })
    }

    // Player 1's value on the left, the label centred in 104dp, and player 2's value
    // right-aligned.
    private fun sumRow(title: String, v1: String, v2: String) =
        row(ctx, 0, 0).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 44)
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
            addView(number(ctx, v1, 16f, 0xFFF2F5F9.toInt()),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(caption(ctx, title, 0xFF8A94AD.toInt(), 10.5f).apply {
                gravity = Gravity.CENTER
                uiFitOneLine(this, 10f)
            }, LinearLayout.LayoutParams(dp(ctx, 104), -2))
            addView(number(ctx, v2, 16f, 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }

    /** A single visit cell: score or BUST, then the remaining score
     *  or the finish. */
    private fun cell(c: LegCell?, offline: Boolean, g: Int) = column(ctx, 0, dp(ctx, 2)).apply {
        gravity = g
        // A null cell means this player had no visit in the row, and an empty label is shown.
        if (c == null) {
            addView(label(ctx, "", 13.5f, 0x52FFFFFF))
            return@apply
        }
        val ch = 0xFFFCCB4F.toInt()
        // Checkout gold takes precedence over bust red in the colour.
        addView(number(ctx, if (c.bust) "BUST" else c.score.toString(), 15f,
            when { c.checkout -> ch; c.bust -> 0xFFFE5C5D.toInt(); else -> 0xFFF2F5F9.toInt() })
            .apply { gravity = g })
        addView(label(ctx,
            when {
                // online checkouts with a known combo show the finish route
                c.checkout && !offline && c.combo.isNotEmpty() ->
                    finishCheckoutText(false, c.combo)
                // Without a known route, the label comes from the darts used and the fewest darts
                // the score needs under the match's out rule.
                c.checkout -> checkoutDartLabel(c.darts, minCheckoutDarts(c.score, doubleOutOf))
                // Ordinary visits show the score left after them when it is known.
                c.left != null -> "left ${c.left}"
                else -> ""
            }, 10.5f,
            if (c.checkout) ch else 0xFF8A94AD.toInt()).apply { gravity = g })
    }
}
