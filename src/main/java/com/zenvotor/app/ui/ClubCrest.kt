package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.core.clubInitials
import com.zenvotor.app.net.Images
import org.json.JSONObject

/**
 * Only #RRGGBB is accepted. Color.parseColor throws on malformed input, and #AARRGGBB and colour
 * names fall back to the defaults.
 */
private val HEX = Regex("^#[0-9a-fA-F]{6}$")

// A JSON string field, or null when it is missing, JSON null or blank.
private fun JSONObject.strOrNull(k: String): String? =
    if (isNull(k)) null else optString(k, "").takeIf { it.isNotBlank() }

/** A club's crest. Paints its initials over its primary + secondary colours,
 *  then tries its own artwork (logoUrl) over the top — so a crest is identifiable
 *  even when the image is missing or fails to decode, rather than going blank. */
fun Context.clubCrest(club: JSONObject, sizeDp: Int): View {
    val px = dp(sizeDp)
    // Corners scale with size: a 24dp crest gets 6.72dp corners.
    val radius = dpf(sizeDp * 0.28f)
    val name = (club.strOrNull("name")) ?: "?"
    val primary = (club.strOrNull("colorPrimary"))?.takeIf { HEX.matches(it) }?.let(Color::parseColor) ?: 0xFF9B6BFF.toInt()
    val accent  = (club.strOrNull("colorSecondary"))?.takeIf { HEX.matches(it) }?.let(Color::parseColor) ?: 0xFFFFFFFF.toInt()
    val frame = FrameLayout(this).apply {
        // Smaller crests use a 1.5dp stroke so the ring does not swamp the fill.
        background = GradientDrawable().apply { cornerRadius = radius; setColor(primary); setStroke(dp(if (sizeDp >= 30) 2 else 1.5f), accent) }
        // Clips the logo to the rounded background, so artwork never pokes past the corners.
        clipToOutline = true
    }
    // Text is 42% of the crest size, floored at 8, so a 24dp crest uses 10.08.
    val initials = label(clubInitials(name), (sizeDp * 0.42f).coerceAtLeast(8f), accent, true).apply { gravity = Gravity.CENTER }
    frame.addView(initials, FrameLayout.LayoutParams(px, px))
    val logo = club.strOrNull("logoUrl")
    if (logo != null) {
        val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        frame.addView(img, FrameLayout.LayoutParams(px, px))
        // Only hide the initials once the artwork actually decodes — otherwise a
        // failed load would leave the crest empty.
        Images.into(img, logo, px,
             { img.visibility = View.GONE },
             { initials.visibility = View.GONE })
    }
    frame.layoutParams = LinearLayout.LayoutParams(px, px)
    return frame
}

/** The club pill: a crest, the club and its standing, and tappable where it can
 *  be opened. */
fun Context.clubPill(club: JSONObject, onOpen: (() -> Unit)?): View = row(0, dp(8)).apply {
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = dp(34)
    setPadding(dp(5), 0, dp(12), 0)
    background = GradientDrawable().apply {
        cornerRadius = dpf(999); setColor(0xFF0B1018.toInt()); setStroke(dp(1), 0x3D94A3B8)
    }
    addView(clubCrest(club, 24))
    // Any other role, or none, shows the name alone.
    val standing = when (club.strOrNull("role")) { "captain" -> "Captain"; "officer" -> "Officer"; else -> null }
    addView(oneLine(label("${club.strOrNull("name") ?: "Club"}${standing?.let { " \u00b7 $it" } ?: ""}", 13.5f, 0xFFF2F5F9.toInt(), true)))
    if (onOpen != null) {
        addView(label("\u203a", 13.5f, 0xFF22D3EE.toInt(), true))
        isClickable = true
        // A 999dp radius keeps the ripple a capsule at any height.
        foreground = rectRipple(dpf(999), null)
        setOnClickListener { onOpen() }
    }
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubPillOf") fun clubPill(ctx: Context, club: JSONObject, onOpen: (() -> Unit)?) = ctx.clubPill(club, onOpen)
