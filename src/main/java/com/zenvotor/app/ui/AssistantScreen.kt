package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.ChatState
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.assistantNavLinks
import com.zenvotor.app.core.assistantNavTarget
import com.zenvotor.app.core.assistantRich
import com.zenvotor.app.core.chatSkippedLine
import com.zenvotor.app.core.chatState
import com.zenvotor.app.core.chatSuggestions
import com.zenvotor.app.core.chatTime
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The assistant chat. It loads the chat, the assistant preference, the plan and whether a match
 * is running, and `chatState` decides which screen it shows.
 */
class AssistantScreen(
    ctx: Context,
    private val nav: Nav,
    private val surface: String = "assistant_home",
    private val opponentUserId: String? = null,
    private val matchId: String? = null,
    /** A question asked once, as soon as the chat is ready for it. */
    private val ask: String? = null,
    /** Becomes the parent title: with one, "Back to the match" pops, otherwise it goes home. */
    private val backTo: String? = null
) : Screen(ctx) {
    /**
     * Set only when `backTo` is given. The quiet screen's button uses it to choose between popping
     * and going home.
     */
    override val parentTitle: String? = backTo
    private val main = Handler(Looper.getMainLooper())
    private val zone = CoreZone.system()

    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // The plan badge in the head, and the input bar. Both are built once and redrawn by `paint`.
    private val planChip = FrameLayout(ctx)
    private val inputBar: LinearLayout = row(ctx, 0, dp(ctx, 8))
    private val input: EditText = uiInput(ctx, "Ask anything…", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    private val send = FrameLayout(ctx)

    // The chat's own data. `loaded` decides between the skeleton and the rest. `messages` is the
    // whole conversation, `gen` throws away any answer that comes back from before a retry.
    private var loaded = false
    private var failed = false
    private var workspaceOn = true
    private var liveMatch = false
    private var premium = false
    private var gen = 0
    private var asked = false
    private val scroll = ScrollView(ctx)
    private val messages = mutableListOf<JSONObject>()
    private var busy = false
    // The step of the thinking dots while the assistant answers.
    private var dots = 0
    // A short note from a failed or skipped turn.
    private var note: String? = null
    // A proposed change to act on, and the card's local state while it runs or does not.
    private var ops: JSONObject? = null
    private var opsResults: JSONArray? = null
    private var opsBusy = false
    // Reply options to choose from.
    private var choice: JSONObject? = null

    override fun view(): View {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF05070B.toInt())
        }

        // ── The head — "Assistant" and a badge for your plan.
        val head = row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
            addView(dsPageTitle(ctx, "Assistant", null), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(planChip)
        }
        root.addView(head, LinearLayout.LayoutParams(-1, -2))

        // ── The conversation.
        list.setPadding(dp(ctx, 16), dp(ctx, 4), dp(ctx, 16), dp(ctx, 12))
        scroll.isFillViewport = true
        scroll.addView(list, FrameLayout.LayoutParams(-1, -2))
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // ── The input bar under the conversation.
        inputBar.gravity = Gravity.CENTER_VERTICAL
        inputBar.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 10))
        input.background = homeWell(ctx, 12)
        input.setMaxLines(4)
        // The keyboard's send key sends.
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { submit(); true } else false
        }
        inputBar.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
        // A round arrow button; it goes dim while a message is on its way.
        send.background = rectRipple(ctx, dpf(ctx, 999), primaryFill(ctx))
        send.addView(icon(ctx, R.drawable.ic_arrow_right, 0xFFF2F5F9.toInt(), 22), FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.CENTER))
        send.contentDescription = "Send"
        send.isClickable = true
        send.setOnClickListener { submit() }
        inputBar.addView(send, LinearLayout.LayoutParams(dp(ctx, 52), dp(ctx, 52)))
        root.addView(inputBar, LinearLayout.LayoutParams(-1, -2))

        load()
        return root
    }

    // ── Coming back while the assistant is off reloads, so switching it on in Settings shows.
    // The dots loop that `onHide` stopped starts again; any pending tick is cleared first so only
    // one loop runs, and `tick` stops at once when no answer is on its way.
    override fun onShow() {
        if (loaded && !workspaceOn) load()
        main.removeCallbacksAndMessages(null)
        tick()
    }
    /**
     * Stops the dots loop and the other posts on `main` while the screen is hidden.
     */
    override fun onHide() { main.removeCallbacksAndMessages(null) }

    private fun load() {
        // Each load bumps `gen`, so callbacks from an earlier load drop out in `done` before
        // touching the count. `pending` is 5 for five answers: chat, preference, plan, and
        // playing-now for "online" and "offline".
        val g = ++gen; failed = false; paint()
        var pending = 5
        var chat: JSONObject? = null
        fun done() {
            if (g != gen) return
            // Only the last of the five answers fills `messages` and paints. Until then the
            // skeleton stays.
            if (--pending > 0) return
            loaded = true
            messages.clear()
            chat?.optJSONArray("messages")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let(messages::add) }
            paint()
            // Asks the preset question, if there is one and the chat can take it.
            autoAsk()
        }
        Api.assistantChat(ctx) { chat = (it as? Api.Res.Ok)?.json; if (chat == null) failed = true; done() }
        // A failed preference call also marks the load failed. A failed plan call only leaves
        // `premium` false.
        Api.assistantPreference(ctx) { workspaceOn = (it as? Api.Res.Ok)?.json?.optBoolean("assistantEnabled", false) ?: false; if ((it as? Api.Res.Ok)?.json == null) failed = true; done() }
        Api.myPlan(ctx) { premium = (it as? Api.Res.Ok)?.json?.optBoolean("playerPremium", false) ?: false; done() }
        // Whether this player has a match running, online or offline.
        val me = Config.userId(ctx)
        var live = false
        listOf("online", "offline").forEach { f ->
            if (me.isNullOrBlank()) done()
            else Api.playerPlayingNow(ctx, me, f) { r -> if ((r as? Api.Res.Ok)?.json?.optJSONObject("match") != null) live = true; liveMatch = live; done() }
        }
    }

    /** Asks `ask` once, and only when the empty or chat screen shows. */
    private fun autoAsk() {
        // `asked` is set before sending. A retry or a reload from `onShow` never asks the preset
        // question again.
        val q = ask ?: return; if (asked) return; val st = state()
        if (st != ChatState.EMPTY && st != ChatState.CHAT) return
        asked = true; submit(q)
    }

    // Which the conversation shows now.
    private fun state() = chatState(loaded, failed, workspaceOn, liveMatch, messages.size)

    /** Sends a message. It shows at once with the thinking dots; the server's copy replaces it and
     *  the reply, a card or a choice join it. If sending fails, the message goes back to the input
     *  and a note explains. */
    private fun submit(given: String? = null) {
        // One message at a time. The keyboard, the button, suggestions and choices all come
        // through here.
        if (busy) return
        val text = (given ?: input.text?.toString() ?: "").trim(); if (text.isEmpty()) return
        // Only typed text is cleared. A suggestion, choice or preset question leaves the draft
        // alone.
        if (given == null) input.setText("")
        // A new message drops any waiting card, choice or note.
        busy = true; note = null; ops = null; opsResults = null; choice = null
        val pending = JSONObject().put("role", "user").put("body", text).put("createdAt", Instant.now().toString())
        messages.add(pending); paint(); tick()
        Api.assistantSend(ctx, text, surface, opponentUserId, matchId) { r ->
            busy = false
            val body = (r as? Api.Res.Ok)?.json
            if (body == null) {
                // The text returns to the input only if the input is empty, so a newer draft is
                // not overwritten. A suggestion that failed lands there too.
                messages.remove(pending); if (input.text.isNullOrEmpty()) input.setText(text)
                note = "Couldn't send your message. Check your connection and try again."
                paint(); return@assistantSend
            }
            // The server's copy replaces the pending message.
            body.optJSONObject("message")?.let { m -> messages[messages.indexOf(pending).coerceAtLeast(0)] = m }
            val ga = body.optJSONObject("assistantGeneration")
            when (ga?.optString("kind")) {
                "ok" -> {
                    ga.optJSONObject("message")?.let { messages.add(it) }
                    // A card is kept only with both a proposal and a "sig", since confirming sends
                    // both.
                    ops = ga.optJSONObject("ops")?.let { o -> if (o.optJSONObject("proposal") != null && o.has("sig")) o else null }
                    // A choice needs at least two options. Otherwise it is dropped.
                    choice = ga.optJSONObject("choice")?.let { c -> if ((c.optJSONArray("options")?.length() ?: 0) >= 2) c else null }
                }
                "skipped" -> {
                    // This reason also switches `workspaceOn` off, so the next paint shows the
                    // switched-off screen instead of the chat.
                    if (ga.optString("reason") == "assistant_workspace_disabled") workspaceOn = false
                    note = chatSkippedLine(ga.optString("reason"))
                }
                else -> note = chatSkippedLine(null)
            }
            paint()
        }
    }

    /** Cycles one to three dots on the thinking line every 420 ms while an answer is on its way. */
    private fun tick() {
        // The loop ends on its own once `busy` is false. `onHide` also cancels it.
        if (!busy) return
        // `dots` runs 0, 1, 2, giving one, two and three bullets.
        dots = (dots + 1) % 3
        // Looked up by tag each time, because every paint rebuilds the list and the thinking line
        // with it.
        list.findViewWithTag<TextView>(THINKING)?.text = "•".repeat(dots + 1)
        main.postDelayed({ tick() }, 420)
    }

    // ── Redraws the plan chip, the input bar and the screen `chatState` picks.
    private fun paint() {
        planChip.removeAllViews()
        // The chip stays empty until the load finishes, so a premium player never sees FREE first.
        if (loaded) planChip.addView(if (premium) ctx.premiumChip() else uiStatusChip(ctx, "FREE", ChipTone.TEXT3))
        list.removeAllViews()
        val st = state()
        // The input bar shows only on the empty and chat screens.
        inputBar.visibility = if (st == ChatState.EMPTY || st == ChatState.CHAT) View.VISIBLE else View.GONE
        // Only a visual cue. `submit` itself ignores taps while busy.
        send.alpha = if (busy) 0.4f else 1f
        when (st) {
            ChatState.LOADING -> for (w in listOf(56, 88, 56)) list.addView(ctx.uiSkeleton(w), ll(top = 12))
            ChatState.ERROR -> list.addView(
                uiErrorState(ctx, "Couldn't load the assistant", "Please check your connection and try again.") { load() }
            )
            ChatState.OFF -> centered(
                R.drawable.ic_lock, "Assistant is turned off", "You can turn the assistant on in Settings.",
                uiPrimary(ctx, "Go to Settings") { nav.push(AssistantSettingsScreen(ctx, nav)) }
            )
            ChatState.QUIET -> centered(
                R.drawable.ic_clock, null, "I stay quiet while you play so you can focus on the game.",
                uiSecondary(ctx, "Back to the match") { if (parentTitle != null) nav.pop() else nav.go("home") }
            )
            ChatState.EMPTY -> paintEmpty()
            ChatState.CHAT -> paintChat()
        }
        // Posted so the scroll runs after the new bubbles are laid out. It only scrolls on the
        // chat screen.
        scroll.post { if (st == ChatState.CHAT) scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun ll(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) }

    /** The bolt badge beside the assistant's messages. */
    private fun badge(size: Int): View =
        dsIconTile(ctx, R.drawable.ic_bolt, 0xFF9B6BFF.toInt(), size, size / 2)

    /** An icon tile beside an optional title and a block of text, with a button under it —
     *  the quiet and switched-off screens use it. */
    private fun centered(iconRes: Int, title: String?, body: String, button: View) {
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(20)
            setPadding(dp(ctx, 16), dp(ctx, 18), dp(ctx, 16), dp(ctx, 16))
        }
        box.addView(row(ctx, 0, dp(ctx, 16)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(dsIconTile(ctx, iconRes, 0x99FFFFFF.toInt(), 48, 26), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                if (title != null) addView(ctx.label(title, 15f, 0xFFF2F5F9.toInt(), true))
                addView(ctx.label(body, if (title != null) 13.5f else 14f, if (title != null) 0xFF8A94AD.toInt() else 0xFFF2F5F9.toInt()).apply {
                    if (title != null) setPadding(0, dp(ctx, 4), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2))
        box.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        list.addView(box, ll(top = 12))
    }

    // ── Empty: the hero with a badge, the headline, the intro and the suggestion list.
    private fun paintEmpty() {
        val hero = FrameLayout(ctx)
        hero.addView(HeroBackdrop(ctx, R.drawable.practice_art_co), FrameLayout.LayoutParams(-1, -1))
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 2), dp(ctx, 12), dp(ctx, 84), dp(ctx, 16)) }
        text.addView(badge(48), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        text.addView(ctx.label("Zenvotor Assistant", 22f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 16f) }, ll(top = 12))
        text.addView(ctx.label("Your darts assistant. Get answers, tips and insights.", 15f, 0xFF8A94AD.toInt()), ll(top = 6))
        hero.addView(text, FrameLayout.LayoutParams(-1, -2))
        list.addView(hero, LinearLayout.LayoutParams(-1, -2))

        val rows = chatSuggestions(premium).map { suggestionRow(it) }
        // "Try asking" over the suggestion list.
        list.addView(ctx.uiSectionHead("Try asking"))
        list.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        if (!premium) {
            // A note on what Premium adds, for free players.
            list.addView(uiSettingCard(ctx, listOf(
                dsFactRow(ctx, R.drawable.ic_crown, "Game analysis, opponent briefs and advanced statistics are part of Premium.", 0xFFFCCB4F.toInt())
            )), ll(top = 12))
        }
        paintNote()
    }

    /** A suggested question with a comment icon and a chevron. Tapping it sends it. */
    private fun suggestionRow(q: String): View =
        ctx.uiSettingRow(null, q, null, chevron = false, onClick = { submit(q) }).apply {
            minimumHeight = dp(ctx, 60)
            setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
            addView(dsIconTile(ctx, R.drawable.ic_comment, 0xFF9B6BFF.toInt(), 36, 18), 0, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
            addView(chevronCircle(ctx))
        }

    // ── Chat: the thread, a pending card or choice, the thinking line and the note.
    private fun paintChat() {
        // While a card or a choice waits, it stands in for the last assistant bubble.
        val waiting = ops != null || choice != null
        messages.forEachIndexed { i, m ->
            val ownsTheCard = waiting && !busy && i == messages.lastIndex && m.optString("role") != "user"
            // The first bubble sits 8 dp down. The rest are spaced 12 dp apart.
            if (!ownsTheCard) list.addView(bubble(m), ll(top = if (i == 0) 8 else 12))
        }
        // While a message is on its way, `submit` has already cleared any card or choice. This
        // keeps them hidden during that time.
        if (!busy) {
            ops?.let { list.addView(opsCard(it), ll(top = 12)) }
            choice?.let { list.addView(choiceRows(it), ll(top = 12)) }
        }
        if (busy) {
            // The thinking line: the badge and the dots that `tick` animates.
            list.addView(row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(badge(28), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
                addView(ctx.label("•", 19f, 0x99FFFFFF.toInt(), true).apply { tag = THINKING; contentDescription = "The assistant is thinking" })
            }, ll(top = 12))
        }
        // Under the latest assistant reply about a match, a link to that match's page.
        matchId?.let { mid ->
            if (!busy && messages.lastOrNull()?.optString("role") == "assistant") list.addView(
                uiSettingCard(ctx, listOf(
                    ctx.uiSettingRow(R.drawable.ic_bars, "Show leg by leg breakdown", null, onClick = {
                        openMatchPage(ctx, nav, mid, null, "assistant")
                    })
                )), ll(top = 12)
            )
        }
        paintNote()
    }

    private fun paintNote() {
        note?.let {
            list.addView(uiSettingCard(ctx, listOf(dsFactRow(ctx, R.drawable.ic_info, it, 0x99FFFFFF.toInt()))), ll(top = 12))
        }
    }

    /** The reply's markdown as text: the lines from `assistantRich` joined by newlines, bold runs
     *  set in bold. */
    private fun assistantRichText(md: String): CharSequence {
        val s = SpannableStringBuilder()
        assistantRich(md).forEachIndexed { i, line ->
            if (i > 0) s.append('\n')
            for ((text, bold) in line) {
                val start = s.length
                s.append(text)
                // Exclusive on both ends, so text appended after a bold run does not become bold.
                if (bold) s.setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, s.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return s
    }

    private fun bubble(m: JSONObject): View {
        val user = m.optString("role") == "user"
        // A missing or unparseable `createdAt` leaves the time line empty instead of failing.
        val at = str(m, "createdAt")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        val maxW = bubbleMaxPx(ctx)
        val text = TextView(ctx).apply {
            this.text = if (user) m.optString("body") else assistantRichText(m.optString("body")); setTextColor(0xFFF2F5F9.toInt())
            // Only the assistant's replies can be selected and copied.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (user) 15f else 14f); setLineSpacing(dpf(ctx, 2), 1f); setTextIsSelectable(!user)
            maxWidth = maxW
        }
        val meta = ctx.label(at?.let { chatTime(it, zone) } ?: "", 12f, 0xFF8A94AD.toInt())
        // Your messages sit on the right; the assistant's sit beside its badge.
        return if (user) LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            text.background = homeWell(ctx, 16); text.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            addView(text, LinearLayout.LayoutParams(-2, -2))
            addView(meta, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 4) })
        } else row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.TOP
            addView(badge(28), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = ctx.dsGlass(18)
                setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 10))
                addView(text)
                // The links in the reply, each with "Open" when it leads somewhere.
                for (nav2 in assistantNavLinks(m.optString("body"))) {
                    addView(row(ctx, 0, dp(ctx, 8)).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ctx.label(nav2.label, 13.5f, 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
                        // A link whose target `assistantNavTarget` can't read shows its label
                        // without "Open".
                        assistantNavTarget(nav2.href)?.let { (k, id2) -> addView(uiTertiary(ctx, "Open") { openNav(k, id2) }) }
                    }, ll(top = 8))
                }
                addView(meta, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 4) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** The inline card with the proposed change: what it will do, then Confirm, "Change…" and
     *  "Cancel". Once `opsResults` is set it shows how each step went. */
    private fun opsCard(card: JSONObject): View {
        val p = card.optJSONObject("proposal") ?: JSONObject()
        val lines = p.optJSONArray("lines") ?: JSONArray()
        val warnings = p.optJSONArray("warnings") ?: JSONArray()
        val results = opsResults
        val settled = results != null
        // True only if every result has "ok" true. A missing entry counts as not ok.
        val applied = results != null && (0 until results.length()).all { results.optJSONObject(it)?.optBoolean("ok") == true }
        // A missing or unparseable `expiresAt` counts as not expired, so the buttons show.
        val expired = runCatching { Instant.parse(p.optString("expiresAt")).isBefore(Instant.now()) }.getOrDefault(false)
        // The order matters here. Empty results read as CANCELLED before `applied` is checked,
        // because `all` over no results is true. Three results with one "ok" false read as PARTLY
        // APPLIED.
        val badge = when { results == null -> "READY TO APPLY"; results.length() == 0 -> "CANCELLED"; applied -> "APPLIED"; else -> "PARTLY APPLIED" }
        val card2 = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(18, T.alpha(0xFF9B6BFF.toInt(), 0.55), T.alpha(0xFF9B6BFF.toInt(), 0.25))
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            tag = "ops-card"
            addView(ctx.label(badge, 12f, 0xFF9B6BFF.toInt(), true).apply { letterSpacing = 0.08f })
            addView(ctx.label(p.optString("title"), 15f, 0xFFF2F5F9.toInt(), true), ll(top = 2))
            // The steps of the change, marked by their results once there are any.
            (0 until lines.length()).forEach { i ->
                val step = results?.optJSONObject(i)
                val mark = if (step == null) "•" else if (step.optBoolean("ok")) "✓" else "✕"
                val color = if (step == null) 0xFF8A94AD.toInt() else if (step.optBoolean("ok")) 0xFF22C55E.toInt() else 0xFFF87171.toInt()
                val fail = if (step != null && !step.optBoolean("ok")) step.optString("detail").takeIf { it.isNotBlank() } else null
                addView(row(ctx, 0, dp(ctx, 8)).apply {
                    gravity = Gravity.TOP
                    addView(ctx.label(mark, 14f, color), LinearLayout.LayoutParams(dp(ctx, 16), -2))
                    addView(ctx.label(lines.optString(i) + (if (fail != null) " — $fail" else ""), 14f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
                }, ll(top = 6))
            }
            // Once settled, the card shows no warnings and no buttons.
            if (!settled) {
                for (i in 0 until warnings.length()) addView(ctx.label("⚠ " + warnings.optString(i), 13.5f, 0xFFFCCB4F.toInt()), ll(top = 6))
                if (expired) addView(ctx.label("This card has expired — ask again.", 13.5f, 0xFF8A94AD.toInt()), ll(top = 8))
                else {
                    // Confirm on its own line, then Change… and Cancel side by side.
                    addView(uiPrimary(ctx, if (opsBusy) "Applying…" else "Confirm") { confirmOps(card) }.apply { alpha = if (opsBusy) 0.7f else 1f }, ll(top = 12))
                    addView(row(ctx, 0, dp(ctx, 8)).apply {
                        // Only prefills "Change: " and puts the cursor at the end. Nothing is sent
                        // until the player submits.
                        addView(uiSecondary(ctx, "Change…") { if (!opsBusy) { input.setText("Change: "); input.setSelection(input.text?.length ?: 0); input.requestFocus() } }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(uiTertiary(ctx, "Cancel") { cancelOps(card) }, LinearLayout.LayoutParams(0, -2, 1f))
                    }, ll(top = 8))
                }
            }
        }
        // Indented by the badge width so the card lines up with the assistant's bubbles.
        return row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.TOP
            // A 28 dp spacer matches `badge(28)`. Together with the row's 10 dp gap, the card
            // lines up with the bubble text.
            addView(View(ctx), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 1)))
            addView(card2, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** "Confirm": sends the signed proposal. The results mark the card's steps and a reply from
     *  the assistant joins the chat; a failure leaves a note. */
    private fun confirmOps(card: JSONObject) {
        if (opsBusy) return
        // A card without a proposal does nothing, and `opsBusy` is not set.
        val proposal = card.optJSONObject("proposal") ?: return
        opsBusy = true; paint()
        Api.assistantOpsConfirm(ctx, proposal, card.optString("sig")) { r ->
            opsBusy = false
            val body = (r as? Api.Res.Ok)?.json
            // The server's "message" is shown when it is not blank. `opsResults` stays null, so
            // the card stays ready to confirm again.
            if (body == null) note = (r as? Api.Res.Err)?.body?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Couldn't apply. Check your connection and try again."
            else { if (ops === card) opsResults = body.optJSONArray("results") ?: JSONArray(); body.optJSONObject("message")?.let { messages.add(it) } }
            paint()
        }
    }

    private fun cancelOps(card: JSONObject) {
        if (opsBusy) return
        // With no proposal id there is nothing to cancel, and the card stays as it is.
        val id = card.optJSONObject("proposal")?.optString("id") ?: return
        opsBusy = true; paint()
        Api.assistantOpsCancel(ctx, id) { r ->
            opsBusy = false; if (ops === card) opsResults = JSONArray()
            (r as? Api.Res.Ok)?.json?.optJSONObject("message")?.let { messages.add(it) }
            paint()
        }
    }

    /** Several ways to answer one question: each one as a row that sends it, nothing written into
     *  the input. */
    private fun choiceRows(c: JSONObject): View {
        val opts = c.optJSONArray("options") ?: JSONArray()
        val rows = (0 until opts.length()).map { i ->
            val text = opts.optString(i)
            // Tapping sends the option as it is, which also clears the choice.
            ctx.uiSettingRow(R.drawable.ic_comment, text, null, onClick = { submit(text) })
        }
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            c.optString("question").takeIf { it.isNotBlank() }?.let {
                addView(ctx.label(it, 14f, 0xFFF2F5F9.toInt(), true).apply { setPadding(0, 0, 0, dp(ctx, 8)) })
            }
            addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }
        // Indented by the badge width, like the ops card.
        return row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.TOP
            // The same 28 dp spacer as the ops card, matching the badge width.
            addView(View(ctx), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 1)))
            addView(column, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Opens an event card or a brand page. If the event can't be loaded, a snack says so. */
    private fun openNav(kind: String, id: String) {
        // Kinds other than "event" and "brand" do nothing.
        when (kind) {
            "event" -> Api.tournamentOne(ctx, id) { r ->
                val json = (r as? Api.Res.Ok)?.json
                if (json != null) openEventCard(nav, ctx, json, "assistant")
                else windowSnack(ctx, "Couldn't open it.", 0xFFF87171.toInt())
            }
            "brand" -> nav.push(BrandScreen(ctx, nav, id, "Brand"))
        }
    }

    private companion object {
        /** Marks the thinking line while the assistant answers. */
        const val THINKING = "assistant-thinking"
    }
}
