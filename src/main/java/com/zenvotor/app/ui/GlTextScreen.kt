/*
 * Edits one text value on a form screen: each edit is checked, saving is allowed only when the
 * text changed and passes the checks, and the text goes to the supplied saver.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api

/** Single text-field form screen; pops itself off the nav stack after a successful save. */
class GlTextScreen(
    ctx: Context, nav: Nav?,
    private val heading: String,
    private val initial: String,
    private val hint: String,
    inputType: Int,
    private val required: Boolean,
    private val validate: ((String) -> String?)?,
    private val saver: (text: String, (Api.Res) -> Unit) -> Unit,
) : ClubFormScreen(ctx, nav, heading) {
    override val parentTitle = "manage"
    /**
     * Holds the latest validate message, where null means the text is valid or no validator was
     * given.
     */
    private var error: String? = null
    private val field = UiField(ctx, hint, inputType, null)

    init {
        // The text is set before onText is assigned, so the initial value is not validated and
        // error starts null.
        field.input.setText(initial)
        // Each edit re-runs validate, shows the message on the field, then calls refresh.
        field.onText = {
            error = validate?.invoke(it)
            field.error = error
            refresh()
        }
    }

    override fun build(body: LinearLayout) {
        val row = free(field).apply { setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8)) }
        body.addView(
            glGroup(ctx, listOf(row)) as View,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) },
        )
        body.addView(glFoot(ctx, hint))
        field.input.requestFocus()
    }

    override fun dirty() = field.text != initial
    /**
     * For example, with required true and initial "a", clearing the field makes it dirty but
     * blank, so saving stays off.
     */
    override fun savable() = dirty() && error == null && (!required || field.text.isNotBlank())

    override fun save(done: (Api.Res) -> Unit) =
        saver(field.text) { res ->
            done(res)
            // done runs first, and the screen then pops only if it is still on top, so a screen
            // pushed meanwhile stays in place.
            if (res is Api.Res.Ok) {
                val n = nav
                if (n != null && n.isTop(this)) n.pop()
            }
        }
}
