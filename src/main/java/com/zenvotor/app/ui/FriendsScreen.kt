/*
 * Lists the signed-in player's friends below a block of incoming friend requests, within
 * ApiScreen's load-then-fill cycle. load fires the friends call and the incoming-requests call
 * together. It keeps the requests in a field and hands only the friends answer to then, once both
 * have replied. fill reads that field first, then builds both lists with the same row builder;
 * every row pushes the player's page.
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

/** The signed-in player's friends, with the friend requests waiting for them on top. */
class FriendsScreen(ctx: Context, nav: Nav) :
    ApiScreen(ctx, "people", "No friends yet", nav) {

    override val subtitle = "Friends you play with and players you follow."
    override val heroArt: Int? = R.drawable.empty_following
    override fun header(into: LinearLayout) {
        nav?.let { into.addView(peopleTabs(ctx, it, "friends"), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 4) }) }
    }

    private var requests: JSONArray? = null

    override fun load(then: (Api.Res) -> Unit) {
        // Friends and requests load in parallel; `then` runs with the friends answer once both are in.
        var pending = 2
        var res: Api.Res? = null
        // pending reaches zero only on the second answer, whichever arrives first. The friends
        // callback sets res before calling done(), so res is present by the time the count runs
        // out.
        fun done() { if (--pending == 0) (res ?: return).let(then) }
        Api.friends(ctx) { res = it; done() }
        // A failed requests call leaves requests null, and fill then draws no request block.
        Api.friendRequestsIncoming(ctx) { requests = (it as? Api.Res.Ok)?.array; done() }
    }

    private fun rowsOf(arr: JSONArray, sub: (String?) -> String): List<View> {
        val rows = mutableListOf<View>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // An entry without a userId is skipped, since its row would have no player page to
            // open.
            val uid = o.str("userId") ?: continue
            val name = o.str("displayName") ?: o.str("username") ?: "—"
            rows.add(ctx.personRow(name, sub(o.str("username")), 0x99FFFFFF.toInt(), o.str("avatarUrl"), o.str("countryCode"),
                onClick = { nav?.push(PlayerScreen(ctx, nav!!, uid, name, "friends")) }))
        }
        return rows
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val arr = ok.array ?: return null
        requests?.let { rq ->
            val rows = rowsOf(rq) { "Wants to be your friend" }
            if (rows.isNotEmpty()) {
                // The Requests head appears only when at least one request row was built.
                into.addView(dsCountHead(ctx, "Requests", rows.size, 18))
                into.addPeopleCard(rows, 0)
            }
        }
        if (arr.length() == 0) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_people, "No friends yet", "Add a player as a friend from their profile to see them here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            return ""
        }
        // Friends show "@username" under their name, or an empty line when they have no username.
        val rows = rowsOf(arr) { u -> u?.let { "@$it" } ?: "" }
        into.addView(dsCountHead(ctx, "Friends", rows.size, 18))
        into.addPeopleCard(rows, 0)
        return ""
    }
}
