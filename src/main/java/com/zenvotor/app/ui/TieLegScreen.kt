/*
 * Shows and scores a golden-leg tiebreaker for one tournament event. openTieLegOfGroup finds the
 * right leg and pushes a TieLegScreen for it. The screen keeps the last server copy of the leg and
 * polls it while shown. Every state change ends in redraw, which rebuilds the whole body. redraw
 * routes to one of four views: loading or error, cancelled, the bull-up order picker, or the board
 * with its score pad. Each write (order, visit, undo) sets busy and sends the current revision.
 * Its result then goes through after(), which takes any returned leg and either records a refusal
 * note or asks which dart finished a checkout.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.VisitInput
import com.zenvotor.app.core.X01_IN_LABEL
import com.zenvotor.app.core.X01_OUT_LABEL
import com.zenvotor.app.core.allowedCheckoutDarts
import com.zenvotor.app.core.backToTournamentTitle
import com.zenvotor.app.core.bullOrderToggle
import com.zenvotor.app.core.notOpenedIn
import com.zenvotor.app.core.openedInQuestion
import com.zenvotor.app.core.placeOrdinal
import com.zenvotor.app.core.resolveInMode
import com.zenvotor.app.core.resolveOutMode
import com.zenvotor.app.core.tieLegRefusalText
import com.zenvotor.app.core.visitInput
import com.zenvotor.app.core.visitInputText
import com.zenvotor.app.core.visitOutcomeTextModes
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Open the golden leg of a group: lists the event's tie-legs and picks the one for [groupId]
 * (any group when null), skipping cancelled legs. A completed leg is only taken when no other
 * leg was picked before it; any later non-completed leg replaces the pick.
 */
internal fun Context.openTieLegOfGroup(
    nav: Nav?, eventId: String, groupId: String?, eventName: String, organizer: Boolean,
) {
    // Any non-Ok result, or a response without a "tieLegs" array, counts as no legs and ends in
    // the snackbar.
    Api.tieLegs(this, eventId) { r ->
        val legs = (r as? Api.Res.Ok)?.json?.optJSONArray("tieLegs")
        // Example: legs [A completed, B in_progress, C completed] pick A first, then B replaces
        // it, and C is skipped because a pick exists. With [A completed, B completed] the pick
        // stays A.
        var pick: JSONObject? = null
        if (legs != null) for (i in 0 until legs.length()) {
            val t = legs.optJSONObject(i) ?: continue
            if (groupId != null && str(t, "groupId") != groupId) continue
            if (str(t, "status") == "cancelled") continue
            if (pick == null || str(t, "status") != "completed") pick = t
        }
        // A picked leg with no "id" is treated like no leg at all.
        val tieLegId = pick?.let { str(it, "id") }
        // When nav is null nothing is pushed and no message is shown.
        if (tieLegId == null) windowSnack("No golden leg for this group right now.")
        else nav?.push(TieLegScreen(this, nav, eventId, tieLegId, eventName, organizer))
    }
}

/**
 * Scores a golden-leg tiebreaker: the bull-up order first, then X01 visits per thrower.
 */
