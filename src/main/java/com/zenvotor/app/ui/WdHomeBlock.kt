/*
 * Builds a home-screen card that previews darts matches, with live ones first and upcoming ones
 * otherwise, and opens the "worlddarts" route when tapped. load() asks for live events and
 * otherwise falls back to a ten-minute cached upcoming list, the general schedule, or a day-by-day
 * probe. Every path ends in show(), which updates the chip, subtitle, message and dots, then
 * reschedules rotation. paintItem() draws the current item into two PreviewRow lines. A generation
 * counter drops answers from superseded loads, and resume()/pause() start and stop the main-looper
 * rotate and poll timers.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.graphics.drawable.GradientDrawable

import com.zenvotor.app.R
import com.zenvotor.app.core.CoreDate
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.coreDate
import com.zenvotor.app.core.wdLegCells
import com.zenvotor.app.core.wdLiveKicker
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.WdApi
import com.zenvotor.app.net.str

import org.json.JSONArray

import kotlin.math.max

/**
 * Home screen card previewing World Darts matches: live ones when any are in play,
 * otherwise the next upcoming ones, shown one at a time and rotated.
 */
class WdHomeBlock(
    private val ctx: Context,
    private val go: (String) -> Unit,
) {
    /**
     * MAX caps how many events are shown and sets the number of dots; ROTATE_MS and POLL_MS are
     * delays in milliseconds.
     */
    private val MAX = 6
    private val ROTATE_MS = 4_500L
    private val POLL_MS = 30_000L

    /**
     * Root card view, assigned at the end of init.
     */
    val view: View

    private val chip = StatusChip(ctx)
    private val sub = label(ctx, "Pro darts · live scores and schedule", 10.5f, 0x99FFFFFF.toInt()).also { uiFitOneLine(it, 10f) }
    private val kicker = oneLine(ctx, label(ctx, "", 10.5f, 0x99FFFFFF.toInt()))
    /**
     * paintItem puts the home side in rows[0] and the away side in rows[1].
     */
    private val rows = List(2) { PreviewRow(ctx) }
    /**
     * Starts INVISIBLE so only the message shows until show() receives events.
     */
    private val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.INVISIBLE }
    private val message = label(ctx, "Looking for pro matches…", 10.5f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER }
    private val info = label(ctx, "", 10.5f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; gravity = Gravity.END }
    private val dots = List(MAX) { View(ctx) }

    private var items: List<WdEvent> = emptyList()
    private var index = 0
    private var liveMode = false
    /**
     * Incremented by load(); network callbacks compare their captured value and return early if a
     * newer load has started.
     */
    private var gen = 0
    /**
     * Set by resume() and pause(); both runnables stop rescheduling themselves once it is false.
     */
    private var visible = false

    // Last upcoming list and the time it was stored.
    private var upcomingCache: List<WdEvent>? = null
    /**
     * Wall-clock milliseconds compared against the ten-minute window in loadUpcoming.
     */
    private var upcomingAt = 0L

    private val h = Handler(Looper.getMainLooper())
    /**
     * Fades out over 180 ms, paints the next item, then fades in over 220 ms; while the app or
     * card is hidden it skips the step but keeps rescheduling.
     */
    private val rotate = object : Runnable {
        override fun run() {
            if (!visible || items.size < 2) return
            if (AppVisible.visible && content.isShown) {
                // Wraps around, e.g. with 3 items index 2 becomes 0.
                index = (index + 1) % items.size
                content.animate().alpha(0f).setDuration(180)
                    .withEndAction { paintItem(); content.animate().alpha(1f).setDuration(220).start() }
                    .start()
            }
            h.postDelayed(this, ROTATE_MS)
        }
    }
    private val poll = object : Runnable {
        override fun run() {
            if (!visible) return
            // In upcoming mode nothing is reloaded here, so a stale upcoming list changes only
            // when load() is called from outside.
            if (liveMode && AppVisible.visible) load()   // only live data is refreshed by polling
            h.postDelayed(this, POLL_MS)
        }
    }

    init {
        // The whole body is clickable, so taps anywhere on the card lead to the same route.
        val card = homeCard(ctx)
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 15), dp(ctx, 14), dp(ctx, 14), dp(ctx, 10))
            isClickable = true; contentDescription = "World Darts"
            setOnClickListener { go("worlddarts") }
        }
        body.addView(
            row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(ctx, R.drawable.ic_target, 0xFF22D3EE.toInt(), 26),
                    LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(ctx, "World Darts", 13.5f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 10.5f) })
                    addView(free(sub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(chip)
                addView(chevronCircle(ctx))
            }, LinearLayout.LayoutParams(-1, -2))
        // content and message fill the same 98 dp area; show() toggles them between VISIBLE and
        // INVISIBLE, so the well keeps its height either way.
        body.addView(FrameLayout(ctx).apply {
            background = homeWell(ctx, 14)
            setPadding(dp(ctx, 12), dp(ctx, 9), dp(ctx, 12), dp(ctx, 9))
            content.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(kicker, LinearLayout.LayoutParams(0, -2, 1f))
                addView(free(info))
            }, LinearLayout.LayoutParams(-1, -2))
            // Each preview row is 30 dp tall, with a 7 dp top margin for the first row and 5 dp
            // for the second.
            rows.forEachIndexed { i, r -> content.addView(r.view, LinearLayout.LayoutParams(-1, dp(ctx, 30)).apply { topMargin = dp(ctx, if (i == 0) 7 else 5) }) }
            addView(content, FrameLayout.LayoutParams(-1, -1))
            addView(free(message), FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(-1, dp(ctx, 98)).apply { topMargin = dp(ctx, 12) })

        // Page dots, one per shown item; hidden until there is more than one.
        body.addView(row(ctx, 0, dp(ctx, 5)).apply {
            gravity = Gravity.CENTER
            dots.forEach { d -> d.visibility = View.GONE; addView(d, LinearLayout.LayoutParams(dp(ctx, 5), dp(ctx, 5))) }
        }, LinearLayout.LayoutParams(-1, dp(ctx, 5)).apply { topMargin = dp(ctx, 8) })

        card.addView(body, FrameLayout.LayoutParams(-1, -2))
        view = card
    }

    fun resume() {
        // The early return plus removing pending callbacks keeps repeated resume() calls from
        // posting duplicate timers; resume() does not fetch data itself.
        if (visible) return
        visible = true
        h.removeCallbacks(rotate); h.removeCallbacks(poll)
        if (items.size > 1) h.postDelayed(rotate, ROTATE_MS)
        h.postDelayed(poll, POLL_MS)
    }
    fun pause() {
        visible = false
        h.removeCallbacks(rotate); h.removeCallbacks(poll)
        // Resetting alpha keeps a fade cut off mid-way from leaving the content transparent.
        content.animate().cancel(); content.alpha = 1f
    }

    /** Fetches live events; falls back to the upcoming schedule when none are live. */
    fun load() { val g = ++gen
        WdApi.live(ctx) { r ->
            if (g != gen) return@live
            // ok is null for any non-Ok result; liveFailed is then passed on so a later schedule
            // failure can report that the service is not answering.
            val ok = r as? Api.Res.Ok
            val live = wdEventsOf(ok?.json?.optJSONArray("events")).filter { it.live }
            // Live events are taken in response order, up to MAX.
            if (live.isNotEmpty()) return@live show(live.take(MAX), true)
            loadUpcoming(g, liveFailed = ok == null)
        }
    }

    private fun remember(items: List<WdEvent>) { upcomingCache = items; upcomingAt = System.currentTimeMillis() }

    private fun loadUpcoming(g: Int, liveFailed: Boolean) {
        // A cached upcoming list is reused for ten minutes.
        val cached = upcomingCache
        if (cached != null && System.currentTimeMillis() - upcomingAt < 600_000) {
            return show(cached, false, empty = "No pro matches in the coming days")
        }
        WdApi.schedule(ctx, null) { r ->
            if (g != gen) return@schedule
            // When the schedule call fails, the message depends on whether the live call also
            // failed.
            val ok = r as? Api.Res.Ok
            val j = ok?.json ?: return@schedule show(emptyList(), false,
                if (liveFailed) "World Darts is not answering right now" else "No schedule right now")
            // Event start times are in seconds, so now is converted; an event without a start
            // counts as 0 and is dropped.
            val now = System.currentTimeMillis() / 1000
            val upcoming = wdEventsOf(j.optJSONArray("events"))
                .filter { it.upcoming && (it.start ?: 0L) > now }
                .sortedBy { it.start ?: Long.MAX_VALUE }
            if (upcoming.isNotEmpty()) {
                remember(upcoming.take(MAX))
                return@schedule show(upcoming.take(MAX), false)
            }
            // Nothing left today: look for the next day with matches in the day counts.
            val soon = str(j, "date") ?: utcToday().toString()
            val hasMatch = j.optJSONArray("days") ?: JSONArray()
            var next: String? = null
            for (i in 0 until hasMatch.length()) {
                val d = hasMatch.optJSONObject(i) ?: continue
                if ((str(d, "day") ?: continue) > soon && d.optInt("n", 0) > 0) { next = str(d, "day"); break }
            }
            // A day known to have matches is fetched once, with left = 1.
            if (next != null) return@schedule probe(g, next, 1)
            // Otherwise up to seven days are probed, starting the day after soon; an unparsable
            // soon ends with the empty message.
            val after = CoreDate.parseOrNull(soon)?.plusDays(1)?.toString() ?: return@schedule show(emptyList(), false, "No pro matches in the coming days")
            probe(g, after, 7)
        }
    }

    /** Reads the schedule day by day from [day], for at most [left] days, until upcoming events turn up. */
    private fun probe(g: Int, day: String, left: Int) {
        // Unlike loadUpcoming, this keeps upcoming events without comparing their start to now.
        // For example, with left = 7 from day D, days D through D+6 are tried until one has
        // events.
        WdApi.schedule(ctx, day) { r ->
            if (g != gen) return@schedule
            val j = (r as? Api.Res.Ok)?.json ?: return@schedule show(emptyList(), false, "World Darts is not answering right now")
            val ev = wdEventsOf(j?.optJSONArray("events")).filter { it.upcoming }.sortedBy { it.start ?: Long.MAX_VALUE }
            val nextDay = CoreDate.parseOrNull(day)?.plusDays(1)
            if (ev.isEmpty() && left > 1 && nextDay != null) return@schedule probe(g, nextDay.toString(), left - 1)
            // An empty result is cached too, so an empty probe is reused for ten minutes.
            remember(ev.take(MAX))
            show(ev.take(MAX), false, "No pro matches in the coming days")
        }
    }

    private fun show(items: List<WdEvent>, live: Boolean, empty: String = "No pro matches in the coming days") {
        // If the id lists match, the sizes also match, so the clamp only matters for an empty
        // list, where max(0, -1) gives 0; a changed list restarts at index 0.
        val same = items.map { it.id } == this.items.map { it.id }
        this.items = items
        this.liveMode = live
        index = if (same) index.coerceAtMost(max(0, items.size - 1)) else 0

        if (items.isEmpty()) {
            chip.set(null)
            sub.text = "Pro darts · live scores and schedule"
            content.visibility = View.INVISIBLE
            message.text = empty; message.visibility = View.VISIBLE
        } else {
            chip.set(if (live) "LIVE" else "NEXT")
            // For upcoming lists the subtitle uses the first item, which is the earliest because
            // fetched lists are sorted by start.
            sub.text = if (live) (if (items.size == 1) "1 match live now" else "${items.size} matches live now")
                       else "Next: ${whenLabel(items.first().start)}"
            message.visibility = View.INVISIBLE
            content.visibility = View.VISIBLE
            paintItem()
        }
        // Only the first items.size dots are shown, and none are shown when there is a single
        // item.
        dots.forEachIndexed { i, d -> d.visibility = if (items.size > 1 && i < items.size) View.VISIBLE else View.GONE }
        paintDots()
        // Rotation restarts from zero, so a new list gets a full 4.5 s on its first item.
        h.removeCallbacks(rotate)
        if (visible && items.size > 1) h.postDelayed(rotate, ROTATE_MS)
    }

    private fun paintItem() {
        val e = items.getOrNull(index) ?: return
        // Empty title or round parts are dropped, so no stray separator appears.
        kicker.text = listOf(e.title, e.roundName).filter { it.isNotEmpty() }.joinToString(" · ")
        if (e.live) {
            info.text = wdLiveKicker(e.isSets, e.home.score, e.away.score, e.sets)
            info.setTextColor(0xFFFE5C5D.toInt())
            // A row leads only with a strictly higher count, with null counted as 0; at 3 and 3
            // neither cell is highlighted.
            val (homeLegs, awayLegs) = wdLegCells(e.isSets, e.home.score, e.away.score, e.sets)
            rows[0].set(e.home, e.throwing == "home", e.home.point, homeLegs, (homeLegs ?: 0) > (awayLegs ?: 0))
            rows[1].set(e.away, e.throwing == "away", e.away.point, awayLegs, (awayLegs ?: 0) > (homeLegs ?: 0))
        } else {
            info.text = whenLabel(e.start)
            info.setTextColor(0xFFF2F5F9.toInt())
            // Upcoming rows show no throwing dot, point or leg cell.
            rows[0].set(e.home, false, null, null, false)
            rows[1].set(e.away, false, null, null, false)
        }
        paintDots()
    }

    private fun paintDots() {
        // The current dot is drawn 14 dp wide in the accent colour and the others 5 dp wide and
        // translucent; backgrounds are rebuilt on every call.
        dots.forEachIndexed { i, d ->
            val on = i == index
            d.background = GradientDrawable().apply {
                cornerRadius = dpf(ctx, 3)
                setColor(if (on) 0xFFB57BFF.toInt() else T.alpha(-1, 0.22))
            }
            // Dots without LinearLayout params are skipped rather than resized.
            val lp = d.layoutParams as? LinearLayout.LayoutParams ?: return@forEachIndexed
            val w = dp(ctx, if (on) 14 else 5)
            // Only reassign the width when it changes, to avoid an extra layout pass.
            if (lp.width != w) { lp.width = w; d.layoutParams = lp }
        }
    }

    /** Start time in local time, as "Today", "Tomorrow" or a short date. */
    private fun whenLabel(sec: Long?): String {
        // A null start yields an empty label.
        sec ?: return ""
        val z = CoreZone.system()
        // The start's calendar day in the system zone is matched against today and against now
        // plus 24 hours.
        val d = coreDate(sec * 1000, z)
        return when (d) {
            coreDate(System.currentTimeMillis(), z) -> "Today ${wdTime(sec)}"
            coreDate(System.currentTimeMillis() + 86_400_000, z) -> "Tomorrow ${wdTime(sec)}"
            else -> "${wdWhen(sec, "EEE d MMM")} · ${wdTime(sec)}"
        }
    }

    /**
     * One player line: a throwing marker, face, name, current point and a leg cell.
     */
    private class PreviewRow(private val ctx: Context) {
        private val dot = View(ctx)
        private val face = FrameLayout(ctx)
        private val name = label(ctx, "", 12f, 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        private val point = number(ctx, "", 16f, 0xFFF2F5F9.toInt()).apply { typeface = Fonts.digits(1); gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        private val legs = number(ctx, "", 12f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER }
        private var faceKey: String? = null   // rebuild the photo only when the PERSON changes, not the score
        val view: View = row(ctx, 0, dp(ctx, 9)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(dot, LinearLayout.LayoutParams(dp(ctx, 6), dp(ctx, 6)))
            addView(face, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)))
            addView(free(name), LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(point), LinearLayout.LayoutParams(-2, -1))
            addView(free(legs), LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
        }

        fun set(side: WdSide, throwing: Boolean, pt: String?, leg: Int?, lead: Boolean) {
            // A missing name shows as "Waiting" in a dimmed colour.
            val n = side.name ?: "Waiting"
            dot.background = if (throwing) flat(dpf(ctx, 3), 0xFF22C55E.toInt(), 0) else null
            // The key combines name, photo and flag, so score updates reuse the existing face
            // view.
            val key = "$n|${side.photoUrl}|${side.flagCode}"
            if (key != faceKey) {
                faceKey = key
                face.removeAllViews()
                face.addView(wdFace(ctx, n, 26, side.photoUrl, side.flagCode), FrameLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)))
            }
            name.text = n; name.setTextColor(if (side.name == null) 0x52FFFFFF else 0xFFF2F5F9.toInt())
            point.text = pt ?: ""
            // INVISIBLE rather than GONE keeps the 24 dp slot, so names line up across rows.
            if (leg == null) legs.visibility = View.INVISIBLE
            else {
                legs.visibility = View.VISIBLE
                legs.text = leg.toString()
                // A leading cell gets an accent fill at 10% and a border at 60%; otherwise it gets
                // a white fill at 5% and a border at 12%.
                legs.background = flat(dpf(ctx, 6),
                    if (lead) T.alpha(0xFF22D3EE.toInt(), 0.10) else T.alpha(-1, 0.05),
                    T.alpha(if (lead) 0xFF22D3EE.toInt() else -1, if (lead) 0.60 else 0.12))
            }
        }
    }
}
