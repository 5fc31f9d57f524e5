package com.zenvotor.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import kotlin.math.max

/** Fire a performHapticFeedback matching [kind]; MEDIUM falls back to a keyboard tap below API 30. */
fun View.uiHaptic(kind: Haptic) {
    // Haptic.MEDIUM maps to CONFIRM only from API 30, because that constant does not exist
    // earlier; older devices get KEYBOARD_TAP, the same as SELECT.
    val c = when (kind) {
        Haptic.LIGHT ->
            HapticFeedbackConstants.CLOCK_TICK
        Haptic.MEDIUM ->
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.KEYBOARD_TAP
        Haptic.SELECT ->
            HapticFeedbackConstants.KEYBOARD_TAP
        Haptic.HEAVY ->
            HapticFeedbackConstants.LONG_PRESS
    }
    // The Boolean result is ignored, so a device or setting that refuses the feedback causes no
    // error.
    performHapticFeedback(c)
}

/* =====================================================================
 * Grouped lists: titles, section heads, grouped cards and their rows.
 * ===================================================================== */

private fun Context.glText(
    s: String, sp: Float, color: Int, bold: Boolean = false,
): TextView = label(this, s, sp, color, bold).also {
    // Replaces the size that label applied with the uiCappedSp value, so every grouped-list text
    // is sized through that one function.
    it.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(this, sp))
}

/** Screen title: 34sp bold with slight negative tracking (-0.02). */
fun Context.glTitle(text: String): View = glText(text, 34f, 0xFFF2F5F9.toInt(), true).apply {
    letterSpacing = -0.02f
    setPadding(dp(4), dp(2), 0, dp(8))
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
}

/** Uppercase, letter-spaced section header (12.5sp bold). */
fun Context.glSectionHead(text: String): View =
    glText(text.uppercase(), 12.5f, 0xFF8A94AD.toInt(), true).apply {
        letterSpacing = 0.05f
        setPadding(dp(16), dp(20), dp(14), dp(7))
    }

/** Group footer: 12.5sp muted text. */
fun Context.glFoot(text: String): View =
    glText(text, 12.5f, 0x52FFFFFF, false).apply {
        setPadding(dp(16), dp(7), dp(14), 0)
        setLineSpacing(0f, 1.2f)
    }

/**
 * A grouped card of [rows]: 16dp radius, GL.CARD surface, 0.5dp hairline
 * separators inset from the left edge by [inset] dp (GL.SEP colour). Children
 * clip to the rounded rect.
 */
fun Context.glGroup(rows: List<View>, inset: Int = 56): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dpf(16); setColor(GL.CARD)
        }
        // Clips children to the rounded background outline, so row ripples and fills never spill
        // past the 16dp corners.
        clipToOutline = true
        rows.forEachIndexed { i, row ->
            if (i > 0) {
                // A separator goes only between rows: n rows give n-1 hairlines, and an empty list
                // gives an empty card.
                addView(View(this@glGroup).apply { setBackgroundColor(GL.SEP)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.max(1, dp(0.5))).apply { leftMargin = dp(inset) })
            }
            addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

/**
 * Colored rounded-square icon tile: a 30dp, 8.5dp-radius square filled with
 * [fill], holding [iconRes] tinted [tint] (default white) at 17dp.
 */
fun Context.glIcon(
    iconRes: Int, fill: Int, tint: Int = 0xFFFFFFFF.toInt(),
): View = FrameLayout(this).apply {
    background = GradientDrawable().apply {
        cornerRadius = dpf(8.5f); setColor(fill)
    }
    addView(icon(this@apply.context, iconRes, tint, 17),
        FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
    // Sets its own LinearLayout params so glRow can add the tile without params and still get
    // 30x30dp.
    layoutParams = LinearLayout.LayoutParams(dp(30), dp(30))
}

/** Trailing chevron (ic_chevron_right) at 16dp. */
fun Context.glChevron(): View = icon(this, R.drawable.ic_chevron_right, 0x52FFFFFF, 16).apply {
    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16))
}

