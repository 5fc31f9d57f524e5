/*
 * Builds the podium display as nested views: podiumRow lays out one card per placement column side
 * by side, sized by podiumWeights, and podiumCard stacks a laurel mark, an optional "(shared)"
 * tag, a row of seat columns and a plinth. seatColumn wraps the caller's face view in a tinted
 * ring, with the name and an optional average beneath it. The face, average and tap lambdas pass
 * down unchanged to every seat. Colours and sizes depend only on the place number and on whether
 * that place is tied.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.Podium
import com.zenvotor.app.core.PodiumSeat
import com.zenvotor.app.core.pairNamesOf
import com.zenvotor.app.core.pairStacked
import com.zenvotor.app.core.podiumWeights
import kotlin.math.max

fun Context.podiumRow(
    podium: Podium,
    faceOf: (PodiumSeat, Int) -> View,
    avgOf: (PodiumSeat) -> String?,
    seatTap: ((PodiumSeat) -> Unit)? = null,
): View {
    return LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        // weights[i] is read by column index, so podiumWeights must return at least one entry per
        // column or the loop throws.
        val weights = podiumWeights(podium)
        // Each card asks for height -1 (MATCH_PARENT) inside this row, so the cards are stretched
        // to the tallest one's height and their bottom plinths line up.
        podium.columns.forEachIndexed { i, (place, seats) ->
            addView(
                podiumCard(place, seats, faceOf, avgOf, seatTap),
                LinearLayout.LayoutParams(0, -1, weights[i]).apply {
                    // Only cards after the first get the gap, so the row has no outer margin.
                    if (i > 0) leftMargin = dp(6)
                },
            )
        }
    }
}

/** One placement's tinted, plinthed card; a tied place holds several seats side by side with a
 *  "(shared)" tag under the laurel and a hairline between them. */
private fun Context.podiumCard(
    place: Int,
    seats: List<PodiumSeat>,
    faceOf: (PodiumSeat, Int) -> View,
    avgOf: (PodiumSeat) -> String?,
    seatTap: ((PodiumSeat) -> Unit)? = null,
): View {
    val tint = PODIUM.medal(place)
    // A place is tied when more than one seat shares it.
    val tied = seats.size > 1
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(6), dp(12), dp(6), 0)
        // The gradient fades from a tint wash to a fixed dark base. First place gets stronger
        // alphas (0.36 and 0.10 against 0.16 and 0.05) and a brighter border (0.85 against 0.55).
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                T.alpha(tint, if (place == 1) 0.36 else 0.16),
                T.alpha(tint, if (place == 1) 0.10 else 0.05),
                0xFF0B0E16.toInt(),
            ),
        ).apply {
            cornerRadius = dpf(16)
            // max(1, ...) keeps the border at least one pixel wide.
            setStroke(max(1, dp(0.75)), T.alpha(tint, if (place == 1) 0.85 else 0.55))
        }
        // Clips the laurel, seats and plinth to the rounded background outline.
        clipToOutline = true

        addView(
            LaurelMarkView(this@podiumCard, place, tint),
            LinearLayout.LayoutParams(-1, dp(62)),
        )
        if (tied) {
            addView(
                caption("(shared)", tint, 10.5f).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) },
            )
        }
        addView(
            LinearLayout(this@podiumCard).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                // A hairline goes before every seat except the first, so n tied seats get n-1
                // dividers.
                seats.forEachIndexed { i, s ->
                    if (i > 0) addView(
                        View(this@podiumCard).apply { setBackgroundColor(T.alpha(tint, 0.28)) },
                        LinearLayout.LayoutParams(max(1, dp(0.7)), dp(86)).apply { topMargin = dp(10) },
                    )
                    // A tied place uses 44 so several faces fit. A lone seat gets 58 on first
                    // place and 54 elsewhere.
                    addView(
                        seatColumn(s, faceDp = if (tied) 44 else if (place == 1) 58 else 54, tint, faceOf, avgOf, seatTap),
                        LinearLayout.LayoutParams(0, -2, 1f),
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )

        // Weighted flexible space pushes the plinth to the card bottom.
        addView(View(this@podiumCard), LinearLayout.LayoutParams(-1, 0, 1f))
        addView(
            PlinthView(this@podiumCard, tint),
            LinearLayout.LayoutParams(-1, dp(30)).apply { topMargin = dp(10) },
        )
    }
}

private fun Context.seatColumn(
    s: PodiumSeat,
    faceDp: Int,
    tint: Int,
    faceOf: (PodiumSeat, Int) -> View,
    avgOf: (PodiumSeat) -> String?,
    seatTap: ((PodiumSeat) -> Unit)? = null,
): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    // The padding is the ring's dp(3) stroke plus dp(1), so the face sits inside the stroke with a
    // thin tinted gap.
    val ringPx = dp(3) + dp(1)
    addView(
        FrameLayout(this@seatColumn).apply {
            setPadding(ringPx, ringPx, ringPx, ringPx)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(T.alpha(tint, 0.10))
                setStroke(dp(3), tint)
            }
            addView(faceOf(s, faceDp), FrameLayout.LayoutParams(dp(faceDp), dp(faceDp)))
        },
        LinearLayout.LayoutParams(-2, -2),
    )
    // Without seatTap the column gets no click handling, ripple or content description.
    if (seatTap != null) {
        isClickable = true
        contentDescription = s.name
        foreground = rectRipple(dpf(12), null)
        setOnClickListener { seatTap(s) }
    }

    // When pairNamesOf returns a value, pairStacked formats the name. Otherwise the first space
    // becomes a line break, so "first middle last" shows "first" above "middle last". A name with
    // no space stays on one line.
    val pair = pairNamesOf(s.name)
    val nameText = pair?.let { pairStacked(s.name) }
        ?: s.name.trim().replaceFirst(' ', '\n')
    // The fixed 38.4 height keeps one-line and two-line names the same height, so the average
    // lines up across seats.
    addView(
        label(nameText, 14f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the min, max and step of 1 are pixel
            // values. The min is floored at 1 because autosize rejects a non-positive minimum.
            setAutoSizeTextTypeUniformWithConfiguration(dp(10.5f).coerceAtLeast(1), dp(14f), 1, 0)
        },
        LinearLayout.LayoutParams(-1, dp(38.4f)).apply { topMargin = dp(8); leftMargin = dp(2); rightMargin = dp(2) },
    )
    // A null average adds no row at all.
    avgOf(s)?.let {
        addView(
            label(it, 14f, 0xFFB9C3D6.toInt(), true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) },
        )
    }
}
