/*
 * Provides a single-line search input that reports trimmed queries through onQuery, either 300ms
 * after the last edit or at once on the keyboard search action. Each edit shows or hides the clear
 * button and reschedules one shared Runnable on the main Handler. When it runs, fire() reads the
 * trimmed text, applies its gates and skips any query equal to `fired`. The clear button empties
 * the text and calls fire() directly. set() writes text from code and cancels the debounce so it
 * does not report.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubSearchReady

/**
 * Search field: 300ms debounce, 44dp clear button (its 44dp slot is
 * reserved even while hidden), 52dp min height; the keyboard search
 * action fires immediately via onQuery(trimmed). A single trimmed
 * character never fires.
 */
class UiSearchField(
    ctx: Context,
    hint: String,
    private val onQuery: (String) -> Unit,
) : FrameLayout(ctx) {

    val input = EditText(ctx).apply {
        this.hint = hint
        setHintTextColor(0x52FFFFFF)
        setTextColor(0xFFF2F5F9.toInt())
        textSize = 15f
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        background = fieldGlass(ctx, T.alpha(Color.WHITE, 0.08))
        val specH = dp(ctx, 52)
        minHeight = specH
        val padL = dp(ctx, 44) // left icon slot
        val padR = dp(ctx, 44) // right clear slot (reserved even when hidden)
        setPadding(padL, dp(ctx, 12), padR, dp(ctx, 12))
        setOnFocusChangeListener { _, has ->
            background = fieldGlass(ctx, if (has) 0xFF22D3EE.toInt() else T.alpha(Color.WHITE, 0.08))
        }
    }
    /**
     * Trimmed text of the input, or "" when the text is null.
     */
    val query: String get() = input.text?.toString()?.trim().orEmpty()

    /**
     * Last query reported or set by set(), used to drop repeats; starting at "" means clearing
     * before anything was reported does not call onQuery.
     */
    private var fired = ""
    private val main = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending run.
     */
    private val debounce = Runnable { fire() }

    private val clear: View

    init {
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            icon(ctx, R.drawable.ic_search, 0x99FFFFFF.toInt(), 20),
            LayoutParams(dp(ctx, 20), dp(ctx, 20), Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = dp(ctx, 14) },
        )
        // setText("") also posts a debounce; if fire() reports "", that later run finds q == fired
        // and does nothing.
        clear = iconTap(ctx, R.drawable.ic_close, 0x99FFFFFF.toInt(), 44, 18) {
            input.setText("")
            fire()
        }.apply {
            contentDescription = "Clear search"
            visibility = View.GONE
        }
        addView(clear, LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.END or Gravity.CENTER_VERTICAL).apply {
            rightMargin = dp(ctx, 4)
        })
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Uses the untrimmed text, so "   " shows the clear button although query is "".
                clear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Cancel then repost, so only the last edit counts: typing "ab" quickly fires
                // once, 300ms after "b".
                main.removeCallbacks(debounce)
                main.postDelayed(debounce, 300)
            }
        })
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Cancel first so the pending debounce cannot run after the forced fire.
                main.removeCallbacks(debounce)
                // force skips only the clubSearchReady check; the one-character and repeat checks
                // still apply.
                fire(force = true)
                // Dismiss the keyboard once the search is submitted.
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
                // true consumes the action.
                true
            } else {
                false
            }
        }
    }

    /** Programmatic set — does not fire. */
    fun set(q: String) {
        // setText posts a debounce through the watcher, so removeCallbacks must come after it.
        fired = q
        input.setText(q)
        main.removeCallbacks(debounce)
    }

    private fun fire(force: Boolean = false) {
        val q = query
        if (!force && !clubSearchReady(q)) return
        // Applies even when forced: " a " trims to "a" and never reports.
        if (q.length == 1) return
        if (q == fired) return
        fired = q
        onQuery(q)
    }
}
