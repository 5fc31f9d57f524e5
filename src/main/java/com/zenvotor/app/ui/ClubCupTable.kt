/*
 * Draws a competition table into a given layout. With no rows it shows a placeholder instead.
 * Otherwise it adds a header and one row per club, all built by the local cells helper so their
 * columns line up.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The Cup's table: one row per club in rank order with played, won, drawn, lost and points.
 * The viewer's club ([mine]) is lit; in a finished Cup the leader gets the gold rank. A row
 * opens the club: the viewer's own page, or another club's showcase.
 */
fun clubCupTableView(ctx: Context, into: LinearLayout, nav: Nav?, tb: JSONObject, mine: String?, finished: Boolean) {
    // A missing or empty "rows" array ends here with the placeholder.
    val rows = tb.optJSONArray("rows")
    if (rows == null || rows.length() == 0) {
        into.addView(ctx.uiPartEmpty(R.drawable.ic_trophy, "No table yet", "It fills in as fixtures are played."))
        return
    }
    // Rank takes 24dp and the name takes the rest of the width; the five figures each take 28dp,
    // right-aligned, in the same places as the header.
    fun cells(rank: String, name: String, p: String, w: String, d: String, l: String, pts: String, color: Int, bold: Boolean) =
        ctx.row(0, ctx.dp(6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
            addView(ctx.label(rank, 13f, color, bold), LinearLayout.LayoutParams(ctx.dp(24), -2))
            addView(ctx.label(name, 14f, 0xFFF2F5F9.toInt(), bold).apply { maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
            for (v in listOf(p, w, d, l, pts)) addView(ctx.label(v, 13f, 0x99FFFFFF.toInt(), bold).apply { gravity = Gravity.END },
                LinearLayout.LayoutParams(ctx.dp(28), -2))
        }
    into.addView(cells("#", "Club", "P", "W", "D", "L", "Pts", 0x52FFFFFF, false))
    for (i in 0 until rows.length()) {
        val r = rows.optJSONObject(i) ?: continue
        val club = r.optJSONObject("club")
        val id = club?.str("id")
        val name = club?.str("name") ?: "Club"
        // Falls back to the row's place in the list plus one when "rank" is missing.
        val rank = r.optInt("rank", i + 1)
        val lead = finished && rank == 1
        val row = cells(rank.toString(), name, r.optInt("played").toString(), r.optInt("won").toString(),
            r.optInt("drawn").toString(), r.optInt("lost").toString(), r.optInt("points").toString(),
            if (lead) 0xFFFCCB4F.toInt() else 0x99FFFFFF.toInt(), id != null && id == mine)
        row.background = ctx.rectRipple(ctx.dpf(12), if (id != null && id == mine) ctx.dsGlass(12) else null)
        // Rows whose club has no id, or drawn with no nav, get no click listener.
        if (id != null && nav != null) row.setOnClickListener {
            nav.push(if (id == mine) ClubScreen(ctx, nav, id, name) else ClubShowcaseScreen(ctx, nav, id, name))
        }
        into.addView(row, LinearLayout.LayoutParams(-1, -2))
    }
}
