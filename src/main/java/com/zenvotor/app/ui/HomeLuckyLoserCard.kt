/*
 * Drives one home-screen card that shows a lucky-loser sign-up in one of three exclusive phases
 * (invite, joined or advance), built once in init and then repainted in place. bind parses the
 * event JSON into a MyLuckyLoser and a MyLuckyLoserAdvance, lets myEventLuckyLoserCard pick the
 * phase, and stores the chosen model in ll or adv for the button handlers to read later. act and
 * actAdvance call Api.luckyLoserMine, show any error in the phase that is visible, then call
 * onChanged so the owner can refresh and call bind again. A shared busy flag stops a second
 * request from starting until the first callback returns.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.MyLuckyLoser
import com.zenvotor.app.core.MyLuckyLoserAdvance
import com.zenvotor.app.core.myEventFee
import com.zenvotor.app.core.myEventLuckyLoserCard
import com.zenvotor.app.core.myLuckyLoserError
import com.zenvotor.app.core.myLuckyLoserFacesLine
import com.zenvotor.app.core.myLuckyLoserFormatBox
import com.zenvotor.app.core.myLuckyLoserJoinedLine
import com.zenvotor.app.core.parseMyLuckyLoser
import com.zenvotor.app.core.parseMyLuckyLoserAdvance
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The home-screen "Lucky loser" card for an event. Controller, not screen:
 * [bind] paints into [view] and [onChanged] is called after every action.
 *
 * Phases, by what the event payload carries:
 *  - invite  — `luckyLoser` present + not signed up → Join / No thanks.
 *  - joined  — signed up ("You're in" + Cancel).
 *  - advance — `luckyLoserAdvance` present → "Join if I'm out".
 */
