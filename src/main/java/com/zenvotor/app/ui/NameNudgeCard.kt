/*
 * Shows a home card asking a signed-in player for the name they use at events, and saves that name
 * to their profile. load fetches the profile, fills the ask panel and decides whether the card
 * shows. Every edit to the field runs paintTyping, which swaps the intro for a before/after
 * preview, highlights matching suggestion chips and shows a nickname hint. save validates the
 * draft and sends its normalized form, then swaps to the done panel and hides the card 3000 ms
 * later. The fields saved, busy, current, username and chipsFor carry state between these steps,
 * and a local preference latch records dismissal alongside the server flag.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.core.knownEventName
import com.zenvotor.app.core.looksLikeNickname
import com.zenvotor.app.core.nameNudgeChipOn
import com.zenvotor.app.core.nameNudgeDraftError
import com.zenvotor.app.core.nameNudgeHomeVisible
import com.zenvotor.app.core.nameNudgeInitials
import com.zenvotor.app.core.nameNudgeNeeded
import com.zenvotor.app.core.nameNudgeSuggestions
import com.zenvotor.app.core.nameNudgeThanks
import com.zenvotor.app.core.nameNudgeUnlocksAchievement
import com.zenvotor.app.core.normalizePersonName
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

private const val CHIP_SLOTS = 3
/**
 * Preferences file and key for the local dismissal latch. getPrefs, dismissed and skip use the
 * same strings as literals.
 */
private const val NAME_NUDGE_PREFS = "zenvotor.nameNudge"
private const val NAME_NUDGE_HOME_KEY = "home.v1"

/**
 * The "add your name" home card.
 *
 * Saving writes the event name to the profile. "Not now" and the close
 * button both set a local latch and the server's dismissed flag.
 *
 * The field opens empty; the likely names are offered as chips instead.
 *
 * [aboveGlows] softens the card's edge stroke.
 */
class NameNudgeCard(private val ctx: Context, private val aboveGlows: () -> Boolean = { false }) {
    // Root card. It starts GONE and becomes visible only through load, once the profile says the
    // nudge applies.
    val view: FrameLayout

    // Looked up on every call rather than cached, so each read and write goes through a fresh
    // lookup.
    private fun getPrefs(): SharedPreferences = ctx.getSharedPreferences("zenvotor.nameNudge", Context.MODE_PRIVATE)

    private val kicker: TextView
    private val close: TextView
    private val avatar: TextView
    private val title: TextView
    private val hi: LinearLayout
    private val sub: TextView
    private val input: EditText
    private val chipRow: UiFlowRow
    private val chips: List<TextView>
    private val compare: LinearLayout
    private val nowValue: TextView
    private val soonValue: TextView
    private val hint: TextView
    private val note: TextView
    private val saveBtn: TextView
    private val skipBtn: TextView
    private val buttons: LinearLayout
    private val footer: TextView
    private val ask: LinearLayout
    private val okDot: TextView
    private val okText: TextView
    private val thanks: TextView
    private val savedSub: TextView
    private val badge: LinearLayout
    private val done: LinearLayout

    // paintTyping swaps these two field backgrounds: idle when the draft is blank, a cyan-tinted
    // stroke while typing.
    private val fieldIdle: GradientDrawable
    private val fieldTyping: GradientDrawable
    // Set as the card's foreground so its stroke draws over the contents. Only paintEdge changes
    // its colour.
    private val edge: GradientDrawable

    // Blocks a second save while one request is in flight. The callback clears it on both success
    // and error.
    private var busy = false
    // Set only after a successful save. It makes load ignore later responses, keeps the close
    // button hidden, lets pause hide the card at once, and turns repaintEdge green.
    private var saved = false
    // Posted 3000 ms after a successful save. pause cancels it, and save cancels it again before
    // re-posting.
    private val hide = Runnable { view.visibility = View.GONE }
    private var hasAvatar = false
    // Taken from the profile. The nickname check and the achievement check both use it.
    private var username: String? = null
    // The name the profile is currently known by. It feeds the avatar initials, the intro sentence
    // and the NOW row.
    private var current = ""
    // Empty until load returns, so no chip shows before the first load. Suggestion i drives chip
    // i, and only the first three can show.
    private var chipsFor: List<String> = emptyList()

    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the child spans the width at its natural
    // height.
    private fun top(topDp: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ctx.dp(topDp) }

