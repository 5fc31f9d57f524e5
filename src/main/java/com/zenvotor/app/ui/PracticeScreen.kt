package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.Config
import com.zenvotor.app.core.BOT_LEVELS
import com.zenvotor.app.core.CHECKOUT_CHIPS
import com.zenvotor.app.core.PRACTICE_BEST_OF
import com.zenvotor.app.core.bestOfLabel
import com.zenvotor.app.core.bestOfToLegs
import com.zenvotor.app.core.botLevel
import com.zenvotor.app.core.botLevelLine
import com.zenvotor.app.core.botLevelTitle
import com.zenvotor.app.core.practiceFormatOptions
import com.zenvotor.app.core.practiceStartLabel
import com.zenvotor.app.core.x01PlayTitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * Practice: plain, it lists the four modes; with a [mode] ("bot", "sparring", "clock" or
 * "checkout") it sets that game up and starts it. X01 sparring and checkout start on the board
 * through [Nav.openPractice]; a bot match is made on the server and scored on [WatchScreen]; around
 * the clock and cricket sparring are kept on this phone.
 */
class PracticeScreen(ctx: Context, private val nav: Nav, private val mode: String? = null) : Screen(ctx) {

    override val parentTitle: String? get() = if (mode == null) null else "Practice"

    private var startScore = 501
    private var legsToWin = 1
    private var solo = false
    private var cricket = false
    private var checkoutFrom = CHECKOUT_CHIPS.first()
    private var botLevel = 3
    private val body = ctx.column(ctx.dp(16), ctx.dp(12))

    override fun view(): View = ScrollView(ctx).apply {
        isFillViewport = true
        addView(body)
        paint()
    }

    private fun paint() {
        body.removeAllViews()
        body.addView(ctx.label(title(), TY.DISPLAY, T.TEXT, true))
        when (mode) {
            null -> MODES.forEach { (key, name, line) ->
                body.addView(modeCard(name, line) { nav.push(PracticeScreen(ctx, nav, key)) })
            }
            "bot" -> {
                group("Bot", BOT_LEVELS.map { it.level to it.name }, botLevel) { botLevel = it }
                body.addView(ctx.label(botLevelLine(botLevel), TY.BODY, T.TEXT, true))
                body.addView(ctx.label(botLevel(botLevel).blurb, TY.BODY_S, T.TEXT_SECONDARY))
                // A bot match is played as best of an odd number of legs.
                group("Match", PRACTICE_BEST_OF.map { bestOfToLegs(it) to bestOfLabel(it) }, legsToWin) { legsToWin = it }
            }
            "sparring" -> {
                group("Game", listOf(0 to "X01", 1 to "Cricket"), if (cricket) 1 else 0) { cricket = it == 1 }
                if (!cricket) group("Start", listOf(301, 501, 1001).map { it to "$it" }, startScore) { startScore = it }
                legsGroup()
                group("Players", listOf(0 to "Against a guest", 1 to "Solo"), if (solo) 1 else 0) { solo = it == 1 }
            }
            "checkout" -> group("Check out from", CHECKOUT_CHIPS.map { it to "$it" }, checkoutFrom) { checkoutFrom = it }
            "clock" -> body.addView(ctx.label("Hit 1 to 20, then the bull, in order. Three darts a visit.", TY.BODY, T.TEXT_SECONDARY))
        }
        if (mode != null) body.addView(ctx.uiPrimary(practiceStartLabel(mode)) { start() })
    }

    private fun title(): String = MODES.firstOrNull { it.first == mode }?.second ?: "Practice"

    private fun legsGroup() =
        group("Match", practiceFormatOptions(true).take(5), legsToWin) { legsToWin = it }

    /** Starts the set-up game. */
    private fun start() {
        when (mode) {
            "sparring" -> if (cricket) {
                val me = Config.userName(ctx) ?: "You"
                val names = if (solo) listOf(me) else listOf(me, "Guest")
                nav.push(CricketMatchScreen(ctx, nav, CricketSpec("", CricketSpec.Kind.PRACTICE, names, again = { start() })))
            } else nav.openPractice("local_sparring", startScore, legsToWin, solo)
            "checkout" -> nav.openPractice("checkout", checkoutFrom, 1, true)
            "clock" -> nav.push(PracticePlayScreen(ctx, nav))
            // The bot of the picked level plays 501 against the player; its match is scored on the watch board.
            "bot" -> Api.bots(ctx) { r ->
                val bots = (r as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("bots") }
                val bot = (0 until (bots?.length() ?: 0)).mapNotNull { bots?.optJSONObject(it) }.firstOrNull { it.optInt("level") == botLevel }
                    ?: return@bots ctx.windowSnack((r as? Api.Res.Err)?.message ?: "No bot at this level right now.")
                Api.botMatch(ctx, bot.optString("id"), legsToWin) { m ->
                    val id = (m as? Api.Res.Ok)?.json?.str("matchId") ?: return@botMatch ctx.windowSnack((m as? Api.Res.Err)?.message ?: "Couldn't start the match.")
                    nav.push(WatchScreen(ctx, nav, "", id, x01PlayTitle(true, 501, legsToWin), "Practice",
                        practice = WatchPractice(2, listOf(Config.userName(ctx) ?: "You", botLevelTitle(botLevel)), again = { start() }),
                        backLabel = "Back to practice"))
                }
            }
        }
    }

    private fun modeCard(name: String, line: String, action: () -> Unit): View = ctx.column(ctx.dp(14), ctx.dp(4)).apply {
        background = surface(ctx.dpf(16))
        addView(ctx.label(name, TY.TITLE_M, T.TEXT, true))
        addView(ctx.label(line, TY.BODY_S, T.TEXT_SECONDARY))
        isClickable = true
        setOnClickListener { action() }
    }

    /** A captioned row of choices; a tap picks one and repaints. */
    private fun group(caption: String, options: List<Pair<Int, String>>, selected: Int, pick: (Int) -> Unit) {
        body.addView(ctx.caption(caption))
        val flow = ctx.column(0, ctx.dp(8))
        options.chunked(3).forEach { line ->
            val row = ctx.row(0, ctx.dp(8))
            line.forEach { (value, text) ->
                row.addView(ctx.label(text, TY.BODY_S, if (value == selected) T.TEXT else T.TEXT_SECONDARY, value == selected).apply {
                    gravity = Gravity.CENTER
                    setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
                    background = flat(ctx.dpf(12), if (value == selected) T.alpha(T.ACCENT, 0.16) else T.EDGE_SOFT,
                        if (value == selected) T.ACCENT else T.EDGE)
                    isClickable = true
                    setOnClickListener { pick(value); paint() }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            flow.addView(row)
        }
        body.addView(flow)
    }

    private companion object {
        val MODES = listOf(
            Triple("bot", "Play a bot", "501 against a bot of your level."),
            Triple("sparring", "Sparring", "X01 or cricket, solo or against a guest."),
            Triple("clock", "Around the clock", "1 to 20 and the bull, in order."),
            Triple("checkout", "Checkout", "Finish from a set score."),
        )
    }
}
