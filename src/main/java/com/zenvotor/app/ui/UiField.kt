package com.zenvotor.app.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.zenvotor.app.core.ClubCounterTone

/**
 * A glass text field with an inline error line and an optional length counter bottom-right.
 * Focus and errors recolour the border; `hardLimit = false` lets typing run past [max]
 * instead of cutting it off, with the counter's tone as the warning.
 */
class UiField(
    ctx: Context,
    hint: String,
    inputType: Int,
    private val max: Int?,
    lines: IntRange? = null,
    private val tone: (Int) -> ClubCounterTone = { ClubCounterTone.NORMAL },
    hardLimit: Boolean = true
) : LinearLayout(ctx) {

    /** Fires when focus moves in or out of the box. */
    @set:JvmName("assignOnFocus") var onFocus: ((Boolean) -> Unit)? = null
    fun setOnFocus(f: (Boolean) -> Unit) { onFocus = f }

    /** The box's content, forwarded on every edit. */
    @set:JvmName("assignOnText") var onText: ((String) -> Unit)? = null
    fun setOnText(f: (String) -> Unit) { onText = f }

    val input = EditText(ctx)
    // Hidden until setError passes a message.
    private val errorLine = label(ctx, "", 12f, 0xFFF87171.toInt(), mono = false).apply { visibility = GONE }
    private val counter = label(ctx, "", 12f, 0x52FFFFFF, mono = false).apply {
        gravity = Gravity.END
    }
    // Set only by setError; while true, the border stays red even with focus.
    private var wrong = false

    val text: String get() = input.text?.toString().orEmpty()

    // A null message clears the error. The footer row stays visible when a counter exists, so
    // clearing never hides the count.
    fun setError(msg: String?) {
        wrong = msg != null
        errorLine.text = msg ?: ""
        errorLine.visibility = if (msg != null) VISIBLE else GONE
        // The footer row holds the error and the counter; with neither it leaves the layout.
        (errorLine.parent as? View)?.visibility =
            if (msg != null || max != null) VISIBLE else GONE
        paint()
    }

    private fun count() {
        // Without a max there is no counter view in the footer, so there is nothing to update.
        if (max == null) return
        val n = input.text?.length ?: 0
        // For example, 12 characters with max 40 reads "12/40". With hardLimit off it can pass the
        // max, as in "45/40".
        counter.text = "$n/$max"
        counter.setTextColor(
            when (tone(n)) {
                ClubCounterTone.RED -> 0xFFF87171.toInt()
                ClubCounterTone.AMBER -> 0xFFE0A800.toInt()
                ClubCounterTone.NORMAL -> 0x52FFFFFF
            }
        )
    }

    private fun paint() {
        // Error wins over focus, so a focused field with an error stays red.
        val border = when {
            wrong -> 0xFFF87171.toInt()
            input.hasFocus() -> 0xFF22D3EE.toInt()
            else -> T.alpha(WHITE, 0.08)
        }
        input.background = fieldGlass(context, border)
    }

    init {
        orientation = VERTICAL
        input.hint = hint
        input.setHintTextColor(0x52FFFFFF)
        input.setTextColor(0xFFF2F5F9.toInt())
        input.textSize = 16f
        input.inputType = inputType
        input.minHeight = dp(ctx, 52)
        input.setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        // The range's first value is the minimum line count and its last is the maximum.
        if (lines != null) {
            input.minLines = lines.first
            input.maxLines = lines.last
            input.gravity = Gravity.TOP or Gravity.START
            input.isSingleLine = false
        } else {
            input.isSingleLine = true
            input.maxLines = 1
            input.setHorizontallyScrolling(true)
        }
        // Without the filter, typing may run past max and only the counter tone warns.
        if (max != null && hardLimit) input.filters = arrayOf(InputFilter.LengthFilter(max))
        // Repaint first so the border follows focus before callers react.
        input.setOnFocusChangeListener { _, focused -> paint(); onFocus?.invoke(focused) }
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val footer = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            setPadding(dp(ctx, 2), dp(ctx, 6), dp(ctx, 2), 0)
            addView(free(errorLine), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            if (max != null) addView(free(counter), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // No counter and no error yet, so the footer takes no space until setError shows it.
        if (max == null) footer.visibility = GONE
        input.addTextChangedListener(object : TextWatcher {
            // The counter updates before onText fires, so listeners see a current count.
            override fun afterTextChanged(s: Editable?) { count(); onText?.invoke(s?.toString().orEmpty()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Initial pass: the counter shows "0/max" and the border is drawn before any edit.
        count()
        paint()
    }

    /** The error shown under the box, as a property: the form most callers write it. */
    @set:JvmName("assignError") var error: String?
        get() = if (wrong) errorLine.text.toString() else null
        set(v) = setError(v)

    /** Whether the box is locked, as a property. */
    @set:JvmName("assignLocked") var locked: Boolean
        get() = !input.isEnabled
        set(v) = setLocked(v)

    /** Disables the box and fades the whole field. */
    fun setLocked(on: Boolean) {
        input.isEnabled = !on
        alpha = if (on) 0.5f else 1f
    }

}
