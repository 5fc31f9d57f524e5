package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.BracketBox
import com.zenvotor.app.core.bracketBoxState
import com.zenvotor.app.core.bracketCardHeight
import com.zenvotor.app.core.bracketColumnWidth
import com.zenvotor.app.core.wdTableColumns
import com.zenvotor.app.core.wdWinnerSide
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * World Darts tournament views:
 *   • [wdStandings]  — one table per pool with stat columns, gold/silver/bronze rank
 *                      badges, player avatar + flag and a points pill.
 *   • [wdBracket]    — horizontal KO bracket with elbow connectors, score boxes
 *                      (mint winner, cyan lead, LIVE chip) and a round tab bar that
 *                      scrolls the bracket strip.
 */

private const val WD_KO_MINT = 0xFF00E68A.toInt()  // winner accent in the KO bracket
private const val WD_ROW_R = 14                    // corner radius of a standings row

/**
 * Optional table title + one header row (# | PLAYER | stat columns) per table, then a
 * rounded row per player with rank badge, avatar + flag, stats and a points pill.
 */
fun wdStandings(ctx: Context, into: LinearLayout, j: JSONObject, highlight: Long?, onPlayer: (Long, String?) -> Unit) {
    val hasDraws = j.optBoolean("hasDraws", false)
    val cols = wdTableColumns(hasDraws)
    val tables = j.optJSONArray("tables") ?: JSONArray()
    if (tables.length() == 0) {
        into.addView(ctx.uiPartEmpty(R.drawable.ic_trophy, "No table yet", null), wdGap(ctx, 16))
        return
    }

    for (t in 0 until tables.length()) {
        val tbl = tables.optJSONObject(t) ?: continue
        // A title appears when there are several tables or this one is named. Unnamed tables are
        // numbered from t, which still counts entries that were skipped.
        val named = tables.length() > 1 || str(tbl, "name") != null

        if (named) {
            into.addView(ctx.label(str(tbl, "name") ?: "Table ${t + 1}", 19f, 0xFFF2F5F9.toInt(), bold = true).also { uiFitOneLine(it, 15f) }
                .apply { setPadding(dp(ctx, 2), dp(ctx, if (t == 0) 16 else 24), 0, dp(ctx, 8)) })
        }

        // A lone unnamed table has no title, so its header gets 16dp of top padding instead of 8.
        val firstUnnamedAlone = tables.length() == 1 && str(tbl, "name") == null
        // Column header row:  # | PLAYER | stat columns
        val head = row(ctx, 0, 0).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, if (firstUnnamedAlone) 16 else 8), dp(ctx, 10), dp(ctx, 2))
            addView(caption(ctx, "#", 0xFF8A94AD.toInt(), 10.5f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(ctx, 26), WRAP_CONTENT))
            addView(caption(ctx, "PLAYER", 0xFF8A94AD.toInt(), 10.5f).apply { setPadding(dp(ctx, 10), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // These widths (40 for PTS, 26 otherwise) must match the cell widths in standRow, or
            // headers drift from their columns.
            for (c in cols) addView(caption(ctx, c, 0xFF8A94AD.toInt(), 10.5f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(uiColDp(ctx, when (c) { "PTS" -> 40; else -> 26 }), WRAP_CONTENT))
        }
        into.addView(head, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val rows = tbl.optJSONArray("rows") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val row = standRow(ctx, r, i, cols, highlight, onPlayer)
            into.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        }
    }
}

private fun standRow(ctx: Context, r: JSONObject, i: Int, cols: List<String>, highlight: Long?, onPlayer: (Long, String?) -> Unit): View {
    // A missing or null position falls back to the 1-based row index.
    val pos = if (r.isNull("position")) i + 1 else r.optInt("position", i + 1)
    val player = r.optJSONObject("player") ?: JSONObject()
    val name = str(player, "name") ?: "Player"
    val pid = player.optLong("id")
    // gold/silver/bronze badge colour for the top three, otherwise no ring.
    val rankColor: Int? = when (pos) { 1 -> 0xFFF2C031.toInt(); 2 -> 0xFFC9D6EE.toInt(); 3 -> 0xFFF08A3C.toInt(); else -> null }
    // A null highlight marks no row as the player's own.
    val mine = highlight != null && pid == highlight

    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // "self" row tinted via the selection glass stroke; others are plain glass.
        val glass: Drawable = if (mine) SelectedGlass(dpf(ctx, WD_ROW_R), dpf(ctx, 1.2f))
                              else ctx.dsGlass(WD_ROW_R)
        // optLong gives 0 for a missing id, so only rows with a positive id get a ripple and a
        // click listener.
        background = if (pid > 0) rectRipple(ctx, dpf(ctx, WD_ROW_R), glass) else glass
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
        if (pid > 0) {
            isClickable = true
            contentDescription = name
            setOnClickListener { onPlayer(pid, name) }
        }
    }

    // Rank badge: coloured ring for top-3, otherwise a plain dimmed number.
    val badge = number(ctx, "$pos", 13.5f, rankColor ?: 0x99FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER
        if (rankColor != null) background = flat(dpf(ctx, 6), T.alpha(rankColor, 0.12), T.alpha(rankColor, 0.75))
    }
    val badgeBox = FrameLayout(ctx).apply { addView(badge, FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.START or Gravity.CENTER_VERTICAL)) }
    row.addView(badgeBox, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 30)))

    // Avatar + name (+ optional flag glyph next to the avatar).
    row.addView(wdFace(ctx, name, 30, str(player, "photoUrl"), str(player, "flagCode")))
    row.addView(ctx.label(name, 14f, 0xFFF2F5F9.toInt(), bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(ctx, 10), 0, dp(ctx, 8), 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

    for (c in cols) {
        // Any other column, "PTS" included, shows points.
        val v = when (c) {
            "W" -> statValue(r, "wins")
            "L" -> statValue(r, "losses")
            "D" -> statValue(r, "draws")
            "P" -> statValue(r, "played")
            else -> statValue(r, "points")
        }
        if (c == "PTS") {
            val lead = pos == 1
            val pill = number(ctx, v, 15f, if (lead) 0xFFF2C031.toInt() else 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.CENTER
                background = flat(dpf(ctx, 8), if (lead) T.alpha(0xFFF2C031.toInt(), 0.10) else 0, if (lead) T.alpha(0xFFF2C031.toInt(), 0.85) else T.alpha(Color.WHITE, 0.22))
            }
            // The 36dp pill sits centred inside the 40dp PTS column.
            val pillBox = FrameLayout(ctx).apply { addView(pill, FrameLayout.LayoutParams(uiColDp(ctx, 36), dp(ctx, 30), Gravity.CENTER)) }
            row.addView(pillBox, LinearLayout.LayoutParams(uiColDp(ctx, 40), WRAP_CONTENT))
        } else {
            val cell = number(ctx, v, 12f, T.alpha(Color.WHITE, 0.82)).apply { gravity = Gravity.CENTER }
            row.addView(cell, LinearLayout.LayoutParams(uiColDp(ctx, 26), WRAP_CONTENT))
        }
    }
    return row
}

/**
 * JSONObject.isNull is true both for a missing key and for JSON null, so either shows an en dash.
 */
private fun statValue(r: JSONObject, key: String): String = if (r.isNull(key)) "–" else r.optInt(key).toString()

/**
 * KO bracket view. Rounds are laid out left→right as columns, grouped by
 * `roundOrder` (`order` is the vertical slot). Elbow connectors link source
 * matches to the next-round match (via `sourceBlockIds`, else by position). A round
 * tab bar pages the bracket strip; the initial round is the current one (else final).
 */
fun wdBracket(ctx: Context, j: JSONObject, onEvent: (WdEvent) -> Unit): View {
    val blocks = j.optJSONArray("blocks") ?: JSONArray()
    val list = (0 until blocks.length()).mapNotNull { blocks.optJSONObject(it) }
    if (list.isEmpty()) return ctx.uiPartEmpty(R.drawable.ic_trophy, "No bracket yet", null)

    // Only blocks sharing the first block's treeId are drawn; other trees are ignored.
    val treeId = list.first().optLong("treeId")
    val tree = list.filter { it.optLong("treeId") == treeId }
    // Column index c is the position in this ascending list, not the roundOrder value itself.
    val rounds = tree.map { it.optInt("roundOrder") }.distinct().sorted()

    // Grid geometry: slot pitch is one card plus a 16dp gap. Columns flex to fill the
    // width per round count.
    val boxH = bracketCardHeight()
    val bq = boxH + 16.0
    // Usable width in dp, less 28dp. A 1080px width at density 3 gives 360 − 28 = 332.
    val avail = contentWidthPx(ctx).toDouble() / ctx.resources.displayMetrics.density - 28.0
    val nRounds = rounds.size
    val colW = bracketColumnWidth(avail, nRounds)

    // Per round: vertical centre of each match + its source indices into the previous round.
    val slotCen = ArrayList<DoubleArray>()
    val links = ArrayList<List<IntArray>>()
    rounds.forEachIndexed { c, ro ->
        val col = tree.filter { it.optInt("roundOrder") == ro }.sortedBy { it.optInt("order") }
        val cens = DoubleArray(col.size)
        val lk = ArrayList<IntArray>()
        col.forEachIndexed { i, blk ->
            if (c == 0) { cens[i] = (i + 0.5) * bq; lk.add(IntArray(0)); return@forEachIndexed }
            val prevCol = rounds[c - 1]
            val prev = tree.filter { it.optInt("roundOrder") == prevCol }.sortedBy { it.optInt("order") }
            val src = blk.optJSONArray("sourceBlockIds")?.let { a -> (0 until a.length()).map { a.optLong(it) }.toSet() } ?: emptySet<Long>()
            // Indices are into prev as sorted by "order", the same sort used when drawing.
            // slotCen[c - 1][idx] therefore matches the card actually placed there.
            var idxs = prev.indices.filter { prev[it].optLong("blockId") in src }
            if (idxs.isEmpty()) {
                // With twice as many previous matches, match i takes sources 2i and 2i+1. With
                // equal counts it takes i. Any other ratio gives no link, and the match falls back
                // to even spacing.
                idxs = when {                  // fallback when source ids are absent
                    prev.size == col.size * 2 -> listOf(i * 2, i * 2 + 1)
                    prev.size == col.size -> listOf(i)
                    else -> emptyList()
                }
            }
            // A linked match sits at the mean of its sources' centres; sources at 43 and 129 give
            // 86.
            cens[i] = if (idxs.isEmpty()) (i + 0.5) * bq else idxs.map { slotCen[c - 1][it] }.average()
            lk.add(idxs.toIntArray())
        }
        // Keep consecutive matches at least one slot pitch apart so cards never overlap.
        val minSep = bq
        // Only ever pushes a centre down, never up. With bq = 86, centres 86 and 90 become 86 and
        // 172. This runs before slotCen.add, so the next round averages the adjusted centres.
        for (i in 1 until cens.size) if (cens[i] - cens[i - 1] < minSep) cens[i] = cens[i - 1] + minSep
        slotCen.add(cens); links.add(lk)
    }

    val maxY = slotCen.maxOfOrNull { it.maxOrNull() ?: 0.0 } ?: 0.0
    // Canvas height is the lowest centre plus half a card plus an 8dp margin.
    val canvasH = maxY + (boxH / 2) + 8.0

    val draw = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP }
    for (c in 0 until nRounds) {
        if (c > 0) draw.addView(wdLinks(ctx, slotCen[c - 1], slotCen[c], links[c]), LinearLayout.LayoutParams(dp(ctx, 32.0), dp(ctx, canvasH)))
        val fl = FrameLayout(ctx)
        // Filter and sort must stay identical to the layout loop above so that index i lines up
        // with slotCen[c][i].
        tree.filter { it.optInt("roundOrder") == rounds[c] }
            .sortedBy { it.optInt("order") }
            .forEachIndexed { i, blk ->
                val ev = blk.optJSONObject("event")?.let(::WdEvent)
                val card = wdBracketCard(ctx, ev, onEvent)
                fl.addView(card, FrameLayout.LayoutParams(dp(ctx, colW), dp(ctx, boxH)).apply {
                    topMargin = dp(ctx, slotCen[c][i] - boxH / 2)
                })
                if (ev?.live == true) {
                    val chip = wdLiveChip(ctx)
                    fl.addView(chip, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                        // The chip sits 7dp above the card's top, clamped at 0 for a card at the
                        // very top.
                        topMargin = dp(ctx, maxOf(0.0, slotCen[c][i] - boxH / 2 - 7.0)); rightMargin = dp(ctx, 10.0)
                    })
                }
            }
        draw.addView(fl, LinearLayout.LayoutParams(dp(ctx, colW), dp(ctx, canvasH)))
    }

    // A single round needs no paging. Otherwise pad the right with (viewport − one column)
    // so every round, the last included, can be scrolled to the start.
    if (nRounds <= 1) return draw
    draw.addView(View(ctx), LinearLayout.LayoutParams(dp(ctx, maxOf(0.0, avail - colW)), 1))
    // Scroll distance of one round (column + connector).
    val stripW = dp(ctx, colW + 32.0)
    // Current round = first round that still has an unfinished match with both players
    // known; if there is none, the final.
    val ci = rounds.indices.firstOrNull { c ->
        tree.filter { it.optInt("roundOrder") == rounds[c] }.any { blk ->
            val ev = blk.optJSONObject("event")?.let(::WdEvent) ?: return@any false
            !ev.finished && ev.home.id != null && ev.away.id != null }
    } ?: (nRounds - 1)
    // The strip's callback reads tabs and the tabs' callback reads pager. lateinit breaks that
    // cycle, so the strip must not fire its callback before tabs is assigned on the next line.
    lateinit var tabs: UiTopTabs
    val pager = BracketStrip(ctx, stripW, nRounds) { p -> tabs.select(p.toString()) }
    // Tab keys are round indices as strings. Each label is the roundName of the round's first
    // match, else "Round N" (1-based).
    tabs = UiTopTabs(ctx, rounds.indices.map { it.toString() to (tree.filter { b -> b.optInt("roundOrder") == rounds[it] }.sortedBy { b -> b.optInt("order") }.firstOrNull()?.optJSONObject("event")?.let(::WdEvent)?.roundName?.takeIf { n -> n.isNotEmpty() } ?: "Round ${it + 1}") }, ci.toString(), true) { k -> pager.goTo(k.toInt()) }
    pager.addView(draw, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    // Posted so the jump to the current round happens after the strip has been laid out.
    pager.post { pager.scrollTo(ci * stripW, 0) }

    return LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(pager, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
    }
}

