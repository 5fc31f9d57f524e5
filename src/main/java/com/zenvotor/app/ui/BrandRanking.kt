/*
 * Builds one tappable leaderboard row from a ranking JSON object. The row holds a rank column, an
 * avatar with flag, a name block and a right-aligned average. The compact flag shrinks the row and
 * the avatar and drops the matches/events subline. The open callback gets the userId and name, and
 * is wired only when a userId is present. Rank and average sit in fixed-width columns, and the
 * name block takes weight 1, so columns line up across rows.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.brandRankingSub
import com.zenvotor.app.core.coreFormat
import com.zenvotor.app.net.str
import org.json.JSONObject

// One brand ranking row: rank · avatar with flag · name (14 bold) + matches/events sub (12 muted,
// full rows only), and the average. #1-#3 get a gold rank tint. Rows with a userId open the
// player's face.
fun Context.brandRankingRow(o: JSONObject, compact: Boolean, open: (String, String) -> Unit): View {
    // A missing rank reads as 0. It then shows as "0" in the muted color, because only ranks 1 to
    // 3 get gold.
    val rank = o.optInt("rank", 0)
    // The name falls back from displayName to username, then to "Player". The same value feeds the
    // label, the avatar, the accessibility text and the open callback.
    val name = o.str("displayName") ?: o.str("username") ?: "Player"
    val uid = o.str("userId")
    return row(0, 12.dp()).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = (if (compact) 48 else 56).dp()
        setPadding(2.dp(), 6.dp(), 4.dp(), 6.dp())
        // Rows without a userId get no ripple and no click handler, so they cannot be tapped.
        if (uid != null) {
            background = rectRipple(10.dpf(), null)
            isClickable = true
            setOnClickListener { open(uid, name) }
        }
        // Screen readers hear the rank and name, for example "2. Alex".
        contentDescription = "$rank. $name"
        addView(
            number(rank.toString(), 14f,
                if (rank in 1..3) 0xFFFCCB4F.toInt() else 0x52FFFFFF).apply {
                // Rank numeral right-aligned in its fixed column.
                gravity = Gravity.END
            },
            LinearLayout.LayoutParams(uiColDp(26), -2),
        )
        // The avatar is 32 dp in compact rows and 36 dp otherwise, matching the 48 dp and 56 dp
        // minimum heights.
        addView(faceWithFlag(name, if (compact) 32 else 36, o.str("avatarUrl"), o.str("countryCode"), uid))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(oneLine(label(name, 14f, 0xFFF2F5F9.toInt(), true)))
            // The subline appears only in full rows. Its counts default to 0 when missing.
            if (!compact) addView(
                oneLine(label(
                    brandRankingSub(o.optInt("matches", 0), o.optInt("events", 0)),
                    12f, 0xFF8A94AD.toInt())).apply {
                    setPadding(0, 3.dp(), 0, 0)
                }
            )
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // If "average" is absent or JSON null, an em dash is shown. Otherwise the value is
        // formatted with one decimal place.
        addView(
            number(
                if (o.has("average") && !o.isNull("average"))
                    coreFormat("%.1f", o.optDouble("average")) else "\u2014",
                15f, 0xFFF2F5F9.toInt(),
            ).apply { gravity = Gravity.END },
            LinearLayout.LayoutParams(uiColDp(52), -2),
        )
    }
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("brandRankingRowOf") fun brandRankingRow(ctx: Context, o: JSONObject, compact: Boolean, open: (String, String) -> Unit) = ctx.brandRankingRow(o, compact, open)
