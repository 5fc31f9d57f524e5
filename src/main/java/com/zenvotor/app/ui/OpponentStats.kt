package com.zenvotor.app.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.PLAN_PREMIUM_ITEMS

private const val KEY_NUMBERS = 3

/** Small "PREMIUM" pill: purple text on a faint purple fill with a purple rim. */
fun Context.premiumChip(): TextView = TextView(this).apply {
    text = "PREMIUM"
    setTextColor(0xFFC4B5FD.toInt())
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
    typeface = Fonts.strong
    letterSpacing = 0.06f
    gravity = Gravity.CENTER
    minHeight = dp(context, 18)
    setPadding(dp(context, 6), 0, dp(context, 6), 0)
    // A 999dp radius is more than half of any chip height, so both ends come out fully round; the
    // fill and rim reuse the text colour at 12% and 35% alpha.
    background = flat(dpf(context, 999),
        T.alpha(0xFFC4B5FD.toInt(), 0.12),
        T.alpha(0xFFC4B5FD.toInt(), 0.35))
}

/** Sheet listing the Premium perks, one check row each, followed by the team note
    and a "Got it" button that closes it. */
fun Context.premiumInfoSheet() {
    val context = this
    uiFormSheet(context, "What Premium gives you") { panel, close ->
        for (item in PLAN_PREMIUM_ITEMS) panel.addView(planCheckRow(context, item, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8) })
        panel.addView(planTeamNote(context),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 16) })
        // The close callback from uiFormSheet is what dismisses the sheet.
        panel.addView(uiSecondary(context, "Got it") { close() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 12) })
    }
}
