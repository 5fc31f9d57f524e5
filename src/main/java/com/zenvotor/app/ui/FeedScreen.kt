/*
 * Shows Traces publications as cards in a ListView, either the main feed or a nested list limited
 * to one author, brand, club or single trace. refreshNow resets paging and bumps feedGen. loadMore
 * then fetches pages, drops repeats, automatic activity rows and blocked authors, and appends the
 * rest to rows, ignoring answers from an older generation. FeedAdapter packs rows into list items
 * of feedCols cards, and bind, bindMedia and bindCarousel fill a recycled Holder. Per-row UI state
 * such as derived text, carousel page, likes and repost ids is written back onto the row's JSON,
 * so a rebind restores it.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.core.TraceMenu
import com.zenvotor.app.core.captionEditableTrace
import com.zenvotor.app.core.feedRetryDelayMs
import com.zenvotor.app.core.isAutomaticActivityRow
import com.zenvotor.app.core.repostTarget
import com.zenvotor.app.core.traceCardFrom
import com.zenvotor.app.core.traceMenuFor
import com.zenvotor.app.core.traceRowFromBlocked
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.JsonObjView
import com.zenvotor.app.net.Perf
import java.util.ArrayList
import java.util.HashSet

/** Avatar box size and corner radius. */
private const val AVATAR_DP = 44
private const val AVATAR_R_BRAND = 12

/** Feed / Publications tabs; picking another tab navigates to it. */
@JvmName("tracesTabsOf") fun tracesTabs(ctx: Context, nav: Nav, active: String) = ctx.tracesTabs(nav, active)
/**
 * The option keys double as nav destinations. Picking the tab that is already active does nothing.
 */
fun Context.tracesTabs(nav: Nav, active: String): LinearLayout = UiTopTabs(
    ctx = this,
    options = listOf("traces" to "Feed", "mytraces" to "Publications"),
    selected = active,
    onPick = { k -> if (k != active) nav.go(k) },
)

const val TRACES_SUBTITLE = "Publications from you and the players you follow."
val TRACES_HERO_ART get() = R.drawable.trace_bg_2

/** Feed data is considered stale after 90 s. */
private const val FEED_STALE_MS = 90_000L

/**
 * Returns an empty list for a null or empty array. Entries that are not objects are skipped.
 */
fun orderedTraceMedia(arr: JSONArray?): List<JSONObject> {
    if (arr == null || arr.length() == 0) return emptyList()
    val out = ArrayList<JSONObject>(arr.length())
    for (i in 0 until arr.length()) {
        val m = arr.optJSONObject(i) ?: continue
        // Keep media with no readyState or one that is ready.
        if (str(m, "readyState") == null || str(m, "readyState") == "ready") out.add(m)
    }
    // Entries without a position count as 0, and sortBy is stable, so entries with equal positions
    // keep their array order.
    if (out.size > 1) out.sortBy { it.optInt("position", 0) }
    return out
}

/**
 * When several filters are given, loadMore uses only the first of singleTraceId, brandId, clubId
 * and authorId, in that order.
 */
