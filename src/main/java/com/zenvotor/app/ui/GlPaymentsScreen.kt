package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Entry-fee payments of an event: the tally, and one row per participant with a paid switch.
 * A finished event ([locked]) shows the list without switches. Each change goes to the server
 * at once and then tells [onChanged], so the settings page reads the tally again.
 */
class GlPaymentsScreen(
    ctx: Context,
    nav: Nav,
    private val eventId: String,
    private val eventName: String,
    private val locked: Boolean,
    private val onChanged: () -> Unit,
) : ApiScreen(ctx, "", "Nobody to pay yet", nav) {

    override val parentTitle = "settings"
    override val showsStatus = false

    override fun load(then: (Api.Res) -> Unit) = Api.entryFees(ctx, eventId, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        into.addView(ctx.glTitle("Payments"))
        val t = j.optJSONObject("tally")
        into.addView(ctx.glFoot(listOfNotNull(eventName,
            t?.let { "${it.optInt("paidCount", 0)} of ${it.optInt("expected", 0)} paid" }).joinToString(" · ")))
        val arr = j.optJSONArray("participants") ?: return null
        if (arr.length() == 0) return null
        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { p -> payRow(p) }
        into.addView(ctx.glGroup(rows, 16), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        return ""
    }

    private fun payRow(p: JSONObject): LinearLayout {
        val pid = p.str("participantId")
        val name = p.str("displayName") ?: "Player"
        val paid = p.optBoolean("paid", false)
        val sw = if (locked || pid == null) null else UiSwitch(ctx, paid) { on -> mark(pid, name, on) }
        return ctx.glRow(null, 0, name, sub = if (p.optBoolean("isJunior", false)) "Junior" else null,
            value = if (sw == null) (if (paid) "Paid" else "Not paid") else null, right = sw)
    }

    private fun mark(pid: String, name: String, paid: Boolean) {
        Api.markPaid(ctx, eventId, pid, paid) { r ->
            when (r) {
                is Api.Res.Ok -> { snack(if (paid) "$name has paid." else "$name is marked unpaid."); onChanged(); reload() }
                is Api.Res.Err -> { snack(r.message, 0xFFF87171.toInt()); reload() }
            }
        }
    }
}
