/*
 * Runs a help chat: view() builds a fixed frame of title row, scrolling list and input bar once,
 * and paint() clears and refills the list whenever state changes, picking the signed-out card, the
 * empty card with suggestions, or the thread. submit() appends the question to the shared thread,
 * sets busy and starts the dots loop, then the helpAsk callback appends the answer or rolls the
 * question back and repaints. tick() runs on a main-looper Handler and finds the thinking label by
 * its tag after each repaint. onShow() restarts that loop and onHide() cancels it. The fields
 * kept, busy, note and dots are the state every paint reads.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.HELP_SUGGESTIONS
import com.zenvotor.app.core.assistantPlain
import com.zenvotor.app.core.chatTime
import com.zenvotor.app.core.helpErrorLine
import com.zenvotor.app.net.Api

/**
 * Help — questions about the app, the site and the user's own events, asked
 * through [Api.helpAsk]. Kept apart from the assistant: its own quick
 * questions and its own "thinking" state.
 *
 * **Conversation only lives until the process dies.** Help writes nothing to
 * disk; the thread is held in a process-static, so activity recreation and a
 * quick leave/return keep it, while a real process death drops it and the
 * screen starts fresh the next time it's shown.
 *
 * A failed ask is taken out of the thread and its question restored into the
 * composer; an error note is shown instead of a bubble.
 */
class HelpScreen(ctx: Context, private val nav: Nav) : Screen(ctx) {

    /** One bubble. [at] (epoch ms) stamps it. Gone as soon as the process does. */
    private class Msg(val mine: Boolean, val text: String, val at: Long)

    // A process-static: it survives activity recreation but is never written
    // anywhere, so a process death drops it. Only the last 12 messages are
    // sent along with each ask.
    private companion object {
        /**
         * Shared by every HelpScreen instance in the process, so a screen built after recreation
         * paints the same thread straight away.
         */
        val kept = ArrayList<Msg>()
        /**
         * Tag set on the thinking label in paintChat and looked up by tick(); both must use this
         * same value.
         */
        const val THINKING = "help-thinking"
    }

    /**
     * Posts only tick() callbacks, so removeCallbacksAndMessages(null) stops the dots loop in one
     * call.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Time zone passed to chatTime for each bubble's stamp.
     */
    private val zone = CoreZone.system()

    /**
     * True from submit() until the helpAsk callback: it blocks further asks, dims send, keeps the
     * thinking row in paintChat and keeps tick() reposting itself.
     */
    private var busy = false
    /**
     * Cycles 0, 1, 2, and the label shows dots + 1 bullets, so the row reads 1, 2, 3 bullets and
     * then starts over.
     */
    private var dots = 0
    /**
     * Error line drawn by paintNote; set only by a failed ask and cleared when the next ask
     * starts.
     */
    private var note: String? = null

    private val scroll = ScrollView(ctx)
    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Hidden by paint() while signed out.
     */
    private val inputBar = row(ctx, 0, dp(ctx, 8))
    private val input = uiInput(ctx, "Ask about Zenvotor…",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    )
    private val send = FrameLayout(ctx)

