/*
 * Builds a chat screen with a header, a bottom-anchored feed of message bubbles and a composer
 * dock. Subclasses supply the loading, posting, header and wording. While the screen is shown, a
 * main-thread Runnable polls the message list every 8 seconds. `fetch` decides whether the new
 * JSON array differs from what was last rendered before it swaps `messages` and calls `render`.
 * Text being sent lives in a local pending list that `render` draws after the server messages
 * until `post` gets an answer. `view()` must run first, because it creates the composer bar that
 * `lockDock` and the keyboard handling rely on.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.clubChatCounterVisible
import com.zenvotor.app.core.clubChatDay
import com.zenvotor.app.core.clubChatSameSeries
import com.zenvotor.app.core.clubClock
import com.zenvotor.app.core.clubMessageText
import com.zenvotor.app.core.clubTalksDayBreaks
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses implement loadMessages, postMessage and buildHead and may override the open hooks.
 * All callbacks are assumed to arrive on the main thread, since they touch views directly.
 */
abstract class ClubChatScreen(ctx: Context, protected val nav: Nav) : Screen(ctx) {

    override val hidesBottomBar = true

    /**
     * One outgoing message that the server has not yet confirmed. `failed` flips to true when
     * posting errors and back to false on retry, and that switches its bubble between sending and
     * retry states.
     */
    private class Pending(val key: Long, val text: String, var failed: Boolean)

    protected abstract val fieldHint: String
    protected abstract val emptyTitle: String
    protected abstract val emptyBody: String
    /**
     * The composer's hard length limit. It also sets the denominator of the character counter.
     */
    protected open val maxLen: Int = 150
    /**
     * This is the ceiling that "Show earlier" raises `limit` to. A null value removes the button
     * entirely.
     */
    protected open val earlierLimit: Int? = 200
    /**
     * When access is denied, a non-null line replaces the composer. A null line hides the whole
     * dock instead.
     */
    protected open val composerLockedLine: String? = null
    /**
     * A null value makes 403/404 on the first load behave like any other load failure, showing the
     * retry error state rather than the lock state.
     */
    protected open val noAccessBody: String? = null
    /**
     * A message only renders as a card when this returns true and cardFor returns a non-null view.
     * Otherwise it falls back to a normal bubble.
     */
    protected open fun isCard(m: JSONObject): Boolean = false
    protected open fun onLoaded(json: JSONObject) {}
    protected open fun onNoAccess() {}
    protected open fun longPressFor(m: JSONObject): (() -> Unit)? = null
    protected open fun cardFor(m: JSONObject): View? = null

    protected abstract fun loadMessages(limit: Int, then: (Api.Res) -> Unit)
    protected abstract fun postMessage(text: String, then: (Api.Res) -> Unit)

    protected abstract fun buildHead(head: LinearLayout)

    /**
     * Replaced wholesale by each changed poll result, and appended to in place when a send
     * succeeds.
     */
    private var messages = JSONArray()
    private val pending = ArrayList<Pending>()
    /**
     * Pre-incremented in sendNow, so the first pending key is 1.
     */
    private var seq = 0L
    /**
     * Number of messages requested per fetch. It starts at 50 and only grows, to earlierLimit.
     */
    private var limit = 50
    private var loaded = false
    private var failedLoad = false
    private var noAccess = false
    private var shown = false
    /**
     * Serialized form of the last rendered array. An identical poll result skips the re-render and
     * scroll logic.
     */
    private var lastJson: String? = null
    /**
     * Id of the newest known message. A change here is what marks an arrival as new for the pill.
     */
    private var lastId: String? = null

    /**
     * Returns the live array, so a later fetch swaps in a different object rather than mutating
     * this one.
     */
    protected val feedMessages: JSONArray get() = messages
    protected open fun nameOf(m: JSONObject): String = str(m, "author") ?: "player"
    protected open fun isMine(m: JSONObject): Boolean {
        val id = str(m, "userId")
        return id != null && id == Config.userId(ctx)
    }
    protected open fun seriesKey(m: JSONObject): String? = str(m, "userId")
    protected open fun counterVisible(n: Int) = clubChatCounterVisible(n)
    protected open fun cleanText(raw: String?) = clubMessageText(raw)
    protected fun repaint() = render()
    protected fun reloadNow() { fetch(false) }
    protected fun refreshHint() { field.hint = fieldHint }

