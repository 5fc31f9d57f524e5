/*
 * Loads one event's pairs board through Api.pairsBoard, keeps the pairs, unpaired players and
 * pending invites as lists, and draws an organizer, player or read-only view into a LinearLayout
 * the caller passes in. Every change to the board (fill, undo, make, lock, split, invite, respond)
 * sets busy, calls one Api method and then goes through after(). On success, after() reloads the
 * board and runs the action's own callback and then changed; on an error it shows a red snackbar.
 * The panel never redraws itself: changed asks the owner to call a draw method again. The fill
 * mode and the sit-out choice stay local and are only sent with the next fill, but changing them
 * also calls changed.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.InviteState
import com.zenvotor.app.core.PAIRS_HELP
import com.zenvotor.app.core.PairPerson
import com.zenvotor.app.core.PairRow
import com.zenvotor.app.core.PendingInvite
import com.zenvotor.app.core.fillModeLabel
import com.zenvotor.app.core.inviteState
import com.zenvotor.app.core.myPair
import com.zenvotor.app.core.pairLevel
import com.zenvotor.app.core.pairName
import com.zenvotor.app.core.pairOriginCaption
import com.zenvotor.app.core.pairedLine
import com.zenvotor.app.core.partnerCaption
import com.zenvotor.app.core.sitOutOf
import com.zenvotor.app.core.startSheetTitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The pairs board of one event. Loads it and draws the organizer's
 * controls, the player's partner card or the read-only list into
 * whichever LinearLayout it is given.
 */
