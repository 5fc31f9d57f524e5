/*
 * Shows a club's players ranked by average for a chosen period, optionally narrowed by a search
 * query, and loads more pages as the user scrolls. The header builds the subtitle, period selector
 * and search field, and changing the period or the query triggers a reload. That reload fetches
 * the first page through load, and fill rebuilds the rows from it. Later pages come from
 * maybeLoadMore, which runs on scroll events while the list is attached and again after each
 * layout. A generation counter drops responses from superseded requests, and a set of seen user
 * ids keeps each player to one row across pages.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CLUB_RANKING_PERIODS
import com.zenvotor.app.core.ClubRankRow
import com.zenvotor.app.core.clubRankingEmptyLine
import com.zenvotor.app.core.clubRankingPeriod
import com.zenvotor.app.core.clubRankingSubtitle
import com.zenvotor.app.core.parseClubRanking
import com.zenvotor.app.net.Api

/**
 * The club's own ranking: who scored best by average.
 */
class ClubRankingScreen(
    ctx: Context, nav: Nav,
    private val clubId: String, private val club: String, startPeriod: String = "all",
) : ApiScreen(ctx, "Best by average", "No ranking yet.", nav) {

    override val parentTitle = club

    override val hideKeyboardOnDrag = true
    override val showsStatus = false

    private var period: String = clubRankingPeriod(startPeriod)
    private var q = ""
    /**
     * Only unfiltered results update this, so a search keeps showing the whole club's count; it is
     * reset to null when the period changes.
     */
    private var total: Int? = null
    /**
     * Offset of the next page, or null when there is none; it gates both paging and the tail
     * label.
     */
    private var next: Int? = null
    private var loadingMore = false
    /**
     * Each first-page load increments this, and callbacks compare their captured value with it, so
     * late responses for an older period or query are ignored.
     */
    private var gen = 0
    private val seen = HashSet<String>()

    private val subtitleView = ctx.label(clubRankingSubtitle(club, null), 13.5f, 0xFF8A94AD.toInt())
    private val periodBox = FrameLayout(ctx)
    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val tail = ctx.label("", 12f, 0x52FFFFFF).apply {
        gravity = Gravity.CENTER
        setPadding(0, ctx.dp(12), 0, ctx.dp(4))
    }

    private val onScroll = ViewTreeObserver.OnScrollChangedListener { maybeLoadMore() }
    init {
        // The scroll listener is registered only while the list is attached, so a detached screen
        // does no paging checks.
        list.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.viewTreeObserver.addOnScrollChangedListener(onScroll) }
            override fun onViewDetachedFromWindow(v: View) { v.viewTreeObserver.removeOnScrollChangedListener(onScroll) }
        })
    }

    override fun header(into: LinearLayout) {
        subtitleView.setPadding(ctx.dp(2), ctx.dp(4), 0, ctx.dp(12))
        into.addView(subtitleView)
        paintPeriod()
        into.addView(periodBox, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ctx.dp(10) })
        into.addView(UiSearchField(ctx, "Search a player") { q = it; reload() },
            LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ctx.dp(8) })
    }

    private fun paintPeriod() {
        periodBox.removeAllViews()
        // If period is not among the options, indexOfFirst gives -1, which is coerced so the first
        // segment shows as selected.
        periodBox.addView(uiSegment(ctx, CLUB_RANKING_PERIODS.map { it.second },
            CLUB_RANKING_PERIODS.indexOfFirst { it.first == period }.coerceAtLeast(0)) { i ->
            val p = CLUB_RANKING_PERIODS[i].first
            if (p != period) { period = p; total = null; paintPeriod(); reload() }
        })
    }

    override fun load(then: (Api.Res) -> Unit) {
        val g = ++gen
        // Clears a pending page flag so paging is not blocked after a reload; that page's late
        // result is then discarded by the gen check.
        loadingMore = false
        Api.clubPlayersRanking(ctx, clubId, period, q, 0, PAGE) { if (g == gen) then(it) }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val r = ok.json?.let { parseClubRanking(it) }
        if (q.isEmpty()) total = r?.total
        next = r?.nextOffset
        subtitleView.text = clubRankingSubtitle(club, total)

        list.removeAllViews(); seen.clear(); free(list)
        if (r == null || r.items.isEmpty()) {
            into.addView(uiPartEmpty(ctx, R.drawable.ic_people,
                if (r == null) "The ranking could not be loaded." else clubRankingEmptyLine(period, q)),
                LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ctx.dp(8) })
            return ""
        }
        append(r.items)
        into.addView(uiToneCard(ctx, UiCardTone.PLAIN).apply { addView(list, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)) },
            LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ctx.dp(4) })
        into.addView(free(tail), LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        paintTail()
        // Tall screens may already show less than PRELOAD rows below the
        // first page, so check once the layout settles.
        list.post { maybeLoadMore() }
        return ""
    }

    private fun append(items: List<ClubRankRow>) {
        for (item in items) {
            // Rows without a user id are skipped, and so is a player already shown when pages
            // overlap.
            val uid = item.userId ?: continue
            if (!seen.add(uid)) continue
            list.addView(clubRankingRow(ctx, item, false) { pUid, pName ->
                nav?.let { it.push(PlayerScreen(ctx, it, pUid, pName, "club")) }
            }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun paintTail() {
        tail.text = if (next != null) "Loading more…" else ""
        tail.visibility = if (next != null) View.VISIBLE else View.GONE
    }

    private fun maybeLoadMore() {
        val offset = next ?: return
        if (loadingMore || list.childCount == 0 || !list.isAttachedToWindow) return
        // The probe is PRELOAD rows from the end, so with 40 rows it is index 34; with fewer than
        // 6 rows it is the first row.
        val probe = list.getChildAt((list.childCount - PRELOAD).coerceAtLeast(0)) ?: return
        if (!probe.getGlobalVisibleRect(Rect())) return
        loadingMore = true
        val g = gen
        Api.clubPlayersRanking(ctx, clubId, period, q, offset, PAGE) { res ->
            if (g != gen) return@clubPlayersRanking
            loadingMore = false
            // A failed or unparsable page leaves next unchanged and loadingMore false, so the next
            // scroll event retries the same offset.
            val more = (res as? Api.Res.Ok)?.json?.let { parseClubRanking(it) } ?: return@clubPlayersRanking
            append(more.items); next = more.nextOffset
            paintTail()
            // Checks again after layout, in case the new rows still leave the probe row on screen.
            list.post { maybeLoadMore() }
        }
    }

    private companion object {
        const val PAGE = 30
        /** The next page loads once the row this many from the end is visible. */
        const val PRELOAD = 6
    }
}
