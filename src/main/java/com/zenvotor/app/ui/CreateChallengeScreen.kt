/*
 * A form for creating a challenge that keeps every choice in private fields and posts them through
 * Api.postChallenge. Each widget callback writes one field and then calls refresh(), which
 * rebuilds the leg label, the terms sentence, the band labels and the dimming from those fields
 * alone. view() builds the widgets first, then calls refresh(), then load(). load() fetches the
 * viewer's own average and the room's averages, and each reply calls refresh() again. onShow() and
 * onHide() keep LobbyPresence.hold and LobbyPresence.release paired through the holdingPresence
 * flag.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.bestOfFor
import com.zenvotor.app.core.challengeIsOpenToAnyone
import com.zenvotor.app.core.challengeTermsLine
import com.zenvotor.app.core.inBandCount
import com.zenvotor.app.core.legsToWinFor
import com.zenvotor.app.core.normaliseBand
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.LobbyPresence

/**
 * Create a challenge: game, start score, format, finish rules, the opponent
 * average band and visibility, posted through [Api.postChallenge].
 *
 * "Best of" is converted to its legs-to-win equivalent via [legsToWinFor]
 * before posting.
 */
class CreateChallengeScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {

    override val parentTitle = "lobby"

    private val CYAN = 0xFF22D3EE.toInt()

    // ---- configure ------------------------------------------------------
    private var gameType = "x01"
    private var startingScore = 501
    /**
     * When true, legs counts legs to win. When false, it holds the Best-of total.
     * legsToWinFor(raceTo, legs) gives the value that is posted and put in the terms sentence, so
     * any code that reads legs must pass raceTo with it.
     */
    private var raceTo = true      // Race-to vs Best-of (still maps to a leg count)
    /**
     * Starts at 3 to match the "3 Legs" text that legsLabel is created with before the first
     * refresh().
     */
    private var legs = 3
    private var doubleIn = false
    private var doubleOut = true
    /**
     * These stay null until the band slider reports a range through normaliseBand. refresh() shows
     * a missing side as 0 or 100 in the label, while the raw nullable values are posted as they
     * are.
     */
    private var bandMin: Double? = null
    private var bandMax: Double? = null
    private var friendsOnly = false

    // ---- room context (for the live opposition count) --------------------
    private var roomAverages: List<Double?> = emptyList()
    /**
     * Stays null until Api.challenges answers with a numeric viewerAverage. It also stays null if
     * that call fails. While it is null, bandNote explains the missing mark.
     */
    private var viewerAverage: Double? = null

    // lobby presence is held while this screen is shown
    private var holdingPresence = false

    // ---- widgets ---------------------------------------------------------
    private lateinit var band: BandSlider
    private var gameSeg: Segmented? = null
    private var startSeg: Segmented? = null
    private var formatSeg: Segmented? = null
    private var friendsSwitch: PillSwitch? = null
    private val legsLabel = ctx.label("3 Legs", 13.5f, 0xFFF2F5F9.toInt(), true)
    /**
     * These containers are fields so that refresh() can dim the START and FINISH sections as a
     * whole. Like the label fields, each one can have only one parent, so the tree is built once
     * per screen instance.
     */
    private val startBlock = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val finishBlock = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val bandChip = ctx.label("Anyone", 12f, 0xFF22D3EE.toInt(), true)
    private val bandTitle = ctx.label("Anyone", 13.5f, 0xFF22D3EE.toInt(), true)
    private val bandCount = ctx.label("", 12f, 0x99FFFFFF.toInt())
    private val bandNote = ctx.label("", 12f, 0xFF8A94AD.toInt())
    private val terms = ctx.label("", 13.5f, 0xFFF2F5F9.toInt(), true)
    private val answer = ctx.label("", 12f, 0x52FFFFFF)

    /**
     * Both switches are assigned in gameCard(), so they can only be used after view() has run.
     */
    private lateinit var inSwitch: PillSwitch
    private lateinit var outSwitch: PillSwitch

    /**
     * The lobby presence hold is taken at most once while the screen is visible.
     */
    override fun onShow() {
        if (!holdingPresence) {
            holdingPresence = true
            LobbyPresence.hold(ctx)
        }
    }

