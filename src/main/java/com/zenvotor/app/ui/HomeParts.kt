/*
 * Builds the rounded cards, wells, badges and pill buttons that the home screen stacks, each as a
 * Context extension that returns a ready view or drawable. The card builders share one pattern: a
 * ViewOutlineProvider that reads the view's current size, plus clipToOutline, so children are cut
 * to the same radius the background draws. The buttons wrap a gradient in rectRipple at a matching
 * radius and tag their label with GRADIENT_LABEL_TAG. The @JvmName functions at the end forward
 * Context-first calls to the extensions.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

import com.zenvotor.app.R
import com.zenvotor.app.net.Images

// Rounded photo card: an optional bundled photo, then an optional remote photo with its own scrim.
fun Context.photoCard(
    photoRes: Int?,
    radiusDp: Int = 18,
    scrimLeft: Float = 0.92f,
    scrimBottom: Float = 0.55f,
    photoUrl: String? = null,
    photoOnce: Boolean = false,
    scrimStop: Float = 0.42f,
): FrameLayout = FrameLayout(this).apply {
    val r = dpf(radiusDp)
    outlineProvider = object : android.view.ViewOutlineProvider() {
        // The outline reads the view's width and height each time it is asked for, so the rounding
        // follows later size changes, at the same radius the background uses.
        override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, r)
    }
    // Without this, the photos would draw square corners over the rounded background.
    clipToOutline = true
    background = flat(r, 0xFF0A0E17.toInt(), 0x1AFFFFFF)
    // Bundled photo first.
    if (photoRes != null) {
        // Added first, so the remote image and its scrim, added later, draw above it.
        addView(
            PhotoFill(this@photoCard, photoRes, scrimLeft, scrimBottom, photoOnce, scrimStop),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }
    // Then the remote photo and its scrim, both hidden until the image has loaded.
    if (!photoUrl.isNullOrBlank()) {
        // Stays INVISIBLE until the load callback runs, so until then the card shows the layers
        // beneath it.
        val img = ImageView(this@photoCard).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE
        }
        addView(img, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val scrim = View(this@photoCard).apply {
            visibility = View.INVISIBLE
        }
        // The scrim gets its gradient and joins the card only when at least one scrim value is
        // positive.
        if (scrimLeft > 0f || scrimBottom > 0f) {
            // The left stop uses scrimLeft and the right stop a quarter of it, each clamped to
            // 0..1: 0.92 gives 0.92 and 0.23, and 1 gives 1 and 0.25.
            scrim.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(T.alpha(0xFF000000.toInt(), scrimLeft.coerceIn(0f, 1f).toDouble()),
                           T.alpha(0xFF000000.toInt(), (scrimLeft * 0.25f).coerceIn(0f, 1f).toDouble())),
            )
            addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Asks for an image as wide as the screen in pixels. The callback reveals both layers
        // together, and a scrim that was never added to the card stays off screen.
        Images.into(img, photoUrl, resources.displayMetrics.widthPixels) {
            img.visibility = View.VISIBLE; scrim.visibility = View.VISIBLE
        }
    }
}

// Rounded card with a dark vertical gradient and a hairline rim. Rounding via outline +
// clipToOutline. Returns a FrameLayout you add content into.
fun Context.homeGlass(radiusDp: Int = 16): FrameLayout = FrameLayout(this).apply {
    // Same outline-and-clip rounding as photoCard, with the background drawn at the same radius.
    val r = dpf(radiusDp)
    outlineProvider = object : android.view.ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, r)
    }
    clipToOutline = true
    // The fill darkens from top to bottom, and max keeps the rim stroke width at 1 or more.
    background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xFF141A28.toInt(), 0xFF0A0E17.toInt()),
    ).apply { cornerRadius = r; setStroke(max(1, dp(1)), 0x1AFFFFFF) }
}

// Pill button with a left-to-right gradient and a bold white label.
fun Context.gradientButton(text: String, onTap: () -> Unit): View =
    row(0, dp(10)).apply {
        gravity = Gravity.CENTER
        setPadding(dp(18), dp(11), dp(18), dp(11))
        // The ripple mask and the gradient share the 28 radius, so the press highlight stays
        // inside the pill.
        background = rectRipple(dpf(28), GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFFE930B8.toInt(), 0xFF7C3AED.toInt(), 0xFF22B8F0.toInt()),
        ).apply { cornerRadius = dpf(28) })
        isClickable = true
        addView(label(text, 16f, Color.WHITE, true).apply {
            // Both button builders tag their label with this value, so the label can be found from
            // the button by tag.
            tag = GRADIENT_LABEL_TAG
        })
        setOnClickListener { onTap() }
    }

/**
 * Shared tag value for the labels of gradientButton and homePlayButton.
 */
