package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.brandRankingSubtitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * The brand-wide player ranking, fetched page by page from the server. Scrolling near the
 * bottom fetches the next page, gated by a generation token so a reload (new search) drops
 * any page still in flight. Rows come from the shared [brandRankingRow].
 */
class BrandRankingScreen(
    ctx: Context,
    nav: Nav,
    private val orgId: String,
    private val brand: String,
) :
    ApiScreen(ctx, "Player ranking", "No ranking yet.", nav) {
    override val parentTitle = brand
    override val hideKeyboardOnDrag = true
    override val showsStatus = false
    // The ranking's qualification threshold; starts at 3 and is updated from each response's
    // own `minMatches` so the subtitle and empty-state copy follow the backend.
    private var minMatches = 3

    private var q = ""
    private var next: Int? = null
    private var total: Int? = null
    private var loadingMore = false
    private var gen = 0

    // Subtitle: built from the live [minMatches] / [total] fields, rebuilt in [fill] so the
    // count can update after a page lands.
    private val subtitleView: TextView = ctx.label(
        brandRankingSubtitle(brand, null, minMatches),
        13.5f,
        0xFF8A94AD.toInt(),
    )

    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val seen = HashSet<String>()
    private val tail = ctx.label("", 12f, 0x52FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(ctx, 12), 0, dp(ctx, 4))
    }
    /**
     * Held in a field so the detach callback removes the same listener instance that attach added.
     */
    private val onScroll = ViewTreeObserver.OnScrollChangedListener { maybeLoadMore() }

    init {
        // Lazy-page trigger: on every scroll, check how close the last row is to the viewport.
        list.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Re-registered on every attach because the tree observer belongs to the window the
            // list is currently attached to.
            override fun onViewAttachedToWindow(v: android.view.View) =
                v.viewTreeObserver.addOnScrollChangedListener(onScroll)
            override fun onViewDetachedFromWindow(v: android.view.View) =
                v.viewTreeObserver.removeOnScrollChangedListener(onScroll)
        })
    }

    override fun header(into: LinearLayout) {
        // Subtitle sits under the title, separated from the search box below by a gap.
        subtitleView.setPadding(dp(ctx, 2), dp(ctx, 4), 0, dp(ctx, 12))
        into.addView(subtitleView)
        into.addView(
            UiSearchField(ctx, "Search a player") { q = it; reload() },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 8) },
        )
    }

    override fun load(then: (Api.Res) -> Unit) {
        // Bumping the generation makes every page fetch still in flight drop its result, so a new
        // search never gets rows from the old query appended.
        val gen0 = ++gen
        // A page fetch dropped by the generation check returns before clearing this flag, so it is
        // cleared here; otherwise paging would stay blocked after a reload.
        loadingMore = false
        Api.brandRanking(ctx, orgId, q, offset = 0, limit = PAGE) { res ->
            if (gen0 == gen) then(res)
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val items = ok.json?.optJSONArray("items")
        minMatches = ok.json?.optInt("minMatches", 3) ?: 3
        // `total` is the unfiltered brand size — only taken from an unfiltered response.
        if (q.isEmpty()) total = ok.json?.optInt("total", 0)
        // An absent or JSON-null `nextOffset` leaves `next` null, which ends paging and hides the
        // tail.
        next = ok.json?.takeIf { it.has("nextOffset") && !it.isNull("nextOffset") }
            ?.optInt("nextOffset")
        subtitleView.text = brandRankingSubtitle(brand, total, minMatches)
        list.removeAllViews()
        // Cleared together with the rows so a reload starts deduping from scratch.
        seen.clear()
        (list.parent as? LinearLayout)?.removeView(list)
        if (items == null || items.length() == 0) {
            into.addView(
                ctx.uiPartEmpty(
                    R.drawable.ic_people,
                    when {
                        items == null -> "The ranking could not be loaded."
                        q.isNotEmpty() -> "No players match “$q”."
                        else -> "No ranking yet."
                    },
                    // Unfiltered empty state only: explains the qualification bar. Hidden
                    // during a search, where that no longer applies.
                    if (items == null || q.isNotEmpty()) null
                    else "Players appear here after $minMatches matches in this brand's events.",
                ),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) },
            )
            return ""
        }
        append(items)
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.addView(list, LinearLayout.LayoutParams(-1, -2))
        into.addView(
            card,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) },
        )
        into.addView(tail.free(), LinearLayout.LayoutParams(-1, -2))
        paintTail()
        // The first page may not fill the screen: check right away whether to keep paging.
        list.post { maybeLoadMore() }
        return ""
    }

    private fun append(items: JSONArray) {
        for (i in 0 until items.length()) {
            val p = items.optJSONObject(i) ?: continue
            val uid = p.str("userId") ?: continue
            if (!seen.add(uid)) continue // dedupe across pages (a boundary shift)
            list.addView(
                brandRankingRow(ctx, p, false) { playerId, name ->
                    nav?.let { it.push(PlayerScreen(ctx, it, playerId, name, "brand")) }
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
    }

    private fun paintTail() {
        tail.text = if (next != null) "Loading more…" else ""
        tail.visibility = if (next != null) View.VISIBLE else View.GONE
    }

    // Fetch the next page only once the row PRELOAD rows from the end is visible, appending
    // in place — never a full reload.
    private fun maybeLoadMore() {
        val offset = next ?: return
        if (loadingMore || list.childCount == 0 || !list.isAttachedToWindow) return
        // With 30 rows and PRELOAD 6 this probes child 24; with fewer than 6 rows it probes the
        // first row.
        val probe = list.getChildAt((list.childCount - PRELOAD).coerceAtLeast(0)) ?: return
        // `getGlobalVisibleRect` returns false while no part of the probe row is on screen.
        if (!probe.getGlobalVisibleRect(Rect())) return // not scrolled near the bottom yet
        loadingMore = true
        val gen0 = gen
        Api.brandRanking(ctx, orgId, q, offset, PAGE) { res ->
            if (gen0 != gen) return@brandRanking // a reload (new query) raced us — drop it
            loadingMore = false
            // On a failed page `loadingMore` is already false and `next` is unchanged, so the next
            // scroll retries the same offset.
            val page = (res as? Api.Res.Ok)?.json ?: return@brandRanking
            page.optJSONArray("items")?.let { append(it) }
            next = page.takeIf { it.has("nextOffset") && !it.isNull("nextOffset") }
                ?.optInt("nextOffset")
            paintTail()
            list.post { maybeLoadMore() } // a short screen may still have bottom left → keep going
        }
    }

    private companion object {
        const val PAGE = 30
        const val PRELOAD = 6 // rows-from-bottom that count as "near the end"
    }
}