/** Elbow connectors from each source slot into a match, ending in a dot. */
private fun wdLinks(ctx: Context, prev: DoubleArray, next: DoubleArray, from: List<IntArray>): View {
    // The connector column is 32dp wide. The outgoing line runs from x = 16 to 28, and the 8dp dot
    // at leftMargin 24 is centred on x = 28.
    val rail = 16.0   // fixed rail x inside the column
    val layer = FrameLayout(ctx)
    from.forEachIndexed { i, srcs ->
        if (srcs.isEmpty()) return@forEachIndexed
        val out = next[i]
        val cs = srcs.map { prev[it] }
        // Lines are 1.5dp thick, offset by 0.75 so each is centred on its y.
        cs.forEach { h -> wdLinkLine(layer, ctx, 0.0, h - 0.75, rail, 1.5) }   // incoming
        // The span includes the target centre, so the vertical still reaches it when it lies
        // outside the sources.
        val lo = minOf(cs.minOrNull() ?: out, out); val hi = maxOf(cs.maxOrNull() ?: out, out)
        // When sources and target are within 1.5dp of each other the path is straight, so no
        // vertical is drawn.
        if (hi - lo > 1.5) wdLinkLine(layer, ctx, rail - 0.75, lo, 1.5, hi - lo)  // vertical
        wdLinkLine(layer, ctx, rail, out - 0.75, 12.0, 1.5)   // outgoing
        // Dot where the link enters the match.
        val dot = View(ctx).apply { background = flat(dpf(ctx, 4.0), 0xFF22D3EE.toInt(), 0xFF22D3EE.toInt()) }
        layer.addView(dot, FrameLayout.LayoutParams(dp(ctx, 8.0), dp(ctx, 8.0)).apply {
            leftMargin = dp(ctx, 24.0); topMargin = dp(ctx, out - 4.0)
        })
    }
    return layer
}

