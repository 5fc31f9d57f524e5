package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.botVisitText
import com.zenvotor.app.core.postMatchGold
import com.zenvotor.app.core.resultFormatOf
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/** One live match, watched (and, for a scorer, scored) in full. */
class WatchScreen(
    ctx: Context, private val nav2: Nav?,
    private val eventId: String, private val matchId: String,
    private val eventName: String,
    private val online: Boolean = false,
    /** Practice settings; null for any other match. */
    private val practice: WatchPractice? = null,
    /** Label of the back row. */
    private val backLabel: String = "Back to the stage",
) : Screen(ctx) {
    private var botFailed = false
    private var botGen = 0
    private var botThrowing = false
    private var busy = false
    private var closing = false
    private var editing: Int? = null
    private var goldenLeg = false
    private var heldElsewhere = false
    private var leftMode = false
    private var live: JSONObject? = null
    private var lost = false
    private var managesEvent = false
    private var note: String? = null
    private var optimistic = false
    private var padOpen = false
    private var pdInFlight = 0
    private var pulsing = false
    private var undoLeft = 0
    private var undoing = false
    private var waitingSince = 0L
    private var wonByVisit = false
    private var wonSeenInSnapshot = false
    private var stamp = ""
    private val pulseHandler = Handler(Looper.getMainLooper())
    private val body = LinearLayout(ctx)
    private var typed = ""
    private var askDarts: List<Int> = emptyList()
    private val queue = ArrayList<Int>()

    private val pdDarts = ArrayList<PDart>()

    // The bot throwing its visit: its darts reveal one every 700 ms, and
    // `pulled` finishes the turn once the next pull has landed.
    private val botUi = Handler(Looper.getMainLooper())
    private val botShown = ArrayList<PDart>()
    private var pulled: (() -> Unit)? = null

    private fun botName(p1: JSONObject?, p2: JSONObject?): String {
        // A botSide of 1 means player 1 is the bot. Any other nonzero side reads player 2.
        val p = if ((practice?.botSide ?: 0) == 1) p1 else p2
        return (if (p != null) str(p, "displayName") else null) ?: "Bot"
    }

    private fun maybeBot(playing: Boolean, turn: Int) {
        val botSide = practice?.botSide ?: 0
        if (botSide == 0 || !playing || turn != botSide) return
        // Bot turns start only while polling is running and nothing else (undo, a save, a lost
        // connection) is under way.
        if (botThrowing || botFailed || undoing || busy || lost || !pulsing) return
        botThrowing = true
        botShown.clear()
        // Each turn takes a new botGen, and every delayed callback and API reply compares its own
        // gen against it, so anything from a cancelled or older turn does nothing once botGen has
        // moved on.
        val gen = ++botGen
        botUi.postDelayed({ if (gen == botGen) botCall(gen) }, 900)
    }

    private fun botCall(gen: Int) {
        Api.botTurn(ctx, matchId) { res ->
            if (gen != botGen) return@botTurn
            // the bot turn is already running: just poll again
            if ((res as? Api.Res.Err)?.reason == "bot_turn_in_progress") {
                // botFailed stays false here, so a later maybeBot can still start the turn once
                // the poll shows it is the bot's turn again.
                botThrowing = false; stamp = ""; restartPulse(); return@botTurn
            }
            if (res !is Api.Res.Ok) {
                // botFailed blocks maybeBot until Retry clears it, so a failed turn is never
                // retried on its own.
                botThrowing = false; botFailed = true; redraw()
                body.uiSnackbar("The bot didn't throw.", -495247, "Retry") {
                    botFailed = false; stamp = ""; restartPulse()
                }
                return@botTurn
            }
            val shown = (res.json?.optJSONArray("botDarts") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { PDart(it.optInt("segment"), it.optInt("multiplier")) }
            }
            // Dart i appears 700 ms × (i + 1) after the reply. With three darts that is 700, 1400
            // and 2100 ms, and the finish below runs at 2800 ms, one slot after the last dart.
            // With no darts it runs at 700 ms.
            shown.forEachIndexed { i, pd ->
                botUi.postDelayed({
                    if (gen == botGen) { botShown.add(pd); redraw() }
                }, 700L * (i + 1))
            }
            // after the last dart: poll again, and end the bot's turn once that pull lands
            botUi.postDelayed({ if (gen == botGen) {
                val prev = pulled
                // This chains onto any continuation already waiting so that one still runs.
                // botThrowing stays true until the pull lands, which keeps maybeBot from starting
                // another turn on the old snapshot.
                pulled = { prev?.invoke(); if (gen == botGen) { botThrowing = false; redraw() } }
                stamp = ""; restartPulse()
            } }, 700L * (shown.size + 1))
        }
    }

    // body-level strip: the bot's name and the darts it has shown so far
    private fun practiceStrip(playing: Boolean, turn: Int, p1: JSONObject?, p2: JSONObject?) {
        val botSide = practice?.botSide ?: 0
        if (botSide == 0) return
        // The strip appears once a bot turn has started. botShown is cleared only when the next
        // turn begins.
        if (!botThrowing && botShown.isEmpty()) return
        val row = ctx.hrow(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ctx.homeWell(14)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
        }
        val name = botName(p1, p2)
        // The darts stay on screen after the turn, but the text says "throwing" only while the
        // snapshot still gives the turn to the bot.
        val busyBot = botThrowing && playing && turn == botSide
        row.addView(ctx.label(
            "$name${if (busyBot) " is throwing…" else " threw"}",
            13.5f, if (busyBot) -2054144 else -1711276033,
            busyBot), LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(ctx.number(botVisitText(botShown),
            16f, if (busyBot) -854535 else -1711276033))
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(10) })
    }

    private fun exits(cards: Boolean, stats: Boolean, won: Int, undo: View? = null) {
        // Practice has its own layout, so cards and won are ignored there.
        if (practice != null) { practiceExits(stats, undo); return }
        val nv = nav2
        if (undo != null) {
            body.addView(undo, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) })
        }
        val formatShown = stats && formatChangeShown(live)
        if (formatShown) {
            body.addView(ctx.dsSecondaryButton(R.drawable.ic_edit, "Change format", !busy) { openFormat() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(if (undo != null) 10 else 18) })
        }
        val row = ctx.hrow(0, ctx.dp(10))
        if (stats && nv != null) {
            // A missing status counts as not done.
            val done = (live?.let { str(it, "status") } ?: "") == "completed"
            val label = when {
                busy -> "…"
                // Offline, an unfinished match is finished by this button before the stats open.
                !done && !online -> "Finish & view statistics  →"
                else -> "View statistics  →"
            }
            val view = ctx.uiSecondary(label) { openStats(nv, done) }
            if (postMatchGold(won)) {
                view.background = ctx.rectRipple(ctx.dpf(999), flat(ctx.dpf(999), -278748, -278748))
                view.setTextColor(-15462395)
                view.typeface = Fonts.strong
            }
            row.addView(view, LinearLayout.LayoutParams(0, -2, 1f))
        }
        if (cards && nv != null) {
            row.addView(ctx.uiSecondary("Match page  ›") {
                nv.pop()
                nv.push(MatchPageScreen(ctx, nv, eventId, matchId, eventName))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        val back = ctx.uiSecondary("←  $backLabel") { backToEvent() }
        back.maxLines = 1
        back.ellipsize = TextUtils.TruncateAt.END
        row.addView(back, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            // 18 dp applies when this row comes first, and 10 dp when it follows undo or the
            // format button.
            topMargin = ctx.dp(if (undo == null && !formatShown) 18 else 10)
        })
    }

    private fun formatChangeShown(m: JSONObject?): Boolean =
        eventMatch && mayScore && managesEvent && m != null && !goldenLeg && !heldElsewhere && eventId.isNotBlank()

    private fun matchMenu(): View {
        val view = ctx.uiOverflow(listOf("Change format" to { openFormat() }))
        view.contentDescription = "Match options"
        return view
    }

    private fun openFormat() {
        val m = live ?: return
        // Sets are passed only when the match uses them. Otherwise 0 means legs only.
        val format = resultFormatOf(m.optInt("legsToWin", 0),
            if (usesSets(m) || m.optInt("setsToWin", 0) > 0) m.optInt("setsToWin", 0) else 0)
        val n1 = m.optJSONObject("player1")?.let { str(it, "displayName") }
        val n2 = m.optJSONObject("player2")?.let { str(it, "displayName") }
        val title = if (n1 != null && n2 != null) "$n1 vs $n2" else null
        // Cricket has no in or out modes, so none are offered.
        val modes = if (str(m, "gameType") == "cricket") null else liveInMode(m) to liveOutMode(m)
        val rules = if (m.has("startRules")) liveRules(m) else null
        ctx.openChangeFormatSheet(eventId, matchId, format, title, {
            // a visit still on its way blocks saving the format
            if (!busy && !optimistic && pdInFlight <= 0 && queue.isEmpty() && undoLeft <= 0 && !undoing
                && !outboxHas() && pdDarts.isEmpty()) null
            else "A visit is still being saved — wait a moment, then save the format."
        }, modes, rules) { o ->
            wonByVisit = false
            wonSeenInSnapshot = false
            closing = false
            editing = null
            askDarts = emptyList()
            typed = ""
            leftMode = false
            // The pad is closed only when the match's result changed.
            if (o.outcome == "reopened" || o.outcome == "decided") padOpen = false
            stamp = ""
            restartPulse()
            // The bull check is redone only when the visit limit was affected.
            if (o.visitLimitEffect != "none") checkBull(true)
        }
    }

    /**
     * Only a local scorer in a match without a bot may edit visits.
     */
    private fun mayEdit(): Boolean = mayScore && !online && (practice?.botSide ?: 0) == 0

    /** Practice ghosts its scoring controls once the match is decided, so the
     *  exits need a visible body home. */
    private fun practiceDecided(): Boolean {
        val m = live ?: return false
        // Any of the three signals counts as decided, whichever arrives first.
        return wonSide() != 0 || wonByVisit || str(m, "status") == "completed"
    }

    // A practice that isn't decided yet asks before leaving; everything else
    // passes straight through.
    override fun interceptBack(proceed: () -> Unit): Boolean {
        // Returning false lets back go through untouched.
        if (practice == null || practiceDecided()) return false
        askLeave(proceed); return true
    }

    private fun askLeave(proceed: () -> Unit) {
        // A match decided while the back press was pending leaves without the sheet.
        if (practiceDecided()) { proceed(); return }
        ctx.uiConfirmSheet("Leave the game?", "Nothing from this game counts.", "Leave", "Keep playing") {
            // Pending reveals are dropped, and bumping botGen makes a botTurn reply still in
            // flight a no-op.
            botUi.removeCallbacksAndMessages(null); botGen++
            Api.matchLeave(ctx, matchId)
            proceed()
        }
    }

    private fun practiceExits(decided: Boolean, undo: View? = null) {
        val cfg = practice ?: return
        val nv = nav2
        if (decided) {
            body.addView(ctx.label("Practice doesn't count towards your stats.", 12f, -7695187).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
            body.addView(ctx.uiPrimary("Play again") { cfg.again() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        }
        val leave = ctx.uiSecondary("←  $backLabel") { if (nv != null) askLeave { nv.pop() } }
        leave.maxLines = 1
        leave.ellipsize = TextUtils.TruncateAt.END
        val gap = ctx.dp(if (decided) 8 else 18)
        if (undo == null) { body.addView(leave, LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap }); return }
        leave.minHeight = ctx.dp(48)
        body.addView(ctx.uiButtonPair(undo, leave, 0), LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap })
    }

    private fun tellOnce(msg: String, color: Int = -854535) {
        // Posting defers the snackbar to a later main-loop turn, after the current redraw has run.
        body.post { body.uiSnackbar(msg, color) }
    }

    private fun waitCard(icon: Int, text: String): View =
        ctx.dsEmptyCard(icon, text, null)

    private fun waitedTooLong(): Boolean {
        val now = System.currentTimeMillis()
        // A waitingSince of zero means no wait is running. The first call starts the clock and
        // schedules one redraw at 10.1 s, just past the 10 s line, so the stuck state shows even
        // if no pull arrives.
        if (waitingSince == 0L) {
            waitingSince = now
            // re-render once the 10s line has passed if nothing arrived
            pulseHandler.postDelayed({
                if (live == null && pulsing) redraw()
            }, 10_100)
        }
        return now - waitingSince > 10_000
    }

    private fun stuck(cards: Boolean) {
        // Retry zeroes waitingSince, so the next wait starts a fresh 10 s clock.
        body.addView(ctx.uiErrorState(retry = {
            waitingSince = 0; note = null; restartPulse(); redraw()
        }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
        exits(cards, false, 0)
    }

    private fun backToEvent() {
        // leaving the screen releases the board this phone holds
        if (holdsBoard && !heldElsewhere) Api.matchBoardRelease(ctx, matchId)
        val nv = nav2 ?: return
        if (online) { nv.pop(); return }
        // event mode: unwind to the existing stage instead of a new one
        val live = nv.unwindTo { it is LiveScreen && it.isEvent(eventId) } as? LiveScreen
        // With no LiveScreen left for this event, this falls back to a plain pop.
        if (live != null) live.backToStage() else nv.pop()
    }
}