    /**
     * A lock from a denied load wins over a request to show the composer.
     */
    protected fun setComposerVisible(on: Boolean) {
        dock?.visibility = if (on && !noAccess) View.VISIBLE else View.GONE
    }

    /**
     * Posting defers focus until the field is attached and laid out. The second check covers a
     * lock that lands between the post and its run.
     */
    protected fun focusComposer() {
        if (noAccess) return
        field.post {
            if (noAccess) return@post
            field.requestFocus()
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private val feed = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
        setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 12))
    }
    private val scroll = ScrollView(ctx).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(feed, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * Appears only when another user's message arrives while the reader is scrolled up. Tapping it
     * or reaching the bottom hides it.
     */
    private val newPill = TextView(ctx).apply {
        text = "New messages ↓"
        setTextColor(0xFF22D3EE.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
        setPadding(dp(ctx, 16), dp(ctx, 9), dp(ctx, 16), dp(ctx, 9))
        background = rectRipple(ctx, dpf(ctx, 999),
            LiquidGlass(dpf(ctx, 999), maxOf(1f, dpf(ctx, 0.75f)), 0xFF141A28.toInt()))
        visibility = View.GONE
        isClickable = true
        setOnClickListener { toBottom(); visibility = View.GONE }
    }

    private val field = EditText(ctx).apply {
        setHintTextColor(0x52FFFFFF)
        setTextColor(0xFFF2F5F9.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 1; maxLines = 4
        isVerticalScrollBarEnabled = true
        minHeight = dp(ctx, 44)
        setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
        background = LiquidGlass(dpf(ctx, 22), maxOf(1f, dpf(ctx, 0.75f)))
    }
    private val counter = ctx.label("", 12f, 0xFFE0A800.toInt()).apply {
        gravity = Gravity.END; visibility = View.GONE
    }
    private lateinit var bar: LinearLayout
    private val lockLine = ctx.label("", 13.5f, 0xFF8A94AD.toInt()).apply {
        gravity = Gravity.CENTER
    }
    private val sendIcon = icon(ctx, R.drawable.ic_arrow_up, 0x52FFFFFF, 22)
    private val send = FrameLayout(ctx).apply {
        addView(sendIcon, FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.CENTER))
        contentDescription = "Send"
        isClickable = true
        setOnClickListener { sendNow() }
    }
    private var dock: View? = null

    override fun view(): View {
        // Set here rather than in the field initializer because this base class's initializers run
        // before a subclass's overrides of maxLen and fieldHint are initialized.
        field.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        field.hint = fieldHint
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF05070B.toInt())
        }

        val head = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 56)
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }
        buildHead(head)
        root.addView(head, LinearLayout.LayoutParams(-1, -2))
        root.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
            LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))

        root.addView(FrameLayout(ctx).apply {
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
            addView(newPill, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = dp(ctx, 10)
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))

        bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 12))
        }
        // The right margin of 52dp equals the 44dp send button plus the 8dp row gap, so the
        // counter's end lines up with the text field's end.
        bar.addView(free(counter), LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = dp(ctx, 4); rightMargin = dp(ctx, 52)
        })
        bar.addView(row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.BOTTOM
            addView(field, LinearLayout.LayoutParams(0, -2, 1f))
            addView(send, LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
        }, LinearLayout.LayoutParams(-1, -2))

        dock = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }.also { d ->
            d.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
                LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
            d.addView(bar, LinearLayout.LayoutParams(-1, -2))
            lockLine.setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 16))
            lockLine.visibility = View.GONE
            d.addView(free(lockLine), LinearLayout.LayoutParams(-1, -2))
            root.addView(d, LinearLayout.LayoutParams(-1, -2))
        }
        // Covers a lock decided by fetch before this view was built.
        if (noAccess) lockDock()

        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = paintSend()
        })

        // Keep the newest message in view when the keyboard shrinks the list
        scroll.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            val h = b - t; val oh = ob - ot
            // The shrink is added to the slack because scrollY stays put while the viewport gets
            // shorter. Example: a height change from 800 to 500 tests with 300px plus 48dp of
            // slack, so a reader who was at the bottom before the keyboard opened still counts as
            // at the bottom.
            if (h < oh && atBottom(oh - h + dp(ctx, 48))) toBottom()
        }
        scroll.viewTreeObserver.addOnScrollChangedListener {
            if (atBottom()) newPill.visibility = View.GONE
        }

        paintSend()
        render()
        Perf.tagScreen(root, javaClass.simpleName)
        return root
    }

    private val main = Handler(Looper.getMainLooper())
    private val CHAT_POLL_MS: Long get() = 8000L
    /**
     * Each run reschedules itself, so exactly one chain exists per onShow. When skipTick returns
     * true this run ends without fetching or posting itself again here.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!shown) return
            if (AppVisible.skipTick(main, this, CHAT_POLL_MS)) return
            fetch(false)
            main.postDelayed(this, CHAT_POLL_MS)
        }
    }

    /**
     * The pending poll is removed before posting so repeated onShow calls never run two chains.
     * fetch(true) scrolls to the bottom on any change it brings.
     */
    override fun onShow() {
        if (noAccess) return
        shown = true; fetch(true)
        main.removeCallbacks(poll); main.postDelayed(poll, CHAT_POLL_MS)
    }

    override fun onHide() { shown = false; main.removeCallbacks(poll) }

    /**
     * Runs after every edit. Send is enabled only when cleanText yields non-null. The counter
     * length counts raw characters, including whitespace that cleanText may drop.
     */
    private fun paintSend() {
        val len = field.text?.length ?: 0
        val has = cleanText(field.text?.toString()) != null
        send.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (has) 0xFF22D3EE.toInt() else T.alpha(Color.WHITE, 0.08))
        }
        sendIcon.setColorFilter(if (has) 0xFF05070B.toInt() else 0x52FFFFFF)
        send.isEnabled = has
        counter.text = "$len/$maxLen"
        counter.visibility = if (counterVisible(len)) View.VISIBLE else View.GONE
    }

    /**
     * Example: content height 2000, viewport 800, scrollY 1160, so 1960 ≥ 2000 − 48dp and it
     * counts as at the bottom. With no content child it is always true.
     */
    private fun atBottom(slack: Int = dp(ctx, 48)): Boolean {
        val child = scroll.getChildAt(0) ?: return true
        return scroll.scrollY + scroll.height >= child.height - slack
    }

    private fun toBottom() {
        // Posted so the scroll runs after the feed's new children are measured. Otherwise the
        // height would be the old one.
        scroll.post { scroll.scrollTo(0, scroll.getChildAt(0)?.height ?: 0) }
    }

    /**
     * On success the first load calls onLoaded once, and an unchanged array is ignored after that.
     * Errors after any successful load are dropped and the old feed stays. A 403 or 404 before the
     * first success locks the screen when noAccessBody is set.
     */
    private fun fetch(scrollIfNew: Boolean) {
        loadMessages(limit) { res ->
            when (res) {
                is Api.Res.Ok -> {
                    val json = res.json
                    val arr = json?.optJSONArray("messages") ?: JSONArray()
                    // The server array is read as oldest first, so the last element is the newest.
                    val newest = if (arr.length() != 0) arr.optJSONObject(arr.length() - 1) else null
                    val newestId = newest?.let { str(it, "id") }
                    val firstLoad = !loaded
                    loaded = true; failedLoad = false
                    if (firstLoad && json != null) onLoaded(json)
                    val sig = arr.toString()
                    if (!firstLoad && sig == lastJson) return@loadMessages
                    lastJson = sig
                    // Measured before render, since render changes the content height.
                    val wasAtBottom = atBottom()
                    // Only a changed newest id from someone else triggers the pill. Unchanged ids,
                    // an empty array and the user's own messages never do.
                    val newFromOther = !firstLoad && newestId != lastId && newest != null && !isMine(newest)
                    messages = arr
                    lastId = newestId
                    Perf.rebuild(ctx, "ClubChat", if (firstLoad) "load" else "poll")
                    render()
                    if (firstLoad || scrollIfNew || wasAtBottom) toBottom()
                    else if (newFromOther) newPill.visibility = View.VISIBLE
                }
                is Api.Res.Err -> {
                    if (!loaded) {
                        if ((res.code == 404 || res.code == 403) && noAccessBody != null) {
                            // Clearing `shown` and removing the poll stops the loop. onShow also
                            // refuses to restart it while noAccess holds.
                            noAccess = true; shown = false
                            main.removeCallbacks(poll)
                            lockDock()
                            onNoAccess()
                        } else failedLoad = true
                        render()
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole feed. The states take precedence in this order: lock, error with nothing
     * to show, skeleton before the first load, then empty. Only after those do real messages and
     * pending bubbles render.
     */
    private fun render() {
        feed.removeAllViews()
        when {
            noAccess -> { feed.gravity = Gravity.CENTER; feed.addView(noAccessState(noAccessBody ?: ""), LinearLayout.LayoutParams(-1, -2)); return }
            failedLoad && messages.length() == 0 -> { feed.addView(ctx.uiErrorState { failedLoad = false; fetch(true) }, LinearLayout.LayoutParams(-1, -2)); return }
            !loaded -> { feed.gravity = Gravity.BOTTOM; skeleton(); return }
            messages.length() == 0 && pending.isEmpty() -> {
                val empty = uiEmptyState(ctx, R.drawable.ic_comment, emptyTitle, emptyBody)
                feed.gravity = Gravity.CENTER
                feed.addView(empty, LinearLayout.LayoutParams(-1, -2)); return
            }
        }
        feed.gravity = Gravity.BOTTOM

        earlierLimit?.let { cap ->
            if (messages.length() >= limit && limit < cap) {
                feed.addView(uiTertiary(ctx, "Show earlier") { limit = cap; fetch(false) }, LinearLayout.LayoutParams(-1, -2))
            }
        }

        val now = System.currentTimeMillis()
        val msgs = (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
        val stamps = msgs.map { parseIso(str(it, "at")) }
        // One entry per message, holding either a separator label or null. prevDay tracks the most
        // recent label emitted.
        val breaks = clubTalksDayBreaks(stamps, now)
        var prevDay: String? = null
        msgs.forEachIndexed { i, m ->
            val stamp = parseIso(str(m, "at"))
            breaks[i]?.let { lbl ->
                prevDay = lbl
                feed.addView(daySeparator(lbl), LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp(ctx, 12); bottomMargin = dp(ctx, 4)
                })
            }
            // A card is added full width with no grouping. Its neighbours treat it as absent, so
            // the bubble after a card starts a new series.
            val card = if (isCard(m)) cardFor(m) else null
            if (card != null) {
                feed.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp(ctx, 12); bottomMargin = dp(ctx, 2)
                })
                return@forEachIndexed
            }
            val prev = msgs.getOrNull(i - 1)?.takeIf { !isCard(it) }
            val next = msgs.getOrNull(i + 1)?.takeIf { !isCard(it) }
            // Grouping with the previous bubble requires its clubChatDay label to equal the
            // current separator label and clubChatSameSeries to hold for both keys and stamps.
            val sameAsPrev = prev != null &&
                str(prev, "at")?.let { parseIso(it) }?.let { clubChatDay(it, now) } == prevDay &&
                clubChatSameSeries(seriesKey(prev), parseIso(str(prev, "at")), seriesKey(m), stamp)
            // True when the next bubble breaks the series or falls on another day label. In that
            // case the avatar is drawn on this bubble, so faces sit at the end of each run.
            val last = next == null ||
                !clubChatSameSeries(seriesKey(m), stamp, seriesKey(next), parseIso(str(next, "at"))) ||
                str(next, "at")?.let { parseIso(it) }?.let { clubChatDay(it, now) } != prevDay
            // Own messages always render without name, face or retry.
            val v = if (isMine(m)) ownBubble(str(m, "text") ?: "", stamp?.let { clubClock(it) } ?: "", false, false, null)
                    else otherBubble(m, !sameAsPrev, last, stamp?.let { clubClock(it) } ?: "")
            longPressFor(m)?.let { activate ->
                v.isLongClickable = true
                v.setOnLongClickListener { activate(); true }
            }
            feed.addView(v, LinearLayout.LayoutParams(-1, -2).apply {
                // A gap of 4dp within a series and 10dp where a new one starts.
                topMargin = dp(ctx, if (sameAsPrev) 4 else 10)
            })
        }
        // Unconfirmed sends always render after every server message, in the order they were sent.
        // They show no time, and each is either dimmed with a clock or marked failed with a retry
        // row.
        pending.forEach { p ->
            val v = ownBubble(p.text, "", !p.failed, p.failed) { resend(p) }
            feed.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
        }
        uiRelaxBaselines(feed)
    }

    private fun skeleton() {
        // Placeholder widths are fractions of the content width, so the skeleton scales with the
        // screen.
        val w = contentWidthPx(ctx)
        // (mine, width fraction, height in dp) for each placeholder row
        listOf(Triple(false, 0.62, 56), Triple(true, 0.44, 40), Triple(false, 0.52, 48))
            .forEach { (mine, frac, h) ->
                feed.addView(row(ctx, 0, dp(ctx, 8)).apply {
                    gravity = if (mine) Gravity.END or Gravity.BOTTOM else Gravity.BOTTOM
                    if (!mine) addView(View(ctx).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(Color.WHITE, 0.06)) }
                    }, LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
                    addView(View(ctx).apply { background = homeWell(ctx, 16) },
                        LinearLayout.LayoutParams((w * frac).toInt(), dp(ctx, h)))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            }
    }

    private fun noAccessState(body: String): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(ctx, 24), dp(ctx, 28), dp(ctx, 24), dp(ctx, 20))
        addView(dsIconTile(ctx, R.drawable.ic_lock, 0x99FFFFFF.toInt(), 72, 36),
            LinearLayout.LayoutParams(dp(ctx, 72), dp(ctx, 72)))
        addView(ctx.label("This isn't open to you", 19f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(ctx, 14), 0, 0)
        })
        addView(ctx.label(body, 14f, 0xFF8A94AD.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(ctx, 6), 0, 0)
        })
    }

    /**
     * Called before view() only through the noAccess check in view(). It touches `bar`, which
     * view() initializes.
     */
    private fun lockDock() {
        val line = composerLockedLine
        if (line == null) { dock?.visibility = View.GONE; return }
        bar.visibility = View.GONE
        lockLine.text = line
        lockLine.visibility = View.VISIBLE
        dock?.visibility = View.VISIBLE
    }

    /**
     * Anchored to the scroll view, so the snackbar sits over the feed.
     */
    protected fun snack(text: String, color: Int = 0xFFF2F5F9.toInt(), action: String? = null,
                        onAction: (() -> Unit)? = null) {
        uiSnackbar(scroll, text, color, action, onAction)
    }

    private fun daySeparator(text: String): View {
        fun line() = View(ctx).apply { setBackgroundColor(0x12FFFFFF) }
        return row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(line(), LinearLayout.LayoutParams(0, maxOf(1, dp(ctx, 0.5)), 1f))
            addView(ctx.label(text, 12f, 0x52FFFFFF).apply {
                setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
                background = homeWell(ctx, 999)
            })
            addView(line(), LinearLayout.LayoutParams(0, maxOf(1, dp(ctx, 0.5)), 1f))
        }
    }

    /**
     * Recomputed on every access rather than cached.
     */
    private val bubbleMax: Int get() = bubbleMaxPx(ctx)

    private fun bubble(text: String, time: String, mine: Boolean, sending: Boolean): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 6))
            background = if (mine) flat(dpf(ctx, 16), T.alpha(0xFF22D3EE.toInt(), 0.1), T.alpha(0xFF22D3EE.toInt(), 0.25))
                         else homeWell(ctx, 16)
            if (sending) alpha = 0.6f

            addView(ctx.label(text, 15f, 0xFFF2F5F9.toInt()).apply {
                // Subtracting 24dp accounts for the bubble's 12dp left and right padding, so the
                // text never exceeds the bubble cap.
                maxWidth = bubbleMax - dp(ctx, 24)
                setLineSpacing(0f, 1.10f)
                setIncludeFontPadding(true)
            }, LinearLayout.LayoutParams(-2, -2))
            // A sending bubble shows a clock icon in place of its time. An empty time shows
            // nothing.
            if (sending) addView(icon(ctx, R.drawable.ic_clock, 0x52FFFFFF, 12),
                LinearLayout.LayoutParams(dp(ctx, 12), dp(ctx, 12)).apply { gravity = Gravity.END; topMargin = dp(ctx, 2) })
            else if (time.isNotEmpty()) addView(ctx.label(time, 10.5f, 0x52FFFFFF),
                LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END; topMargin = dp(ctx, 2) })
        }

    /**
     * When failed, both the retry row and the whole column call `retry`, so a tap anywhere on a
     * failed bubble resends.
     */
    private fun ownBubble(text: String, time: String, sending: Boolean, failed: Boolean,
                          retry: (() -> Unit)?): View {
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(bubble(text, time, true, sending), LinearLayout.LayoutParams(-2, -2))
            if (failed) {
                addView(row(ctx, 0, dp(ctx, 6)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(ctx, 4), 0, 0)
                    isClickable = true
                    contentDescription = "Not sent. Tap to retry."
                    setOnClickListener { retry?.invoke() }
                    addView(TextView(ctx).apply {
                        setText("!")
                        setTextColor(0xFF05070B.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                        typeface = Fonts.strong
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFF87171.toInt()) }
                    }, LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
                    addView(ctx.label("Not sent. Tap to retry.", 12f, 0xFFF87171.toInt()))
                }, LinearLayout.LayoutParams(-2, -2))
                isClickable = true; setOnClickListener { retry?.invoke() }
            }
        }
    }

    /**
     * The 28dp face slot is always added, even when empty, so consecutive bubbles in a series stay
     * aligned. The avatar uses the raw author while the label uses nameOf.
     */
    private fun otherBubble(m: JSONObject, showName: Boolean, showFace: Boolean, time: String): View {
        val author = str(m, "author") ?: "player"
        val name = nameOf(m)
        return row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.BOTTOM
            addView(FrameLayout(ctx).apply {
                if (showFace) addView(clubFace(ctx, author, str(m, "avatarUrl"), 28))
            }, LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                if (showName) addView(ctx.label(name, 12f, 0x99FFFFFF.toInt()).apply {
                    setPadding(dp(ctx, 4), 0, 0, dp(ctx, 3))
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
                addView(bubble(str(m, "text") ?: "", time, false, false), LinearLayout.LayoutParams(-2, -2))
            }, LinearLayout.LayoutParams(-2, -2))
        }
    }

    private fun sendNow() {
        // Stored text is the cleaned version, not what the field showed.
        val text = cleanText(field.text?.toString()) ?: return
        val p = Pending(++seq, text, false)
        pending.add(p)
        // Clearing the field fires afterTextChanged, which disables send again through paintSend.
        field.setText(""); render(); toBottom()
        post(p)
    }

    /**
     * Clearing `failed` first makes the bubble redraw as sending while the retry is in flight.
     */
    private fun resend(p: Pending) { p.failed = false; render(); post(p) }

    private fun post(p: Pending) {
        postMessage(p.text) { res ->
            when (res) {
                is Api.Res.Ok -> {
                    // A confirmed message leaves the pending list. The server's echo is appended
                    // only when it carries an id that the feed does not already hold.
                    pending.remove(p)
                    res.json?.takeIf { str(it, "id") != null }?.let {
                        val id = str(it, "id")
                        if ((0 until messages.length()).none { i -> messages.optJSONObject(i)?.let { o -> str(o, "id") } == id }) {
                            messages.put(it); lastId = id
                        }
                    }
                    // Updating the signature and lastId means the next poll returning the same
                    // array neither re-renders nor raises the pill.
                    lastJson = messages.toString()
                    Perf.rebuild(ctx, "ClubChat", "sent")
                    render(); toBottom()
                }
                is Api.Res.Err -> { p.failed = true; render() }
            }
        }
    }
}