class FeedScreen(
    ctx: Context,
    private val nav: Nav,
    /** Restrict to one player's publications. */
    private val authorId: String? = null,
    /** Scroll to this trace once it has loaded. */
    private val startTraceId: String? = null,
    /** Restrict to one organization. */
    private val brandId: String? = null,
    /** Restrict to one club. */
    private val clubId: String? = null,
    /** Show one single trace. */
    private val singleTraceId: String? = null,
    /** Open the comments sheet on the first row once it loads. */
    private val openCommentsOnLoad: Boolean = false,
) : Screen(ctx) {

    /**
     * Any filter makes the screen nested: a compact title instead of the hero header and tabs,
     * plus a parent title.
     */
    private val nested = authorId != null || brandId != null || clubId != null ||
        singleTraceId != null
    override val parentTitle: String? = if (nested) "publications" else null

    /**
     * Shows "Loading…" during a refresh and the emptyLine() text when nothing loaded, unless the
     * empty card or the problem panel replaces it.
     */
    private val status = ctx.label("Loading…", 14f, 0xFF8A94AD.toInt()).apply {
        setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 2), dp(ctx, 12))
    }
    /**
     * Shown when the feed itself could not load, as opposed to loading or to
     * genuinely having nothing.
     */
    private val problem = FrameLayout(ctx)
    /**
     * Starts from the filter, then becomes "By <name>" once a page gives the first row's author.
     * Both authorId and no filter take the last branch.
     */
    private val whose = ctx.label(
        when {
            singleTraceId != null -> "One publication."
            brandId != null -> "Everything this brand published."
            clubId != null -> "Everything this club published."
            else -> "Everything this player published."
        }, 15f, 0xFF8A94AD.toInt())
        .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    /**
     * Filled once, on first use, by showEmptyArt. emptyArtReady records that it has been filled.
     */
    private val emptyArt = FrameLayout(ctx)
    private var emptyArtReady = false

    /**
     * Stays false until the first refreshNow, so the first onShow always loads.
     */
    private var started = false
    // Bumped on every refresh so answers to older requests are dropped.
    private var feedGen = 0
    /**
     * Set on every page answer, success or failure, so staleness counts from the last answer.
     */
    private var loadedAt = 0L
    /**
     * The token for the next page. For an author it is only a "page-N" marker that keeps paging
     * open, and the page itself comes from authorPage.
     */
    private var cursor: String? = null
    /**
     * Blocks a second request while one is in flight. refreshNow clears it so a new generation can
     * start at once.
     */
    private var loading = false
    /**
     * Set when the server gives no next page, or after the empty-page follow-ups run out. Only
     * refreshNow clears it.
     */
    private var exhausted = false
    // Consecutive pages that added nothing; after three the feed stops asking.
    private var emptyRuns = 0
    // Ids already shown, so a page that repeats rows does not duplicate them.
    private val seenIds = HashSet<String>()
    // Failures while loading further pages back off before the next automatic try.
    private var moreFailures = 0
    /**
     * Automatic loads before this time are skipped. 0 means no wait.
     */
    private var retryAt = 0L
    /**
     * The message and Retry button are built only the first time. Retry clears the wait and calls
     * loadMore(false), so it goes past the back-off.
     */
    private fun showMoreFailed(on: Boolean) {
        if (on && moreRow.childCount == 0) {
            moreRow.addView(ctx.label("Couldn't load more publications.", 13.5f, 0xFF8A94AD.toInt()),
                LinearLayout.LayoutParams(0, -2, 1f))
            moreRow.addView(uiTertiary(ctx, "Retry") {
                retryAt = 0L; showMoreFailed(false); loadMore(false)
            })
        }
        setVis(moreRow, on)
    }
    // A player's publications page by number instead of by cursor.
    private var authorPage = 1
    // While the start trace is not among the loaded rows, further pages are
    // fetched, up to JUMP_MAX_PAGES.
    private var jumpPending = startTraceId != null
    /**
     * jumpRuns counts the pages fetched only to find startTraceId.
     */
    private var jumpRuns = 0
    /**
     * Caps those pages at five beyond the ones that load anyway.
     */
    private val JUMP_MAX_PAGES = 5
    /**
     * Not reset by refreshNow, so the comments open at most once per screen.
     */
    private var commentsOpened = false
    /**
     * The flat list of loaded rows. FeedAdapter splits it into list items of feedCols cards.
     */
    private val rows = ArrayList<JSONObject>()
    /**
     * Created in view(). onHide and onLayoutChanged check that it is initialised first.
     */
    private lateinit var list: ListView
    private val adapter = FeedAdapter()
    private lateinit var pull: PullRefresh
    // Footer row that only appears when loading more failed, with a retry.
    private val moreRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
        visibility = View.GONE
    }
    /**
     * The footer view stays in the list all the time, and only moreRow inside it switches between
     * shown and gone.
     */
    private val moreFooter = FrameLayout(ctx).apply { addView(moreRow, FrameLayout.LayoutParams(-1, -2)) }
    /**
     * The background for the initial of a brand or club author: a homeWell with a cyan-tinted
     * layer on top. Player authors get userRing.
     */
    private val brandRing = LayerDrawable(arrayOf<Drawable>(
        homeWell(ctx, 12),
        flat(dpf(ctx, 12), 0, T.alpha(0xFF22D3EE.toInt(), 0.35)),
    ))
    private val userRing = homeWell(ctx, 22)
    // Cached dot states: painting the carousel dots must not allocate.
    private val dotOn = flat(dpf(ctx, 3), 0xFF9B6BFF.toInt(), 0, 0)
    private val dotOff = flat(dpf(ctx, 3), T.alpha(-1, 0.22), 0, 0)
    /**
     * The platform touch slop, in pixels. It tells a still tap on a carousel from a drag.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    /**
     * One shared badge, created on the first video slide and set as the foreground of every video
     * slide.
     */
    private val playBadge by lazy { PlayBadge(dp(ctx, 64).toFloat()) }

    override fun onShow() {
        // A load older than ninety seconds is fetched again.
        val stale = System.currentTimeMillis() - loadedAt > 90_000
        // The first show always loads. Later shows reload only after ninety seconds without an
        // answer.
        if (!started || stale) refreshNow()
    }

    /**
     * Returns the pull-to-refresh list. Everything above the cards is a list header, and the retry
     * row is a list footer.
     */
    override fun view(): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        // The header scrolls away with the list.
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), 0, dp(ctx, 16), dp(ctx, 16))
        }
        // The main feed gets the hero header and the Feed/Publications tabs. A nested screen gets
        // a title and the whose line.
        if (!nested) {
            header.addView(dsHeroHeader(ctx, "Traces", "Publications from you and the players you follow.", TRACES_HERO_ART),
                LinearLayout.LayoutParams(-1, -2))
            header.addView(tracesTabs(ctx, nav, "traces"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
        } else {
            val intro = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 2), dp(ctx, 6), 0, 0)
            }
            intro.addView(ctx.label(if (singleTraceId != null) "Publication" else "Publications", 28f, 0xFFF2F5F9.toInt(), true)
                .apply { uiFitOneLine(this, 19f) })
            intro.addView(whose.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
            header.addView(intro, LinearLayout.LayoutParams(-1, -2))
        }
        header.addView(status.free())
        emptyArt.visibility = View.GONE
        header.addView(emptyArt.free(), LinearLayout.LayoutParams(-1, -2)
            .apply { topMargin = dp(ctx, 16) })
        problem.visibility = View.GONE
        header.addView(problem.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })

        list = ListView(ctx).apply {
            dividerHeight = 0
            divider = null
            cacheColorHint = 0
            isVerticalScrollBarEnabled = false
            setPadding(0, 0, 0, dp(ctx, 16))
            clipToPadding = false
            // A header that cannot be selected. It adds one to headerViewsCount, which the jump
            // position and ListScrollListener take into account.
            addHeaderView(header, null, false)
            addFooterView(moreFooter, null, false)
            adapter = this@FeedScreen.adapter
            // Fetch the next page as the end of the list comes near.
            setOnScrollListener(ListScrollListener(this, this@FeedScreen))
        }
        // A pull gesture runs refreshNow, and every page answer calls pull.done().
        pull = PullRefresh(ctx, list)
        pull.setOnRefresh { refreshNow() }
        root.addView(pull, LinearLayout.LayoutParams(-1, 0, 1f))
        return root.also { Perf.tagScreen(it, "Feed") }
    }

    /**
     * Starts over: paging, dedupe and failure state are cleared before the first page is
     * requested.
     */
    private fun refreshNow() {
        started = true
        // Any answer still in flight carries the old number and is dropped when it arrives.
        feedGen++
        loading = false
        exhausted = false; emptyRuns = 0
        // seenIds is cleared with rows, so rows that arrive again after a refresh are shown again.
        cursor = null; authorPage = 1; rows.clear(); seenIds.clear()
        moreFailures = 0; retryAt = 0L
        // Empties the list on screen before the first page arrives.
        adapter.notifyDataSetChanged()
        status.visibility = View.VISIBLE; status.text = "Loading…"
        showEmptyArt(false); showProblem(false); showMoreFailed(false)
        // Once the block list is loaded, rows from blocked authors are pruned.
        val gen = feedGen
        // The prune runs only if no other refresh has started while the block list loaded.
        TraceBlocks.ensure(ctx) { if (gen == feedGen) pruneBlocked() }
        // Passes false so that even a pending retry wait cannot hold back the first page.
        loadMore(false)
    }

    /**
     * Drops rows by blocked authors from what is already shown. It runs after the block list loads
     * and after a block from the menu.
     */
    private fun pruneBlocked() {
        val blocked = TraceBlocks.snapshot()
        if (blocked.isEmpty()) return
        // removeAll reports whether anything was removed. Only then is the list redrawn and the
        // empty state checked.
        if (rows.removeAll { fromBlocked(it, blocked) }) {
            adapter.notifyDataSetChanged()
            if (rows.isEmpty()) {
                status.visibility = View.VISIBLE; status.text = emptyLine(); showEmptyArt(true)
            }
        }
    }

    /** Checks both the row's author and, for a repost, the original's author. */
    private fun fromBlocked(row: JSONObject, blocked: Set<String>): Boolean {
        val trace = row.optJSONObject("repostOf")?.optJSONObject("trace")
        return traceRowFromBlocked(str(row, "userId"), row.optJSONObject("author")?.let { str(it, "kind") },
            trace?.let { str(it, "userId") },
            trace?.optJSONObject("author")?.let { str(it, "kind") },
            blocked)
    }

    /**
     * The status text when nothing is shown. An author filter falls through to the general feed
     * line.
     */
    private fun emptyLine() = when {
        singleTraceId != null -> "This publication is no longer available."
        brandId != null -> "This brand has not published anything yet."
        clubId != null -> "This club has not published anything yet."
        else -> "Nothing here yet. Follow a player or a club."
    }

    /** Loads the next page; [auto] loads wait out the back-off after a failure. */
    internal fun loadMore(auto: Boolean = true) {
        // Returns quietly while a request runs or after the last page. In both cases nothing is
        // queued.
        if (loading || exhausted) return
        // Only automatic loads wait for retryAt. Explicit calls pass false and go ahead.
        if (auto && System.currentTimeMillis() < retryAt) return
        loading = true
        // The cursor is read before the request, because the answer replaces this.cursor.
        val cursor = this.cursor
        // Keeps this request's generation for the check when the answer arrives.
        val gen = feedGen
        val onPage: (Api.Res) -> Unit = page@{ r ->
            if (gen != feedGen) return@page
            // Cleared only for answers of the current generation. refreshNow has already cleared
            // it for stale ones.
            loading = false
            loadedAt = System.currentTimeMillis()
            // An answer can arrive before view() has built the pull view.
            if (::pull.isInitialized) pull.done()
            val json = (r as? Api.Res.Ok)?.json
            // On failure, cursor and authorPage stay the same, so the retry asks for the same page
            // again. A first page that fails shows the problem panel, and for a single trace a 404
            // shows the no-longer-available panel. A later page that fails counts a failure, sets
            // a back-off time from feedRetryDelayMs and shows the retry footer.
            if (json == null) {
                if (rows.isEmpty()) {
                    showProblem(true, singleTraceId != null && (r as? Api.Res.Err)?.code == 404)
                } else {
                    moreFailures++
                    retryAt = System.currentTimeMillis() + feedRetryDelayMs(moreFailures)
                    showMoreFailed(true)
                }
                showEmptyArt(false)
                return@page
            }
            showProblem(false)
            moreFailures = 0
            retryAt = 0L
            showMoreFailed(false)
            // A single trace answers with the trace object itself, so it is wrapped as a one-item
            // page.
            val items = if (singleTraceId != null) JSONArray().put(json) else json.optJSONArray("items")
            val blocked = TraceBlocks.snapshot()
            var added = 0
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val id = str(item, "id")
                    // seenIds.add runs first and returns false for an id already shown, so repeats
                    // are dropped. An id is recorded even when the row then fails the activity or
                    // blocked check. Rows without an id are never deduplicated. A single-trace
                    // screen skips the blocked check.
                    if ((id == null || seenIds.add(id))
                        && !isAutomaticActivityRow(str(item, "eventType"), str(item, "traceOrigin"))
                        && (singleTraceId != null || !fromBlocked(item, blocked))) {
                        rows.add(item)
                        added++
                    }
                }
            }
            // Nested screens name the author of the first row. Without any author name the whose
            // line stays as it was.
            if (nested && rows.isNotEmpty()) {
                val author = rows[0].optJSONObject("author")
                val by = author?.let { str(it, "displayName") }
                    ?: author?.let { str(it, "name") }
                    ?: str(rows[0], "displayName")
                    ?: str(rows[0], "username")
                if (!by.isNullOrBlank()) setText(whose, "By $by")
            }
            // The feed, brand and club lists page by nextCursor. The author list pages by
            // hasNextPage and bumps authorPage first, so after page 1 the next request asks for
            // page 2. A single trace has no next page.
            val next = if (singleTraceId == null) {
                if (authorId == null) str(json, "nextCursor")
                else if (json.optBoolean("hasNextPage", false)) "page-" + ++authorPage
                else null
            } else null
            this.cursor = next
            // No next page means the list is complete. Scrolling will not ask again until a
            // refresh.
            if (next == null) exhausted = true
            status.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            if (rows.isEmpty()) status.text = emptyLine()
            showEmptyArt(rows.isEmpty())
            // Redraws only when rows grew, or when the list is empty so that a cleared list shows
            // as empty.
            if (added > 0 || rows.isEmpty()) adapter.notifyDataSetChanged()
            // A page that added nothing but has a next cursor is followed at once. Empty pages 1,
            // 2 and 3 each fetch again, and a fourth empty page in a row ends paging.
            if (added == 0 && next != null) {
                if (emptyRuns < 3) {
                    emptyRuns++
                    loadMore(false)
                } else {
                    exhausted = true
                }
            } else {
                emptyRuns = 0
            }
            // Jumping waits until startTraceId appears in rows and is attempted once.
            if (jumpPending && startTraceId != null) {
                val at = rows.indexOfFirst { str(it, "id") == startTraceId }
                if (at >= 0) {
                    jumpPending = false
                    // Converts the row index to a list position. At index 5 with two columns it is
                    // item 2, plus one header, so position 3. The call is posted so it runs after
                    // the adapter change is laid out.
                    list.post { list.setSelection(at / feedCols() + list.headerViewsCount) }
                } else if (!exhausted) {
                    // Keeps paging only while the last page added rows, up to JUMP_MAX_PAGES extra
                    // pages, and then gives up.
                    if (jumpRuns < JUMP_MAX_PAGES) {
                        if (added > 0) {
                            jumpRuns++
                            loadMore(false)
                        }
                    } else {
                        jumpPending = false
                    }
                } else {
                    jumpPending = false
                }
            }
            // Opens the comments of the first row once, without a holder, so the count change is
            // stored only on the row.
            if (openCommentsOnLoad && !commentsOpened && rows.isNotEmpty()) {
                commentsOpened = true
                openComments(null, rows[0])
            }
        }
        when {
            // Every paged source is asked for 12 rows a page, except the author list, which pages
            // by number.
            singleTraceId != null -> Api.trace(ctx, singleTraceId, onPage)
            brandId != null -> Api.orgPublications(ctx, brandId, cursor, 12, onPage)
            clubId != null -> Api.clubPublications(ctx, clubId, cursor, 12, onPage)
            authorId != null -> Api.userTraces(ctx, authorId, authorPage) { onPage(it) }
            else -> Api.feed(ctx, 12, cursor, onPage)
        }
    }

    /**
     * Stops pending carousel snaps and hands the image views of the attached rows to
     * Images.forget.
     */
    override fun onHide() {
        if (!::list.isInitialized) return
        for (i in 0 until list.childCount) {
            for (h in holdersOf(list.getChildAt(i))) {
                h.pager.removeCallbacks(h.snapper)
                Images.forget(h.shot)
                Images.forget(h.avatar)
                for (k in 0 until h.strip.childCount) {
                    (h.strip.getChildAt(k) as? ImageView)?.let { Images.forget(it) }
                }
            }
        }
    }

    /** One column on phones; two or three on a tablet, by orientation. */
    private fun feedCols(): Int = if (!isTablet(ctx)) 1 else if (isLandscape(ctx)) 3 else 2

    /** The holders of a single row or of a grid row's cards. */
    private fun holdersOf(v: View): List<Holder> {
        val tag = v.tag
        if (tag is Holder) return listOf(tag)
        if (tag is GridRow) return tag.cards.mapNotNull { it.tag as? Holder }
        return emptyList()
    }

    /**
     * Frame height as a fraction of width when there is no poster ratio. For example, 1.25 on an
     * 800 px cell gives a 1000 px frame.
     */
    private val frameRatio = 1.25f

    /** A grid row: the same card, [cols] side by side. */
    private fun buildGridRow(cols: Int): View {
        // The wrap and each card get half of the 16 dp gutter. Outer edges end up 16 dp in and
        // neighbouring cards 16 dp apart.
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(ctx, 16) / 2, 0, dp(ctx, 16) / 2, 0)
        }
        val rowCards = ArrayList<View>(cols)
        for (i in 0 until cols) {
            val card = buildRow().apply {
                setPadding(dp(ctx, 16) / 2, 0, dp(ctx, 16) / 2, dp(ctx, 12))
            }
            wrap.addView(card, LinearLayout.LayoutParams(0, -2, 1f))
            rowCards += card
        }
        // FeedAdapter reuses a grid row only when the number of cards in this tag matches the
        // current column count.
        wrap.tag = GridRow(rowCards)
        return wrap
    }

    private class GridRow(val cards: List<View>)

    // The views of one publication card and the state of its carousel.
    class Holder(
        val card: LinearLayout,
        var rowId: String? = null,
        var media: List<JSONObject> = emptyList(),
        var rowData: JSONObject? = null,
        var page: Int = 0, var snapper: Runnable = Runnable {},
        var downX: Float = 0f, var downY: Float = 0f, var sideways: Boolean = false,
        var mediaCache: List<JSONObject>? = null, var stripRowId: String? = null,
        val avatar: ImageView, val initial: TextView,
        val name: TextView, val meta: TextView, val more: FrameLayout,
        val shotWrap: LinearLayout, val cardHost: FrameLayout, var cardRowId: String? = null,
        val pager: HorizontalScrollView, val strip: LinearLayout, val shot: ImageView,
        val noShot: TextView, val counter: TextView, val dots: LinearLayout,
        val like: FrameLayout, val comment: FrameLayout, val repost: FrameLayout,
        val likes: TextView, val caption: TextView, val comments: TextView,
        val when_: TextView,
    )

    /** Rebinds every visible row, since the column count may have changed. */
    override fun onLayoutChanged(visible: Boolean) {
        if (::list.isInitialized) adapter.notifyDataSetChanged()
    }

    /** Loads one carousel slide; a video shows its poster under a play badge. */
    internal fun loadSlide(v: ImageView, m: JSONObject, width: Int) {
        val video = str(m, "kind") == "video"
        Images.into(v, str(m, if (video) "posterUrl" else "url"), width)
        v.foreground = if (video) playBadge else null
    }

    /**
     * Builds one card and returns its outer wrapper, whose tag is the Holder. Click handlers are
     * empty here, and bind sets the real ones.
     */
    private fun buildRow(): View {
        val card = LinearLayout(this.ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = this@FeedScreen.ctx.dsGlass(16)
            setPadding(dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 12))
        }
        val header = row(this.ctx, 0, dp(this@FeedScreen.ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL }

        // The initial sits under the avatar and shows until an image loads.
        val avatarWrap = FrameLayout(this.ctx).apply {
            // Starts with the player shape. bind switches the clip's brand flag for organizations
            // and clubs.
            outlineProvider = AvatarClip(false)
            clipToOutline = true
        }
        val initial = TextView(this.ctx).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFFF2F5F9.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Fonts.strong
        }
        val avatar = ImageView(this.ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The initial is added first, so the avatar image draws over it once loaded.
        avatarWrap.addView(initial, FrameLayout.LayoutParams(dp(this@FeedScreen.ctx, 44), dp(this@FeedScreen.ctx, 44)))
        avatarWrap.addView(avatar, FrameLayout.LayoutParams(dp(this@FeedScreen.ctx, 44), dp(this@FeedScreen.ctx, 44)))
        header.addView(avatarWrap, LinearLayout.LayoutParams(dp(this@FeedScreen.ctx, 44), dp(this@FeedScreen.ctx, 44)))

        val byline = LinearLayout(this.ctx).apply { orientation = LinearLayout.VERTICAL }
        val name = this.ctx.label("", 15f, 0xFFF2F5F9.toInt(), true).apply { uiFitOneLine(this, 13.5f) }
        val meta = this.ctx.label("", 12f, 0xFF8A94AD.toInt()).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(this@FeedScreen.ctx, 3), 0, 0)
        }
        byline.addView(name, LinearLayout.LayoutParams(-1, -2))
        byline.addView(meta)
        header.addView(byline, LinearLayout.LayoutParams(0, -2, 1f))

        // Negative margins pull the menu icon onto the card's edge.
        val more = iconTap(this.ctx, R.drawable.ic_more, 0x99FFFFFF.toInt(), 48, 18) {}
        // Negative margins pull the 48 dp touch target outward without shrinking it.
        more.layoutParams = LinearLayout.LayoutParams(dp(this@FeedScreen.ctx, 48), dp(this@FeedScreen.ctx, 48)).apply {
            topMargin = -dp(this@FeedScreen.ctx, 2); bottomMargin = -dp(this@FeedScreen.ctx, 2); rightMargin = -dp(this@FeedScreen.ctx, 14)
        }
        header.addView(more)
        card.addView(header, LinearLayout.LayoutParams(-1, -2))

        // The media frame, clipped to its background's outline.
        val shotWrap = LinearLayout(this.ctx).apply {
            background = homeWell(this@FeedScreen.ctx, 12)
            gravity = Gravity.CENTER
            clipToOutline = true
            // The clip follows the background's own outline, so the media corners match the
            // homeWell shape.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    v.background?.getOutline(o)
                }
            }
        }
        val shot = ImageView(this.ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val noShot = TextView(this.ctx).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFF8A94AD.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            setPadding(dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 12), dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 12))
        }
        // The carousel: a horizontal strip of slides inside a scroll view.
        val strip = LinearLayout(this.ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Fills the viewport, and bindCarousel gives each slide the cell width so one slide fills
        // the frame.
        val pager = HorizontalScrollView(this.ctx).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            addView(strip, LinearLayout.LayoutParams(-2, -1))
        }
        // The pager, the single poster and the no-media note are stacked, and bindMedia shows one
        // of them. The slide counter sits top-right above them.
        val stage = FrameLayout(this.ctx).apply {
            addView(pager, FrameLayout.LayoutParams(-1, -1))
            addView(shot, FrameLayout.LayoutParams(-1, -1))
            addView(noShot, FrameLayout.LayoutParams(-1, -1))
        }
        val counter = TextView(this.ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            typeface = Fonts.strong
            background = flat(dpf(this@FeedScreen.ctx, 11), 0x8C000000.toInt(), 0, 0)
            setPadding(dp(this@FeedScreen.ctx, 9), dp(this@FeedScreen.ctx, 4), dp(this@FeedScreen.ctx, 9), dp(this@FeedScreen.ctx, 4))
        }
        stage.addView(counter, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.TOP or Gravity.END; topMargin = dp(this@FeedScreen.ctx, 11); rightMargin = dp(this@FeedScreen.ctx, 11)
        })
        shotWrap.addView(stage, LinearLayout.LayoutParams(-1, -1))
        // 200 dp is only a starting height. bindMedia sets the real one from the cell width.
        card.addView(shotWrap, LinearLayout.LayoutParams(-1, dp(this@FeedScreen.ctx, 200)).apply { topMargin = dp(this@FeedScreen.ctx, 12) })
        // Holds the trace editor's card when a publication has one.
        val cardHost = FrameLayout(this.ctx)
        card.addView(cardHost, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@FeedScreen.ctx, 12) })
        val dots = LinearLayout(this.ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(this@FeedScreen.ctx, 10), 0, 0)
        }
        card.addView(dots, LinearLayout.LayoutParams(-1, -2))

        // Like, comment and repost below the media.
        val actions = row(this.ctx, 0, 0).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(this@FeedScreen.ctx, 6), 0, 0) }
        val like = iconTap(this.ctx, R.drawable.ic_heart_line, 0xFFF2F5F9.toInt(), 48, 21) {}
        like.layoutParams = LinearLayout.LayoutParams(dp(this@FeedScreen.ctx, 48), dp(this@FeedScreen.ctx, 48))
        actions.addView(like)
        val comment = iconTap(this.ctx, R.drawable.ic_comment, 0xFFF2F5F9.toInt(), 48, 20) {}
        comment.layoutParams = LinearLayout.LayoutParams(dp(this@FeedScreen.ctx, 48), dp(this@FeedScreen.ctx, 48))
        actions.addView(comment)
        val repost = iconTap(this.ctx, R.drawable.ic_publish, 0xFFF2F5F9.toInt(), 48, 21) {}
        repost.layoutParams = LinearLayout.LayoutParams(dp(this@FeedScreen.ctx, 48), dp(this@FeedScreen.ctx, 48))
        actions.addView(repost)
        // A negative margin lines the first icon's glyph up with the card's text.
        card.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = -dp(this@FeedScreen.ctx, 13) })

        val likes = this.ctx.label("", 13.5f, 0xFFF2F5F9.toInt(), true).apply { setPadding(0, dp(this@FeedScreen.ctx, 2), 0, 0) }
        val captionLine = this.ctx.label("", 14f, 0xFFF2F5F9.toInt()).apply { setPadding(0, dp(this@FeedScreen.ctx, 6), 0, 0); setLineSpacing(dpf(this@FeedScreen.ctx, 2), 1.0f) }
        // The comments opener reads as a control.
        val comments = this.ctx.label("", 13.5f, 0xFF22D3EE.toInt()).apply {
            setPadding(0, dp(this@FeedScreen.ctx, 8), dp(this@FeedScreen.ctx, 8), dp(this@FeedScreen.ctx, 8))
            background = rectRipple(this@FeedScreen.ctx, dpf(this@FeedScreen.ctx, 8), null)
            isClickable = true
        }
        val whenView = caption(this.ctx, "", 0xFF8A94AD.toInt(), 10.5f).apply {
            setPadding(0, dp(this@FeedScreen.ctx, 2), 0, dp(this@FeedScreen.ctx, 4))
        }
        card.addView(likes); card.addView(captionLine); card.addView(comments); card.addView(whenView)

        val outer = LinearLayout(this.ctx).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(this@FeedScreen.ctx, 16), 0, dp(this@FeedScreen.ctx, 16), dp(this@FeedScreen.ctx, 10)) }
        outer.addView(card, LinearLayout.LayoutParams(-1, -2))
        // Every view bind touches is kept in the Holder, so rebinding does no view lookups.
        outer.tag = Holder(card, null, snapper = Runnable {}, avatar = avatar, initial = initial,
            name = name, meta = meta, more = more, shotWrap = shotWrap, cardHost = cardHost, pager = pager, strip = strip,
            shot = shot, noShot = noShot, counter = counter, dots = dots, like = like, comment = comment, repost = repost,
            likes = likes, caption = captionLine, comments = comments, when_ = whenView)
        return outer
    }

    /**
     * Rebinds a recycled Holder from one row. State that must survive recycling is read from the
     * row's JSON, not from the views.
     */
    private fun bind(h: Holder, row: JSONObject, viewWidth: Int) {
        // A recycled holder drops the media list of the row it showed before.
        if (h.rowId != str(row, "id")) h.mediaCache = null
        // rowData gives the snap runnable the row, so it can store the carousel page there.
        h.rowId = str(row, "id")
        h.rowData = row

        val author = row.optJSONObject("author")
        // Organizations and clubs count as brands for the avatar shape and the ring behind the
        // initial.
        val brand = author?.let { str(it, "kind") } == "organization" || author?.let { str(it, "kind") } == "club"
        val displayName = author?.let { str(it, "displayName") } ?: author?.let { str(it, "name") }
            ?: str(row, "displayName") ?: str(row, "username") ?: "Player"
        h.name.text = displayName
        // The initial is the first character of the trimmed name, upper-cased.
        h.initial.text = displayName.trim().take(1).uppercase()
        h.initial.background = if (brand) brandRing else userRing
        // The avatar's wrap clips to a different shape for brands and clubs.
        (h.avatar.parent as? View)?.let { wrap ->
            (wrap.outlineProvider as? AvatarClip)?.let { clip ->
                if (clip.brand != brand) { clip.brand = brand; wrap.invalidateOutline() }
            }
        }
        // Players supply avatarUrl. Brands may supply only logoUrl.
        val avatarUrl = author?.let { str(it, "avatarUrl") } ?: author?.let { str(it, "logoUrl") }
        // The initial shows by default, and the two callbacks passed to Images.into show it again
        // or hide it.
        setVis(h.initial, true)
        Images.into(h.avatar, avatarUrl, dp(this.ctx, 44),
            { setVis(h.initial, true) },
            { setVis(h.initial, false) })

        // The meta and time texts are derived once per row object and then read back from the row.
        h.meta.text = cached(row, "_meta") { metaLine(row) }
        setVis(h.meta, h.meta.text.isNotEmpty())
        h.when_.text = cached(row, "_when") { fmtWhen(str(row, "createdAt")) }

        paintLike(h, row.optBoolean("isLikedByMe", false), row.optInt("likesCount", 0))
        h.like.setOnClickListener { toggleLike(h, row) }
        val reposted = row.optBoolean("_reposted", false)
        val repostOf = row.optJSONObject("repostOf")
        val inner = repostOf?.optJSONObject("trace")
        // Decides what, if anything, this row can be reposted as. It takes the row, any reposted
        // trace and their authors, plus the signed-in user and the acting brand. The brand kind is
        // passed only when a brand id is set.
        val target = repostTarget(
            str(row, "id"), str(row, "userId"), row.optJSONObject("author")?.let { str(it, "kind") },
            repostOf?.let { str(it, "kind") }, inner?.let { str(it, "id") }, inner?.let { str(it, "userId") },
            inner?.optJSONObject("author")?.let { str(it, "kind") },
            Config.userId(ctx), ctxIdOf(row.optJSONObject("author")),
            ctxIdOf(inner?.optJSONObject("author")),
            if (Config.brandId(ctx) != null) Config.brandKind(ctx) else null, Config.brandId(ctx))
        // The repost button hides when there is neither a repost nor a share action.
        val shareOpen = shareSheetFor(row, target, reposted)
        setVis(h.repost, shareOpen != null)
        h.repost.alpha = 1f
        h.repost.isEnabled = shareOpen != null
        h.repost.setOnClickListener { shareOpen?.invoke() }

        val caption = str(row, "traceEditorCaption")
        setVis(h.caption, !caption.isNullOrBlank())
        if (!caption.isNullOrBlank()) setText(h.caption, caption)

        // The overflow menu's entries depend on who is signed in, who wrote the row, whether it is
        // a repost and whether its caption is editable. The button hides when the menu is empty.
        val menu = traceMenuFor(Config.userId(ctx), str(row, "userId"),
            author?.let { str(it, "kind") }, ctxIdOf(author),
            row.optJSONObject("repostOf") != null, captionEditableTrace(str(row, "traceOrigin"), str(row, "eventType")),
            if (Config.brandId(ctx) != null) Config.brandKind(ctx) else null, Config.brandId(ctx))
        setVis(h.more, menu.any)
        h.more.setOnClickListener { if (menu.any) openMenu(h, row, menu, displayName) }

        // Tapping the avatar or the name opens the author's page.
        val openAuthor = View.OnClickListener { openAuthorOf(row, displayName) }
        (h.avatar.parent as? View)?.setOnClickListener(openAuthor)
        (h.name.parent as? View)?.setOnClickListener(openAuthor)

        // The comments line always shows, and with no comments it invites the first one.
        val commentCount = row.optInt("commentsCount", 0)
        setVis(h.comments, true)
        setText(h.comments, when (commentCount) {
            0 -> "Add a comment"
            1 -> "View 1 comment"
            else -> "View all $commentCount comments"
        })
        h.comments.setOnClickListener { openComments(h, row) }
        h.comment.setOnClickListener { openComments(h, row) }
        bindMedia(h, row, viewWidth)
    }

    /**
     * Picks one of five looks for the media area: the editor's card, a short removed-original
     * note, the carousel, a single poster, or a "see it on the site" note. Each branch hides or
     * resets what the others show, so a recycled holder keeps nothing from before.
     */
    private fun bindMedia(h: Holder, row: JSONObject, viewWidth: Int) {
        val listWidth = if (viewWidth > 0) viewWidth else ctx.resources.displayMetrics.widthPixels
        // Division binds first, so this is width minus 48 dp minus 16 dp over the columns. At
        // density 3 with one column, 1080 − 144 − 48 gives 888 px. A grid card already receives
        // its column's share as viewWidth.
        val cellWidth = listWidth - dp(ctx, 48) - dp(ctx, 16) / feedCols()
        // A hydrated repost shows the original trace's media.
        val repostOf = row.optJSONObject("repostOf")
        val repostKind = repostOf?.let { str(it, "kind") }
        val nothingToShow = repostKind == "tombstone"
        // A hydrated repost shows the original trace's media. Any other row, a tombstone included,
        // uses its own fields.
        val media = (if (repostKind == "hydrated") repostOf?.optJSONObject("trace") else null) ?: row
        // The frame takes the poster's aspect ratio, or frameRatio without one.
        val posterRatio = (media.opt("posterAspectRatio") as? Number)?.toDouble() ?: 0.0
        // Ratios of 0.05 or less, or a missing one, use frameRatio. On an 888 px cell a ratio of
        // 1.5 gives 592 px, and no ratio gives 1110 px.
        val height = (cellWidth * if (posterRatio > 0.05) (1.0 / posterRatio).toFloat() else frameRatio).toInt()
        h.shotWrap.layoutParams?.let {
            if (it.height != height) { it.height = height; h.shotWrap.layoutParams = it }
        }
        // Cleared by bind when the holder moves to another row. Rebinding the same row skips
        // re-sorting its media.
        val media0 = h.mediaCache ?: orderedMedia(media.optJSONArray("media")).also { h.mediaCache = it }
        val poster = str(media, "posterUrl")
        // Without uploaded media, the trace editor's own card is shown instead.
        val custom = if (media0.isEmpty()) media.optJSONObject("traceEditorPayload")
            ?.let { traceCardFrom(JsonObjView(it)) }
        else null
        // The editor card appears only when there are no uploaded media. It replaces the frame,
        // which is hidden.
        if (custom != null) {
            val rowId = str(media, "id") ?: str(row, "id")
            // The card view is rebuilt only for a different row or an empty host.
            if (h.cardRowId != rowId || h.cardHost.childCount == 0) {
                h.cardHost.removeAllViews()
                h.cardHost.addView(ctx.traceCardView(custom, rowId))
                h.cardRowId = rowId
            }
            setVis(h.cardHost, true)
            clearStrip(h)
            setVis(h.pager, false)
            Images.into(h.shot, null, cellWidth)
            setVis(h.shot, false)
            setVis(h.counter, false)
            paintDots(h, 0)
            setVis(h.noShot, false)
            setVis(h.shotWrap, false)
            return
        }
        setVis(h.cardHost, false)
        val gone = if (nothingToShow) "This publication is no longer available" else "Open on the site to see this one"
        // Nothing to show: a removed original gets a 52 dp frame with a note, and anything else
        // hides the frame.
        if (media0.isEmpty() && poster.isNullOrBlank()) {
            clearStrip(h)
            setVis(h.pager, false)
            Images.into(h.shot, null, cellWidth)
            setVis(h.counter, false)
            paintDots(h, 0)
            setVis(h.shot, false)
            if (nothingToShow) {
                // A removed original gets a short frame that says so.
                val deadHeight = dp(ctx, 52)
                h.shotWrap.layoutParams?.let { if (it.height != deadHeight) { it.height = deadHeight; h.shotWrap.layoutParams = it } }
                setVis(h.shotWrap, true)
                setVis(h.noShot, true)
                setText(h.noShot, gone)
            } else {
                setVis(h.shotWrap, false)
                setVis(h.noShot, false)
            }
            return
        }
        setVis(h.shotWrap, true)

        // Uploaded media take priority over a poster.
        if (media0.isNotEmpty()) {
            setVis(h.noShot, false)
            setVis(h.shot, false)
            Images.into(h.shot, null, cellWidth)
            setVis(h.pager, true)
            bindCarousel(h, row, media0, cellWidth, height)
            return
        }
        // The note text is set but hidden, and the callback given to Images.into reveals it.
        if (!poster.isNullOrBlank()) {
            clearStrip(h)
            setVis(h.pager, false)
            setVis(h.noShot, false)
            setVis(h.shot, true)
            setText(h.noShot, gone)
            Images.into(h.shot, poster, cellWidth, { setVis(h.noShot, true) })
            setVis(h.counter, false)
            paintDots(h, 0)
        } else {
            clearStrip(h)
            setVis(h.pager, false)
            Images.into(h.shot, null, cellWidth)
            setVis(h.shot, false)
            setVis(h.noShot, true)
            setText(h.noShot, gone)
            setVis(h.counter, false)
            paintDots(h, 0)
        }
    }

    /**
     * Binds the media strip. Only the current slide and the next one are
     * loaded; the others drop their bitmaps. A tap on a video slide opens
     * the player, and lifting the finger snaps to the nearest slide.
     */
    private fun bindCarousel(h: Holder, row: JSONObject, media: List<JSONObject>, width: Int, height: Int) {
        // Cancels a snap pending from the row this holder showed before.
        h.pager.removeCallbacks(h.snapper)
        h.media = media
        // Rebinding the same row keeps the bitmaps of slides 0 and 1 as well as the current pair.
        val sameRow = h.stripRowId == str(row, "id")
        h.stripRowId = str(row, "id")
        // The page stored on the row by the snap runnable, clamped to the slides. A stored 4 with
        // three slides gives 2.
        val start = row.optInt("_page", 0).coerceIn(0, (media.size - 1).coerceAtLeast(0))
        h.page = start

        // The strip only grows. Children beyond the media count are cleared and hidden, not
        // removed.
        while (h.strip.childCount < media.size) {
            h.strip.addView(ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                LinearLayout.LayoutParams(width, -1))
        }
        for (i in 0 until h.strip.childCount) {
            val v = h.strip.getChildAt(i) as ImageView
            if (i >= media.size) {
                Images.forget(v); v.setImageBitmap(null); setVis(v, false); continue
            }
            setVis(v, true)
            v.layoutParams.let { if (it.width != width) { it.width = width; v.layoutParams = it } }
            // Every slide outside the current one and its next neighbour drops its bitmap, except
            // slides 0 and 1 when the row is the same.
            if (i != start && i != start + 1 && !(sameRow && i <= 1)) {
                Images.forget(v); v.setImageBitmap(null)
            }
        }
        // Only the current slide and the next one are loaded.
        for (i in intArrayOf(start, start + 1)) {
            if (i in media.indices) loadSlide(h.strip.getChildAt(i) as ImageView, media[i], width)
        }
        // The scroll step equals the slide width, so page 2 on 900 px slides starts at 1800 px.
        h.pager.scrollTo(start * width, 0)
        setVis(h.counter, media.size > 1)
        // The counter is 1-based, for example "2/5".
        if (media.size > 1) setText(h.counter, "${start + 1}/${media.size}")
        // paintDots marks the first dot, so the start dot is marked again after it.
        paintDots(h, media.size)
        markDot(h, start)

        // Returns false so the scroll view still handles the scrolling itself. The listener only
        // watches the gesture.
        h.pager.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { h.downX = ev.x; h.downY = ev.y; h.sideways = false }
                MotionEvent.ACTION_MOVE -> if (!h.sideways) {
                    val dx = Math.abs(ev.x - h.downX); val dy = Math.abs(ev.y - h.downY)
                    // A sideways drag keeps the list from taking over the gesture.
                    if (dx > slop && dx > dy) {
                        h.sideways = true
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A still tap on a video slide opens the player.
                    if (ev.actionMasked == MotionEvent.ACTION_UP && !h.sideways
                            && Math.abs(ev.x - h.downX) < slop && Math.abs(ev.y - h.downY) < slop
                            && width > 0) {
                        // The slide under the frame's centre. At 900 px slides with scrollX 1300,
                        // (1300 + 450) / 900 gives slide 1.
                        val scrolled = h.pager.scrollX + width / 2
                        val at = (scrolled / width).coerceIn(0, (h.media.size - 1).coerceAtLeast(0))
                        val m = h.media.getOrNull(at)
                        if (m != null && str(m, "kind") == "video")
                            openTraceVideo(ctx, str(m, "url"))
                    }
                    // Hands touch interception back to the list, whether the gesture ends in a
                    // lift or a cancel.
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    h.sideways = false
                    snapWhenStill(h, width)
                }
            }
            false
        }
    }

    /** Snaps the carousel to the nearest slide shortly after the finger lifts. */
    private fun snapWhenStill(h: Holder, width: Int) {
        // Only one snap is pending per holder. It checks every 60ms and snaps once the pager
        // stands still; the page is stored on the row, so rebinding after recycling returns to it.
        h.pager.removeCallbacks(h.snapper)
        h.snapper = SnapWhenStillRunnable(h, width, this)
        h.pager.postDelayed(h.snapper, 60L)
    }

    /**
     * Detaches the gesture handling and any pending snap, and blanks the slides while keeping them
     * for reuse.
     */
    private fun clearStrip(h: Holder) {
        h.media = emptyList(); h.stripRowId = null
        h.pager.setOnTouchListener(null); h.pager.removeCallbacks(h.snapper)
        for (i in 0 until h.strip.childCount) {
            val v = h.strip.getChildAt(i) as? ImageView ?: continue
            Images.forget(v); v.setImageBitmap(null); setVis(v, false)
        }
    }

    private fun orderedMedia(arr: JSONArray?): List<JSONObject> = orderedTraceMedia(arr)

    /** Shows up to ten dots when there is more than one slide. */
    private fun paintDots(h: Holder, count: Int) {
        // A single slide, or none, shows no dots and removes any left over.
        setVis(h.dots, count > 1)
        if (count <= 1) {
            if (h.dots.childCount > 0) h.dots.removeAllViews()
            return
        }
        // At most ten dots. markDot clamps to the last one, so slides past the tenth all light the
        // tenth dot.
        val shown = minOf(count, 10)
        // Dots are rebuilt only when their number changes.
        if (h.dots.childCount != shown) {
            h.dots.removeAllViews()
            for (i in 0 until shown) {
                val dot = View(ctx).apply { background = dotOff }
                h.dots.addView(dot, LinearLayout.LayoutParams(dp(ctx, 5), dp(ctx, 5)).apply {
                    if (i > 0) leftMargin = dp(ctx, 5)
                })
            }
        }
        markDot(h, 0)
    }

    /**
     * Compares by identity with the two shared drawables, so only dots whose state changes are
     * reset.
     */
    internal fun markDot(h: Holder, activeRaw: Int) {
        val active = activeRaw.coerceIn(0, maxOf(0, h.dots.childCount - 1))
        for (i in 0 until h.dots.childCount) {
            val dot = h.dots.getChildAt(i)
            val want = if (i == active) dotOn else dotOff
            if (dot.background !== want) dot.background = want
        }
    }

    /**
     * Off means GONE, so hidden parts take no space. The visibility is written only when it
     * changes.
     */
    private fun setVis(v: View, on: Boolean) {
        val target = if (on) View.VISIBLE else View.GONE
        if (v.visibility != target) v.visibility = target
    }

    /** Sets the text only when it changed. */
    internal fun setText(v: TextView, s: String?) { if (v.text?.toString() != s) v.text = s }

    /** A derived string, computed once and stored on the row under [key]. */
    private inline fun cached(row: JSONObject, key: String, make: () -> String): String {
        // The value lives on the row's JSON, so it survives recycling. Later changes to the fields
        // it came from are not picked up.
        str(row, key)?.let { return it }
        return make().also { row.put(key, it) }
    }

    /**
     * A repost names where it came from, or says its original is gone. Any other row joins the
     * readable event type with a subject line, and each part is left out when absent.
     */
    private fun metaLine(row: JSONObject): String {
        val repost = row.optJSONObject("repostOf")
        val repostKind = repost?.let { str(it, "kind") }
        if (repostKind == "hydrated") {
            val trace = repost.optJSONObject("trace")
            val traceAuthor = trace?.optJSONObject("author")
            val by = traceAuthor?.let { str(it, "displayName") }
                ?: traceAuthor?.let { str(it, "name") }
                ?: trace?.let { str(it, "displayName") }
                ?: trace?.let { str(it, "username") }
            return if (by.isNullOrBlank()) "Repost" else "Reposted from $by"
        }
        if (repostKind == "tombstone") return "Repost · no longer available"
        // A match gives "A vs B", or a single name when only one is present. A tournament gives
        // its name, and a leg gives its label.
        val subject = row.optJSONObject("subjectPreview")
        val subtitle = if (subject == null) null else when (str(subject, "kind")) {
            "match" -> listOfNotNull(str(subject, "player1Name"), str(subject, "player2Name")).takeIf { it.isNotEmpty() }?.joinToString(" vs ")
            "tournament" -> str(subject, "name")
            "leg" -> str(subject, "legLabel")
            else -> null
        }
        val type = str(row, "eventType")?.takeIf { it.isNotBlank() }?.let(::humanEnum)
        return listOfNotNull(type, subtitle).joinToString(" · ")
    }

    /**
     * The heart fills and turns pink when liked. The count line hides at zero.
     */
    private fun paintLike(h: Holder, liked: Boolean, count: Int) {
        h.like.iconImage()?.apply {
            setImageResource(if (liked) R.drawable.ic_heart else R.drawable.ic_heart_line)
            setColorFilter(if (liked) 0xFFF76B94.toInt() else 0xFFF2F5F9.toInt())
        }
        h.likes.visibility = if (count > 0) View.VISIBLE else View.GONE
        if (count > 0) h.likes.text = if (count == 1) "1 like" else "$count likes"
    }

    /**
     * The action behind the repost button, or null when there is none: a
     * repost sheet when [target] allows one, otherwise a share sheet for the
     * signed-in player's own trace card.
     */
    private fun shareSheetFor(row: JSONObject, target: String?, reposted: Boolean): (() -> Unit)? {
        // Signed out, there is no repost or share action.
        val me = Config.userId(ctx) ?: return null
        val repostOf = row.optJSONObject("repostOf")
        // A repost whose original is gone cannot be reposted or shared.
        if (repostOf?.let { str(it, "kind") } == "tombstone") return null

        // The sheet is built from the original trace for a hydrated repost, and from the row
        // otherwise.
        val inner = (if (repostOf?.let { str(it, "kind") } == "hydrated") repostOf.optJSONObject("trace") else null) ?: row

        val media = orderedMedia(inner.optJSONArray("media"))
        val custom = if (media.isEmpty()) inner.optJSONObject("traceEditorPayload")?.let { traceCardFrom(JsonObjView(it)) } else null
        // The sheet's image is the first slide, using a video's poster.
        val art = media.firstOrNull()?.let { if (str(it, "kind") == "video") str(it, "posterUrl") else str(it, "url") }
        val innerAuthor = inner.optJSONObject("author")
        val who = innerAuthor?.let { str(it, "displayName") }
            ?: innerAuthor?.let { str(it, "name") }
            ?: str(inner, "displayName") ?: str(inner, "username") ?: "player"
        val traceId = str(inner, "id")
        if (target != null) {
            // The repost action label is left out when the row is already reposted. On success the
            // returned activityId is stored on the row as _repostId with _reposted set, so the
            // next bind and sheet show the repost.
            return {
                ctx.showTraceSheet(TraceSheet("repost to traces", "From $who",
                        custom, target, true, art,
                        if (reposted) null else "Repost to Traces", "Reposting…",
                        Config.brandName(ctx)?.takeIf { Config.brandId(ctx) != null }?.let { "Reposted as $it" }
                            ?: "Reposted to your Traces",
                        str(row, "_repostId"),
                        Config.brandId(ctx)?.let { Config.brandKind(ctx) to it }),
                    nav,
                    { note, then -> Api.repost(ctx, target, me, note, then) },
                    { res -> (res as? Api.Res.Ok)?.json?.let { str(it, "activityId") } },
                    { id -> row.put("_reposted", true); row.put("_repostId", id) })
            }
        }

        // Without a repost target, the signed-in player's own non-organization row with an editor
        // card gets a share sheet instead.
        val own = str(row, "userId") == me
            && row.optJSONObject("author")?.let { str(it, "kind") } != "organization"
        if (own && custom != null && traceId != null)
            return {
                ctx.showTraceSheet(TraceSheet("share", "",
                    custom, traceId, true, null, null, "", "Published to Traces", null), nav, null, { null }, {})
            }
        return null
    }

    /** Opens the comments of one publication and keeps the row's count in step. */
    private fun openComments(h: Holder?, row: JSONObject) {
        // A row without an id cannot open comments.
        val traceId = str(row, "id") ?: return
        val author = str(row, "userId")
        nav.push(CommentsScreen(ctx, traceId, author) { count ->
            row.put("commentsCount", count)
            // The new count is always stored on the row. The line is repainted only if the holder
            // still shows this trace.
            if (h != null && h.rowId == traceId) setText(h.comments,
                when (count) { 0 -> "Add a comment"; 1 -> "View 1 comment"; else -> "View all $count comments" })
        })
    }

    private fun showEmptyArt(on: Boolean) {
        // The card's text depends only on the constructor filters, which never change, so it is
        // built once.
        if (on && !emptyArtReady) {
            emptyArtReady = true
            val art = when {
                brandId != null -> dsEmptyCard(ctx, R.drawable.ic_traces, "No publications yet", "This brand has not published anything yet.")
                clubId != null -> dsEmptyCard(ctx, R.drawable.ic_traces, "No publications yet", "This club has not published anything yet.")
                singleTraceId != null -> dsEmptyCard(ctx, R.drawable.ic_traces, "Not available", "This publication is no longer available.")
                authorId != null -> dsEmptyCard(ctx, R.drawable.ic_traces, "No publications yet", "This player has not published anything yet.")
                else -> dsEmptyCard(ctx, R.drawable.ic_traces, "Nothing here yet", "Follow players, brands and clubs to see their posts")
            }
            emptyArt.addView(art, FrameLayout.LayoutParams(-1, -2))
        }
        // Turning the art on hides the status line, so the card replaces the emptyLine() text.
        if (on) setVis(status, false)
        setVis(emptyArt, on)
    }

    /**
     * A first load that failed; [gone] when the single publication no longer
     * exists.
     */
    private fun showProblem(on: Boolean, gone: Boolean = false) {
        if (on) {
            // Rebuilt on every show, since the gone flag may differ from the last time.
            problem.removeAllViews()
            problem.addView(if (gone)
                    ctx.uiPartEmpty(R.drawable.ic_traces, "This publication is no longer available",
                        "It may have been removed by its author.")
                else
                    ctx.uiPartEmpty(R.drawable.ic_signal, "The feed is not available right now", "Pull down to try again."),
                FrameLayout.LayoutParams(-1, -2))
        }
        if (on) setVis(status, false)
        setVis(problem, on)
    }

    /** The organization or club id of an author that is one, else null. */
    private fun ctxIdOf(author: JSONObject?): String? {
        if (author == null) return null
        return when (str(author, "kind")) {
            "organization" -> str(author, "organizationId")
            "club" -> str(author, "clubId")
            else -> null
        }
    }

    /**
     * An organization or club without its id opens nothing. Any other author opens a player page,
     * taking the id from the author and then from the row.
     */
    private fun openAuthorOf(row: JSONObject, name: String) {
        val nav = nav ?: return
        val author = row.optJSONObject("author")
        val kind = author?.let { str(it, "kind") }
        if (kind == "organization") {
            author?.let { str(it, "organizationId") }?.let { id ->
                nav.push(BrandScreen(ctx, nav, id, name))
            }
        } else if (kind == "club") {
            author?.let { str(it, "clubId") }?.let { id ->
                nav.push(ClubShowcaseScreen(ctx, nav, id, name))
            }
        } else (author?.let { str(it, "userId") } ?: str(row, "userId"))?.let { uid ->
            nav.push(PlayerScreen(ctx, nav, uid, name, "traces"))
        }
    }

    /**
     * The actions are given in order: edit caption, delete, remove repost, report, block. A block
     * also prunes the list.
     */
    private fun openMenu(h: Holder, row: JSONObject, menu: TraceMenu, author: String) {
        val id = str(row, "id") ?: return
        ctx.openTraceMenu("Publication", menu, TraceMenuActions(
            { openCaptionEditor(h, row) },
            {
                ctx.uiConfirmSheet("Delete this publication?",
                    "It disappears from Traces for everyone, with its likes and comments.",
                    "Delete", "Keep") {
                    Api.deleteTrace(ctx, id) { afterRemoval(it, id, "Publication deleted.") }
                }
            },
            {
                ctx.uiConfirmSheet("Remove this repost?",
                    "The original publication stays where it is.", "Remove", "Keep") {
                    Api.deleteRepost(ctx, id) { afterRemoval(it, id, "Repost removed.") }
                }
            },
            { ctx.openReportSheet(id, null, list) },
            { user -> ctx.confirmBlockAuthor(user, author, list) { pruneBlocked() } },
        ))
    }

    /** After a delete: the row leaves the list, or the error is shown. */
    private fun afterRemoval(res: Api.Res, id: String, ok: String) {
        if (res is Api.Res.Ok) {
            // Removes every row with that id. The id stays in seenIds, so a later page does not
            // bring the row back.
            if (rows.removeAll { str(it, "id") == id }) adapter.notifyDataSetChanged()
            if (rows.isEmpty()) { status.visibility = View.VISIBLE; status.text = emptyLine(); showEmptyArt(true) }
            list.uiSnackbar(ok)
            // A single-publication screen has nothing left to show.
            if (singleTraceId != null && nav.isTop(this)) nav.pop()
        } else {
            list.uiSnackbar((res as? Api.Res.Err)?.message ?: "Could not do that. Try again.", 0xFFF87171.toInt())
        }
    }

    private fun openCaptionEditor(h: Holder, row: JSONObject) {
        val id = str(row, "id") ?: return
        ctx.showCaptionEditor(id, str(row, "traceEditorCaption")) { saved ->
            if (saved.isEmpty()) row.remove("traceEditorCaption") else row.put("traceEditorCaption", saved)
            // Repaint only if the holder still shows this row.
            if (h.rowId == id) {
                setVis(h.caption, saved.isNotEmpty())
                if (saved.isNotEmpty()) setText(h.caption, saved)
            }
        }
    }

    /** Optimistic like, rolled back on failure; the server's count wins on success. */
    private fun toggleLike(h: Holder, row: JSONObject) {
        val traceId = str(row, "id") ?: return
        val liked = row.optBoolean("isLikedByMe", false)
        val count = row.optInt("likesCount", 0)
        val nextLiked = !liked
        // The change shows before the server answers. Liking at 3 shows 4, and unliking never goes
        // below 0.
        val nextCount = (count + if (liked) -1 else 1).coerceAtLeast(0)
        row.put("isLikedByMe", nextLiked)
        row.put("likesCount", nextCount)
        paintLike(h, nextLiked, nextCount)

        // On success the server's likesCount and liked replace the guesses when present. On
        // failure both go back to their earlier values.
        val finish: (Api.Res) -> Unit = { r ->
            if (r is Api.Res.Ok) {
                row.put("likesCount", r.json?.optInt("likesCount", nextCount) ?: nextCount)
                val json = r.json
                if (json != null && json.has("liked")) row.put("isLikedByMe", json.optBoolean("liked", nextLiked))
            } else {
                row.put("isLikedByMe", liked); row.put("likesCount", count)
            }
            if (h.rowId == traceId) paintLike(h, row.optBoolean("isLikedByMe", liked), row.optInt("likesCount", count))
        }
        // Whether to send a like or an unlike follows the state before the tap.
        if (!liked) Api.like(ctx, traceId) { finish(it) }
        else Api.unlike(ctx, traceId) { finish(it) }
    }

    /** One list item per row of [feedCols] cards. */
    private inner class FeedAdapter : BaseAdapter() {
        /**
         * Rounds up: seven rows in three columns make three items, the last with one card.
         */
        override fun getCount(): Int {
            val cols = feedCols()
            return (rows.size + cols - 1) / cols
        }

        /**
         * The item is the first row of that list item.
         */
        override fun getItem(position: Int): Any = rows[position * feedCols()]

        /**
         * One column reuses single cards. Several columns reuse a grid row only with the same
         * number of cards, and otherwise build a new one.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val cols = feedCols()
            val width = parent?.width ?: 0
            if (cols == 1) {
                val view = convertView?.takeIf { it.tag is Holder } ?: buildRow()
                bind(view.tag as Holder, rows[position], width)
                return view
            }
            val view = convertView?.takeIf { (it.tag as? GridRow)?.cards?.size == cols } ?: buildGridRow(cols)
            (view.tag as GridRow).cards.forEachIndexed { i, card ->
                val index = position * cols + i
                if (index < rows.size) {
                    card.visibility = View.VISIBLE
                    bind(card.tag as Holder, rows[index], if (width > 0) width / cols else 0)
                } else {
                    // Empty cells in the last grid row are INVISIBLE, not GONE, so the cards
                    // beside them keep their column width.
                    card.visibility = View.INVISIBLE
                }
            }
            return view
        }

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Single cards and grid rows share one view type, which is why getView checks the recycled
         * view's tag before reusing it.
         */
        override fun getViewTypeCount(): Int = 1
    }
}
