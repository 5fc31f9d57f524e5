package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Images

// Small pieces the club and brand pages share: the dashed "create" box, the counts row under a
// hero, the cover band, a fixture fact line and a ladder record.

/** A tappable box with a plus that starts something new: a night, a competition, invitations. */
fun Context.createBox(text: String, onTap: () -> Unit): View = row(0, dp(10)).apply {
    gravity = Gravity.CENTER
    minimumHeight = dp(56)
    setPadding(dp(14), dp(12), dp(14), dp(12))
    background = rectRipple(dpf(16), flat(dpf(16), 0x0AFFFFFF, 0x3322D3EE, dp(1)))
    isClickable = true
    contentDescription = text
    addView(icon(R.drawable.ic_plus, 0xFF22D3EE.toInt(), 18), LinearLayout.LayoutParams(dp(18), dp(18)))
    addView(label(text, 15f, 0xFF22D3EE.toInt(), bold = true))
    setOnClickListener { onTap() }
}

@JvmName("createBoxOf") fun createBox(ctx: Context, text: String, onTap: () -> Unit): View = ctx.createBox(text, onTap)

/** Figures side by side, each a number over its label: ("24", "Members"), ("3", "Nights"). */
fun Context.countsRow(counts: List<Pair<String, String>>): View = row(0, dp(8)).apply {
    setPadding(0, dp(14), 0, 0)
    for ((value, what) in counts) addView(LinearLayout(this@countsRow).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(number(value, 18f))
        addView(caption(what.uppercase(), 0x99FFFFFF.toInt(), 10.5f))
    }, LinearLayout.LayoutParams(0, -2, 1f))
}

/** The cover picture, cropped to fill the band. */
fun Context.coverBand(coverUrl: String): View = FrameLayout(this).apply {
    background = flat(dpf(16), 0xFF05070B.toInt(), 0, 0)
    clipToOutline = true
    outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
    val img = ImageView(this@coverBand).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    addView(img, FrameLayout.LayoutParams(-1, -1))
    Images.into(img, coverUrl, resources.displayMetrics.widthPixels)
}

@JvmName("coverBandOf") fun coverBand(ctx: Context, coverUrl: String): View = ctx.coverBand(coverUrl)

/** A fact line of a fixture: tinted icon and text; [textColor] null keeps the tint. */
fun Context.fxFact(iconRes: Int, text: String, tint: Int, textColor: Int?): View = row(0, dp(10)).apply {
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(6), 0, dp(6))
    addView(icon(iconRes, tint, 16), LinearLayout.LayoutParams(dp(16), dp(16)))
    addView(label(text, 13.5f, textColor ?: tint), LinearLayout.LayoutParams(0, -2, 1f))
}

/** "12 played · 8 won · 4 lost · 67%": a ladder record; the rate only when there is one. */
fun ladderRecord(played: Int, won: Int, lost: Int, winRate: Double?): String =
    listOfNotNull(
        "$played played", "$won won", "$lost lost",
        winRate?.let { "${Math.round(if (it <= 1.0) it * 100 else it)}%" },
    ).joinToString(" · ")
