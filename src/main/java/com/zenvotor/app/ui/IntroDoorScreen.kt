/*
 * Builds the full-screen third intro step as one vertical column: step header, logo, title, blurb,
 * a board view that takes the spare height, and a bottom block of four actions. Each action just
 * forwards to one of the constructor callbacks, so navigation and sign-in are handled by whoever
 * creates the screen. The screen holds no state of its own, and view() builds a new view tree on
 * each call.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R

/**
 * Intro step 3: sign in with Google or email, or skip for now.
 */
class IntroDoorScreen(
    ctx: Context,
    private val onGoogle: () -> Unit,
    private val onEmail: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onSkip: () -> Unit,
    private val onBack: () -> Unit
) : Screen(ctx) {

    override val fullScreen = true

    override fun view(): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // The ARGB literal is larger than Int range, so Kotlin types it as Long and toInt() turns
        // it back into the signed color int Android expects.
        setBackgroundColor(0xFF05070B.toInt())
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 22))
        // Passes null where IntroIntentScreen passes its continue lambda, so this step gives the
        // header no forward action.
        addView(introHeader(ctx, 3, onBack, null))

        // The cast assumes zenvotorLogo already attached LinearLayout.LayoutParams, which addView
        // keeps when no params are given, so only the top margin is changed here.
        addView(zenvotorLogo(ctx, 200).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(ctx, 18)
        })
        // The cast is needed to set gravity, and it would throw ClassCastException if introTitle
        // returned anything other than a TextView.
        addView((introTitle(ctx, "Ready for\nthe oche?") as TextView).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(ctx, 22)
        })
        addView(ctx.label(
            "Sign in to keep your scores, join nights and follow friends. Or look around first.",
            15f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 24), 0, dp(ctx, 24), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(ctx, 10)
        })

        // A height of 0 with weight 1 gives this view all the height left after the other rows,
        // which keeps the button block pinned to the bottom.
        addView(BoardAssemblyView(ctx), LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = dp(ctx, 4)
        })

        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), 0)
            addView(lightButton(ctx, "Continue with Google",
                mark(ctx, R.drawable.mark_google), onGoogle), LinearLayout.LayoutParams(-1, -2))
            addView(uiSecondary(ctx, "Sign up with email", onEmail).apply {
                minHeight = dp(ctx, 52)
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 10)
            })
            addView(TextView(ctx).apply {
                text = SpannableStringBuilder("Already with us?  Sign in").apply {
                    // length - 7 covers exactly the trailing "Sign in": the text is 25 characters,
                    // so characters 18 to 25 get the accent color and bold, and changing the
                    // wording means changing that offset.
                    setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), length - 7, length, 0)
                    setSpan(StyleSpan(Typeface.BOLD), length - 7, length, 0)
                }
                setTextColor(0x99FFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                minHeight = dp(ctx, 44)
                // The whole line is clickable, not just the highlighted words, which gives a touch
                // target at least 44dp tall.
                isClickable = true
                setOnClickListener { onSignIn() }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 6)
            })
            addView(ctx.label("Skip for now", 15f, 0x99FFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER
                minHeight = dp(ctx, 48)
                isClickable = true
                setOnClickListener { onSkip() }
            }, LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))
    }
}
