package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.zenvotor.app.core.notificationIcon

const val NOTIF_SEP_INSET = 65

// Date grouping for the inbox — "Today" / "Yesterday" / a day and month, with the
// year added outside the current year; "Earlier" when the timestamp can't be parsed.
fun notifDayLabel(iso: String?, nowMs: Long): String {
    val e = parseIso(iso) ?: return "Earlier"
    // Both instants are read in the device zone, so "Today" and "Yesterday" turn over at local
    // midnight.
    val zone = java.time.ZoneId.systemDefault()
    val d = java.time.Instant.ofEpochMilli(e).atZone(zone).toLocalDate()
    val today = java.time.Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    return when {
        d == today -> "Today"
        d == today.minusDays(1) -> "Yesterday"
        // Month names stay English whatever the device language, e.g. "3 March"; other years add
        // the year after it.
        d.year == today.year -> d.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", java.util.Locale.ENGLISH))
        else -> d.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", java.util.Locale.ENGLISH))
    }
}

// Tinted circle fill per event family — payments gold, problems warm, the rest by
// the event's icon, slate when nothing matches.
@ColorInt fun notifTypeFill(eventType: String): Int {
    // Matching is by substring on the lowercased type, and the payment list is checked first:
    // "refund_failed" holds both "refund" and "fail" and comes out gold.
    val t = eventType.lowercase()
    return when {
        listOf("pay", "paid", "fee", "rud", "wallet", "refund", "prize", "invoice", "plan_").any(t::contains) -> 0xFFFCCB4F.toInt()
        listOf("forfeit", "no_show", "cancel", "declin", "reject", "remov", "withdraw", "late",
            "expire", "fail", "sign_in", "lock", "suspend", "report", "dispute").any(t::contains) -> 0xFFFFBF6A.toInt()
        else -> when (notificationIcon(eventType)) {
            "signal" -> 0xFF22C55E.toInt()
            "board" -> 0xFF22C55E.toInt()
            "calendar" -> 0xFF9B6BFF.toInt()
            "trophy" -> 0xFFFCCB4F.toInt()
            "key" -> 0xFF9B6BFF.toInt()
            "people" -> 0xFF9B6BFF.toInt()
            else -> GL.SLATE
        }
    }
}

// Inbox row: 7×7 unread dot · tinted icon circle · title (two lines, medium) with an
// optional body · optional trailing time · optional chevron.
// Unread = visible dot + the brighter title. Tappable only when [onTap] is given.
@JvmName("notifInboxRowOf")
fun notifInboxRow(ctx: Context, @DrawableRes iconRes: Int, @ColorInt fill: Int, title: String?, body: String?, ago: String?,
                  unread: Boolean, door: Boolean, onTap: (() -> Unit)?) =
    ctx.notifInboxRow(iconRes, fill, title ?: "", body, ago, unread, door, onTap)

fun Context.notifInboxRow(
    @DrawableRes iconRes: Int, @ColorInt fill: Int,
    title: String, body: String?, ago: String?,
    unread: Boolean, door: Boolean, onTap: (() -> Unit)?,
): View {
    val context = this
    // Vertically centred: 50dp min height, 10dp spacing, 8/9/14/9dp padding.
    val row = row(context, 0, dp(context, 10)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 50)
        setPadding(dp(context, 8), dp(context, 9), dp(context, 14), dp(context, 9))
    }
    // 7×7 `#9B6BFF` dot before the circle; kept in place but invisible when read.
    View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF9B6BFF.toInt()) }
        // INVISIBLE rather than GONE keeps the 7dp slot, so icons and titles line up across read
        // and unread rows.
        visibility = if (unread) View.VISIBLE else View.INVISIBLE
        if (unread) contentDescription = "Unread"
    }.also { row.addView(it, LinearLayout.LayoutParams(dp(context, 7), dp(context, 7))) }
    // Tinted icon circle.
    val glIv = glIcon(context, iconRes, fill)
    row.addView(glIv)
    // title (two lines, medium weight) + two-line grey body.
    row.addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        label(context, title, 16f, if (unread) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).also {
            // The text size is set again in SP through uiCappedSp after label has applied its own.
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(context, 16f)); it.typeface = Fonts.medium; it.maxLines = 2; it.ellipsize = TextUtils.TruncateAt.END
        }.also { addView(it) }
        if (!body.isNullOrBlank()) {
            label(context, body, 13f, 0x52FFFFFF).also { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(context, 13f)); it.maxLines = 2; it.ellipsize = TextUtils.TruncateAt.END
                it.setPadding(0, dp(context, 2), 0, 0); addView(it) }
        }
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    ago?.let { t ->
        label(context, t, 12f, 0x52FFFFFF).apply { maxLines = 1; setFontFeatureSettings("tnum") }
            .also { row.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(context, 6) }) }
    }
    // Optional trailing chevron.
    if (door) row.addView(glChevron(context), LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)).apply { leftMargin = dp(context, 6) })
    // Without onTap the row gets no ripple and no click handling at all.
    if (onTap != null) {
        row.background = rectRipple(context, 0f, null)
        row.isClickable = true; row.setOnClickListener { uiHaptic(row, Haptic.LIGHT); onTap() }
    }
    return row
}
