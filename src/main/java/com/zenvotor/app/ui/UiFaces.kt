package com.zenvotor.app.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.wdFlagEmoji
import com.zenvotor.app.net.Images

/** Hues for the initials of people and brands without a picture, picked by a stable seed. */
private val FACE_HUES = intArrayOf(
    0xFF7C3AED.toInt(), 0xFF2563EB.toInt(), 0xFF0891B2.toInt(), 0xFFC026D3.toInt(),
    0xFF4F46E5.toInt(), 0xFF0284C7.toInt(), 0xFF9333EA.toInt(), 0xFF14B8A6.toInt(),
)

/**
 * A square of [sizeDp] rounded by [radiusDp] (half the size gives a circle): the picture at [url]
 * once it loads, the initials of [name] on a seeded colour until then or without one.
 */
internal fun Context.markSquare(name: String, sizeDp: Int, radiusDp: Int, url: String?, seed: String? = null): FrameLayout {
    val hue = FACE_HUES[Math.floorMod((seed ?: name).hashCode(), FACE_HUES.size)]
    val box = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        background = flat(dpf(radiusDp), T.alpha(hue, 0.35), T.alpha(hue, 0.7), maxOf(1, dp(1)))
        clipToOutline = true
        outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, o: android.graphics.Outline) = o.setRoundRect(0, 0, v.width, v.height, dpf(radiusDp))
        }
        contentDescription = name
    }
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    box.addView(TextView(this).apply {
        text = initials; gravity = Gravity.CENTER; setTextColor(T.TEXT); typeface = Fonts.strong
        setTextSize(TypedValue.COMPLEX_UNIT_SP, maxOf(9f, sizeDp * 0.36f)); includeFontPadding = false
    }, FrameLayout.LayoutParams(-1, -1))
    if (!url.isNullOrBlank()) {
        val shot = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
        box.addView(shot, FrameLayout.LayoutParams(-1, -1))
        Images.into(shot, url, dp(sizeDp), { shot.visibility = View.GONE }, { shot.visibility = View.VISIBLE })
    }
    return box
}

/** A round face: the picture, or the initials coloured by [seed]. */
internal fun personFace(ctx: Context, name: String, sizeDp: Int, url: String?, seed: String?): View =
    ctx.markSquare(name, sizeDp, sizeDp / 2, url, seed)

/** A country's flag as a small emoji badge of [dpPx] dp, or null when [code] has no flag. */
internal fun Context.flagBadge(code: String?, dpPx: Int): View? {
    val flag = wdFlagEmoji(code).ifEmpty { return null }
    return TextView(this).apply {
        text = flag; gravity = Gravity.CENTER; includeFontPadding = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, dpPx * 0.8f)
        contentDescription = code
    }
}

/** A round face of [sizeDp] with the country flag of [badge] at its lower end. */
internal fun Context.faceWithFlag(name: String, sizeDp: Int, url: String?, badge: String?, userId: String? = null): View {
    val face = markSquare(name, sizeDp, sizeDp / 2, url, userId)
    val d = maxOf(14, sizeDp * 2 / 5)
    val flag = flagBadge(badge, d * 3 / 4) ?: return face
    return FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        addView(face, FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)))
        flag.background = flat(dpf(d / 2f), T.CARD, T.alpha(WHITE, 0.16), maxOf(1, dp(1)))
        // The badge may sit a little outside the face.
        clipChildren = false
        addView(flag, FrameLayout.LayoutParams(dp(d), dp(d), Gravity.BOTTOM or Gravity.END))
    }
}