/** A filled rect at (x, y) of size w × h (at least 1px each way) for the connector lines. */
private fun wdLinkLine(layer: FrameLayout, ctx: Context, x: Double, y: Double, w: Double, h: Double) {
    layer.addView(
        View(ctx).apply { setBackgroundColor(0xFF22D3EE.toInt()) },
        FrameLayout.LayoutParams(maxOf(1, dp(ctx, w)), maxOf(1, dp(ctx, h))).apply {
            leftMargin = dp(ctx, x); topMargin = dp(ctx, y)
        })
}

/** One bracket card: home and away rows with mint winner / cyan lead score boxes. */
private fun wdBracketCard(ctx: Context, e: WdEvent?, onEvent: (WdEvent) -> Unit): View {
    val card = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ctx.dsGlass(8)
        setPadding(dp(ctx, 10.0), dp(ctx, 8.0), dp(ctx, 10.0), dp(ctx, 8.0))
    }
    // Any winner side other than 1 or 2 is treated as 0, meaning no winner.
    val wc = wdWinnerSide(e?.winnerCode).let { if (it == 1 || it == 2) it else 0 }
    val live = e?.live == true
    val hs = e?.home?.score ?: 0; val `as` = e?.away?.score ?: 0
    // A side with no resolved player yet (winner TBD) shows "Waiting".
    val homeW = e?.home?.id == null; val awayW = e?.away?.id == null
    // Scores show only once a matchup has started (live or finished) AND both sides
    // are resolved; TBD/upcoming cards show plain "–" boxes.
    val showsScores = e != null && (e.live || e.finished)
    val sc = { v: Int -> if (showsScores && !homeW && !awayW) "$v" else "–" }
    // The away call passes its own score first and the home score as the opponent.
    card.addView(bracketSide(ctx, e?.home, homeW, sc(hs), bracketBoxState(wc, 1, live, hs, `as`)), LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 30.0)))
    card.addView(bracketSide(ctx, e?.away, awayW, sc(`as`), bracketBoxState(wc, 2, live, `as`, hs)), LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 30.0)).apply { topMargin = dp(ctx, 6.0) })
    // A card is clickable unless both sides are still unresolved.
    if (e != null && !(homeW && awayW)) {
        card.isClickable = true
        card.setOnClickListener { onEvent(e) }
    }
    return card
}

