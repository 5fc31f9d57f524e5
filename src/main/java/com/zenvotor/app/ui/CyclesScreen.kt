/*
 * Shows a league's cycles as cards, and lets users with a role in the organisation create, extend
 * and close them. load fetches the cycle list and the user's role. Only when a cycle is expanded
 * does it go on to fetch that cycle's standings and events, plus the league's seasons for runners.
 * fill then draws everything from those stored fields through draw. Expanding a card sets open and
 * reloads, so its table and events appear after the next load. Writes go through act, create or
 * closeCycle, which share busy, show errors in note and reload on success.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/**
 * A league's cycles: the several events it plays as one table, and (for
 * people who can run the league) building one and closing it.
 */
class CyclesScreen(
    ctx: Context, nav: Nav,
    private val orgId: String,
    private val leagueId: String,
    private val leagueName: String,
) : ApiScreen(ctx, "Cycles", "This league has no cycles yet", nav) {

    override val parentTitle = "league"
    override val subtitle = "Several events of $leagueName played as one table, with divisions."

    private var cycles: JSONArray? = null
    /**
     * True when brandRole returned any role string; it gates the create form, seating, adding
     * seasons and divisions, and closing.
     */
    private var canRun = false
    /**
     * Id of the single expanded cycle, or null; load only fetches standings and events while it is
     * set.
     */
    private var open: String? = null
    /**
     * Cleared whenever a card is toggled, so an old cycle's table is never drawn under a newly
     * opened one.
     */
    private var standings: JSONObject? = null
    /** The open cycle's events, and (for runners) the league's seasons that could join it. */
    private var events: JSONArray? = null
    private var seasons: JSONArray? = null
    /**
     * Set while a write is in flight so further taps are ignored; the callbacks and refuse reset
     * it.
     */
    private var busy = false

    private val newName = uiInput(ctx, "Cycle name", 1)
    private var structure: Picker? = null
    /**
     * Shared buffer that closeCycle reads and clears; each cycle's own field copies its text here
     * just before closing.
     */
    private val nextName = uiInput(ctx, "Name of the next cycle", 1)
    // Each open cycle's own next-name field, kept so its text survives redraws and reloads.
    private val nextNames = HashMap<String, EditText>()
    private val newDivision = uiInput(ctx, "Division name", 1)
    /**
     * The error line at the top of the screen, hidden until refuse shows it.
     */
    private val note = ctx.label("", 13.5f, 0xFFF87171.toInt()).apply {
        setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 2), 0)
        visibility = View.GONE
    }

    /**
     * Each call is nested in the previous callback so every field is set before then runs; then
     * always receives the cycle-list response r, so the screen's success or failure depends only
     * on that first call.
     */
    override fun load(then: (Api.Res) -> Unit) {
        Api.leagueCycles(ctx, leagueId) { r ->
            cycles = (r as? Api.Res.Ok)?.json?.optJSONArray("cycles")
            // Any role in the organisation lets the user run cycles.
            Api.brandRole(ctx, orgId) { rr ->
                canRun = (rr as? Api.Res.Ok)?.json?.let { str(it, "role") } != null
                // Captured once so the standings and events calls both ask about the same cycle.
                val cur = open
                if (cur == null) then(r)
                else Api.cycleStandings(ctx, cur) { s ->
                    standings = (s as? Api.Res.Ok)?.json
                    // A failed standings call still finishes the load; the table then stays empty
                    // because standings is null. The cycle's events follow, then the seasons a runner may add.
                    Api.cycleEvents(ctx, cur) { e ->
                        events = (e as? Api.Res.Ok)?.json?.optJSONArray("events")
                        // Seasons are fetched only for runners, since only they are shown the Add
                        // pills.
                        if (!canRun) then(r)
                        else Api.leagueSeasons(ctx, leagueId) { l -> seasons = (l as? Api.Res.Ok)?.json?.optJSONArray("seasons"); then(r) }
                    }
                }
            }
        }
    }

    /**
     * Ignores ok and draws from the fields load stored; draw always returns an empty string.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        return draw(into)
    }

    /**
     * Rebuilds the views from the stored fields without fetching anything again.
     */
    private fun redraw() {
        content.removeAllViews()
        draw(content)
    }

    private fun draw(into: LinearLayout): String {
        // note is added first so an error appears above the form and the cards.
        into.addView(free(note), LinearLayout.LayoutParams(-1, -2))
        if (canRun) createBlock(into)
        val list = cycles
        if (list != null && list.length() != 0) {
            into.addView(ctx.dsCountHead("Cycles", list.length()))
            var first = true
            for (i in 0 until list.length()) {
                val c = list.optJSONObject(i) ?: continue
                // The first card has no top margin; each later one is spaced 10dp below the
                // previous one by gap.
                into.addView(cycleCard(c), if (first) LinearLayout.LayoutParams(-1, -2) else gap())
                first = false
            }
            return ""
        }
        into.addView(ctx.dsCountHead("Cycles", null))
        into.addView(
            ctx.uiPartEmpty(R.drawable.ic_trophy,
                "This league has no cycles yet",
                if (canRun) "Start one above." else null),
            LinearLayout.LayoutParams(-1, -2),
        )
        return ""
    }

    private fun gap() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) }

    private fun createBlock(into: LinearLayout) {
        into.addView(ctx.uiSectionHead("Start a cycle"))
        val card = card(ctx)
        card.addView(ctx.cyFormLabel("NAME"))
        card.addView(free(newName), LinearLayout.LayoutParams(-1, -2))
        card.addView(ctx.cyFormLabel("HOW IT IS BUILT").apply {
            setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8))
        })
        // The picker is built once and kept in structure, so the chosen option survives redraws
        // and reloads; it starts on flat.
        val p = structure ?: Picker(ctx,
            listOf("flat" to "one table", "divisions" to "divisions"), "flat").also { structure = it }
        card.addView(free(p), LinearLayout.LayoutParams(-1, -2))
        card.addView(uiSecondary(ctx, "Create cycle") { create() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        into.addView(card, LinearLayout.LayoutParams(-1, -2))
    }

    private fun cycleCard(c: JSONObject): View {
        val id = str(c, "id") ?: ""
        // A missing status counts as draft, so runners still get the close form for it.
        val status = str(c, "status") ?: "draft"
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(18)
        }
        val divisions = str(c, "structure") == "divisions"
        card.addView(ctx.dsListRow(
            dsIconTile(ctx, R.drawable.ic_trophy, DS.VIOLET, 48, 24),
            str(c, "name") ?: "cycle",
            meta = listOf(
                dsMeta(ctx, R.drawable.ic_bars, if (divisions) "divisions" else "one table"),
                dsMeta(ctx, R.drawable.ic_people, "${c.optInt("memberCount", 0)} players")),
            chip = uiStatusChip(ctx, humanEnum(status).uppercase(),
                if (status == "active") ChipTone.GREEN else ChipTone.TEXT3),
        ), LinearLayout.LayoutParams(-1, -2))

        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), 0, dp(ctx, 14), dp(ctx, 14))
        }
        c.optJSONArray("divisions")?.let { divs ->
            if (divs.length() > 0) {
                val names = (0 until divs.length()).mapNotNull {
                    str(divs.optJSONObject(it) ?: return@mapNotNull null, "name") }
                body.addView(ctx.label(names.joinToString(" · "), 12f, DS.MUTED).apply {
                    setPadding(dp(ctx, 2), 0, 0, dp(ctx, 10))
                })
            }
        }
        // Tapping sets or clears open, drops the current standings and reloads; the table and
        // events for the cycle are fetched by that reload.
        body.addView(dsOutlinePill(ctx, if (open == id) "Hide the table" else "Show the table",
            color = DS.CYAN) {
            open = if (open == id) null else id
            standings = null
            reload()
        }, LinearLayout.LayoutParams(-2, -2))

        if (open == id) { tableInto(body, id, c.optJSONArray("divisions")); eventsInto(body, id, divisions) }
        // Runners see the close form on every cycle whose status is not completed.
        if (canRun && status != "completed") closeInto(body, id)

        card.addView(body, LinearLayout.LayoutParams(-1, -2))
        return card
    }

    /**
     * Draws one boxed table per division in the standings; with no standings, or no divisions
     * array in them, nothing is drawn.
     */
    private fun tableInto(card: LinearLayout, id: String, divisions: JSONArray?) {
        val s = standings ?: return
        val divs = s.optJSONArray("divisions") ?: return
        for (di in 0 until divs.length()) {
            val div = divs.optJSONObject(di) ?: continue
            val rows = div.optJSONArray("rows") ?: continue
            str(div, "name")?.let { heading ->
                card.addView(ctx.cyFormLabel(heading).apply {
                    setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8))
                })
            }
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = homeWell(ctx, 14)
                setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 4))
            }
            for (i in 0 until rows.length()) {
                val r = rows.optJSONObject(i) ?: continue
                val line = row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(ctx, 40)
                    setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
                }
                // A hairline goes before every row but the first, because the box is still empty
                // while the first row is handled. Its height is at least 1px even where 0.5dp
                // rounds to 0.
                if (box.childCount > 0) {
                    box.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
                        LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
                }
                // The rank comes from the row's position, so the rows must arrive in order: the
                // third row shows 3.
                line.addView(number(ctx, "${i + 1}", 12f, DS.MUTED),
                    LinearLayout.LayoutParams(uiColDp(ctx, 24), -2))
                line.addView(ctx.label(str(r, "displayName") ?: "—", 14f,
                    0xFFF2F5F9.toInt()).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                line.addView(number(ctx, "${r.optInt("points", 0)}", 14f, 0xFFF2F5F9.toInt()))
                // A runner seats a player into one of the cycle's divisions.
                val uid = str(r, "userId")
                // Builds one menu entry per cycle division that has an id, so divisions A and B
                // give Seat in A and Seat in B. The menu is only added for runners and only when
                // the row has a userId.
                val seats = (0 until (divisions?.length() ?: 0)).mapNotNull { divisions?.optJSONObject(it) }.mapNotNull { d ->
                    val did = str(d, "id") ?: return@mapNotNull null
                    "Seat in ${str(d, "name") ?: "division"}" to { act("Seated.") { Api.cycleSetMember(ctx, id, uid!!, did, it) } }
                }
                if (canRun && uid != null && seats.isNotEmpty()) line.addView(ctx.uiOverflow(seats))
                box.addView(line, LinearLayout.LayoutParams(-1, -2))
            }
            // Empty boxes are skipped. A division without a heading gets a 12dp top margin instead
            // of the label's spacing.
            if (box.childCount > 0) card.addView(box, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, if (str(div, "name") == null) 12 else 0) })
        }
    }

    /** The events played for the cycle; a runner adds the league's other seasons and, for divisions, a division. */
    private fun eventsInto(card: LinearLayout, id: String, divisions: Boolean) {
        // Missing events are treated as an empty list, which shows the "no events" line.
        val ev = events ?: JSONArray()
        // Ids already in the cycle; the runner loop below offers only seasons whose id is not in
        // this set.
        val inCycle = (0 until ev.length()).mapNotNull { ev.optJSONObject(it)?.let { e -> str(e, "id") } }.toSet()
        card.addView(ctx.cyFormLabel("EVENTS").apply { setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8)) })
        if (ev.length() == 0) card.addView(ctx.label("No events in this cycle yet.", 13.5f, DS.MUTED))
        for (i in 0 until ev.length()) {
            val e = ev.optJSONObject(i) ?: continue
            val sid = str(e, "id") ?: continue
            card.addView(ctx.dsListRow(dsIconTile(ctx, R.drawable.ic_calendar, DS.CYAN, 40, 20), str(e, "name") ?: "event",
                onClick = { nav?.push(SeasonScreen(ctx, nav!!, sid, str(e, "name") ?: "event")) }), LinearLayout.LayoutParams(-1, -2))
        }
        if (!canRun) return
        val all = seasons ?: JSONArray()
        for (i in 0 until all.length()) {
            val s = all.optJSONObject(i) ?: continue
            // Seasons without an id, or already in the cycle, get no Add pill.
            val sid = str(s, "id")?.takeIf { it !in inCycle } ?: continue
            card.addView(dsOutlinePill(ctx, "Add ${str(s, "name") ?: "season"}", color = DS.CYAN) { act("Added to the cycle.") { Api.cycleAddSeason(ctx, id, sid, it) } },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
        }
        // The new-division form appears only for cycles built with divisions.
        if (!divisions) return
        card.addView(ctx.cyFormLabel("NEW DIVISION").apply { setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8)) })
        card.addView(free(newDivision), LinearLayout.LayoutParams(-1, -2))
        card.addView(uiSecondary(ctx, "Add division") {
            val n = newDivision.text.toString().trim()
            if (n.isEmpty()) { refuse("Name the division first."); return@uiSecondary }
            // The new division goes below the ones the cycle has.
            val order = cycles?.let { l -> (0 until l.length()).mapNotNull { l.optJSONObject(it) }.firstOrNull { str(it, "id") == id } }
                ?.optJSONArray("divisions")?.length() ?: 0
            // order is the number of divisions in this cycle's last-loaded data, so a cycle with 3
            // divisions sends 3; if the cycle is not found in cycles, it sends 0.
            act("Division added.") { Api.cycleAddDivision(ctx, id, n, order, it) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    }

    /** Runs one runner's write; on success the screen reloads. */
    private fun act(done: String, call: ((Api.Res) -> Unit) -> Unit) {
        // A tap while any write is running is dropped.
        if (busy) return
        busy = true
        // On success newDivision is cleared whatever the write was, the message is shown and the
        // screen reloads. On error refuse shows the message and typed text stays.
        call { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { newDivision.setText(""); note.uiSnackbar(done); reload() }
                is Api.Res.Err -> refuse(r.message)
            }
        }
    }

    private fun closeInto(card: LinearLayout, id: String) {
        // The divider is at least 1px tall, like the table hairlines.
        card.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
            LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))).apply { topMargin = dp(ctx, 16) })
        card.addView(ctx.cyFormLabel("CLOSING THIS CYCLE").apply {
            setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8)) })
        card.addView(ctx.label(
            "Closing seats everyone into a new cycle by promotion and relegation, so the next one needs a name.",
            13.5f, DS.MUTED).apply { setPadding(dp(ctx, 2), 0, 0, dp(ctx, 10)) })
        // One field per cycle id is kept in nextNames, so text typed for a cycle survives redraws
        // and reloads.
        val input = nextNames.getOrPut(id) { uiInput(ctx, "Name of the next cycle", 1) }
        card.addView(free(input), LinearLayout.LayoutParams(-1, -2))
        // Copies this cycle's text into the shared nextName, which closeCycle then trims and
        // checks.
        card.addView(uiSecondary(ctx, "Close and start the next") { nextName.setText(input.text); closeCycle(id) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    }

    // --- actions --------------------------------------------------------

    private fun create() {
        // Ignored while another write runs. A blank or whitespace-only name is refused before any
        // request is made.
        if (busy) return
        val n = newName.text.toString().trim()
        if (n.isEmpty()) { refuse("Name the cycle first."); return }
        busy = true
        // Any earlier error is hidden before the request starts.
        note.text = ""
        note.visibility = View.GONE
        // Falls back to flat if the picker has not been built yet.
        Api.createCycle(ctx, leagueId, n, structure?.value ?: "flat") { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { newName.setText("")
                    note.uiSnackbar("Cycle started."); reload() }
                is Api.Res.Err -> refuse(r.message)
            }
        }
    }

    private fun closeCycle(id: String) {
        if (busy) return
        val next = nextName.text.toString().trim()
        // Closing needs a name because the server call starts the next cycle under it.
        if (next.isEmpty()) { refuse("The next cycle needs a name — closing starts it."); return }
        busy = true
        note.text = ""
        note.visibility = View.GONE
        // On success only the shared buffer is cleared; the cycle's own field in nextNames keeps
        // its text.
        Api.cycleClose(ctx, id, next) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { nextName.setText("")
                    note.uiSnackbar("Closed — $next is open."); reload() }
                is Api.Res.Err -> refuse(r.message)
            }
        }
    }

    /**
     * Also clears busy, so both failed checks and error responses leave the screen ready for
     * another write.
     */
    private fun refuse(text: String) {
        busy = false
        note.text = text
        note.setTextColor(0xFFF87171.toInt())
        note.visibility = View.VISIBLE
    }
}

/** A small one-line form label. */
internal fun Context.cyFormLabel(text: String): TextView =
    caption(this, text, DS.MUTED, 10.5f).apply {
        uiFitOneLine(this, 10f)
        // This 8dp bottom padding is the default; several callers replace it with 16dp above and
        // 8dp below.
        setPadding(dp(this@cyFormLabel, 2), 0, 0, dp(this@cyFormLabel, 8))
    }