/**
 * One grouped-list row: optional icon tile, title and [sub], an optional
 * [value] (15.5sp, optional [dot] marker), an optional trailing [right] view
 * and a chevron when tappable. [danger] shows a centred red title with no
 * icon or chevron. Min-height 50dp; ripple + click when [onTap] is set.
 */
fun Context.glRow(
    iconRes: Int?, iconFill: Int, title: String, sub: String? = null,
    value: String? = null, valueColor: Int = 0x99FFFFFF.toInt(), dot: Boolean = false,
    right: View? = null, chevron: Boolean = true, danger: Boolean = false,
    /** The sub-line's colour; [action] and [trailing] are other names callers give [right]. */
    tint: Int? = null, action: View? = null, trailing: View? = null,
    /** Other names callers give [danger] and [onTap]. */
    destructive: Boolean = false, onClick: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
): LinearLayout = row(0, dp(12)).apply {
    val right = right ?: action ?: trailing
    val danger = danger || destructive
    val onTap = onTap ?: onClick
    setGravity(Gravity.CENTER_VERTICAL)
    minimumHeight = dp(50)
    // End padding shrinks to 10dp when a trailing view is present.
    setPadding(dp(14), dp(7), if (right != null) dp(10) else dp(14), dp(7))
    if (iconRes != null && !danger)
        addView(glIcon(iconRes, iconFill))
    addView(LinearLayout(this@glRow).apply {
        orientation = LinearLayout.VERTICAL
        addView(glText(title, 16f, if (danger) 0xFFF87171.toInt()
                else 0xFFF2F5F9.toInt(), false).apply {
            typeface = Fonts.medium; maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            if (danger) gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        if (!sub.isNullOrBlank()) addView(glText(sub, 12.5f, tint ?: 0x52FFFFFF).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(2), 0, 0)
        })
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (value != null) {
        addView(row(0, dp(6)).apply {
            setGravity(Gravity.CENTER_VERTICAL)
            if (dot) addView(View(this@glRow).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(valueColor)
                }
            }, LinearLayout.LayoutParams(dp(7), dp(7)))
            addView(glText(value, 15.5f, valueColor, false).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(6) })
    }
    if (right != null) addView(right)
    if (onTap != null) {
        // The chevron needs a tap handler, chevron=true, no trailing view and a non-danger row.
        if (chevron && right == null && !danger)
            addView(glChevron(), LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                leftMargin = dp(6)
            })
        // A zero radius is enough because the enclosing glGroup clips to its rounded outline. The
        // ripple replaces any background, and the card supplies the fill.
        background = rectRipple(this@glRow, 0f, null)
        // Accessibility services read the row by its title.
        isClickable = true; contentDescription = title
        setOnClickListener { onTap() }
    }
}

/**
 * A picker row: title + optional [sub] and a trailing 18dp checkmark when
 * [selected] (an equally sized spacer otherwise); taps fire [onTap].
 */
fun Context.glChoiceRow(
    title: String, selected: Boolean, sub: String? = null,
    onTap: () -> Unit,
): LinearLayout = glRow(
    iconRes = null, iconFill = 0, title = title, sub = sub,
    chevron = false, onTap = onTap,
).apply {
    val checkSize = dp(18)
    // Added after glRow has built the row, so the mark is the last child. The unselected spacer
    // has the same 18dp size, so titles keep the same width whether or not the row is selected.
    addView(
        if (selected) icon(this@glChoiceRow, R.drawable.ic_check, 0xFF9B6BFF.toInt(), 18)
        else View(this@glChoiceRow),
        LinearLayout.LayoutParams(checkSize, checkSize),
    )
}

/**
 * Account card: [avatar] + [name]/[sub] + optional [plan] chip on a card
 * surface with a left-anchored accent wash. Chevron, ripple and click when
 * [onTap] is set.
 */