internal class HomeLuckyLoserCard(
    private val ctx: Context,
    private val onChanged: () -> Unit
) {
    /** The root to add (match_width) once. Hidden until [bind] has data. */
    val view: FrameLayout = ctx.homeToneCard().apply { visibility = View.GONE }
    /** True while the card is showing. */
    val shownNow: Boolean get() = view.visibility == View.VISIBLE

    /**
     * Model for the invite and joined phases. bind sets it, and hide and bindAdvance null it. act
     * does nothing while it is null.
     */
    private var ll: MyLuckyLoser? = null
    /**
     * Model for the advance phase. Only bindAdvance sets it, and hide and the invite/joined path
     * of bind clear it. actAdvance does nothing while it is null.
     */
    private var adv: MyLuckyLoserAdvance? = null
    /**
     * True from the start of a request until its callback runs. Both handlers share it, so only
     * one request is in flight at a time, and paintBusy mirrors it on all four buttons.
     */
    private var busy = false

    // ---- invite ------------------------------------------------------------
    private val invPill = pill(-210097)
    private val invKicker = kicker()
    private val invTitle  = label(ctx, "Lucky loser", 22f, -854535, bold = true).also { it.maxLines = 2 }
    private val invSub    = label(ctx, "Knocked out of the main event? Play the lucky loser bracket — same venue, starts in a few minutes.", 13.5f, -1711276033)
    private val inBox     = box(tone = -210097)
    private val formatBox = box(tone = -854535)
    private val facts = row(ctx, 0, dp(ctx, 8))   // [inBox] [formatBox]; a missing format hides its box.
    private val faces = label(ctx, "", 12f, -1711276033, bold = true).also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END }
    private val join = uiPrimary(ctx, "Join") { act("register") }.also { it.minHeight = dp(ctx, 48) }
    /**
     * Declining sends the same "cancel" action as the Cancel pill in the joined phase, with the
     * same tournament and no.
     */
    private val decline = uiSecondary(ctx, "No thanks") { act("cancel") }.also { it.minHeight = dp(ctx, 48); it.setTextColor(-1711276033) }
    private val invError = label(ctx, "", 12f, -107427).apply { gravity = Gravity.CENTER }
    private val invFoot = label(ctx, "Sign-up closes when the organizer starts the bracket", 10.5f, 1392508927).apply { gravity = Gravity.CENTER }
    private val invite: LinearLayout

    // ---- joined ------------------------------------------------------------
    private val inPill = pill(-14498466)
    private val inKicker = kicker()
    private val inTitle = label(ctx, "", 14f, -854535, bold = true).also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END }
    private val inSub = label(ctx, "We'll call you to your board", 12f, -1711276033)
    private val cancel = dsOutlinePill(ctx, "Cancel", -1711276033) { act("cancel") } as TextView
    private val inError = label(ctx, "", 12f, -107427)
    private val joined: LinearLayout

    // ---- advance -----------------------------------------------------------
    private val advPill = pill(-210097)
    private val advKicker = kicker()
    private val advTitle = label(ctx, "Sign up for the lucky loser now", 14f, -854535, bold = true)
    private val advSub = label(ctx, "You're still in the event. Join now — if you're knocked out, you're already in the second bracket.", 12f, -1711276033)
    private val advFacts = label(ctx, "", 12f, -1711276033, bold = true).also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END }
    private val advJoin = uiPrimary(ctx, "Join if I'm out") { actAdvance() }.also { it.minHeight = dp(ctx, 48) }
    private val advError = label(ctx, "", 12f, -107427).apply { gravity = Gravity.CENTER }
    private val advance: LinearLayout

    /**
     * All three phase layouts are built here and stacked in one column inside view. Later binds
     * only toggle visibility and set text, so no views are created per bind.
     */
    init {
        invite = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            addView(kickLine(invPill.first, invKicker), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(free(invTitle), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            addView(free(invSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
            // Both fact boxes have zero width and weight 1, so they split the row evenly. When the
            // format box is GONE, the count box takes the whole width.
            facts.addView(inBox.first, LinearLayout.LayoutParams(0, -2, 1f))
            facts.addView(formatBox.first, LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(facts), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            addView(free(faces), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            val buttons = row(ctx, 0, dp(ctx, 8))
            buttons.addView(free(join), LinearLayout.LayoutParams(0, -2, 1f))
            buttons.addView(free(decline), LinearLayout.LayoutParams(0, -2, 1f))
            addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })
            addView(free(invError), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            addView(free(invFoot), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        }
        joined = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
            val head = row(ctx, 0, dp(ctx, 10))
            val stack = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(kickLine(inPill.first, inKicker), LinearLayout.LayoutParams(-1, -2))
                addView(free(inTitle), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
                addView(free(inSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
            }
            // The text stack takes the leftover width, so the Cancel pill keeps its natural size.
            head.addView(stack, LinearLayout.LayoutParams(0, -2, 1f))
            head.addView(free(cancel), LinearLayout.LayoutParams(-2, -2))
            addView(head, LinearLayout.LayoutParams(-1, -2))
            addView(free(inError), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
        advance = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
            addView(kickLine(advPill.first, advKicker), LinearLayout.LayoutParams(-1, -2))
            addView(free(advTitle), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
            addView(free(advSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
            addView(free(advFacts), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
            addView(free(advJoin), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            addView(free(advError), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
        // The advance pill's label never changes, so it is set once here and not in bindAdvance.
        setTextIfChanged(advPill.second, "IF YOU'RE KNOCKED OUT")
        advError.visibility = View.GONE

        view.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL   // phases are exclusive; visibility flips
            addView(free(invite), LinearLayout.LayoutParams(-1, -2))
            addView(free(joined), LinearLayout.LayoutParams(-1, -2))
            addView(free(advance), LinearLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -2))

        // Pill labels are static; errors start hidden until an action fails.
        setTextIfChanged(invPill.second, "SIGN-UP OPEN")
        setTextIfChanged(inPill.second, "YOU'RE IN")
        invError.visibility = View.GONE
        inError.visibility = View.GONE
    }

    /**
     * Clearing both models turns any later tap into a no-op and makes the next bind compare the
     * status against null.
     */
    fun hide() { ll = null; adv = null; view.visibility = View.GONE }

    /** Paint from an event row. Hide (and reset) when there's nothing to show. */
    fun bind(e: JSONObject?) {
        // The e?. calls keep a null event from throwing. What the two parsers return then decides
        // the phase.
        val l = parseMyLuckyLoser(jsonTree(e?.optJSONObject("luckyLoser")))
        val a = parseMyLuckyLoserAdvance(jsonTree(e?.optJSONObject("luckyLoserAdvance")))
        val kind = myEventLuckyLoserCard(l, a)
        // The advance phase wins whenever the chooser names it and its model parsed. Every other
        // phase needs l, and a null kind hides the card.
        if (kind == "advance" && a != null) { bindAdvance(e, a); return }
        if (l == null || kind == null) { hide(); return }
        adv = null
        advance.visibility = View.GONE

        val name = e?.str("name") ?: "Your event"
        // Error lines are cleared only when the entry's status changes. An error from a failed tap
        // therefore survives the onChanged rebind that follows it, as long as the status stays the
        // same.
        if (ll?.status != l.status) { invError.visibility = View.GONE; inError.visibility = View.GONE }
        ll = l

        val isInvite = kind == "invite"
        invite.visibility = if (isInvite) View.VISIBLE else View.GONE
        joined.visibility = if (isInvite) View.GONE else View.VISIBLE

        // Texts for both phases are painted on every bind, whichever one is visible, so a later
        // phase switch shows current text at once.
        setTextIfChanged(invPill.second, "SIGN-UP OPEN")
        setTextIfChanged(invTitle, l.name)
        setTextIfChanged(invKicker, name.uppercase())
        setTextIfChanged(inBox.second, l.inCount.toString())
        setTextIfChanged(inBox.third, "IN SO FAR")
        val fb = l.format
        // A null format hides its box, and the box's texts are then left as they were.
        formatBox.first.visibility = if (fb == null) View.GONE else View.VISIBLE
        if (fb != null) {
            val (t, s) = myLuckyLoserFormatBox(fb)
            setTextIfChanged(formatBox.second, t)
            setTextIfChanged(formatBox.third, s)
        }
        val f = myLuckyLoserFacesLine(l)
        // A null faces line clears the text and hides the label, so no empty row takes up space.
        setTextIfChanged(faces, f.orEmpty())
        faces.visibility = if (f == null) View.GONE else View.VISIBLE

        // stillPlaying changes the joined wording. A player still in the main event sees the
        // conditional kicker and the walkover note instead of the entry name and the board call.
        setTextIfChanged(inKicker, if (l.stillPlaying) "IF YOU'RE KNOCKED OUT" else l.name.uppercase())
        setTextIfChanged(inTitle, if (l.stillPlaying) "Signed up · you play it if you're knocked out"
                                  else myLuckyLoserJoinedLine(l))
        // If myEventFee returns a string X for feeMinor, the sub line ends with " · Entry fee X".
        // A null result adds nothing.
        val fee = myEventFee(l.feeMinor)?.let { " · Entry fee $it" }.orEmpty()
        setTextIfChanged(inSub, (if (l.stillPlaying) "Can't play it later? The organizer gives a walkover."
                                 else "We'll call you to your board") + fee)
        // Painting busy here keeps the buttons dimmed if a rebind arrives while a request is still
        // pending.
        paintBusy()
        view.visibility = View.VISIBLE
    }

    private fun bindAdvance(e: JSONObject?, info: MyLuckyLoserAdvance) {
        // The advance error is cleared only when the tournament id or the no changes, so a failure
        // survives the rebind that onChanged triggers.
        if (adv?.tournamentId != info.tournamentId || adv?.no != info.no) advError.visibility = View.GONE
        adv = info
        // Nulling ll makes act a no-op while this phase is showing.
        ll = null
        invite.visibility = View.GONE
        joined.visibility = View.GONE
        advance.visibility = View.VISIBLE
        setTextIfChanged(advKicker, info.name.uppercase())
        // With inCount 3 and a fee string X, the line reads "3 signed up · Entry fee X". With
        // inCount 0 and no fee, the line is empty and hidden.
        val parts = listOfNotNull(
            if (info.inCount > 0) "${info.inCount} signed up" else null,
            myEventFee(info.feeMinor)?.let { "Entry fee $it" }
        )
        val line = parts.joinToString(" · ")
        setTextIfChanged(advFacts, line)
        advFacts.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
        paintBusy()
        view.visibility = View.VISIBLE
    }

    /** Signs up in advance (`ifAdvanced: true`): the entry counts once knocked out. */
    private fun actAdvance() {
        // adv is read at tap time, and the busy check drops taps while a request is pending.
        val a = adv ?: return; if (busy) return
        busy = true; paintBusy()
        // Only registration is sent from this phase. There is no cancel action for an advance
        // sign-up here.
        Api.luckyLoserMine(ctx, a.tournamentId, "register", a.no, advance = true) { r ->
            busy = false; paintBusy()
            // busy was already reset above, before any error or rebind. An Err shows a message
            // chosen from its reason, or from the body's "code" field when the reason is null.
            if (r is Api.Res.Err) {
                setTextIfChanged(advError, myLuckyLoserError(r.reason ?: r.body?.str("code")))
                advError.visibility = View.VISIBLE
            }
            // Called on success and on failure alike, so the owner can refresh and rebind.
            onChanged()
        }
    }

    /** Registers or cancels the lucky loser entry; the error shows in the visible phase. */
    private fun act(action: String) {
        val l = ll ?: return; if (busy) return
        busy = true; paintBusy()
        Api.luckyLoserMine(ctx, l.tournamentId, action, l.no) { r ->
            busy = false; paintBusy()
            if (r is Api.Res.Err) {
                val msg = myLuckyLoserError(r.reason ?: r.body?.str("code"))
                // The slot is chosen when the callback runs. If a rebind has switched the phase in
                // the meantime, the error appears in the phase now showing.
                val slot = if (invite.visibility == View.VISIBLE) invError else inError
                setTextIfChanged(slot, msg); slot.visibility = View.VISIBLE
            }
            onChanged()
        }
    }

    private fun paintBusy() {
        // Dimming is only visual. Taps still reach act and actAdvance, where the busy check
        // rejects them.
        val setOn = if (busy) 0.6f else 1f
        join.alpha = setOn; decline.alpha = setOn; cancel.alpha = setOn; advJoin.alpha = setOn
    }

    // Layout helpers

    private fun pill(tone: Int): Pair<LinearLayout, TextView> {
        // The pill's text uses the same tone as its background tint, and the caller fills it
        // through the returned TextView.
        val t = label(ctx, "", 11f, tone, bold = true).apply { letterSpacing = 0.12f; maxLines = 1 }
        val l = row(ctx, 0, dp(ctx, 5)).apply {
            setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3))
            // A 999dp corner radius rounds both ends fully at any ordinary pill height.
            background = GradientDrawable().apply { cornerRadius = dpf(ctx, 999); setColor(T.alpha(tone, 0.14)) }
            addView(t)
        }
        // The container goes into the layout, and the TextView is kept so its label can be set
        // with setTextIfChanged.
        return l to t
    }

    private fun kicker(): TextView = label(ctx, "", 11f, -1711276033, bold = true).apply {
        letterSpacing = 0.18f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }

    private fun kickLine(pill: View, kick: TextView): View =
        row(ctx, 0, dp(ctx, 8)).apply {
            addView(free(pill), LinearLayout.LayoutParams(-2, -2))
            // The kicker gets the width left after the pill, so long event names ellipsize instead
            // of pushing the pill out.
            addView(free(kick), LinearLayout.LayoutParams(0, -2, 1f))
        }

    /**
     * Returns the container, the large value text and the small caption, which bind fills as
     * second and third.
     */
    private fun box(tone: Int): Triple<LinearLayout, TextView, TextView> {
        val value = number(ctx, "", 19f, tone).apply { maxLines = 1; uiFitOneLine(this, 14f) }
        val cap = label(ctx, "", 11f, -7695187, bold = true).apply { letterSpacing = 0.12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val l = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
            background = ctx.homeToneWell(12)
            addView(value, LinearLayout.LayoutParams(-1, -2))
            addView(cap, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
        }
        return Triple(l, value, cap)
    }
}
