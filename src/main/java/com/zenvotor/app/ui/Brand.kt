/*
 * Builds the shared view pieces for the dark branded screens: a three-stop gradient fill, a white
 * call-to-action button, the logo sized by width, image marks, an "or" divider, a hairline and a
 * scroll container for auth forms. Each builder creates and returns a fresh view or drawable and
 * keeps no state, so callers can use them in any order. The Context extensions use that context to
 * create every child view. The dp helpers set sizes in density-independent units.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R

/**
 * Brand colours (0xAARRGGBB) and shared dimensions.
 */
object Brand {
    /**
     * Opaque ARGB literals exceed Int range and are Long, so toInt() wraps them to the negative
     * Int a colour needs.
     */
    const val PAGE = 0xFF0A0C14.toInt()
    /**
     * Translucent white at 0x0A, 0x14 and 0x24 alpha: about 4%, 8% and 14%.
     */
    const val FIELD = 0x0AFFFFFF
    const val LINE = 0x14FFFFFF
    const val LINE2 = 0x24FFFFFF

    const val A = 0xFFFF004F.toInt()
    const val B = 0xFF663BAD.toInt()
    const val C = 0xFF84E9FE.toInt()

    const val WARM = 0xFFF97000.toInt()

    const val ON_LIGHT = 0xFF0A0A0F.toInt()

    /**
     * Sizes in dp.
     */
    const val CONTROL_DP = 52
    const val RADIUS_DP = 10
}

// ── Shared brand components. Every screen builds from these.

// ── dp helpers: a size in dp as whole or fractional pixels at the display's density.
internal fun Int.dp(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
internal fun Int.dpf(): Float = this * Resources.getSystem().displayMetrics.density

// ── Brand gradient: three stops, left to right, with the given corner radius.
fun brandFill(radiusPx: Float): GradientDrawable =
    GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(0xFFFF004F.toInt(), 0xFF663BAD.toInt(), 0xFF84E9FE.toInt()),
    ).apply { cornerRadius = radiusPx }

// ── White call-to-action button with an optional leading mark.
fun Context.lightButton(text: String, mark: View?, onTap: () -> Unit): LinearLayout =
    LinearLayout(this).apply {
        // The row is horizontal and centered, so the optional mark and the label sit side by side
        // in the middle of the button.
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        background = flat(10.dpf(), Color.WHITE, Color.WHITE)   // brand white CTA
        minimumHeight = 52.dp()
        setPadding(16.dp(), 0, 16.dp(), 0)
        // The mark is added only when one is given, at 18 by 18 dp with a 10 dp gap before the
        // label. Without a mark, the label alone is centered.
        if (mark != null) addView(
            mark,
            LinearLayout.LayoutParams(18.dp(), 18.dp()).apply { rightMargin = 10.dp() },
        )
        addView(TextView(context).apply {
            this.text = text; setTextColor(0xFF0A0A0F.toInt()); textSize = 15f
            typeface = Fonts.strong; includeFontPadding = false
        })
        // The listener is on the whole row, so a tap on the mark or on the padding also triggers
        // onTap.
        setOnClickListener { onTap() }
    }

fun Context.zenvotorLogo(widthDp: Int): ImageView =
    ImageView(this).apply {
        setImageResource(R.drawable.zenvotor_logo)
        adjustViewBounds = true
        // Height follows the width in the ratio 141.22 to 677.22, so the image keeps its
        // proportions. For example, 200 dp wide gives 41.7, which toInt truncates to 41 dp.
        val heightDp = (widthDp * 141.22 / 677.22).toInt()
        layoutParams = LinearLayout.LayoutParams(widthDp.dp(), heightDp.dp()).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

// Image mark scaled to fit its bounds.
fun Context.mark(resId: Int): ImageView =
    ImageView(this).apply { setImageResource(resId); scaleType = ImageView.ScaleType.FIT_CENTER }

// ── "or" divider between email auth and one-tap providers.
fun Context.orRow(word: String = "or"): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // Both lines take width 0 and weight 1, so they split the leftover width equally and keep
        // the word centered.
        addView(orRowLine())
        addView(caption(word, 0x52FFFFFF, 10f).apply {
            setPadding(14.dp(), 0, 14.dp(), 0)
        })
        addView(orRowLine())
    }

private fun Context.orRowLine(): View = View(this).apply {
    setBackgroundColor(0x14FFFFFF); layoutParams = LinearLayout.LayoutParams(0, 1.dp(), 1f)
}

// Scrollable auth screen holding the padded form body.
fun Context.authScroll(body: LinearLayout): ScrollView =
    ScrollView(this).apply {
        setBackgroundColor(0xFF0A0C14.toInt())
        // This stretches the body to at least the screen height when the form is shorter than the
        // viewport.
        isFillViewport = true
        // This overwrites any padding the caller set on body: left and right become 22 dp, and top
        // and bottom become 0.
        body.setPadding(22.dp(), 0, 22.dp(), 0)
        // -1 and -2 mean match parent and wrap content. The body spans the width and grows
        // downward, so it can scroll.
        addView(body, FrameLayout.LayoutParams(-1, -2))
    }

// Form hairline: a faint white line across the dark surface.
fun Context.hairline(): View = View(this).apply {
    // Full width (-1) and 1 dp tall. This only applies inside a LinearLayout parent.
    setBackgroundColor(0x14FFFFFF); layoutParams = LinearLayout.LayoutParams(-1, 1.dp())
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("authScrollOf") fun authScroll(ctx: Context, body: LinearLayout) = ctx.authScroll(body)
@JvmName("lightButtonOf") fun lightButton(ctx: Context, text: String, mark: View?, onTap: () -> Unit) = ctx.lightButton(text, mark, onTap)
@JvmName("markOf") fun mark(ctx: Context, resId: Int) = ctx.mark(resId)
@JvmName("zenvotorLogoOf") fun zenvotorLogo(ctx: Context, widthDp: Int) = ctx.zenvotorLogo(widthDp)