fun Context.glAccountCard(
    name: String, sub: String?, plan: String?, avatar: View,
    onTap: (() -> Unit)?,
): View = row(0, dp(14)).apply {
    setGravity(Gravity.CENTER_VERTICAL)
    setPadding(dp(14), dp(16), dp(14), dp(16))
    // The layers draw in order: the opaque card fill first, then the translucent accent wash over
    // it.
    background = LayerDrawable(arrayOf<Drawable>(
        GradientDrawable().apply { cornerRadius = dpf(18); setColor(GL.CARD) },
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
            T.alpha(0xFF9B6BFF.toInt(), 0.30), T.alpha(0xFF9B6BFF.toInt(), 0.0),
        )).apply {
            // The LEFT_RIGHT orientation is overridden here. As a radial gradient, the two colours
            // fade outward from the centre over 200dp.
            cornerRadius = dpf(18); gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dpf(200)
            // Move the radial wash's origin towards the left edge.
            setGradientCenter(0.18f, 0.5f)
        },
    ))
    clipToOutline = true
    addView(avatar)
    addView(LinearLayout(this@glAccountCard).apply {
        orientation = LinearLayout.VERTICAL
        addView(glText(name, 16f, 0xFFF2F5F9.toInt(), true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        if (!sub.isNullOrBlank()) addView(glText(sub, 12.5f, 0x99FFFFFF.toInt()).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(2), 0, 0)
        })
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (plan != null) addView(glText(plan.uppercase(), 11.5f, 0xFFFCCB4F.toInt(), true).apply {
        letterSpacing = 0.06f
        setPadding(dp(9), dp(4), dp(9), dp(4))
        background = GradientDrawable().apply {
            // A 999dp radius turns the chip into a pill, since GradientDrawable limits corner
            // radii to the shape's size.
            cornerRadius = dpf(999f); setColor(T.alpha(0xFFFCCB4F.toInt(), 0.16))
        }
    })
    if (onTap != null) {
        addView(glChevron(), LinearLayout.LayoutParams(dp(16), dp(16)).apply {
            leftMargin = dp(4)
        })
        // The ripple goes in the foreground because the background is the layered surface. Its
        // 18dp radius matches the card corners.
        foreground = rectRipple(this@glAccountCard, dpf(18), null)
        isClickable = true; setOnClickListener { onTap() }
    }
}

/** KPI tile: 11sp uppercase caption, 26sp number (60sp when [hero]), optional 13sp [sub]. */
fun Context.glKpiTile(
    caption: String, value: String, sub: String? = null,
    valueColor: Int = 0xFFF2F5F9.toInt(), hero: Boolean = false,
    /** Sub-line colour. */
    subColor: Int = 0x99FFFFFF.toInt(),
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply {
        cornerRadius = dpf(16); setColor(GL.CARD)
    }
    setPadding(dp(14), dp(12), dp(14), dp(12))
    addView(glText(caption.uppercase(), 11f, 0xFF8A94AD.toInt(), true).apply {
        letterSpacing = 0.06f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    })
    // Hero tiles use a 60sp numeral; plain tiles 26sp.
    addView(number(this@glKpiTile, value, if (hero) 60f else 26f, valueColor)
        .apply {
            // Replaces the size number() was given with the uiCappedSp value for the same 60 or
            // 26sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(this@glKpiTile, if (hero) 60f else 26f))
            maxLines = 1
            setPadding(0, dp(if (hero) 6 else 4), 0, 0)
        })
    // Only null skips the sub line; an empty string still adds a blank line.
    if (sub != null) addView(glText(sub, 13f, subColor, false).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setPadding(0, dp(2), 0, 0)
    })
}

/** Two-or-more-tile KPI row with 10dp gaps, equal weights. */
fun Context.glKpiRow(tiles: List<View>): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    // Zero widths with equal weights make all tiles the same width. Only tiles after the first get
    // the 10dp left gap.
    tiles.forEachIndexed { i, t ->
        addView(t, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { if (i > 0) leftMargin = dp(10) })
    }
}

