/*
 * Shows the players and the clubs the signed-in player follows, as two card lists. load starts
 * both requests at once. It stores the clubs array in a field and passes only the players response
 * to then. fill builds the player rows and then calls clubsSection, which reads that field, so the
 * club list depends on load having finished first. Each club row has its own unfollow button,
 * which hides the row when the request succeeds.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray

/** People the signed-in player follows. */
class FollowingPeopleScreen(ctx: Context, nav: Nav) :
    ApiScreen(ctx, "people", "You do not follow anyone yet", nav) {

    override val subtitle = "Friends you play with and players you follow."
    override val heroArt: Int? = R.drawable.empty_following
    override fun header(into: LinearLayout) {
        nav?.let { into.addView(peopleTabs(ctx, it, "following"), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 4) }) }
    }

    /**
     * Written by load before its final callback runs; it stays null if the clubs request fails,
     * and then clubsSection adds nothing.
     */
    private var clubs: JSONArray? = null

    override fun load(then: (Api.Res) -> Unit) {
        // Players and clubs load in parallel; `then` runs once both have answered.
        var pending = 2
        var res: Api.Res? = null
        // Both callbacks decrement the shared counter, and only the second to arrive passes on the
        // players result, so the order of the answers does not matter.
        fun done() { if (--pending == 0) (res ?: return).let(then) }
        Api.following(ctx) { res = it; done() }
        Api.followedClubs(ctx) { clubs = (it as? Api.Res.Ok)?.json?.optJSONArray("clubs"); done() }
    }

    private fun clubsSection(into: LinearLayout) {
        val arr = clubs ?: return
        if (arr.length() == 0) return
        val rows = mutableListOf<View>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val clubId = o.str("id") ?: continue
            val name = o.str("name") ?: "Club"
            // For example, city "Oslo" and a country code that countryNameOf resolves give "Oslo,
            // " plus the country name. Missing parts are dropped, and if both are missing the
            // result is an empty string, which the next step discards.
            val loc = listOfNotNull(o.str("city"), countryNameOf(o.str("countryCode"))).joinToString(", ")
            val fc = o.optInt("followersCount", 0)
            // With fc = 1 and loc "Oslo" this gives "Oslo · 1 follower"; with fc = 0 and no
            // location it gives just "0 followers".
            val sub = listOfNotNull(loc.ifEmpty { null }, if (fc == 1) "1 follower" else "$fc followers").joinToString(" \u00b7 ")
            // Declared before the button so the button's callback can hide this row; it is
            // assigned before the row is shown, so no click can reach it unset.
            lateinit var row: View
            val unfollow = uiTertiary(ctx, "Unfollow") {
                Api.clubFollow(ctx, clubId, false) { r ->
                    if (r is Api.Res.Ok) row.visibility = View.GONE
                    else into.uiSnackbar("Couldn't unfollow. Try again.", 0xFFF87171.toInt())
                }
            }
            row = ctx.personRow(
                name, sub, 0x99FFFFFF.toInt(), o.str("logoUrl"),
                onClick = { nav?.push(ClubShowcaseScreen(ctx, nav!!, clubId, name)) },
                trailing = unfollow
            )
            rows.add(row)
        }
        into.addView(dsCountHead(ctx, "Clubs", rows.size, 24))
        addPeopleCard(into, rows, 0)
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val arr = ok.array ?: return null
        if (arr.length() == 0) {
            val p = ctx.uiPartEmpty(R.drawable.ic_people, "You don't follow anyone yet", "Follow a player from their profile to see them here.")
            into.addView(p, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16) })
            clubsSection(into)   // still show followed clubs when no player follows
            return ""
        }
        val rows = mutableListOf<View>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a userId are skipped, so the count in the header can be lower than
            // the array length.
            val uid = o.str("userId") ?: continue
            // The name falls back to the username and then to a dash; the subtitle is "@username",
            // or empty when there is no username.
            val name = o.str("displayName") ?: o.str("username") ?: "—"
            rows.add(ctx.personRow(name, o.str("username")?.let { "@$it" } ?: "", 0x99FFFFFF.toInt(), o.str("avatarUrl"),
                onClick = { nav?.push(PlayerScreen(ctx, nav!!, uid, name, "following")) }))
        }
        into.addView(dsCountHead(ctx, "Following", rows.size, 18))
        addPeopleCard(into, rows, 0)
        clubsSection(into)
        return ""
    }
}
