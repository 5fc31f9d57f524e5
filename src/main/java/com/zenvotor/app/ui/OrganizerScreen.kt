/*
 * Builds the organiser hub from the organizer endpoint. fill parses the hub and caches it, then
 * draws tonight's event, the create tools and an event list filtered by phase. The chosen host and
 * phase live in private preferences, so they survive restarts. Tapping a host or phase segment
 * saves the choice and calls reload, which runs fill again from the top. Tonight's card is drawn
 * at once and drawn again when the event's attention list arrives.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.OrgAttention
import com.zenvotor.app.core.OrgHub
import com.zenvotor.app.core.orgAttentionShortLine
import com.zenvotor.app.core.orgChipTone
import com.zenvotor.app.core.orgEventBucket
import com.zenvotor.app.core.orgEventLine
import com.zenvotor.app.core.orgEventsOf
import com.zenvotor.app.core.orgEventsPhase
import com.zenvotor.app.core.orgHeroLine
import com.zenvotor.app.core.orgHostOrAll
import com.zenvotor.app.core.orgTonight
import com.zenvotor.app.core.parseOrganizerAttention
import com.zenvotor.app.core.parseOrganizerHub
import com.zenvotor.app.net.Api

/**
 * The organiser's hub: tonight's event, the events of every host the user runs (filtered by host
 * and phase), and the tools to start a new one — an event for a club or a league, a tournament.
 */
class OrganizerScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "Organize", "Nothing to organise yet", nav) {

    override val parentTitle = "home"
    /**
     * Host and phase are read once at construction and written back on every segment tap. Null
     * means all hosts, or no stored phase.
     */
    private val prefs = ctx.getSharedPreferences("zenvotor.organizer", Context.MODE_PRIVATE)
    private var host: String? = prefs.getString("host", null)
    private var phase: String? = prefs.getString("phase", null)

    override fun load(then: (Api.Res) -> Unit) = Api.meOrganizer(ctx, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val hub = ok.json?.let { parseOrganizerHub(jsonTree(it)) }
        // The hub goes to the cache before the checks below, including when it is null or cannot
        // organise.
        OrganizerHubCache.remember(ctx, hub)
        if (hub == null || !hub.canOrganize) {
            into.addView(ctx.glEmpty("Events you run for a club or a brand show up here.", "Create a tournament") {
                nav?.push(CreateTournamentScreen(ctx, nav))
            })
            // A player who runs nothing yet can still start a quick tournament or a brand.
            hub?.let { tools(into, it) }
            return ""
        }
        // The stored host passes through orgHostOrAll before any section reads it, so tonight,
        // tools and events all filter by the same value.
        host = orgHostOrAll(hub, host)
        tonight(into, hub)
        tools(into, hub)
        events(into, hub)
        return ""
    }

    private fun tonight(into: LinearLayout, hub: OrgHub) {
        val e = orgTonight(orgEventsOf(hub, host)) ?: return
        into.addView(ctx.glSectionHead("Tonight"))
        val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        into.addView(card, LinearLayout.LayoutParams(-1, -2))
        // The hero line and what waits for the organiser come from the event's attention list once it is read.
        fun draw(a: OrgAttention?) {
            // draw clears the card first, so the second call replaces the placeholder rows instead
            // of stacking under them.
            card.removeAllViews()
            card.addView(ctx.glGroup(listOf(ctx.glRow(R.drawable.ic_board, 0xFF22D3EE.toInt(), e.name, orgHeroLine(e, a?.summary, e.scheduledStartAt),
                value = e.chip, valueColor = chipColor(e.chip)) { open(e.id, e.name, e.status) },
                ctx.glRow(R.drawable.ic_bell, 0xFFFBBF24.toInt(), orgAttentionShortLine(a), chevron = false))))
        }
        // The first draw passes null attention so the card appears at once. A reply that parses
        // draws it again, and a failed request leaves the placeholder in place.
        draw(null)
        Api.organizerAttention(ctx, e.id) { r -> (r as? Api.Res.Ok)?.json?.let { parseOrganizerAttention(jsonTree(it)) }?.let { draw(it) } }
    }

