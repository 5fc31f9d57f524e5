/*
 * Builds the club settings views: two row builders that share one layout, and a preview card of
 * the club. Each row is a rounded glass button with an icon tile, a title over a one-line value,
 * and a click that calls onTap. The preview card lays a backdrop under a padded row that holds the
 * club mark and the text column. It reads its colours, cover, logo and place from the club JSON.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Outline
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubPreviewInitials
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Settings row: a tinted icon tile on the leading edge, a title line,
 * a muted one-line value, and a chevron circle on the trailing edge.
 */
fun Context.clubSettingsRow(iconRes: Int, title: String, value: String, onTap: () -> Unit): View =
    row(0, dp(14)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(64); setPadding(dp(14), dp(12), dp(12), dp(12))
        // Title and value are joined into one description, so a screen reader reads the row as one
        // item, such as "Profile, Harbour FC".
        background = rectRipple(dpf(16), dsGlass(16)); isClickable = true; contentDescription = "$title, $value"
        setOnClickListener { onTap() }
        addView(dsIconTile(iconRes, 0xFF9B6BFF.toInt(), 48, 24))
        // The text column has width 0 and weight 1, so it takes only the space the tile and
        // chevron leave, and the value line gets cut short instead of pushing the chevron off the
        // row.
        addView(LinearLayout(this@clubSettingsRow).apply { orientation = LinearLayout.VERTICAL
            addView(label(title, 15f, 0xFFF2F5F9.toInt(), true))
            addView(oneLine(label(value, 13.5f, 0xFF8A94AD.toInt())).apply { setPadding(0, dp(3), 0, 0) }) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(chevronCircle())
    }

/** Destructive twin of [clubSettingsRow]: a red-tinted tile and red title, no chevron. */
fun Context.clubDangerRow(title: String, value: String, onTap: () -> Unit): View =
    row(0, dp(14)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(64); setPadding(dp(14), dp(12), dp(12), dp(12))
        background = rectRipple(dpf(16), dsGlass(16)); isClickable = true; contentDescription = "$title, $value"
        setOnClickListener { onTap() }
        // The icon is always the trash icon, so callers pass only text and the action.
        addView(dsIconTile(R.drawable.ic_trash, 0xFFFE5C5D.toInt(), 48, 24))
        addView(LinearLayout(this@clubDangerRow).apply { orientation = LinearLayout.VERTICAL
            addView(label(title, 15f, 0xFFFE5C5D.toInt(), true))
            addView(oneLine(label(value, 13.5f, 0xFF8A94AD.toInt())).apply { setPadding(0, dp(3), 0, 0) }) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

/** Preview card of the club: backdrop, mark, name, place line and the captain chip. */
fun Context.clubOwnPreview(club: JSONObject, name: String, cover: Boolean = true): View {
    // Both colours go to the backdrop and to the mark, which keeps the two matched.
    val pa = str(club, "colorPrimary"); val pb = str(club, "colorSecondary")
    return FrameLayout(this).apply {
        background = dsGlass(18)
        // Round the corners so the backdrop is clipped to the card.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, dpf(18))
        }
        // Turning on clipping is what applies the rounded outline; without it the outline has no
        // effect on drawing.
        clipToOutline = true
        // When cover is false, null is passed in place of the cover URL.
        addView(clubCardBackdrop(if (cover) str(club, "coverUrl") else null, pa, pb), FrameLayout.LayoutParams(-1, -1))
        // The backdrop fills the card while this row wraps its content, so the card's height comes
        // from the text and mark.
        addView(row(0, dp(12)).apply { gravity = Gravity.TOP; setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(clubMark(name, pa, pb, str(club, "logoUrl"), 56, 14, clubPreviewInitials(name)))
            addView(LinearLayout(this@clubOwnPreview).apply { orientation = LinearLayout.VERTICAL
                // A blank name shows a faint "Your club" placeholder instead of an empty title.
                if (name.isBlank()) addView(label("Your club", 19f, 0x52FFFFFF, true))
                else addView(label(name, 19f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                // The place line is added only when clubWhereLine returns a value.
                clubWhereLine(club)?.let { addView(oneLine(label(it, 13.5f, 0x99FFFFFF.toInt())).apply { setPadding(0, dp(2), 0, 0) }) }
                // The chip is always the captain chip, whatever the club JSON says.
                addView(clubRoleChip(ClubRole.CAPTAIN), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }, FrameLayout.LayoutParams(-1, -2))
    }
}
