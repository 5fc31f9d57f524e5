/*
 * Shows a brand's finance summary for a chosen period and optional league, loaded through
 * Api.brandFinance into a host container that is rebuilt on each load. view() builds the header
 * once: the title, a subtitle and the period segment. load() then fills host with a skeleton, and
 * afterwards with a lock or error state or with the full draw() output. Period picks go through
 * paintSegment and load, and league picks go through a pushed choice screen and load. The debtors
 * and nights expand toggles redraw from the cached response without a new request, and a
 * generation counter drops responses from loads that a newer one has replaced.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.FinancePeriod
import com.zenvotor.app.core.csvOf
import com.zenvotor.app.core.exportFileSlug
import com.zenvotor.app.core.financeCollectedSub
import com.zenvotor.app.core.financeLastNight
import com.zenvotor.app.core.financeLeagueSub
import com.zenvotor.app.core.financeMoney
import com.zenvotor.app.core.financeOwedSub
import com.zenvotor.app.core.financePeriodCaption
import com.zenvotor.app.core.financePeriodLabels
import com.zenvotor.app.core.financePeriodRange
import com.zenvotor.app.core.financeSeasonLabel
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/** Brand finance — creator/admin only (403 → lock state). */
class BrandFinanceScreen(
    ctx: Context,
    private val nav: Nav?,
    private val orgId: String,
    private val brand: String,
) : Screen(ctx) {
    override val parentTitle = brand

    /**
     * body holds the fixed header plus host; only host is cleared and refilled by load, draw and
     * the expand toggles.
     */
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val host = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val segmentBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Captured once when the screen is built, so the season label and every period range are
     * computed from this moment even if the screen stays open across a day or month change.
     */
    private val now = java.util.Calendar.getInstance()
    /**
     * Calendar.MONTH is zero-based, so +1 turns March (2) into 3 before it is passed on.
     */
    private val seasonLabel = financeSeasonLabel(now.get(java.util.Calendar.YEAR),
        now.get(java.util.Calendar.MONTH) + 1)
    private var period = FinancePeriod.SEASON
    /**
     * Null means all leagues; the picker stores this as the empty-string option and converts it
     * back.
     */
    private var leagueId: String? = null
    private var leagueName: String? = null
    /**
     * Last successful response, kept so the expand toggles can rebuild host without refetching.
     */
    private var data: JSONObject? = null
    /**
     * Incremented by every load; a callback carrying an older value is ignored.
     */
    private var gen = 0
    /**
     * The expand flags are reset when the league changes but keep their value when the period
     * changes.
     */
    private var debtorsOpen = false
    private var nightsOpen = false
    private val subtitle = ctx.label(brand, 12.5f, 0x99FFFFFF.toInt())

    /**
     * The segment is added before host so it stays above the reloading content; load starts the
     * first request only after host is attached.
     */
    override fun view(): View {
        body.addView(glTitle(ctx, "Finance"))
        subtitle.setPadding(dp(ctx, 4), 0, 0, 0)
        body.addView(subtitle)
        body.addView(segmentBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        paintSegment()
        body.addView(host, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        load()
        return screenScroll(ctx, body)
    }

    /**
     * Rebuilt on each change so the selected index follows period; listOfNotNull drops a null
     * caption, leaving the subtitle as just the brand.
     */
    private fun paintSegment() {
        segmentBox.removeAllViews()
        subtitle.text = listOfNotNull(brand, financePeriodCaption(period, seasonLabel)).joinToString(" · ")
        segmentBox.addView(glSegment(ctx, financePeriodLabels(seasonLabel),
            FinancePeriod.values().indexOf(period)) { i ->
            val p = FinancePeriod.values().getOrNull(i.toInt()) ?: return@glSegment
            // Re-tapping the current period neither repaints nor refetches.
            if (p != period) {
                period = p; paintSegment(); load()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun load() {
        // Captures this load's generation for the stale check in the callback.
        val my = ++gen
        host.removeAllViews()
        host.addView(ctx.uiSkeleton(220))
        // Uses the captured year, the one-based month and the day of month, so ranges are relative
        // to the construction time.
        val (from, to) = financePeriodRange(period, now.get(java.util.Calendar.YEAR),
            now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH))
        Api.brandFinance(ctx, orgId, from, to, leagueId) { res ->
            if (my != gen) return@brandFinance
            host.removeAllViews()
            // Any result that is not Ok, or an Ok without json, takes the failure path.
            val json = (res as? Api.Res.Ok)?.json
            if (json == null) {
                // A 403 shows a lock state with no retry; every other failure shows an error state
                // whose retry calls load again.
                host.addView(
                    if ((res as? Api.Res.Err)?.code == 403)
                        ctx.uiPartEmpty(R.drawable.ic_lock, "Only brand admins",
                            "Finance is for the brand's creator and admins.")
                    else uiErrorState(ctx, "Couldn't load finance",
                        "Please check your connection and try again.") { load() },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                return@brandFinance
            }
            // Cached before drawing so a toggle rebuild uses this same response.
            data = json
            draw(json)
        }
    }

    /**
     * Appends the sections in a fixed order and expects host to have been cleared by the caller.
     */
    private fun draw(j: JSONObject) {
        val totals = j.optJSONObject("totals")
        host.addView(leagueRow(j), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        host.addView(tiles(totals), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        leaguesSection(j)
        debtorsSection(j)
        attendanceSection(j, totals)
        nightsSection(j)
        host.addView(glFoot(ctx, "Collected is what players actually paid; still owed is what the lists say is missing."))
    }

    private fun leagueRow(j: JSONObject): View {
        // The empty-string id stands for all leagues; entries without an id are skipped, and a
        // missing name becomes "League".
        val arr = j.optJSONArray("leagues")
        val options = mutableListOf("" to "All leagues")
        for (i in 0 until (arr?.length() ?: 0)) {
            val l = arr!!.optJSONObject(i) ?: continue
            val id = str(l, "id") ?: continue
            options.add(id to (str(l, "name") ?: "League"))
        }
        // If the selected id is no longer in the list, the name falls back to "All leagues" while
        // leagueId itself stays set.
        if (leagueId != null) leagueName = options.find { it.first == leagueId }?.second ?: "All leagues"
        else leagueName = null
        // When leagueId is null it matches the "" option, so the row reads "All leagues".
        val cur = options.find { it.first == (leagueId ?: "") }?.second ?: "All leagues"
        return glGroup(ctx, listOf(ctx.glRow(R.drawable.ic_trophy, 0xFF9B6BFF.toInt(), "League",
            value = cur, onClick = {
                nav?.push(GlChoiceScreen(ctx, nav, "League", options, leagueId ?: "", null,
                    onPick = { id ->
                        leagueId = id.takeIf { it.isNotEmpty() }
                        debtorsOpen = false; nightsOpen = false
                        load()
                    }))
            })), 14)
    }

    /**
     * Missing totals show zeros; the owed tile turns red only when the amount is above zero.
     */
    private fun tiles(totals: JSONObject?): View {
        val collected = totals?.optInt("collectedMinor") ?: 0
        val owed = totals?.optInt("owedMinor") ?: 0
        return glKpiRow(ctx, listOf(
            ctx.glKpiTile("Collected", financeMoney(collected),
                financeCollectedSub(totals?.optInt("nights") ?: 0,
                    totals?.optInt("paidEntries") ?: 0), 0xFFFCCB4F.toInt()),
            ctx.glKpiTile("Still owed", financeMoney(owed), financeOwedSub(
                totals?.optInt("debtors") ?: 0),
                if (owed > 0) 0xFFF87171.toInt() else 0xFFF2F5F9.toInt()),
        ))
    }

    /**
     * The section is left out entirely when byLeague is absent or empty.
     */
    private fun leaguesSection(j: JSONObject) {
        val arr = j.optJSONArray("byLeague") ?: return
        if (arr.length() == 0) return
        val rows = mutableListOf<View>()
        for (i in 0 until arr.length()) {
            val l = arr.optJSONObject(i) ?: continue
            rows.add(ctx.glRow(null, 0,
                title = if (l.isNull("leagueId")) "No league" else str(l, "name") ?: "League",
                sub = financeLeagueSub(l.optInt("nights"),
                    if (l.isNull("playersAvg")) null else l.optDouble("playersAvg")),
                value = financeMoney(l.optInt("collectedMinor")),
                valueColor = 0xFFFCCB4F.toInt(), chevron = false))
        }
        // Non-object entries can leave rows empty even when the array was not.
        if (rows.isEmpty()) return
        host.addView(glSectionHead(ctx, "By league"))
        host.addView(glGroup(ctx, rows, 14), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The heading is always shown; an absent or empty list shows a single "Nobody owes anything"
     * row.
     */
    private fun debtorsSection(j: JSONObject) {
        host.addView(glSectionHead(ctx, "Who still owes"))
        val arr = j.optJSONArray("debtors")
        if (arr == null || arr.length() == 0) {
            host.addView(glGroup(ctx, listOf(ctx.glRow(null, 0, "Nobody owes anything", chevron = false)), 14),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)); return
        }
        // Example: 12 debtors collapsed give 5 rows plus "+ 7 more"; expanded they give 12 rows
        // plus "Show fewer".
        val cap = if (debtorsOpen) arr.length() else minOf(arr.length(), 5)
        val rows = mutableListOf<View>()
        for (i in 0 until cap) {
            // Skipped non-object entries still count toward the cap and the "more" count.
            val d = arr.optJSONObject(i) ?: continue
            val last = d.optJSONObject("last")
            val name = str(d, "displayName") ?: "Player"
            rows.add(ctx.glRow(null, 0, title = name + (if (d.optBoolean("guest")) " · no account" else ""),
                sub = financeLastNight(last?.let { str(it, "when") }, last?.let { str(it, "name") }),
                value = financeMoney(d.optInt("owedMinor")),
                valueColor = 0xFFF87171.toInt(), chevron = false))
        }
        // The toggle appears only when there are more than five entries.
        if (arr.length() > 5) {
            rows.add(ctx.glRow(null, 0, if (debtorsOpen) "Show fewer" else
                "+ ${arr.length() - 5} more", onClick = {
                debtorsOpen = !debtorsOpen
                data?.let {
                    // Rebuilds all of host from the cached data, including the league row and
                    // tiles, with no network call.
                    host.removeAllViews()
                    draw(it)
                }
            }))
        }
        host.addView(glGroup(ctx, rows, 14), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun attendanceSection(j: JSONObject, totals: JSONObject?) {
        host.addView(glSectionHead(ctx, "Attendance"))
        val rows = mutableListOf<View>()
        // isNull keeps an absent or null average apart from zero, so the row shows "—" instead of
        // 0.0.
        val avg = if (totals != null && !totals.isNull("playersAvg")) totals.optDouble("playersAvg") else null
        rows.add(ctx.glRow(R.drawable.ic_people, 0xFF9B6BFF.toInt(), "Players per night",
            value = avg?.let { "%.1f".format(it) } ?: "—", chevron = false))
        // The busiest-night row appears only when playersPeak is an object.
        totals?.optJSONObject("playersPeak")?.let { peak ->
            rows.add(ctx.glRow(R.drawable.ic_flame, 0xFFFCCB4F.toInt(), "Busiest night",
                sub = str(peak, "name"), value = peak.optInt("n").toString(), chevron = false))
        }
        rows.add(ctx.glRow(R.drawable.ic_sparkle, 0xFF22D3EE.toInt(), "New players",
            value = (totals?.optInt("newPlayers") ?: 0).toString(), chevron = false))
        // returningShare is a fraction: 0.375 gives Math.round(37.5) = 38, shown as "38 %".
        val ret = if (totals != null && !totals.isNull("returningShare"))
            totals.optDouble("returningShare") else null
        if (ret != null) rows.add(ctx.glRow(R.drawable.ic_repost, 0xFF22D3EE.toInt(),
            "Returning visits", value = "${Math.round(ret * 100)} %", chevron = false))
        // A null average per night is passed to financeMoney as null.
        val per = if (totals != null && !totals.isNull("avgNightMinor")) totals.optInt("avgNightMinor") else null
        rows.add(ctx.glRow(R.drawable.ic_coins, 0xFFFCCB4F.toInt(), "Avg per night",
            value = financeMoney(per), chevron = false))
        val best = bestWeekday(j)
        if (best != null) rows.add(ctx.glRow(R.drawable.ic_calendar, 0xFF9B6BFF.toInt(),
            "Busiest weekday", value = best, chevron = false))
        host.addView(glGroup(ctx, rows, 14), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * dow 1–7 maps to Monday–Sunday through index dow-1, and a missing dow counts as 1. The search
     * starts at 0.0 with a strict comparison, so ties keep the earlier entry, averages of zero or
     * below never win, and an all-zero list returns null, which leaves the row out.
     */
    private fun bestWeekday(j: JSONObject): String? {
        val arr = j.optJSONArray("byWeekday") ?: return null
        val names = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        var bestD = 0.0
        var bestDow: String? = null
        for (i in 0 until arr.length()) {
            val w = arr.optJSONObject(i) ?: continue
            if (w.isNull("playersAvg")) continue
            val a = w.optDouble("playersAvg")
            if (a > bestD) {
                bestD = a; bestDow = names.getOrNull((w.optInt("dow", 1)) - 1)
            }
        }
        // Example: Friday with 12.34 gives "Friday · 12.3"; format uses the default locale, so the
        // decimal separator can vary.
        return bestDow?.let { "$it · ${"%.1f".format(bestD)}" }
    }

    /**
     * The section is left out when nights is absent; an empty array shows a placeholder row.
     */
    private fun nightsSection(j: JSONObject) {
        val arr = j.optJSONArray("nights") ?: return
        if (arr.length() == 0) {
            host.addView(glSectionHead(ctx, "Nights"))
            host.addView(glGroup(ctx, listOf(ctx.glRow(null, 0, "No nights in this period", chevron = false)), 14),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)); return
        }
        host.addView(glSectionHead(ctx, "Nights"))
        // Collapsed, at most 8 nights are shown, and the toggle appears only above 8, as with
        // debtors.
        val cap = if (nightsOpen) arr.length() else minOf(arr.length(), 8)
        val rows = mutableListOf<View>()
        for (i in 0 until cap) {
            val n = arr.optJSONObject(i) ?: continue
            // Nights without an eventId are skipped because their row could not open an event.
            val eventId = str(n, "eventId") ?: continue
            val ename = str(n, "name") ?: "Event"
            val owed = n.optInt("owedMinor")
            // The subtitle joins the league name, the player count and the owed amount only when
            // it is above zero; nights without a fee show a dimmed dash instead of a collected
            // amount.
            rows.add(ctx.glRow(null, 0,
                title = financeLastNight(str(n, "when"), ename),
                sub = listOfNotNull(str(n, "leagueName"), "${n.optInt("players")} players",
                    if (owed > 0) "owed " + financeMoney(owed) else null).joinToString(" · "),
                value = if (n.optBoolean("hasFee")) financeMoney(n.optInt("collectedMinor")) else "—",
                valueColor = if (n.optBoolean("hasFee")) 0xFFFCCB4F.toInt() else 0x52FFFFFF,
                onClick = {
                    openEventCard(nav, ctx, JSONObject().put("id", eventId).put("name", ename)
                        .put("status", str(n, "status") ?: ""), "brand")
                }))
        }
        if (arr.length() > 8) {
            rows.add(ctx.glRow(null, 0, if (nightsOpen) "Show fewer" else
                "+ ${arr.length() - 8} more", onClick = {
                nightsOpen = !nightsOpen
                data?.let {
                    host.removeAllViews(); draw(it)
                }
            }))
        }
        // The export uses the whole array, including the rows hidden by the collapse.
        rows.add(ctx.glRow(R.drawable.ic_share, 0xFF22D3EE.toInt(), "Export CSV",
            sub = "nights of this period", onClick = { shareCsv(arr) }))
        host.addView(glGroup(ctx, rows, 14), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Writes a 13-column header, then one row per night in the same column order; "when" is cut to
     * its first ten characters, and null cells become empty strings before csvOf runs.
     */
    private fun shareCsv(arr: JSONArray) {
        val rows = mutableListOf<List<String?>>(listOf("Night", "Date", "League", "Status", "Players",
            "Paid", "Collected", "Owed", "Adults", "Juniors", "Lucky loser", "Junior players", "New players"))
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            rows.add(listOf(str(n, "name"), str(n, "when")?.take(10), str(n, "leagueName") ?: "",
                str(n, "status") ?: "", n.optInt("players").toString(), n.optInt("paid").toString(),
                financeMoney(n.optInt("collectedMinor")), financeMoney(n.optInt("owedMinor")),
                financeMoney(n.optInt("adultsMinor")), financeMoney(n.optInt("juniorsMinor")),
                financeMoney(n.optInt("llMinor")), n.optInt("juniors").toString(),
                n.optInt("newPlayers").toString()))
        }
        // The CSV is sent as plain text through a chooser; FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work when ctx is not an Activity.
        try {
            ctx.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, exportFileSlug(brand, "finance-nights"))
                    .putExtra(Intent.EXTRA_TEXT, csvOf(rows.map { r -> r.map { it.orEmpty() } })),
                "Export the nights").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            // Any failure to start sharing is reported with a snack instead of crashing.
            windowSnack(ctx, "Couldn't open sharing.", 0xFFF87171.toInt())
        }
    }
}
