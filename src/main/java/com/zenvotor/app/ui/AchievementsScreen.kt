/*
 * Shows the signed-in player's achievements as a list that can be filtered. The ApiScreen base
 * calls load, which fetches through Api.achievements, and then fill, which reads the items and
 * builds the screen. fill adds an All/Unlocked/Locked segment row, counts unlocked and total
 * awards over every item, and builds rows only for the items that awardPasses lets through.
 * Picking a segment stores the filter and calls reload, so the list is fetched and rebuilt from
 * scratch. Tapping a row pushes AwardScreen with that item and the tint used for its icon.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.AWARD_ALL
import com.zenvotor.app.core.AWARD_LOCKED
import com.zenvotor.app.core.AWARD_UNLOCKED
import com.zenvotor.app.core.awardPasses
import com.zenvotor.app.core.shownTierIndex
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** The accent colour for an award's rarity. */
internal fun awardRarityColor(rarity: String?): Int = when (rarity) {
    "legendary" -> 0xFFFCCB4F.toInt()
    "epic" -> 0xFF9B6BFF.toInt()
    "rare" -> 0xFF38BDF8.toInt()
    else -> 0xFF8A94AD.toInt()
}

/** The rarity of the highest unlocked tier of [item], or null while none is unlocked. */
private fun topRarity(item: JSONObject): String? {
    val tiers = item.optJSONArray("tiers") ?: return null
    val n = item.optInt("unlockedTiers", 0)
    // The tier shown is the one shownTierIndex picks from the unlocked count and the tier array's
    // length. The result is null when nothing is unlocked, or when that index holds no object.
    return if (n <= 0) null else tiers.optJSONObject(shownTierIndex(n, tiers.length()))?.let { it.str("rarity") }
}

/** The signed-in player's achievements; a row opens its tiers in [AwardScreen]. */
class AchievementsScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "achievements", "No achievements yet", nav) {

    override val parentTitle = "profile"
    /** All, Unlocked or Locked: which awards the list shows. */
    private var filter = AWARD_ALL

    override fun load(then: (Api.Res) -> Unit) { Api.achievements(ctx, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // Takes the "achievements" array from an object payload, or else a bare top-level array.
        // It returns null when neither is present, which is also what an empty array returns
        // below.
        val arr = ok.json?.optJSONArray("achievements") ?: ok.array ?: return null
        if (arr.length() == 0) return null
        into.addView(SegmentRow(ctx, listOf(AWARD_ALL to "All", AWARD_UNLOCKED to "Unlocked", AWARD_LOCKED to "Locked"), filter, true) {
            filter = it; reload()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        val rows = ArrayList<View>()
        var unlocked = 0
        var total = 0
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val tiers = item.optJSONArray("tiers")?.length() ?: 0
            val done = item.optInt("unlockedTiers", 0)
            // Both counts are taken before the filter test. So the header's "Unlocked x of y"
            // always covers every award, while the number passed next to it (rows.size) counts
            // only the rows that survive the filter.
            if (done > 0) unlocked++
            total++
            if (!awardPasses(filter, done)) continue
            // A locked award shows in the muted colour until its first tier is reached.
            val tint = if (done > 0) awardRarityColor(topRarity(item)) else 0x52FFFFFF
            rows.add(ctx.dsListRow(
                dsIconTile(ctx, R.drawable.ic_trophy, tint, 44, 22),
                (item.str("title") ?: "achievement").replaceFirstChar { it.uppercase() },
                "$done of $tiers tiers",
            ).apply {
                isClickable = true
                background = rectRipple(ctx, 0f, null)
                // The AwardScreen argument is only evaluated when nav is non-null, so nav!! cannot
                // throw here.
                setOnClickListener { nav?.push(AwardScreen(ctx, nav!!, item, tint)) }
            })
        }
        into.addView(ctx.dsCountHead("Unlocked $unlocked of $total", rows.size))
        into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        return ""
    }
}
