/*
 * Builds an opponent's profile section into `root` and rebuilds it from cached server data each
 * time something changes. `show` sets the mode, paints whatever is already cached, and then calls
 * `load`. `load` fetches the mode:period metrics, the plan flag (once) and the per-mode brief.
 * Each callback stores its result in a map or field and calls `paint` again. `paint` clears `root`
 * and redraws the performance table, then either the premium brief or the locked teaser. A
 * generation counter keeps a stale metrics response from repainting over a newer selection.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.TrendKind
import com.zenvotor.app.core.TrendText
import com.zenvotor.app.core.OPPONENT_PERIODS
import com.zenvotor.app.core.OPPONENT_ROWS
import com.zenvotor.app.core.advStakeSampleLine
import com.zenvotor.app.core.advStakesName
import com.zenvotor.app.core.h2hLine
import com.zenvotor.app.core.prepareQuestion
import com.zenvotor.app.core.statsDateRange
import com.zenvotor.app.core.statsTrend
import com.zenvotor.app.core.statsValue
import com.zenvotor.app.core.streakCurrentLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.time.Instant
import org.json.JSONObject

// An opponent's block on a player profile: the performance table per mode and
// period, the premium-only brief (form, event types, current streak) and the
// head-to-head record with you.
class OpponentBlock(
    private val ctx: Context,
    private val nav: Nav?,
    private val userId: String,
    private val name: String,
) {
    /**
     * The only view exposed; `paint` empties and refills it on every call, so anything added to it
     * from outside is lost on the next repaint.
     */
    val root = LinearLayout(ctx).also { it.orientation = LinearLayout.VERTICAL }

    private var mode = "offline"
    private var period = "all"
    /**
     * An absent key means not fetched yet; a key mapped to null means the response had no metrics
     * object or the request failed, and `perfFailed` tells those two apart.
     */
    private val perf = HashMap<String, JSONObject?>() // key mode:period -> metrics
    /**
     * Keys whose most recent fetch did not return `Api.Res.Ok`; `paint` checks this before `perf`,
     * so a failure shows the retry state rather than empty numbers.
     */
    private val perfFailed = HashSet<String>()
    /**
     * An absent mode means the brief is not loaded yet, and null means it failed; `loadBrief`
     * never refetches a key that is present, so a failed brief stays failed for this block.
     */
    private val briefs = HashMap<String, JSONObject?>() // mode -> response
    /**
     * Null until the plan answers; `paint` shows nothing below the table while null, the brief
     * when true and the teaser when false.
     */
    private var premium: Boolean? = null
    /**
     * Bumped on every `load`, so only the callback of the latest request repaints.
     */
    private var gen = 0

    /**
     * Painting first shows cached numbers or a skeleton at once, before any request returns.
     */
    fun show(m: String) {
        mode = m
        paint()
        load()
    }

    /**
     * For example, mode "offline" and period "all" give "offline:all", the key shared by `perf`,
     * `perfFailed` and the retry button.
     */
    private fun key() = "$mode:$period"

    private fun load() {
        val myGen = ++gen
        val k = key()
        // Whether to fetch is decided only by the cache entry, so a key is requested again on each
        // `load` until its first response lands.
        if (!perf.containsKey(k)) {
            if (period == "all") {
                // All time reads the engine window's metrics.
                Api.engineWindow(ctx, userId, mode, { r ->
                    val json = (r as? Api.Res.Ok)?.json
                    perf[k] = json?.optJSONObject("metrics")
                    if (json == null) perfFailed.add(k) else perfFailed.remove(k)
                    // Example: the user switches from "all" to another period, so `gen` goes from
                    // 1 to 2; the late "all" response is still cached but does not paint over the
                    // newer selection.
                    if (myGen == gen) paint() // a newer load owns the paint
                })
            } else {
                // Other periods read the compare endpoint's current metrics.
                Api.engineCompare(ctx, userId, mode, period, null, null, { r ->
                    val json = (r as? Api.Res.Ok)?.json
                    perf[k] = json?.optJSONObject("current")
                        ?.optJSONObject("metrics")
                    if (json == null) perfFailed.add(k) else perfFailed.remove(k)
                    if (myGen == gen) paint() // a newer load owns the paint
                })
            }
        }
        val prem = premium
        if (prem == null) {
            // Requested only while `premium` is null; after the first answer the result is reused.
            Api.myPlan(ctx, { r ->
                premium = (r as? Api.Res.Ok)?.json?.optBoolean("playerPremium", false) == true
                // Any non-Ok response or a missing flag compares unequal to true and sets
                // `premium` to false, which shows the locked teaser.
                if (premium == true) loadBrief() else paint()
            })
        } else if (prem) loadBrief()
    }

    // The premium brief per mode: form, event types, streak and head to head.
    private fun loadBrief() {
        // A cached null also counts as loaded, which matches the failure text asking the user to
        // reopen the profile.
        if (briefs.containsKey(mode)) return
        // Captured so the response is stored under the mode it was requested for, even if the user
        // has switched mode by then.
        val m = mode
        Api.engineBrief(ctx, userId, m, { r ->
            briefs[m] = (r as? Api.Res.Ok)?.json
            // Unlike the metrics callbacks, this repaint is gated on the current mode, not on
            // `gen`.
            if (m == mode) paint()
        })
    }

    private fun statText(value: String, sp: Float, color: Int, bold: Boolean = true) =
        TextView(ctx).apply {
            text = value; setTextColor(color); textSize = sp
            typeface = if (bold) Fonts.strong else MEDIUM
            // Tabular figures give every digit the same width, so stacked values line up.
            fontFeatureSettings = "tnum"
            includeFontPadding = false // a stat value carries no hidden
            // descender padding, so drawn glyph height is what the row centres.
            maxLines = 1
        }

    /**
     * Returns null for a missing key, a JSON null or a non-numeric value; for example, "abc" makes
     * `optDouble` return NaN, which becomes null.
     */
    private fun num(o: JSONObject?, key: String) =
        if (o != null && o.has(key) && !o.isNull(key)) o.optDouble(key).takeUnless { it.isNaN() } else null

    /**
     * Shrinks to as little as 15sp so a long title stays on one line.
     */
    private fun head(title: String) =
        ctx.label(title, 19f, 0xFFF2F5F9.toInt(), true).apply {
            uiFitOneLine(this, 15f)
            setPadding(ctx.dp(2), 0, 0, 0)
        }

    /**
     * Full-width params whose top margin is given in dp.
     */
    private fun lp(top: Int) = LinearLayout.LayoutParams(
        MATCH_PARENT, WRAP_CONTENT,
    ).also { it.topMargin = ctx.dp(top) }

    // A table row: a fixed value column keeps every figure right-aligned to
    // one edge.
    private fun line(label: String, value: TextView, trend: TextView? = null): View =
        ctx.row(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(44)
            setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(6))
            addView(ctx.label(label, 14f, 0x99FFFFFF.toInt()).apply { uiFitOneLine(this, 13.5f) },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (trend != null) addView(trend)
            value.gravity = Gravity.END
            addView(value, LinearLayout.LayoutParams(ctx.uiColDp(72), WRAP_CONTENT))
        }

    /**
     * A divider goes between rows but not before the first; its height is at least one pixel,
     * because 0.5dp can round to 0 on low-density screens.
     */
    private fun lines(rows: List<View>): LinearLayout = ctx.listCard().apply {
        setPadding(0, ctx.dp(2), 0, ctx.dp(2))
        rows.forEachIndexed { i, row ->
            if (i > 0) addView(ctx.rowDivider(), LinearLayout.LayoutParams(
                MATCH_PARENT, Math.max(1, ctx.dp(0.5))).apply {
                leftMargin = ctx.dp(14); rightMargin = ctx.dp(14)
            })
            addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /**
     * Draw order: performance heading, period selector, the metrics state, then the premium
     * section.
     */
    private fun paint() {
        root.removeAllViews()
        root.addView(head("Performance"), lp(24))
        // Changing the period repaints first, showing the cached table or a skeleton, and then
        // fetches if needed.
        root.addView(SegmentRow(ctx, OPPONENT_PERIODS, period, true, { p ->
            period = p; paint(); load()
        }), lp(10))
        val k = key()
        when {
            // Retry clears both entries, so `load` treats the key as never fetched and requests it
            // again.
            perfFailed.contains(k) -> root.addView(
                ctx.uiPartEmpty(R.drawable.ic_signal, "Couldn't load",
                    "The numbers for this period did not arrive.",
                    "Retry", {
                        perf.remove(k); perfFailed.remove(k); load()
                    }),
                lp(12))
            // No entry yet means a request is pending, so a skeleton stands in for the table.
            !perf.containsKey(k) -> root.addView(
                ctx.card().apply { addView(ctx.uiSkeleton(200, 12)) },
                lp(12))
            else -> {
                // May be null after an Ok response without metrics; `num` then yields null for
                // every stat, and `statsValue` formats the missing values.
                val perfJson = perf[k]
                // The first three stats lead as a numbers well, the rest
                // follow as rows.
                val hero = OPPONENT_ROWS.take(3)
                root.addView(
                    ctx.dsNumbersWell(hero.map { (stat, name) ->
                        statsValue(stat, num(perfJson, stat)) to name
                    }),
                    lp(12))
                root.addView(lines(OPPONENT_ROWS.drop(3).map { (stat, name) ->
                    line(name, statText(statsValue(stat, num(perfJson, stat)), 15f, 0xFFF2F5F9.toInt()))
                }), lp(10))
            }
        }

        // With `premium` null the plan is still loading, so nothing is drawn yet.
        when (premium) {
            true -> paintBrief()
            false -> root.addView(lockedRow(), lp(12))
            null -> {}
        }
    }

    // The locked teaser shown without premium; a tap opens the premium info sheet.
    private fun lockedRow(): View =
        ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(72)
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
            background = ctx.rectRipple(ctx.dpf(18), ctx.dsGlass(18))
            isClickable = true
            setOnClickListener { ctx.premiumInfoSheet() }
            addView(ctx.dsIconTile(R.drawable.ic_lock, 0xFF9B6BFF.toInt(),
                48, 24), LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ctx.row(0, ctx.dp(8)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ctx.label("Prepare with the assistant", 15f, 0xFFF2F5F9.toInt())
                        .apply { typeface = MEDIUM; maxLines = 2 },
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(ctx.premiumChip())
                })
                addView(ctx.label("Get the facts about this opponent before your match.",
                    12f, 0xFF8A94AD.toInt()).apply { setPadding(0, ctx.dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ctx.chevronCircle(), LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26)))
        }

    /**
     * Three states: no entry shows a skeleton, a null entry shows the failure message, and a
     * response draws the sections.
     */
    private fun paintBrief() {
        if (!briefs.containsKey(mode)) {
            root.addView(ctx.uiSkeleton(220), lp(12)); return
        }
        val rsp = briefs[mode] ?: run {
            root.addView(ctx.uiPartEmpty(R.drawable.ic_signal,
                "The opponent brief did not load", "Open the profile again to retry."),
                lp(12)); return
        }
        val pl = rsp.optJSONObject("player")
        // The system zone is used to format the streak's date range below.
        val zone = CoreZone.system()

        // Opens the assistant with this opponent as its subject.
        nav?.let { openNav ->
            root.addView(ctx.uiPrimary("Prepare with the assistant", {
                openNav.push(AssistantScreen(
                    ctx, openNav, "player_profile", userId,
                    ask = prepareQuestion(name)))
            }), lp(12))
        }

        val form = pl?.optJSONObject("form")
        // Form: the recent average against the previous one, with its trend.
        val formMetric = form?.optJSONArray("metrics")
        var formKind: TrendText? = null
        var recentAvg: Double? = null
        var beforeAvg: Double? = null
        // Scans every metric; if more than one has the key "average", the last one wins.
        if (formMetric != null) for (i in 0 until formMetric.length()) {
            val m = formMetric.optJSONObject(i) ?: continue
            if (m.optString("key") == "average") {
                formKind = statsTrend(
                    "average", num(m, "abs"), str(m, "trend"),
                    m.optBoolean("comparisonAvailable", false))
                recentAvg = num(m, "current"); beforeAvg = num(m, "previous")
            }
        }
        root.addView(head("Form"), lp(24))
        val trendText = statText(
            formKind?.text ?: "", 14f,
            when (formKind?.kind) {
                TrendKind.BETTER -> 0xFF7FB2FF.toInt()
                TrendKind.WORSE -> 0xFFF2A65A.toInt()
                else -> 0x99FFFFFF.toInt()
            }, bold = false)
            .apply { setPadding(0, 0, ctx.dp(8), 0) }
        // Defaults of 10 and 40 apply when `form` or its keys are missing, so the labels read
        // "Last 10 matches" and "Previous 40".
        val recentN = form?.optInt("recent", 10) ?: 10
        val beforeN = form?.optInt("before", 40) ?: 40
        root.addView(lines(listOf(
            line("Last $recentN matches",
                statText(statsValue("average", recentAvg), 15f, 0xFFF2F5F9.toInt()),
                trendText),
            line("Previous $beforeN",
                statText(statsValue("average", beforeAvg), 15f, 0x99FFFFFF.toInt(), false)),
        )).apply {
            // The note is appended inside the same card, below both rows.
            if (form?.optBoolean("comparisonAvailable", false) != true) {
                addView(ctx.label("Not enough matches yet to compare.", 12f, 0xFF8A94AD.toInt())
                    .apply { setPadding(ctx.dp(14), ctx.dp(2), ctx.dp(14), ctx.dp(12)) })
            }
        }, lp(10))

        // One column per event type; a group without enough matches is muted.
        val stakes = pl?.optJSONArray("stakes")
        // Each event type becomes an equal-weight column, so three types split the card into
        // thirds.
        if (stakes != null && stakes.length() > 0) {
            root.addView(head("By event type · last 50"), lp(24))
            root.addView(ctx.card().apply {
                addView(ctx.row(0, ctx.dp(10)).apply {
                    isBaselineAligned = false
                    for (i in 0 until stakes.length()) {
                        val s = stakes.optJSONObject(i) ?: continue
                        val key = s.optString("stakes")
                        val m = s.optJSONObject("metrics")
                        val sample = s.optJSONObject("sample")
                            ?.optBoolean("enough", false) == true
                        addView(LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(ctx.row(0, ctx.dp(6)).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(View(ctx).apply {
                                    background = flat(ctx.dpf(4), T.stake(key), 0, 0)
                                }, LinearLayout.LayoutParams(ctx.dp(8), ctx.dp(8)))
                                addView(ctx.label(advStakesName(key), 12f, 0x99FFFFFF.toInt()))
                            })
                            addView(statText(
                                statsValue("average", num(m, "average")), 19f,
                                if (sample) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
                                .apply {
                                    layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                        .also { it.topMargin = ctx.dp(4) }
                                })
                            // A missing `metrics` object gives a match count of 0.
                            addView(ctx.label(advStakeSampleLine(
                                m?.optInt("matches", 0) ?: 0, sample), 12f, 0xFF8A94AD.toInt())
                                .apply { maxLines = 2; setPadding(0, ctx.dp(4), 0, 0) })
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    }
                })
            }, lp(10))
        }

        val streak = pl?.optJSONObject("streaks")?.optJSONObject("current")
        if (streak != null) {
            root.addView(head("Current streak"), lp(24))
            ctx.row(0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(72)
                setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
                val glyph = R.drawable.ic_flame
                addView(ctx.dsIconTile(glyph, 0xFF9B6BFF.toInt(),
                    44, 22), LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label(
                        streakCurrentLine(streak.optString("kind"), streak.optInt("length", 0)),
                        16f, 0xFFF2F5F9.toInt(), true))
                    // Both ends must parse as ISO-8601 instants; if either is missing or fails to
                    // parse, the date range line is left out.
                    val fromMs = streak.optJSONObject("from")?.let { str(it, "at") }
                        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                    val toMs = streak.optJSONObject("to")?.let { str(it, "at") }
                        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                    if (fromMs != null && toMs != null) {
                        addView(ctx.label(statsDateRange(fromMs, toMs, zone), 12f, 0xFF8A94AD.toInt()),
                            lp(4))
                    }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }.also { root.addView(ctx.uiSettingCard(listOf(it)), lp(10)) }
        }

        val h2h = rsp.optJSONObject("headToHead")
        if (h2h != null) {
            root.addView(head("Head to head with you"), lp(24))
            val matches = h2h.optInt("matches", 0)
            // A missing match count is read as 0, so it also shows the "haven't played" state.
            if (matches == 0) {
                root.addView(ctx.uiPartEmpty(R.drawable.ic_people,
                    "You haven't played each other yet",
                    "Your matches against $name show up here."),
                    lp(10))
            } else {
                ctx.card().apply {
                    val you = h2h.optJSONObject("you"); val them = h2h.optJSONObject("them")
                    addView(ctx.row(0, ctx.dp(8)).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = ctx.dp(36)
                        addView(ctx.label(
                            if (matches == 1) "1 match" else "$matches matches",
                            14f, 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        // Win counts default to 0 when either side's object or field is missing.
                        addView(statText(h2hLine(
                            you?.optInt("matchesWon", 0) ?: 0,
                            them?.optInt("matchesWon", 0) ?: 0, name),
                            15f, 0xFFF2F5F9.toInt()))
                    })
                    // Both averages go through `statsValue` with the "average" format, so a
                    // missing value on either side is formatted the same way.
                    addView(ctx.dsNumbersWell(listOf(
                        statsValue("average", num(you, "average3D")) to "Your average",
                        statsValue("average", num(them, "average3D")) to "Their average")),
                        lp(12))
                }.let { root.addView(it, lp(10)) }
            }
        }

    }
}
