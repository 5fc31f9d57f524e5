/*
 * Builds a bottom-anchored dialog for writing a caption and sends the result either to a caption
 * update or to a caller-supplied publish call. Both entry points hand captionSheet a submit lambda
 * that receives the normalised text and a done callback. done(null) closes the sheet, and
 * done(message) keeps it open with the message shown. A busy flag, shared by the save, cancel and
 * done handlers, blocks repeat submits and cancelling until done runs.
 */
package com.zenvotor.app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.view.inputmethod.InputMethodManager
import com.zenvotor.app.core.normalizeCaption
import com.zenvotor.app.core.normalizeTraceCaption
import com.zenvotor.app.net.Api

/**
 * The counter shows once 80 or fewer characters remain.
 */
private const val COUNTER_FROM = 80
/**
 * At 10 or fewer remaining, the counter turns red.
 */
private const val COUNTER_RED = 10

/** Edits a trace's caption; unchanged text closes the sheet without a
 *  request. */
fun Context.showCaptionEditor(traceId: String, current: String?, onSaved: (String) -> Unit) {
    // Captions are capped at 512 characters, and an empty caption is allowed, so it can be
    // cleared.
    captionSheet("caption", null, current, 512, "Save", "Saving…", allowEmpty = true) { caption, done ->
        if (caption == normalizeTraceCaption(current)) {
            // The comparison uses the same normalisation and cap, so edits that normalise back to
            // the current caption send nothing.
            done(null)
        } else Api.traceCaption(this, traceId, caption) { res ->
            when (res) {
                is Api.Res.Ok -> {
                    // The sheet is closed before the caller hears about the new caption.
                    done(null)
                    onSaved(caption)
                }
                is Api.Res.Err -> done(res.message)
            }
        }
    }
}

/**
 * The caller's send performs the request and reports an Api.Res. Two known failure reasons get
 * fixed wording, and any other failure shows the message that came back. The field starts empty
 * and is capped at 280 characters.
 */
@JvmName("showPublishSheetOn")
fun showPublishSheet(ctx: Context, note: String, send: (caption: String, done: (Api.Res) -> Unit) -> Unit, onPublished: () -> Unit) =
    ctx.showPublishSheet(note, send, onPublished)

fun Context.showPublishSheet(
    note: String,
    send: (caption: String, done: (Api.Res) -> Unit) -> Unit,
    onPublished: () -> Unit,
) {
    captionSheet(
        "publish to traces",
        note,
        null,
        280,
        "Publish",
        "Publishing…",
        allowEmpty = true,
    ) { caption, done ->
        send(caption) { res ->
            when (res) {
                is Api.Res.Ok -> {
                    done(null)
                    onPublished()
                }
                is Api.Res.Err -> done(
                    when (res.reason) {
                        "already_published" -> "You have already published this one."
                        "match_not_terminal" -> "This match is not finished yet."
                        else -> res.message
                    }
                )
            }
        }
    }
}

/** One sheet for every caption action: optional note under the title,
 *  editable field with a live counter near the cap, and an error line that
 *  is hidden until something needs saying. Shown as a dialog at the bottom
 *  of the screen; back or a tap outside dismisses it. */
