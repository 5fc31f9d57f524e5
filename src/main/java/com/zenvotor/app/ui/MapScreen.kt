/*
 * Builds a screen that loads a places document from the API and renders four parts in order:
 * totals, a month-by-month growth story, places grouped by country, and an empty-state card when
 * there are no places. load stores the parsed document and resets the month selection, and fill
 * builds every block from that stored document. The selected month is kept as an index, where null
 * means the latest active month. The slider, the curve and the month rows all change it through
 * selectMonth, which updates the title, map, curve, slider and row highlights in place wherever
 * those views exist. Month rows are tracked by month index, so the highlight can be repainted
 * without rebuilding the list.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.MapMonth
import com.zenvotor.app.core.MapPlace
import com.zenvotor.app.core.MapPlacesDoc
import com.zenvotor.app.core.cumulativePlaces
import com.zenvotor.app.core.groupByCountry
import com.zenvotor.app.core.lastActiveMonthIndex
import com.zenvotor.app.core.mapKindWord
import com.zenvotor.app.core.mapMonthLine
import com.zenvotor.app.core.mapMonthNew
import com.zenvotor.app.core.mapPlaceSub
import com.zenvotor.app.core.mapPlaceTarget
import com.zenvotor.app.core.mapEventsWord
import com.zenvotor.app.core.mapPlacesSoFar
import com.zenvotor.app.core.mapPlayersWord
import com.zenvotor.app.core.mapTitle
import com.zenvotor.app.core.monthLabel
import com.zenvotor.app.core.parseMapPlaces
import com.zenvotor.app.core.placesUpTo
import com.zenvotor.app.net.Api

/** Map of the clubs and venues where Zenvotor is played, and how it grew month by month. */
class MapScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "Where Zenvotor is played", "No places yet — the first scored night puts the first point on the map.", nav) {

    override val parentTitle = "clubs"
    override val showsStatus = false
    override val subtitle = "Clubs and venues where nights are scored on Zenvotor — and how the map grows month by month."

    /**
     * Parsed document from the last successful load, or null until then. fill and selectMonth do
     * nothing while it is null.
     */
    private var doc: MapPlacesDoc? = null
    /** The selected month, by its index in the months list. Null reads as the most recent. */
    private var monthIdx: Int? = null

    /**
     * Views kept after fill so that selectMonth can update them in place. Each call on them uses
     * ?., so a view that is still null is skipped.
     */
    private var mapView: MapView? = null
    private var mapTitleView: TextView? = null
    private var growth: MapGrowthView? = null
    private var slider: SeekBar? = null
    private var monthsCol: LinearLayout? = null
    /** Months listed newest first; past a cap the rest hide behind a tap. */
    private var monthsExpanded = false
    /**
     * Maps a month index to its row view. paintMonthRows rebuilds it, and it holds only the rows
     * currently shown, so months hidden behind the cap never get highlighted.
     */
    private val monthRows = HashMap<Int, View>()

    private val months: List<MapMonth> get() = doc?.months ?: emptyList()
    /**
     * Default selection, as given by lastActiveMonthIndex; selIdx falls back to it whenever
     * monthIdx is null.
     */
    private val lastIdx: Int get() = lastActiveMonthIndex(months)
    private val selIdx: Int get() = monthIdx ?: lastIdx
    /**
     * Suppose lastIdx is 5: a selIdx of 3 gives false, while 5 or 7 gives true. A negative selIdx
     * also counts as latest, so shownPlaces passes null and no month filter is applied.
     */
    private val atLatest: Boolean get() = selIdx < 0 || selIdx >= lastIdx
    /** The selected month's stamp, if the index is in range. */
    private val selMonth: String? get() = months.getOrNull(selIdx)?.month
    /** The places up to the selected month; all of them at the latest month. */
    private fun shownPlaces(doc: MapPlacesDoc): List<MapPlace> =
        placesUpTo(doc.places, if (atLatest) null else selMonth)

    /**
     * Resolves the place link to a target and returns quietly if there is no target or no nav.
     * Only the "club" and "brand" kinds push a screen; any other kind does nothing.
     */
    private fun openPlace(p: MapPlace) {
        val target = mapPlaceTarget(p.href) ?: return
        val nav = nav ?: return
        when (target.kind) {
            "club" -> nav.push(ClubShowcaseScreen(ctx, nav, target.id, p.name))
            "brand" -> nav.push(BrandScreen(ctx, nav, target.id, p.name))
        }
    }

