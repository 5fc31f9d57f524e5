/*
 * Shows a fixed list of (wire value, label) options as one row of tappable text pills that scrolls
 * sideways instead of wrapping. Each pill is tied to its option by list position. A tap or a call
 * to set changes value and repaints every pill, but only a tap that changes the selection calls
 * onPick.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A select rendered as a horizontally-scrolling row of option pills — it never wraps.
 */
class Picker(
  ctx: Context,
  private val options: List<Pair<String, String>>,
  initial: String,
) : HorizontalScrollView(ctx) {
  /**
   * Filled in the same order as options, so paint can read options[i] for cell i.
   */
  private val cells = ArrayList<TextView>()
  private val strip = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
  /** The selected option's wire value. */
  var value = initial
    private set
  var onPick: (String) -> Unit = {}

  init {
    isHorizontalScrollBarEnabled = false
    isHorizontalFadingEdgeEnabled = false
    overScrollMode = OVER_SCROLL_NEVER
    options.forEachIndexed { i, (wire, text) ->
      val pill = label(ctx, text, 13.5f, 0x99FFFFFF.toInt(), false).apply {
        maxLines = 1
        gravity = Gravity.CENTER
        minHeight = dp(ctx, 40)
        setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
        isClickable = true
        setOnClickListener {
          // Tapping the pill that is already selected does nothing, so onPick only sees real
          // changes.
          if (value != wire) { value = wire; paint(); onPick(wire) }
        }
      }
      cells += pill
      strip.addView(pill, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { if (i > 0) leftMargin = dp(ctx, 8) })
    }
    addView(strip, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    // If initial matches no option's wire value, no pill is drawn as selected.
    paint()
  }

  /** Set the selection from outside and repaint; ignored when [wire] is not an option. */
  fun set(wire: String?) {
    if (wire == null || options.isEmpty()) return
    // Changes value without calling onPick, so the host is not notified of selections it makes
    // itself.
    if (options.any { it.first == wire }) { value = wire; paint() }
  }

  private fun paint() {
    cells.forEachIndexed { i, tv ->
      val selected = options[i].first == value
      tv.setTextColor(if (selected) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
      tv.typeface = if (selected) Fonts.strong else Fonts.regular
      tv.background = rectRipple(context, dpf(context, 12),
        ceChoiceFill(context, selected, 12))
    }
  }
}
