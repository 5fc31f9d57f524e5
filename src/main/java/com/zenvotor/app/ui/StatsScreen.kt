/*
 * Defines the face size, in dp, used by the stats screen.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.FinishLine
import com.zenvotor.app.core.FormPoint
import com.zenvotor.app.core.LegLine
import com.zenvotor.app.core.StatsBody
import com.zenvotor.app.core.StatsRowSpec
import com.zenvotor.app.core.TracePublish
import com.zenvotor.app.core.TrendKind
import com.zenvotor.app.core.TrendText
import com.zenvotor.app.core.STATS_PERIODS
import com.zenvotor.app.core.STATS_RESULTS_ROWS
import com.zenvotor.app.core.STATS_SCORING_ROWS
import com.zenvotor.app.core.statsDateRange
import com.zenvotor.app.core.statsValue
import com.zenvotor.app.core.statsVsLabel
import com.zenvotor.app.core.statsSampleLine
import com.zenvotor.app.core.statsBody
import com.zenvotor.app.core.ovrChangePreset
import com.zenvotor.app.core.statsTrend
import com.zenvotor.app.core.statsRecordSub
import com.zenvotor.app.core.streakCurrentLine
import com.zenvotor.app.core.streakLongestLine
import com.zenvotor.app.core.ovrTrend
import com.zenvotor.app.core.advPeriodName
import com.zenvotor.app.core.careerKpiPublish
import com.zenvotor.app.core.formWindow
import com.zenvotor.app.core.recentFormPublish
import com.zenvotor.app.core.kpiDateLabel
import com.zenvotor.app.core.bestLegPublish
import com.zenvotor.app.core.highestFinishPublish
import com.zenvotor.app.core.ovrPanel
import com.zenvotor.app.core.finishCheckoutText
import com.zenvotor.app.core.titlePlaceWord
import com.zenvotor.app.core.profileDate
import com.zenvotor.app.core.whatChangedBasisFor
import com.zenvotor.app.core.whatChangedDelta
import com.zenvotor.app.core.whatChangedHeadline
import com.zenvotor.app.core.whatChangedNowVsBefore
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import java.time.Instant
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

private const val FACE_DP = 56

/** The Stats tab: the OVR header, the source and period controls, and the Standard /
 *  Advanced stat surfaces over the engine's windowed stats. */
class StatsScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {

    private var source = "offline"
    private var period = "last30d"
    private var customFrom: Long? = null
    private var customTo: Long? = null          // exclusive end; ranges show customTo - 1
    private var allTime: JSONObject? = null
    private var cmp: JSONObject? = null
    private var userId: String? = null
    private var shownName: String? = null
    private var generation = 0
    private var loadedAt = 0L
    private var loadedOnce = false
    private var engineFailed = false
    private var pull: PullRefresh? = null

    // OVR header state
    private var overall: JSONObject? = null
    private var ratingFailed = false
    private var ovrDelta: Int? = null   // the shown window's OVR change
    private var bestLegs: org.json.JSONArray? = null
    private var highFinishes: org.json.JSONArray? = null
    private var everLoaded = false

    private var mode = "stats"
    private var modeTouched = false
    private var landedAdv = false

    private var guestNote: GuestNote? = null
    private var premium: Boolean? = null
    private var formPoints: org.json.JSONArray? = null

    // Painted widget handles.
    private val scopeText: TextView = caps("")
    private var countryCode: String? = null
    private var avatarUrl: String? = null
    private val ovrNum: TextView = stat("\u2014", 26f, -854535)
    private val ovrTrendText: TextView = stat("", 13f, -1711276033, false)
    private val ovrSub: TextView = ctx.label("", 12.5f, 1392508927)
    private val ovrBox: LinearLayout = row(ctx, 0, dp(ctx, 12))
    private val faceHost: FrameLayout = FrameLayout(ctx)       // holds the avatar-or-initial badge, repainted as it loads
    private val modeHost = FrameLayout(ctx) // the Standard / Advanced segment, the permanent top row
    private val statsPart = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val advPart = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val adv = AdvancedPart(ctx, nav)
    private val sourceHost = FrameLayout(ctx)
    private val advPeriodChipHolder = FrameLayout(ctx)

    private val periodScroll: HorizontalScrollView = HorizontalScrollView(ctx)
    private val periodRow: LinearLayout = row(ctx, 0, dp(ctx, 8))
    private val periodPills = HashMap<String, TextView>()

    private val sampleRow: LinearLayout = row(ctx, 0, dp(ctx, 8))
    private val sampleText: TextView = ctx.label("", 13f, -1711276033)
    private val sampleIcon: ImageView = icon(ctx, R.drawable.ic_bars, -7695187, 15)
    private val vsIcon: ImageView = icon(ctx, R.drawable.ic_calendar, -7695187, 15)
    private val guestBox: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val advPeriodRow: LinearLayout = row(ctx, 0, dp(ctx, 8))
    private val advPeriodText: TextView = ctx.label("", 12f, -854535).apply { typeface = MEDIUM }
    private val advSampleText: TextView = ctx.label("", 12f, -1711276033)
    private val vsText: TextView = ctx.label("", 13f, -1711276033)      // kept empty