/** Live chip: animated live dot + [text] label at 11sp bold, tracking 0.06. */
fun Context.glLiveChip(text: String = "LIVE"): LinearLayout = row(0, dp(5)).apply {
    setGravity(Gravity.CENTER_VERTICAL)
    addView(GlLiveDot(this@glLiveChip))
    addView(glText(text, 11f, GL.LIVE, true).apply { letterSpacing = 0.06f })
}

/**
 * Segmented control: equal-width [options] on a translucent 10dp-radius track
 * with 2dp padding. The [selected] option sits on a CARD2 plate; the others
 * carry a ripple and report their index to [onPick]. An out-of-range
 * [selected] selects nothing. Labels stay on one line and auto-shrink to fit.
 */
fun Context.glSegment(
    options: List<String>, selected: Int, onPick: (Int) -> Unit,
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    setPadding(dp(2), dp(2), dp(2), dp(2))
    background = GradientDrawable().apply {
        cornerRadius = dpf(10); setColor(T.alpha(0xFFFFFFFF.toInt(), 0.08))
    }
    options.forEachIndexed { i, label ->
        val on = i == selected
        addView(TextView(this@glSegment).apply {
            text = label
            setTextColor(if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(this@glSegment, 13.5f))
            typeface = Fonts.semibold
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            // Auto-size requires the maximum to exceed the minimum, or it throws. The max(min + 1,
            // …) keeps a valid range even if the capped size falls to 10.5 or below. For example,
            // a 21px minimum gets a maximum of at least 22px, with a step of 1px.
            val min = dp(10.5f).coerceAtLeast(1)
            setAutoSizeTextTypeUniformWithConfiguration(
                min, Math.max(min + 1, dp(uiCappedSp(this@glSegment, 13.5f))),
                1, TypedValue.COMPLEX_UNIT_PX,
            )
            minHeight = dp(32)
            background =
                if (on) GradientDrawable().apply {
                    cornerRadius = dpf(8); setColor(GL.CARD2)
                }
                else rectRipple(this@glSegment, dpf(8), null)
            isClickable = !on
            setOnClickListener {
                // Tapping the selected segment does nothing: there is no haptic and no onPick. A
                // selected index outside 0 until options.size leaves every segment unselected and
                // tappable.
                if (!on) { uiHaptic(Haptic.SELECT); onPick(i) }
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
}

/**
 * Glass circular icon button: a [sizeDp] circle with a translucent white fill
 * and hairline stroke, a single 20dp icon, a round ripple and a light haptic
 * on tap.
 */
fun Context.glCircleButton(
    iconRes: Int, tint: Int = 0xFFF2F5F9.toInt(), sizeDp: Int = 40, onTap: () -> Unit,
): FrameLayout = FrameLayout(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(T.alpha(0xFFFFFFFF.toInt(), 0.06))
        // The stroke is at least 1px, so the hairline still shows where 1dp would round below one
        // pixel.
        setStroke(max(1, dp(1)), T.alpha(0xFFFFFFFF.toInt(), 0.10))
    }
    // The ripple goes in the foreground so the translucent glass fill stays as the background.
    foreground = roundRipple(this@glCircleButton)
    isClickable = true; isFocusable = true
    addView(icon(this@glCircleButton, iconRes, tint, 20),
        FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
    setOnClickListener { uiHaptic(Haptic.LIGHT); onTap() }
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

/**
 * Loading placeholder for a [glGroup]: [rows] empty bars of [rowDp] height.
 * The card pulses its alpha while attached and resets it when detached.
 */
fun Context.glSkeletonGroup(rows: Int, rowDp: Int = 50): View {
    // A rows value of 0 or less gives an empty range, so the result is an empty card with no bars.
    val bars = (0 until rows).map { View(this).apply {
        minimumHeight = dp(rowDp)
    } }
    val group = glGroup(bars, inset = 14)
    // The animation starts and ends at alpha 1, so each 1400ms loop repeats without a jump.
    val anim = ValueAnimator.ofFloat(1f, 0.55f, 1f).apply {
        duration = 1400
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { group.alpha = it.animatedValue as Float }
    }
    group.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) { anim.start() }
        // An INFINITE animator never ends on its own, so it is cancelled on detach. Alpha is reset
        // so a detached view does not stay dimmed mid-pulse; reattaching starts again from 1.
        override fun onViewDetachedFromWindow(v: View) {
            anim.cancel(); group.alpha = 1f
        }
    })
    return group
}

/**
 * Empty-state card: the centred [line]; [action] adds a tappable text button
 * beneath it that fires [onAction] (shown only if both are non-null).
 */
fun Context.glEmpty(line: String, action: String? = null, onAction: (() -> Unit)? = null): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            cornerRadius = dpf(16); setColor(GL.CARD)
        }
        setPadding(dp(16), dp(22), dp(16), dp(22))
        addView(glText(line, 16f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
        })
        // Both the label and the callback are required; either one alone shows only the line.
        if (action != null && onAction != null)
            addView(glText(action, 15.5f, 0xFF22D3EE.toInt(), true).apply {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = rectRipple(
                    this@glEmpty, dpf(10),
                    null,
                )
                isClickable = true
                setOnClickListener { onAction() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
    }

/**
 * One match row: two player lines with optional leading [left1]/[left2]
 * views, an optional [status] line (with a live chip when [live]), and the
 * scores [s1]/[s2] in a trailing column. The losing side is dimmed; a null
 * score renders "–". Chevron, ripple, haptic and click when [onTap] is set.
 */
fun Context.glMatchRow(
    p1: String, p2: String,
    s1: String?, s2: String?, status: String?,
    live: Boolean = false,
    /** 1 = p1 won, 2 = p2 won, 0 = no winner yet. */
    winner: Int = 0,
    left1: View? = null, left2: View? = null,
    onTap: (() -> Unit)? = null,
): LinearLayout = row(0, dp(12)).apply {
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = dp(68)
    setPadding(dp(14), dp(8), dp(14), dp(8))
    // Names and the status line stack in an inner column.
    addView(LinearLayout(this@glMatchRow).apply {
        orientation = LinearLayout.VERTICAL
        // The dimming flag is true when the other side won. A winner of 0, or any value other than
        // 1 or 2, dims neither name.
        addView(nameRow(left1, p1, winner == 2),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(nameRow(left2, p2, winner == 1),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        if (status != null) addView(row(0, dp(6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, 0)
            if (live) addView(glLiveChip())
            addView(glText(status, 12f, 0x52FFFFFF).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
        })
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // Scores on separate lines in an end-aligned column.
    addView(LinearLayout(this@glMatchRow).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.END
        // The second argument is true when this side lost, and that line gets the dimmed 0x99
        // colour, matching nameRow.
        addView(score(s1, winner == 2))
        addView(score(s2, winner == 1),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(4) })
    })
    if (onTap != null) {
        addView(glChevron(),
            LinearLayout.LayoutParams(dp(16), dp(16)).apply { leftMargin = dp(4) })
        background = rectRipple(this@glMatchRow, 0f, null)
        isClickable = true
        // The haptic fires before onTap, so the feedback still plays if onTap leaves the screen.
        setOnClickListener { uiHaptic(Haptic.LIGHT); onTap() }
    }
}

private fun Context.nameRow(view: View?, text: String, loser: Boolean): View =
    row(0, dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        if (view != null) addView(view)
        addView(glText(text, 16f, if (loser) 0x99FFFFFF.toInt() else 0xFFF2F5F9.toInt()).apply {
            typeface = Fonts.medium; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

private fun Context.score(text: String?, winnerLine: Boolean): TextView =
    number(this, text ?: "–", 20f, if (winnerLine) 0x99FFFFFF.toInt() else 0xFFF2F5F9.toInt()).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(this@score, 20f))
        gravity = Gravity.END
        // The 28dp minimum width keeps the score column steady between one- and two-digit scores.
        minWidth = dp(28)
    }

