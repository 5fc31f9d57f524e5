/*
 * Builds two player card views that share one container and one head block. faceCardBox makes a
 * padded glass box with the given pixel width and a minimum height. faceCardHead then adds the
 * face with its flag, the name and the role line. After that, faceCard adds an OVR row and a 2×2
 * grid of faceStat cells, while faceCardLocked adds a legs counter, a progress bar and a hint
 * line. Each builder creates the box first and adds the head before its own band, so the head
 * always comes first in the box.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.faceCardFaceDp
import com.zenvotor.app.core.shieldLegsLeft
import com.zenvotor.app.core.shieldLegsProgress
import com.zenvotor.app.core.shieldNumber
import com.zenvotor.app.core.shieldRole

/**
 * Player face cards: face with flag, name and role line, then a scoring band.
 *
 *  - [faceCard]: OVR (or "—" when there is none) and a 2×2 stat grid (AVG / FIRST 9 / CO % / 180s).
 *    A "winner" outcome gives the card a green edge, a "loser" outcome dims it.
 *  - [faceCardLocked]: role "NO OVR YET", the legs played so far and a progress bar toward the OVR.
 */
const val FACE_CARD_MIN_DP = 236

/**
 * This is the top and bottom padding only, since the side padding is fixed at 12 dp.
 */
private const val FACE_CARD_PAD_DP = 16

/**
 * A null edge gives plain glass. Otherwise dsGlass receives the edge colour at 90% and at 50%
 * alpha.
 */
private fun Context.faceCardBox(width: Int, edge: Int?): LinearLayout = card(this).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    background = if (edge != null)
        dsGlass(this@faceCardBox, 18, T.alpha(edge, 0.90), T.alpha(edge, 0.50))
    else dsGlass(this@faceCardBox, 18)
    setPadding(dp(this@faceCardBox, 12), dp(this@faceCardBox, FACE_CARD_PAD_DP), dp(this@faceCardBox, 12),
        dp(this@faceCardBox, FACE_CARD_PAD_DP))
    // Cards with less content still take at least FACE_CARD_MIN_DP, so cards laid out next to each
    // other keep a common height.
    minimumHeight = dp(this@faceCardBox, FACE_CARD_MIN_DP)
    // width is taken as pixels here, which is why faceCardHead divides it by density.
    layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** Face with flag + name + role line, shared by both cards. */
private fun Context.faceCardHead(
    box: LinearLayout, width: Int, name: String, avatarUrl: String?, countryCode: String?,
    userId: String?, role: String
) {
    // Converts the pixel width to dp for sizing the face. For example, 708 px at density 3 gives
    // 236 dp.
    val faceDp = faceCardFaceDp(width / resources.displayMetrics.density)
    val frame = FrameLayout(this)
    frame.addView(faceWithFlag(this, name, faceDp, avatarUrl, countryCode, userId),
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
    // The frame is 4 dp larger than the face, and the face is centred inside it.
    val faceFrame = faceDp + 4
    box.addView(frame, LinearLayout.LayoutParams(dp(this, faceFrame), dp(this, faceFrame)))
    box.addView(label(this, name, 14f, 0xFFF2F5F9.toInt(), true).apply {
        gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@faceCardHead, 10) })
    box.addView(caption(this, role, 0xFF8A94AD.toInt(), 10.5f).apply {
        gravity = Gravity.CENTER; letterSpacing = 0.14f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@faceCardHead, 4) })
}

/**
 * One labelled stat cell. A value of "—" is drawn in a dim colour instead of the bright one.
 */
private fun Context.faceStat(name: String, value: String): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        // shrink-to-fit so a long value drops font size rather than truncating
        addView(number(this@faceStat, value, 16f, if (value == "—") 0x52FFFFFF else 0xFFF2F5F9.toInt())
            .also { uiFitOneLine(it, 10.5f) })
        addView(caption(this@faceStat, name, 0xFF8A94AD.toInt(), 10.5f).apply {
            letterSpacing = 0.14f; maxLines = 1; setPadding(0, dp(this@faceStat, 3), 0, 0)
        })
    }

