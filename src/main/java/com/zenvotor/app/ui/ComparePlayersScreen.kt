/*
 * Builds the premium compare page for two players, held in slots a and b, from JSON answers parsed
 * into the private Cmp types. loadPlan runs first and decides the state: skeletons while loading,
 * a locked card, or the full page. Only the full page then starts loadPeople and loadResults. draw
 * attaches fixed containers to holder, and paintSlots, paintPicker, paintPickerList, paintChips
 * and paintResults each rebuild just their own container. Every async load bumps a generation
 * counter and drops any answer whose counter is stale. Picker searches are debounced on a
 * main-thread Handler that onHide and the picker clear.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.COMPARE_BLOCKS
import com.zenvotor.app.core.COMPARE_PRESETS
import com.zenvotor.app.core.COMPARE_TYPES
import com.zenvotor.app.core.compareChartLines
import com.zenvotor.app.core.compareFirstName
import com.zenvotor.app.core.compareGapPhrase
import com.zenvotor.app.core.compareH2hNoneText
import com.zenvotor.app.core.compareRowLabel
import com.zenvotor.app.core.compareSampleText
import com.zenvotor.app.core.compareThinText
import com.zenvotor.app.core.compareValueText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val SEARCH_MIN = 2

private const val SEARCH_LIMIT = 8

private const val SEARCH_DEBOUNCE_MS = 250L

private const val COLOR_A = -0x3b4a03

private const val COLOR_B = -0xdd2c12

/** A player in a compare slot; [name] and [country] read the display name and country code. */
private data class CmpPlayer(val userId: String, val displayName: String, val avatarUrl: String?, val countryCode: String?) {
    val name: String get() = displayName
    val country: String? get() = countryCode
}

/** A player the signed-in one has played, with how many matches. */
private class CmpPlayed(val player: CmpPlayer, val matches: Int)

/** One side of a comparison: its player, metrics, sample size and average series. */
private class CmpSide(
    val player: CmpPlayer, val metrics: JSONObject?,
    val matches: Int, val legs: Int, val enough: Boolean, val series: List<Double?>,
)

/** Where one side leads: the metric [key], the [leader] ("a" or "b") and both values. */
private class CmpGap(val key: String, val leader: String, val a: Double, val b: Double)

/** The two players' record against each other. */
private class CmpH2h(val matches: Int, val aWon: Int, val bWon: Int, val aLegs: Int, val bLegs: Int, val lastPlayedAt: String?)

/** A comparison answer: both sides, who leads each metric, the gaps and the head to head. */
private class CmpResult(val a: CmpSide, val b: CmpSide, val leaders: JSONObject?, val gaps: List<CmpGap>, val h2h: CmpH2h?)

/**
 * Gives null when the key is missing, is JSON null, or is not a number; for example
 * {"average":"n/a"} makes optDouble return NaN, and that becomes null.
 */
private fun cmpNum(o: JSONObject?, key: String): Double? =

    if (o == null || !o.has(key) || o.isNull(key)) null else o.optDouble(key).takeUnless { it.isNaN() }



/**
 * A player needs an id under idKey; search results use "id" and every other source uses "userId".
 * The shown name falls back from displayName to username to "Player".
 */
private fun cmpPlayer(o: JSONObject?, idKey: String = "userId"): CmpPlayer? {

    o ?: return null

    val id = str(o, idKey) ?: return null

    return CmpPlayer(

        id, displayName = str(o, "displayName") ?: str(o, "username") ?: "Player",

        avatarUrl = str(o, "avatarUrl"), countryCode = str(o, "countryCode"),

    )

}



/**
 * Returns null unless the side has a parsable player. A missing sample gives 0 matches, 0 legs and
 * not enough. The series keeps its length, and entries without a numeric "average" stay as null
 * points.
 */
private fun cmpSide(o: JSONObject?): CmpSide? {

    val player = cmpPlayer(o?.optJSONObject("player")) ?: return null

    val sample = o?.optJSONObject("sample")

    val series = o?.optJSONArray("series") ?: JSONArray()

    return CmpSide(

        player, o?.optJSONObject("metrics"),

        matches = sample?.optInt("matches", 0) ?: 0,

        legs = sample?.optInt("legs", 0) ?: 0,

        enough = sample?.optBoolean("enough", false) ?: false,

        series = List(series.length()) { cmpNum(series.optJSONObject(it), "average") },

    )

}



/**
 * Both sides must parse or the whole result is null. A gap that lacks any of key, leader, a or b
 * is dropped rather than failing the result. org.json's isNull is true for an absent key as well
 * as JSON null, so either one means no head to head.
 */