private fun bracketSide(ctx: Context, s: WdSide?, tbd: Boolean, score: String, box: BracketBox): View {
    val row = row(ctx, 0, 0).apply { gravity = Gravity.CENTER_VERTICAL }
    // An unresolved side, or a side with no name, reads "Waiting".
    val name = if (tbd) "Waiting" else (s?.name ?: "Waiting")
    // A tiny avatar before each name. TBD/waiting gets no avatar.
    if (!tbd) row.addView(wdFace(ctx, name, 26, s?.photoUrl, s?.flagCode))
    row.addView(ctx.label(name, ctx.uiCappedSp(13.5f), if (tbd) 0x52FFFFFF else 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = if (tbd) 0 else dp(ctx, 9.0); rightMargin = dp(ctx, 8) })

    val (box2, stroke, textColor) = when (box) {
        BracketBox.WIN  -> Triple(T.alpha(WD_KO_MINT, 0.10), WD_KO_MINT, WD_KO_MINT)
        BracketBox.LEAD -> Triple(T.alpha(0xFF22D3EE.toInt(), 0.10), T.alpha(0xFF22D3EE.toInt(), 0.50), 0xFF22D3EE.toInt())
        BracketBox.PLAIN -> Triple(T.alpha(Color.WHITE, 0.06), T.alpha(Color.WHITE, 0.10), 0xFFF2F5F9.toInt())
    }
    val boxView = number(ctx, score, ctx.uiCappedSp(13f), textColor).apply {
        gravity = Gravity.CENTER
        typeface = Fonts.digits(1)   // fixed-width numerals so two box scores line up
        background = flat(dpf(ctx, 4.5), box2, stroke)
    }
    row.addView(boxView, LinearLayout.LayoutParams(dp(ctx, 26.0), dp(ctx, 26.0)))
    return row
}
