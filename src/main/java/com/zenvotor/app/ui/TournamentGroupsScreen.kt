/*
 * Builds a scrolling page with a place tab row, a kind chip row and a result container, then fills
 * the container from one engine request. The tab and chip callbacks and pull-to-refresh all call
 * load, which tags each request with a generation number so only the newest response rebuilds the
 * list. The response's total chooses between an empty state and an "All tournaments" row, and its
 * groups array yields one row per series. Tapping any row pushes TournamentsListScreen with the
 * filter values held at tap time.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.advTournamentsLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray

/**
 * TournamentGroupsScreen — the user's tournaments grouped by series, under a place (offline | online)
 * and kind (all | tournament | league) filter. Shows an "All tournaments" row plus one row per series;
 * tapping a row opens the flat [TournamentsListScreen] for that selection.
 */
class TournamentGroupsScreen(
    ctx: Context,
    private val nav: Nav,
    private val userId: String,
    private var where: String,
) : Screen(ctx) {

    override val parentTitle: String = "Statistics"
    /**
     * Kind filter value, starting at "all"; sent with each request and handed to the list screen a
     * row opens.
     */
    private var stakes = "all"
    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Stays null until view() builds the refresh wrapper, so done() is skipped for any response
     * that arrives earlier.
     */
    private var pull: PullRefresh? = null
    /**
     * Raised by one on every load; a response acts only if its captured value still matches, so
     * after rapid A then B changes only B's result renders.
     */
    private var gen = 0

    override fun view(): View {
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.addView(
            dsPageTitle(ctx, "Tournaments", "Every tournament and league night you played, by series."),
        )

        root.addView(
            UiTopTabs(
                ctx,
                listOf("offline" to "At the board", "online" to "Online"),
                where,
            ) {
                where = it
                load()
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { p -> p.topMargin = dp(ctx, 12) },
        )

        // Kind filter chips.
        root.addView(
            SegmentRow(
                ctx,
                listOf("all" to "All", "tournament" to "Tournament", "league" to "League"),
                stakes,
                true,
            ) {
                stakes = it
                load()
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { p -> p.topMargin = dp(ctx, 16) },
        )

        root.addView(
            list,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { p -> p.topMargin = dp(ctx, 16) },
        )

        // First fetch starts while the page is built; the list is still empty here, so it gets a
        // skeleton placeholder.
        load()
        return PullRefresh(ctx, screenScroll(ctx, root)).also {
            it.onRefresh = { load() }
            pull = it
        }
    }

    private fun load() {
        val mine = ++gen
        // Only an empty container gets a skeleton, so a reload keeps showing the current rows or
        // error card until the new response replaces them.
        if (list.childCount == 0) list.addView(uiSkeleton(ctx, 240))
        Api.engineTournaments(ctx, userId, where, 1, stakes) { res ->
            // Ignore responses of loads superseded by a newer filter change.
            if (mine != gen) return@engineTournaments
            pull?.done()
            list.removeAllViews()
            // A non-Ok result and an Ok without a body both lead to the error card, whose retry
            // action runs load again.
            val json = (res as? Api.Res.Ok)?.json
            if (json == null) {
                list.addView(
                    uiErrorState(
                        ctx,
                        "Couldn't load tournaments",
                        "Please check your connection and try again.",
                    ) { load() },
                )
                return@engineTournaments
            }
            // A missing total counts as 0, so such a response shows the empty state even when
            // groups are present.
            val total = json.optInt("total", 0)
            // A filter nothing matches has nowhere to go — say so instead of rendering an empty
            // "All tournaments (0)" row.
            if (total == 0) {
                list.addView(
                    uiPartEmpty(ctx, R.drawable.ic_trophy, "No tournaments yet", "Tournaments and league nights you play show up here."),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                return@engineTournaments
            }
            // A null key makes the opened list cover every series.
            val all = groupRow(null, "All tournaments", null, total)
            val groups = json.optJSONArray("groups") ?: JSONArray()
            val rows = mutableListOf<LinearLayout>()
            for (i in 0 until groups.length()) {
                // Entries that are not objects are skipped, so the Series header counts built
                // rows, not the array length.
                val g = groups.optJSONObject(i) ?: continue
                rows.add(groupRow(g.str("key"), g.optString("name"), g.str("logoUrl"), g.optInt("count", 0)))
            }
            list.addView(dsRowCard(ctx, all), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The Series header and card appear only when at least one group row exists; otherwise
            // just the All row shows.
            if (rows.isNotEmpty()) {
                list.addView(dsCountHead(ctx, "Series", rows.size))
                list.addView(
                    uiSettingCard(ctx, rows),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            }
        }
    }

    /** One selectable grouping row. [key] null is the "All tournaments" row. */
    private fun groupRow(key: String?, name: String, logo: String?, count: Int): LinearLayout {
        val card = row(ctx, 0, dp(ctx, 12))
        card.gravity = Gravity.CENTER_VERTICAL
        card.minimumHeight = dp(ctx, 68)
        card.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
        card.background = rectRipple(ctx, 0f, null)
        card.isClickable = true
        card.setOnClickListener {
            // The where and stakes fields are read when the row is tapped, while key and name are
            // fixed for this row.
            nav.push(TournamentsListScreen(ctx, nav, userId, where, stakes, key, name))
        }

        card.addView(advThumb(ctx, logo), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))

        val text = LinearLayout(ctx)
        text.orientation = LinearLayout.VERTICAL
        text.addView(label(ctx, name, 15f, 0xFFF2F5F9.toInt(), true).also { oneLine(it) })
        text.addView(
            label(ctx, advTournamentsLine(count), 12f, 0xFF8A94AD.toInt()).also {
                it.setPadding(0, dp(ctx, 4), 0, 0)
            },
        )
        // Zero width with weight 1 gives the text column the space left between the 48dp thumbnail
        // and the 26dp chevron.
        card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        card.addView(chevronCircle(ctx), LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)))
        return card
    }
}
