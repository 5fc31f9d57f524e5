/*
 * Gives two ways to share an event: a labelled outline pill and an icon-only circle. Both call
 * shareEvent on tap. shareEvent builds the event's page URL from the configured site base, appends
 * a per-call query token, and hands subject and text to the system chooser. Any exception while
 * building or starting the chooser becomes a snackbar instead of propagating.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.eventShareText
import com.zenvotor.app.core.eventShareUrl

/** "Share" outline pill with a leading share icon. */
fun Context.shareEventPill(eventId: String, eventName: String): View {
    val tint = 0xFF22D3EE.toInt()
    // The result is cast to TextView so the compound drawable, padding, min height and gravity
    // below can be set. The tap action is the lambda handed to dsOutlinePill.
    val pill = dsOutlinePill("Share", tint) { shareEvent(eventId, eventName) } as TextView
    // mutate() gives this drawable its own state, so tinting it does not change other users of
    // ic_share. setCompoundDrawables uses the bounds as given, which is why they are set here. If
    // the drawable is null, null is passed and the pill shows text only.
    ContextCompat.getDrawable(this, R.drawable.ic_share)?.mutate()?.apply {
        setTint(tint); setBounds(0, 0, dp(16), dp(16))
    }.let { pill.setCompoundDrawables(it, null, null, null) }
    pill.compoundDrawablePadding = dp(6)
    // Asymmetric padding, 12 before the icon and 14 after the text, with the icon 6 from the
    // label.
    pill.setPadding(dp(12), 0, dp(14), 0)
    pill.minHeight = dp(32)
    pill.gravity = android.view.Gravity.CENTER
    pill.contentDescription = "Share this event"
    return pill
}

/** Icon-only "share" circle. */
fun Context.shareEventIcon(eventId: String, eventName: String): View {
    val tint = 0xFF22D3EE.toInt()
    // The icon drawable is mutated and tinted the same way as the pill's, and it is drawn inside
    // an oval stroke whose width is at least 1.
    val icon = ImageView(this).apply {
        setImageDrawable(ContextCompat.getDrawable(this@shareEventIcon, R.drawable.ic_share)?.mutate()?.apply { setTint(tint) })
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(8), dp(8), dp(8), dp(8))
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(maxOf(1, dp(1)), tint) }
    }
    // The visible circle is 30 across, centred in a frame at least 44 wide and 32 tall. The frame,
    // not the ImageView, takes the click and carries the accessibility label, so the touch target
    // is larger than the drawn icon.
    return FrameLayout(this).apply {
        minimumHeight = dp(32); minimumWidth = dp(44)
        isClickable = true
        contentDescription = "Share this event"
        setOnClickListener { shareEvent(eventId, eventName) }
        addView(icon, FrameLayout.LayoutParams(dp(30), dp(30), android.view.Gravity.CENTER))
    }
}

/** Shares the event page link as plain text; `?fb=<base-36 timestamp>` makes each shared URL unique. */
fun Context.shareEvent(eventId: String, eventName: String) {
    val base = Config.siteBase(this)
    // The token is the current epoch milliseconds written in base 36. Two shares a millisecond or
    // more apart therefore produce different URLs.
    val url = "${eventShareUrl(base, eventId)}?fb=${java.lang.Long.toString(System.currentTimeMillis(), 36)}"
    runCatching {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, eventName)
            // The URL must be part of the shared TEXT so the message/post actually carries it.
            putExtra(Intent.EXTRA_TEXT, "${eventShareText(eventName)}\n$url")
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when this Context is not an Activity.
        // Any throw from here or from building the intent lands in onFailure.
        startActivity(Intent.createChooser(send, "Share the event").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { windowSnack("Couldn't open sharing.", 0xFFF87171.toInt()) }
}