/** Rated face card. An [outcome] of "winner" gives a green edge, "loser" dims the card. */
fun Context.faceCard(
    data: ShieldCardData, userId: String?, width: Int, outcome: String? = null
): View {
    // Only "winner" gets the green edge. null and any other string get plain glass.
    val box = faceCardBox(width, if (outcome == "winner") 0xFF22C55E.toInt() else null)
    // Only "loser" dims the card. The alpha applies to the whole box, so all of its children fade
    // too.
    if (outcome == "loser") box.alpha = 0.55f
    faceCardHead(box, width, data.displayName, data.avatarUrl, data.countryCode, userId,
        shieldRole(data.ratingStatus, data.tier))

    // Headline OVR.
    box.addView(row(this, 0, dp(this, 6)).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // A missing OVR shows "—" in the dim colour.
        addView(number(this@faceCard, data.ovr?.toString() ?: "—", 28f,
            if (data.ovr != null) 0xFFF2F5F9.toInt() else 0x52FFFFFF))
        addView(caption(this@faceCard, "OVR", 0x99FFFFFF.toInt(), 12f).apply {
            setPadding(0, 0, 0, dp(this@faceCard, 4))
        })
    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(this@faceCard, 10) })

    // Profile stat grid (2×2).
    val grid = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = homeWell(this@faceCard, 12)
        setPadding(dp(this@faceCard, 6), dp(this@faceCard, 10), dp(this@faceCard, 6), dp(this@faceCard, 10))
    }
    // The cells are in row-major order and are read as cells[r * 2 + c]. For example, r=1 and c=0
    // gives index 2, which is CO %.
    val cells = listOf(
        "AVG" to shieldNumber(data.average3D, 2),
        "FIRST 9" to shieldNumber(data.averageFirst9, 2),
        "CO %" to shieldNumber(data.checkoutPercent, 0, "%"),
        "180s" to data.tons180.toString()
    )
    for (r in 0 until 2) {
        val rowView = row(this, 0, 0)
        for (c in 0 until 2) {
            val (name, value) = cells[r * 2 + c]
            // Zero width with weight 1 splits each row equally between its two cells.
            rowView.addView(faceStat(name, value), LinearLayout.LayoutParams(0, -2, 1f))
        }
        grid.addView(rowView, LinearLayout.LayoutParams(-1, -2).apply {
            // Only the second row gets an 8 dp gap above it.
            if (r == 1) topMargin = dp(this@faceCard, 8)
        })
    }
    box.addView(grid, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@faceCard, 10) })
    return box
}

/** Unrated face card: "NO OVR YET", the legs played so far and a progress bar toward the OVR. */
fun Context.faceCardLocked(
    displayName: String, legs: Int, legsRequired: Int, width: Int,
    avatarUrl: String? = null, countryCode: String? = null, userId: String? = null
): View {
    val box = faceCardBox(width, null)
    faceCardHead(box, width, displayName, avatarUrl, countryCode, userId, "NO OVR YET")

    box.addView(row(this, 0, dp(this, 6)).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // Negative legs are shown as 0, and the required count is shown as at least 1.
        addView(number(this@faceCardLocked, maxOf(0, legs).toString(), 28f, 0x99FFFFFF.toInt()))
        addView(caption(this@faceCardLocked, "/ ${maxOf(1, legsRequired)} LEGS", 0x52FFFFFF, 12f)
            .apply { setPadding(0, 0, 0, dp(this@faceCardLocked, 4)) })
    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(this@faceCardLocked, 10) })

    // The fraction is scaled to an integer out of 1000 for the bar. For example, 0.375 becomes 375
    // of 1000.
    val frac = shieldLegsProgress(legs, legsRequired)
    box.addView(ProgressBar(this, 0xFF22D3EE.toInt()).apply {
        set(Math.round(frac * 1000.0).toInt(), 1000)
    }, LinearLayout.LayoutParams(-1, dp(this, 6)).apply { topMargin = dp(this@faceCardLocked, 12) })

    // The remaining count comes from shieldLegsLeft. The text may wrap to three lines on narrow
    // cards.
    box.addView(label(this, "Play ${shieldLegsLeft(legs, legsRequired)} more legs to earn the OVR",
        12f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER; maxLines = 3 },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@faceCardLocked, 10) })
    return box
}
