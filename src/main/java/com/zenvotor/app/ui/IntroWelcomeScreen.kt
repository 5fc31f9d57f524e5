/*
 * Builds the first intro step, plus two pieces the intro's steps share: the top bar with its step
 * dots, and the big title. The welcome page stacks the header, the logo, the title and a blurb.
 * The header is step 1, with no back action and a Skip that calls onNext. Below them, a board
 * animation takes the spare height. The bottom block holds "Get started" and, unless replay is
 * set, a sign-in line. Skip and the main button both call the same onNext.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R

/** Steps of the intro: welcome, interests, door. */
private const val INTRO_STEPS = 3

/**
 * The intro's top bar: back (when [onBack] is given), one dot per step with [step] lit, and a
 * "Skip" that moves on (when [onNext] is given).
 */
internal fun introHeader(ctx: Context, step: Int, onBack: (() -> Unit)?, onNext: (() -> Unit)?): View =
    LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ctx.dp(8), 0, ctx.dp(8), 0)
        minimumHeight = ctx.dp(48)
        // Equal 64dp ends keep the dots centred whether or not either end is shown.
        addView(LinearLayout(ctx).apply {
            // With no back action, the left end stays an empty 64dp box and still holds its space.
            if (onBack != null) addView(ctx.iconTap(R.drawable.ic_arrow_back, 0x99FFFFFF.toInt()) { onBack() })
        }, LinearLayout.LayoutParams(ctx.dp(64), -2))
        addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            // One dot per step, numbered from 1 to match step. The lit dot is a 22dp-wide pill;
            // the others are 6dp circles, given a 3dp corner radius on a 6dp square.
            for (i in 1..INTRO_STEPS) addView(View(ctx).apply {
                background = GradientDrawable().apply {
                    cornerRadius = ctx.dpf(3)
                    setColor(if (i == step) 0xFF9B6BFF.toInt() else 0x29FFFFFF)
                }
            }, LinearLayout.LayoutParams(ctx.dp(if (i == step) 22 else 6), ctx.dp(6)).apply {
                leftMargin = ctx.dp(3); rightMargin = ctx.dp(3)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(LinearLayout(ctx).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // Skip is drawn only when onNext is given; its 64dp box keeps its width either way.
            if (onNext != null) addView(ctx.label("Skip", 14f, 0x99FFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER
                // The 40dp minimum height gives the word a tap target taller than its text.
                minHeight = ctx.dp(40)
                setPadding(ctx.dp(8), 0, ctx.dp(8), 0)
                isClickable = true
                setOnClickListener { onNext() }
            })
        }, LinearLayout.LayoutParams(ctx.dp(64), -2))
    }

/** The intro's big two-line title. */
internal fun introTitle(ctx: Context, text: String): TextView =
    TextView(ctx).apply {
        this.text = text
        setTextColor(0xFFF2F5F9.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        typeface = Fonts.strong
        setLineSpacing(0f, 1.05f)
    }

/**
 * Intro step 1: what the app is, then on to the interests. [replay] is true when it is opened
 * again from settings, where the sign-in line is left out.
 */
class IntroWelcomeScreen(
    ctx: Context,
    private val onNext: () -> Unit,
    private val onSignIn: () -> Unit,
    private val replay: Boolean = false,
) : Screen(ctx) {

    override val fullScreen = true

    override fun view(): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFF05070B.toInt())
        setPadding(0, ctx.dp(8), 0, ctx.dp(22))
        addView(introHeader(ctx, 1, null, onNext))

        // The margin is set on the LinearLayout params the logo view already carries; the cast
        // depends on zenvotorLogo having set them.
        addView(ctx.zenvotorLogo(200).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = ctx.dp(18)
        })
        addView(introTitle(ctx, "Every dart\ncounts here.").apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(16), 0, ctx.dp(16), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(22) })
        addView(ctx.label(
            "Score your matches, play nights near you, follow live darts and see your game grow.",
            15f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(24), 0, ctx.dp(24), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })

        // A height of 0 with weight 1 lets the board animation take whatever height the rest of
        // the column leaves.
        addView(BoardAssemblyView(ctx), LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ctx.dp(4) })

        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), 0)
            addView(uiPrimary(ctx, "Get started") { onNext() }, LinearLayout.LayoutParams(-1, -2))
            // The sign-in line is added only for a first run; a replay shows just the main button.
            if (!replay) addView(TextView(ctx).apply {
                text = SpannableStringBuilder("Already with us?  Sign in").apply {
                    // The spans cover the last 7 characters, which are exactly "Sign in", so only
                    // that word takes the colour and bold. Rewording the line means changing the 7
                    // as well.
                    setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), length - 7, length, 0)
                    setSpan(StyleSpan(Typeface.BOLD), length - 7, length, 0)
                }
                setTextColor(0x99FFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                // The whole line is the tap target, at least 44dp high.
                minHeight = ctx.dp(44)
                isClickable = true
                setOnClickListener { onSignIn() }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        }, LinearLayout.LayoutParams(-1, -2))
    }
}
