package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.R

/**
 * Auth shell: a left "art" panel (the hero image under a bottom fade, with the wordmark) and the
 * auth form on the right. Built once and given the page's body column; [arrange] switches between
 * the phone layout (art panel hidden, form logo shown) and the split layout (art panel shown, form
 * centred in its half).
 */
internal class AuthFrame(
    private val ctx: Context,
    body: LinearLayout,
    private val formLogo: View?,
) : LinearLayout(ctx) {
    private val art = FrameLayout(ctx)
    private val scroll = authScroll(ctx, body)

    init {
        orientation = HORIZONTAL
        setBackgroundColor(0xFF0A0C14.toInt())

        // The hero image, scaled to cover the panel, with its right edge held near the panel's
        // right edge and centred vertically.
        art.addView(object : ImageView(ctx) {
            // The matrix depends on the view size, so it is rebuilt whenever the size changes,
            // including the first layout pass.
            override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
                super.onSizeChanged(w, h, ow, oh)
                val d = drawable ?: return
                val iw = d.intrinsicWidth.toFloat(); val ih = d.intrinsicHeight.toFloat()
                // Drawables without an intrinsic size report -1, and a zero-sized view has nothing
                // to cover, so either case would break the scale maths below.
                if (iw <= 0 || ih <= 0 || w == 0 || h == 0) return
                // Cover the view, then enlarge by 6%.
                val s = maxOf(h.toFloat() / ih, w.toFloat() / iw) * 1.06f
                imageMatrix = Matrix().apply {
                    setScale(s, s)
                    // The left edge sits at w − 0.985 × scaled width, so 1.5% of the image
                    // overhangs the right edge. For example, with a scaled width of 1000 and w =
                    // 800, x = −185 and the right edge lands at 815.
                    postTranslate(w - iw * s * 0.985f, (h - ih * s) / 2f)
                }
            }
        }.apply {
            scaleType = ImageView.ScaleType.MATRIX
            setImageResource(R.drawable.home_hero)
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Bottom fade from the page colour into transparent.
        art.addView(
            View(ctx).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(T.alpha(0xFF0A0C14.toInt(), 0.85), Color.TRANSPARENT),
                )
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ctx.dp(220), Gravity.BOTTOM),
        )
        // The wordmark, bottom-left of the art panel.
        art.addView(
            zenvotorLogo(ctx, 224),
            FrameLayout.LayoutParams(ctx.dp(224), ctx.dp(46), Gravity.BOTTOM or Gravity.START).apply {
                leftMargin = ctx.dp(40); bottomMargin = ctx.dp(44)
            },
        )
        // Equal weights split the row in half; when the art panel is GONE, the scroll takes the
        // full width.
        addView(art, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(scroll, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        arrange()
    }

    /** Show the art panel when [tabletSplit] holds, else stack into the single phone column. */
    fun arrange() {
        val split = tabletSplit(ctx)
        art.visibility = if (split) View.VISIBLE else View.GONE
        formLogo?.visibility = if (split) View.GONE else View.VISIBLE
        // Without a LinearLayout child, only the visibilities change.
        val content = scroll.getChildAt(0) as? LinearLayout ?: return
        // Padding of (half screen − 480dp) / 2 on each side caps the form at 480dp, with at least
        // 48dp of padding. For example, 1280px half, density 2: (1280 − 960) / 2 = 160px.
        val pad = if (split) maxOf(ctx.dp(48), (ctx.resources.displayMetrics.widthPixels / 2 - ctx.dp(480)) / 2) else ctx.dp(22)
        content.setPadding(pad, if (split) ctx.dp(24) else 0, pad, 0)
    }
}
