/*
 * Builds the full-screen second intro step, where the person toggles any number of four interest
 * cards and then continues with the chosen keys. The selection lives in picked, which is seeded
 * from Config.intents(ctx) when the screen is constructed. A tap on a card toggles its key, then
 * refresh repaints every card through paint and rewrites the hint line. view() keeps each card and
 * its check badge in a local map so refresh can restyle them in place, and both the header's
 * forward action and the Continue button hand picked to onContinue.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zenvotor.app.Config
import com.zenvotor.app.R

import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Intro step 2 – multi-select what the person came for.
 * The picked set is handed to onContinue.
 */
class IntroIntentScreen(
    ctx: Context,
    private val onContinue: (Set<String>) -> Unit,
    private val onBack: () -> Unit
) : Screen(ctx) {

    override val fullScreen = true

    /**
     * One selectable card: key is the value that goes into picked, and the other fields are only
     * displayed.
     */
    private class Choice(
        val key: String, val title: String, val sub: String, val color: Int, val icon: Int
    )

    private val choices = listOf(
        Choice("nights",   "Play nights near me",
            "Sign up for events, see my next match and board",
            0xFF7C3AED.toInt(), R.drawable.ic_calendar),
        Choice("score",    "Score and track my game",
            "Scoreboard, camera scoring, my statistics",
            0xFF0EA5C6.toInt(), R.drawable.ic_target),
        Choice("organize", "Run my own nights",
            "Groups, bracket, boards, venue TV, payments",
            0xFF9333EA.toInt(), R.drawable.ic_edit),
        Choice("live",     "Follow live",
            "Zenvotor nights and World Darts, dart by dart",
            0xFF2563EB.toInt(), R.drawable.ic_board)
    )

    /**
     * LinkedHashSet keeps insertion order, so the hint and the set given to onContinue list keys
     * in the order they were picked, after any seeded ones.
     */
    private val picked = LinkedHashSet<String>(Config.intents(ctx))

    override fun view(): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFF05070B.toInt())
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 22))
        addView(introHeader(ctx, 2, onBack) { onContinue(picked) })

        addView(introTitle(ctx, "What brings you\nto Zenvotor?").apply {
            setPadding(dp(ctx, 24), 0, dp(ctx, 24), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 18) })
        addView(ctx.label(
            "Pick what matters — your home screen starts there. You can change it any time.",
            15f, 0x99FFFFFF.toInt()).apply {
            setPadding(dp(ctx, 24), 0, dp(ctx, 24), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        /**
         * Starts empty; refresh fills it, including the call made right after the cards are built.
         */
        val hint = ctx.label("", 13f, 0x52FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 24), dp(ctx, 14), dp(ctx, 24), 0)
        }

        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 20), dp(ctx, 16), 0)
        }
        /**
         * Maps each choice key to its row and its check badge frame, since paint needs both to
         * restyle one card.
         */
        val cards = HashMap<String, Pair<View, FrameLayout>>()
        choices.forEach { c ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 72)
                setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
                addView(ctx.glIcon(c.icon, c.color),
                    LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label(c.title, 16f, 0xFFF2F5F9.toInt(), true))
                    addView(ctx.label(c.sub, 13f, 0x99FFFFFF.toInt())
                        .apply { setPadding(0, dp(ctx, 3), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    leftMargin = dp(ctx, 14); rightMargin = dp(ctx, 10)
                })
                val chk = FrameLayout(ctx)
                chk.addView(icon(ctx, R.drawable.ic_check, 0xFFFFFFFF.toInt(), 14),
                    FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), Gravity.CENTER))
                addView(chk, LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
                cards[c.key] = this to chk
                isClickable = true
                setOnClickListener {
                    // remove returns false when the key was absent, so this single line toggles: a
                    // picked key is dropped and an unpicked one is added.
                    if (!picked.remove(c.key)) picked.add(c.key)
                    uiHaptic(this, Haptic.SELECT)
                    refresh(cards, hint)
                }
            }
            list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 10) })
        }
        /**
         * The first paint, so cards seeded from Config already show as selected before any tap.
         */
        refresh(cards, hint)
        addView(ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            // A ScrollView accepts only one direct child, so the list and the hint are wrapped in
            // one column.
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(list); addView(hint)
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), 0)
            // The same handoff as the header's forward action, with a medium haptic added.
            addView(uiPrimary(ctx, "Continue") {
                uiHaptic(this, Haptic.MEDIUM)
                onContinue(picked)
            }, LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    private fun refresh(cards: HashMap<String, Pair<View, FrameLayout>>, hint: TextView) {
        cards.forEach { (k, pc) -> paint(pc.first, pc.second, k in picked) }
        // Example: picked = {score, live} gives "2 selected · Home will open on your scoreboard
        // and live matches"; an empty set shows the skip prompt instead.
        hint.text = if (picked.isEmpty()) "Pick one or more — or skip"
        else "${picked.size} selected · Home will open on " + picked.map { homeWord(it) }.joinToString(" and ")
    }

    /**
     * Any key other than nights, score or organize falls to the else branch and reads as live
     * matches, including a seeded key that has no card.
     */
    private fun homeWord(k: String) = when (k) {
        "nights" -> "your nights"; "score" -> "your scoreboard"
        "organize" -> "your events"; else -> "live matches"
    }

    /**
     * Builds new drawables on each call: a selected card gets a darker fill and a 2dp accent
     * stroke, and an unselected one gets the GL.CARD fill and a 1dp faint stroke.
     */
    private fun paint(card: View, chk: FrameLayout, on: Boolean) {
        card.background = GradientDrawable().apply {
            cornerRadius = dpf(ctx, 18)
            setColor(if (on) 0xFF181C32.toInt() else GL.CARD)
            setStroke(dp(ctx, if (on) 2 else 1), if (on) 0xFF9B6BFF.toInt() else 0x0DFFFFFF)
        }
        // The badge is a filled accent circle when on and a transparent outlined circle when off;
        // its only child, the check icon added in view(), is set INVISIBLE when off.
        chk.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (on) setColor(0xFF9B6BFF.toInt())
            else { setColor(0x00000000); setStroke(dp(ctx, 1), 0x38FFFFFF) }
        }
        (chk.getChildAt(0)).visibility = if (on) View.VISIBLE else View.INVISIBLE
    }
}
