/*
 * Shows the user's finished matches through ApiScreen's load/fill cycle, with load always asking
 * for page 1. loadMore appends each further page to later and calls reload, and fill then merges
 * the first page with those rows, dropping repeated matchIds. loadingMore and pagesShown keep the
 * paging in order.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import org.json.JSONArray
import org.json.JSONObject

/** The user's full match list — every finished match, paged 50 at a time;
 *  "Show more" fetches the next page and appends it. Rows come from
 *  [historyMatchRow]. */
class HistoryScreen(ctx: Context, nav: Nav) :
    ApiScreen(ctx, "history", "No finished matches yet", nav) {

    override val subtitle = "Every match you finished — tap one for its match page."
    override val heroArt = R.drawable.match_bg_3

    private val PAGE = 50
    /**
     * Number of the last page fetched; the next request asks for pagesShown + 1.
     */
    private var pagesShown = 1
    private val later = ArrayList<JSONObject>()  // rows beyond the first page (carried across re-renders)
    private var loadingMore = false

    override fun load(then: (Api.Res) -> Unit) = Api.history(ctx, 1, PAGE, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val array = arrayOf(ok, "matches") ?: return null
        if (array.length() == 0) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_board, "No finished matches yet",
                "Play a match online or at the board — it shows up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
            return ""
        }
        val rows = ArrayList<JSONObject>()
        val seen = HashSet<String>()
        for (i in 0 until array.length()) {
            val m = array.optJSONObject(i)
            // The first row with a given matchId wins. Rows without an id get the key "#index", so
            // they never collide with each other.
            if (m != null && seen.add(if (m.isNull("matchId")) "#$i" else m.optString("matchId"))) rows += m
        }
        later.forEachIndexed { i, m ->
            val key = if (m.isNull("matchId")) "~$i" else m.optString("matchId")
            if (seen.add(key)) rows += m
        }
        // If the answer has no total, it falls back to rows.size, so no "Show more" button
        // appears.
        val total = ok.json?.optInt("total", rows.size) ?: rows.size
        into.addView(ctx.dsCountHead("Matches", total, 18))
        into.addView(ctx.uiSettingCard(rows.map { historyRow(it) }),
            LinearLayout.LayoutParams(-1, -2))
        if (rows.size < total) {
            into.addView(ctx.uiSecondary(if (loadingMore) "Loading…" else "Show more") { loadMore() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        }
        return ""
    }

    private fun loadMore() {
        // Stops a second tap from starting a parallel request for the same page.
        if (loadingMore) return
        loadingMore = true
        val next = pagesShown + 1
        Api.history(ctx, next, PAGE) { r ->
            loadingMore = false
            val arr = (r as? Api.Res.Ok)?.json?.optJSONArray("matches")
            // pagesShown stays unchanged on failure, so a retry asks for the same page again.
            if (arr == null) {
                content.uiSnackbar("Couldn't load more matches. Try again.", 0xFFF87171.toInt())
                return@history
            }
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { later += it }
            }
            // Advanced only after the rows are stored, then reload re-renders through fill.
            pagesShown = next
            reload()
        }
    }

    private fun historyRow(m: JSONObject): View = historyMatchRow(ctx, nav, m)
}

/** The array under [key] in an answer, or the answer itself when it is an array. */
private fun arrayOf(ok: Api.Res.Ok, key: String): JSONArray? = ok.json?.optJSONArray(key) ?: ok.array
