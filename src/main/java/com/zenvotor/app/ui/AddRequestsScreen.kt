/*
 * Lists pending requests from organizers to add the player, each with Accept and Decline buttons.
 * The ApiScreen base calls load to fetch /me/add-requests, and fill then builds one row per
 * request object, or an empty-state part when there are none. The status header is turned off, and
 * the page title, skeleton and error state are supplied here; the error state's retry calls
 * reload. Each button calls act, which POSTs to that request's accept or decline path, shows a
 * snack with the outcome and reloads the list. The busy flag allows one action in flight at a
 * time.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import org.json.JSONObject

/** Requests from organizers to add you. Nothing happens until you accept. */
class AddRequestsScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "", "", nav) {
    private var busy = false

    override val showsStatus = false

    override fun header(into: LinearLayout) { into.addView(dsPageTitle(ctx, "Requests to add you", "Organizers who want to add you. Nothing happens until you accept.")) }
    override val parentTitle = "profile"

    // A skeleton block while loading; the standard error state retries through reload().
    override fun loading(into: LinearLayout) {
        into.addView(uiSkeleton(ctx, 132, 16),
            LinearLayout.LayoutParams(-1, dp(ctx, 132)).apply { topMargin = dp(ctx, 24) })
    }

    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(uiErrorState(ctx) { reload() }, LinearLayout.LayoutParams(-1, -2)); return true
    }

    override fun load(then: (Api.Res) -> Unit) { Api.call(ctx, "/me/add-requests", then = then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        // Entries that are not objects are dropped. A missing "requests" array gives an empty
        // list, so the empty state is shown.
        val rows = ok.json?.optJSONArray("requests")?.let { a -> (0 until a.length()).map { a.optJSONObject(it) }.filterNotNull() } ?: emptyList()
        if (rows.isEmpty()) {
            into.addView(uiPartEmpty(ctx, R.drawable.ic_lock, "No requests waiting", "When an organizer wants to add you, it shows up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            return ""
        }
        into.addView(dsCountHead(ctx, "Waiting for you", rows.size, 18))
        into.addView((uiSettingCard(ctx, rows.map { row(it) })), LinearLayout.LayoutParams(-1, -2))
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))
        return ""
    }

    private fun row(o: JSONObject): View {
        // optString yields an empty string when "id" is missing, and act ignores empty ids, so
        // such a row's buttons do nothing.
        val id = o.optString("id")
        val actions =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(dsOutlinePill(ctx, "Accept", 0xFF22D3EE.toInt()) { act(id, true) })
                addView(dsOutlinePill(ctx, "Decline", 0x99FFFFFF.toInt()) { act(id, false) },
                    LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 6) })
            }
        return uiSettingRow(ctx, null, addRequestLine(o), null, trailing = actions)
    }

    private fun act(id: String, accept: Boolean) {
        // Taps that arrive while a request is still running are dropped, not queued.
        if (busy || id.isEmpty()) return
        busy = true
        Api.call(ctx, "/me/add-requests/$id/${if (accept) "accept" else "decline"}", "POST", JSONObject()) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> snack(if (accept) "Done — you're in." else "Declined.")
                is Api.Res.Err -> snack(res.message, 0xFFF87171.toInt())
            }
            reload()
        }
    }
}

/** The one-line description of an add request, by its kind. */
internal fun addRequestLine(o: JSONObject): String {
    // optString returns "" for a missing key, so ifEmpty covers both a missing and an empty value.
    // For example, kind "ladder_add" with no actorName and where "Spring" gives "An organizer
    // wants to add you to the ladder Spring". Any unknown kind falls to the generic line.
    val who = o.optString("actorName").ifEmpty { "An organizer" }
    val where = o.optString("where").ifEmpty { "Zenvotor" }
    return when (o.optString("kind")) {
        "lucky_loser_add" -> "$who wants to add you to the Lucky loser of $where"
        "brand_admin" -> "$who wants to make you an admin of $where"
        "ladder_add" -> "$who wants to add you to the ladder $where"
        "replace" -> "$who wants to put you in $where instead of another player"
        "pair_partner" -> "$who wants to play $where as a pair with you"
        else -> "$who wants to add you to $where"
    }
}
