/*
 * Shows one season's standings table under a title hero. The load fetches standings for seasonId,
 * and fill hands the JSON to wdStandings along with the highlighted player id. Tapping a row opens
 * that player's screen.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.WdApi

class WdTableScreen(ctx: Context, nav: Nav, private val seasonId: Long, private val title: String, private val highlight: Long?) : ApiScreen(ctx, "", "", nav) {

    override fun header(into: LinearLayout) {
        val deco = FrameLayout(ctx)
        deco.addView(HeroBackdrop(ctx, R.drawable.tour_bg_4), FrameLayout.LayoutParams(-1, -1))
        deco.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(ctx, 56), dp(ctx, 8))
            addView(wdMarker(ctx))
            addView(label(ctx, title, 28f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0) })
        }, FrameLayout.LayoutParams(-1, -2))
        into.addView(deco, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Leaves a 20 dp blank strip at the bottom of the screen.
     */
    override fun footer(into: LinearLayout) { into.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 20))) }
    override fun load(then: (Api.Res) -> Unit) { WdApi.standings(ctx, seasonId, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        // Taps on the highlighted player's own row do nothing, which avoids stacking a second copy
        // of that player's screen. Every other row opens that player, with an empty name if none
        // is given.
        wdStandings(ctx, into, j, highlight) { id, nm -> if (highlight == null || id != highlight) nav?.let { n -> n.push(WdPlayerScreen(ctx, n, id, nm ?: "")) } }
        return ""
    }
}
