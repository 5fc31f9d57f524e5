/*
 * Builds a settings row that can have a leading icon tile. The text, value, trailing view and tap
 * handling come from uiSettingRow, and this code then adjusts the height and padding and adds the
 * tile and chevron.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes

/** Settings row with a leading icon tile; without an icon the text is indented to line up with iconed rows. */
@JvmName("settingsTileRowOf")
internal fun settingsTileRow(ctx: Context, @DrawableRes iconRes: Int?, title: String, sub: String, value: String? = null,
                             right: View? = null, chevron: Boolean = true, danger: Boolean = false, onTap: (() -> Unit)? = null) =
    ctx.settingsTileRow(iconRes, title, sub, value, right, chevron, danger, onTap)

/**
 * Each overload builds the same row. The JvmName on the plain-function overload exists because
 * both would otherwise compile to identical static signatures taking a Context first.
 */
internal fun Context.settingsTileRow(@DrawableRes iconRes: Int?, title: String, sub: String, value: String? = null,
                                    right: View? = null, chevron: Boolean = true, danger: Boolean = false, onTap: (() -> Unit)? = null): LinearLayout {
    // The base row gets no icon and no chevron of its own. A danger row passes its tint, and a
    // normal row passes 0.
    val row = uiSettingRow(null, title, sub, value,
        right, false, if (danger) 0xFFF87171.toInt() else 0, onTap)
    // The right padding shrinks from 14 to 4 when a trailing view is present, so controls sit near
    // the edge.
    row.minimumHeight = dp(64); row.setPadding(dp(if (iconRes == null) 66 else 14), dp(10), dp(if (right != null) 4 else 14), dp(10))
    if (iconRes != null) {
        // The tile is inserted at index 0 so it comes before every view uiSettingRow added. The
        // tint is chosen by danger.
        row.addView(dsIconTile(iconRes, if (danger) 0xFFFE5C5D.toInt() else 0xFF9B6BFF.toInt(), box = 40, icon = 20), 0, LinearLayout.LayoutParams(dp(40), dp(40)))
    }
    // A chevron is added only to tappable rows with no trailing view, so a switch or value view
    // never gets one.
    if (onTap != null && chevron && right == null) row.addView(chevronCircle())
    return row
}