    override fun view(): View {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF05070B.toInt())
        }

        val head = row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }
        head.addView(
            dsPageTitle(ctx, title = "Help", onBack = null),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        root.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        list.setPadding(dp(ctx, 16), dp(ctx, 4), dp(ctx, 16), dp(ctx, 12))
        scroll.isFillViewport = true
        scroll.addView(list, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        inputBar.gravity = Gravity.CENTER_VERTICAL
        inputBar.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 10))
        input.background = homeWell(ctx, radiusDp = 12)
        // The multi-line composer grows to four lines and then scrolls inside itself.
        input.maxLines = 4
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        // Returning true consumes the Send action; other actions fall through to default handling.
        input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEND) {
                submit(); true
            } else {
                false
            }
        }
        inputBar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        send.background = rectRipple(ctx, dpf(ctx, 999), primaryFill(ctx))
        send.addView(icon(ctx, R.drawable.ic_arrow_right, 0xFFF2F5F9.toInt(), 22),
            FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.CENTER))
        send.contentDescription = "Send"
        send.isClickable = true
        // submit() returns at once while busy, so taps during an ask do nothing beyond the dimmed
        // look.
        send.setOnClickListener { submit() }
        inputBar.addView(send, LinearLayout.LayoutParams(dp(ctx, 52), dp(ctx, 52)))
        root.addView(inputBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Painting here lets a freshly built view show any thread already held in kept.
        paint()
        return root
    }

    override fun onShow() {
        // Repaints because sign-in state or the thread may have changed while hidden.
        paint()
        // Any pending tick is cleared first so only one dots loop runs; tick() stops at once when
        // no ask is pending.
        main.removeCallbacksAndMessages(null)
        tick()
    }

    override fun onHide() {
        main.removeCallbacksAndMessages(null)
    }

    // ---------- ask

    private fun submit(given: String? = null) {
        // Returns silently, leaving the composer as it is, while an ask is pending or when signed
        // out.
        if (busy || !Config.signedIn(ctx)) return
        // given carries suggestion text; otherwise the composer is read. Whitespace-only input
        // trims to empty and stops here.
        val text = (given ?: input.text?.toString().orEmpty()).trim()
        if (text.isEmpty()) return
        // Only typed questions clear the composer, so tapping a suggestion keeps any draft.
        if (given == null) input.setText("")

        // History is taken before the new question is added, so it holds at most the 12 earlier
        // messages as role/text pairs. With 15 kept, entries 4 to 15 are sent.
        val prior = kept.takeLast(12).map { (if (it.mine) "user" else "assistant") to it.text }
        val msg = Msg(true, text, System.currentTimeMillis())
        // Added before the request so the bubble appears at once. The same object is used for
        // removal if the ask fails.
        kept += msg
        busy = true
        note = null
        // Paint first so the thinking label exists when tick() looks it up.
        paint()
        tick()

        Api.helpAsk(ctx, text, prior) { res ->
            busy = false
            // An Ok reply with a missing or blank answer is treated as a failure too.
            val a = (res as? Api.Res.Ok)?.json?.optString("answer")?.takeIf { it.isNotBlank() }
            if (a != null) {
                kept += Msg(false, a, System.currentTimeMillis())
            } else {
                // Removes this exact Msg object, so an earlier message with identical text stays.
                kept.remove(msg)
                // Restores the question only into an empty composer, so text typed during the ask
                // is not overwritten.
                if (input.text.isNullOrEmpty()) input.setText(text)
                // A result that is not Err, such as an Ok with no answer, gives code -1 and a null
                // reason.
                note = helpErrorLine((res as? Api.Res.Err)?.code ?: -1, (res as? Api.Res.Err)?.reason)
            }
            // busy is already false, so this paint drops the thinking row and the next tick() ends
            // the loop.
            paint()
        }
    }

    /**
     * Stops when no ask is pending; otherwise it runs every 420 ms until busy clears or onHide
     * cancels it.
     */
    private fun tick() {
        if (!busy) return
        dots = (dots + 1) % 3
        // Null when the thinking row isn't drawn, for example while signed out; the loop still
        // reposts.
        list.findViewWithTag<TextView>(THINKING)?.text = "•".repeat(dots + 1)
        main.postDelayed({ tick() }, 420)
    }

    // ---------- paint

    private fun lp(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).also { it.topMargin = dp(ctx, top) }

    /**
     * Every call discards and recreates all list children, so view state such as a text selection
     * inside an answer is lost on repaint.
     */
    private fun paint() {
        list.removeAllViews()
        val signedIn = Config.signedIn(ctx)
        inputBar.visibility = if (signedIn) View.VISIBLE else View.GONE
        send.alpha = if (busy) 0.4f else 1f

        // Signed-out wins even when a thread exists; the empty card appears only when nothing is
        // kept and no ask is pending.
        when {
            !signedIn -> paintSignedOut()
            kept.isEmpty() && !busy -> paintEmpty()
            else -> paintChat()
        }
        // Posted so the scroll runs after layout has measured the new children; called directly,
        // it would use the old content height.
        scroll.post { if (kept.isNotEmpty()) scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Used at 48 dp on header cards and at 28 dp beside answers and the thinking row.
     */
    private fun badge(sizeDp: Int): View =
        dsIconTile(ctx, R.drawable.ic_info, 0xFF22D3EE.toInt(), sizeDp, sizeDp / 2)

    /**
     * Bottom padding drops from 18 to 16 dp when a button follows, and the button sits 16 dp below
     * the text.
     */
    private fun header(title: String, subtitle: String, button: View? = null) {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = dsGlass(ctx, 20)
            setPadding(dp(ctx, 16), dp(ctx, 18), dp(ctx, 16), dp(ctx, if (button == null) 18 else 16))
        }
        val head = row(ctx, 0, dp(ctx, 16)).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(badge(48), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(label(ctx, title, 16f, 0xFFF2F5F9.toInt(), bold = true))
        text.addView(label(ctx, subtitle, 13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 4), 0, 0) })
        head.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (button != null) {
            card.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 16) })
        }
        list.addView(card, lp(12))
    }

    private fun paintSignedOut() {
        header(
            "Ask about Zenvotor",
            "Sign in to ask questions about the app, the site and your events.",
            button = uiPrimary(ctx, "Sign in") { nav.go("login") },
        )
    }

    private fun paintEmpty() {
        header("Ask about Zenvotor", "How things work and where to find them — the app, the site, events, clubs and your account.")

        // One tappable row per suggestion; each submits its text directly instead of filling the
        // composer.
        val rows = HELP_SUGGESTIONS.map { q -> suggestionRow(q) }
        list.addView(uiSectionHead(ctx, "Try asking"))
        list.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val hint = label(ctx, "For your own game and statistics, ask the Assistant.", 13.5f, 0xFF8A94AD.toInt()).apply {
            setPadding(dp(ctx, 2), 0, dp(ctx, 2), 0)
        }
        list.addView(hint, lp(12))
        paintNote()
    }

    /**
     * Sends the suggestion through submit(q), which applies the same busy and sign-in guards as
     * typed input.
     */
    private fun suggestionRow(q: String): View = uiSettingRow(ctx, null, q, trailing = null, tone = 0, onClick = { submit(q) }).apply {
        minimumHeight = dp(ctx, 60)
        setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
        // Inserted at index 0 so the icon comes before the row's own content; the chevron is
        // appended at the end.
        addView(dsIconTile(ctx, R.drawable.ic_comment, 0xFF22D3EE.toInt(), 36, 18),
            0, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        addView(chevronCircle(ctx))
    }

    private fun paintChat() {
        // The first bubble gets an 8 dp top margin and each later one 12 dp.
        kept.forEachIndexed { i, m -> list.addView(bubble(m), lp(if (i == 0) 8 else 12)) }

        if (busy) {
            val dotsView = row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(badge(28), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
                // Starts as one bullet; tick() rewrites it through the THINKING tag.
                addView(label(ctx, "•", 19f, 0x99FFFFFF.toInt(), bold = true).apply {
                    tag = THINKING
                    contentDescription = "Help is thinking"
                })
            }
            list.addView(dotsView, lp(12))
        }
        paintNote()
    }

    private fun paintNote() {
        // Adds nothing when there is no error line.
        val n = note ?: return
        list.addView(uiSettingCard(ctx, listOf(dsFactRow(ctx, R.drawable.ic_info, n, 0x99FFFFFF.toInt()))), lp(12))
    }

    private fun bubble(m: Msg): View {
        // Caps the text width so long messages wrap inside the bubble.
        val maxW = bubbleMaxPx(ctx)
        val body = TextView(ctx).apply {
            // Answers are shown as plain text.
            text = if (m.mine) m.text else assistantPlain(m.text)
            setTextColor(0xFFF2F5F9.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (m.mine) 15f else 14f)
            setLineSpacing(dpf(ctx, 2), 1f)
            // Answers are selectable; the user's own bubble isn't.
            setTextIsSelectable(!m.mine)
            maxWidth = maxW
        }
        val stamp = label(ctx, chatTime(m.at, zone), 12f, 0xFF8A94AD.toInt())

        // Own messages form a right-aligned column with the stamp below. Answers are a row of
        // badge plus a glass column weighted to fill the remaining width.
        return if (m.mine) LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            body.background = homeWell(ctx, radiusDp = 16)
            body.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(stamp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 4) })
        } else row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.TOP
            addView(badge(28), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
            val column = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = dsGlass(ctx, 18)
                setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 10))
            }
            column.addView(body)
            column.addView(stamp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 4) })
            addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