const val GRADIENT_LABEL_TAG = "gradient-button-label"

// Left-to-right colours of the play button.
val HOME_PLAY_GRADIENT = intArrayOf(0xFFF031FC.toInt(), 0xFF9225F3.toInt(), 0xFF5D24FB.toInt(), 0xFF2774FD.toInt(), 0xFF1FD6FD.toInt())

// Primary pill button: leading icon, a label fitted to one line, and a trailing arrow.
fun Context.homePlayButton(text: String, iconRes: Int = R.drawable.ic_bolt, onTap: () -> Unit): View =
    row(0, dp(14)).apply {
        gravity = Gravity.CENTER
        setPadding(dp(18), 0, dp(18), 0)
        // GradientDrawable caps a corner radius at half the shorter side, so 999 gives round ends
        // at any height.
        background = rectRipple(dpf(999), GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, HOME_PLAY_GRADIENT,
        ).apply { cornerRadius = dpf(999) })
        isClickable = true
        addView(icon(iconRes, 0xFFFDC56B.toInt(), 22))
        addView(label(text, 16f, Color.WHITE, true).apply {
            tag = GRADIENT_LABEL_TAG; uiFitOneLine(12f)
        })
        addView(icon(R.drawable.ic_arrow_right, Color.WHITE, 22))
        setOnClickListener { onTap() }
    }

// Circular medal: a tinted ring with a centred glyph.
fun Context.medal(iconRes: Int, tint: Int): FrameLayout = FrameLayout(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(T.alpha(tint, 0.12))
        setStroke(dp(1.4), T.alpha(tint, 0.55))
    }
    // These explicit params, 17 square and centred, replace the ones icon sets on the view.
    addView(icon(iconRes, tint, 17),
        FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
    // Set on the view, so a LinearLayout parent that adds it without params uses the 40 square
    // size.
    layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
}

// Section header: caption on the left, an optional trailing view on the right, and a chevron
// when the row is tappable.
fun Context.sectionRow(title: String, trailing: TextView?, onTap: (() -> Unit)? = null): View =
    row(0, dp(8)).apply {
        setPadding(dp(2), dp(18), dp(2), dp(9))
        addView(caption(title, 0x99FFFFFF.toInt(), 10.5f), LinearLayout.LayoutParams(-2, -2))
        // A zero-width spacer with weight 1 takes the free width and pushes the trailing view and
        // chevron to the right.
        addView(View(this@sectionRow), LinearLayout.LayoutParams(0, 1, 1f))
        if (trailing != null) addView(trailing)
        // The chevron and click handling exist only when onTap is given; otherwise the row takes
        // no taps.
        if (onTap != null) {
            addView(icon(R.drawable.ic_chevron_right, 0x52FFFFFF, 14))
            isClickable = true; setOnClickListener { onTap() }
        }
    }

