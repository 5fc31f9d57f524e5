package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * A grouped-list picker page: one row per option (key, title), the current key checked, an
 * optional [footer] under the group. A tap on another option hands its key to [onPick] and
 * goes back; a tap on the current one only goes back.
 */
class GlChoiceScreen(
    ctx: Context,
    private val nav: Nav?,
    private val heading: String,
    private val options: List<Pair<String, String>>,
    private val current: String,
    private val footer: String? = null,
    private val onPick: (String) -> Unit,
) : Screen(ctx) {

    override val parentTitle = "settings"

    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ctx.glTitle(heading))
        body.addView(ctx.glGroup(options.map { (key, title) ->
            ctx.glChoiceRow(title, key == current) {
                if (nav?.isTop(this) != false) nav?.pop()
                if (key != current) onPick(key)
            }
        }, 16), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        footer?.let { body.addView(ctx.glFoot(it)) }
        return ctx.screenScroll(body)
    }
}
