/*
 * Shows a message thread between the user's club and one other club on top of ClubChatScreen,
 * which drives loading, posting and drawing through the overrides here. loadMessages fetches the
 * thread by the other club's id or, without one, by conversation id. It stores the response in
 * data and fills in withClubId from its club object, so posting and the friendly form need a
 * successful load whenever only a conversation id was given. The head is painted from that club
 * object and repainted when it changes or when a member count arrives from a separate public-club
 * request. Messages carrying a friendly fixture or a competition invitation become cards whose
 * buttons patch the message JSON at once, call the server and roll back on error; the proposal
 * form shares their busy flag.
 */
package com.zenvotor.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.CLUB_CUP_PRESETS
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.clubClock
import com.zenvotor.app.core.clubCompetitionChip
import com.zenvotor.app.core.clubDayTime
import com.zenvotor.app.core.clubFriendlyFormatLine
import com.zenvotor.app.core.clubFriendlyOfferedBy
import com.zenvotor.app.core.clubFriendlyPlace
import com.zenvotor.app.core.clubFriendlyWaiting
import com.zenvotor.app.core.clubTalksClubSub
import com.zenvotor.app.core.clubTalksComposerLine
import com.zenvotor.app.core.clubTalksCounterVisible
import com.zenvotor.app.core.clubTalksFriendlyKicker
import com.zenvotor.app.core.clubTalksFriendlyTitle
import com.zenvotor.app.core.clubTalksInviteAnswer
import com.zenvotor.app.core.clubTalksInviteBody
import com.zenvotor.app.core.clubTalksText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Club Talks: a two-way thread between your club and one other club.
 *
 * A Friendly offer and a competition Invitation show as cards with their actions in the same
 * stream as the plain messages.
 */
