/*
 * Builds the detail page for one achievement from its JSON object. Each view() call reads the
 * unlocked tier count, the tiers array, value and nextThreshold, and assembles a fresh column. The
 * title carries a tier label, a progress card shows a bar at 1000-step resolution, and an optional
 * tier list marks each tier with a check or a lock. Missing fields fall back to defaults, so
 * partial JSON still renders.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.awardProgress
import com.zenvotor.app.core.awardProgressLine
import com.zenvotor.app.core.tierLabel
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Detail of one achievement: title with its tier label, a progress card toward the next
 * threshold, and the list of its tiers with their unlock state.
 */
internal class AwardScreen(
    ctx: Context, nav: Nav,
    private val item: JSONObject, private val tint: Int,
) : Screen(ctx) {

    override val parentTitle = "achievements"

    override fun view(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        // A missing unlockedTiers is treated as 0, and a missing tiers array gives a count of 0,
        // so no tier rows are built.
        val unlocked = item.optInt("unlockedTiers", 0)
        val tiers = item.optJSONArray("tiers")
        val tierCount = tiers?.length() ?: 0
        col.addView(dsPageTitle(ctx, (str(item, "title") ?: "achievement").replaceFirstChar { it.uppercase() }, tierLabel(unlocked, tierCount)))

        // Progress toward the next tier.
        col.addView(card(ctx).also { card ->
            card.addView(caption(ctx, "Progress", tint, 10.5f))
            // Only numeric JSON values count. A string value falls back to 0.0, and a string or
            // missing nextThreshold becomes null.
            val value = (item.opt("value") as? Number)?.toDouble() ?: 0.0
            val next = (item.opt("nextThreshold") as? Number)?.toDouble()
            card.addView(number(ctx, awardProgressLine(value, next), 19f, 0xFFF2F5F9.toInt()).apply { setPadding(0, ctx.dp(8), 0, 0) })
            // The progress fraction is scaled to 1000 steps and rounded, so 0.4567 becomes 457 of
            // 1000.
            val bar = ProgressBar(ctx, tint).apply {
                set(Math.round(awardProgress(value, next) * 1000.0).toInt(), 1000)
            }
            card.addView(bar, LinearLayout.LayoutParams(-1, ctx.dp(6)).apply { topMargin = ctx.dp(10) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })

        // One row per tier.
        val rows = mutableListOf<View>()
        val ladder = tiers
        for (i in 0 until tierCount) {
            // Entries that aren't objects are skipped. Fallback titles still use i + 1, so
            // numbering follows the position in the array.
            val t = ladder?.optJSONObject(i) ?: continue
            // A tier counts as unlocked whenever it has an unlockedAt string. Only then does the
            // rarity chip take its rarity colour; locked tiers get a fixed dim colour.
            val achieved = str(t, "unlockedAt")
            val rarity = str(t, "rarity")
            rows.add(
                ctx.dsListRow(
                    leading = dsIconTile(ctx, if (achieved != null) R.drawable.ic_check else R.drawable.ic_lock, if (achieved != null) 0xFFFCCB4F.toInt() else 0x99FFFFFF.toInt(), 44, 22),
                    title = str(t, "description") ?: "Tier ${i + 1}",
                    sub = if (achieved != null) "unlocked ${fmtWhen(achieved)}" else "locked",
                    chip = rarity?.let { dsRoleChip(ctx, it, if (achieved != null) awardRarityColor(it) else 0x52FFFFFF) },
                ),
            )
        }
        // When no tier entry produced a row, the Tiers heading and card are left out entirely.
        if (rows.isNotEmpty()) {
            col.addView(ctx.dsCountHead("Tiers", rows.size))
            col.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }
        return screenScroll(ctx, col)
    }
}
