package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray

/** A brand's verification requests waiting for an answer: approve or reject each; below, its journal of
 *  answered ones, where an approval can be revoked and a refused or revoked one reopened. */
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

    /** The brand's journal of answered requests, read with the inbox; null when it could not be read. */
    private var journal: JSONArray? = null

    override fun load(then: (Api.Res) -> Unit) {
        Api.brandVerifications(ctx, orgId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@brandVerifications }
            Api.verificationJournal(ctx, orgId, null) { j -> journal = (j as? Api.Res.Ok)?.json?.optJSONArray("entries"); then(r) }
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val arr = ok.json?.optJSONArray("requests") ?: return null
        if (arr.length() == 0) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_check, "Nothing waiting", "New verification requests show up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            journal(into)
            return ""
        }
        val rows = requestRows(arr, { it.str("note") ?: "" }) { _, id ->
            ctx.row(0, dp(ctx, 8)).apply {
                addView(uiTertiary(ctx, "Reject") { decide(id, false) })
                addView(uiSecondary(ctx, "Approve") { decide(id, true) })
            }
        }
        into.addView(dsCountHead(ctx, "Waiting", rows.size, 18))
        into.addPeopleCard(rows, 0)
        journal(into)
        return ""
    }

    /** Answered requests, newest first: an approved one can be revoked, a refused or revoked one reopened. */
    private fun journal(into: LinearLayout) {
        val arr = journal ?: return
        val rows = requestRows(arr, { o -> listOfNotNull(humanEnum(o.str("status") ?: "answered"), o.str("reason")).joinToString(" · ") }) { o, id ->
            when (o.str("status")) {
                "approved" -> uiTertiary(ctx, "Revoke") { answer { Api.verificationRevoke(ctx, id, null, it) } }
                "rejected", "revoked" -> uiSecondary(ctx, "Reopen") { answer { Api.verificationReopen(ctx, id, it) } }
                else -> null
            }
        }
        if (rows.isEmpty()) return
        into.addView(dsCountHead(ctx, "Answered", rows.size, 18))
        into.addPeopleCard(rows, 0)
    }

    /** A person row for each request in [arr] that has an id: its [line] and the [trailing] control for it. */
    private fun requestRows(arr: org.json.JSONArray, line: (org.json.JSONObject) -> String, trailing: (org.json.JSONObject, String) -> View?): List<View> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.str("id") ?: return@mapNotNull null
            val who = o.optJSONObject("user")
            ctx.personRow(who?.str("displayName") ?: who?.str("username") ?: "Player", line(o), 0x99FFFFFF.toInt(),
                who?.str("avatarUrl"), who?.str("countryCode"), trailing = trailing(o, id))
        }

    private fun decide(id: String, approve: Boolean) = answer { done ->
        if (approve) Api.verificationApprove(ctx, id, done) else Api.verificationReject(ctx, id, null, done)
    }

    /** Sends one answer through [send]; the lists reload once it is saved. */
    private fun answer(send: ((Api.Res) -> Unit) -> Unit) {
        if (busy) return
        busy = true
        send { r ->
            busy = false
            if (r is Api.Res.Ok) reload() else snack((r as? Api.Res.Err)?.message ?: "Couldn't save. Try again.", 0xFFF87171.toInt())
        }
    }
}