class ClubTalksThreadScreen(
    ctx: Context,
    nav: Nav,
    /** The other club, by id. */
    private var withClubId: String?,
    /** An existing thread, loaded when [withClubId] is not known. */
    private val conversationId: String?,
    /** The other club's name, for the title while the thread loads. */
    private val clubName: String?,
    /** Open the proposal form as soon as the thread has loaded. */
    private val openFriendly: Boolean = false,
    /** How many members the other club has. */
    private var players: Int? = null,
    /** Focus the composer once the thread has loaded. */
    private val readyToWrite: Boolean = false,
) : ClubChatScreen(ctx, nav) {
    override val parentTitle = "talks"
    override val hidesBottomBar = true
    /**
     * Read each time it is needed, so it shows the loaded club's name; loadMessages calls
     * refreshHint after the club object changes.
     */
    override val fieldHint: String get() = "Write to ${otherName()}…"
    override val maxLen = 500
    override val earlierLimit: Int? = null
    override val noAccessBody = "Talks are for captains and officers of the two clubs."
    override val emptyTitle = "No messages yet"
    override val emptyBody: String get() = "Say hello to ${otherName()} — or offer a Friendly."
    override val composerLockedLine: String = clubTalksComposerLine(false)

    /**
     * The last successful thread response; null until a load succeeds, and its club object feeds
     * the head, the hint and the empty-state text.
     */
    private var data: JSONObject? = null
    private fun other(): JSONObject? = data?.optJSONObject("club")
    /**
     * Falls back from the loaded name to the constructor's clubName and then to the literal "the
     * club", which paintHead checks for.
     */
    private fun otherName(): String = other()?.str("name") ?: clubName ?: "the club"

    private var headBox: LinearLayout? = null
    private var actions: View? = null
    /**
     * Set on the first member-count request, so a failed or zero answer is not requested again on
     * every repaint.
     */
    private var playersAsked = false
    /**
     * Keeps the automatic form to one opening, since onLoaded runs after every load.
     */
    private var friendlyAsked = false
    /**
     * Set once the base screen reports no access; paintHead reads it so the action row stays gone
     * across repaints.
     */
    private var locked = false
    /** Ignores a second tap while a card action or a friendly offer is in flight. */
    private var busy = false

    // ── overrides ──

    override fun counterVisible(n: Int): Boolean = clubTalksCounterVisible(n)
    override fun cleanText(raw: String?): String = clubTalksText(raw)
    override fun isMine(m: JSONObject): Boolean = m.optBoolean("mine", false)
    /**
     * Groups by club id plus author, so one author name appearing for two clubs gives two separate
     * series.
     */
    override fun seriesKey(m: JSONObject): String = "${m.str("clubId")}:${m.str("author")}"
    /**
     * Without a signature, author and club name are joined with a middle dot, each skipped when
     * absent; with neither the name is empty.
     */
    override fun nameOf(m: JSONObject): String =
        m.str("signature") ?: listOfNotNull(m.str("author"), m.str("clubName")).joinToString(" · ")

    /**
     * The container is kept so paintHead can rebuild it after data or the member count changes.
     */
    override fun buildHead(head: LinearLayout) {
        headBox = head
        paintHead()
    }

    /** The head paints on load and again once the member count arrives. */
    private fun paintHead() {
        // Nothing to paint before buildHead has supplied the container.
        val head = headBox ?: return
        // Each paint starts empty, so repeated paints never stack views.
        head.removeAllViews()
        val the = other()
        // When otherName reached its last fallback, the title reads "Talks" instead of "the club".
        val name = otherName().takeIf { it != "the club" } ?: "Talks"
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val link = ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL }
        // A club whose visibility is "closed" gets its mark drawn with a lock.
        val closed = the?.str("visibility") == "closed"
        link.addView(
            clubMarkWithLock(ctx, name, the, 40, locked = closed),
            LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)),
        )
        val wordsCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        wordsCol.addView(oneLine(ctx.label(name, 16f, 0xFFF2F5F9.toInt(), true)))
        // Without city or member count data from clubTalksClubSub, the line describes who can use
        // the thread.
        val sub = clubTalksClubSub(the?.str("city"), players) ?: "Captains and officers of both clubs"
        wordsCol.addView(oneLine(ctx.label(sub, 12f, 0xFF8A94AD.toInt())).apply {
            setPadding(0, ctx.dp(2), 0, 0)
        })
        link.addView(wordsCol, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Prefers the loaded club's id, then the constructor id; with neither, the row gets no
        // ripple or click handler.
        val otherId = the?.str("id") ?: withClubId
        if (otherId != null) {
            link.isClickable = true
            link.background = ctx.rectRipple(ctx.dpf(10), null)
            link.setOnClickListener { openClub(otherId, name) }
        }
        body.addView(link, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val actionsRow = ctx.row(0, ctx.dp(8)).apply { setPadding(0, ctx.dp(10), 0, 0) }
        actionsRow.addView(
            uiSecondary(ctx, "Open club", action = { if (otherId != null) openClub(otherId, name) }).also { it.maxLines = 1 },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        actionsRow.addView(
            uiAccentSecondary(ctx, "Propose a friendly", action = { friendlyForm() }).also { it.maxLines = 1 },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        actions = actionsRow
        // INVISIBLE keeps the row's space while nothing identifies the other club, so the head
        // does not change height when the buttons appear.
        if (withClubId == null && the == null) actionsRow.visibility = View.INVISIBLE
        // No access overrides the above and removes the row entirely.
        if (locked) actionsRow.visibility = View.GONE
        body.addView(actionsRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        head.addView(body, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Called on every paint; askPlayers itself makes sure only one request is made.
        askPlayers(otherId)
    }

    private fun openClub(id: String, name: String) {
        nav?.push(ClubShowcaseScreen(ctx, nav!!, id, name))
    }

    private fun askPlayers(id: String?) {
        // Returns early when the count is already known, a request was already made, or there is
        // no id to ask about.
        if (players != null || playersAsked || id == null) return
        playersAsked = true
        Api.clubPublic(ctx, id) { r ->
            (r as? Api.Res.Ok)?.json?.optInt("memberCount", 0)?.takeIf { it > 0 }?.let {
                players = it
                paintHead()
            }
        }
    }

    // ── loading ──

    override fun onNoAccess() {
        // actions is null if the head has not been built yet; paintHead then hides the row itself
        // by reading locked.
        locked = true
        actions?.visibility = View.GONE
    }

    override fun loadMessages(limit: Int, then: (Api.Res) -> Unit) {
        val done: (Api.Res) -> Unit = { r ->
            if (r is Api.Res.Ok) {
                val body = r.json
                if (body != null) {
                    // Compare before assigning so the head repaints only when the club changed.
                    val before = data?.optJSONObject("club")?.toString()
                    data = body
                    // Learning the id here lets a thread opened by conversation id post messages
                    // and offer friendlies, which both need withClubId.
                    body.optJSONObject("club")?.str("id")?.let { withClubId = it }
                    // On the first load before is null, so any club object triggers a repaint; a
                    // reload with identical club JSON skips it, and a body with no club object
                    // never repaints.
                    if (before != body.optJSONObject("club")?.toString()) {
                        paintHead()
                        refreshHint()
                    }
                }
            }
            then(r)
        }
        // Lookup by club id wins over conversation id; with neither, a local 404 goes to the same
        // callback a server error would reach.
        val w = withClubId
        if (w != null) Api.clubTalksWith(ctx, w, done)
        else if (conversationId != null) Api.clubTalksThread(ctx, conversationId, done)
        else done(Api.Res.Err(404, "This thread is not available", "not_found"))
    }

    override fun postMessage(text: String, then: (Api.Res) -> Unit) {
        val w = withClubId
        if (w == null) {
            // Until a load has supplied the other club's id, nothing is sent and a local 404 is
            // returned.
            then(Api.Res.Err(404, "This thread is not available", "not_found"))
            return
        }
        // On success the base screen receives only the response's "message" object rather than the
        // whole body; errors pass through unchanged.
        Api.clubTalksSend(ctx, w, text) { r ->
            then(
                if (r is Api.Res.Ok)
                    Api.Res.Ok(r.json?.optJSONObject("message"), null, r.raw)
                else r
            )
        }
    }

    override fun onLoaded(json: JSONObject) {
        // The form opens only on the first load; posting to the main looper runs it after the
        // current load handling returns.
        if (openFriendly && !friendlyAsked) {
            friendlyAsked = true
            Handler(Looper.getMainLooper()).post { friendlyForm() }
        } else if (readyToWrite) {
            focusComposer()
        }
    }

    // ── cards: a Friendly and an Invitation ──

    override fun isCard(m: JSONObject): Boolean =
        m.optJSONObject("friendly")?.str("fixtureId") != null
            || m.optJSONObject("invitation")?.str("clubTournamentId") != null

    /**
     * The friendly section is checked first, so a message carrying both renders as a friendly
     * card; a section without its id falls through, and null means no card.
     */
    override fun cardFor(m: JSONObject): View? {
        m.optJSONObject("friendly")?.let { f ->
            f.str("fixtureId")?.let { return friendlyCard(m, f, it) }
        }
        m.optJSONObject("invitation")?.let { v ->
            v.str("clubTournamentId")?.let { return inviteCard(m, v, it) }
        }
        return null
    }

    /** A card's top line: a caption and, when there is one, a status chip. */
    private fun cardTop(caption: String, chip: Pair<String, ChipTone>?): View {
        // The minimum height keeps rows with and without a chip the same height.
        val top = ctx.row(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(28)
        }
        val kicker = ctx.label(caption, 12f, 0xFF22D3EE.toInt(), true).apply {
            letterSpacing = 0.06f
            maxLines = 2
        }
        top.addView(kicker, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // With a null chip only the caption shows, stretched across the row by its weight.
        chip?.let { top.addView(uiStatusChip(ctx, it.first, it.second)) }
        return top
    }

    /**
     * The small faint line under a card's body, such as who sent it and when.
     */
    private fun meta(text: String): View =
        ctx.label(text, 12f, 0x52FFFFFF).apply { setPadding(0, ctx.dp(6), 0, 0) }

    /** The answers on a pending card: the accented action, when there is one, then the quiet decline. */
    private fun pair(
        no: String,
        yes: String?,
        onNo: () -> Unit,
        onYes: () -> Unit,
    ): View {
        // Both buttons have weight 1, so a lone decline button fills the whole row.
        val pair = ctx.row(0, ctx.dp(8)).apply { setPadding(0, ctx.dp(12), 0, 0) }
        if (yes != null) {
            pair.addView(uiAccentSecondary(ctx, yes, action = onYes),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        pair.addView(uiSecondary(ctx, no, action = onNo),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        return pair
    }

    private fun friendlyCard(m: JSONObject, f: JSONObject, fixtureId: String): View {
        val status = f.str("status")
        // clubFriendlyWaiting decides from the status alone whether the offer still awaits an
        // answer.
        val waiting = clubFriendlyWaiting(status)
        // An offer still waiting for an answer is an accent card; otherwise a plain record.
        val card = uiToneCard(ctx, if (waiting) UiCardTone.ACCENT else UiCardTone.PLAIN)
        card.setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14))
        card.addView(cardTop(clubTalksFriendlyKicker(status), null))

        // When parseIso yields nothing, whenText is null and the title helper gets only the place.
        val whenText = parseIso(f.str("scheduledStartAt"))?.let { clubDayTime(it) }
        val where = clubFriendlyPlace(f.str("venueName"), f.str("city"))
        val title = ctx.label(clubTalksFriendlyTitle(whenText, where), 16f, 0xFFF2F5F9.toInt(), true)
        title.setPadding(0, ctx.dp(4), 0, 0)
        card.addView(title)
        // A friendly without a "games" field is described as 6 games.
        val line = ctx.label(clubFriendlyFormatLine(f.optInt("games", 6)), 13.5f, 0xFF8A94AD.toInt())
        line.setPadding(0, ctx.dp(2), 0, 0)
        card.addView(line)

        // The offer's note is the message's own text, shown in quotes only when it is not blank.
        m.str("text")?.trim()?.takeIf { it.isNotEmpty() }?.let { note ->
            val note2 = ctx.label("“$note”", 14f, 0x99FFFFFF.toInt())
            note2.setPadding(0, ctx.dp(6), 0, 0)
            card.addView(note2)
        }
        card.addView(meta(clubFriendlyOfferedBy(m.str("author"), m.str("clubName"), parseIso(m.str("at"))?.let { clubClock(it) })))

        // Decline shows whenever either flag is set, Accept only with canAccept; a withdraw button
        // is the fallback when neither is set.
        val accept = f.optBoolean("canAccept", false)
        val decline = f.optBoolean("canDecline", false)
        if (accept || decline) {
            card.addView(
                pair("Decline", if (accept) "Accept" else null,
                    onNo = { move(f, fixtureId, "decline", "declined", "Friendly declined.", null) },
                    onYes = { move(f, fixtureId, "accept", "scheduled", "Friendly accepted — set your lineup.", "Open fixture") }),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        } else if (f.optBoolean("canWithdraw", false)) {
            val withdraw = uiSecondary(ctx, "Withdraw offer",
                action = { move(f, fixtureId, "withdraw", "withdrawn", "Offer withdrawn.", null) })
            card.addView(withdraw, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(12) })
        }

        // A foreground ripple leaves the tone background in place; a tap outside the buttons opens
        // the fixture.
        card.foreground = ctx.rectRipple(ctx.dpf(16), null)
        card.isClickable = true
        card.setOnClickListener { openFixture(fixtureId) }
        return card
    }

    private fun inviteCard(m: JSONObject, v: JSONObject, cupId: String): View {
        val joinStatus = v.str("joinStatus")
        val name = v.str("name") ?: "Club competition"
        // Only an invitation whose joinStatus is still "invited" gets the waiting tone; after an
        // answer is patched in, it turns plain.
        val card = uiToneCard(ctx, if (joinStatus == "invited") UiCardTone.WAITING else UiCardTone.PLAIN)
        // Less bottom padding than the friendly card, since the last child is a text-style link
        // that carries its own spacing.
        card.setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(4))
        card.addView(cardTop("COMPETITION INVITATION", clubCompetitionChip(v.str("competitionStatus"), 0)))

        // The inviting club's mark and the competition name.
        val mark = ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ctx.dp(8), 0, 0)
        }
        // Mark colours and logo come from the message's clubMark object; each is null when that
        // object is missing.
        val cm = m.optJSONObject("clubMark")
        mark.addView(
            ctx.clubMark(m.str("clubName"), cm?.str("colorPrimary"), cm?.str("colorSecondary"),
                cm?.str("logoUrl"), 40, 10),
        )
        val nameText = ctx.label(name, 16f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 2 }
        mark.addView(nameText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        card.addView(mark)

        // The body text depends on whether the invitation is one of the user's own messages.
        val text = clubTalksInviteBody(m.optBoolean("mine", false), m.str("clubName"), otherName())
        card.addView(ctx.label(text, 14f, 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(8), 0, 0) })

        // Sender, club and time joined with middle dots, each left out when absent.
        card.addView(meta(listOfNotNull(m.str("author"), m.str("clubName"), parseIso(m.str("at"))?.let { clubClock(it) }).joinToString(" · ")))

        // invitedClubId is passed to clubCupAnswer as the answering club; without it no buttons
        // are shown even when the flags allow an answer.
        val answer = v.str("invitedClubId")
        val canJoin = v.optBoolean("canJoin", false)
        val canDecline = v.optBoolean("canDecline", false)
        if (answer != null && (canJoin || canDecline)) {
            card.addView(
                pair("Decline", if (canJoin) "Join" else null,
                    onNo = { answer(v, cupId, answer, false, "Invitation declined.") },
                    onYes = { answer(v, cupId, answer, true, "Your club is in ${name}.") }),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        } else if (!m.optBoolean("mine", false)) {
            // Only on the other club's invitation with no answer buttons left is the outcome note
            // shown; the user's own invitations get none.
            clubTalksInviteAnswer(joinStatus)?.let { note ->
                val n = ctx.label(note, 14f, 0x99FFFFFF.toInt())
                n.setPadding(0, ctx.dp(10), 0, 0)
                card.addView(n)
            }
        }
        // The link and a tap on the card both open the same competition screen.
        val view = uiTertiary(ctx, "Open competition ›", action = {
            nav?.push(ClubCupScreen(ctx, nav!!, cupId, name))
        })
        card.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(4) })

        card.foreground = ctx.rectRipple(ctx.dpf(16), null)
        card.isClickable = true
        card.setOnClickListener { nav?.push(ClubCupScreen(ctx, nav!!, cupId, name)) }
        return card
    }

    private fun openFixture(fixtureId: String) {
        nav?.push(ClubFixtureScreen(ctx, nav!!, fixtureId))
    }

    // ── optimistic actions on a card ──

    /**
     * Patches [target] in place and repaints at once, then runs [call]. On success
     * ClubCompsChanges is bumped, [done] runs and the thread reloads; on failure the patched
     * keys are rolled back.
     */
    private fun optimistic(
        target: JSONObject,
        patch: Map<String, Any?>,
        call: ((Api.Res) -> Unit) -> Unit,
        done: (Api.Res.Ok) -> Unit,
    ) {
        // busy is shared with the friendly form, so only one action runs at a time and a second
        // tap is dropped without feedback.
        if (busy) return
        busy = true
        // A deep copy via a JSON string, so before keeps the values the patch is about to
        // overwrite.
        val before = JSONObject(target.toString())
        // Apply optimistically and repaint straight away.
        for ((k, v) in patch) target.put(k, v)
        repaint()

        // Roll back only the patched keys: restore a prior value, or drop a key that was not there.
        call { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    ClubCompsChanges.bump()
                    done(r)
                    // The reload replaces the locally patched copy with the server's state.
                    reloadNow()
                }
                is Api.Res.Err -> {
                    // Example: patching status "declined" and canAccept false onto {status:
                    // "proposed", canAccept: true}, where canWithdraw was absent, restores status
                    // and canAccept and removes canWithdraw.
                    for (k in patch.keys) {
                        if (before.has(k)) target.put(k, before.get(k))
                        else target.remove(k)
                    }
                    repaint()
                    snack(r.message, 0xFFF87171.toInt())
                }
            }
        }
    }

    /**
     * Every can* flag goes false with the new status, so the card loses its buttons at once; only
     * accept passes an action label, making its snackbar offer to open the fixture.
     */
    private fun move(f: JSONObject, fixtureId: String, move: String, status: String, done: String, action: String?) {
        optimistic(
            f,
            mapOf("status" to status, "canAccept" to false, "canDecline" to false, "canWithdraw" to false),
            { cb -> Api.clubFriendlyMove(ctx, fixtureId, move, cb) },
            { if (action != null) snack(done, 0xFFF2F5F9.toInt(), action) { openFixture(fixtureId) }
              else snack(done) },
        )
    }

    /**
     * joinStatus leaves "invited", so on repaint the card drops its waiting tone and its buttons.
     */
    private fun answer(v: JSONObject, cupId: String, clubId: String, joins: Boolean, done: String) {
        optimistic(
            v,
            mapOf(
                "joinStatus" to if (joins) "accepted" else "declined",
                "canJoin" to false,
                "canDecline" to false,
            ),
            { cb -> Api.clubCupAnswer(ctx, cupId, clubId, joins, cb) },
            { snack(done) },
        )
    }

    // ── the friendly proposal form ──

    /** The fixture id of the newest proposed Friendly in the feed, if any. */
    private fun pendingFriendlyId(): String? {
        // Scans from the last element backwards so the latest-listed proposed friendly is found
        // first; messages without a friendly are skipped.
        for (i in feedMessages.length() - 1 downTo 0) {
            val f = feedMessages.optJSONObject(i)?.optJSONObject("friendly") ?: continue
            if (f.str("status") == "proposed") return f.str("fixtureId")
        }
        return null
    }

    private fun alreadyWaiting(name: String, fixtureId: String) {
        snack("A Friendly with $name is already waiting.", 0xFFF2F5F9.toInt(), "Show") {
            openFixture(fixtureId)
        }
    }

    private fun friendlyForm() {
        // Until the other club's id is known, the form does not open.
        val otherClub = withClubId ?: return
        val theirName = otherName()
        // An existing proposed friendly leads to a snackbar pointing at it instead of a second
        // form.
        pendingFriendlyId()?.let { alreadyWaiting(theirName, it); return }

        // The selected segment's index, also used to pick the value sent as "preset" from
        // CLUB_CUP_PRESETS.
        var preset = 0
        // Null means no date is proposed, and proposedStartAt is then left out of the request.
        var start: ZonedDateTime? = null
        val venue = UiField(ctx, "e.g. The Oche Bar (optional)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 255)
        val note = UiField(ctx, "Bring your best six. (optional)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            300, 2..4)

        uiFormSheet(ctx, "New Friendly with $theirName") { panel, close ->
            // Six or eight singles.
            fun paintFormat(box: FrameLayout) {
                // Each tap stores the new index and rebuilds the segment so it shows the new
                // selection.
                box.removeAllViews()
                val seg = uiSegment(ctx, listOf("6 singles", "8 singles"), preset) { i ->
                    preset = i; paintFormat(box)
                }
                box.addView(seg)
            }
            val formatBox = FrameLayout(ctx)
            paintFormat(formatBox)

            val dateBox = FrameLayout(ctx)
            fun paintDate(box: FrameLayout) {
                box.removeAllViews()
                val value = start?.let { clubDayTime(it.toInstant().toEpochMilli()) }
                // Pickers start from the chosen time or, with none, 19:00 seven days ahead;
                // DatePickerDialog months are zero-based, so picking March gives m = 2, stored as
                // month 3.
                val field = uiDateField(ctx, value, true,
                    onTap = {
                        val seed = start ?: ZonedDateTime.now().plusDays(7).withHour(19).withMinute(0).withSecond(0).withNano(0)
                        DatePickerDialog(ctx, { _, y, m, d ->
                            TimePickerDialog(ctx, { _, h, min ->
                                start = ZonedDateTime.of(y, m + 1, d, h, min, 0, 0, ZoneId.systemDefault())
                                paintDate(box)
                            }, seed.hour, seed.minute, true).show()
                        }, seed.year, seed.monthValue - 1, seed.dayOfMonth).apply {
                            // A minimum of one second ago keeps today selectable while earlier
                            // days are blocked.
                            datePicker.minDate = System.currentTimeMillis() - 1000
                        }.show()
                    },
                    onClear = {
                        start = null
                        paintDate(box)
                    },
                    placeholder = "Date to agree",
                )
                box.addView(field, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            paintDate(dateBox)

            panel.addView(ctx.uiCaption("Format", top = 12))
            panel.addView(formatBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val note2 = ctx.label(
                "Each game is 501, first to 2 legs. The club that wins more games wins the fixture; a draw is possible.",
                13.5f, 0x99FFFFFF.toInt(),
            ).apply { setPadding(ctx.dp(2), ctx.dp(8), 0, 0) }
            panel.addView(note2)
            panel.addView(ctx.uiCaption("Date and time", top = 14))
            panel.addView(dateBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            panel.addView(ctx.uiCaption("Venue", top = 14))
            panel.addView(venue, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            panel.addView(ctx.uiCaption("A few words", top = 14))
            panel.addView(note, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            // lateinit lets the tap handler refer to the button it is attached to.
            lateinit var offer: UiPrimaryButton
            offer = UiPrimaryButton(ctx, "Offer the Friendly", onTap = {
                if (!busy) {
                    val body = JSONObject().put("preset", CLUB_CUP_PRESETS[preset])
                    // Instant.toString gives an ISO-8601 time in UTC, whatever the zone the
                    // pickers used.
                    start?.let { body.put("proposedStartAt", it.toInstant().toString()) }
                    // Blank venue and note fields are left out of the request instead of being
                    // sent empty.
                    venue.text.toString().trim().takeIf { it.isNotEmpty() }?.let { body.put("venueName", it) }
                    note.text.toString().trim().takeIf { it.isNotEmpty() }?.let { body.put("note", it) }
                    busy = true; offer.busy = true
                    Api.clubTalksFriendly(ctx, otherClub, body) { r ->
                        busy = false; offer.busy = false
                        when (r) {
                            is Api.Res.Ok -> {
                                // The sheet closes and the thread reloads so the new offer card
                                // appears in the feed.
                                close()
                                snack("Friendly offered to $theirName.")
                                ClubCompsChanges.bump()
                                reloadNow()
                            }
                            // A Friendly is already pending: point at it instead.
                            is Api.Res.Err -> {
                                // Only the "challenge_pending" reason with a fixtureId in the
                                // error body switches to the existing offer; any other error keeps
                                // the sheet open with a snackbar shown from the button.
                                val other = r.body?.str("fixtureId")
                                if (r.reason == "challenge_pending" && other != null) {
                                    close()
                                    alreadyWaiting(theirName, other)
                                } else {
                                    offer.uiSnackbar(r.message, 0xFFF87171.toInt())
                                }
                            }
                        }
                    }
                }
            })
            panel.addView(offer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(18) })
        }
    }
}