class TieLegScreen(
    ctx: Context,
    private val nav: Nav?,
    private val eventId: String,
    private val legId: String,
    private val eventName: String,
    private val organizer: Boolean = false,
) : Screen(ctx) {

    /**
     * Also the text of the back button that backDoor builds at the bottom of every loaded view.
     */
    override val parentTitle: String? = backToTournamentTitle(eventName)
    override val boardEventId: String? = eventId
    override val hidesBottomBar = true

    /**
     * The only container redraw fills. view() wraps it in a ScrollView, and every redraw empties
     * it first.
     */
    private val body = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ctx.dp(16), ctx.dp(8), ctx.dp(16), ctx.dp(24))
    }

    /**
     * Null until the first successful read. Later reads and write results replace it.
     */
    private var leg: JSONObject? = null
    /**
     * True only when a read failed before any leg had loaded. It selects the error card instead of
     * the skeleton.
     */
    private var failed = false
    /**
     * True from the start of a write until after() runs. It blocks key input, poll reads and a
     * second write.
     */
    private var busy = false
    /**
     * Red hint or refusal text drawn last. Key presses, order taps and successful writes clear it.
     */
    private var note: String? = null
    /**
     * Digits typed on the score pad: at most three characters, with no leading zero except "0"
     * itself.
     */
    private var typed = ""
    /**
     * Participant ids tapped during the bull-up. It is kept locally and sent only by "Start the
     * leg".
     */
    private var pickOrder: List<String> = emptyList()

    /** Organizers, and phones running this event's boards, may score. */
    private val writer: Boolean get() = organizer || Config.runsBoardsOf(ctx, eventId)

    // Polls every 3s while the leg is in progress, 8s otherwise; skipped while the app
    // is in the background and while a write is in flight.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by onShow and cleared by onHide, so a poll already queued stops once the screen is
     * hidden.
     */
    private var shown = false

    private val poll = object : Runnable {
        override fun run() {
            if (!shown) return
            // When AppVisible.skipTick returns true, this run ends without reading or posting
            // itself again here.
            if (AppVisible.skipTick(main, this, 3000)) return
            // A read during a write could redraw over the pending state, so the tick only
            // reschedules.
            if (!busy) read()
            // The interval follows the leg as last read: 3000 ms while "in_progress", otherwise
            // 8000 ms, including before any leg has loaded.
            main.postDelayed(this, if (leg?.str("status") == "in_progress") 3000 else 8000)
        }
    }

    /**
     * Draws the current state at once, so the skeleton shows before the first read returns.
     */
    override fun view(): View =
        ScrollView(ctx).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(body, FrameLayout.LayoutParams(-1, -2))
            setBackgroundColor(0xFF05070B.toInt())
            redraw()
        }

    /**
     * Reads at once and queues the first poll 3 s later. Removing callbacks first keeps a single
     * poll chain when onShow repeats.
     */
    override fun onShow() {
        shown = true
        read()
        main.removeCallbacks(poll)
        main.postDelayed(poll, 3000)
    }

    override fun onHide() {
        shown = false
        main.removeCallbacks(poll)
    }

    // ── Reading ───────────────────────────────────────────────────────────────

    private fun read() {
        // An Ok response with no body or no "leg" object is ignored and leaves the state
        // unchanged.
        Api.tieLeg(ctx, eventId, legId) { res ->
            when (res) {
                is Api.Res.Ok -> {
                    val json = res.json ?: return@tieLeg
                    val next = json.optJSONObject("leg") ?: return@tieLeg
                    // The serialized JSON is compared so that an unchanged poll result doesn't
                    // rebuild the body.
                    val same = leg?.toString() == next.toString()
                    leg = next
                    failed = false
                    if (!same) redraw()
                }
                is Api.Res.Err -> if (leg == null) {
                    failed = true
                    // A 404 gets its own text. Any other code leaves note null, and redraw falls
                    // back to the generic message.
                    note = if (res.code == 404) "This golden leg isn't here any more." else null
                    redraw()
                }
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private fun revision(): Int? = if (leg?.has("revision") == true) leg?.optInt("revision") else null

    /**
     * Applies a write's result to the view state. When the server asks which dart
     * finished a checkout and [onDart] is given, it receives the allowed darts.
     */
    private fun after(r: Api.Res, onDart: ((List<Int>) -> Unit)? = null) {
        // busy is cleared first so that the redraw below enables input again and an onDart
        // callback can send again.
        busy = false
        when (r) {
            is Api.Res.Ok -> {
                // A scored leg carries its own update; refetching isn't needed.
                r.json?.optJSONObject("leg")?.let { leg = it }
                // A successful write clears the typed score and the note even when no leg came
                // back. In that case the old leg stays until the next poll.
                typed = ""
                note = null
            }
            is Api.Res.Err -> {
                // The refusal code comes from the body's "code" field, and from r.reason when that
                // field is absent.
                val knownCode =
                    r.body?.str("code") ?: r.reason
                val embedded = r.body?.optJSONObject("leg")
                // A leg carried in an error body still replaces the local copy, so the screen
                // matches what the server sent.
                if (embedded != null) leg = embedded
                // This path only applies to visits, which pass onDart. typed stays and no note is
                // set, so the resend reuses the same score.
                if (knownCode == "tie_leg_checkout_dart_required" && onDart != null) {
                    val darts = r.body?.optJSONArray("allowedDarts")
                    val offered = ArrayList<Int>()
                    if (darts != null) {
                        for (i in 0 until darts.length()) offered.add(darts.optInt(i))
                    }
                    redraw()
                    onDart(allowedCheckoutDarts(offered))
                    return
                }
                // Any other refusal becomes the red note, and the typed score is kept for
                // correction.
                note = tieLegRefusalText(knownCode, r.message)
            }
        }
        redraw()
    }

    /**
     * Non-object entries are skipped, and a missing "players" array gives an empty list.
     */
    private fun players(leg: JSONObject): List<JSONObject> =
        leg.optJSONArray("players")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } ?: emptyList()

    /** Display name from the leg's players, falling back to its participants. */
    private fun nameOf(leg: JSONObject, participantId: String?): String =
        players(leg).firstOrNull { it.str("participantId") == participantId }
            ?.str("displayName")
            ?: leg.optJSONArray("participants")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .firstOrNull { it.str("participantId") == participantId || it.str("id") == participantId }
                    ?.str("displayName")
            }
            ?: "Player"

    // ── Rendering ─────────────────────────────────────────────────────────────

    private fun redraw() {
        // Rebuilds from leg, note, typed and pickOrder alone, so every handler can update state
        // and then call it.
        body.removeAllViews()
        // The local copy lets the code below use a non-null leg.
        val leg = leg
        if (leg == null) {
            body.addView(ctx.uiKicker("Golden leg").apply { setPadding(ctx.dp(2), ctx.dp(14), 0, ctx.dp(10)) })
            if (failed) body.addView(
                ctx.dsEmptyCard(R.drawable.ic_trophy, note ?: "The golden leg didn't load.",
                    "Pull back and open it again."),
                LinearLayout.LayoutParams(-1, -2),
            ) else {
                // Two placeholder blocks stand in while the first read is pending.
                body.addView(ctx.uiSkeleton(140, 18), LinearLayout.LayoutParams(-1, ctx.dp(140)))
                body.addView(ctx.uiSkeleton(220, 18), LinearLayout.LayoutParams(-1, ctx.dp(220)).apply { topMargin = ctx.dp(12) })
            }
            return
        }
        // A missing status is treated as "scheduled".
        val status = leg.str("status") ?: "scheduled"
        // Blank entries are dropped. An empty order means the bull-up hasn't been set yet.
        val order = leg.optJSONArray("order")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()

        body.addView(
            ctx.uiKicker((leg.str("label") ?: "Golden leg").uppercase())
                .apply { setPadding(ctx.dp(2), ctx.dp(14), 0, ctx.dp(4)); maxLines = 2 },
        )
        // A missing "startingScore" falls back to 170, the same default tieNotOpened uses.
        val starting = leg.optInt("startingScore", 170)
        // Straight-in gets no badge; only a special in rule is shown.
        val inLabel = X01_IN_LABEL[tieInMode(leg)]?.takeIf { tieInMode(leg) != "straight" }
        // A mode with no entry in X01_OUT_LABEL gives null and is left out by listOfNotNull.
        val outLabel = X01_OUT_LABEL[tieOutMode(leg)]
        // The board tag is shown only when "boardNumber" is present and not JSON null.
        val boardTag = if (leg.has("boardNumber") && !leg.isNull("boardNumber"))
            "Board ${leg.optInt("boardNumber")}" else null
        // Example: starting 170, straight in, out label null, board 3 gives "170 · Board 3".
        body.addView(
            ctx.label(listOfNotNull(starting.toString(), inLabel, outLabel, boardTag).joinToString(" · "),
                13.5f, 0xFF8A94AD.toInt()).apply {
                setPadding(ctx.dp(2), 0, 0, ctx.dp(12))
            },
        )

        // Cancelled is checked first. A completed leg with an empty order still goes to the board,
        // so its final order shows.
        when {
            status == "cancelled" -> {
                body.addView(
                    ctx.dsEmptyCard(R.drawable.ic_info, "This golden leg was cancelled",
                        "The organizer set the order by hand."),
                    LinearLayout.LayoutParams(-1, -2),
                )
                // A cancelled leg only offers the way back.
                backDoor()
            }
            order.isEmpty() && status != "completed" -> bullUp(leg)
            else -> board(leg, status)
        }

        // The note is drawn last in every loaded state, below the buttons.
        note?.let {
            body.addView(
                ctx.label(it, 13.5f, 0xFFF87171.toInt()).apply { setPadding(ctx.dp(2), ctx.dp(10), ctx.dp(2), 0) },
            )
        }
    }

    // ── Bull-up ───────────────────────────────────────────────────────────────

    private fun bullUp(leg: JSONObject) {
        // Tiles follow the server's player order. The chosen throwing order lives in pickOrder.
        val all = players(leg)
        body.addView(ctx.label("Who throws first?", 19f, 0xFFF2F5F9.toInt(), true))
        body.addView(
            ctx.label(
                if (writer) "Bull-up: tap the players in throwing order. Tap again to take one back."
                else "Waiting for the bull-up at the board.",
                13.5f, 0xFF8A94AD.toInt(),
            ).apply { setPadding(0, ctx.dp(4), 0, ctx.dp(10)) },
        )
        body.addView(
            ctx.uiSettingCard(
                all.map { p ->
                    val id = p.str("participantId") ?: ""
                    // Example: the third id tapped has pos 2 and shows placeOrdinal(3). An
                    // untapped player shows a dash.
                    val pos = pickOrder.indexOf(id)
                    ctx.uiSettingRow(
                        R.drawable.ic_person, p.str("displayName") ?: "Player", null,
                        value = if (pos >= 0) placeOrdinal(pos + 1) else "—",
                        onClick = if (writer && !busy) {
                            {
                                // Only local state changes here. Nothing is sent until "Start the
                                // leg".
                                pickOrder = bullOrderToggle(pickOrder, id)
                                note = null
                                redraw()
                            }
                        } else null,
                    )
                },
            ),
            LinearLayout.LayoutParams(-1, -2),
        )
        // Viewers get the read-only list and the back button. backDoor returns Unit, so this
        // returns from bullUp.
        if (!writer) return backDoor()
        // The order is complete once pickOrder has as many ids as there are players. With no
        // players it is never complete.
        val complete = pickOrder.size == all.size && all.isNotEmpty()
        body.addView(
            UiPrimaryButton(ctx, "Start the leg") {
                // Guards against a second tap while the order request is in flight.
                if (busy) return@UiPrimaryButton
                busy = true
                // Sends the tapped order with the current revision. The result goes through
                // after() without a dart callback.
                Api.tieLegOrder(ctx, eventId, legId, pickOrder, revision()) { res ->
                    after(res)
                }
            }.apply {
                // A blocked tap sets a hint instead of sending.
                setReady(complete && !busy)
                setBusy(busy)
                setOnBlockedTap { note = "Tap every player in the order they throw."; redraw() }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
        )
        // Reset is offered only once something has been tapped.
        if (pickOrder.isNotEmpty()) body.addView(
            ctx.uiSecondary("Reset order") { pickOrder = emptyList(); redraw() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) },
        )
        backDoor()
    }

    // ── Board ─────────────────────────────────────────────────────────────────

    private fun board(leg: JSONObject, status: String) {
        val players = players(leg)
        // Either the "completed" status or the "complete" flag counts as finished.
        val finished = status == "completed" || leg.optBoolean("complete", false)
        val throwerId = leg.str("throwerId")

        // Player tiles, two per row.
        players.chunked(2).forEachIndexed { i, pair ->
            body.addView(
                ctx.row(0, ctx.dp(10)).apply {
                    // Tiles come two per row, with a 10 dp gap between rows after the first.
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                        if (i > 0) topMargin = ctx.dp(10)
                    }
                    // No tile is highlighted once the leg is finished.
                    pair.forEach { p ->
                        addView(
                            playerCard(p, throwing = p.str("participantId") == throwerId && !finished),
                            LinearLayout.LayoutParams(0, -2, 1f),
                        )
                    }
                    // A transparent filler keeps a lone last tile at half width.
                    if (pair.size == 1) addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
                },
            )
        }

        if (finished) {
            // Ids are listed in finishOrder order, and names resolve through nameOf with "Player"
            // as the fallback.
            val order = leg.optJSONArray("finishOrder")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList()
            body.addView(ctx.uiSectionHead("Final order"))
            body.addView(
                ctx.uiSettingCard(
                    order.mapIndexed { i, id ->
                        ctx.uiSettingRow(
                            R.drawable.ic_trophy, nameOf(leg, id), null,
                            value = placeOrdinal(i + 1),
                        )
                    },
                ),
                LinearLayout.LayoutParams(-1, -2),
            )
            // A finished leg can still be undone.
            if (writer) undoRow()
            // Undo, when shown, sits above the back button.
            backDoor()
            return
        }

        // Viewers see whose turn it is but get no score pad or undo.
        if (!writer) {
            body.addView(
                ctx.label("${nameOf(leg, throwerId)} throws now.", 14f, 0x99FFFFFF.toInt())
                    .apply { setPadding(ctx.dp(2), ctx.dp(14), 0, 0) },
            )
            backDoor()
            return
        }

        // When the thrower id matches no player, remaining is 0.
        val thrower = players.firstOrNull { it.str("participantId") == throwerId }
        val left = thrower?.optInt("remaining", 0) ?: 0
        input(nameOf(leg, throwerId), left)
        undoRow()
        backDoor()
    }

    /**
     * One player's tile: name, remaining score and a status line. The thrower's tile
     * gets a highlighted border.
     */
    private fun playerCard(p: JSONObject, throwing: Boolean): View {
        // Null unless "place" is present and not JSON null. A non-null place also marks the player
        // as done.
        val place = if (p.has("place") && !p.isNull("place")) p.optInt("place") else null
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            background = if (throwing)
                // The thrower's border is at least 2 px even on low-density screens.
                flat(ctx.dpf(16), T.alpha(0xFF9B6BFF.toInt(), 0.1), 0xFF9B6BFF.toInt(), Math.max(2, ctx.dp(2)))
            else
                ctx.dsGlass(16)
            // A shared minimum height keeps tiles of one row aligned.
            minimumHeight = ctx.dp(132)
            addView(
                ctx.label(p.str("displayName") ?: "Player",
                    15f, if (throwing) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt(), throwing)
                    .apply { maxLines = 2; gravity = Gravity.CENTER },
            )
            // A placed player shows a dash instead of a score.
            addView(
                ctx.number(if (place != null) "—" else p.optInt("remaining", 0).toString(), 40f,
                    if (place != null) 0x52FFFFFF else 0xFFF2F5F9.toInt()).apply {
                    gravity = Gravity.CENTER
                    uiFitOneLine(28f)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) },
            )
            // Status line: place, throwing, or the last visit.
            val visits = p.optJSONArray("visits")
            // The last entry of "visits" feeds the status line when there is no place and no turn.
            val last = if (visits != null && visits.length() > 0) visits.optJSONObject(visits.length() - 1) else null
            // Priority runs place, then throwing, then last visit. A single space keeps the line
            // height when none applies.
            val text = when {
                place != null -> placeOrdinal(place)
                throwing -> "THROWING"
                // Example: a last visit {"score": 60} shows "Last: 60". A bust flag shows "Last:
                // bust" whatever the score.
                last != null -> if (last.optBoolean("bust", false)) "Last: bust" else "Last: ${last.optInt("score", 0)}"
                else -> " "
            }
            val color = when {
                // First place is gold, other places are dimmed, and the thrower is violet.
                place == 1 -> 0xFFFCCB4F.toInt()
                place != null -> 0x99FFFFFF.toInt()
                throwing -> 0xFF9B6BFF.toInt()
                else -> 0xFF8A94AD.toInt()
            }
            // The status line is bold when the player is placed or throwing.
            val tile = ctx.label(text, 12f, color, place != null || throwing).apply {
                gravity = Gravity.CENTER
                setPadding(0, ctx.dp(4), 0, 0)
            }
            addView(tile)
        }
    }

    // ── Score pad ─────────────────────────────────────────────────────────────

    private fun input(who: String, remaining: Int) {
        body.addView(
            ctx.label("${who.uppercase()} THROWS", 10.5f, 0xFF9B6BFF.toInt(), true).apply {
                letterSpacing = 0.14f
                setPadding(ctx.dp(2), ctx.dp(18), 0, ctx.dp(6))
            },
        )
        // The typed score, labelled.
        body.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ctx.homeWell(12)
                setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
                addView(
                    ctx.label("SCORE", 10.5f, 0xFF8A94AD.toInt(), true),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                // A dash stands in while nothing is typed.
                addView(ctx.number(if (typed.isEmpty()) "—" else typed, 28f,
                    if (typed.isEmpty()) 0x52FFFFFF else 0xFFF2F5F9.toInt()))
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        // typed is re-checked on each redraw, so the warning and the Enter state follow every key
        // press.
        val verdict = visitInput(typed)
        // Only TOO_BIG and IMPOSSIBLE turn the line red. Enter still needs an exact OK.
        val ok = verdict != VisitInput.TOO_BIG && verdict != VisitInput.IMPOSSIBLE
        val warning = when {
            !ok -> visitInputText(verdict)
            // typed holds at most three digits here, so toInt cannot overflow. The preview uses
            // the out mode and the not-opened gate.
            typed.isNotEmpty() -> visitOutcomeTextModes(
                typed.toInt(), remaining, tieOutMode(leg), tieNotOpened(remaining),
            )
            else -> "Leaves after the visit show here."
        }
        body.addView(
            ctx.label(warning, 13.5f, if (ok) 0x99FFFFFF.toInt() else 0xFFF87171.toInt())
                .apply { setPadding(ctx.dp(2), ctx.dp(6), 0, ctx.dp(8)) },
        )
        // Four rows of three keys, with backspace and Enter flanking zero.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "Enter")
            .chunked(3).forEachIndexed { i, keys ->
                body.addView(
                    ctx.row(0, ctx.dp(8)).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                            if (i > 0) topMargin = ctx.dp(8)
                        }
                        keys.forEach { k ->
                            val enter = k == "Enter"
                            // Only Enter has an active state. It needs an OK score and no write in
                            // flight.
                            val active = enter && verdict == VisitInput.OK && !busy
                            addView(
                                ctx.dsChoice(k, active) { key(k, remaining) }.apply {
                                    minimumHeight = ctx.dp(56)
                                    // An inactive Enter is dimmed.
                                    if (enter && !active) alpha = 0.5f
                                },
                                LinearLayout.LayoutParams(0, ctx.dp(56), 1f),
                            )
                        }
                    },
                )
            }
    }

    private fun key(k: String, remaining: Int) {
        // Keys do nothing while a write is in flight.
        if (busy) return
        when (k) {
            "⌫" -> typed = typed.dropLast(1)
            "Enter" -> return send(remaining)
            else -> if (typed.length < 3) {
                // Leading zeros are trimmed: "0" then "5" gives "5", and "0" then "0" stays "0". A
                // fourth digit is ignored.
                typed = (typed + k).trimStart('0').ifEmpty { "0" }
            }
        }
        // Any edit clears the previous refusal.
        note = null
        redraw()
    }

    /**
     * The in mode comes from "inMode", resolved with false as the second argument.
     */
    private fun tieInMode(leg: JSONObject?): String =
        resolveInMode(leg?.str("inMode"), false)

    /**
     * A missing "doubleOut" is passed as true.
     */
    private fun tieOutMode(leg: JSONObject?): String =
        resolveOutMode(leg?.str("outMode"), leg?.optBoolean("doubleOut", true))

    /**
     * A non-null result is the text used while the in rule is still unmet for this remaining
     * score.
     */
    private fun tieNotOpened(remaining: Int): String? =
        notOpenedIn(tieInMode(leg), remaining, leg?.optInt("startingScore", 170) ?: 170)

    /**
     * darts and afterOpening are filled only on re-entry, from the dart sheet or the opening
     * sheet.
     */
    private fun send(remaining: Int, darts: Int? = null, afterOpening: Boolean? = null) {
        // The score is re-checked because the sheets can call back later.
        if (visitInput(typed) != VisitInput.OK) return
        val score = typed.toInt()
        // While the in rule is unmet, ask whether the visit opened; a zero visit cannot have.
        val gateMiss = tieNotOpened(remaining)
        // A zero visit is taken as not opened without asking. Any other score asks once, then
        // re-enters with the answer.
        val opened =
            if (gateMiss != null && afterOpening == null) {
                if (score == 0) {
                    false
                } else {
                    ctx.uiChoiceSheet(
                        openedInQuestion(gateMiss), "",
                        listOf(
                            UiSheetOption("yes", "Yes", null, null, false),
                            UiSheetOption("no", "No — the visit scores 0", null, null, false),
                        ),
                        "$score entered.",
                    ) { hit -> send(remaining, darts, hit.key == "yes") }
                    // Nothing is sent until a sheet option is chosen.
                    return
                }
            } else afterOpening
        // A visit that didn't open scores 0.
        val gate = if (opened == false) 0 else score
        // The redraw shows the pad disabled while the visit is sent.
        busy = true
        redraw()
        // Sends the gated score with the revision and the opening answer. If the server asks which
        // dart finished, a single allowed dart is resent automatically, otherwise the player
        // chooses from a sheet.
        Api.tieLegVisit(ctx, eventId, legId, gate, darts, revision(), opened) { res ->
            after(res) { allowed ->
                if (allowed.size == 1) send(remaining, allowed[0], opened)
                else ctx.uiChoiceSheet(
                    "Which dart finished it?", "",
                    allowed.map { n ->
                        UiSheetOption(
                            "$n",
                            when (n) { 1 -> "First dart"; 2 -> "Second dart"; else -> "Third dart" },
                            null, null, false,
                        )
                    },
                    "$score checks out $remaining.",
                ) { sheet -> sheet.key?.toIntOrNull()?.let { send(remaining, it, opened) } }
            }
        }
    }

    /** Undo row, shown once any visit has been entered. */
    private fun undoRow() {
        // With no leg loaded there is nothing to undo.
        leg ?: return
        // Undo is hidden until at least one player has a visit.
        if (players(leg!!).none { (it.optJSONArray("visits")?.length() ?: 0) > 0 }) return
        body.addView(
            ctx.uiTertiary("Undo last visit") {
                ctx.uiConfirmSheet(
                    "Undo the last visit?",
                    "It comes off the leg; the thrower goes back.",
                    "Undo",
                    "Keep",
                    false,
                ) {
                    // Ignores a confirmation that arrives while another write is pending.
                    if (busy) return@uiConfirmSheet
                    busy = true
                    // Sends the undo with the current revision. The returned leg redraws the
                    // board.
                    Api.tieLegUndo(ctx, eventId, legId, revision()) { res ->
                        after(res)
                    }
                }
            }
                .apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(ctx.dp(2), ctx.dp(12), ctx.dp(12), ctx.dp(4))
                },
            LinearLayout.LayoutParams(-2, -2),
        )
    }

    /**
     * Pops back to the parent screen, with the title cut to one line.
     */
    private fun backDoor() {
        body.addView(
            ctx.uiSecondary("←  $parentTitle") { nav?.pop() }
                .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(20) },
        )
    }

}
