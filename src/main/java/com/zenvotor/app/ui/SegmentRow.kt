package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * SegmentRow — a horizontal row of equal-weight pills. Tap selects and forwards to [onPick].
 *
 * [options] pairs the KEY with its DISPLAY label; selection is by key, never by display text.
 * [solid] paints the selected pill as a gradient capsule instead of the tinted well.
 */
class SegmentRow(
    ctx: Context,
    private val options: List<Pair<String, String>>,
    private var selected: String,
    private val solid: Boolean,
    private val onPick: (String) -> Unit,
) : LinearLayout(ctx) {

    private val pills = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        options.forEachIndexed { i, (key, label) ->
            pills += TextView(ctx).apply {
                // Rows with more than three options use 12sp text, and the rest use 13.5sp.
                this.text = label; setTextSize(TypedValue.COMPLEX_UNIT_SP, if (options.size > 3) 12f else 13.5f)
                typeface = MEDIUM; gravity = Gravity.CENTER; maxLines = 1
                minHeight = ctx.dp(40)
                setPadding(ctx.dp(6), ctx.dp(4), ctx.dp(6), ctx.dp(4))
                isClickable = true
                setOnClickListener {
                    // Tapping the pill that is already selected neither repaints nor fires onPick.
                    if (key == selected) return@setOnClickListener
                    // The state is updated and repainted before onPick. If the callback calls
                    // select(key) with the same key, nothing happens.
                    select(key)
                    onPick(key)
                }
                uiFitOneLine(10.5f)
            }
            // Weight 1 with WRAP_CONTENT width splits only the spare space equally, so pills with
            // longer labels stay wider.
            addView(pills.last(), LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1f,
            ).also { if (i > 0) it.leftMargin = ctx.dp(8) })
        }
        // Paints the initial selection. If selected matches no key, no pill is highlighted.
        paint()
    }

    /** External selection sync — repaints without firing [onPick]. */
    fun select(key: String) {
        // Same-key calls skip the repaint.
        if (key == selected) return
        selected = key
        paint()
    }

    private fun paint() {
        // A radius of 999dp exceeds half of any pill height, so every corner rounds into a full
        // capsule.
        val capsule = context.dpf(999)
        pills.forEachIndexed { i, pill ->
            val sel = options[i].first == selected
            pill.isSelected = sel
            pill.typeface = if (sel) Fonts.semibold else MEDIUM
            when {
                sel && solid -> {
                    // Solid gradient capsule with a tinted edge.
                    pill.setTextColor(0xFFF2F5F9.toInt())
                    pill.background = rectRipple(context, capsule, GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        DS.PICK,
                    ).apply {
                        cornerRadius = capsule
                        // The stroke is never thinner than 1 px.
                        setStroke(maxOf(1, context.dp(1)), T.alpha(0xFF9B6BFF.toInt(), 0.90))
                    })
                }
                sel -> {
                    // Selection well: a faint cyan field and edge over the plain well, cyan text.
                    pill.setTextColor(0xFF22D3EE.toInt())
                    pill.background = rectRipple(context, capsule, LayerDrawable(arrayOf<Drawable>(
                        homeWell(context, 999),
                        flat(capsule, T.alpha(0xFF22D3EE.toInt(), 0.08),
                            T.alpha(0xFF22D3EE.toInt(), 0.6)),
                    )))
                }
                else -> {
                    pill.setTextColor(0x99FFFFFF.toInt())
                    pill.background = rectRipple(context, capsule, homeWell(context, 999))
                }
            }
        }
    }
}
