package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/** A brand's verification requests waiting for an answer: approve or reject each. */
class VerificationScreen(
    ctx: Context, nav: Nav,
    private val orgId: String,
    private val orgName: String,
) : ApiScreen(ctx, "", "", nav) {

    override val parentTitle = orgName.ifBlank { "brand" }
    /** One answer in flight at a time, so a double tap sends nothing extra. */
    private var busy = false

    override fun header(into: LinearLayout) {
        into.addView(dsPageTitle(ctx, "Verification requests", "Players who ask $orgName to confirm them."))
    }

    override fun load(then: (Api.Res) -> Unit) { Api.brandVerifications(ctx, orgId, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val arr = ok.json?.optJSONArray("requests") ?: return null
        if (arr.length() == 0) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_check, "Nothing waiting", "New verification requests show up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            return ""
        }
        val rows = ArrayList<View>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.str("id") ?: continue
            val who = o.optJSONObject("user")
            val name = who?.str("displayName") ?: who?.str("username") ?: "Player"
            val answer = ctx.row(0, dp(ctx, 8)).apply {
                addView(uiTertiary(ctx, "Reject") { decide(id, false) })
                addView(uiSecondary(ctx, "Approve") { decide(id, true) })
            }
            rows.add(ctx.personRow(name, o.str("note") ?: "", 0x99FFFFFF.toInt(), who?.str("avatarUrl"), who?.str("countryCode"), trailing = answer))
        }
        into.addView(dsCountHead(ctx, "Waiting", rows.size, 18))
        into.addPeopleCard(rows, 0)
        return ""
    }

    private fun decide(id: String, approve: Boolean) {
        if (busy) return
        busy = true
        val done: (Api.Res) -> Unit = { r ->
            busy = false
            if (r is Api.Res.Ok) reload() else snack((r as? Api.Res.Err)?.message ?: "Couldn't save. Try again.", 0xFFF87171.toInt())
        }
        if (approve) Api.verificationApprove(ctx, id, done) else Api.verificationReject(ctx, id, null, done)
    }
}