    /**
     * On an Ok response, parses the JSON into doc, which stays null if the JSON is null, and
     * resets monthIdx so a reload starts at the latest month. A non-Ok response keeps the previous
     * doc. Either way, the result is always passed on to then.
     */
    override fun load(then: (Api.Res) -> Unit) {
        Api.mapPlaces(ctx) { r ->
            if (r is Api.Res.Ok) {
                doc = r.json?.let { parseMapPlaces(it) }
                monthIdx = null
            }
            then(r)
        }
    }

    /**
     * Placeholder shapes shown while loading: a short bar, then a tall block.
     */
    override fun loading(into: LinearLayout) {
        into.addView(ctx.uiSkeleton(84, 14), gap(4))
        into.addView(ctx.uiSkeleton(300), gap(14))
    }

    /**
     * Clears monthRows first, so rows from an earlier fill cannot be highlighted. The blocks are
     * then added in display order, with the empty-state card last.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val doc = this.doc ?: return null
        monthRows.clear()
        numbersWell(into, doc)
        mapBlock(into, doc)
        storyBlock(into, doc)
        countryBlocks(into, doc)
        if (doc.places.isEmpty()) {
            into.addView(dsEmptyCard(ctx, R.drawable.ic_map, "No places yet — the first scored night puts the first point on the map.", null), gap(24))
        }
        return ""
    }

    /**
     * Layout params with full width, content height and a top margin given in dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, top) }

    /** The map canvas block; nothing is drawn while `MAP_CANVAS_SHOWN` is off. */
    private fun mapBlock(into: LinearLayout, doc: MapPlacesDoc) {
        if (!MAP_CANVAS_SHOWN) return
    }

