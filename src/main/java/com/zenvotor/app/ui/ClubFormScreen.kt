package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api

/**
 * Base for club forms: a full-screen page with a pinned Save button. Back
 * from an untouched form leaves directly; a touched one asks before it
 * discards. A failed save shows the API message in a Snackbar with Retry
 * wired to the same save.
 */
abstract class ClubFormScreen(
    ctx: Context,
    protected val nav: Nav?,
    private val heading: String,
) : Screen(ctx) {

    protected open val subtitle: String? = null

    protected val button: UiPrimaryButton = UiPrimaryButton(ctx, "Save") { trySave() }
    protected var busy = false

    /** Adds the form's fields to [body]. */
    abstract fun build(body: LinearLayout)
    abstract fun savable(): Boolean
    abstract fun dirty(): Boolean
    abstract fun save(done: (Api.Res) -> Unit)

    override val parentTitle: String = "club settings"

    /** Blocks back while saving; a touched form asks before discarding. */
    override fun interceptBack(proceed: () -> Unit): Boolean {
        // Returning true without calling proceed swallows back for as long as a save runs.
        if (busy) return true
        if (!dirty()) return false
        ctx.uiConfirmSheet(
            "Discard changes?",
            "Your edits will be lost.",
            "Discard",
            "Keep editing",
        ) { proceed() }
        // Back counts as handled here; proceed runs only if the user picks Discard.
        return true
    }

    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(
            ctx.dsPageTitle(heading, subtitle),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        build(body)
        // bottom spacer below the last field
        body.addView(View(ctx), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ctx.dp(24)))
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 makes the scroll fill the leftover space, which keeps the bar
        // pinned below it.
        root.addView(
            ctx.screenScroll(body),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        val bar = ctx.uiPinnedBar()
        bar.addView(button.free(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Runs after build so Save starts out matching the initial field values.
        refresh()
        return root
    }

    /** Keeps the Save button's ready state in step with savable(). */
    protected fun refresh() { button.setReady(savable()) }

    /** Locks the form while a save is in flight; no-op by default. */
    open fun lock(on: Boolean) {}

    /** true = fully handled here; false shows the standard Snackbar with Retry. */
    open fun failed(r: Api.Res.Err): Boolean = false

    /** Runs the save through [confirmSave] unless busy or not savable. */
    private fun trySave() {
        if (busy || !savable()) return
        confirmSave { doSave() }
    }

    /** The pre-save hook: default proceeds straight through. */
    open fun confirmSave(proceed: () -> Unit) = proceed()

    private fun doSave() {
        // Checked again because confirmSave may call proceed later, after the state has changed.
        if (busy || !savable()) return
        // Set before save starts, so repeat taps and back are blocked until the callback returns.
        busy = true
        button.setBusy(true)
        lock(true)
        // The flags are cleared before the result is handled, so both outcomes leave the form
        // editable again.
        save { r ->
            busy = false
            button.setBusy(false)
            lock(false)
            when (r) {
                is Api.Res.Ok -> {
                    // pop only while this form is still on top
                    if (nav?.isTop(this) == true) nav.pop()
                    // Shown whether or not the form was popped.
                    ctx.windowSnack("Saved.")
                }
                is Api.Res.Err -> if (!failed(r)) {
                    // Retry goes back through trySave, so the guards and confirmSave run again.
                    uiSnackbar(button, r.message, 0xFFF87171.toInt(), "Retry") { trySave() }
                }
            }
        }
    }
}