@SuppressLint("SetTextI18n")
fun Context.captionSheet(
    heading: String,
    note: String?,
    current: String?,
    maxLen: Int,
    action: String,
    busyLabel: String,
    allowEmpty: Boolean,
    submit: (caption: String, done: (error: String?) -> Unit) -> Unit,
) {
    // Only an Activity context shows anything; any other context returns at once.
    val activity = this as? Activity ?: return
    val ctx = this
    // busy is set when a submit starts and cleared only inside done.
    var busy = false
    val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = dsGlass(20)
        setPadding(dp(16), dp(12), dp(16), dp(16))
    }
    box.addView(uiSheetTitle(ctx, heading))
    if (!note.isNullOrBlank()) box.addView(
        label(note, 13.5f, 0xFF8A94AD.toInt()).apply {
            setPadding(dp(2), 0, dp(2), dp(12))
        }
    )
    val input = uiInput(
        ctx,
        "Say something about this",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    ).apply {
        minLines = 3
        maxLines = 6
        gravity = Gravity.TOP or Gravity.START
        setPadding(dp(16), dp(14), dp(16), dp(14))
        // The length filter caps both typed and pasted text at maxLen.
        filters = arrayOf(InputFilter.LengthFilter(maxLen))
        // setText after the filter so an over-long prefill is clamped to
        // the allowed length.
        setText(current ?: "")
        // Places the cursor at the end of any prefill.
        setSelection(text?.length ?: 0)
    }
    box.addView(
        input,
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
    )
    val counter = caption(ctx, "", 0xFF8A94AD.toInt(), 10.5f).apply {
        gravity = Gravity.END
        setPadding(0, dp(6), dp(2), 0)
    }
    box.addView(counter, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // The counter appears only within COUNTER_FROM characters of the cap
    // and turns red for the last COUNTER_RED.
    fun paintCounter() {
        // With maxLen 280, 190 characters leave 90 and hide the counter. 210 characters leave 70,
        // shown in grey. 275 characters leave 5, shown in red.
        val left = maxLen - (input.text?.length ?: 0)
        if (left > COUNTER_FROM) counter.visibility = View.GONE
        else {
            counter.visibility = View.VISIBLE
            counter.text = "$left left"
            counter.setTextColor(if (left <= COUNTER_RED) 0xFFF87171.toInt() else 0xFF8A94AD.toInt())
        }
    }
    // Paints once up front so a long prefill shows its counter immediately.
    paintCounter()
    input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = paintCounter()
        override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
    })
    val error = fieldHelp(ctx, "", 0xFFF87171.toInt()).apply { visibility = View.GONE }
    box.addView(error, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // The sheet closes itself only after a successful submit; a failed one
    // keeps it open with the error shown.
    val dialog = Dialog(ctx)
    // Any exception is swallowed from each step on its own, so the dismiss still runs if hiding
    // the keyboard throws.
    fun dismissSheet() {
        // Hide the keyboard before the dialog goes away.
        runCatching {
            val imm = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(input.windowToken, 0)
        }
        runCatching { dialog.dismiss() }
    }
    // The click handler that does the work is attached just below; the lambda passed here is
    // empty.
    val saveBtn = uiPrimary(ctx, action) { }.apply {
        setOnClickListener {
            if (busy) return@setOnClickListener
            // Normalising before the empty check means that, when empties are not allowed, text
            // that normalises to nothing is rejected.
            val caption = normalizeCaption(input.text?.toString(), maxLen)
            if (caption.isEmpty() && !allowEmpty) {
                error.text = "Write a line first."; error.visibility = View.VISIBLE; return@setOnClickListener
            }
            // While busy, the button dims, shows busyLabel and hides any earlier error.
            busy = true
            dialog.setCancelable(false)
            alpha = 0.5f
            text = busyLabel
            error.visibility = View.GONE
            // done restores the button whatever the outcome; only a null error closes the sheet.
            submit(caption) { err ->
                busy = false
                dialog.setCancelable(true)
                alpha = 1f
                text = action
                if (err == null) dismissSheet()
                else { error.text = err; error.visibility = View.VISIBLE }
            }
        }
    }
    val cancelBtn = label("Cancel", 15f, 0x99FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(52)
        setPadding(dp(18), 0, dp(18), 0)
        background = rectRipple(ctx, dpf(999), null)
        isClickable = true
        // Ignored while a submit is in flight.
        setOnClickListener { if (!busy) dismissSheet() }
    }
    box.addView(
        row(ctx, 0, dp(10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, 0)
            addView(cancelBtn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(saveBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        },
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
    )
    // Outer padding around the sheet inside the dialog window.
    val bar = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(12), dp(12), dp(14))
        addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    // The window feature has to be requested before setContentView.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(bar)
    dialog.setCanceledOnTouchOutside(true)
    dialog.window?.apply {
        // A transparent window background leaves only the box's own background visible.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(sheetWidthPx(ctx), WRAP_CONTENT)
        setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // Opens the keyboard with the sheet and resizes the window so the sheet sits above it.
        setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }
    // Focus is taken before showing so the keyboard attaches to the field.
    input.requestFocus()
    // Any failure to show the dialog is swallowed.
    runCatching { dialog.show() }
}
