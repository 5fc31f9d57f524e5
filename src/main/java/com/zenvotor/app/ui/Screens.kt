package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.WeakHashMap

/**
 * Base screen components shared by every screen. Everything sizes through dp().
 *
 * [rebuildKeepingFocus] — the rebuild contract: a screen that re-renders its whole tree keeps
 * focus, caret and soft keyboard on the field the user was working in.
 */
private const val TYPING_FRESH_MS = 5000L

/** Weak keys, so discarded fields are not retained. */
private val lastTypedAt = WeakHashMap<EditText, Long>()

/**
 * Run [rebuild], then restore focus + caret + the soft keyboard to the EditText that was focused
 * before, if the user typed into it recently or it is in [keep].
 */
fun ViewGroup.rebuildKeepingFocus(keep: Set<EditText> = emptySet(), rebuild: () -> Unit) {
    // [keep] — fields that keep focus even without a typing marker.
    val focused = findFocus() as? EditText
    // A focused field is carried over only if it was typed into within TYPING_FRESH_MS or is
    // listed in keep. Otherwise focus stays wherever the rebuild leaves it.
    val preserved = focused?.takeIf { it.typedRecently() || it in keep }
    // The caret is read before rebuild because the rebuild may replace the text. A value of -1
    // means no caret is restored.
    val caret = preserved?.selectionStart ?: -1
    rebuild()
    val field = preserved ?: return
    // If the rebuild detached this field, nothing is restored. If the field still holds focus, the
    // caret and keyboard are left as they are.
    if (!field.isAttachedToWindow || field.hasFocus()) return
    field.requestFocus()
    // The caret is clamped to the new text. For example, a caret at 12 over 5 characters lands at
    // 5.
    if (caret >= 0) field.setSelection(minOf(caret, field.text.length))
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(field, 0)
}

/** Mark an EditText as user-edited; a recently marked field keeps focus across [rebuildKeepingFocus]. */
fun EditText.markTyped() { lastTypedAt[this] = SystemClock.uptimeMillis() }

private fun EditText.typedRecently(): Boolean {
    val at = lastTypedAt[this] ?: return false
    // uptimeMillis is monotonic, so wall-clock changes cannot age the mark. A field marked at
    // 10000 counts as fresh at 14999 and stale at 15000.
    return SystemClock.uptimeMillis() - at < TYPING_FRESH_MS
}

/** Glass card with padding. */
fun Context.card(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = this@card.dsGlass(18)
    setPadding(dp(16), dp(16), dp(16), dp(16))
}

/** ListCard — outer frame only; rows separate via [rowDivider]. */
fun Context.listCard(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = this@listCard.dsGlass(18)
}

/** Hairline divider between rows. */
fun Context.rowDivider(): View = View(this).apply {
    setBackgroundColor(T.alpha(Color.WHITE, 0.06))
    // The divider is never thinner than 1 px, even where half a dp comes out as 0.
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, dp(0.5)),
    )
}

/** Small status dot. */
fun Context.stateDot(color: Int): View = View(this).apply {
    background = flat(dpf(4), color, 0)
    layoutParams = LinearLayout.LayoutParams(dp(7), dp(7))
}

/** The bare ScrollView shell: dark page field, no scrollbars, no overscroll. */
fun Context.screenScroll(body: LinearLayout): ScrollView =
    ScrollView(this).apply {
        setBackgroundColor(0xFF05070B.toInt())
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // Padding goes on the body, not the ScrollView, so it scrolls with the content.
        body.setPadding(dp(16), dp(10), dp(16), dp(24))
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Wrapped height lets the body
        // grow past the viewport and scroll.
        addView(body, FrameLayout.LayoutParams(-1, -2))
    }

/** Muted section title. */
fun Context.sectionTitle(text: String): TextView =
    caption(text, 0x99FFFFFF.toInt(), 10.5f).apply {
        setPadding(dp(2), dp(14), 0, dp(8))
    }

/** Muted helper note. */
fun Context.note(text: String, color: Int = 0x52FFFFFF): TextView =
    label(text, 13.5f, color).apply { setPadding(dp(2), dp(10), dp(2), dp(10)) }

/** Action tile — tappable card with title + subtitle. Calls [onTap]. */
fun Context.tile(title: String, sub: String, onTap: () -> Unit): View =
    card().apply {
        addView(label(title, 16f, 0xFFF2F5F9.toInt(), true))
        addView(label(sub, 12f, 0x99FFFFFF.toInt()).apply {
            setPadding(0, dp(4), 0, 0)
        })
        setOnClickListener { onTap() }
    }
