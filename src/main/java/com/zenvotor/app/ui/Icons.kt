package com.zenvotor.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

// Oval ripple with no content; the white oval is only the ripple mask.
fun Context.roundRipple(): RippleDrawable {
    val ripple = ColorStateList.valueOf(T.alpha(Color.WHITE, 0.16))
    val mask = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
    // No content layer, so nothing shows until pressed; the white mask only bounds the ripple to
    // an oval.
    return RippleDrawable(ripple, null, mask)
}

// A light ripple over [content], bounded by a rounded-rect mask of [radiusPx].
fun Context.rectRipple(radiusPx: Float, content: Drawable?): RippleDrawable {
    val ripple = ColorStateList.valueOf(T.alpha(Color.WHITE, 0.10))
    val mask = GradientDrawable().apply { cornerRadius = radiusPx; setColor(Color.WHITE) }
    // The mask is never drawn; its rounded shape only limits where the ripple spreads.
    return RippleDrawable(ripple, content, mask)
}

// A vector icon at [sizeDp], tinted. Returned as a View so it drops into any row/button.
fun Context.icon(res: Int, color: Int = 0xFFF2F5F9.toInt(), sizeDp: Int = 22): ImageView {
    val v = ImageView(this).apply {
        setImageResource(res)
        // Tints every opaque pixel of the drawable with color.
        setColorFilter(color)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // center it so a larger tap target around it keeps the icon dead-centre.
        layoutParams = FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER)
    }
    return v
}

// A borderless, tappable icon (round ripple)
fun Context.iconTap(
    res: Int,
    color: Int = 0xFFF2F5F9.toInt(),
    targetDp: Int = 40,
    sizeDp: Int = 22,
    onTap: () -> Unit
): FrameLayout =
    FrameLayout(this).apply {
        addView(icon(res, color, sizeDp))
        background = roundRipple()
        isClickable = true
        isFocusable = true
        setOnClickListener { onTap() }
        // A 40dp touch square around a 22dp icon by default, laid out for a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(dp(targetDp), dp(targetDp))
    }

// The [ImageView] inside a frame made by [iconTap] (an [icon] is its first child), or null
// when this view is not such a frame.
fun View.iconImage(): ImageView? = (this as? FrameLayout)?.getChildAt(0) as? ImageView

// A thin horizontal hairline for separating rows.
fun Context.hairline(color: Int = T.alpha(Color.WHITE, 0.07)): View =
    View(this).apply {
        setBackgroundColor(color)
        // -1 is MATCH_PARENT; height is never below one pixel, as 0.6dp would round to zero on low
        // densities.
        layoutParams = LinearLayout.LayoutParams(-1, maxOf(1, dp(0.6)))
    }
