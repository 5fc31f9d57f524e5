/*
 * Shows online tournaments for one tab at a time and keeps a live countdown on the upcoming tab.
 * load fetches the player's entry bands once, then the lobby for the current tab. fill keeps that
 * response in last and passes it to draw, which builds a large card for the earliest open event
 * plus titled sections of smaller cards. Sort changes and "See all" rebuild from last through
 * redraw, while a tab switch clears expanded and reloads. heroCard, paintHero and a one-second
 * Handler loop share heroAt, heroCells and heroDays, and the loop only runs between onShow and
 * onHide. The fetched bands decide which cards are gated, with a gold tint and a refusal pill.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.BAND_UNKNOWN
import com.zenvotor.app.core.Band
import com.zenvotor.app.core.bandRefusal
import com.zenvotor.app.core.tournamentTerms
import com.zenvotor.app.core.entryLabel
import com.zenvotor.app.core.startsIn
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Online tournaments by tab (upcoming, live, finished). On the upcoming tab the earliest open event
// gets a large card with a countdown that ticks once a second.
class OnlineTournamentsScreen(
    ctx: Context,
    nav: Nav,
) : ApiScreen(
        ctx,
        "",
        "No open events right now",
        nav,
        R.drawable.empty_events,
    ) {
    /**
     * Lobby key for the selected segment. It is sent with every lobby load and, on the live and
     * finished tabs, it is also the name of the JSON array that draw reads, so it must match the
     * lobby's field names.
     */
    private var tab = "upcoming"

    /**
     * Sort key read by ordered and sortLabel; any value other than players or entry falls back to
     * start order. It is kept when the tab changes.
     */
    private var sort = "start"

    // Section titles whose full list was opened with "See all".
    private val expanded = HashSet<String>()

    // Last lobby response, kept so a sort or "See all" can redraw without reloading.
    private var last: JSONObject? = null

    /**
     * Entry-band response. It stays null until a band fetch gives an Ok result, and while it is
     * null bandOf answers BAND_UNKNOWN for every class.
     */
    private var bands: JSONObject? = null

    // Local wall-clock time the big card's countdown runs to.
    private var heroAt: Long? = null

    /**
     * The three countdown number views in display order, appended by heroCard and written by
     * paintHero. draw empties the list on every build so a card that was removed is not painted.
     */
    private var heroCells: List<TextView> = emptyList()

    // Whether the big card's unit labels read days, hours, minutes.
    private var heroDays = false

    /**
     * True between onShow and onHide; the tick loop reposts itself only while this holds, and
     * heroCard starts the loop only when it is set.
     */
    private var shown = false

    /**
     * Shows the placeholder text until the wallet reports a balance.
     */
    private val walletPill =
        dsStatusPill(ctx, R.drawable.ic_cash, "— RUD", 0xFFFCCB4F.toInt()).apply {
            contentDescription = "Your RUD balance"
        }
    /**
     * Wallet listener: a null balance restores the placeholder, any other value goes through
     * rudText, and in both cases the pill's visibility is set to GONE.
     */
    private val walletL: (Int?) -> Unit = {
        walletPill.text = it?.let(::rudText) ?: "— RUD"
        walletPill.visibility = View.GONE
    }

    /**
     * Repaints the countdown, then schedules itself one second later while the screen is shown and
     * a countdown target exists, so the chain stops by itself once either goes away. It reads
     * tickH only when it runs, which is after construction, so tickH can be declared below it.
     */
    @Suppress("MemberVisibilityCanBePrivate") private val tickR: Runnable =
        object : Runnable {
            override fun run() {
                paintHero()
                if (shown && heroAt != null) tickH.postDelayed(this, 1000)
            }
        }
    private val tickH = Handler(Looper.getMainLooper())

    override val refillOnLayoutChange = true

    /**
     * Builds the title row with the wallet pill and the three-way tab control above the scrolling
     * content.
     */
    override fun header(into: LinearLayout) {
        into.addView(
            dsPageTitleWith(
                ctx,
                "Online tournaments",
                "Compete with players from around the world.",
                walletPill.free(),
            ),
        )
        into.addView(
            dsSegTabs(
                ctx,
                listOf("upcoming" to "Upcoming", "ongoing" to "Live", "finished" to "Finished"),
                tab,
            ) { k ->
                if (tab != k) {
                    // A tap on the active tab is ignored. A new tab starts with every section
                    // collapsed and loads its own lobby.
                    tab = k
                    expanded.clear()
                    reload()
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = ctx.dp(16) },
        )
    }

    private fun paintHero() {
        val at = heroAt ?: return
        // Whole seconds left, clamped at zero so a start that has passed shows 00 in every cell
        // rather than negative numbers.
        val delta = (at - System.currentTimeMillis()).coerceAtLeast(0) / 1_000
        // When the card was built with a day or more left the cells read days, hours, minutes;
        // otherwise hours, minutes, seconds. For example, 90,061 s gives 01 01 01, and 3,725 s
        // gives 01 02 05.
        val parts =
            if (heroDays) {
                listOf(delta / 86_400, (delta % 86_400) / 3_600, (delta % 3_600) / 60)
            } else {
                listOf(delta / 3_600, (delta % 3_600) / 60, delta % 60)
            }
        // heroCells holds three views and parts three values, so the 0 fallback only covers a
        // length mismatch.
        for ((i, t) in heroCells.withIndex()) t.text = String.format(Locale.ROOT, "%02d", parts.getOrElse(i) { 0L })
    }

    override fun onShow() {
        super.onShow()
        shown = true
        // Removing pending ticks first keeps a repeated onShow from running two chains at once.
        // run paints right away and posts the next tick.
        tickH.removeCallbacks(tickR)
        if (heroAt != null) tickR.run()
        Wallet.listen(walletL)
        Wallet.refresh(ctx)
    }

    override fun onHide() {
        super.onHide()
        shown = false
        // Stops the countdown chain and the wallet listener so nothing updates a hidden screen;
        // onShow starts both again.
        tickH.removeCallbacks(tickR)
        Wallet.unlisten(walletL)
    }

    override fun load(then: (Api.Res) -> Unit) {
        val b = bands
        if (b != null) {
            // Later loads fetch only the lobby for the current tab.
            Api.onlineLobby(ctx, tab, then)
            return
        }
        // Entry bands are fetched once, before the first lobby load.
        Api.tournamentEntryBands(ctx) { r ->
            bands = (r as? Api.Res.Ok)?.json
            // The lobby loads even when the band fetch fails. bands then stays null, and the next
            // load asks for the bands again before the lobby.
            Api.onlineLobby(ctx, tab, then)
        }
    }

    override fun fill(
        into: LinearLayout,
        r: Api.Res.Ok,
    ): String? {
        // An Ok result without a JSON body returns null without touching last or the content.
        val j = r.json ?: return null
        last = j
        return draw(into, j)
    }

    /** Rebuilds the content from the last response, e.g. after a sort change. */
    private fun redraw() {
        // Does nothing before the first successful fill. The content is cleared first because draw
        // only appends views.
        val j = last ?: return
        content.removeAllViews()
        draw(content, j)
    }

    /**
     * Caption on the sort pill, matching the sheet's option labels.
     */
    private fun sortLabel(): String =
        when (sort) {
            "players" -> "Most players"
            "entry" -> "Lowest entry"
            else -> "Starting first"
        }

    /** Opens the sort sheet; the "entry" option is left out of it. */
    private fun pickSort() {
        val options = listOf("start" to "Starting first", "players" to "Most players", "entry" to "Lowest entry").filter { it.first != "entry" }
        uiChoiceSheet(
            ctx,
            "Sort",
            "",
            options.map { (key, label) -> UiSheetOption(key, label, null, null, key == sort) },
            null,
        ) { option ->
            val key = option.key ?: return@uiChoiceSheet
            // Picking the sort that is already active skips the rebuild.
            if (sort == key) return@uiChoiceSheet
            sort = key
            redraw()
        }
    }

    /**
     * Adds the pill that opens the sort sheet, with the current sort as its caption.
     */
    private fun sortRow(into: LinearLayout) {
        val rowView =
            row(ctx, 0, ctx.dp(8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ctx.dp(14), 0, 0)
                addView(dsFilterPill(ctx, R.drawable.ic_clock, sortLabel()) { pickSort() })
            }
        into.addView(rowView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun draw(
        into: LinearLayout,
        j: JSONObject,
    ): String {
        // Server time from the response, or null when missing. Cards measure start times against
        // it, and the large card uses it to correct for the device clock.
        val now = parseIso(str(j, "now"))
        // Countdown state is cleared before each build. heroCard sets it again only when the new
        // large card still has a future start, so otherwise the tick chain finds no target and
        // stops.
        heroAt = null
        heroCells = emptyList()
        if (tab == "upcoming") {
            val open = rows(j.optJSONArray("open"))
            val announced = rows(j.optJSONArray("announced"))
            // The sort pill appears only when both upcoming lists together hold at least two
            // tournaments.
            if (open.size + announced.size > 1) sortRow(into)
            // The big card is the earliest starter, whatever the chosen sort.
            val hero = open.minByOrNull { startAt(it) ?: Long.MAX_VALUE }
            // Open rows with no start compare as Long.MAX_VALUE, so they become the large card
            // only when no open row has a start; minByOrNull then keeps the first of the tied
            // rows. hero is null only when open is empty.
            if (hero != null) {
                into.addView(
                    heroCard(hero, now),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .also { it.topMargin = ctx.dp(14) },
                )
            }
            // The large card counts as one shown event, so a lobby with a single open event and
            // nothing announced still skips the empty state. For example, the large card plus 2
            // other open rows plus 0 announced gives n = 1 + 2 + 0 = 3.
            var n = if (hero != null) 1 else 0
            // The big card's tournament is not listed again below it.
            n += section(into, open.filter { it !== hero }, "Registration open", now)
            n += section(into, announced, "Announced", now)
            if (n == 0) {
                into.addView(
                    ctx.uiPartEmpty(
                        R.drawable.ic_calendar,
                        "Nothing announced",
                        "New online tournaments show up here.",
                    ),
                )
                return ""
            }
        } else {
            // The live and finished tabs read the array named after the tab key, "ongoing" or
            // "finished".
            val list = rows(j.optJSONArray(tab))
            if (list.size > 1) sortRow(into)
            val title = if (tab == "ongoing") "Live now" else "Finished"
            val n = section(into, list, title, now)
            if (n == 0) {
                into.addView(
                    ctx.uiPartEmpty(
                        R.drawable.ic_trophy,
                        if (tab == "ongoing") "Nothing is being played" else "Nothing finished yet",
                        if (tab == "ongoing") "Tournaments under way show up here." else "Finished tournaments and their brackets show up here.",
                    ),
                )
                return ""
            }
        }
        return ""
    }

    /**
     * Collects the object entries of a JSON array. A null array gives an empty list and entries
     * that are not objects are skipped.
     */
    private fun rows(arr: JSONArray?): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let(out::add)
            }
        }
        return out
    }

    /** Scheduled start in epoch millis, or null when it is missing or unparseable. */
    private fun startAt(t: JSONObject): Long? = parseIso(str(t, "scheduledStartAt"))

    /** Returns a sorted copy by the current sort; rows without a start time go last. */
    private fun ordered(rows: List<JSONObject>): List<JSONObject> =
        when (sort) {
            "players" -> rows.sortedByDescending { it.optInt("registeredCount", 0) }
            "entry" -> rows.sortedBy { it.optInt("rudEntryCost", 0) }
            else -> rows.sortedBy { startAt(it) ?: Long.MAX_VALUE }
        }

    // Shows up to SECTION_PEEK cards unless the section was expanded; returns the full row count.
    private fun section(
        into: LinearLayout,
        rows: List<JSONObject>,
        title: String,
        now: Long?,
    ): Int {
        // An empty section adds no head and counts as 0.
        if (rows.isEmpty()) return 0
        // A section shows every row once expanded or when it has at most SECTION_PEEK rows. For
        // example, 7 rows that are not expanded show 5 cards under a head reading "(7)" with a See
        // all link.
        val all = title in expanded || rows.size <= SECTION_PEEK
        into.addView(
            dsSectionHead(
                ctx,
                "$title (${rows.size})",
                if (all) null else "See all",
            ) {
                // The expansion is remembered by section title until the tab changes, and redraw
                // rebuilds from last without a network call.
                expanded += title
                redraw()
            },
        )
        // Rows are sorted before they are cut, so a collapsed section shows the top five by the
        // chosen sort, not the first five the server sent.
        val shown = ordered(rows).let { if (all) it else it.take(SECTION_PEEK) }
        if (isTablet(ctx)) {
            // Cards per grid row: 3 when tabletSplit holds, otherwise 2.
            val perRow = if (tabletSplit(ctx)) 3 else 2
            var grid: LinearLayout? = null
            shown.forEachIndexed { i, t ->
                if (i % perRow == 0) {
                    val g =
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.HORIZONTAL
                            isBaselineAligned = false
                        }
                    grid = g
                    into.addView(
                        g,
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .also { if (i > 0) it.topMargin = ctx.dp(8) },
                    )
                }
                // Each card takes an equal weight-1 share of its row, and cards after the first in
                // a row get a left gap.
                grid?.addView(
                    card(t, now),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                        .also { if (i % perRow > 0) it.leftMargin = ctx.dp(8) },
                )
            }
            // Pad the last row with empty weighted cells so its cards keep the same width.
            val tail = shown.size % perRow
            if (tail != 0) {
                // For example, 5 cards at 3 per row leave a tail of 2, so one spacer fills the
                // third slot. It carries the same left gap so the card widths line up with the
                // full rows above.
                repeat(perRow - tail) {
                    grid?.addView(
                        android.view.View(ctx),
                        LinearLayout.LayoutParams(0, 1, 1f).also { it.leftMargin = ctx.dp(8) },
                    )
                }
            }
        } else {
            shown.forEachIndexed { i, t ->
                into.addView(
                    card(t, now),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .also { if (i > 0) it.topMargin = ctx.dp(10) },
                )
            }
        }
        // Returns the full row count rather than the number drawn, so draw's emptiness check also
        // counts cards hidden behind See all.
        return rows.size
    }

    /**
     * Returns the first band entry whose class equals cls. Missing band data, a null class or no
     * match all give BAND_UNKNOWN. A missing allowed reads as false, and limit is kept only when
     * it is a JSON number, otherwise null.
     */
    private fun bandOf(cls: String?): Band {
        val arr = bands?.optJSONArray("bands") ?: return BAND_UNKNOWN
        if (cls == null) return BAND_UNKNOWN
        for (i in 0 until arr.length()) {
            val b = arr.optJSONObject(i) ?: continue
            if (str(b, "class") == cls) {
                return Band(b.optBoolean("allowed", false), str(b, "reason"), (b.opt("limit") as? Number)?.toDouble())
            }
        }
        return BAND_UNKNOWN
    }

    private fun poster(
        cls: String,
        classLabel: String,
        widthDp: Int,
        heightDp: Int,
    ): View {
        val card = ctx.photoCard(tourBackdropFor(cls), 12, 0.86f, 0.5f)
        card.addView(
            android.view.View(ctx).apply { setBackgroundColor(T.alpha(classColor(cls), 0.2)) },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        card.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(ctx.dp(8), ctx.dp(8), ctx.dp(8), ctx.dp(8))
                addView(
                    uiKicker(ctx, classLabel, 0xFFF2F5F9.toInt()).apply {
                        gravity = Gravity.CENTER
                        maxLines = 3
                    },
                )
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        card.layoutParams = LinearLayout.LayoutParams(ctx.dp(widthDp), ctx.dp(heightDp))
        return card
    }

    // Status pill for started, paused, finished or cancelled events; otherwise a "Starts in" pill, if any.
    private fun stateChip(
        t: JSONObject,
        now: Long?,
        gold: Boolean,
    ): View? {
        // The status comes from shownStatus. Live states get a red pill, final, paused and
        // cancelled states get faded white pills, and any other status falls through to the
        // countdown pill.
        return when (shownStatus(t)) {
            "completed" -> dsStatusPill(ctx, null, "FINAL", 0x99FFFFFF.toInt())
            "paused" -> dsStatusPill(ctx, null, "ON PAUSE", 0x99FFFFFF.toInt())
            "in_session", "making_bracket" -> dsStatusPill(ctx, null, "● LIVE", 0xFFFE5C5D.toInt())
            "cancelled" -> dsStatusPill(ctx, null, "CANCELLED", 0x52FFFFFF)
            else -> {
                // A missing start time or missing server time counts as 0. An empty string from
                // startsIn means no pill at all.
                val starts = startsIn((startAt(t) ?: 0L) - (now ?: 0L)).takeIf { it.isNotEmpty() }
                // Only a non-empty startsIn text produces a pill. gold gives it the same tint as a
                // gated card, cyan otherwise.
                starts?.let {
                    dsStatusPill(ctx, R.drawable.ic_clock, "Starts in $it", if (gold) 0xFFFCCB4F.toInt() else 0xFF22D3EE.toInt())
                }
            }
        }
    }

    /**
     * Builds one row of meta chips: an optional date, the player count, a Full marker, the entry
     * cost, and the Automatic marker, which appears only when the date is left out.
     */
    private fun metaRow(
        t: JSONObject,
        withDate: Boolean,
    ): View {
        val max = t.optInt("maxPlayers", 0)
        val reg = t.optInt("registeredCount", 0)
        val cost = t.optInt("rudEntryCost", 0)
        return row(ctx, 0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (withDate) addView(dsMeta(ctx, R.drawable.ic_calendar, fmtWhen(str(t, "scheduledStartAt"))))
            // With a cap the count reads, for example, "12 / 16"; a missing or zero maxPlayers
            // gives "12 in".
            addView(dsMeta(ctx, R.drawable.ic_people, if (max > 0) "$reg / $max" else "$reg in"))
            if (t.optBoolean("full", false)) addView(dsMeta(ctx, R.drawable.ic_lock, "Full"))
            addView(dsMeta(ctx, R.drawable.ic_cash, entryLabel(cost)))
            // List cards pass withDate = true and show Automatic in their terms line instead, so
            // only the large card shows it here.
            if (!withDate && t.optBoolean("automatic", false)) {
                addView(dsMeta(ctx, R.drawable.ic_gear, "Automatic"))
            }
        }
    }

    /**
     * Builds the large card for the earliest open event. When its start lies ahead of the
     * reference time, it also sets heroAt, heroDays and the three heroCells and starts the tick
     * chain; otherwise the card has no countdown block.
     */
    private fun heroCard(
        t: JSONObject,
        now: Long?,
    ): View {
        val cls = str(t, "tournamentClass")
        val name = str(t, "name") ?: "Tournament"
        return dsCard(ctx, true, 22).apply {
            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14))
                    val header =
                        row(ctx, 0, ctx.dp(12)).apply {
                            gravity = Gravity.TOP
                            addView(
                                ctx.dsIconTile(R.drawable.ic_target, 0xFFA855F7.toInt(), 64, 40),
                                LinearLayout.LayoutParams(ctx.dp(64), ctx.dp(64)),
                            )
                            addView(
                                LinearLayout(ctx).apply {
                                    orientation = LinearLayout.VERTICAL
                                    addView(
                                        dsStatusPill(ctx, R.drawable.ic_bolt, "STARTING SOON", 0xFFC084FC.toInt()).apply {
                                            textSize = 10f
                                            letterSpacing = 0.06f
                                        },
                                        LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ),
                                    )
                                    addView(
                                        ctx.label(name, 22f, 0xFFF2F5F9.toInt(), true).apply {
                                            maxLines = 2
                                            setPadding(0, ctx.dp(8), 0, 0)
                                        },
                                    )
                                    addView(
                                        ctx.label(terms(t).uppercase(), 13.5f, 0xFF8A94AD.toInt()).apply {
                                            letterSpacing = 0.04f
                                            setPadding(0, ctx.dp(2), 0, 0)
                                        },
                                    )
                                },
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                            )
                            val start = startAt(t)
                            // Offset between the device clock and the server's "now".
                            val skew = (now?.let { System.currentTimeMillis() - it }) ?: 0L
                            // The countdown appears only for a future start, judged against server
                            // time when it is known and against the device clock otherwise. For
                            // example, with the device 5,000 ms ahead of server now and the start
                            // 60,000 ms after server now, skew is 5,000 and heroAt lands 60,000 ms
                            // after device now, so 60 s count down locally.
                            if (start != null && start > (now ?: System.currentTimeMillis())) {
                                // The countdown runs on the device clock, shifted by the skew.
                                heroAt = start + skew
                                val accent = 0xFFA855F7.toInt()
                                addView(
                                    LinearLayout(ctx).apply {
                                        orientation = LinearLayout.VERTICAL
                                        setPadding(ctx.dp(10), ctx.dp(7), ctx.dp(10), ctx.dp(7))
                                        background =
                                            LayerDrawable(
                                                arrayOf<Drawable>(
                                                    LiquidGlass(ctx.dpf(14), maxOf(1f, ctx.dpf(0.75f))),
                                                    GradientDrawable().apply {
                                                        cornerRadius = ctx.dpf(14)
                                                        setColor(0)
                                                        setStroke(ctx.dp(1).coerceAtLeast(1), T.alpha(accent, 0.7))
                                                    },
                                                ),
                                            )
                                        addView(ctx.label("STARTS IN", 10f, 0xFF22D3EE.toInt(), true).apply { letterSpacing = 0.10f })
                                        val strip =
                                            row(ctx, 0, 0).apply {
                                                gravity = Gravity.TOP
                                                // The unit labels are picked from the time left when
                                                // the card is built. paintHero keeps the same split
                                                // for as long as the card is shown.
                                                val delta = ((start - (now ?: System.currentTimeMillis())) / 1_000)
                                                // For example, 90,000 s left is at least 86,400, so
                                                // the cells read DAYS HRS MIN; 80,000 s gives HRS
                                                // MIN SEC.
                                                val forDays = delta >= 86_400
                                                heroDays = forDays
                                                val units = if (forDays) listOf("DAYS", "HRS", "MIN") else listOf("HRS", "MIN", "SEC")
                                                repeat(3) { i ->
                                                    if (i > 0) {
                                                        addView(
                                                            ctx.label(":", 16f, 0x99FFFFFF.toInt(), true).apply { gravity = Gravity.CENTER },
                                                            LinearLayout.LayoutParams(ctx.dp(12), ViewGroup.LayoutParams.WRAP_CONTENT),
                                                        )
                                                    }
                                                    addView(
                                                        LinearLayout(ctx).apply {
                                                            orientation = LinearLayout.VERTICAL
                                                            gravity = Gravity.CENTER_HORIZONTAL
                                                            // Cells start as "--" and are appended to heroCells
                                                            // in unit order, which paintHero relies on to pair
                                                            // each cell with its value by index.
                                                            val num = number(ctx, "--", 16f, 0xFFF2F5F9.toInt()).apply { typeface = Fonts.digits(Typeface.BOLD) }
                                                            heroCells = heroCells + num
                                                            addView(num)
                                                            addView(ctx.label(units[i], 10f, 0xFF8A94AD.toInt()))
                                                        },
                                                    )
                                                }
                                            }
                                        addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(2) })
                                    },
                                    LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ),
                                )
                                // The cells are filled at once rather than after the first second.
                                // The chain starts here only when the screen is already shown;
                                // otherwise onShow starts it.
                                paintHero()
                                if (shown) {
                                    // Any tick still pending from an earlier card is removed first
                                    // so only one chain runs.
                                    tickH.removeCallbacks(tickR)
                                    tickH.postDelayed(tickR, 1_000)
                                }
                            }
                        }
                    addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    addView(
                        dsMeta(ctx, R.drawable.ic_calendar, fmtWhen(str(t, "scheduledStartAt"))),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).also { it.topMargin = ctx.dp(12) },
                    )
                    addView(
                        metaRow(t, withDate = false),
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(8) },
                    )
                    // Gated: the player's entry band refuses this class and the event is not full.
                    val gated = bandOf(cls).allowed == false && !t.optBoolean("full", false)
                    // The refusal pill sits under the meta row, using the same band test as gated.
                    refusal(t, cls)?.let {
                        addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { p -> p.topMargin = ctx.dp(10) })
                    }
                    // The button reads Join only for an event that is neither gated nor full. Both
                    // labels open the same destination through open.
                    addView(
                        UiPrimaryButton(ctx, if (!gated && !t.optBoolean("full", false)) "Join tournament" else "View tournament") {
                            open(t)
                        }.hero(R.drawable.ic_people),
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(14) },
                    )
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            // Tapping anywhere on the card goes to the same destination as the button.
            isClickable = true
            setOnClickListener { open(t) }
        }
    }

    /**
     * Builds a compact list card: an icon tile, the name with a status chip, the terms line, the
     * meta row, and for gated events a refusal pill underneath.
     */
    private fun card(
        t: JSONObject,
        now: Long?,
    ): View {
        val cls = str(t, "tournamentClass")
        // Gated cards get a gold tint and a crown tile.
        val gated = bandOf(cls).allowed == false && !t.optBoolean("full", false)
        // Gated cards use the gold-tinted glass shell; all others use the plain card shell with
        // the same 18 dp corners.
        val shell =
            if (gated) {
                ctx.homeGlassTinted(
                    18,
                    0xFF2A2212.toInt(),
                    0xFF0E0D0C.toInt(),
                    T.alpha(0xFFFCCB4F.toInt(), 0.6),
                    T.alpha(0xFFFCCB4F.toInt(), 0.25),
                )
            } else {
                ctx.homeCard(18)
            }
        val line =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(8), ctx.dp(12))
                addView(
                    ctx.dsIconTile(
                        if (gated) R.drawable.ic_crown else R.drawable.ic_trophy,
                        if (gated) 0xFFFCCB4F.toInt() else 0xFF9B6BFF.toInt(), 56, 28,
                    ),
                    LinearLayout.LayoutParams(ctx.dp(56), ctx.dp(56)),
                )
                addView(
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(ctx.dp(12), 0, ctx.dp(4), 0)
                        addView(
                            row(ctx, 0, ctx.dp(8)).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(
                                    ctx.label(str(t, "name") ?: "Tournament", 15f, 0xFFF2F5F9.toInt(), true).apply {
                                        maxLines = 2
                                        ellipsize = TextUtils.TruncateAt.END
                                    },
                                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                                )
                                stateChip(t, now, gold = gated)?.let { addView(it) }
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                        )
                        // The Automatic marker appears here on list cards, because their meta row
                        // includes the date and so leaves it out.
                        val spec = terms(t) + if (t.optBoolean("automatic", false)) " · Automatic" else ""
                        addView(
                            ctx.label(spec.uppercase(), 10.5f, 0xFF8A94AD.toInt()).apply {
                                letterSpacing = 0.04f
                                uiFitOneLine(this, 9f)
                                setPadding(0, ctx.dp(3), 0, 0)
                            },
                        )
                        addView(
                            metaRow(t, withDate = true),
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(8) },
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    icon(ctx, R.drawable.ic_chevron_right, 0x99FFFFFF.toInt(), 18),
                    LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)),
                )
            }
        // The refusal pill, if any, sits under the row inside the same card.
        val holder =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    line,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                refusal(t, cls)?.let {
                    addView(
                        it,
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { p ->
                            p.leftMargin = ctx.dp(12)
                            p.bottomMargin = ctx.dp(12)
                        },
                    )
                }
            }
        shell.addView(holder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The ripple is drawn as a foreground with the same 18 dp corner radius as the shell, so
        // it covers the whole card.
        shell.foreground = rectRipple(ctx, ctx.dpf(18), null)
        shell.isClickable = true
        shell.setOnClickListener { open(t) }
        return shell
    }

    /**
     * Missing fields fall back to a starting score of 501, 3 legs and 0 sets before they are
     * passed to tournamentTerms.
     */
    private fun terms(t: JSONObject): String =
        tournamentTerms(t.optInt("startingScore", 501), t.optInt("legsToWin", 3), t.optInt("setsToWin", 0))

    // Pill explaining why the player's entry band refuses this event; none for full events.
    private fun refusal(
        t: JSONObject,
        cls: String?,
    ): View? {
        // Full events get no pill, and neither does any band whose allowed is not false, which
        // matches the gated test in heroCard and card.
        if (t.optBoolean("full", false)) return null
        val band = bandOf(cls)
        if (band.allowed != false) return null
        return dsStatusPill(
            ctx,
            R.drawable.ic_lock,
            bandRefusal(band.reason, band.limit),
            0xFFFCCB4F.toInt(),
        )
    }

    private fun open(t: JSONObject) {
        // A row with a blank id, or a screen with no navigator, does nothing when tapped.
        val id = t.optString("id").ifBlank { return }
        val n = nav ?: return
        val title = str(t, "name") ?: "Tournament"
        // Started or finished runs open the live view; everything else the event page.
        when (str(t, "status")) {
            "completed", "in_session", "making_bracket" -> {
                // The live view gets the tournament id and name plus "online tournaments" as its
                // last argument.
                n.push(LiveScreen(ctx, n, id, title, "online tournaments"))
            }
            else -> n.push(EventScreen(ctx, n, id, title))
        }
    }

    private companion object {
        /**
         * The most cards a collapsed section shows before its See all link.
         */
        const val SECTION_PEEK = 5
    }
}
