package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenvotor.app.net.Images

/**
 * A round club badge: the club's initial on a dark disc, with the club's
 * logo drawn over it once it has loaded. Hidden until a club is shown.
 */
class ClubFace(ctx: Context, sizeDp: Int) : FrameLayout(ctx) {
    private val px = ctx.dp(sizeDp)
    private val letter = ctx.label("", 13.5f, 0x99FFFFFF.toInt(), true).apply {
        gravity = Gravity.CENTER
    }
    private val shot = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // INVISIBLE rather than GONE keeps the logo's layout slot. Only the load callback reveals
        // it.
        visibility = View.INVISIBLE
        clipToOutline = true
        // Clip the logo to a circle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                // Reads the view's current size, so the circular clip follows layout changes.
                o.setOval(0, 0, v.width, v.height)
            }
        }
    }

    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF12161F.toInt())
            setStroke(ctx.dp(1.5), T.alpha(Color.WHITE, 0.22))
        }
        // The 2dp inset keeps the logo inside the 1.5dp stroke ring.
        val inset = ctx.dp(2)
        addView(letter.free(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(
            shot,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                setMargins(inset, inset, inset, inset)
            },
        )
        // Stays hidden until show() binds a non-null name.
        visibility = View.GONE
    }

    /** Bind a club: its first letter sits until the logo — if any — paints over it. No name hides the face. */
    fun show(name: String?, url: String?) {
        if (name == null) { visibility = View.GONE; return }
        // A blank name still shows the face, but with no letter.
        letter.text = name.trim().take(1).uppercase()
        visibility = View.VISIBLE
        if (url.isNullOrBlank()) {
            // Hides any logo left from an earlier bind when the new club has no URL.
            shot.visibility = View.INVISIBLE
        } else {
            Images.into(shot, url, px) { shot.visibility = View.VISIBLE }
        }
    }
}
