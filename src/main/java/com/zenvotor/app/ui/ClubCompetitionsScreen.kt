package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api

/**
 * Club Competitions screen, hosting the shared [ClubCompetitionsPart]. A "talks" start part
 * opens on "competitions" instead.
 */
class ClubCompetitionsScreen(ctx: Context, nav: Nav, mine: Boolean, startPart: String = "competitions") :
    ApiScreen(ctx, "", "", nav) {
    override val showsStatus = false
    override val parentTitle = "clubs"
    override val refillOnLayoutChange = true

    /** Snapshot of [ClubCompsChanges.version] — see [ClubCompsChanges]. */
    private var compsSeen = ClubCompsChanges.version

    /** A competition changed since this snapshot? Then mark stale so this re-show re-fetches. */
    override fun onShow() {
        // The snapshot is refreshed before marking stale, so only one re-fetch happens for each
        // change.
        if (ClubCompsChanges.version != compsSeen) {
            compsSeen = ClubCompsChanges.version
            markStale()
        }
        // The stale mark is set before super.onShow() runs, so this same show re-fetches.
        super.onShow()
    }

    /** The shared part that loads and draws the list, starting on [startPart] and, when
     * [mine], on our own account. */
    private val partView = ClubCompetitionsPart(ctx, { this.nav }, { reload() }, mine).also {
        // Any start part other than "talks" is passed through unchanged.
        it.part = if (startPart == "talks") "competitions" else startPart
    }

    override fun header(into: LinearLayout) {
        into.addView(dsHeroHeader(ctx, "Club Competitions",
            "Leagues and Friendlies between clubs, their fixtures and talks.", R.drawable.tour_bg_3),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(4) })
    }

    override fun loading(into: LinearLayout) { partView.loading(into) }

    /**
     * The part holds its own data, so the Ok result passed on is empty and fill ignores it.
     */
    override fun load(then: (Api.Res) -> Unit) { partView.load { then(Api.Res.Ok(null, null, "")) } }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        partView.fill(into)
        return ""
    }

}