class PairsPanel(
    private val ctx: Context,
    private val eventId: String,
    private val changed: () -> Unit,
) {
    /**
     * Becomes true only when a board response is parsed, and stays true after that; until then the
     * draw methods show a skeleton or nothing.
     */
    var loaded = false; private set
    /**
     * Taken from viewerRunsEvent and false when that key is absent.
     */
    var runsEvent = false; private set
    /**
     * Taken from myUserId; drawPlayer draws nothing while this is null.
     */
    var me: String? = null; private set
    var pairs: List<PairRow> = emptyList(); private set
    var unpaired: List<PairPerson> = emptyList(); private set
    /**
     * Private and read only by fingerprint and inviteButton.
     */
    private var pending: List<PendingInvite> = emptyList()
    /**
     * Holds "level" or "random" as offered by modePicker, and is sent with every organizer fill.
     */
    var mode = "level"
    /**
     * Set by partnerSheet and sitOutSheet without any request; make clears it when the chosen
     * player is paired, so sitOutOf then picks by its own rule.
     */
    var sitOutChoice: String? = null // odd numbers: null = latest signup
    /**
     * Makes each mutation return early while another request is in flight, so only one runs at a
     * time; after() or the fillThen callback clears it.
     */
    private var busy = false

    /** Where snackbars are shown. */
    var anchor: View? = null

    /**
     * Does nothing while anchor is null; the default color is the panel's light text color.
     */
    private fun snack(text: String, color: Int = 0xFFF2F5F9.toInt(), label: String? = null, undo: (() -> Unit)? = null) =
        anchor?.let { it.uiSnackbar(text, color, label, undo) }

    /**
     * The inner return null leaves person itself, so a missing object or a missing userId yields
     * null and the caller drops that entry. The name falls back to "Player". The level is null
     * when the JSON value is null or when optDouble gives NaN.
     */
    private fun person(o: JSONObject?): PairPerson? = o?.let {
        PairPerson(
            userId = str(it, "userId") ?: return null,
            name = str(it, "name") ?: "Player",
            avatarUrl = str(it, "avatarUrl"),
            countryCode = str(it, "countryCode"),
            level = if (it.isNull("level")) null else it.optDouble("level").takeIf { v -> !v.isNaN() },
        )
    }

    /**
     * Only an Ok result that carries JSON replaces state; an Err, or an Ok without a body, leaves
     * the previous lists and loaded as they were.
     */
    fun load(then: () -> Unit = {}) {
        Api.pairsBoard(ctx, eventId) { r ->
            (r as? Api.Res.Ok)?.json?.let { j ->
                runsEvent = j.optBoolean("viewerRunsEvent", false)
                me = str(j, "myUserId")
                // A pair is dropped whole if either member or its inviteId is missing. origin
                // defaults to "players" and locked defaults to true.
                pairs = j.optJSONArray("pairs")?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        val o = a.optJSONObject(i) ?: return@mapNotNull null
                        PairRow(
                            a = person(o.optJSONObject("a")) ?: return@mapNotNull null,
                            b = person(o.optJSONObject("b")) ?: return@mapNotNull null,
                            inviteId = str(o, "inviteId") ?: return@mapNotNull null,
                            origin = str(o, "origin") ?: "players",
                            locked = o.optBoolean("locked", true),
                            batchId = str(o, "batchId"),
                        )
                    }
                } ?: emptyList()
                // Unpaired entries without a userId are skipped, and the server's order is kept;
                // sitOutOf receives the ids in this order.
                unpaired = j.optJSONArray("unpaired")?.let { a ->
                    (0 until a.length()).mapNotNull { person(a.optJSONObject(it)) }
                } ?: emptyList()
                // Only inviteId is required; a missing side becomes an empty string, which matches
                // no real userId in inviteButton.
                pending = j.optJSONArray("pending")?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        val o = a.optJSONObject(i) ?: return@mapNotNull null
                        PendingInvite(
                            inviteId = str(o, "inviteId") ?: return@mapNotNull null,
                            fromUserId = str(o, "fromUserId") ?: "",
                            toUserId = str(o, "toUserId") ?: "",
                        )
                    }
                } ?: emptyList()
                // Set only after all three lists have been replaced.
                loaded = true
            }
            // Runs whatever the outcome, so a chained callback proceeds even when the reload
            // failed and the old data stays in place.
            then()
        }
    }

    /** The ids of the pairs, the unpaired players and the pending invites, joined. */
    fun fingerprint(): String = buildString {
        // Example: pairs i1 (players) and i2 (organizer), unpaired u3 and no invites give
        // "i1:players,i2:organizer|u3|". Lock state and levels are not part of the string.
        append(pairs.joinToString(",") { "${it.inviteId}:${it.origin}" })
        append('|'); append(unpaired.joinToString(",") { it.userId })
        append('|'); append(pending.joinToString(",") { it.inviteId })
    }

    /**
     * Passes the unpaired ids and the current choice to sitOutOf and maps the id it returns back
     * to a person; the result is null if it returns null or an id that is no longer unpaired.
     */
    fun sitOut(): PairPerson? = sitOutOf(unpaired.map { it.userId }, sitOutChoice)?.let { id ->
        unpaired.firstOrNull { it.userId == id }
    }

    /**
     * If nobody sits out, the comparison with null never matches, so every unpaired player is
     * waiting. Example: five unpaired with one sitting out gives four waiting.
     */
    fun waiting(): List<PairPerson> = unpaired.filter { it.userId != sitOut()?.userId }

    // ── Mutations ──────────────────────────────────────────────
    private fun after(r: Api.Res, ok: (JSONObject?) -> Unit) {
        // Cleared before the reload, so another action may start while the board is still being
        // fetched.
        busy = false
        when (r) {
            is Api.Res.Ok -> load { ok(r.json); changed() }
            is Api.Res.Err -> snack(r.message, 0xFFF87171.toInt())
        }
    }

    /**
     * reshuffle false pairs only the players still waiting; reshuffle true asks the server to
     * redeal, which pairMenu describes as leaving locked pairs alone.
     */
    private fun fill(reshuffle: Boolean) {
        if (busy) return
        // Applies only to a plain fill. Example: three unpaired with one sitting out leaves two
        // waiting, so the request goes ahead; one waiting player stops here.
        if (!reshuffle && waiting().size < 2) { snack("Everyone who can be paired already has a partner."); return }
        busy = true
        // The sit-out id goes with the request so that player is left out of the fill.
        Api.pairsFill(ctx, eventId, mode, reshuffle, sitOut()?.userId) { r ->
            after(r) { j ->
                val made = j?.optInt("paired", 0) ?: 0
                val batch = j?.let { str(it, "batchId") }
                // When some pairs were made but no batchId came back, no snackbar is shown at all.
                if (made == 0) {
                    snack("Nobody left to pair.")
                } else if (batch != null) {
                    // Undo is offered on the snackbar.
                    snack(pairedLine(made), 0xFFF2F5F9.toInt(), "Undo") { undo(batch) }
                }
            }
        }
    }

    /**
     * Reached only from the snackbar's Undo action, which passes the batch id returned by that
     * fill.
     */
    private fun undo(batch: String) {
        if (busy) return
        busy = true
        Api.pairsUndo(ctx, eventId, batch) { r -> after(r) { snack("Undone.") } }
    }

    // ── Building blocks ────────────────────────────────────────
    private fun face(p: PairPerson, size: Int) =
        personFace(ctx, p.name, size, p.avatarUrl, p.userId)

    /**
     * Draws two 40dp faces in a frame, the second shifted 26dp so the two overlap by 14dp. The
     * total width of 66dp matches the slot pairRowView reserves.
     */
    private fun faces(a: PairPerson, b: PairPerson): View {
        val size = 40
        val stack = FrameLayout(ctx)
        stack.addView(face(a, size), FrameLayout.LayoutParams(dp(ctx, size), dp(ctx, size)))
        stack.addView(face(b, size), FrameLayout.LayoutParams(dp(ctx, size), dp(ctx, size)).apply {
            leftMargin = dp(ctx, size - 14)
        })
        return stack
    }

    /**
     * With menu true, both the row and the more button open pairMenu; with false, the row is
     * read-only and not clickable.
     */
    private fun pairRowView(p: PairRow, menu: Boolean): View = row(ctx, 0, dp(ctx, 12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 64)
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10))
        addView(faces(p.a, p.b), LinearLayout.LayoutParams(dp(ctx, 66), dp(ctx, 40)))
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(ctx.label(pairName(p.a.name, p.b.name), 15f, 0xFFF2F5F9.toInt(), true)
            .also { uiFitOneLine(it, 13.5f) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The caption line is added only when pairOriginCaption returns text for this origin.
        pairOriginCaption(p.origin)?.let { caption ->
            text.addView(ctx.label(caption, 12f, 0xFF22D3EE.toInt()).apply { setPadding(0, dp(ctx, 3), 0, 0) })
        }
        addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The lock icon shows only for locked pairs, which is also the default when the board
        // omits the flag.
        if (p.locked) addView(icon(ctx, R.drawable.ic_lock, 0x99FFFFFF.toInt(), 18).apply {
            contentDescription = "Locked"
        }, LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
        if (menu) {
            addView(iconTap(ctx, R.drawable.ic_more, 0x99FFFFFF.toInt(), 40, 20) { pairMenu(p) }.apply {
                contentDescription = "Pair actions"
            })
            background = rectRipple(ctx, 0f, null)
            isClickable = true
            setOnClickListener { pairMenu(p) }
        }
    }

    /**
     * The children are added in a fixed order (face at 0, name at 1, level at 2, then the optional
     * right view); the sit-out row in drawOrganizer edits children 1 and 2 by index.
     */
    private fun personRow(p: PairPerson, right: View?, onTap: (() -> Unit)? = null): View =
        row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 60)
            setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            addView(face(p, 40), LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
            addView(ctx.label(p.name, 15f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 13.5f) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ctx.label(pairLevel(p.level), 13.5f, 0xFF8A94AD.toInt()).apply {
                // Tabular digits keep level values aligned from row to row.
                fontFeatureSettings = "tnum"
            })
            right?.let {
                addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(ctx, 10) })
            }
            // Without onTap the row gets no ripple and does not take clicks.
            if (onTap != null) {
                background = rectRipple(ctx, 0f, null)
                isClickable = true
                setOnClickListener { onTap() }
            }
        }

    /**
     * The holder fixes the chevron at 26dp, whatever size chevronCircle would take on its own.
     */
    private fun chevronCircleOf(): View {
        val outer = 26
        val holder = FrameLayout(ctx)
        holder.addView(chevronCircle(ctx), FrameLayout.LayoutParams(dp(ctx, outer), dp(ctx, outer)))
        return holder
    }

    /**
     * A full-width, wrap-height layout with a top margin given in dp.
     */
    private fun lp(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, top) }

    // ── Organizer ──────────────────────────────────────────────
    fun drawOrganizer(into: LinearLayout) {
        // Sections are added in order: pairs, players without a partner, the sit-out, then the
        // fill buttons.
        if (!loaded) { into.addView(uiSkeleton(ctx, 160, 16), lp(24)); return }

        into.addView(ctx.dsCountHead("Pairs", pairs.size))
        if (pairs.isEmpty()) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_people, "No pairs yet",
                "Tap a player to pair them by hand, or use Pair the rest."))
        } else {
            into.addView(uiSettingCard(ctx, pairs.map { pairRowView(it, true) }))
        }
        // The sit-out player is left out of this list; tapping a row opens partnerSheet for that
        // player.
        val wait = waiting()
        if (wait.isNotEmpty()) {
            into.addView(ctx.dsCountHead("Without a partner", wait.size))
            into.addView(uiSettingCard(ctx, wait.map { w ->
                personRow(w, chevronCircleOf()) { partnerSheet(w) }
            }))
        }
        // The section appears only while sitOut() returns someone.
        sitOut()?.let { w ->
            into.addView(row(ctx, 0, dp(ctx, 6)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 2), dp(ctx, 24), 0, dp(ctx, 10))
                addView(ctx.label("Sits out", 19f, 0xFFF2F5F9.toInt(), true))
                addView(iconTap(ctx, R.drawable.ic_info, 0x99FFFFFF.toInt(), 32, 16) {
                    anchor?.uiSnackbar("With an odd number of players one sits out — the latest to sign up, unless you pick someone.")
                })
            })
            val change = uiTertiary(ctx, "Change") { sitOutSheet() }
            // The row is built by personRow and then changed by child index: the name label gets
            // the sit-out wording and the level label is hidden.
            into.addView(uiSettingCard(ctx, listOf(personRow(w, right = change, onTap = null).also { v ->
                // The row names who sits out and hides the level.
                (v as? LinearLayout)?.let { layout ->
                    (layout.getChildAt(1) as? TextView)?.text = "${w.name} sits out"
                    layout.getChildAt(2)?.visibility = View.GONE
                }
            })))
        }

        // Example: one unpaired player and every pair locked leaves nothing to pair or redeal, so
        // no buttons are drawn.
        val canDraw = unpaired.size >= 2 || pairs.any { !it.locked }
        if (!canDraw) return
        into.addView(row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The dimmed button still calls fill(false), which then explains with a snackbar
            // instead of sending a request.
            addView(uiSecondary(ctx, "Pair the rest") { fill(false) }.also {
                // Dimmed while fewer than two are waiting.
                if (waiting().size < 2) it.alpha = 0.4f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(modePicker(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }, lp(12))
        // Reshuffle is offered only when at least one pair is unlocked.
        if (pairs.isNotEmpty() && pairs.any { !it.locked }) {
            into.addView(uiSecondary(ctx, "Reshuffle") { fill(true) }, lp(8))
        }
    }

    /**
     * The pill shows the current mode; picking a radio row sets mode and calls changed, and
     * nothing is sent until the next fill.
     */
    private fun modePicker(): View = dsFilterPill(ctx, null, fillModeLabel(mode)) {
        uiFormSheet(ctx, "Pair the rest") { sheet, close ->
            listOf(
                "level" to "Strongest with weakest, so the pairs come out about even.",
                "random" to "Anyone with anyone.",
            ).forEach { (value, help) ->
                sheet.addView(uiRadioRow(ctx, fillModeLabel(value), help, value == mode, true) {
                    mode = value; close(); changed()
                }, lp(0))
            }
        }
    }

    /**
     * replacingIn is set when the sheet is opened from pairMenu. The second filter removes both
     * members of that pair again, so the list ends up as unpaired players other than p, in either
     * case.
     */
    fun partnerSheet(p: PairPerson, replacingIn: PairRow? = null) {
        // Candidates: everyone unpaired, plus the pair's members when swapping;
        // never the person themselves nor the pair being changed.
        val removeFrom = replacingIn?.let { listOf(it.a, it.b) } ?: emptyList()
        // distinctBy keeps the first entry for each userId.
        val candidates = (unpaired + removeFrom).filter { it.userId != p.userId }.distinctBy { it.userId }
            .filter { candidate -> replacingIn == null || (candidate.userId != replacingIn.a.userId && candidate.userId != replacingIn.b.userId) }
        uiFormSheet(ctx, "Partner for ${p.name}") { sheet, close ->
            val boxWrap = UiField(ctx, "Search players", 1, null)
            sheet.addView(boxWrap, lp(0))
            val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // Each text change repaints the list from the same candidates list, which was built
            // when the sheet opened.
            boxWrap.onText = { line -> paintPartners(list, candidates, close, p, line) }
            paintPartners(list, candidates, close, p, "")
            sheet.addView(list, lp(8))
            // Offered only for an unpaired player. It sets sitOutChoice locally and sends no
            // request.
            if (replacingIn == null) {
                sheet.addView(uiSecondary(ctx, "${p.name} sits out tonight") {
                    close(); sitOutChoice = p.userId; changed()
                }, lp(12))
            }
        }
    }

    /**
     * Clears the list and repaints it. A blank query shows every candidate; otherwise the trimmed
     * query is matched as a case-insensitive substring of the name.
     */
    private fun paintPartners(
        list: LinearLayout, candidates: List<PairPerson>, close: () -> Unit,
        who: PairPerson, line: String,
    ) {
        list.removeAllViews()
        val shown = candidates.filter { p -> line.isBlank() || p.name.contains(line.trim(), ignoreCase = true) }
        // The message tells an empty pool apart from a search with no hits.
        if (shown.isEmpty()) {
            list.addView(ctx.label(if (candidates.isEmpty()) "Nobody else is free — split a pair first." else "No one by that name.",
                13.5f, 0x99FFFFFF.toInt()).apply { setPadding(dp(ctx, 4), dp(ctx, 12), 0, dp(ctx, 4)) })
        }
        // A tap closes the sheet and pairs the sheet's player with the one tapped.
        shown.forEach { p ->
            list.addView(personRow(p, null) { close(); make(who.userId, p.userId) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * On success, if either player was the chosen sit-out, the choice is cleared so it does not
     * point at someone who now has a partner.
     */
    private fun make(a: String, b: String) {
        if (busy) return
        busy = true
        Api.pairsMake(ctx, eventId, a, b) { r ->
            after(r) { if (sitOutChoice == a || sitOutChoice == b) sitOutChoice = null }
        }
    }

    /**
     * Lists every unpaired player with the current sit-out marked. Choosing one only sets
     * sitOutChoice and calls changed.
     */
    private fun sitOutSheet() {
        uiFormSheet(ctx, "Who sits out") { sheet, close ->
            val current = sitOut()?.userId
            unpaired.forEach { who ->
                sheet.addView(uiRadioRow(ctx, who.name, pairLevel(who.level), who.userId == current, true) {
                    sitOutChoice = who.userId; close(); changed()
                }, lp(0))
            }
        }
    }

    /**
     * Changing a partner reopens partnerSheet with this pair as replacingIn; the lock row's help
     * text depends on the current lock state.
     */
    private fun pairMenu(p: PairRow) {
        uiFormSheet(ctx, pairName(p.a.name, p.b.name)) { sheet, close ->
            sheet.addView(uiSettingCard(ctx, listOf(
                ctx.uiSettingRow(R.drawable.ic_person, "Change partner for ${p.a.name}", null) {
                    close(); partnerSheet(p.a, replacingIn = p)
                },
                ctx.uiSettingRow(R.drawable.ic_person, "Change partner for ${p.b.name}", null) {
                    close(); partnerSheet(p.b, replacingIn = p)
                },
                ctx.uiSettingRow(R.drawable.ic_lock,
                    if (p.locked) "Unlock pair" else "Lock pair",
                    if (p.locked) "Reshuffle may deal it again." else "Reshuffle leaves it.") {
                    close(); lock(p, !p.locked)
                },
                ctx.uiSettingRow(R.drawable.ic_close, "Split pair", null, tone = 0xFFF87171.toInt()) { close(); askSplit(p) },
            )), lp(0))
        }
    }

    /**
     * on is the new lock state; pairMenu passes the opposite of the current one.
     */
    private fun lock(p: PairRow, on: Boolean) {
        if (busy) return
        busy = true
        Api.pairsLock(ctx, eventId, p.inviteId, on) { r ->
            after(r) { snack(if (on) "Pair locked." else "Pair unlocked.") }
        }
    }

    /**
     * Only pairs with origin "players" ask for confirmation, and a pair without an origin also
     * counts as "players" because of the default in load. Other origins are split at once.
     */
    private fun askSplit(p: PairRow) {
        if (p.origin == "players") {
            ctx.uiConfirmSheet("Split this pair?", "They made this pair themselves — both will be told.",
                "Split pair", "Cancel") { split(p) }
        } else split(p)
    }

    /**
     * Splits by the pair's inviteId; the reload after success moves both players back to the
     * unpaired list.
     */
    private fun split(p: PairRow) {
        if (busy) return
        busy = true
        Api.pairsSplit(ctx, eventId, p.inviteId) { r ->
            after(r) { snack("Pair split.") }
        }
    }

    /** The Pairs help sheet. */
    fun helpSheet() {
        // One bulleted label per PAIRS_HELP entry, followed by a button that closes the sheet.
        uiFormSheet(ctx, "How pairs work") { sheet, close ->
            PAIRS_HELP.forEach { line ->
                sheet.addView(ctx.label("•  $line", 14f, 0x99FFFFFF.toInt()), lp(8))
            }
            sheet.addView(uiSecondary(ctx, "Got it") { close() }, lp(12))
        }
    }

    /**
     * Asks what to do with the players still waiting: pair them by level,
     * at random, or start without them.
     */
    fun startSheet(go: () -> Unit) {
        // The waiting list is read once when the sheet opens, so the title and the names come from
        // that moment.
        val wait = waiting()
        uiFormSheet(ctx, startSheetTitle(wait.size)) { sheet, close ->
            sheet.addView(ctx.label(wait.joinToString(", ") { it.name }, 14f, 0x99FFFFFF.toInt()), lp(0))
            sheet.addView(uiPrimary(ctx, "Pair them by level") { close(); fillThen("level", go) }, lp(24))
            sheet.addView(uiSecondary(ctx, "Pair them at random") { close(); fillThen("random", go) }, lp(8))
            sheet.addView(uiTertiary(ctx, "Start without them") { close(); go() }, lp(8))
        }
    }

    /**
     * Does not use after(), so no success snackbar is shown. go runs only after a successful fill
     * and reload; on an error the snackbar shows and go is not called. This is always a plain
     * fill, never a reshuffle.
     */
    private fun fillThen(m: String, go: () -> Unit) {
        if (busy) return
        busy = true
        Api.pairsFill(ctx, eventId, m, false, sitOut()?.userId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> load { changed(); go() }
                is Api.Res.Err -> snack(r.message, 0xFFF87171.toInt())
            }
        }
    }

    // ── Player ─────────────────────────────────────────────────
    /** The player's card: the partner, or finding one. */
    fun drawPlayer(into: LinearLayout) {
        // Draws nothing until both the user id and the board are known.
        val userId = me ?: return
        if (!loaded) return
        val myPair = myPair(pairs, userId)
        if (myPair != null) {
            // The partner is whichever side of the pair is not the user.
            val mate = if (myPair.a.userId == userId) myPair.b else myPair.a
            into.addView(drawPartnerCard(mate, myPair.origin), lp(24))
            return
        }
        // A user who is neither in a pair nor unpaired gets no card. A sit-out player is still
        // among the unpaired, so they see the find-a-partner card.
        if (unpaired.none { it.userId == userId }) return
        // Still without a partner: point at the list below.
        into.addView(uiToneCard(ctx, UiCardTone.ACCENT).apply {
            addView(row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(dsIconTile(ctx, R.drawable.ic_people, 0xFF22D3EE.toInt(), 48, 26),
                    LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label("Find a partner", 16f, 0xFFF2F5F9.toInt(), true))
                    addView(ctx.label("Invite another player from the list or wait for the organizer.",
                        13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 4), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(ctx.label("No partner by the start — the organizer will pair you.", 12f, 0x99FFFFFF.toInt()).apply {
                background = homeWell(ctx, 12)
                setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            }, lp(12))
        }, lp(24))

        // Every other unpaired player can be invited, including whoever sits out.
        val candidates = unpaired.filter { it.userId != userId }
        if (candidates.isEmpty()) return
        into.addView(ctx.dsCountHead("Available players", candidates.size))
        into.addView(uiSettingCard(ctx, candidates.map { p -> personRow(p, right = inviteButton(userId, p)) }))
    }

    /**
     * The caption under the name appears only when partnerCaption returns text for the pair's
     * origin.
     */
    private fun drawPartnerCard(mate: PairPerson, origin: String): View = uiToneCard(ctx, UiCardTone.PLAIN).apply {
        addView(ctx.label("Your partner", 15f, 0xFFF2F5F9.toInt(), true))
        addView(row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 12), 0, 0)
            addView(face(mate, 48), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ctx.label(mate.name, 16f, 0xFFF2F5F9.toInt(), true))
                partnerCaption(origin)?.let { c ->
                    addView(ctx.label(c, 13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 3), 0, 0) })
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    /** Invite, accept or cancel, by the invitation between the two players. */
    private fun inviteButton(me: String, p: PairPerson): View {
        // The state comes from inviteState, while the id is looked up separately in either
        // direction. If neither lookup finds a match, the id is null and respond does nothing.
        val state = inviteState(pending, me, p.userId)
        val inviteId = pending.firstOrNull {
            (it.fromUserId == me && it.toUserId == p.userId) ||
                (it.fromUserId == p.userId && it.toUserId == me)
        }?.inviteId
        return when (state) {
            InviteState.RECEIVED -> uiTertiary(ctx, "Accept") { respond(inviteId, "accept") }
            InviteState.SENT -> uiTertiary(ctx, "Invited · Cancel") { respond(inviteId, "cancel") }
                .also { it.setTextColor(0x99FFFFFF.toInt()) }
            InviteState.NONE -> uiTertiary(ctx, "Invite") { invite(p) }
        }
    }

    /**
     * On success the snackbar reads the formed flag from the invite response to tell a finished
     * pair from a sent invitation.
     */
    private fun invite(p: PairPerson) {
        if (busy) return
        busy = true
        Api.pairInvite(ctx, eventId, p.userId) { r ->
            after(r) { j ->
                // The invitation may complete the pair at once.
                val formed = j?.optBoolean("formed", false) == true
                snack(if (formed) "You're paired with ${p.name}." else "Invited ${p.name}.")
            }
        }
    }

    /**
     * A null id returns before busy is set, so the tap changes nothing.
     */
    private fun respond(inviteId: String?, action: String) {
        val id = inviteId ?: return
        if (busy) return
        busy = true
        Api.pairInviteRespond(ctx, eventId, id, action) { r ->
            after(r) { snack(if (action == "accept") "You're paired." else "Invitation withdrawn.") }
        }
    }

    // ── Read-only list ─────────────────────────────────────────
    fun drawList(into: LinearLayout) {
        // A skeleton shows until the board is loaded; the 18 passed to the pairs header is used
        // only here.
        if (!loaded) { into.addView(uiSkeleton(ctx, 160, 16), lp(12)); return }
        into.addView(ctx.dsCountHead("Pairs", pairs.size, 18))
        if (pairs.isEmpty()) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_people, "No pairs yet",
                "Pairs show up here as players pair up or the organizer pairs them."))
        } else {
            // Read-only rows: no pair menu.
            into.addView(uiSettingCard(ctx, pairs.map { pairRowView(it, false) }))
        }
        // Lists every unpaired player, the sit-out included, with no sit-out marker and no
        // actions.
        if (unpaired.isNotEmpty()) {
            into.addView(ctx.dsCountHead("Without a partner", unpaired.size))
            into.addView(uiSettingCard(ctx, unpaired.map { personRow(it, right = null) }))
        }
    }
}