    private fun tools(into: LinearLayout, hub: OrgHub) {
        into.addView(ctx.glSectionHead("Start something"))
        // With a host picked, only that host gets a "New event" row. The quick-tournament and
        // brand rows are appended either way.
        val rows = hub.hosts.filter { host == null || it.id == host }.map { h ->
            ctx.glRow(R.drawable.ic_plus, 0xFF34D399.toInt(), "New event for ${h.name}", if (h.kind == "club") "Club night" else "League night") {
                nav?.openOrganizerCreateEvent(ctx, h.kind, h.id, h.name)
            }
        } + ctx.glRow(R.drawable.ic_trophy, 0xFFFBBF24.toInt(), "New quick tournament", "Private · up to 16 players you pick") {
            nav?.push(CreateTournamentScreen(ctx, nav))
        } + ctx.glRow(R.drawable.ic_plus, 0xFF9B6BFF.toInt(), "New brand", "Holds your leagues, events and players") {
            nav?.push(CreateBrandScreen(ctx, nav))
        }
        into.addView(ctx.glGroup(rows))
        // The host switcher appears only with two or more hosts. Index 0 is "All", mapped to a
        // null id. A host id not in the list gives indexOf -1, which is coerced to 0, so "All" is
        // shown selected.
        if (hub.hosts.size > 1) {
            val ids = listOf<String?>(null) + hub.hosts.map { it.id }
            into.addView(ctx.glSegment(listOf("All") + hub.hosts.map { it.name }, ids.indexOf(host).coerceAtLeast(0)) { i ->
                host = ids[i]; prefs.edit().putString("host", host).apply(); reload()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
    }

    private fun events(into: LinearLayout, hub: OrgHub) {
        val all = orgEventsOf(hub, host)
        // The live and paused counts go to orgEventsPhase together with the stored phase. Its
        // result decides both the highlighted segment and which events are listed.
        val current = orgEventsPhase(phase, all.count { orgEventBucket(it) == "live" }, all.count { orgEventBucket(it) == "paused" })
        val phases = listOf("live", "upcoming", "paused", "past")
        into.addView(ctx.glSegment(listOf("Live", "Upcoming", "Paused", "Past"), phases.indexOf(current).coerceAtLeast(0)) { i ->
            phase = phases[i]; prefs.edit().putString("phase", phase).apply(); reload()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        val shown = all.filter { orgEventBucket(it) == current }
        if (shown.isEmpty()) {
            into.addView(ctx.glEmpty("No ${current} events."))
            return
        }
        into.addView(ctx.glGroup(shown.map { e ->
            ctx.glRow(R.drawable.ic_calendar, 0xFF8A94AD.toInt(), e.name, orgEventLine(e, e.scheduledStartAt ?: e.completedAt),
                value = e.chip, valueColor = chipColor(e.chip)) { open(e.id, e.name, e.status) }
        }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    }

    /**
     * Maps the chip's tone to a text colour. Tones other than green, amber and TEXT3 fall back to
     * a more opaque translucent white.
     */
    private fun chipColor(chip: String): Int = when (orgChipTone(chip)) {
        ChipTone.GREEN -> 0xFF34D399.toInt()
        ChipTone.AMBER -> 0xFFFBBF24.toInt()
        ChipTone.TEXT3 -> 0x52FFFFFF
        else -> 0x99FFFFFF.toInt()
    }

    private fun open(id: String, name: String, status: String) {
        // Every organiser event opens with mode "offline", so events that are neither completed
        // nor in session go to the offline event screen, with back leading to "organize".
        openTournament(ctx, nav, id, name, status, "offline", "organize")
    }
}