    /** How the map grew: the growth curve, the month slider and the month list. */
    private fun storyBlock(into: LinearLayout, doc: MapPlacesDoc) {
        // Returns early when there are no months, so the first() and last() calls below never see
        // an empty list.
        val months = doc.months
        if (months.isEmpty()) return
        into.addView(ctx.uiSectionHead("How the map grew"), LinearLayout.LayoutParams(MATCH, WRAP))
        val card = card(ctx)
        card.addView(ctx.label("Drag the month to watch places appear.", 12f, 0xFF8A94AD.toInt()).apply { maxLines = 2 })

        // The curve, with the undated places counted in.
        val undated = doc.places.count { it.firstEventAt == null }
        // line holds one running total per month, indexed like months; paintMonthRows relies on
        // that indexing.
        val line = cumulativePlaces(months, undated)
        // The curve starts on the current selection, and a pick on it goes through selectMonth
        // like every other input.
        growth = MapGrowthView(ctx).apply {
            set(months, line, selIdx)
            onPick = { i -> selectMonth(i) }
        }
        card.addView(growth, LinearLayout.LayoutParams(MATCH, dp(ctx, 96)).apply { topMargin = dp(ctx, 12) })

        // The month slider.
        slider = SeekBar(ctx).apply {
            // Each slider step is one month index, so 10 months give a range of 0 to 9. A negative
            // selIdx is shown as 0.
            max = (months.size - 1).coerceAtLeast(0)
            progress = selIdx.coerceAtLeast(0)
            thumb = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF22D3EE.toInt())
                setStroke(dp(ctx, 2), 0xFF05070B.toInt())
                setSize(dp(ctx, 22), dp(ctx, 22))
            }
            progressTintList = ColorStateList.valueOf(0xFF22D3EE.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(T.alpha(0xFFF2F5F9.toInt(), 0.14))
            splitTrack = false
            setPadding(dp(ctx, 11), dp(ctx, 8), dp(ctx, 11), dp(ctx, 8))
            contentDescription = "How the map grew"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(b: SeekBar, v: Int, fromUser: Boolean) {
                    // Only user drags select a month. When selectMonth sets progress itself, the
                    // change reports fromUser false, so it does not re-enter.
                    if (fromUser) selectMonth(v)
                }
                override fun onStartTrackingTouch(b: SeekBar) {}
                override fun onStopTrackingTouch(b: SeekBar) {}
            })
        }
        card.addView(slider, gap(6))

        // The first and last month under the slider.
        val strip = row(ctx, 0, 0)
        // The first label takes all the spare width, which pushes the last label, aligned to the
        // end, against the right edge.
        strip.addView(ctx.label(monthLabel(months.first().month), 10.5f, 0xFF8A94AD.toInt()),
            LinearLayout.LayoutParams(0, WRAP, 1f))
        strip.addView(ctx.label(monthLabel(months.last().month), 10.5f, 0xFF8A94AD.toInt()).apply {
            gravity = Gravity.END
        })
        card.addView(strip, gap(2))

        // Every month, newest first; tapping a row selects it.
        monthsCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // monthsCol was assigned on the line above, so the non-null assertion holds.
        paintMonthRows(monthsCol!!, months, line)
        card.addView(monthsCol, gap(10))
        into.addView(card, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    /** Lists the months newest first; past 12 months the list asks before it shows the lot. */
    private fun paintMonthRows(col: LinearLayout, months: List<MapMonth>, cumulative: List<Int>) {
        // Clears both the column and monthRows, so the call from "Show all" rebuilds the list from
        // scratch instead of appending.
        col.removeAllViews()
        monthRows.clear()
        // With 15 months, newest runs from index 14 down to 0. Only indices 14 to 3 are shown, and
        // the button reads "Show all 15 months".
        val newest = months.indices.reversed().toList()
        val shown = if (monthsExpanded || newest.size <= 12) newest else newest.take(12)
        shown.forEachIndexed { n, i ->
            val m = months[i]
            // `cumulative` runs in month order, so index i holds the count to date.
            val r = monthRow(i, m, cumulative.getOrNull(i) ?: 0)
            monthRows[i] = r
            // The first row gets no top margin; each later row sits 2dp below the one before.
            col.addView(r, if (n == 0) LinearLayout.LayoutParams(MATCH, WRAP) else gap(2))
        }
        if (shown.size < newest.size)
            col.addView(uiTertiary(ctx, "Show all ${newest.size} months") {
                // The expanded state lives on the screen instance, so later fills keep showing the
                // full list.
                monthsExpanded = true
                paintMonthRows(col, months, cumulative)
            }, gap(4))
        // The rows are new views, so the highlight must be painted again.
        paintMonthSelection()
    }

    /**
     * Tapping the row selects index i. The right column shows the month's new places, green when
     * above zero and dim otherwise, over the running total to date.
     */
    private fun monthRow(i: Int, m: MapMonth, soFar: Int): View {
        val r = row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
            isClickable = true
            contentDescription = "${monthLabel(m.month)} · ${mapMonthLine(m)}"
            setOnClickListener { selectMonth(i) }
        }
        r.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.label(monthLabel(m.month), 13.5f, 0xFFF2F5F9.toInt(), true))
            addView(ctx.label(mapMonthLine(m), 12f, 0x99FFFFFF.toInt()).apply { setPadding(0, dp(ctx, 2), 0, 0) })
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        r.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(ctx.label(mapMonthNew(m), 13.5f, if (m.newPlaces > 0) 0xFF22C55E.toInt() else 0x52FFFFFF, true)
                .apply { setFontFeatureSettings("tnum") })
            addView(ctx.label(mapPlacesSoFar(soFar), 10.5f, 0x52FFFFFF.toInt()).apply {
                setFontFeatureSettings("tnum"); setPadding(0, dp(ctx, 2), 0, 0)
            })
        }, LinearLayout.LayoutParams(WRAP, WRAP))
        return r
    }

    /** Highlights the row of the selected month. */
    private fun paintMonthSelection() {
        // Every shown row gets a ripple background. Only the selected row's ripple sits over a
        // flat shape built from two cyan tints, at alpha 0.08 and 0.45.
        val sel = selIdx
        monthRows.forEach { (i, r) ->
            r.background = rectRipple(ctx, dpf(ctx, 10).toFloat(),
                if (i == sel) flat(dpf(ctx, 10).toFloat(), T.alpha(0xFF22D3EE.toInt(), 0.08),
                    T.alpha(0xFF22D3EE.toInt(), 0.45)) else null)
        }
    }

    /** Sets the selected month — from the slider, the curve or a tapped row — and
     *  updates the title, map, curve, slider and month rows. */
    private fun selectMonth(i: Int) {
        val doc = this.doc ?: return
        // Ignores indices outside the month list. The unchanged check makes repeat calls, such as
        // a second tap on the same row, do nothing.
        if (i < 0 || i >= doc.months.size) return
        if (monthIdx == i) return
        monthIdx = i
        mapTitleView?.text = mapTitle(selMonth, atLatest)
        // The map gets only the places up to the selected month, or all of them at the latest
        // month.
        mapView?.set(shownPlaces(doc), 5)
        growth?.select(i)
        // Progress is written only when it differs from i. Since that write reports fromUser
        // false, the listener does not call back in.
        slider?.takeIf { it.progress != i }?.progress = i
        paintMonthSelection()
    }

    /**
     * Shows the document's four totals as labelled numbers: places, countries, events and players.
     */
    private fun numbersWell(into: LinearLayout, doc: MapPlacesDoc) {
        into.addView(dsNumbersWell(ctx, listOf(
            doc.totals.places.toString() to "Places",
            doc.totals.countries.toString() to "Countries",
            doc.totals.events.toString() to "Events",
            doc.totals.players.toString() to "Players"
        )), gap(4))
    }

    /**
     * Colour for a place kind, shared by the list dot and the role chip. Any unknown kind gets a
     * translucent white.
     */
    private fun kindTone(kind: String) = when (kind) {
        "club" -> 0xFF9B6BFF.toInt()
        "brand" -> 0xFF22D3EE.toInt()
        else -> 0x99FFFFFF.toInt()
    }

    /** A dot for the country list; places with coordinates get a ring. */
    private fun kindDot(p: MapPlace) = View(ctx).apply {
        val tone = kindTone(p.kind)
        // Only a place with both coordinates gets the faint ring drawn in its own tone.
        val located = p.lat != null && p.lng != null
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(tone)
            if (located) setStroke(dp(ctx, 3), T.alpha(tone, 0.18))
        }
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16))
    }

    /** Places grouped by country: a head row and a card of places for each. */
    private fun countryBlocks(into: LinearLayout, doc: MapPlacesDoc) {
        // Returns with no section head when there are no groups.
        val groups = groupByCountry(doc.places)
        if (groups.isEmpty()) return
        into.addView(ctx.uiSectionHead("Places by country"), LinearLayout.LayoutParams(MATCH, WRAP))
        groups.forEachIndexed { gi, g ->
            val head = row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 2), 0, dp(ctx, 2), dp(ctx, 8))
            }
            // The flag is added only when the group has a country code and flagBadge returns a
            // view.
            g.countryCode?.let { flagBadge(ctx, it, 14) }?.let { head.addView(it, LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14))) }
            val cname = g.countryCode?.let { countryNameOf(it) } ?: "No country set"
            head.addView(ctx.label(cname, 16f, 0xFFF2F5F9.toInt(), true).oneLine())
            // The head shows the place count and the event word; it is weighted to fill the row
            // after the country name.
            head.addView(ctx.label("${g.places.size} · ${mapEventsWord(g.events)}", 12f, 0xFF8A94AD.toInt()).oneLine(),
                LinearLayout.LayoutParams(0, WRAP, 1f))
            // The first country head has no top margin; later heads start 14dp below the card
            // before them.
            into.addView(head, if (gi == 0) LinearLayout.LayoutParams(MATCH, WRAP) else gap(14))
            val rows = g.places.map { p ->
                val target = mapPlaceTarget(p.href)
                dsListRow(
                    ctx, kindDot(p), p.name, mapPlaceSub(p),
                    buildList { add(ctx.label(if (p.events > 0) mapEventsWord(p.events) else "No nights yet", 12f, 0x99FFFFFF.toInt()))
                        if (p.events > 0) add(ctx.label(mapPlayersWord(p.players), 12f, 0x99FFFFFF.toInt()))
                        // The first event stamp is cut to its first seven characters before
                        // monthLabel formats it. Places with no first event get no "Since" label.
                        p.firstEventAt?.let { add(ctx.label("Since ${monthLabel(it.take(7))}", 12f, 0xFF8A94AD.toInt())) } },
                    dsRoleChip(ctx, mapKindWord(p.kind), kindTone(p.kind)),
                    if (target != null) {{ openPlace(p) }} else null
                )
            }
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(MATCH, WRAP))
        }
    }
}

/** Whether the map screen draws its map canvas block. */
internal const val MAP_CANVAS_SHOWN: Boolean = false
