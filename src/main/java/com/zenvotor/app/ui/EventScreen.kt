/*
 * Shows one online tournament and lets the signed-in user register or cancel from a pinned bar
 * below the scrolling content. load fetches the event and keeps its "instance" object in inst;
 * fill then draws the head, the info card and the roster, and ends with refreshAction.
 * refreshAction looks up the user's registration once, stores it in registered, and paintAction
 * turns status, registration, capacity and registered into the bar's button and note. A primary
 * tap either opens LiveScreen or registers; cancelling goes through a confirm sheet; after()
 * handles both results, clears busy and calls reload.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.entryLabel
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * An online tournament event — its status, participants and registration.
 */
class EventScreen(
    ctx: Context, nav: Nav, private val id: String, private val title: String
) : ApiScreen(ctx, "", "Nothing to show for this event yet", nav) {

    override val refillOnLayoutChange = true
    override val parentTitle = "online tournaments"

    /**
     * Phone toggle key. It survives refills, so the chosen tab stays selected; any value other
     * than "info" shows Players.
     */
    private var tab = "info"
    /**
     * Latest instance from load, read by primaryTap. A failed load, or one without an instance,
     * keeps the previous value.
     */
    private var inst: JSONObject? = null
    /**
     * Set from the myRegistration lookup or from a successful register/cancel. An error other than
     * 404 leaves it null.
     */
    private var registered: Boolean? = null // null = status not known
    /**
     * Once true, refreshAction repaints from the cached registered value instead of asking the
     * server again.
     */
    private var checkedRegistration = false
    /**
     * Guards register and cancel against a second request while one is in flight; after() clears
     * it.
     */
    private var busy = false

    /** The pinned join/register bar. */
    private val bar = uiPinnedBar(ctx)
    private val primary = UiPrimaryButton(ctx, "Register") { primaryTap() }
    private val secondary = uiSecondary(ctx, "Cancel registration") { askCancel() }
    private val barNote = label(ctx, "", 12f, 0x52FFFFFF).apply {
        gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(ctx, 8))
    }

    /**
     * Wraps the base view in a vertical column. The content takes the remaining height (0 with
     * weight 1) and the bar sits below it at its natural height. The bar's children are removed
     * and re-added on each call, so repeated calls don't stack them. The bar starts hidden until
     * showBar decides.
     */
    override fun view(): View {
        val root = super.view()
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(root, LinearLayout.LayoutParams(-1, 0, 1f))
            bar.removeAllViews()
            bar.addView(free(barNote), LinearLayout.LayoutParams(-1, -2))
            bar.addView(free(primary), LinearLayout.LayoutParams(-1, -2))
            bar.addView(free(secondary), LinearLayout.LayoutParams(-1, -2))
            bar.visibility = View.GONE
            addView(bar, LinearLayout.LayoutParams(-1, -2))
            // This return sits inside the inline apply, so it returns the wrapper from view().
            return this
        }
    }

    /**
     * Keeps the instance only for an Ok response that contains one; the response always goes on to
     * then, whatever it is.
     */
    override fun load(then: (Api.Res) -> Unit) {
        Api.onlineLobbyOne(ctx, id) { res ->
            (res as? Api.Res.Ok)?.json?.optJSONObject("instance")?.let { inst = it }
            then(res)
        }
    }

    /**
     * Returns null when the payload or its instance is missing, and an empty string once it has
     * drawn.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        val i = j.optJSONObject("instance") ?: return null
        head(into, i)
        val parts = j.optJSONArray("participants")
        if (tabletSplit(ctx)) {
            // Tablet: Info and Players read side by side, not behind a toggle.
            val cols = tabletCols(ctx, into, 1f, 1f, 16, 4)
            cols.left.addView(uiSectionHead(ctx, "Info"))
            infoTab(cols.left, i)
            cols.right.addView(dsCountHead(ctx, "Players", parts?.length() ?: 0))
            playersTab(cols.right, parts)
        } else {
            // Phone: segmented Info/Players switch.
            into.addView(UiTopTabs(ctx, listOf("info" to "Info", "players" to "Players (${parts?.length() ?: 0})"), tab,
                top = true) { k -> tab = k; content.removeAllViews(); fill(content, ok) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 18) })
            if (tab == "info") infoTab(into, i) else playersTab(into, parts)
        }
        // Runs on every fill, so the bar always follows the instance just drawn.
        refreshAction(i)
        return ""
    }

    /** Identity head: a live/registration status pill over the name — the screen's first read. */
    private fun head(into: LinearLayout, i: JSONObject) {
        // The head block carries the photo backdrop: the kicker, name and meta read over it.
        val top = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 64), dp(ctx, 6))
            // Falls back to "Online" for the kicker and to the constructor title for the name.
            addView(uiKicker(ctx, str(i, "classLabel") ?: "Online", 0xFF9B6BFF.toInt()))
            addView(label(ctx, str(i, "name") ?: title, 28f, 0xFFF2F5F9.toInt(), true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            str(i, "scheduledStartAt")?.let {
                addView(label(ctx, fmtWhen(it), 15f, 0xFF8A94AD.toInt()).apply {
                    setPadding(0, dp(ctx, 6), 0, 0)
                })
            }
            statePill(i)?.let {
                addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 14) })
            }
        }
        // The backdrop fills the frame and the text column sits on top of it, so the frame's
        // height follows the text.
        into.addView(
            FrameLayout(ctx).apply {
                addView(HeroBackdrop(ctx, R.drawable.tour_bg_1),
                    FrameLayout.LayoutParams(-1, -1))
                addView(top, FrameLayout.LayoutParams(-1, -2))
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        // Any organizer write-up reads below the head as editorial body copy — not in a card.
        str(i, "seriesDescription")?.takeIf { it.isNotBlank() }?.let { text ->
            into.addView(
                uiAbout(ctx, text, 14f, color = 0xFF8A94AD.toInt()),
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp(ctx, 12); leftMargin = dp(ctx, 2)
                },
            )
        }
    }

    /** The one glanceable status fact: what state is this in. */
    private fun statePill(i: JSONObject): View? {
        // Known live or final states win. Any other value falls through to registration checks in
        // this order: not open, then full, then open. For example, with registrationStatus "open"
        // and full true the pill reads "Full · waitlist".
        val shown = shownStatus(i)
        return when (shown) {
            "paused" -> dsStatusPill(ctx, null, "ON PAUSE", 0x99FFFFFF.toInt())
            "in_session", "making_bracket" -> dsStatusPill(ctx, null, "● LIVE", 0xFFFE5C5D.toInt())
            "completed" -> dsStatusPill(ctx, null, "FINAL", 0x99FFFFFF.toInt())
            "cancelled" -> dsStatusPill(ctx, null, "CANCELLED", 0x52FFFFFF)
            else -> when {
                i.optString("registrationStatus") != "open" ->
                    dsStatusPill(ctx, R.drawable.ic_lock, "Registration not open", 0x99FFFFFF.toInt())
                i.optBoolean("full") ->
                    dsStatusPill(ctx, R.drawable.ic_people, "Full · waitlist", 0x99FFFFFF.toInt())
                else -> dsStatusPill(ctx, R.drawable.ic_check, "Registration open", 0xFF22D3EE.toInt())
            }
        }
    }

    /** Payload properties as a setting card — labelled rows, not a bare key-value list. */
    private fun infoTab(into: LinearLayout, i: JSONObject) {
        val cost = i.optInt("rudEntryCost", 0)
        val maxPlayers = i.optInt("maxPlayers", 0)
        val registeredCount = i.optInt("registeredCount", 0)
        val rows = mutableListOf<View>()
        rows += uiSettingRow(ctx, R.drawable.ic_clock, "Starts",
            value = fmtWhen(str(i, "scheduledStartAt")))
        val rud = Wallet.rud
        // The balance note appears only when there is a cost, the balance is known and the user
        // isn't registered (false or unknown). With cost 50 and a balance of 30, the note ends in
        // " — not enough".
        val walletNote = if (cost > 0 && rud != null && registered != true)
            "You have ${rudText(rud)}" + (if (rud < cost) " — not enough" else "") else ""
        rows += uiSettingRow(ctx, R.drawable.ic_cash, "Entry", sub = walletNote.ifEmpty { null }, value = entryLabel(cost))
        rows += uiSettingRow(ctx, R.drawable.ic_people, "Players",
            sub = i.optInt("minPlayers", 0).takeIf { it > 0 }?.let { "Needs at least $it" },
            value = if (maxPlayers > 0) "$registeredCount of $maxPlayers" else "$registeredCount so far")
        rows += uiSettingRow(ctx, R.drawable.ic_target, "Format",
            value = buildString {
                // Missing keys use defaults, so an empty payload reads "501 · first to 3 · double
                // out".
                append("${i.optInt("startingScore", 501)} · first to ${i.optInt("legsToWin", 3)}")
                val sets = i.optInt("setsToWin", 0)
                if (sets > 0) append(" · $sets sets")
                if (i.optBoolean("doubleOut", true)) append(" · double out")
            })
        (str(i, "organizerName") ?: if (i.optBoolean("automatic")) "Automatic" else null)
            ?.let { rows += uiSettingRow(ctx, R.drawable.ic_person, "Organizer", value = it) }
        into.addView(uiSettingCard(ctx, rows),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
    }

    /** Participant roster — status, joined date, last known 3-dart average, waitlist position. */
    private fun playersTab(into: LinearLayout, parts: JSONArray?) {
        // A missing or empty array shows the placeholder instead of an empty card.
        if (parts == null || parts.length() == 0) {
            into.addView(
                uiPartEmpty(ctx, R.drawable.ic_people, "No one yet",
                    "Players who register show up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            return
        }
        val rows = mutableListOf<View>()
        for (idx in 0 until parts.length()) {
            // Entries that aren't objects are skipped.
            val p = parts.optJSONObject(idx) ?: continue
            val name = nameOf(p)
            val waitlistPosition = p.opt("waitlistPosition")
            val waitlisted = str(p, "status") == "waitlist"
            val meta = mutableListOf<View>(
                dsMeta(ctx, R.drawable.ic_calendar, "Joined ${fmtWhen(str(p, "registeredAt"))}"))
            // opt returns JSONObject.NULL for an explicit null, so that is filtered as well as
            // absence.
            p.opt("averageSnapshot")?.takeIf { it != JSONObject.NULL }?.let {
                meta += dsMeta(ctx, R.drawable.ic_target, "Avg ${fmtNum(it)}")
            }
            rows += dsListRow(
                ctx,
                faceWithFlag(ctx, name, 44, null, null),
                name,
                meta = meta,
                chip = if (waitlisted) dsStatusPill(ctx, null,
                    "Waitlist" + (waitlistPosition
                        ?.takeIf { it != JSONObject.NULL }?.let { " #${fmtInt(it)}" } ?: ""),
                    0xFFE0A800.toInt()) else null,
            )
        }
        into.addView(uiSettingCard(ctx, rows),
            LinearLayout.LayoutParams(-1, -2).apply {
                // On tablets the column header sits right above, so there is no top gap.
                topMargin = dp(ctx, if (tabletSplit(ctx)) 0 else 16)
            })
    }

    // The pinned bar's state: primary label (null hides it), secondary cancel, note line.
    private fun showBar(primaryLabel: String?, secondary: Boolean?, note: String?) {
        // Each part hides independently, and the bar hides only when all three are empty. For
        // example, showBar(null, null, "…") shows the note alone.
        primary.visibility = if (primaryLabel != null) View.VISIBLE else View.GONE
        primaryLabel?.let { primary.text = it }
        this.secondary.visibility = if (secondary == true) View.VISIBLE else View.GONE
        barNote.text = note ?: ""
        barNote.visibility = if (!note.isNullOrEmpty()) View.VISIBLE else View.GONE
        bar.visibility = if (primaryLabel != null || secondary == true || !note.isNullOrEmpty())
            View.VISIBLE else View.GONE
    }

    /** Derive the join/register button state from registration + capacity + status. */
    private fun refreshAction(i: JSONObject) {
        // Signed-out users get only a note, and no registration lookup is made.
        if (!Config.signedIn(ctx)) {
            showBar(null, null, "Sign in to register for tournaments.")
            return
        }
        if (!checkedRegistration) {
            // The callback marks the check done even on error, so later fills don't retry. An Ok
            // counts as registered only if its body has a status string, 404 means not registered,
            // and other errors leave the state unknown. It paints with the instance captured when
            // the request started.
            Api.myRegistration(ctx, id) { res ->
                checkedRegistration = true
                registered = when (res) {
                    is Api.Res.Ok -> res.json?.let { str(it, "status") } != null
                    is Api.Res.Err -> if (res.code == 404) false else null
                }
                paintAction(i)
            }
        } else paintAction(i)
    }

    private fun paintAction(i: JSONObject) {
        val status = str(i, "status")
        when (status) {
            "completed", "in_session", "making_bracket" -> {
                showBar("Open the tournament", null, null)
                return
            }
        }
        val canRegister = i.optString("registrationStatus") == "open"
        val full = i.optBoolean("full")
        // Registered shows only cancel; not registered shows a note or a register/waitlist button
        // depending on whether registration is open and whether the event is full; unknown shows
        // only an error note.
        when (registered) {
            true -> showBar(null, true, "You're registered.")
            false -> when {
                !canRegister -> showBar(null, null, "Registration isn't open yet.")
                full -> showBar("Join the waitlist", null, "The tournament is full — you'd be on the waitlist.")
                else -> showBar("Register", null, null)
            }
            else -> showBar(null, null, "Couldn't check your registration.")
        }
        // Reapplies busy so a repaint during an in-flight register keeps the button's busy state.
        primary.setBusy(busy)
    }

    private fun primaryTap() {
        // A tap is ignored until a load has supplied an instance.
        val i = inst ?: return
        when (str(i, "status")) {
            "in_session", "making_bracket", "completed" -> {
                nav?.let { nav -> nav.push(LiveScreen(ctx, nav, id, str(i, "name") ?: title, "tournament")) }
                return
            }
        }
        // With registered true or null, paintAction hides this button, and a tap does nothing
        // here.
        if (registered == false) register()
    }

    private fun askCancel() {
        uiConfirmSheet(ctx, "Cancel your registration?",
            "Your place goes to the next player.", "Cancel registration", "Keep my place") { cancel() }
    }

    private fun register() {
        if (busy) return; busy = true; primary.setBusy(true)
        Api.registerForTournament(ctx, id) { res -> after(res, true) }
    }

    private fun cancel() {
        // Unlike register, this does not put the primary button into its busy state.
        if (busy) return; busy = true
        Api.cancelRegistration(ctx, id) { res -> after(res, false) }
    }

    private fun after(res: Api.Res, joined: Boolean) {
        // busy is cleared on both success and failure.
        busy = false; primary.setBusy(false)
        when (res) {
            is Api.Res.Ok -> {
                // Trusts the successful call instead of re-querying, then refreshes the wallet and
                // reloads the event.
                registered = joined; checkedRegistration = true
                uiSnackbar(bar, if (joined) "You're in." else "Registration cancelled."); Wallet.refresh(ctx); reload()
            }
            is Api.Res.Err -> {
                // Known server reason codes get friendly text; anything else shows the server's
                // message.
                val msg = when (res.reason) {
                    "capacity_full" -> "The tournament filled up."
                    "insufficient_rud" -> "Not enough RUD for the entry."
                    "registration_frozen" -> "Registration is frozen by the organizer."
                    "duplicate_registration" -> "You're already registered."
                    "tournament_already_started" -> "The tournament has already started."
                    else -> res.message
                }
                // Errors use the red tint; success snackbars use the default.
                uiSnackbar(bar, msg, 0xFFF87171.toInt())
            }
        }
    }
}
