/*
 * Builds a standings section from a JSON array of player objects: a heading with the entry count,
 * then one grouped block holding a header row and one row per object, then an optional footer.
 * Header and rows share fixed column widths (rank, six stat cells, points) around a flexible name
 * column, so the columns line up vertically. Each row's stat strings come from standingsCells and
 * are placed by index against standCellW, just as the header places the STANDINGS_COLUMNS labels.
 * Player faces appear only on screens at least 380 dp wide.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.STANDINGS_COLUMNS
import com.zenvotor.app.core.standingsCells
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Column layout + renderer for rich standings arrays.
 * Column labels come from [STANDINGS_COLUMNS].
 */
internal class StandingsTable(private val ctx: Context) {
    private val standRankW = 26
    private val standFaceW = 28
    /**
     * Indexed by both the STANDINGS_COLUMNS labels and the standingsCells values, so both must
     * have at most six entries or the lookup throws.
     */
    private val standCellW = intArrayOf(20, 20, 20, 20, 36, 42)
    private val standPtsW = 40
    /**
     * Recomputed on every access as the screen width in dp; for example, 1080 px at density 3.0
     * gives 360, so faces are hidden.
     */
    private val standShowFaces get() = ctx.resources.displayMetrics.run { widthPixels / density } >= 380

    /** Fills [into] with a standings section from a rich standings array. Returns the "N players"
     * count summary, or null (and adds nothing) for an empty array. [title] is the section name;
     * [sub] an optional footer note. */
    fun fill(into: LinearLayout, arr: JSONArray?, title: String = "STANDINGS", sub: String? = null): String? {
        if (arr == null || arr.length() == 0) return null
        into.addView(glSectionHead(ctx,
            "${title.lowercase().replaceFirstChar { it.uppercase() }} · ${arr.length()}"))
        val rows = ArrayList<View>(arr.length() + 1)
        rows.add(standHeader())
        // Entries that are not JSON objects are skipped, so fewer rows than the reported count can
        // appear.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { rows.add(standRow(it, i)) }
        val std = glGroup(ctx, rows, 14)
        into.addView(std, LinearLayout.LayoutParams(-1, -2))
        if (sub != null) into.addView(glFoot(ctx, sub))
        return "${arr.length()} players"
    }

    private fun standHeader(): View {
        val h = row(ctx, 0, 0); h.gravity = Gravity.CENTER_VERTICAL
        h.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 6))
        headCell(h, "#", standRankW)
        h.addView(caption(ctx, "PLAYER", 0xFF8A94AD.toInt(), 11f).also { it.setPadding(dp(ctx, 8), 0, 0, 0); it.letterSpacing = 0.04f },
            LinearLayout.LayoutParams(0, -2, 1f))
        // Column labels come from the shared STANDINGS_COLUMNS set, one header cell per column width.
        STANDINGS_COLUMNS.forEachIndexed { i, s -> headCell(h, s, standCellW[i]) }
        headCell(h, "PTS", standPtsW)
        return h
    }
    private fun headCell(h: LinearLayout, s: String, w: Int, g: Int = Gravity.CENTER) {
        h.addView(caption(ctx, s, 0xFF8A94AD.toInt(), 11f).also { it.gravity = g; it.letterSpacing = 0.04f },
            LinearLayout.LayoutParams(dp(ctx, w), -2))
    }
    private fun standRow(r: JSONObject, i: Int): View {
        // When rank is absent it falls back to the 1-based position, so index 0 ranks 1.
        val rank = r.optInt("rank", i + 1); val name = r.str("participantName") ?: "player"
        // Only ranks 1 to 3 get a medal colour, which tints the rank text and draws its outlined
        // badge; other ranks stay plain.
        val medal = when (rank) { 1 -> 0xFFF2C031.toInt(); 2 -> 0xFFC9D6EE.toInt(); 3 -> 0xFFF08A3C.toInt(); else -> null }
        val line = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The signed-in player's row, flagged by isMe, gets a faint tinted background.
            if (r.optBoolean("isMe", false)) setBackgroundColor(T.alpha(0xFF22D3EE.toInt(), 0.1))
            minimumHeight = dp(ctx, 46)
            setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), dp(ctx, 4))
        }
        val rc = number(ctx, "$rank", 12.5f, medal ?: 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER }
        if (medal != null) rc.background = flat(dpf(ctx, 6), T.alpha(medal, 0.12), T.alpha(medal, 0.75))
        // A 22 dp badge sits at the start of a frame as wide as the header's "#" cell, which keeps
        // the rank column aligned.
        line.addView(FrameLayout(ctx).apply { addView(rc, FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.START or Gravity.CENTER_VERTICAL)) },
            LinearLayout.LayoutParams(dp(ctx, standRankW), dp(ctx, 30)))
        if (standShowFaces) line.addView(faceWithFlag(ctx, name, standFaceW, r.str("avatarUrl"), r.str("countryCode")))
        line.addView(label(ctx, name, 13f, 0xFFF2F5F9.toInt()).apply { typeface = Fonts.medium; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END; setPadding(dp(ctx, 8), 0, dp(ctx, 4), 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        val m = standingsCells(
            r.optInt("tournamentsCount", 0) + r.optInt("seasonsCount", 0),
            r.optInt("wins", 0),
            r.optInt("losses", 0),
            r.optInt("legsWon", 0),
            r.optInt("legsLost", 0),
            // A missing or NaN average is passed as null.
            if (r.isNull("leagueAverage3D")) null else r.optDouble("leagueAverage3D").takeIf { !it.isNaN() },
        )
        m.forEachIndexed { ci, value -> line.addView(number(ctx, value, 12f, T.alpha(0xFFFFFFFF.toInt(), 0.82)).also { tv ->
            tv.gravity = Gravity.CENTER; tv.maxLines = 1 }, LinearLayout.LayoutParams(dp(ctx, standCellW[ci]), -2)) }
        // Only rank 1 gets the gold, filled points badge; other ranks get a plain outlined badge.
        val lead = rank == 1
        val pb = FrameLayout(ctx).apply {
            addView(number(ctx, fmtNum(r.opt("totalPoints"), 0), 15f, if (lead) 0xFFF2C031.toInt() else 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.CENTER; maxLines = 1
                background = flat(dpf(ctx, 8), if (lead) T.alpha(0xFFF2C031.toInt(), 0.10) else 0,
                    if (lead) T.alpha(0xFFF2C031.toInt(), 0.85) else T.alpha(0xFFFFFFFF.toInt(), 0.22))
            }, FrameLayout.LayoutParams(dp(ctx, standPtsW - 4), dp(ctx, 28), Gravity.CENTER))
        }
        line.addView(pb, LinearLayout.LayoutParams(dp(ctx, standPtsW), -2))
        return line
    }
}
