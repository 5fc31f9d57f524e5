/*
 * Shows a brand's page: it loads the public profile first, then fetches the brand's events and,
 * for a signed-in viewer, the viewer's role and follow state at the same time. The screen shows
 * only after every one of those calls has returned. The fields role, events, following and
 * planUsage are filled by load's callbacks and read by fill, so fill depends on load having
 * finished. fill draws the header, description, follow button, plan usage, event sections and a
 * "More" group. The manager entries in that group appear only when role is non-null. Follow
 * changes go through follow, which reloads the page on success.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.BrandFeedRow
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.brandPlanParts
import com.zenvotor.app.core.brandRoleChip
import com.zenvotor.app.core.brandStatusLine
import com.zenvotor.app.core.buildBrandFeed
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * A brand's page: its mark, name and intro, where it runs, follow, its events live, coming
 * and past, and its player ranking. Those who run the brand also get publishing as the brand,
 * its finance and its settings.
 */
class BrandScreen(
    ctx: Context,
    nav: Nav,
    private val orgId: String,
    private val brandName: String,
) : ApiScreen(ctx, "", "This brand isn't here", nav) {

    override val parentTitle = "back"
    override val showsStatus = false

    /**
     * Null when signed out, when the role call fails or when it returns no "role". It decides
     * whether plan usage is fetched and whether the manager rows are drawn.
     */
    private var role: String? = null
    /**
     * The raw events response, or null if that call failed; fill then draws no event sections.
     */
    private var events: JSONObject? = null
    /**
     * Stays null when signed out or before the first answer, and in that case no follow button is
     * drawn.
     */
    private var following: Boolean? = null
    /** The brand's plan usage, read only by those who run it. */
    private var planUsage: JSONObject? = null

    /**
     * If the profile call fails, its error goes straight to then and no side calls are made.
     */
    override fun load(then: (Api.Res) -> Unit) {
        Api.brandPublic(ctx, orgId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@brandPublic }
            // Counts the side calls still pending: 1 (events) when signed out, 3 (events, role
            // chain, follow state) when signed in. When signed in, the third done() takes left
            // from 1 to 0 and calls then(r) with the profile result. Failed side calls only leave
            // their field null and never fail the page.
            var left = if (Config.signedIn(ctx)) 3 else 1
            val done = { if (--left == 0) then(r) }
            Api.brandTournaments(ctx, orgId) { rt -> events = (rt as? Api.Res.Ok)?.json; done() }
            if (Config.signedIn(ctx)) {
                Api.brandRole(ctx, orgId) { rr ->
                    role = (rr as? Api.Res.Ok)?.json?.str("role")
                    // The role branch calls done() once whether or not it goes on to plan usage,
                    // which keeps the count at 3. Setting planUsage to null also clears a value
                    // left from an earlier load.
                    if (role == null) { planUsage = null; done() }
                    else Api.brandPlanUsage(ctx, orgId) { ru -> planUsage = (ru as? Api.Res.Ok)?.json; done() }
                }
                Api.brandFollowState(ctx, orgId) { rf ->
                    following = (rf as? Api.Res.Ok)?.json?.optBoolean("following", false); done()
                }
            }
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // The profile may come wrapped in "organization" or as the top-level object; with no JSON
        // at all nothing is drawn.
        val p = ok.json?.optJSONObject("organization") ?: ok.json ?: return null
        val name = p.str("name") ?: brandName
        into.addView(ctx.row(0, ctx.dp(14)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ctx.markSquare(name, 64, 16, p.str("logoUrl")))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ctx.label(name, 22f, 0xFFF2F5F9.toInt(), bold = true).apply { maxLines = 2 })
                // Those who run the brand see their part in it.
                brandRoleChip(role)?.let { addView(ctx.dsRoleChip(it, -14494738), LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(4) }) }
                val where = listOfNotNull(p.optJSONArray("cities")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.str("name") }.joinToString(", ").ifEmpty { null }
                }, p.str("countryCode")?.let { countryNameOf(it) }).joinToString(" · ")
                if (where.isNotEmpty()) addView(ctx.label(where, 13f, 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(3), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        p.str("description")?.takeIf { it.isNotBlank() }?.let {
            into.addView(ctx.label(it, 14f, 0x99FFFFFF.toInt()), gap(12))
        }
        following?.let { on ->
            into.addView(if (on) ctx.uiSecondary("Following") { follow(false) } else ctx.uiPrimary("Follow") { follow(true) }, gap(14))
        }

        planUsage?.let { pu ->
            fun JSONObject?.limit() = if (this != null && !isNull("limit")) optInt("limit") else null
            val ev = pu.optJSONObject("eventsThisMonth"); val lg = pu.optJSONObject("leagues")
            into.addView(planUsageLine(ctx, pu.optString("plan") == "organizer",
                brandPlanParts(ev?.optInt("used", 0) ?: 0, ev.limit(), lg?.optInt("used", 0) ?: 0, lg.limit())), gap(12))
        }

        // Accepts the events list under either "tournaments" or "items".
        val rows = events?.optJSONArray("tournaments") ?: events?.optJSONArray("items")
        val feedRows = (0 until (rows?.length() ?: 0)).mapNotNull { rows?.optJSONObject(it) }.mapNotNull { t ->
            val id = t.str("id") ?: return@mapNotNull null
            BrandFeedRow(id, t.str("name") ?: "Event", t.str("status"), parseIso(t.str("startAt") ?: t.str("scheduledStartAt")),
                t.str("leagueId"), t.str("leagueName"), t.str("venueName"), t.str("city"))
        }
        val zone = CoreZone.system()
        // Sorts the rows into live, this week, later and history groups measured from now. History
        // is a list of (label, events) pairs.
        val feed = buildBrandFeed(feedRows, "", null, System.currentTimeMillis(), zone)
        // next is the first of this week's events, or else the first later one; last is the first
        // event of the first history group.
        val next = (feed.thisWeek + feed.later).firstOrNull()
        val last = feed.history.firstOrNull()?.second?.firstOrNull()
        into.addView(ctx.label(brandStatusLine(feed.live.firstOrNull()?.name, next?.name, next?.startMs, 0, null,
            last?.name, last?.startMs, zone).text, 13.5f, 0xFF22D3EE.toInt()), gap(14))
        // History labels are put in sentence case, so "LAST MONTH" becomes "Last month".
        val sections = listOf("Live" to feed.live, "Coming up" to feed.thisWeek + feed.later) +
            feed.history.map { it.first.lowercase().replaceFirstChar { c -> c.uppercase() } to it.second }
        for ((head, list) in sections) if (list.isNotEmpty()) {
            into.addView(ctx.uiSectionHead(head))
            into.addView(ctx.glGroup(list.map { e ->
                ctx.glRow(R.drawable.ic_trophy, 0xFF663BAD.toInt(), e.name,
                    sub = listOfNotNull(e.leagueName, e.venueName, e.city).joinToString(" · ").ifEmpty { null }) {
                    nav?.let { it.push(EventScreen(ctx, it, e.id, e.name)) }
                }
            }), LinearLayout.LayoutParams(-1, -2))
        }

        into.addView(ctx.uiSectionHead("More"))
        val more = mutableListOf(ctx.glRow(R.drawable.ic_trophy, 0xFFF97000.toInt(), "Player ranking") {
            nav?.let { it.push(BrandRankingScreen(ctx, it, orgId, name)) }
        })
        // Publishing, finance and settings are offered only to a viewer who has a role in the
        // brand.
        if (role != null) {
            more += ctx.glRow(R.drawable.ic_publish, 0xFF9B6BFF.toInt(), "Publish as $name") {
                nav?.let { it.push(TracesScreen(ctx, it, PostingAs(orgId, name, Config.KIND_ORGANIZATION))) }
            }
            more += ctx.glRow(R.drawable.ic_coins, 0xFF22C55E.toInt(), "Finance") {
                nav?.let { it.push(BrandFinanceScreen(ctx, it, orgId, name)) }
            }
            more += ctx.glRow(R.drawable.ic_gear, 0xFF8A94AD.toInt(), "Brand settings") {
                // Only the settings entry marks this page stale before it opens another screen.
                nav?.let { markStale(); it.push(BrandSettingsScreen(ctx, it, orgId, name)) }
            }
        }
        into.addView(ctx.glGroup(more), LinearLayout.LayoutParams(-1, -2))
        return ""
    }

    /**
     * On success the local follow state is set first, then the page reloads; an error shows its
     * message in red.
     */
    private fun follow(on: Boolean) {
        val then: (Api.Res) -> Unit = { r ->
            if (r is Api.Res.Ok) { following = on; reload() }
            else if (r is Api.Res.Err) snack(r.message, 0xFFF87171.toInt())
        }
        if (on) Api.brandFollow(ctx, orgId, then) else Api.brandUnfollow(ctx, orgId, then)
    }

    /**
     * Layout params with full width, wrapped height and a top margin given in dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }
}