fun Context.homeGlassTinted(radiusDp: Int, fillTop: Int, fillBottom: Int, edgeTop: Int, edgeBottom: Int): FrameLayout = FrameLayout(this).apply {
        val r = dpf(radiusDp)
        outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, r)
        }
        clipToOutline = true
        val base = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(fillTop, fillBottom)).apply {
            cornerRadius = r
        }
        // The three stops put the white sheen at the top-right corner and fade it out by the
        // middle of the diagonal, leaving the rest clear.
        val sheen = GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            intArrayOf(T.alpha(Color.WHITE, 0.045), Color.TRANSPARENT, Color.TRANSPARENT),
        ).apply { cornerRadius = r }
        background = LayerDrawable(arrayOf(base, sheen))
        // The rim is the foreground, so it draws above any children, and its width is kept at 1 or
        // more.
        foreground = EdgeGradient(r, max(1f, dpf(0.75f)), intArrayOf(edgeTop, edgeBottom))
    }

@JvmName("homeCardOf") fun homeCard(ctx: Context, radiusDp: Int = 20) = ctx.homeCard(radiusDp)
fun Context.homeCard(radiusDp: Int = 20): FrameLayout = homeGlassTinted(
    radiusDp,
    0xFF151926.toInt(),
    0xFF0B0E16.toInt(),
    T.alpha(Color.WHITE, 0.16),
    T.alpha(Color.WHITE, 0.06),
)

// Glass inset drawable with a thin rim.
@JvmName("homeWellOf") fun homeWell(ctx: Context, radiusDp: Int) = ctx.homeWell(radiusDp)
/**
 * The rim width passed to LiquidGlass is kept at 1 or more, as on the tinted card.
 */
fun Context.homeWell(radiusDp: Int): Drawable = LiquidGlass(dpf(radiusDp), max(1f, dpf(0.75f)))

// Rounded card with a solid fill.
fun Context.homeToneCard(radiusDp: Int = 16, fill: Int = GL.CARD): FrameLayout = FrameLayout(this).apply {
    val r = dpf(radiusDp)
    outlineProvider = object : android.view.ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, r)
    }
    clipToOutline = true
    background = GradientDrawable().apply { cornerRadius = r; setColor(fill) }
}

// Rounded solid well with a separator-coloured rim.
fun Context.homeToneWell(radiusDp: Int): Drawable = GradientDrawable().apply {
    // Returns a drawable, not a view, so callers can set it as a background or pass it to
    // rectRipple as content.
    cornerRadius = dpf(radiusDp); setColor(GL.CARD2); setStroke(max(1, dp(1)), GL.SEP)
}

// Small round chevron badge.
@JvmName("chevronCircleOf") fun chevronCircle(ctx: Context) = ctx.chevronCircle()
fun Context.chevronCircle(): View = FrameLayout(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(T.alpha(Color.WHITE, 0.07))
    }
    addView(icon(R.drawable.ic_chevron_right, 0xFFF2F5F9.toInt(), 14),
        FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
    // Preset LinearLayout params let callers adjust its margin by casting, as the home cards do.
    layoutParams = LinearLayout.LayoutParams(dp(26), dp(26))
}

// The home parts called with the Context first, as the home screen calls them.
@JvmName("photoCardOf") fun photoCard(ctx: Context, photoRes: Int?, radiusDp: Int = 18, scrimLeft: Float = 0.92f, scrimBottom: Float = 0.55f) =
    ctx.photoCard(photoRes, radiusDp, scrimLeft, scrimBottom)
/**
 * Context-first forwards to the extensions, each exposed under its own JVM name.
 */
@JvmName("homePlayButtonOf") fun homePlayButton(ctx: Context, text: String, iconRes: Int = R.drawable.ic_bolt, onTap: () -> Unit) = ctx.homePlayButton(text, iconRes, onTap)
@JvmName("homeToneCardOf") fun homeToneCard(ctx: Context, radiusDp: Int = 16, fill: Int = GL.CARD) = ctx.homeToneCard(radiusDp, fill)
@JvmName("homeToneWellOf") fun homeToneWell(ctx: Context, radiusDp: Int) = ctx.homeToneWell(radiusDp)