private fun cmpResult(j: JSONObject?): CmpResult? {

    j ?: return null

    val a = cmpSide(j.optJSONObject("a")) ?: return null

    val b = cmpSide(j.optJSONObject("b")) ?: return null

    val gaps = j.optJSONArray("gaps") ?: JSONArray()

    val h = if (j.isNull("h2h")) null else j.optJSONObject("h2h")

    return CmpResult(

        a, b, leaders = j.optJSONObject("leaders"),

        gaps = List(gaps.length()) { i ->

            val g = gaps.optJSONObject(i) ?: return@List null

            CmpGap(str(g, "key") ?: return@List null, str(g, "leader") ?: return@List null,

                cmpNum(g, "a") ?: return@List null, cmpNum(g, "b") ?: return@List null)

        }.filterNotNull(),

        h2h = h?.let { CmpH2h(it.optInt("matches", 0), it.optInt("aWon", 0), it.optInt("bWon", 0),

            it.optInt("aLegs", 0), it.optInt("bLegs", 0), str(it, "lastPlayedAt")) },

    )

}

/**
 * Compare players.
 *
 * Two premium-gated slots — you by default, or yourself vs anyone / any two other players.
 */
class ComparePlayersScreen(
    ctx: Context,
    private val nav: Nav?,
    a: String? = null,
    b: String? = null,
    private val from: String = "statistics",
) : Screen(ctx) {
    override val parentTitle = from

    /**
     * CHART_W and CHART_H are a nominal size for checking whether the series can be charted at
     * all. SLOT_MIN_DP keeps filled, empty and skeleton slots at one height.
     */
    private companion object {
        const val CHART_W = 320.0
        const val CHART_H = 100.0
        const val SLOT_MIN_DP = 136
    }

    // ── State ──────────────────────────────────────────────────────────────
    private val me: String? = Config.userId(ctx)?.takeIf { it.isNotBlank() }
    /**
     * false shows the locked card and true the full page. Without a signed-in user it is set to
     * false straight away.
     */
    private var plan: Boolean? = null // null = loading
    private var idA: String? = a ?: me
    /**
     * b is dropped when it equals the resolved a, so the page never opens with the same player in
     * both slots.
     */
    private var idB: String? = if (b == null || b == idA) null else b
    private var preset = "last50"
    private var type = "all"
    private var picking: String? = null // "a" | "b" | null

    /**
     * Each load stores ++counter before its request and ignores any reply whose copy no longer
     * matches. For example, two quick preset taps make resultGen 2, so the reply for 1 is thrown
     * away.
     */
    private var peopleGen = 0
    private var planGen = 0
    private var resultGen = 0
    /**
     * Last result that parsed. It supplies sample lines through sideOf, and it decides between
     * skeletons on a first load and dimming the old cards on later loads.
     */
    private var shown: CmpResult? = null
    private var played = listOf<CmpPlayed>()
    /**
     * userId-to-player cache filled from people lists, results and picks; slotCard reads a slot's
     * name and avatar from here.
     */
    private val known = HashMap<String, CmpPlayer>()
    /**
     * While false, a slot whose id is not yet in known shows a skeleton instead of the empty
     * "Choose a player" state.
     */
    private var peopleAnswered = false

    private val main = Handler(Looper.getMainLooper())
    /**
     * Bumped on every query change, picker open and picker close, so a late search reply cannot
     * fill a list it no longer belongs to.
     */
    private var searchSeq = 0
    private var query = ""
    private var hits = listOf<CmpPlayer>()
    private var hitsAnswered = false

    /**
     * Kept so closePicker can hide the keyboard for this field.
     */
    private var input: EditText? = null

    // ── Card roots (fixed) ─────────────────────────────────────────────────
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Emptied and refilled by draw. The fixed containers below are re-added on each unlocked draw,
     * so their contents stay put while painted separately.
     */
    private val holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val slotsBox = ctx.row(0, ctx.dp(6)).apply { isBaselineAligned = false }
    private val pickerBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val presetsRow = ctx.row(0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL }
    private val typesRow = ctx.row(0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL }
    private val resultsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val pickerList = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The 24dp spacer at the end leaves room below the last card. loadPlan starts here, so nothing
     * loads until the view is built.
     */
    override fun view(): View {
        body.addView(ctx.dsPageTitle("Compare players", null), LinearLayout.LayoutParams(-1, -2))
        body.addView(holder, LinearLayout.LayoutParams(-1, -2))
        body.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))
        loadPlan()
        return screenScroll(ctx, body).also { Perf.tagScreen(it, this::class.java.simpleName) }
    }

    /**
     * The Handler only carries debounced searches, so clearing it stops a search from starting
     * after the screen is hidden.
     */
    override fun onHide() {
        main.removeCallbacksAndMessages(null)
    }

    private fun lp(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }

    // ── Loads ──────────────────────────────────────────────────────────────
    private fun loadPlan() {
        if (me == null) { plan = false; draw(); return }
        // Clears plan and redraws first, so a retry from the error state shows skeletons again.
        plan = null; draw()
        val g = ++planGen
        Api.myPlan(ctx) { r ->
            if (g != planGen) return@myPlan
            when (r) {
                is Api.Res.Ok -> {
                    plan = r.json?.optBoolean("playerPremium", false) ?: false
                    draw()
                    // People and results load only once premium is confirmed, because their
                    // containers exist only in the unlocked layout.
                    if (plan == true) { loadPeople(); loadResults() }
                }
                is Api.Res.Err -> {
                    // A plan failure replaces the whole page with a retry that runs loadPlan
                    // again.
                    holder.removeAllViews()
                    holder.addView(
                        ctx.uiErrorState { loadPlan() },
                        LinearLayout.LayoutParams(-1, -2),
                    )
                }
            }
        }
    }

    private fun loadPeople() {
        // The current slot ids go with the request so their profiles come back in "players" and
        // fill known.
        val sent = listOfNotNull(idA, idB)
        val g = ++peopleGen
        peopleAnswered = false
        Api.comparePeople(ctx, sent) { r ->
            if (g != peopleGen) return@comparePeople
            // Set true even on an error, so slots stop showing skeletons. On error, played keeps
            // its previous list.
            peopleAnswered = true
            (r as? Api.Res.Ok)?.json?.let { j ->
                val list = j.optJSONArray("players") ?: JSONArray()
                for (i in 0 until list.length()) cmpPlayer(list.optJSONObject(i))?.let { known[it.userId] = it }
                val pl = j.optJSONArray("played") ?: JSONArray()
                val acc = ArrayList<CmpPlayed>()
                for (i in 0 until pl.length()) {
                    val o = pl.optJSONObject(i); val p = o?.let { cmpPlayer(it.optJSONObject("player")) }
                    if (o != null && p != null) acc.add(CmpPlayed(p, o.optInt("matches", 0)))
                }
                played = acc
            }
            paintSlots()
            // The picker list is repainted only when open, because it shows played players and the
            // cached profile for the user.
            if (picking != null) paintPickerList()
        }
    }

    private fun loadResults() {
        val a = idA; val b = idB
        // The counter is bumped before the early return, so a reply for an earlier full pair is
        // also ignored once a slot empties.
        val g = ++resultGen
        if (a == null || b == null) {
            resultsBox.alpha = 1f
            resultsBox.removeAllViews()
            val t = ctx.label("Choose a second player to compare.", 14f, 0xFF8A94AD.toInt())
            t.gravity = Gravity.CENTER
            resultsBox.addView(t, lp(24))
            return
        }
        // The first load shows three placeholder cards. Later loads keep the old cards at 0.55
        // alpha until the reply comes.
        if (shown == null) {
            resultsBox.removeAllViews()
            for (h in listOf(120, 140, 180)) {
                val sk = ctx.uiSkeleton(h)
                resultsBox.addView(sk, LinearLayout.LayoutParams(-1, ctx.dp(h)).apply { topMargin = ctx.dp(12) })
            }
        } else resultsBox.alpha = 0.55f
        Api.comparePlayers(ctx, a, b, preset, type) { r ->
            if (g != resultGen) return@comparePlayers
            resultsBox.alpha = 1f
            // An Ok reply whose JSON does not parse is treated like a failure.
            val parsed = cmpResult((r as? Api.Res.Ok)?.json)
            if (parsed != null) {
                shown = parsed
                // Both players are cached so the slots can show their names even if the people
                // list never gave them.
                known[parsed.a.player.userId] = parsed.a.player
                known[parsed.b.player.userId] = parsed.b.player
                paintSlots(); paintResults(parsed); return@comparePlayers
            }
            // Clearing shown hides the sample lines under the slots, because sideOf then finds no
            // side.
            shown = null
            val code = (r as? Api.Res.Err)?.code
            val reason = (r as? Api.Res.Err)?.reason
            // A premium_required reason turns the page back into the locked card. Otherwise 403
            // and 404 show a hidden-statistics note, and any other failure shows a retry.
            if (reason == "premium_required") { plan = false; draw() }
            else {
                paintSlots()
                if (code == 403 || code == 404) {
                    resultsBox.removeAllViews()
                    val t = ctx.label("This player's statistics are hidden.", 14f, 0xFF8A94AD.toInt())
                    t.gravity = Gravity.CENTER
                    resultsBox.addView(t, lp(12))
                } else {
                    resultsBox.removeAllViews()
                    resultsBox.addView(
                        ctx.uiErrorState { loadResults() },
                        lp(12),
                    )
                }
            }
        }
    }

    // ── Draw ───────────────────────────────────────────────────────────────
    private fun draw() {
        // draw always empties holder first, so the shared containers can be added again without a
        // second parent.
        holder.removeAllViews()
        when (plan) {
            null -> {
                // Placeholder heights stand for the slot row, the two chip rows and the results
                // area.
                for ((h, top) in listOf(SLOT_MIN_DP to 8, 42 to 12, 42 to 8, 220 to 12)) {
                    val s = ctx.uiSkeleton(h)
                    holder.addView(s, LinearLayout.LayoutParams(-1, ctx.dp(h)).apply { topMargin = ctx.dp(top) })
                }
            }
            false -> holder.addView(lockedCard(), lp(12))
            true -> {
                holder.addView(slotsBox, lp(8))
                holder.addView(pickerBox, LinearLayout.LayoutParams(-1, -2))
                holder.addView(hScroll(presetsRow), lp(12))
                holder.addView(hScroll(typesRow), lp(8))
                holder.addView(resultsBox, LinearLayout.LayoutParams(-1, -2))
                // Painted only after attaching, because paintSlots does nothing unless plan is
                // true.
                paintSlots(); paintPicker(); paintChips()
            }
        }
    }

    // ── Locked ─────────────────────────────────────────────────────────────
    private fun lockedCard(): View {
        val card = card(ctx)
        card.gravity = Gravity.CENTER_HORIZONTAL
        card.setPadding(ctx.dp(16), ctx.dp(20), ctx.dp(16), ctx.dp(20))
        card.addView(ctx.dsIconTile(R.drawable.ic_lock, 0xFF9B6BFF.toInt(), 56, 28), LinearLayout.LayoutParams(ctx.dp(56), ctx.dp(56)))
        card.addView(ctx.label("See how you stack up", 19f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.CENTER }, lp(14))
        card.addView(
            ctx.label("Compare yourself with any player, or two other players: average, first 9, checkout, 180s and head to head.", 14f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER },
            lp(8),
        )
        // The locked card also covers signed-out users, who get a sign-in button instead of the
        // plan screen.
        val cta = if (me != null) {
            ctx.uiPrimary("Get Premium") { nav?.push(PlanScreen(ctx, nav)) }
        } else {
            ctx.uiPrimary("Sign in") { nav?.go("login") }
        }
        card.addView(cta, lp(20))
        return card
    }

    // ── Slots ──────────────────────────────────────────────────────────────
    private fun paintSlots() {
        // slotsBox is only shown on the unlocked page, so painting it in other states is skipped.
        if (plan != true) return
        slotsBox.removeAllViews()
        slotsBox.addView(slotCard("a", idA), LinearLayout.LayoutParams(0, -1, 1f))

        // Swap only works with both slots filled; otherwise the arrow is dimmed and has no click
        // handler.
        val both = idA != null && idB != null
        val swap = ctx.label("⇄", 19f, 0xFF22D3EE.toInt()).apply {
            gravity = Gravity.CENTER
            alpha = if (both) 1f else 0.4f
            contentDescription = "Swap players"
            if (both) {
                background = rectRipple(ctx, ctx.dpf(12), null)
                isClickable = true
                setOnClickListener { swap() }
            }
        }
        slotsBox.addView(swap, LinearLayout.LayoutParams(ctx.dp(36), -1))
        slotsBox.addView(slotCard("b", idB), LinearLayout.LayoutParams(0, -1, 1f))
    }

    private fun swap() {
        val t = idA; idA = idB; idB = t
        slotsChanged()
    }

    /**
     * Repaints, then reloads people and results for the new pair. loadPeople clears
     * peopleAnswered, so a new id with no cached profile shows a skeleton until the reply.
     */
    private fun slotsChanged() {
        paintSlots()
        if (picking != null) paintPickerList()
        loadPeople()
        loadResults()
    }

    /**
     * A slot has three looks: a skeleton (an id with no cached profile before people answer), a
     * dashed "Choose a player" box (no id, or no profile after people answered), or the player
     * card. Every look except the skeleton opens the picker for this slot when tapped.
     */
    private fun slotCard(slot: String, id: String?): View {
        val accent = if (slot == "a") 0xFFC4B5FD.toInt() else 0xFF22D3EE.toInt()
        val p = id?.let { known[it] }
        if (p == null && id != null && !peopleAnswered) {
            return ctx.uiSkeleton(SLOT_MIN_DP).apply { minimumHeight = ctx.dp(SLOT_MIN_DP) }
        }

        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = ctx.dp(SLOT_MIN_DP)
            setPadding(ctx.dp(10), ctx.dp(10), ctx.dp(10), ctx.dp(10))
            isClickable = true
            setOnClickListener { openPicker(slot) }
        }

        if (p == null) {
            col.background = rectRipple(
                ctx,
                ctx.dpf(16),
                GradientDrawable().apply {
                    cornerRadius = ctx.dpf(16)
                    setStroke(1.coerceAtLeast(ctx.dp(1)), T.alpha(WHITE, 0.2), ctx.dpf(4), ctx.dpf(4))
                },
            )
            col.contentDescription = "Choose a player"
            col.addView(icon(ctx, R.drawable.ic_plus, 0xFF22D3EE.toInt(), 18), LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)))
            col.addView(ctx.label("Choose a player", 13.5f, 0xFF22D3EE.toInt(), true).apply { gravity = Gravity.CENTER }, lp(6))
        } else {
            col.background = rectRipple(ctx, ctx.dpf(16), ctx.dsGlass(16, accent))
            col.contentDescription = "Change ${p.name}"
            col.addView(ctx.faceWithFlag(p.name, 44, p.avatarUrl, p.country))
            col.addView(ctx.label(p.name, 13.5f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.CENTER; oneLine(this) }, lp(6))
            // INVISIBLE rather than GONE keeps both slot cards the same height whether or not a
            // slot holds the signed-in user.
            col.addView(ctx.label("You", 12f, accent).apply {
                gravity = Gravity.CENTER
                visibility = if (id == me) View.VISIBLE else View.INVISIBLE
            }, lp(2))
            val side = sideOf(id)
            // Sample text exists only when the shown result includes this id; otherwise a blank,
            // invisible line keeps the spacing.
            val sample = side?.let { compareSampleText(it.matches, it.legs) }
            col.addView(
                ctx.label(sample ?: " ", 12f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER
                    uiFitOneLine(this, 10.5f)
                    visibility = if (sample != null) View.VISIBLE else View.INVISIBLE
                },
                lp(2),
            )
            col.addView(ctx.label("Change", 12f, 0xFF22D3EE.toInt()).apply { gravity = Gravity.CENTER }, lp(2))
        }
        return col
    }

    /**
     * Matches an id to a side of the last shown result, so a slot whose player is not in that
     * result gets null.
     */
    private fun sideOf(id: String?): CmpSide? {
        val res = shown ?: return null
        return when (id) {
            res.a.player.userId -> res.a
            res.b.player.userId -> res.b
            else -> null
        }
    }

    // ── Picker ─────────────────────────────────────────────────────────────
    private fun openPicker(slot: String) {
        // Opening resets the query and hits and cancels any pending debounced search, so the list
        // starts from the default suggestions.
        picking = slot; query = ""; hits = emptyList(); hitsAnswered = false
        searchSeq++
        main.removeCallbacksAndMessages(null)
        paintPicker()
    }

    /**
     * Hides the keyboard before the field is dropped, then removes the picker card through
     * paintPicker.
     */
    private fun closePicker() {
        val inputView = input
        if (inputView != null) {
            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(inputView.windowToken, 0)
        }
        input = null
        picking = null
        searchSeq++
        main.removeCallbacksAndMessages(null)
        paintPicker()
    }

    /**
     * A new search field is built every time the picker opens; pickerList is reused and moved into
     * the new card.
     */
    private fun paintPicker() {
        pickerBox.removeAllViews(); pickerList.removeAllViews()
        if (picking == null) return

        val card = card(ctx)
        val searchRow = ctx.row(0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL }
        val text = ctx.uiInput("Search by name", android.text.InputType.TYPE_CLASS_TEXT)
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onQuery(s?.toString().orEmpty()) }
        })
        input = text
        searchRow.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        val close = iconTap(ctx, R.drawable.ic_close, 0x99FFFFFF.toInt(), 40, 18) { closePicker() }.apply {
            contentDescription = "Cancel"
        }
        searchRow.addView(close)
        card.addView(searchRow, LinearLayout.LayoutParams(-1, -2))
        card.addView(pickerList, LinearLayout.LayoutParams(-1, -2))
        pickerBox.addView(card, lp(12))
        paintPickerList()
        // Focus the search field and bring up the keyboard once attached.
        text.post {
            text.requestFocus()
            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Trimming means a trailing space does not count as a new query. Under 2 characters the list
     * falls back to suggestions at once. Longer queries wait 250 ms, and each keystroke cancels
     * the previous wait. Only the latest query's reply is used, and only its first 8 users.
     */
    private fun onQuery(raw: String) {
        val q = raw.trim()
        if (q == query) return
        query = q
        val g = ++searchSeq
        main.removeCallbacksAndMessages(null)
        if (q.length < 2) { hits = emptyList(); hitsAnswered = false; paintPickerList(); return }
        main.postDelayed({
            Api.searchUsers(ctx, q) { r ->
                if (g != searchSeq) return@searchUsers
                // Users are read from a "users" array or, failing that, from a top-level array
                // reply; anything else counts as no results.
                val users = (r as? Api.Res.Ok)?.json?.optJSONArray("users")
                    ?: (r as? Api.Res.Ok)?.array
                    ?: JSONArray()
                val acc = ArrayList<CmpPlayer>()
                for (i in 0 until users.length()) cmpPlayer(users.optJSONObject(i), "id")?.let { acc.add(it) }
                hits = acc.take(8); hitsAnswered = true
                paintPickerList()
            }
        }, 250)
    }

    private fun paintPickerList() {
        pickerList.removeAllViews()
        val slot = picking ?: return
        // The player in the other slot is left out, so the same person cannot fill both slots.
        val excluded = if (slot == "a") idB else idA
        if (query.length >= 2) {
            for (player in hits.filter { it.userId != excluded }) {
                pickerList.addView(pickRow(player, if (player.userId == me) "You" else player.name, null))
            }
            // "Nobody found" needs a real reply, so it does not flash during the debounce wait
            // before one arrives.
            if (hitsAnswered && hits.none { it.userId != excluded }) {
                pickerList.addView(
                    ctx.label("Nobody found", 13.5f, 0xFF8A94AD.toInt()),
                    lp(10),
                )
            }
            return
        }
        if (me != null && me != excluded) {
            // The signed-in user is offered first as "You", using the cached profile or a
            // placeholder that holds only the id.
            pickerList.addView(pickRow(known[me] ?: CmpPlayer(me, "You", null, null), "You", null))
        }
        val frequent = played.filter { it.player.userId != excluded }
        if (frequent.isNotEmpty()) {
            pickerList.addView(ctx.uiKicker("You played most"), lp(12))
            for (entry in frequent) {
                pickerList.addView(pickRow(entry.player, entry.player.name, "${entry.matches} matches"))
            }
        }
    }

    private fun pickRow(p: CmpPlayer, title: String, subtitle: String?): View {
        val r = ctx.row(0, ctx.dp(10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(48)
            setPadding(0, ctx.dp(8), 0, ctx.dp(8))
            background = rectRipple(ctx, ctx.dpf(10), null)
            isClickable = true
            contentDescription = title
            setOnClickListener { pick(p) }
        }
        r.addView(ctx.faceWithFlag(p.name, 32, p.avatarUrl, p.country))
        val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        info.addView(ctx.label(title, 14f, 0xFFF2F5F9.toInt()).apply { oneLine(this) })
        if (subtitle != null) {
            info.addView(ctx.label(subtitle, 12f, 0xFF8A94AD.toInt()).apply { setPadding(0, ctx.dp(1), 0, 0) })
        }
        r.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
        return r
    }

    private fun pick(p: CmpPlayer) {
        val slot = picking ?: return
        // The placeholder built for the user (name "You") is not cached, so it cannot replace a
        // real profile in known.
        if (p.userId != me || p.name != "You") known[p.userId] = p
        if (slot == "a") idA = p.userId else idB = p.userId
        // The picker closes before slotsChanged, so the repaint finds picking null and skips the
        // picker list.
        closePicker()
        slotsChanged()
    }

    // ── Preset / data-type chips ───────────────────────────────────────────
    private fun hScroll(content: View): View = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(free(content))
    }

    /**
     * Both chip rows are rebuilt on each change. A tap on an unselected chip sets its key,
     * repaints both rows to move the highlight, and reloads results.
     */
    private fun paintChips() {
        presetsRow.removeAllViews()
        for ((k, name) in COMPARE_PRESETS) {
            presetsRow.addView(chip(name, k == preset) { preset = k; paintChips(); loadResults() })
        }
        typesRow.removeAllViews()
        for ((k, name) in COMPARE_TYPES) {
            typesRow.addView(chip(name, k == type) { type = k; paintChips(); loadResults() })
        }
    }

    private fun chip(text: String, on: Boolean, onTap: () -> Unit): View =
        ctx.row(0, 0).apply {
            gravity = Gravity.CENTER
            minimumHeight = ctx.dp(42)
            setPadding(ctx.dp(12), 0, ctx.dp(12), 0)
            background = rectRipple(
                ctx,
                ctx.dpf(12),
                if (on) {
                    GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        DS.PICK,
                    ).apply {
                        cornerRadius = ctx.dpf(12)
                        setStroke(1.coerceAtLeast(ctx.dp(1)), T.alpha(0xFF9B6BFF.toInt(), 0.85))
                    }
                } else {
                    homeWell(ctx, 12)
                },
            )
            isClickable = true
            this.contentDescription = text
            // A tap on the selected chip does nothing, so it cannot reload identical results.
            setOnClickListener { if (!on) onTap() }
            addView(ctx.label(text, 13.5f, if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).apply {
                typeface = MEDIUM
                maxLines = 1
            })
        }

    // ── Results ────────────────────────────────────────────────────────────
    private fun paintResults(r: CmpResult) {
        resultsBox.removeAllViews()
        val aName = compareFirstName(r.a.player.name)
        val bName = compareFirstName(r.b.player.name)
        val aMe = r.a.player.userId == me
        val bMe = r.b.player.userId == me

        // Summary
        val summary = card(ctx)
        val avgRow = ctx.row(0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL; isBaselineAligned = false }
        // Leader values checked in this file are "a", "b" and "tie"; a missing entry leaves both
        // averages at full strength.
        val leader = r.leaders?.str("average")
        avgRow.addView(bigStat(leader, "a", r.a), LinearLayout.LayoutParams(0, -2, 1f))
        avgRow.addView(ctx.uiKicker("3-dart average").apply { gravity = Gravity.CENTER; maxWidth = ctx.dp(84) })
        avgRow.addView(bigStat(leader, "b", r.b), LinearLayout.LayoutParams(0, -2, 1f))
        summary.addView(avgRow, LinearLayout.LayoutParams(-1, -2))

        // Only the first side without enough sample gets a note, even when both sides are thin.
        val thin = listOf(r.a, r.b).firstOrNull { !it.enough }
        if (thin != null) {
            summary.addView(
                ctx.label(compareThinText(thin.player.name, thin.matches), 12f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER
                },
                lp(10),
            )
        }
        resultsBox.addView(summary, lp(12))

        // Where the gap is
        if (r.gaps.isNotEmpty()) {
            val gapCard = card(ctx)
            gapCard.addView(ctx.uiKicker("Where the gap is"))
            for (g in r.gaps) {
                // The phrase gets the leader's own is-me flag and first name, then the trailing
                // side as "you" or its first name. For example, if b leads and a is the user, it
                // gets bMe, bName, then "you".
                val aLeads = g.leader == "a"
                val text = compareGapPhrase(
                    g.key,
                    g.leader,
                    g.a,
                    g.b,
                    if (aLeads) aMe else bMe,
                    if (aLeads) aName else bName,
                    if (if (aLeads) bMe else aMe) "you" else if (aLeads) bName else aName,
                )
                val itemRow = ctx.row(0, ctx.dp(9)).apply { gravity = Gravity.TOP; isBaselineAligned = false }
                itemRow.addView(View(ctx).apply {
                    background = flat(ctx.dpf(999), if (aLeads) 0xFFC4B5FD.toInt() else 0xFF22D3EE.toInt(), 0, 0)
                }, LinearLayout.LayoutParams(ctx.dp(8), ctx.dp(8)).apply { topMargin = ctx.dp(5) })
                itemRow.addView(
                    ctx.label(text, 13.5f, 0xFFF2F5F9.toInt()),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                gapCard.addView(itemRow, lp(10))
            }
            resultsBox.addView(gapCard, lp(12))
        }

        // Head to head
        resultsBox.addView(h2hCard(r, aMe, bMe, aName, bName), lp(12))

        // Average trend
        if (compareChartLines(r.a.series, r.b.series, CHART_W, CHART_H, 6.0) != null) {
            val trendCard = card(ctx)
            trendCard.addView(ctx.uiKicker("Average, every 10 matches"))
            val chart = CompareChartView(ctx, r.a.series, r.b.series).apply {
                contentDescription = "Average, every 10 matches"
            }
            trendCard.addView(chart, LinearLayout.LayoutParams(-1, ctx.dp(CHART_H.toInt() + 10)).apply { topMargin = ctx.dp(8) })
            val legend = ctx.row(0, ctx.dp(14)).apply { gravity = Gravity.CENTER_VERTICAL }
            legend.addView(legendItem(0xFFC4B5FD.toInt(), if (aMe) "You" else r.a.player.name), LinearLayout.LayoutParams(0, -2, 1f))
            legend.addView(legendItem(0xFF22D3EE.toInt(), if (bMe) "You" else r.b.player.name), LinearLayout.LayoutParams(0, -2, 1f))
            trendCard.addView(legend, lp(6))
            resultsBox.addView(trendCard, lp(12))
        }

        // Stat blocks
        for (block in COMPARE_BLOCKS) {
            val blockCard = card(ctx)
            blockCard.addView(ctx.uiKicker(block.title))
            for (key in block.keys) blockCard.addView(compareRow(key, r), LinearLayout.LayoutParams(-1, -2))
            resultsBox.addView(blockCard, lp(12))
        }
    }

    /**
     * The losing side's average drops to 0.62 alpha; both stay at full strength with no leader or
     * a tie.
     */
    private fun bigStat(leader: String?, side: String, s: CmpSide): TextView =
        ctx.number(
            compareValueText("average", cmpNum(s.metrics, "average")),
            40f,
            if (side == "a") 0xFFC4B5FD.toInt() else 0xFF22D3EE.toInt(),
        ).apply {
            gravity = Gravity.CENTER
            uiFitOneLine(this, 19f)
            alpha = if (leader == null || leader == "tie" || leader == side) 1f else 0.62f
        }

    private fun h2hCard(r: CmpResult, aMe: Boolean, bMe: Boolean, aName: String?, bName: String?): View {
        val card = card(ctx)
        card.addView(ctx.uiKicker("Head to head"))
        val h = r.h2h
        // A record counts only with at least one match. The date line appears only when parseIso
        // gives a time, and it is shown in the device zone with English month names.
        if (h != null && h.matches > 0) {
            val body = ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL; isBaselineAligned = false }
            val score = ctx.row(0, ctx.dp(5)).apply { gravity = Gravity.CENTER_VERTICAL }
            score.addView(ctx.number(h.aWon.toString(), 19f, 0xFFC4B5FD.toInt()))
            score.addView(ctx.number("–", 19f, 0xFFF2F5F9.toInt()))
            score.addView(ctx.number(h.bWon.toString(), 19f, 0xFF22D3EE.toInt()))
            body.addView(score)
            val detail = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            detail.addView(ctx.label("Legs ${h.aLegs} – ${h.bLegs}", 12f, 0xFF8A94AD.toInt()))
            parseIso(h.lastPlayedAt)?.let { ms ->
                val date = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
                detail.addView(ctx.label("Last met $date", 12f, 0xFF8A94AD.toInt()).apply { setPadding(0, ctx.dp(2), 0, 0) })
            }
            body.addView(detail, LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(body, lp(8))
        } else {
            // With no meetings, the other player's first name goes into the text when one side is
            // the user; otherwise it gets null.
            val who = if (aMe) bName else if (bMe) aName else null
            card.addView(ctx.label(compareH2hNoneText(who), 13.5f, 0xFF8A94AD.toInt()), lp(8))
        }
        return card
    }

    private fun legendItem(color: Int, text: String): View = ctx.row(0, ctx.dp(5)).apply {
        gravity = Gravity.CENTER
        addView(View(ctx).apply { background = flat(ctx.dpf(999), color, 0, 0) }, LinearLayout.LayoutParams(ctx.dp(8), ctx.dp(8)))
        addView(ctx.label(text, 12f, 0x99FFFFFF.toInt()).apply { oneLine(this) })
    }

    /**
     * Each cell is coloured by the leader: the side's accent and the strong font when it leads, a
     * dimmer white when the other side leads, plain white for a tie or no leader. Tabular digits
     * keep the two columns of numbers aligned.
     */
    private fun compareRow(key: String, r: CmpResult): View {
        val leader = r.leaders?.str(key)
        fun cell(side: String, s: CmpSide): TextView {
            val lead = leader == side
            val behind = leader != null && leader != "tie" && !lead
            return TextView(ctx).apply {
                text = compareValueText(key, cmpNum(s.metrics, key))
                setTextColor(
                    if (lead) (if (side == "a") 0xFFC4B5FD.toInt() else 0xFF22D3EE.toInt())
                    else (if (behind) 0x99FFFFFF.toInt() else 0xFFF2F5F9.toInt())
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = if (lead) Fonts.strong else MEDIUM
                setFontFeatureSettings("tnum")
                includeFontPadding = false
                maxLines = 1
                gravity = if (side == "a") Gravity.START else Gravity.END
            }
        }
        val line = ctx.row(0, ctx.dp(6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(34)
        }
        line.addView(cell("a", r.a), LinearLayout.LayoutParams(ctx.uiColDp(72), -2))
        line.addView(ctx.label(compareRowLabel(key), 12f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        line.addView(cell("b", r.b), LinearLayout.LayoutParams(ctx.uiColDp(72), -2))
        return line
    }
}