    private val skeleton: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val errorBox: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val emptyBox: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val content: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    private val kAvg: Kpi = kpi("3-dart average", true)
    private val kCo: Kpi = kpi("Checkout %", false)
    private val k180: Kpi = kpi("180s", false)
    private val f9Value: TextView = stat("\u2014", 15.5f, -854535, false)
    private val f9Trend: TextView = stat("", 12.5f, -1711276033, false)
    private val formLine: FormLineView = FormLineView(ctx)
    private val formCard: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    private val rows = HashMap<String, RowViews>()
    private val matchesValue: TextView = stat("\u2014", 15.5f, -854535, false)
    private var records: org.json.JSONObject? = null
    private val recordsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val streaksBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val recentBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val bestBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val recordsSlotAdv = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val recordsSlotLocked = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val lockedSection = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val advExtra = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val kpiAnchor = ctx.shareAnchor { shareKpi() }.apply { visibility = View.GONE }
    private var recentForm = listOf<FormPoint>()   // the recent matches' averages and results, oldest first
    private val formAnchor = ctx.shareAnchor { shareForm() }.apply { visibility = View.GONE }
    private val changedBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL } // the "What changed" cards
    private val statsL = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val statsR = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private lateinit var advTabs: UiTopTabs

    // ── primitives ──────────────────────────────────────────────────────────
    private fun stat(text: String, sizeSp: Float, color: Int, heavy: Boolean = true) =
        TextView(ctx).apply {
            this.text = text; setTextColor(color); textSize = ctx.uiCappedSp(sizeSp)
            typeface = if (heavy) Fonts.strong else MEDIUM
            fontFeatureSettings = "tnum"
            // Large numerals get slightly tighter tracking. Sizes under 20sp keep the default.
            if (sizeSp >= 20f) letterSpacing = -0.02f
            includeFontPadding = false; maxLines = 1
        }

    private fun caps(text: String, color: Int = -7695187): TextView =
        ctx.label(text.uppercase(), 11f, color, true).apply {
            textSize = ctx.uiCappedSp(11f); letterSpacing = 0.06f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun kpi(caption: String, hero: Boolean): Kpi {
        val box = ctx.glKpiTile(caption, "\u2014", "\u2014", hero = hero)
        // The casts rely on the tile's second and third children being the value and sub
        // TextViews. Any other layout throws ClassCastException here.
        val value = box.getChildAt(1) as TextView
        value.fontFeatureSettings = "tnum"
        val sub = box.getChildAt(2) as TextView
        return Kpi(box, value, sub)
    }

    private class Kpi(val box: LinearLayout, val value: TextView, val sub: TextView)
    private class RowViews(val value: TextView, val trend: TextView)
    private class GuestNote(val line: String, val action: String, val onAction: () -> Unit)

    // ── build ───────────────────────────────────────────────────────────────
    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        body.addView(dsHeroHeader(ctx, "Statistics",
                "Your averages, checkouts and form \u2014 online and at the board.", R.drawable.practice_art_local),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        // the Standard / Advanced segment — always the top row; the content below branches on it
        body.addView(modeHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 14) })

        buildShared(body)
        buildStatsPart()
        body.addView(statsPart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        advPart.addView(adv.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        advPart.addView(advExtra, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(advPart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        // Bottom breathing room — without this the last row sits against the screen edge.
        body.addView(View(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(ctx, 24)))
        paintMode()
        paintAll()
        pull = PullRefresh(ctx, screenScroll(ctx, body)).apply { setOnRefresh { reload() } }
        Perf.tagScreen(pull!!, "Stats")
        return pull!!
    }

    override fun onShow() {
        // The screen reloads on show the first time, or when the last finished load is more than
        // 90 s old. loadedAt stays 0 until a load finishes, so it counts as stale until then.
        val stale = System.currentTimeMillis() - loadedAt > 90_000
        if (!loadedOnce || stale) reload()
    }

    private fun setMode(m: String) {
        // Picking the active mode does nothing. A change repaints the segment and the whole
        // screen.
        if (m == mode) return
        mode = m
        paintMode()
    }

    private fun paintMode() {
        modeHost.removeAllViews()
        modeHost.addView(glSegment(ctx, listOf("Standard", "Advanced"),
            if (mode == "stats") 0 else 1) { i ->
            modeTouched = true
            setMode(if (i == 0) "stats" else "advanced")
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        paintAll()
    }

    // ── the shared controls ─────────────────────────────────────────────────
    private fun buildShared(body: LinearLayout) {
        // The portrait + OVR header: tappable → the player's profile.
        run {
            ovrBox.gravity = Gravity.CENTER_VERTICAL
            ovrBox.background = rectRipple(ctx, dpf(ctx, 16),
                GradientDrawable().apply { cornerRadius = dpf(ctx, 16); setColor(GL.CARD) })
            ovrBox.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            ovrBox.isClickable = true
            ovrBox.setOnClickListener {
                // The header only opens the profile once the user is known and navigation exists.
                val u = userId ?: return@setOnClickListener
                val n = nav ?: return@setOnClickListener
                uiHaptic(ovrBox, Haptic.LIGHT)
                n.push(PlayerScreen(ctx, n, u, shownName ?: "player"))
            }
            ovrBox.addView(free(faceHost), LinearLayout.LayoutParams(dp(ctx, 62), dp(ctx, 62)))
            paintPortrait()
            ovrBox.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(caps("OVR"))
                addView(row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(free(ovrNum))
                    addView(free(ovrTrendText))
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 4) })
                ovrSub.setPadding(0, dp(ctx, 4), 0, 0)
                addView(free(ovrSub))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            ovrBox.addView(glChevron(ctx), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
            body.addView(ovrBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }

        advTabs = UiTopTabs(ctx, listOf("offline" to "At the board", "online" to "Online"), source) { pickSource(it) }

        paintSource()
        body.addView(sourceHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })

        // The period selector: Standard gets the pill scroll; Advanced uses a compact
        // chip that opens the period sheet, next to the sample line.
        periodScroll.isHorizontalScrollBarEnabled = false
        periodScroll.overScrollMode = View.OVER_SCROLL_NEVER
        for ((key, name) in STATS_PERIODS) {
            periodPills[key] = periodPill(name) { pickPeriod(key) }.also { periodRow.addView(it) }
        }
        periodScroll.addView(periodRow)
        periodScroll.clipToPadding = false
        periodScroll.dsBleed()
        periodRow.setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        body.addView(periodScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The scroll bleeds 16dp past each side to the screen edge. The row's 16dp padding
            // keeps the first and last pill aligned with the content.
            topMargin = dp(ctx, 12); leftMargin = -dp(ctx, 16); rightMargin = -dp(ctx, 16) })

        sampleRow.gravity = Gravity.CENTER_VERTICAL
        sampleRow.addView(free(sampleIcon), LinearLayout.LayoutParams(dp(ctx, 15), dp(ctx, 15))) // beside sampleText
        sampleRow.addView(free(sampleText), LinearLayout.LayoutParams(0, -2, 1f))
        sampleRow.addView(free(vsIcon), LinearLayout.LayoutParams(dp(ctx, 15), dp(ctx, 15)))    // beside vsText
        sampleRow.addView(free(vsText))
        body.addView(sampleRow, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(ctx, 10); leftMargin = dp(ctx, 2); rightMargin = dp(ctx, 2) })

        // Advanced: source tabs, the period chip, and the sample line — beside them on
        // wide screens, stacked under them otherwise.
        advPeriodRow.gravity = Gravity.CENTER_VERTICAL
        advPeriodRow.minimumHeight = dp(ctx, 48)
        val chip = row(ctx, 0, dp(ctx, 6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), 0, dp(ctx, 10), 0)
            minimumHeight = dp(ctx, 36)
            background = rectRipple(ctx, dpf(ctx, 999),
                homeWell(ctx, 999))
            isClickable = true
            contentDescription = "Select period"
            setOnClickListener { pickPeriodSheet() }
            addView(icon(ctx, R.drawable.ic_calendar, -1711276033, 16),
                LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
            addView(free(advPeriodText))
            addView(icon(ctx, R.drawable.ic_chevron_right, 1392508927, 14)
                .apply { rotation = 90f }, LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
        }
        advPeriodRow.addView(advTabs, LinearLayout.LayoutParams(dp(ctx, 164), -2))
        advPeriodChipHolder.addView(
            chip,
            FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL),
        )
        advPeriodRow.addView(advPeriodChipHolder, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 8) })
        advSampleText.gravity = Gravity.END; advSampleText.maxLines = 1
        // Screens at least 400dp wide keep the sample line beside the period chip. Narrower ones
        // put it on its own row under it.
        val wide = ctx.resources.configuration.screenWidthDp >= 400
        if (wide) advPeriodRow.addView(free(advSampleText), LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 8) })
        body.addView(advPeriodRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        if (!wide) body.addView(free(advSampleText), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })

        // body states
        buildSkeleton()
        body.addView(skeleton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        errorBox.addView(ctx.glEmpty("Couldn't load statistics", "Retry") { reload() })
        body.addView(errorBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        emptyBox.addView(ctx.glEmpty("No matches yet", "Go to Play") { goPlay() })
        body.addView(emptyBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        guestBox.visibility = View.GONE
        body.addView(guestBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
    }

    private fun paintSource() {
        sourceHost.removeAllViews()
        sourceHost.addView(glSegment(ctx, listOf("At the board", "Online"),
            if (source == "offline") 0 else 1) { idx -> pickSource(if (idx == 0) "offline" else "online") },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun paintGuest() {
        guestBox.removeAllViews()
        val g = guestNote ?: return
        guestBox.addView(ctx.glEmpty(g.line, g.action, g.onAction),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun arrangeStats() {
        // Wide screens put Standard's two columns side by side with a 24dp gap. Otherwise they
        // stack full-width.
        val wide = tabletSplit(ctx)
        content.orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        statsL.layoutParams = if (wide) LinearLayout.LayoutParams(0, -2, 1f)
            else LinearLayout.LayoutParams(-1, -2)
        statsR.layoutParams = if (wide) LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 24) }
            else LinearLayout.LayoutParams(-1, -2)
    }

    /**
     * Re-splits Standard's columns and Advanced's layout whenever the screen's layout changes.
     */
    override fun onLayoutChanged(visible: Boolean) { arrangeStats(); adv.arrange() }

    private fun buildStatsPart() {
        statsL.addView(changedBox, LinearLayout.LayoutParams(-1, -2))
        statsL.addView(kpiBlock(), LinearLayout.LayoutParams(-1, -2))
        statsL.addView(basicsBlock(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        statsL.addView(formBlock(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        // Standard's right column: recent matches, then the records behind the blur lock.
        statsR.addView((section("Recent matches", "All matches") { openHistory() } as LinearLayout).apply {
            addView(free(formAnchor), anchorLp()) }, headLp())
        statsR.addView(recentBox)
        statsR.addView(advLink(ctx, "All tournaments") { openTournaments() }, LinearLayout.LayoutParams(-2, -2))
        // Tapping the lock or the Unlock chip switches to Advanced.
        lockedSection.addView(section("Records", null, null), headLp())
        lockedSection.addView(lockedBlock(recordsSlotLocked), LinearLayout.LayoutParams(-1, -2))
        lockedSection.visibility = View.GONE
        statsR.addView(lockedSection, LinearLayout.LayoutParams(-1, -2))
        statsR.addView(
            advancedDoor(),
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 20)
            },
        )

        // Advanced-only extras: compare entry, records, streaks, best tournament result.
        advExtra.addView(uiSecondary(ctx, "Compare periods") { openCompare() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        advExtra.addView(section("Records", null, null), headLp())
        advExtra.addView(recordsSlotAdv, LinearLayout.LayoutParams(-1, -2))
        advExtra.addView(section("Streaks", null, null), headLp())
        advExtra.addView(streaksBox, LinearLayout.LayoutParams(-1, -2))
        advExtra.addView(section("Best tournament result", null, null), headLp())
        advExtra.addView(bestBox, LinearLayout.LayoutParams(-1, -2))
        advExtra.addView(advLink(ctx, "All tournaments") { openTournaments() }, LinearLayout.LayoutParams(-2, -2))

        recordsSlotAdv.addView(recordsBox, LinearLayout.LayoutParams(-1, -2))

        paintRecords()

        content.addView(statsL); content.addView(statsR); arrangeStats()
        statsPart.addView(content, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    }

    private fun headLp() = LinearLayout.LayoutParams(-1, -2)

    /**
     * The tab selection is synced on every pick. A reload happens only when the source actually
     * changes.
     */
    private fun pickSource(key: String) { advTabs.select(key); if (key != source) { source = key; paintSource(); reload() } }

    /** Opens the compare-periods sheet over the current user, source and period. */
    private fun openCompare() {
        val u = userId ?: return
        ComparePeriodsSheet(ctx, u, source, period, customFrom, customTo).show()
    }

    /** The player's tournaments by series, for the place the screen shows. */
    private fun openTournaments() {
        val u = userId ?: return
        val n = nav ?: return
        n.push(TournamentGroupsScreen(ctx, n, u, source))
    }

    // ── period pills ────────────────────────────────────────────────────────
    private fun periodPill(text: String, onTap: () -> Unit) = TextView(ctx).apply {
        this.text = text; textSize = ctx.uiCappedSp(13.5f); typeface = Fonts.semibold
        gravity = Gravity.CENTER; maxLines = 1
        minHeight = dp(ctx, 32); minWidth = dp(ctx, 48)
        setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0); isClickable = true
        setOnClickListener { uiHaptic(this, Haptic.SELECT); onTap() }
    }

    private fun paintPeriods() {
        for ((key, v) in periodPills) {
            val sel = key == period
            v.setTextColor(if (sel) -854535 else -1711276033)
            val bg = GradientDrawable().apply { cornerRadius = dpf(ctx, 999); setColor(if (sel) GL.CARD2 else T.alpha(WHITE, 0.08)); if (sel) setStroke(maxOf(1, dp(ctx, 1)), T.alpha(-6591489, 0.7)) }
            v.background = rectRipple(ctx, dpf(ctx, 999), bg)
        }
        val cf = customFrom; val ct = customTo
        periodPills["custom"]?.text = if (cf != null && ct != null)
            // The stored end is exclusive, so one millisecond is taken off to label the last
            // included day. Example: from day 1 00:00 to day 8 00:00 shows day 1 to day 7.
            statsDateRange(cf, ct - 1L, CoreZone.system()) // inclusive end
        else "Custom\u2026"
    }

    private fun pickPeriod(key: String) {
        if (key == "custom") { pickCustom(); return }
        // Custom always opens the sheet, even when already selected, so the range can be changed.
        // Re-tapping any other active pill does nothing.
        if (key == period) return
        period = key; reload()
    }

    private fun pickCustom() {
        periodSheet(ctx, "Select period", true, "custom", customFrom, customTo) { key, f, t ->
            applyPeriod(key, f, t)
        }
    }

    // Advanced's period chip opens the same picker.
    private fun pickPeriodSheet() {
        periodSheet(ctx, "Select period", true, period, customFrom, customTo) { key, f, t ->
            applyPeriod(key, f, t)
        }
    }

    private fun applyPeriod(key: String, f: Long?, t: Long?) {
        if (key == "custom") {
            // A custom pick is applied even when custom is already the period, because the dates
            // may differ. A pick without both dates is ignored.
            if (f == null || t == null) return
            customFrom = f; customTo = t
        } else if (key == period) return
        period = key; reload()
    }

    // ── KPI strip ───────────────────────────────────────────────────────────
    private fun kpiBlock(): View {
        // "SCOPE · SOURCE" + the share anchor over the KPI tiles.
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        wrap.addView(row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), 0, dp(ctx, 6), dp(ctx, 7))
            addView(free(scopeText), LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(kpiAnchor), anchorLp())
        }, LinearLayout.LayoutParams(-1, -2))
        // Screens at least 600dp wide put all three tiles in one row. Narrower ones give the
        // average its own row above checkout and 180s.
        val tablet = ctx.resources.configuration.screenWidthDp >= 600
        if (tablet) {
            wrap.addView(glKpiRow(ctx, listOf(kAvg.box, kCo.box, k180.box)), LinearLayout.LayoutParams(-1, -2))
        } else {
            wrap.addView(glKpiRow(ctx, listOf(kAvg.box)), LinearLayout.LayoutParams(-1, -2))
            wrap.addView(glKpiRow(ctx, listOf(kCo.box, k180.box)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        }
        return wrap
    }

    private fun basicsBlock(): View {
        // First 9: the trend caption sits left of the value in one row.
        val f9Cell = row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(free(f9Trend))
            addView(free(f9Value))
        }
        return ctx.glGroup(listOf(
            kvRow("First 9 average", f9Cell),
            kvRow("Matches", free(matchesValue)),
        ), 14)
    }

    /** One glGroup row: a label left, a right-aligned value/cell right. */
    private fun kvRow(title: String, right: View): View =
        ctx.glRow(null, 0, title, right = right)
            .apply {
                minimumHeight = dp(ctx, 46)
                setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), dp(ctx, 4))
            }

    private fun formBlock(): View {
        formCard.apply {
            background = GradientDrawable().apply { cornerRadius = dpf(ctx, 16); setColor(GL.CARD) }
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            addView(caps("Form \u00b7 3-dart average"))
            addView(formLine, LinearLayout.LayoutParams(-1, dp(ctx, 72)).apply { topMargin = dp(ctx, 8) })
            visibility = View.GONE
        }
        return formCard
    }

    private fun advancedDoor(): View = ctx.glGroup(listOf(
        ctx.glRow(R.drawable.ic_bars, -210097, "Advanced statistics",
            "Trends, 100+ \u00b7 140+ \u00b7 180 per leg, compare any two periods, records and a written analysis.",
            onClick = { modeTouched = true; setMode("advanced") }),
    ))

    // The records body renders beneath a blur (or dim on older devices); the scrim and
    // the Unlock chip switch to Advanced.
    private fun lockedBlock(inner: View): View {
        val frame = FrameLayout(ctx)
        frame.addView(inner, FrameLayout.LayoutParams(-1, -2))
        // RenderEffect needs API 31. Older devices only dim the records.
        if (Build.VERSION.SDK_INT >= 31) {
            inner.setRenderEffect(RenderEffect.createBlurEffect(dpf(ctx, 14), dpf(ctx, 14), Shader.TileMode.CLAMP))
        } else {
            inner.alpha = 0.4f
        }
        val scrim = View(ctx).apply {
            isClickable = true
            contentDescription = "Advanced statistics"
            setOnClickListener {
                uiHaptic(this, Haptic.LIGHT)
                modeTouched = true
                setMode("advanced")
            }
        }
        // The full-size scrim sits over the blurred records and takes every tap. The record rows
        // underneath can never open a match from the locked card.
        frame.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        // Added after the scrim so the chip draws above it and receives its own taps.
        frame.addView(lockChip(), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        return frame
    }

    private fun lockChip(): View = row(ctx, 0, dp(ctx, 6)).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        background = rectRipple(ctx, dpf(ctx, 999),
            GradientDrawable().apply { cornerRadius = dpf(ctx, 999); setColor(-6591489) })
        isClickable = true
        contentDescription = "Unlock"
        setOnClickListener {
            uiHaptic(this, Haptic.LIGHT)
            modeTouched = true
            setMode("advanced")
        }
        addView(icon(ctx, R.drawable.ic_lock, WHITE, 14), LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
        addView(ctx.label("Unlock", 13f, WHITE, true))
    }

    // ── section headings ────────────────────────────────────────────────────
    private fun section(title: String, action: String?, onAction: (() -> Unit)?): View =
        row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(glSectionHead(ctx, title), LinearLayout.LayoutParams(0, -2, 1f))
            if (action != null && onAction != null) addView(
                uiTertiary(ctx, action) { onAction() },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 6); bottomMargin = -dp(ctx, 10) })
        }

    // ── card 2: Results, Scoring ────────────────────────────────────────────
    private fun rowsBlock(specs: List<StatsRowSpec>): View {
        val rows = ArrayList<View>()
        for (spec in specs) {
            rows += row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 46); setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), dp(ctx, 4))
                addView(ctx.label(spec.label, 16f, -1711276033).apply {
                    typeface = MEDIUM
                    uiFitOneLine(this, 13f)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                val value = stat("\u2014", 15.5f, -854535, heavy = false).apply { gravity = Gravity.END }
                addView(value, LinearLayout.LayoutParams(uiColDp(ctx, 96), -2))
                val trend = stat("", 12.5f, -1711276033, heavy = false).apply { gravity = Gravity.END }
                addView(trend, LinearLayout.LayoutParams(uiColDp(ctx, 64), -2))
                // Rows are keyed by spec key. A later spec with the same key replaces the earlier
                // row's views.
                this@StatsScreen.rows[spec.key] = RowViews(value, trend)
            }
        }
        return ctx.glGroup(rows, 14)
    }

    /** One icon-led value row for records, streaks and the best tournament result:
     *  a badge on the left, the value on the right, a detail line under the title,
     *  and a chevron when the row opens something. */
    private fun valueRow(
        iconRes: Int, fill: Int, title: String, sub: String?, value: String,
        valueColor: Int = -854535, onTap: (() -> Unit)?,
    ): LinearLayout {
        // The minimum width keeps short values such as a single digit lined up across rows.
        val valueView = stat(value, 20f, valueColor).apply { gravity = Gravity.END; minWidth = dp(ctx, 28) }
        val end = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL }
        end.addView(valueView)
        if (onTap != null) end.addView(glChevron(ctx),
            LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
        return ctx.glRow(iconRes, fill, title, sub, right = end, onClick = onTap)
            .apply { minimumHeight = dp(ctx, 60) }
    }

    private val RECORD_ICONS = mapOf(
        "highestFinish" to R.drawable.ic_bolt, "bestLeg" to R.drawable.ic_trophy,
        "bestMatchAverage" to R.drawable.ic_board, "most180sInMatch" to R.drawable.ic_target,
    )
    // The personal-records card: best finish, best leg, best average, most 180s.
    private val RECORD_ROWS = listOf(
        "highestFinish" to "Highest finish",
        "bestLeg" to "Best leg",
        "bestMatchAverage" to "Best match average",
        "most180sInMatch" to "Most 180s in a match",
    )

    private fun paintRecords() {
        val r = records
        val recs = r?.optJSONObject("records")
        val today = System.currentTimeMillis()
        val zone = CoreZone.system()
        // Each record carries its date and tournament under the title; a record with a
        // match id opens that match (or its leg).
        val recRows = ArrayList<View>()
        for ((key, label) in RECORD_ROWS) {
            val rec = recs?.optJSONObject(key)
            val v = num(rec, "value")
            val valueTxt = when {
                v == null -> "\u2014"
                key == "bestLeg" -> "${v.toInt()} darts"
                key == "bestMatchAverage" -> statsValue("average", v)
                else -> v.toInt().toString()
            }
            val ref = rec?.optJSONObject("ref")
            val at = ref?.str("at")?.let { parseIsoMs(it) }
            val sub = if (at != null && ref != null)
                statsRecordSub(ref.str("tournamentName"), at, today, zone) else null
            val matchId = ref?.str("matchId")
            // The empty lambda only makes valueRow draw a chevron for rows with a match id.
            // openRecord on the next line replaces the row's click handling with the real target.
            val row = valueRow(RECORD_ICONS[key] ?: R.drawable.ic_trophy, -6591489,
                label, sub, valueTxt, onTap = if (matchId.isNullOrBlank()) null else {{}})
            // Must run after valueRow so its listeners override the ones glRow set from onTap.
            openRecord(row, key, v, matchId); recRows += row
        }
        recordsBox.removeAllViews()
        recordsBox.addView(ctx.glGroup(recRows), LinearLayout.LayoutParams(-1, -2))

        val streaks = r?.optJSONObject("streaks")
        val current = streaks?.optJSONObject("current")
        val longest = streaks?.optJSONObject("longestWin")
        streaksBox.removeAllViews()
        streaksBox.addView(ctx.glGroup(listOf(
            valueRow(R.drawable.ic_flame, -6591489, "Current streak",
                rangeOf(current, zone).ifEmpty { null },
                if (current == null) "\u2014"
                else streakCurrentLine(current.optString("kind"), current.optInt("length", 0)),
                onTap = null),
            valueRow(R.drawable.ic_trophy, -6591489, "Longest winning streak",
                rangeOf(longest, zone).ifEmpty { null },
                if (longest == null) "\u2014" else streakLongestLine(longest.optInt("length", 0)),
                onTap = null),
        )), LinearLayout.LayoutParams(-1, -2))

        // Best tournament result: one card — place word in its medal colour, tournament
        // name and date; tapping opens the tournament stats page.
        val best = r?.optJSONObject("bestTournamentResult")
        // A missing result or place reads as 0. The row then shows a dash and no medal colour.
        val place = best?.optInt("place", 0) ?: 0
        val at = best?.str("at")?.let { parseIsoMs(it) }
        // Only places 1–3 get a medal colour. Every other place uses the slate fill and the plain
        // value colour.
        val medal = when (place) { 1 -> -868303; 2 -> -3549458; 3 -> -1013188; else -> GL.SLATE }
        val tid = best?.str("tournamentId")
        // Tapping opens the tournament only when the result carries a tournament id.
        val tapTourney: (() -> Unit)? = if (tid != null && best != null) {
            { openTournamentStats(ctx, nav, userId, tid, best.str("tournamentName") ?: "Tournament", source) }
        } else null
        bestBox.removeAllViews()
        bestBox.addView(ctx.glGroup(listOf(
            valueRow(R.drawable.ic_trophy, medal, best?.str("tournamentName") ?: "\u2014",
                at?.let { statsDateRange(it, it, zone) },
                if (best == null || place < 1) "\u2014" else titlePlaceWord(place),
                valueColor = if (place in 1..3) medal else -854535,
                onTap = tapTourney),
        )), LinearLayout.LayoutParams(-1, -2))
    }

    private fun rangeOf(o: org.json.JSONObject?, zone: CoreZone): String {
        // Both ends must parse. Otherwise the result is "", which the streak rows turn into no
        // detail line.
        val fromAt = o?.optJSONObject("from")?.str("at")?.let { parseIsoMs(it) } ?: return ""
        val toAt = o.optJSONObject("to")?.str("at")?.let { parseIsoMs(it) } ?: return ""
        return statsDateRange(fromAt, toAt, zone)
    }

    /**
     * Instant.parse accepts only full ISO-8601 instants with a zone designator. Any other text
     * gives null instead of throwing.
     */
    private fun parseIsoMs(s: String): Long? = try {
        Instant.parse(s).toEpochMilli()
    } catch (e: Exception) {
        null
    }

    private fun openRecord(box: View, key: String, value: Double?, matchId: String?) {
        if (matchId.isNullOrBlank()) {
            // A record without a match id is made inert, including long-press, because the same
            // row object could otherwise keep a listener.
            box.isClickable = false; box.setOnClickListener(null); box.setOnLongClickListener(null); return
        }
        box.background = rectRipple(ctx, 0f, null)
        // A record opens its leg only when the loaded high lists hold an entry with the same match
        // and value. Otherwise it opens the whole match.
        val leg = sameLeg(key, value, matchId)
        if (leg != null) openLeg(box, leg)
        else {
            box.isClickable = true
            box.setOnClickListener {
                uiHaptic(box, Haptic.LIGHT)
                openMatchPage(ctx, nav, matchId, null, "statistics")
            }
        }
        box.setOnLongClickListener {
            if (leg != null && key == "bestLeg") shareLegs(org.json.JSONArray().apply { put(leg) }, 1)
            else if (leg != null && key == "highestFinish") shareFinishes(org.json.JSONArray().apply { put(leg) }, 1)
            // The long-press is consumed only when a leg matched. Otherwise it falls through to
            // normal handling.
            leg != null
        }
    }

    /** The shown leg, for opening it in leg stats, when the match AND the value
     *  match an entry of the loaded high lists. */
    private fun sameLeg(key: String, value: Double?, matchId: String): org.json.JSONObject? {
        value ?: return null
        val arr: org.json.JSONArray
        val field: String
        when (key) {
            "bestLeg" -> { arr = bestLegs ?: return null; field = "dartsUsed" }
            "highestFinish" -> { arr = highFinishes ?: return null; field = "score" }
            else -> return null
        }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Values compare as whole numbers, so a record value of 9.0 darts matches dartsUsed 9.
            // An entry missing the field reads as -1 and never matches.
            if (o.str("matchId") == matchId && o.optInt(field, -1) == value.toInt()) return o
        }
        return null
    }

    private fun openLeg(row: View, o: org.json.JSONObject) {
        val matchId = o.str("matchId") ?: return
        if (matchId.isBlank()) return
        row.isClickable = true
        row.setOnClickListener {
            val n = nav ?: return@setOnClickListener
            uiHaptic(row, Haptic.LIGHT)
            n.push(LegStatsScreen(ctx, n, matchId, o.optInt("setNumber", 1), o.optInt("legNumber", 1), "statistics"))
        }
    }

    // The last 5 matches of the active source from /history. A failed load says so.
    private fun fillRecent(r: Api.Res) {
        recentBox.removeAllViews()
        val ok = r as? Api.Res.Ok
        val matches = ok?.json?.optJSONArray("matches")
        recentForm = (0 until (matches?.length() ?: 0)).mapNotNull { matches?.optJSONObject(it) }.mapNotNull { m ->
            num(m.optJSONObject("stats"), "average3D")?.let { FormPoint(it, m.str("outcome") == "won") }
        }.reversed()
        formAnchor.visibility = if (recentForm.isEmpty()) View.GONE else View.VISIBLE
        if (matches == null || matches.length() == 0) {
            val note = if (ok != null) ctx.glEmpty("No finished matches yet")
                else ctx.glEmpty("Recent matches did not load", "Retry") { reload() }
            recentBox.addView(note, LinearLayout.LayoutParams(-1, -2))
            return
        }
        val rows = ArrayList<View>()
        // At most five rows are shown even if the history returns more. Non-object entries are
        // skipped.
        for (i in 0 until minOf(matches.length(), 5)) {
            val m = matches.optJSONObject(i) ?: continue
            rows += recentRow(m)
        }
        recentBox.addView(ctx.glGroup(rows, 14), LinearLayout.LayoutParams(-1, -2))
    }

    private fun recentRow(m: org.json.JSONObject): View {
        val opp = m.optJSONObject("opponent")
        val oppName = nameOf(opp)
        val score = m.optJSONObject("score")
        val mine = score?.optInt("selfLegsWon", 0) ?: 0
        val theirs = score?.optInt("opponentLegsWon", 0) ?: 0
        val outcome = when (m.str("outcome")) { "won" -> true; "lost" -> false; else -> null }
        val stats = m.optJSONObject("stats")
        // A JSON null average is left out of the detail line instead of showing 0.
        val avg = if (stats != null && !stats.isNull("average3D")) stats.optDouble("average3D") else null
        val date = profileDate(parseIso(m.str("completedAt")), System.currentTimeMillis())
        val sub = listOfNotNull(avg?.let { "Avg ${statsValue("average", it)}" }, date)
            .joinToString(" \u00b7 ").ifEmpty { null }
        val me = shownName ?: "You"
        val matchId = m.optString("matchId")
        // A match without an id gets no tap target.
        val onOpen: (() -> Unit)? = if (matchId.isBlank()) null else {
            {
                val n = nav
                if (n != null) {
                    // The tournament id is read from the match or, failing that, from its nested
                    // tournament object.
                    openMatchPage(ctx, n, matchId, m.str("tournamentId") ?: m.optJSONObject("tournament")?.str("id"),
                        "statistics") { n.push(MatchStatsScreen(ctx, n, matchId, oppName,
                            m.optJSONObject("self")?.str("participantId"))) }
                }
            }
        }
        // 1 won, 2 lost, 0 undecided
        val result = when (outcome) { true -> 1; false -> 2; null -> 0 }
        return ctx.glMatchRow(me, oppName, mine.toString(), theirs.toString(), sub,
            winner = result,
            left1 = ctx.faceWithFlag(me, 28, avatarUrl, countryCode, userId),
            left2 = ctx.faceWithFlag(oppName, 28, opp?.str("avatarUrl"), null),
            onTap = onOpen)
    }

    private fun openHistory() { nav?.push(HistoryScreen(ctx, nav)) }
    private fun goPlay() {
        // Play goes to the lobby for Online and to the offline board for At the board.
        nav?.go(if (source != "offline") "lobby" else "offline")
    }

    // /player: the display name for the portrait, and the best legs / finishes that
    // let records open their leg.
    private fun fillProfile(r: Api.Res) {
        // A failed profile load changes nothing. The previous name and high lists stay.
        val o = (r as? Api.Res.Ok)?.json ?: return
        shownName = o.str("displayName"); paintPortrait()
        bestLegs = o.optJSONArray("bestLegs")
        highFinishes = o.optJSONArray("highFinishes")
        paintOvr(); paintRecords(); paintAnchors()
    }

    // The OVR strip shows the overall rating; the rating failing is shown, not absorbed.
    private fun fillRating(r: Api.Res) {
        val obj = (r as? Api.Res.Ok)?.json
        // Any non-Ok rating answer is shown in the sub line. The strip is not left blank without
        // an explanation.
        ratingFailed = obj == null
        // A JSON null "overall" is treated the same as a missing one.
        overall = obj?.takeIf { !it.isNull("overall") }?.optJSONObject("overall")
        paintOvr()
    }

    private fun paintOvr() {
        val o = overall
        // A JSON null "ovr" is kept apart from 0, so a missing rating shows a dash instead of 0.
        val ovr = if (o != null && !o.isNull("ovr")) o.optInt("ovr") else null
        val card = ovrPanel(ovr, o?.optInt("legs", 0) ?: 0, o?.optInt("legsRequired", 0) ?: 0,
            o?.optBoolean("cardUnlocked", false) ?: false)
        // A locked card never shows a number, even if the server sent one.
        ovrNum.text = if (card.unlocked) (card.ovr?.toString() ?: "\u2014") else "\u2014"
        paintTrend(ovrTrendText, if (card.unlocked) ovrTrend(ovrDelta) else null)
        ovrSub.text = when {
            ratingFailed -> "The rating did not load."
            card.unlocked -> ""
            // The singular is handled apart from the plural. Example: 1 left gives "1 more leg", 3
            // left gives "3 more legs".
            card.left == 1 -> "Play 1 more leg to unlock your OVR."
            else -> "Play ${card.left} more legs to unlock your OVR."
        }
        ovrSub.setTextColor(if (ratingFailed) -107427 else 1392508927)
        // The line is removed when empty so an unlocked OVR has no blank gap under it.
        ovrSub.visibility = if (ovrSub.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The OVR header's portrait badge — avatar + country. */
    private fun paintPortrait() {
        faceHost.removeAllViews()
        faceHost.addView(ctx.faceWithFlag(shownName ?: "", 56, avatarUrl, countryCode, userId),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    // ── skeleton + painting ─────────────────────────────────────────────────
    private fun buildSkeleton() {
        skeleton.addView(glSkeletonGroup(ctx, 1, 132))
        skeleton.addView(glSkeletonGroup(ctx, 1, 92), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        skeleton.addView(glSkeletonGroup(ctx, 2, 46), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        // The skeleton's blocks follow the live order: KPI tiles, basics, form card, then the
        // recent list.
        skeleton.addView(glSkeletonGroup(ctx, 5, 68), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 28) })
    }

    fun reload() {
        // Set before the user is resolved, so a reload that ends in the guest note still counts as
        // having loaded.
        loadedOnce = true
        paintPeriods()
        val u = userId ?: Config.userId(ctx)
        if (u.isNullOrBlank()) {
            // A signed-out viewer gets the sign-in note instead of an error box.
            if (!Config.signedIn(ctx)) {
                guestNote = GuestNote("Sign in to see your statistics", "Sign in") { nav?.go("login") }
                paintAll(); pull?.done(); return
            }
            // signed in but the id is not stored yet — ask the server who this is
            Api.me(ctx) { me ->
                val fetched = me?.str("userId")
                // Storing the fetched id before calling reload again means the second pass skips
                // the account lookup and goes straight to loading.
                if (!fetched.isNullOrBlank()) { userId = fetched; reload() }
                else {
                    // Signed in but the account lookup gave no id: a retry note instead of an
                    // error box.
                    guestNote = GuestNote("Could not tell who is signed in", "Retry") { reload() }
                    paintAll(); pull?.done()
                }
            }
            return
        }
        guestNote = null
        userId = u
        // Each reload takes a new generation number. Every callback below checks it first and
        // drops its result if a newer reload has started since, so a slow answer for an old source
        // or period never paints over the current one.
        val gen = ++generation
        if (period == "all") cmp = null        // All is served by the "all" window alone
        engineFailed = false
        paintAll()
        val mine = source
        val compareNeeded = period != "all"
        // The engine window and (unless "all") the compare both finish the load.
        var partsLeft = if (compareNeeded) 2 else 1
        // Only the engine window and the compare count towards finishing the load. Records,
        // history, profile, rating, plan and form line paint as they arrive and never hold back
        // the skeleton, the pull indicator or loadedAt. Example: for period "all" only the window
        // counts (1 part); otherwise both must answer (2 parts).
        val partDone = {
            partsLeft--
            if (partsLeft <= 0) {
                // everLoaded becomes true only after a load finishes without an engine failure. A
                // later failing load sets it back to false.
                everLoaded = !engineFailed
                pull?.done()
                loadedAt = System.currentTimeMillis()
                paintAll()
            }
        }
        // The all-time window is fetched for every period. It feeds the empty check, and for "all"
        // it is the only metrics source.
        Api.engineWindow(ctx, u, mine) { r -> if (gen != generation) return@engineWindow
            // A non-Ok answer counts as an engine failure but still completes its part, so the
            // load always finishes.
            allTime = (r as? Api.Res.Ok)?.json; if (allTime == null) engineFailed = true; partDone() }
        if (compareNeeded) Api.engineCompare(ctx, u, mine, period, customFrom, customTo) { r -> if (gen != generation) return@engineCompare
            cmp = (r as? Api.Res.Ok)?.json; if (cmp == null) engineFailed = true; partDone() }
        // Records are loaded for the source only, not per period. A failure leaves records null,
        // so the cards show dashes without marking the engine as failed.
        Api.engineRecords(ctx, u, mine) { r -> if (gen != generation) return@engineRecords
            // Records repaint as soon as they arrive, independent of the main load.
            records = (r as? Api.Res.Ok)?.json; paintRecords() }
        // Recent matches: the last 5 of the active source.
        val recMode = if (mine == "offline") "offline_match" else "online_match"
        Api.historyMode(ctx, 5, recMode) { r -> if (gen != generation) return@historyMode
            fillRecent(r) }
        Api.playerProfile(ctx, u, mine) { r -> if (gen != generation) return@playerProfile; fillProfile(r) }
        Api.whatChanged(ctx) { r -> if (gen != generation) return@whatChanged; fillChanged(r) }
        Api.playerRating(ctx, u) { r -> if (gen != generation) return@playerRating; fillRating(r) }
        // The OVR change for the chosen window; windows without a preset show none.
        val preset = ovrChangePreset(period)
        // Periods with no rating-change preset clear the delta at once. Otherwise an old window's
        // OVR change would stay under the new period.
        if (preset == null) { ovrDelta = null; paintOvr() } else Api.ratingChange(ctx, u, preset) { r -> if (gen != generation) return@ratingChange
            val delta = (r as? Api.Res.Ok)?.json?.optJSONObject("overall")
            // A JSON null delta means no change to show, not zero.
            ovrDelta = if (delta != null && !delta.isNull("delta")) delta.optInt("delta") else null
            paintOvr() }
        Api.myProfile(ctx) { r -> if (gen != generation) return@myProfile
            val mp = (r as? Api.Res.Ok)?.json; countryCode = mp?.str("countryCode"); avatarUrl = mp?.str("avatarUrl")
            paintPortrait(); paintOvr() }
        // The plan gates the Advanced mode and the form line.
        Api.myPlan(ctx) { r -> if (gen != generation) return@myPlan
            premium = (r as? Api.Res.Ok)?.json?.optBoolean("playerPremium", false)
            adv.setPremium(premium)
            // Advanced data loads only for premium. The premium reader is moved to Advanced at
            // most once per screen, and never after they picked a mode themselves.
            if (premium == true) {
                adv.load(u, mine, period, customFrom, customTo)
                // a premium reader lands on Advanced once, unless they already chose a mode
                if (!modeTouched && !landedAdv) { landedAdv = true; setMode("advanced") }
            }
            paintAll()
            // The form line is requested only after the plan confirms premium, and it uses the
            // period and range captured in this reload.
            if (premium == true) Api.engineFormLine(ctx, u, mine, period,
                customFrom, customTo) { fr -> if (gen != generation) return@engineFormLine
                // Only the first line's points are drawn. A missing array leaves formPoints null,
                // which hides the form card.
                formPoints = (fr as? Api.Res.Ok)?.json?.optJSONArray("lines")
                    ?.optJSONObject(0)?.optJSONArray("points")
                paintHeroLine() }
        }
    }

    // ── painting ────────────────────────────────────────────────────────────
    private fun metricsNow(): org.json.JSONObject? =
        if (period == "all") allTime?.optJSONObject("metrics") else cmp?.optJSONObject("current")?.optJSONObject("metrics")

    private fun sampleNow(): org.json.JSONObject? =
        if (period == "all") allTime?.optJSONObject("sample") else cmp?.optJSONObject("sampleCurrent")

    // Trended metrics read from compare; unavailable ⇒ null ⇒ no trend.
    private fun trendOf(key: String): TrendText? {
        // "all" has no earlier window, so no metric carries a trend.
        if (period == "all") return null
        val metrics = cmp?.optJSONArray("metrics") ?: return null
        for (i in 0 until metrics.length()) {
            val m = metrics.optJSONObject(i) ?: continue
            if (m.optString("key") == key) return statsTrend(
                key,
                if (m.isNull("abs")) null else m.optDouble("abs"),
                m.str("trend"),
                m.optBoolean("comparisonAvailable", false))
        }
        return null
    }

    /**
     * Absent keys, JSON null and values optDouble cannot read as a number (it returns NaN) all
     * become null, which the formatters show as a dash.
     */
    private fun num(o: org.json.JSONObject?, key: String): Double? =
        if (o == null || !o.has(key) || o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() }

    // Trend text coloured by direction: better / worse / neutral.
    private fun paintTrend(v: TextView, t: TrendText?) {
        v.text = t?.text ?: ""
        v.setTextColor(when (t?.kind) {
            TrendKind.BETTER -> -8408321
            TrendKind.WORSE -> -874918
            else -> -1711276033
        })
    }

    private fun paintKpiSub(k: Kpi, trend: TrendText?, tail: String?) {
        // The sub line needs both a trend and a comparison label. If either is missing it shows a
        // dash in the neutral colour.
        if (trend == null || tail == null) { k.sub.text = "\u2014"; k.sub.setTextColor(-1711276033); return }
        k.sub.text = "${trend.text} $tail"
        k.sub.setTextColor(when (trend.kind) {
            TrendKind.BETTER -> -14498466; TrendKind.WORSE -> -107427; else -> -1711276033
        })
    }

    // The short comparison tail for the checkout tile.
    private fun vsShort(days: Int?): String? = when (period) {
        "last30d" -> "vs last 30 days"
        "month" -> "vs last month"
        "last50" -> "vs last 50"
        "custom" -> if (days != null && days > 0) "vs $days days before" else null
        else -> null
    }

    // The period and the source as ONE line above the KPI tiles ("LAST 30 DAYS · AT THE BOARD").
    private fun scopeLine(): String {
        val f = customFrom; val t = customTo
        // Unknown period keys fall back to the key itself. A custom period without both dates
        // shows its name.
        val p = if (period == "custom" && f != null && t != null)
            statsDateRange(f, t - 1L, CoreZone.system())
        else STATS_PERIODS.firstOrNull { it.first == period }?.second ?: period
        val src = if (source == "offline") "At the board" else "Online"
        return "$p \u00b7 $src"
    }

    private fun paintAll() {
        paintPeriods()

        // ── derive the body state (statsBody) ───────────────────────────────
        val allTestTotal = allTime?.optJSONObject("metrics")?.optInt("matches", 0) ?: 0
        // On the first load the body stays LOADING until the all-time window and, unless the
        // period is "all", the compare have both arrived. Once everLoaded is true, a reload keeps
        // the previous numbers on screen instead of going back to the skeleton. cmp is not cleared
        // on a period change, so the old compare shows until the new one lands.
        val loadedScope = everLoaded || (allTime != null && (period == "all" || cmp != null))
        val sn = sampleNow()
        // The empty state is decided by the all-time match total, not by the chosen window. A
        // player with matches outside the window gets the thin/full body, not "No matches yet".
        val body = statsBody(loadedScope, engineFailed, allTestTotal, sn?.optBoolean("enough", false) ?: false)

        skeleton.visibility = if (body == StatsBody.LOADING) View.VISIBLE else View.GONE
        errorBox.visibility = if (body == StatsBody.ERROR) View.VISIBLE else View.GONE
        emptyBox.visibility = if (body == StatsBody.EMPTY) View.VISIBLE else View.GONE
        val withData = body == StatsBody.THIN || body == StatsBody.FULL
        content.visibility = if (withData) View.VISIBLE else View.GONE

        // Standard/Advanced: a known free user in Advanced sees the locked Advanced part;
        // a premium user sees it once data is there; until premium is known, nothing.
        val basic = mode == "stats"
        // Advanced counts as locked only when the plan is known to be free. While premium is still
        // null, Advanced shows nothing at all.
        val advLocked = !basic && premium == false
        statsPart.visibility = if (basic) View.VISIBLE else View.GONE
        advPart.visibility = when {
            basic -> View.GONE
            advLocked -> View.VISIBLE
            // Premium not yet known: the Advanced part stays hidden rather than flashing the
            // locked view.
            premium != true -> View.GONE
            body == StatsBody.THIN || body == StatsBody.FULL -> View.VISIBLE
            else -> View.GONE
        }
        // A locked Advanced view shows only the lock, not the loading, error or empty boxes of the
        // data underneath.
        if (advLocked) { skeleton.visibility = View.GONE; errorBox.visibility = View.GONE; emptyBox.visibility = View.GONE }

        // Controls that have no meaning in the current state stay hidden. Premium Advanced
        // swaps Standard's source segment and period pills for its own period row.
        val errorShown = body == StatsBody.ERROR && !advLocked
        val advPremium = !basic && premium == true
        val contentVisible = !advLocked && (body == StatsBody.LOADING || body == StatsBody.THIN || body == StatsBody.FULL)
        // The OVR header hides behind the error box and in premium Advanced.
        ovrBox.visibility = if (!errorShown && !advPremium) View.VISIBLE else View.GONE
        // The source segment hides behind errors, the lock and premium Advanced. Premium Advanced
        // has its own source tabs in advPeriodRow.
        sourceHost.visibility = if (!errorShown && !advLocked && !advPremium) View.VISIBLE else View.GONE
        periodScroll.visibility = if (contentVisible && !advPremium) View.VISIBLE else View.GONE
        sampleRow.visibility = if (contentVisible && !advPremium) View.VISIBLE else View.GONE
        advPeriodRow.visibility = if (!errorShown && advPremium) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the chip's width in the row, so the source tabs and
        // sample text do not shift while loading.
        advPeriodChipHolder.visibility = if (contentVisible && advPremium) View.VISIBLE else View.INVISIBLE
        advSampleText.visibility = if (contentVisible && advPremium) View.VISIBLE else View.GONE
        val f = customFrom; val t = customTo                              // the engine's [from, to) range
        // Same inclusive-end labelling as the period pill. Other periods use the Advanced short
        // name.
        advPeriodText.text = if (period == "custom" && f != null && t != null)
            statsDateRange(f, t - 1L, CoreZone.system())
        else advPeriodName(period)

        val m = metricsNow()
        val s = "legs"
        sampleText.text = if (sn == null) "" else statsSampleLine(sn.optInt("matches", 0), sn.optInt("legs", 0))
        advSampleText.text = sampleText.text
        // The whole days in the custom range, truncated. Example: day 1 00:00 to day 8 00:00 is
        // 604_800_000 ms, so 7 days. A 36-hour range gives 1, and anything under 24 hours gives 0,
        // so vsShort returns null and the checkout tile shows a dash.
        val customDays = if (period == "custom" && f != null && t != null) ((t - f) / 86_400_000L).toInt() else null
        vsText.text = ""
        // INVISIBLE keeps the icon's 15dp slot, so the row's layout holds steady while the sample
        // line is empty.
        sampleIcon.visibility = if (sampleText.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        vsIcon.visibility = if (vsText.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        // A guest sees the note and no period/source chrome over it.
        val guest = guestNote != null
        guestBox.visibility = if (guest) View.VISIBLE else View.GONE
        // The guest overrides run after every other visibility rule, so they always win over the
        // body state.
        if (guest) {
            skeleton.visibility = View.GONE; errorBox.visibility = View.GONE
            emptyBox.visibility = View.GONE; content.visibility = View.GONE
            periodScroll.visibility = View.GONE; sampleRow.visibility = View.GONE
            advPeriodChipHolder.visibility = View.INVISIBLE; advSampleText.visibility = View.GONE
            paintGuest()
        }

        scopeText.text = scopeLine().uppercase()
        kAvg.value.text = statsValue("average", num(m, "average"))
        paintKpiSub(kAvg, trendOf("average"), statsVsLabel(period, customDays))
        kCo.value.text = statsValue("checkoutPct", num(m, "checkoutPct"))
        paintKpiSub(kCo, trendOf("checkoutPct"), vsShort(customDays))
        // The raw 180 count for the window. Its trend below compares the per-leg rate instead.
        k180.value.text = if (m != null) m.optInt("count180", 0).toString() else "\u2014"
        paintKpiSub(k180, trendOf("per180"), "per leg")

        f9Value.text = statsValue("first9Average", num(m, "first9Average"))
        paintTrend(f9Trend, trendOf("first9Average"))
        // The Matches row folds the leg count in.
        matchesValue.text = m?.let {
            // The leg word follows the count. Example: 4 matches and 1 leg gives "4 · 1 leg", 12
            // legs gives "4 · 12 legs".
            val mat = it.optInt("matches", 0); val lg = it.optInt("legsPlayed", 0); "$mat · $lg ${if (lg == 1) "leg" else s}"
        } ?: "—"

        for ((key, rv) in rows) {
            rv.value.text = when (key) {
                "matches" -> m?.optInt("matches", 0)?.toString() ?: "\u2014"
                "legsWon" -> m?.let { "${it.optInt("legsWon", 0)} / ${it.optInt("legsPlayed", 0)}" } ?: "\u2014"
                else -> statsValue(key, num(m, key))
            }
            val spec = (STATS_RESULTS_ROWS + STATS_SCORING_ROWS).firstOrNull { it.key == key }
            // Only rows whose spec is marked trended get a trend. Other rows have their trend text
            // cleared.
            paintTrend(rv.trend, if (spec?.trended == true) trendOf(key) else null)
        }

        paintHeroLine()
        paintRecords()
        paintAnchors()
    }

    /** The form line (premium, enough sample, at least 2 points), the Advanced extras,
     *  and where the records box lives: the locked slot for free users, else Advanced's. */
    private fun paintHeroLine() {
        val sn = sampleNow()
        // Reads the same sample as the body, so the form line follows the "enough" flag of the
        // shown window.
        val enough = sn?.optBoolean("enough", false) ?: false
        // The form line needs premium, an "enough" sample and at least two points to draw a line.
        val formShown = premium == true && enough && (formPoints?.length() ?: 0) >= 2
        formCard.visibility = if (formShown) View.VISIBLE else View.GONE
        if (formShown) formPoints?.let { formLine.set(it) }

        // Advanced extras show only for premium. Free users see the records through the locked
        // slot instead.
        advExtra.visibility = if (premium == true) View.VISIBLE else View.GONE
        // Both slots stay hidden while premium is unknown.
        lockedSection.visibility = if (premium == false) View.VISIBLE else View.GONE
        // The one recordsBox moves between the two slots; a view has exactly one parent.
        val wantParent = if (premium == false) recordsSlotLocked else recordsSlotAdv
        // The identity check makes repeated paints a no-op when the box is already in the right
        // slot. Detaching from the old parent first is required, because adding a view that still
        // has a parent throws IllegalStateException.
        if (recordsBox.parent !== wantParent) {
            (recordsBox.parent as? ViewGroup)?.removeView(recordsBox)
            wantParent.addView(recordsBox, LinearLayout.LayoutParams(-1, -2))
        }
    }

    // Record long-press → share the best leg or the highest finish.
    private fun shareLegs(arr: org.json.JSONArray, n: Int) {
        val legs = ArrayList<LegLine>()
        // Reads at most n entries. Missing values default to 0 darts and set/leg 1.
        for (i in 0 until minOf(arr.length(), n)) arr.optJSONObject(i)?.let {
            legs += LegLine(it.optInt("dartsUsed", 0), num(it, "avg"), it.optInt("setNumber", 1), it.optInt("legNumber", 1))
        }
        // With n = 1 only the first entry is shared. An empty or malformed list shares nothing.
        val top = arr.optJSONObject(0) ?: return
        share("Best leg \u00b7 ${top.optInt("dartsUsed", 0)} darts",
            bestLegPublish(legs, shownName))
    }

    private fun shareFinishes(arr: org.json.JSONArray, n: Int) {
        val fins = ArrayList<FinishLine>()
        for (i in 0 until minOf(arr.length(), n)) arr.optJSONObject(i)?.let { h ->
            // offline finishes carry no checkout route
            val hOffline = h.optBoolean("offline", false)
            val darts = ArrayList<Pair<Int, Int>>().apply {
                h.optJSONArray("darts")?.let { dartsArr ->
                    for (i in 0 until dartsArr.length()) dartsArr.optJSONObject(i)
                        ?.let { d -> add(d.optInt("segment", 0) to d.optInt("multiplier", 1)) }
                }
            }
            // Offline finishes share an empty route, because they carry no darts to build one
            // from.
            fins += FinishLine(h.optInt("score", 0),
                if (hOffline) "" else finishCheckoutText(false, darts))
        }
        val top = arr.optJSONObject(0) ?: return
        share("Checkout \u00b7 ${top.optInt("score", 0)}",
            highestFinishPublish(fins, shownName))
    }

    /** Opens the share sheet for a recipe; publishing goes through the user trace. */
    private fun share(caption: String, recipe: TracePublish?) {
        recipe ?: return
        ctx.showShareSheet(caption, recipe, nav, { note, then ->
            Api.publishUserTrace(ctx, recipe, note, then)
        }, { })
    }

    /** What moved most over the player's last matches, one card each; Hide dismisses a card for good. */
    private fun fillChanged(r: Api.Res) {
        changedBox.removeAllViews()
        val cards = (r as? Api.Res.Ok)?.json?.optJSONArray("cards") ?: return
        for (i in 0 until cards.length()) {
            val c = cards.optJSONObject(i) ?: continue
            val key = c.str("key") ?: continue
            val abs = num(c, "abs") ?: continue
            val delta = whatChangedDelta(key, abs, c.str("trend"))
            val card = ctx.card()
            card.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(caps("What changed"), LinearLayout.LayoutParams(0, -2, 1f))
                c.str("id")?.let { id -> addView(uiTertiary(ctx, "Hide") {
                    Api.dismissInsight(ctx, id) { res -> if (res is Api.Res.Ok) changedBox.removeView(card) }
                }) }
            })
            card.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ctx.label(whatChangedHeadline(key, abs, c.str("trend")), 16f, -854535, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(stat(delta.text, 14f, when (delta.kind) { TrendKind.BETTER -> -14498466; TrendKind.WORSE -> -107427; else -> -1711276033 }, false))
            })
            card.addView(ctx.label(whatChangedNowVsBefore(key, num(c, "current"), num(c, "previous")), 13f, -1711276033))
            card.addView(ctx.label(whatChangedBasisFor(c.optInt("recent"), c.optInt("baseline"), c.str("where"), source), 12f, 1392508927))
            changedBox.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        }
    }

    // ── the KPI strip's career share ────────────────────────────────────────
    private fun cutName(): String = if (source == "offline") "Offline" else "Online"

    private fun kpiRecipe(): TracePublish? {
        // Only the "all" window yields a career card.
        if (period != "all") return null
        // Only the "all" window yields a career card. It needs the all-time metrics to have
        // loaded.
        val m = allTime?.optJSONObject("metrics") ?: return null
        // Calendar months start at 0, so the label adds one. Example: MONTH 0 is month 1.
        val cal = Calendar.getInstance()
        val checkoutPct = num(m, "checkoutPct")
        // The dart total is passed only when the metrics include it. A missing key gives null, not
        // 0.
        return careerKpiPublish(shownName, source,
            num(m, "average"), checkoutPct, num(m, "first9Average"),
            m.optInt("count180", 0), m.optInt("matches", 0),
            m.optInt("darts", 0).takeIf { m.has("darts") },
            kpiDateLabel(cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DATE]))
    }

    private fun paintAnchors() {
        kpiAnchor.visibility = if (kpiRecipe() != null) View.VISIBLE else View.GONE
    }

    // A 44dp touch target that bleeds into the header's padding.
    private fun anchorLp(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)).apply {
            // The negative margins let the 44dp touch target grow into the header's padding
            // without making the row taller.
            topMargin = -dp(ctx, 12)
            bottomMargin = -dp(ctx, 12)
            rightMargin = -dp(ctx, 8)
        }

    private fun shareKpi() = share("Career \u00b7 ${cutName()}", kpiRecipe())

    /** The recent matches' form as a card: their average and wins. */
    private fun shareForm() {
        val points = formWindow(recentForm, 5)
        share("Recent form \u00b7 ${cutName()}", recentFormPublish(points, points.size))
    }
}