    // The caption sits in a fixed 74dp column and the value fills the rest through weight 1,
    // ellipsized to one line.
    private fun compareRow(cap: String, value: TextView): View =
        ctx.row(0, ctx.dp(10)).also {
            it.setPadding(ctx.dp(12), ctx.dp(9), ctx.dp(12), ctx.dp(9))
            it.addView(ctx.label(cap, 10.5f, 0xFF8A94AD.toInt(), true).also { c -> c.letterSpacing = 0.12f },
                LinearLayout.LayoutParams(ctx.dp(74), -2))
            it.addView(value.free(), LinearLayout.LayoutParams(0, -2, 1f))
        }

    // Builds every view, assembles the ask and done panels, then attaches the text watcher. The
    // final paintTyping call puts the initial visibilities in a consistent state.
    init {
        kicker = ctx.label("YOUR NAME AT EVENTS", 10.5f, 0x99FFFFFF.toInt(), true).also { it.letterSpacing = 0.18f }
        close = ctx.label("✕", 13.5f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            contentDescription = "Not now"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(maxOf(1, ctx.dp(1)), 0x1AFFFFFF)
            }
            isClickable = true
            setOnClickListener { skip() }
        }
        avatar = ctx.label("", 16f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, DS.PICK).apply { shape = GradientDrawable.OVAL }
        }
        title = ctx.label("Help organizers find you 👋", 22f, 0xFFF2F5F9.toInt(), true)
        hi = ctx.row(0, ctx.dp(12))
        sub = ctx.label("", 13.5f, 0x99FFFFFF.toInt()).apply { setLineSpacing(0f, 1.2f) }
        input = ctx.uiInput("First and last name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS).also {
            // Caps the field at 40 characters, and this also applies to chip text inserted through
            // setText.
            it.filters = arrayOf(InputFilter.LengthFilter(40))
            it.minimumHeight = ctx.dp(48)
            it.setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
        }
        fieldIdle = GradientDrawable().apply { cornerRadius = ctx.dpf(14); setColor(T.alpha(-1, 0.04)); setStroke(maxOf(1, ctx.dp(1)), 0x1AFFFFFF) }
        fieldTyping = GradientDrawable().apply { cornerRadius = ctx.dpf(14); setColor(T.alpha(0xFF22D3EE.toInt(), 0.05)); setStroke(maxOf(1, ctx.dp(1)), T.alpha(0xFF22D3EE.toInt(), 0.55)) }
        // Three chips, each starting GONE. Each click passes its fixed index to pickChip.
        chips = (0 until 3).map { i ->
            ctx.label("", 12f, 0x99FFFFFF.toInt(), true).apply {
                setPadding(ctx.dp(11), ctx.dp(7), ctx.dp(11), ctx.dp(7))
                isClickable = true
                setOnClickListener { pickChip(i) }
                visibility = View.GONE
            }
        }
        chipRow = UiFlowRow(ctx, ctx.dp(6), ctx.dp(6))
        nowValue = ctx.label("", 13.5f, 0x99FFFFFF.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        soonValue = ctx.label("", 13.5f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        compare = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = ctx.dpf(14); setStroke(maxOf(1, ctx.dp(1)), 0x1AFFFFFF) }
            visibility = View.GONE
        }
        hint = ctx.label("Shown at events and in brackets. Your username stays the same.", 12f, 0xFF8A94AD.toInt())
        note = ctx.label("", 12f, 0x99FFFFFF.toInt()).apply { visibility = View.GONE }
        saveBtn = ctx.uiPrimary("Save") { save() }
        skipBtn = ctx.uiSecondary("Not now") { skip() }
        buttons = ctx.row(0, ctx.dp(8))
        footer = ctx.label("Have a great day! 🎯", 10.5f, 0x52FFFFFF).apply { gravity = Gravity.CENTER }
        ask = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        okDot = ctx.label("✓", 12f, 0xFF22C55E.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(0xFF22C55E.toInt(), 0.16)) }
        }
        okText = ctx.label("SAVED", 10.5f, 0xFF22C55E.toInt(), true).apply { letterSpacing = 0.18f }
        thanks = ctx.label("", 22f, 0xFFF2F5F9.toInt(), true)
        savedSub = ctx.label("", 13.5f, 0x99FFFFFF.toInt()).apply { setLineSpacing(0f, 1.2f) }
        badge = ctx.row(0, ctx.dp(10)).apply {
            setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
            background = GradientDrawable().apply { cornerRadius = ctx.dpf(14); setStroke(maxOf(1, ctx.dp(1)), T.alpha(0xFFFCCB4F.toInt(), 0.35)) }
            visibility = View.GONE
        }
        done = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        edge = GradientDrawable().apply {
            cornerRadius = ctx.dpf(18)
        }

        // 18 is passed as-is to homeToneCard. The card stays hidden until load decides otherwise.
        view = ctx.homeToneCard(18).apply { visibility = View.GONE; foreground = edge }

        // ── assemble ──
        hi.addView(avatar.free(), LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)))
        hi.addView(title.free(), LinearLayout.LayoutParams(0, -2, 1f))
        chips.forEach { chipRow.addView(it.free()) }
        compare.addView(compareRow("NOW", nowValue))
        compare.addView(android.view.View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
            LinearLayout.LayoutParams(-1, maxOf(1, ctx.dp(1))))
        compare.addView(compareRow("AT EVENTS", soonValue))
        buttons.addView(saveBtn.free(), LinearLayout.LayoutParams(0, -2, 1f))
        buttons.addView(skipBtn.free(), LinearLayout.LayoutParams(0, -2, 1f))
        input.background = fieldIdle
        // The end margin keeps the kicker clear of the close button, which sits overlaid in the
        // top-right corner.
        ask.addView(kicker.free(), LinearLayout.LayoutParams(-1, -2).also { it.marginEnd = ctx.dp(40) })
        ask.addView(hi.free(), top(10))
        ask.addView(sub.free(), top(8))
        ask.addView(input.free(), top(12))
        ask.addView(chipRow.free(), top(10))
        ask.addView(compare.free(), top(12))
        ask.addView(hint.free(), top(6))
        ask.addView(note.free(), top(6))
        ask.addView(buttons.free(), top(12))
        ask.addView(footer.free(), top(10))
        val row = ctx.row(0, ctx.dp(8))
        row.addView(okDot.free(), LinearLayout.LayoutParams(ctx.dp(20), ctx.dp(20)))
        row.addView(okText.free())
        badge.addView(ctx.label("NM", 12f, 0xFFFCCB4F.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { cornerRadius = ctx.dpf(10); setColor(T.alpha(0xFFFCCB4F.toInt(), 0.14)) }
        }.free(), LinearLayout.LayoutParams(ctx.dp(34), ctx.dp(34)))
        badge.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.label("Complete your profile", 13.5f, 0xFFF2F5F9.toInt(), true))
            addView(ctx.label("Achievement unlocked", 12f, 0x99FFFFFF.toInt()))
        }.free(), LinearLayout.LayoutParams(0, -2, 1f))
        done.addView(row.free())
        done.addView(thanks.free(), top(10))
        done.addView(savedSub.free(), top(8))
        done.addView(badge.free(), top(12))
        // body stacks both panels. done stays GONE until a successful save, and that save also
        // hides ask.
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14)) }
        body.addView(ask.free(), LinearLayout.LayoutParams(-1, -2))
        body.addView(done.free(), LinearLayout.LayoutParams(-1, -2))
        view.addView(body, FrameLayout.LayoutParams(-1, -2))
        // Added after body so the close button draws above it. It is anchored top-end with 12dp
        // margins.
        view.addView(close.free(), FrameLayout.LayoutParams(ctx.dp(30), ctx.dp(30), Gravity.END or Gravity.TOP).also {
            it.topMargin = ctx.dp(12); it.rightMargin = ctx.dp(12)
        })

        // Runs on every edit, including the setText done by pickChip, so chips, preview and note
        // always follow the draft.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { paintTyping() }
        })
        paintTyping()
    }

    /** Fetch the profile and show or hide the card. */
    fun load() {
        // When signed out, the card hides without any network call.
        if (!Config.signedIn(ctx)) { view.visibility = View.GONE; return }
        Api.myProfile(ctx) { r ->
            val json = (r as? Api.Res.Ok)?.json ?: return@myProfile
            // A response arriving after a successful save must not redraw the ask panel under the
            // thank-you panel.
            if (saved) return@myProfile
            val liveEventName = str(json, "liveEventName")
            val displayName = str(json, "displayName")
            username = str(json, "username")
            val localDismissed = dismissed()
            val serverDismissed = json.optBoolean("nameNudgeDismissed", false)
            // Sync a local dismissal the server never recorded.
            if (localDismissed && !serverDismissed && nameNudgeNeeded(liveEventName, displayName, username)) {
                Api.dismissNameNudge(ctx) { }
            }
            current = knownEventName(liveEventName, displayName, username)
            // A blank or missing avatar URL counts as no avatar, which later feeds the achievement
            // check.
            hasAvatar = !str(json, "avatarUrl").isNullOrBlank()
            chipsFor = nameNudgeSuggestions(displayName, liveEventName, username, str(json, "email"))
            avatar.setTextIfChanged(nameNudgeInitials(current))
            // Rebuilt on every load. The quoted current name is the bold part.
            sub.text = boldName("Organizers add players by name. ", "\"$current\"", " is hard to spot — add the name people know you by at the board.")
            nowValue.setTextIfChanged(current)
            paintEdge(0xFF9B6BFF.toInt())
            paintTyping()
            // Both the local latch and the server flag go into the visibility decision.
            view.visibility = if (nameNudgeHomeVisible(liveEventName, displayName, username, localDismissed, serverDismissed)) View.VISIBLE else View.GONE
        }
    }

    /** Stop the post-save hide timer; a saved card hides at once. */
    fun pause() {
        view.removeCallbacks(hide)
        // A card that has already saved does not wait out the timer. It disappears as soon as the
        // screen pauses.
        if (saved) view.visibility = View.GONE
    }

    /** Recolour the edge without refetching. */
    fun repaintEdge() { paintEdge(if (saved) 0xFF22C55E.toInt() else 0xFF9B6BFF.toInt()) }

    private fun paintEdge(tone: Int) {
        // Read on every paint, so repaintEdge picks up changes in the glows above without
        // refetching.
        val above = aboveGlows()
        // Softer edge while glows sit above the card.
        edge.setStroke(maxOf(1, ctx.dp(1)), T.alpha(tone, if (above) 0.30 else 0.55))
    }

    /// Plain text with one emphasized word, as a CharSequence for the UI labels.
    private fun boldName(before: String, name: String, after: String): CharSequence =
        SpannableStringBuilder().apply {
            append(before)
            // i marks where the name starts, so both spans cover exactly the name. With a
            // 5-character before and a 4-character name, the spans cover offsets 5 to 9 and after
            // stays plain.
            val i = length
            append(name)
            setSpan(StyleSpan(Typeface.BOLD), i, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(0xFFF2F5F9.toInt()), i, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(after)
        }

    private fun paintTyping() {
        val draft = input.text?.toString().orEmpty()
        // A whitespace-only draft counts as not typing, so the intro and Not now stay visible.
        val typing = draft.isNotBlank()
        val pre = if (typing) View.GONE else View.VISIBLE
        // After a save, the close button stays hidden whatever the draft.
        close.visibility = if (saved) View.GONE else pre

        sub.visibility = pre
        footer.visibility = pre
        skipBtn.visibility = pre
        hi.visibility = pre
        input.background = if (typing) fieldTyping else fieldIdle

        hint.setTextIfChanged(if (typing) "Polish letters are fine — organizers find you with or without them."
            else "Shown at events and in brackets. Your username stays the same.")

        compare.visibility = if (typing) View.VISIBLE else View.GONE
        // Previews exactly what save would send, since save applies the same normalizePersonName
        // to the draft.
        soonValue.setTextIfChanged(normalizePersonName(draft))
        var anyChip = false
        chips.forEachIndexed { i, chip ->
            val s = chipsFor.getOrNull(i)
            // Chips show only for indexes that have a suggestion.
            if (s == null) { chip.visibility = View.GONE; return@forEachIndexed }
            val on = nameNudgeChipOn(s, draft)
            chip.setTextIfChanged(s)
            chip.setTextColor(if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
            // Each call gives every visible chip a new background drawable, pill-shaped through
            // the large corner radius.
            chip.background = GradientDrawable().apply {
                cornerRadius = ctx.dpf(999)
                setColor(if (on) T.alpha(0xFF9B6BFF.toInt(), 0.14) else Color.TRANSPARENT)
                setStroke(maxOf(1, ctx.dp(1)), if (on) T.alpha(0xFF9B6BFF.toInt(), 0.6) else 0x1AFFFFFF)
            }
            chip.visibility = View.VISIBLE
            anyChip = true
        }
        // The row collapses when no suggestion exists, so it takes no vertical space.
        chipRow.visibility = if (anyChip) View.VISIBLE else View.GONE
        // A likely nickname gets a soft hint, not an error.
        showNote(if (draft.trim().length >= 2 && looksLikeNickname(draft, username)) "Looks like a nickname — first name and surname work best." else null, false)
    }

    private fun pickChip(i: Int) {
        // A chip index with no suggestion does nothing.
        val s = chipsFor.getOrNull(i) ?: return
        input.setText(s)
        // Puts the cursor at the end. The setText above has already triggered paintTyping.
        input.setSelection(input.text?.length ?: 0)
    }

    private fun dismissed(): Boolean =
        try { getPrefs().getBoolean("home.v1", false) } catch (e: Exception) { false }

    /** "Not now" / close — write the latch and the server flag. */
    private fun skip() {
        // The local write happens first, and its exceptions are swallowed, so the server call and
        // the hide still run.
        try { getPrefs().edit().putBoolean("home.v1", true).apply() } catch (e: Exception) { }
        // The result is ignored. If this call fails, a later load resends it because the local
        // latch is set.
        Api.dismissNameNudge(ctx) { }
        view.visibility = View.GONE
    }

    private fun showNote(m: String?, error: Boolean) {
        note.setTextIfChanged(m ?: "")
        // Errors show in amber and hints in muted white. A null or empty message hides the note.
        note.setTextColor(if (error) 0xFFFDE68A.toInt() else 0x99FFFFFF.toInt())
        note.visibility = if (m.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun save() {
        if (busy) return
        val draft = input.text?.toString().orEmpty()
        // A validation message stops the save before any request or busy change.
        nameNudgeDraftError(draft)?.let { m -> showNote(m, true); return }
        busy = true
        saveBtn.text = "Saving…"
        val value = normalizePersonName(draft)
        // Only liveEventName is sent, in its normalized form.
        Api.updateMyProfile(ctx, JSONObject().put("liveEventName", value)) { res ->
            busy = false
            saveBtn.text = "Save"
            when (res) {
                is Api.Res.Ok -> {
                    saved = true
                    thanks.setTextIfChanged(nameNudgeThanks(value))
                    savedSub.text = boldName("Organizers will now find you as ", value, ". See you at the board 🎯")
                    // The badge shows only when the avatar state, saved name and username together
                    // unlock the achievement.
                    badge.visibility = if (nameNudgeUnlocksAchievement(hasAvatar, value, username)) View.VISIBLE else View.GONE
                    ask.visibility = View.GONE
                    close.visibility = View.GONE
                    done.visibility = View.VISIBLE
                    paintEdge(0xFF22C55E.toInt())
                    // Cancels any pending hide first so only one timer is queued, then hides the
                    // card 3000 ms later.
                    view.removeCallbacks(hide)
                    view.postDelayed(hide, 3000)
                }
                is Api.Res.Err -> showNote(res.message.ifBlank { "Could not save — try again." }, true)
            }
        }
    }
}
