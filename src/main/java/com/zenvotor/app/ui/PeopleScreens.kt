package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/** A person row: avatar with flag and an optional presence dot, name, up to two lines of [sub],
 *  an optional [trailing] view, and a chevron when [onClick] is given. */
fun Context.personRow(name: String, sub: CharSequence, subColor: Int = -1711276033, avatarUrl: String? = null, country: String? = null,
                      presence: Int? = null, trailing: View? = null, onClick: (() -> Unit)? = null): View {
    val row = this.row(0, dp(this, 12)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(this@personRow, 72); setPadding(dp(this@personRow, 14), dp(this@personRow, 12), dp(this@personRow, 14), dp(this@personRow, 12)) }

    val avatar = FrameLayout(this).apply {
        addView(this@personRow.faceWithFlag(name, 48, avatarUrl, country), FrameLayout.LayoutParams(dp(this@personRow, 48), dp(this@personRow, 48)))
        // presence is a colour; the 13dp dot sits at the avatar's top-end with a 2dp ring around
        // it.
        if (presence != null) addView(View(this@personRow).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(presence); setStroke(dp(this@personRow, 2), -15723748) }
        }, FrameLayout.LayoutParams(dp(this@personRow, 13), dp(this@personRow, 13), Gravity.END or Gravity.TOP))
    }
    row.addView(avatar, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)))

    val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    text.addView(label(name, 15f, -854535, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    // sub goes in through setText, so any styling spans it carries are kept; it wraps to two lines
    // at most.
    if (sub.isNotEmpty()) text.addView(label("", 13.5f, subColor).apply { setText(sub); maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(this@personRow, 3), 0, 0) })
    // Zero width with weight 1 lets the text take the leftover space, keeping pill and chevron at
    // the end.
    row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))

    trailing?.let { row.addView(it, LinearLayout.LayoutParams(-2, -2)) }
    // Only tappable rows get the chevron, ripple and click handling.
    if (onClick != null) { row.addView(chevronCircle()); row.background = rectRipple(0f, null); row.isClickable = true; row.setOnClickListener { onClick() } }
    return row
}

/** Wraps [rows] in one setting-style card, [topDp] below the previous view; does nothing for an empty list. */
@JvmName("addPeopleCardTo") fun addPeopleCard(into: LinearLayout, rows: List<View>, topDp: Int = 12) = into.addPeopleCard(rows, topDp)
fun LinearLayout.addPeopleCard(rows: List<View>, topDp: Int = 12) { if (rows.isEmpty()) return; addView(context.uiSettingCard(rows), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, topDp) }) }

/** Friends / Following tabs; selecting one navigates to its key. */
@JvmName("peopleTabsOf") fun peopleTabs(ctx: Context, nav: Nav, active: String) = ctx.peopleTabs(nav, active)
fun Context.peopleTabs(nav: Nav, active: String): LinearLayout = UiTopTabs(
    this, listOf("friends" to "Friends", "following" to "Following"), active) { nav.go(it) }