    /**
     * The presence hold is released only if this screen took it.
     */
    override fun onHide() {
        if (holdingPresence) {
            holdingPresence = false
            LobbyPresence.release()
        }
    }

    /**
     * The order matters. gameCard() and answerCard() create the widgets, including the lateinit
     * band that load()'s callback writes to. refresh() then fills the texts from the default
     * fields. load() runs last.
     */
    override fun view(): View {
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(dsPageTitle(ctx, "Create challenge", "First player who fits takes it"))

        // GAME
        content.addView(gameCard(),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ctx.dp(18) })

        // WHO CAN ANSWER
        content.addView(ctx.uiSectionHead("Who can answer"))
        content.addView(answerCard(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        answer.setPadding(ctx.dp(2), ctx.dp(10), ctx.dp(2), 0); content.addView(free(answer))

        refresh()
        load()

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF05070B.toInt()) }
        // A height of 0 with weight 1 makes the scroll area take whatever space is left, which
        // keeps the bottom bar pinned below it.
        root.addView(screenScroll(ctx, content),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(bottomBar(),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return root
    }

    // ---- GAME card: game / start / format / finish -----------------------

    private fun gameCard(): View {
        val wrap = card(ctx)
        wrap.addView(head("GAME", first = true))
        // Index 0 is selected at first, which matches the gameType default of "x01".
        val g = Segmented(ctx, listOf("X01", "Cricket"), 0) { sel ->
            gameType = if (sel == 0) "x01" else "cricket"; refresh()
        }
        gameSeg = g; wrap.addView(g.view, LinearLayout.LayoutParams(-1, -2))

        // START — dimmed for cricket
        startBlock.addView(head("START"))
        // Index 2 is selected at first, which matches the startingScore default of 501 taken from
        // this same list.
        val s = Segmented(ctx, listOf("170", "301", "501"), 2) { sel ->
            startingScore = listOf(170, 301, 501)[sel]; refresh()
        }
        startSeg = s; startBlock.addView(s.view, LinearLayout.LayoutParams(-1, -2))
        wrap.addView(startBlock, LinearLayout.LayoutParams(-1, -2))

        // FORMAT — Race to / Best of + leg stepper
        wrap.addView(head("FORMAT"))
        val row = row(ctx, 0, ctx.dp(10))
        row.gravity = Gravity.CENTER_VERTICAL
        val f = Segmented(ctx, listOf("Race to", "Best of"), 0) { sel ->
            val raceTo2 = (sel == 0)
            // The legs to win must be computed while raceTo still describes the current value of
            // legs. If raceTo were flipped first, legs would be read under the wrong mode and the
            // posted target would change.
            val convertedToWin = legsToWinFor(raceTo, legs)   // base on the CURRENT absolute legs
            raceTo = raceTo2
            // Switching to Race to stores the legs-to-win figure directly. Switching to Best of
            // stores bestOfFor of that figure, so the number posted stays the same across the
            // switch.
            legs = if (raceTo2) convertedToWin else bestOfFor(convertedToWin)   // keep the same legs to win
            refresh()
        }
        formatSeg = f
        row.addView(f.view, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(stepper())
        wrap.addView(row, LinearLayout.LayoutParams(-1, -2))

        // SETS — shown but not selectable
        val setsHead = row(ctx, 0, ctx.dp(8))
        setsHead.gravity = Gravity.CENTER_VERTICAL
        setsHead.setPadding(ctx.dp(4), ctx.dp(18), 0, ctx.dp(8))
        setsHead.addView(caption(ctx, "SETS", 0xFF8A94AD.toInt(), 10.5f).apply { letterSpacing = 0.16f })
        setsHead.addView(caption(ctx, "coming separately", 0x52FFFFFF, 10.5f))
        wrap.addView(setsHead, LinearLayout.LayoutParams(-1, -2))
        val comingSoon = ctx.label("legs only for now", 13.5f, 0x52FFFFFF).apply {
            gravity = Gravity.CENTER_VERTICAL; minHeight = ctx.dp(44)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
            background = homeWell(ctx, 12); alpha = 0.7f
        }
        wrap.addView(comingSoon, LinearLayout.LayoutParams(-1, -2))

        // FINISH — dimmed for cricket
        finishBlock.addView(head("FINISH"))
        val finishRow = row(ctx, 0, ctx.dp(10))
        inSwitch = PillSwitch(ctx, false) { doubleIn = it; refresh() }
        outSwitch = PillSwitch(ctx, true) { doubleOut = it; refresh() }
        finishRow.addView(switchBox("Double in", inSwitch), LinearLayout.LayoutParams(0, -2, 1f))
        finishRow.addView(switchBox("Double out", outSwitch), LinearLayout.LayoutParams(0, -2, 1f))
        finishBlock.addView(finishRow, LinearLayout.LayoutParams(-1, -2))
        wrap.addView(finishBlock, LinearLayout.LayoutParams(-1, -2))
        return wrap
    }

    private fun stepper(): View {
        val row = row(ctx, 0, 0)
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = ctx.dp(42)
        row.background = homeWell(ctx, 12)
        row.addView(stepKey("−") { step(-1) })
        legsLabel.gravity = Gravity.CENTER
        row.addView(free(legsLabel), LinearLayout.LayoutParams(ctx.dp(74), -2))
        row.addView(stepKey("+") { step(1) })
        return row
    }

    /**
     * Race to steps by 1 within 1..21, and Best of steps by 2 within 1..bestOfFor(21). For
     * example, Race to at 21 plus 1 gives 22, which is clamped to 21. Best of at 1 minus 1 gives
     * -1, which is clamped to 1.
     */
    private fun step(dir: Int) {
        val by = if (raceTo) 1 else 2
        legs = (legs + dir * by).coerceIn(1, if (raceTo) 21 else bestOfFor(21))
        refresh()
    }

    private fun stepKey(glyph: String, onTap: () -> Unit): View =
        TextView(ctx).apply {
            text = glyph; setTextColor(0xFFF2F5F9.toInt()); gravity = Gravity.CENTER
            textSize = 16f; includeFontPadding = false
            minHeight = ctx.dp(42); background = rectRipple(ctx, ctx.dpf(12), null)
            setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
            setOnClickListener { onTap() }
        }

    /**
     * The whole row is clickable and calls the switch's toggle(), so tapping the label flips the
     * switch too.
     */
    private fun switchBox(text: String, sw: PillSwitch): View {
        val row = row(ctx, 0, ctx.dp(10))
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = ctx.dp(48); row.setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(12), ctx.dp(8))
        row.background = rectRipple(ctx, ctx.dpf(12), homeWell(ctx, 12))
        row.isClickable = true
        val l = ctx.label(text, 14f, 0xFFF2F5F9.toInt()).apply {
            uiFitOneLine(this, 12f)
        }
        row.addView(l, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(sw)
        row.setOnClickListener { sw.toggle() }
        return row
    }

    // ---- WHO CAN ANSWER: band + live room --------------------------------

    private fun answerCard(): View {
        val wrap = card(ctx)
        wrap.addView(head("OPPONENT AVERAGE", first = true))

        // band chip
        bandChip.setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8))
        // A 999dp radius is far beyond half the chip's height, which rounds the ends fully into a
        // pill.
        bandChip.background = flat(ctx.dpf(999), T.alpha(CYAN, 0.1), T.alpha(CYAN, 0.55))
        val chipRow = row(ctx, 0, 0); chipRow.addView(free(bandChip))
        wrap.addView(chipRow, LinearLayout.LayoutParams(-1, -2))

        // two-thumb band selector
        band = BandSlider(ctx, CYAN) { mn, mx ->
            val norm = normaliseBand(mn, mx)
            bandMin = norm.first; bandMax = norm.second; refresh()
        }
        wrap.addView(band, LinearLayout.LayoutParams(-1, ctx.dp(44)).apply { topMargin = ctx.dp(10) })

        // live opposition card
        val live = row(ctx, 0, ctx.dp(12))
        live.gravity = Gravity.CENTER_VERTICAL
        live.setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(14), ctx.dp(12))
        live.background = homeWell(ctx, 12)
        live.addView(dsIconTile(ctx, R.drawable.ic_people, 0xFF9B6BFF.toInt(), 36, 20),
            LinearLayout.LayoutParams(ctx.dp(36), ctx.dp(36)))
        val lcol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        live.addView(lcol, LinearLayout.LayoutParams(0, -2, 1f))
        lcol.addView(free(bandTitle))
        lcol.addView(free(bandCount).apply { (this as TextView).setPadding(0, ctx.dp(4), 0, 0) })
        wrap.addView(live, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        wrap.addView(free(bandNote).apply { (this as TextView).setPadding(ctx.dp(2), ctx.dp(8), 0, 0) })

        // VISIBLE TO
        wrap.addView(head("VISIBLE TO"))
        // friendsOnly sets both the suffix of the terms sentence and the flag sent by post().
        val ps = PillSwitch(ctx, false) { friendsOnly = it; refresh() }
        friendsSwitch = ps
        wrap.addView(switchBox("Friends only", ps), LinearLayout.LayoutParams(-1, -2))

        // CLOCK — fixed house rule shown plainly
        wrap.addView(head("CLOCK"))
        // The clock row is fixed text with no field behind it, and nothing about it is posted.
        val clock = row(ctx, 0, ctx.dp(12))
        clock.gravity = Gravity.CENTER_VERTICAL
        clock.setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(14), ctx.dp(12))
        clock.background = homeWell(ctx, 12)
        clock.addView(dsIconTile(ctx, R.drawable.ic_clock, 0xFFFFBF6A.toInt(), 36, 20),
            LinearLayout.LayoutParams(ctx.dp(36), ctx.dp(36)))
        val ccol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        clock.addView(ccol, LinearLayout.LayoutParams(0, -2, 1f))
        ccol.addView(ctx.label("2 minutes per visit", 14f, 0xFFF2F5F9.toInt(), true))
        ccol.addView(ctx.label("house rule — cannot be switched off", 12f, 0xFF8A94AD.toInt()).apply {
            setPadding(0, ctx.dp(4), 0, 0)
        })
        wrap.addView(clock, LinearLayout.LayoutParams(-1, -2))
        return wrap
    }

    /**
     * Only the first group in a card gets zero top spacing. Every other group gets 18.
     */
    private fun head(text: String, first: Boolean = false): View =
        dsGroupLabel(ctx, text, if (first) 0 else 18)

    // ---- bottom bar: terms sentence + cancel / post ----------------------

    private fun bottomBar(): View {
        val host = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(14))
            setBackgroundColor(0xFF05070B.toInt())
        }
        host.addView(View(ctx).apply { setBackgroundColor(T.alpha(0xFFFFFFFF.toInt(), 0.08)) },
            LinearLayout.LayoutParams(-1, maxOf(1, ctx.dp(0.75f))))
        host.addView(bar, LinearLayout.LayoutParams(-1, -2))
        bar.addView(free(terms))
        val row = row(ctx, 0, ctx.dp(10))
        row.setPadding(0, ctx.dp(10), 0, 0)
        row.addView(uiSecondary(ctx, "Cancel") { nav?.go("lobby") },
            LinearLayout.LayoutParams(0, -2, 1f))
        // The button is built with an empty action, and its click listener is replaced afterwards.
        // This lets the handler receive the button itself, so it can disable and re-enable it.
        val post = uiPrimary(ctx, "Post challenge") {}
        post.setOnClickListener { post(post) }
        row.addView(post, LinearLayout.LayoutParams(0, -2, 1.2f))
        bar.addView(row, LinearLayout.LayoutParams(-1, -2))
        return host
    }

    /**
     * The button stays disabled until the callback arrives, which blocks a second post while one
     * is in flight. Both outcomes re-enable it. Legs are converted to legs to win here, just as in
     * the terms sentence.
     */
    private fun post(btn: View) {
        btn.isEnabled = false; answer.text = "Posting…"; answer.setTextColor(0xFFE0A800.toInt())
        Api.postChallenge(ctx, startingScore, legsToWinFor(raceTo, legs), bandMin, bandMax,
            gameType, doubleIn, doubleOut, friendsOnly) { r ->
            btn.isEnabled = true
            when (r) {
                // The lobby under this screen lists the new challenge at once; else a lobby opens.
                is Api.Res.Ok -> (nav?.unwindTo { it is LobbyScreen } as? LobbyScreen)?.reload() ?: nav?.go("lobby")
                is Api.Res.Err -> { answer.text = r.message; answer.setTextColor(0xFFF87171.toInt()) }
            }
        }
    }

    // ---- refresh + data --------------------------------------------------

    private fun refresh() {
        // refresh() recomputes every derived text from the fields, so callers only need to update
        // a field and call it.
        val cricket = gameType == "cricket"
        // Choosing Cricket dims the START and FINISH sections and disables them recursively.
        // startingScore, doubleIn and doubleOut keep their last values and are still posted.
        dim(startBlock, !cricket); dim(finishBlock, !cricket)

        // With legs = 1 the label reads "1 Leg". Any other value uses the plural, for example "5
        // Legs".
        legsLabel.text = if (legs == 1) "1 Leg" else "$legs Legs"

        // terms sentence
        val absLegs = legsToWinFor(raceTo, legs)
        terms.text = challengeTermsLine(gameType, startingScore, absLegs, doubleIn, doubleOut) +
            if (friendsOnly) " — friends only" else " — open to anyone"

        // band chip + live room
        val open = challengeIsOpenToAnyone(bandMin, bandMax)
        // A band with bandMin = 40 and bandMax = null that is not open to anyone reads "40–100
        // avg", because fmtNum is called with 0 decimal places.
        val bandLabel = if (open) "Anyone" else "${fmtNum(bandMin ?: 0.0, 0)}–${fmtNum(bandMax ?: 100.0, 0)} avg"
        bandChip.text = bandLabel; bandTitle.text = bandLabel
        // Until lobbyPlayers answers, roomAverages is empty, so this line reads "0 of 0 here can
        // take it".
        val inBand = inBandCount(roomAverages, bandMin, bandMax)
        bandCount.text = "$inBand of ${roomAverages.size} here can take it"

        bandNote.text = if (viewerAverage == null)
            "You have no online average yet — the green mark on the slider appears once you do." else ""
    }

    /**
     * The 0.35 alpha only marks the block visually. setEnabledDeep is what stops input.
     */
    private fun dim(v: View, on: Boolean) {
        v.alpha = if (on) 1f else 0.35f
        setEnabledDeep(v, on)
    }

    /**
     * Every descendant is disabled, not just the container, because a disabled parent does not by
     * itself stop its children from taking taps.
     */
    private fun setEnabledDeep(v: View, on: Boolean) {
        v.isEnabled = on
        if (v is ViewGroup) for (i in 0 until v.childCount) setEnabledDeep(v.getChildAt(i), on)
    }

    /**
     * The two requests are independent and may answer in either order. Each one writes only its
     * own field and then refreshes, so the screen is correct after whichever answers last. A
     * failed call leaves viewerAverage null or roomAverages empty.
     */
    private fun load() {
        // the viewer's online average sets their own mark on the band
        Api.challenges(ctx) { r ->
            viewerAverage = (r as? Api.Res.Ok)?.json?.opt("viewerAverage").let { (it as? Number)?.toDouble() }
            // setOwnMark also receives null when there is no average.
            band.setOwnMark(viewerAverage)
            refresh()
        }
        // Array slots that are not objects are dropped. Players without a numeric onlineAverage
        // stay in the list as null entries, so they are still counted in the total shown by
        // refresh().
        Api.lobbyPlayers(ctx, "average") { r ->
            roomAverages = (r as? Api.Res.Ok)?.array?.let {
                (0 until it.length()).mapNotNull { i -> it.optJSONObject(i) }
                    .map { p -> (p.opt("onlineAverage") as? Number)?.toDouble() }
            } ?: emptyList()
            refresh()
        }
    }
}
