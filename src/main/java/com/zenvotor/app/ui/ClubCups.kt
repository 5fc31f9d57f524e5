package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared helpers for the cup screens: layout gaps, the pill button, fact
 * rows and cards, the radio card frame, the hairline divider and text
 * helpers.
 */

/** A vertical breathing gap. */
internal fun Context.cupGap(topDp: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(topDp) }

/**
 * A tappable pill: [accent] pills use the accent colour with a tinted
 * fill and stroke; the others use plain text on a faint fill.
 */
private fun Context.cupPill(
    text: String,
    accent: Boolean,
    onTap: () -> Unit,
): TextView = label(text, 13.5f, if (accent) 0xFF22D3EE.toInt() else 0x99FFFFFF.toInt(), true).apply {
    gravity = Gravity.CENTER
    setPadding(dp(12), dp(8), dp(12), dp(8))
    background = if (accent) {
        // The accent fill is 10% of the accent colour and its stroke is 50%.
        rectRipple(dpf(10), flat(dpf(10), T.alpha(0xFF22D3EE.toInt(), 0.10), T.alpha(0xFF22D3EE.toInt(), 0.50)))
    } else {
        rectRipple(dpf(10), flat(dpf(10), 0x0AFFFFFF, 0x24FFFFFF))
    }
    isClickable = true
    setOnClickListener { onTap() }
}

/**
 * A card of fact rows (icon, text, flag). The icon picks the tint; rows
 * whose flag is set get a muted tint and dimmed text instead.
 */
internal fun Context.cupFacts(rows: List<Triple<Int, String, Boolean>>): View =
    uiSettingCard(
        rows.map { (icon, text, accent) ->
            cupFactRow(icon, text, when {
                // The flag is checked first, so a flagged row is always muted whatever its icon.
                accent -> 0xFF8A94AD.toInt()
                icon == R.drawable.ic_dart || icon == R.drawable.ic_calendar -> 0xFF22D3EE.toInt()
                icon == R.drawable.ic_repost || icon == R.drawable.ic_clock -> 0xFFFFBF6A.toInt()
                icon == R.drawable.ic_trophy -> 0xFFFCCB4F.toInt()
                else -> 0xFF9B6BFF.toInt()
            }, textColor = if (accent) 0x52FFFFFF else null)
        },
    )

/** Two-cell fact row: small tinted icon + text, optionally recoloured. */
internal fun Context.cupFactRow(
    iconRes: Int,
    text: String,
    tint: Int,
    textColor: Int?,
): LinearLayout = dsFactRow(iconRes, text, tint).apply {
    // Top-align so multi-line values line up with the icon.
    gravity = Gravity.TOP
    // Assumes the text is child 1 of the fact row; if that child is not a TextView, the recolour
    // is skipped.
    textColor?.let { (getChildAt(1) as? TextView)?.setTextColor(it) }
}

/** The radio card frame: a glass background with inner padding. */
internal fun Context.cupRadioCard(box: LinearLayout) {
    box.background = dsGlass(18)
    box.setPadding(dp(10), dp(4), dp(10), dp(4))
}

/** A hairline divider view. */
internal fun Context.cupHairline(): View = View(this).apply { setBackgroundColor(0x1AFFFFFF) }

/**
 * Organiser and co-organiser share the accent colour; any other role, including null, gets plain
 * text.
 */
private fun cupRoleColor(role: String?): Int = when (role) {
    "organizer", "coorganizer" -> 0xFF22D3EE.toInt()
    "invited" -> 0xFFE0A800.toInt()
    else -> 0x99FFFFFF.toInt()
}

/**
 * A null or unrecognised mode falls back to the single-club hint.
 */
fun modeHint(mode: String?): String = when (mode) {
    "coorganizers" -> "You can give other clubs co-organiser rights; each club accepts them."
    "shared" -> "Every club that joins manages the competition with you."
    else -> "Only your club manages the competition."
}

/** "2026-05-10" → "10 May 2026"; a non-date passes through unchanged. */
fun fmtDayIso(iso: String): String = try {
    // Expects ISO yyyy-MM-dd. Locale.US keeps month names in English whatever the device locale
    // is.
    LocalDate.parse(iso)
        .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US))
} catch (e: Throwable) {
    // Any parse or format failure returns the input as given.
    iso
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("cupFactsOf") internal fun cupFacts(ctx: Context, rows: List<Triple<Int, String, Boolean>>) = ctx.cupFacts(rows)
@JvmName("cupGapOf") internal fun cupGap(ctx: Context, topDp: Int) = ctx.cupGap(topDp)
@JvmName("cupHairlineOf") internal fun cupHairline(ctx: Context) = ctx.cupHairline()
@JvmName("cupRadioCardOf") internal fun cupRadioCard(ctx: Context, box: LinearLayout) = ctx.cupRadioCard(box)
