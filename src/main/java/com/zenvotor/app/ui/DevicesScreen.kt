/*
 * Lists the account's signed-in sessions and lets the user revoke them. load asks Api.sessions,
 * and fill turns the "sessions" array into DeviceRow values, orders them with devicesOrder and
 * builds either an empty state or a counted card of rows. fill then adds a "sign out of all other
 * devices" card in both cases. A tap on a tappable row or on that card opens a confirm sheet;
 * confirming starts a revoke guarded by busy. Success shows a snack and calls reload(), which
 * redraws the list.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.DeviceRow
import com.zenvotor.app.core.deviceChips
import com.zenvotor.app.core.deviceRowOf
import com.zenvotor.app.core.deviceSeenLine
import com.zenvotor.app.core.deviceSignOutTitle
import com.zenvotor.app.core.deviceTappable
import com.zenvotor.app.core.devicesOrder
import com.zenvotor.app.core.devicesSignedOutText
import com.zenvotor.app.net.Api
import org.json.JSONObject

// Devices: the account's signed-in sessions.
// Sign out one device from its row, or every other device.
class DevicesScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "", "", nav) {
    override val showsStatus = false
    override val parentTitle = "settings"
    private var busy = false    // revoke in flight — tapping another is a no-op until it settles

    override fun header(into: LinearLayout) {
        into.addView(ctx.dsPageTitle("Devices", "Where you're signed in"))
    }

    /**
     * The two skeleton blocks take the place of the device card and the sign-out card that fill
     * adds.
     */
    override fun loading(into: LinearLayout) {
        into.addView(ctx.uiSkeleton(196, 16),
            LinearLayout.LayoutParams(-1, ctx.dp(196)).apply { topMargin = ctx.dp(52) })
        into.addView(ctx.uiSkeleton(56, 16),
            LinearLayout.LayoutParams(-1, ctx.dp(56)).apply { topMargin = ctx.dp(24) })
    }

    /**
     * Whatever the error, the screen shows one error state whose retry action calls reload().
     */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(-1, -2))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) = Api.sessions(ctx, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // A body that lacks JSON or a sessions array returns null before any view is added.
        val rows = (ok.json ?: return null).optJSONArray("sessions") ?: return null
        val devices = devicesOrder(buildList {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                // The lookup maps both an absent key and JSONObject.NULL to Kotlin null, so
                // deviceRowOf sees one kind of missing value. Entries it rejects are dropped, as
                // are array entries that are not objects.
                deviceRowOf { k -> o.opt(k).takeUnless { it == null || it == JSONObject.NULL } }?.let(::add)
            }
        })

        if (devices.isEmpty()) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_lock, "No devices yet",
                "Phones, tablets and browsers you sign in on show up here."),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        } else {
            // now and zone are taken once, so every row's last-seen line is measured from the same
            // instant.
            val zone = CoreZone.system()
            val now = System.currentTimeMillis()
            into.addView(ctx.dsCountHead("Signed in", devices.size, 18))
            into.addView(ctx.uiSettingCard(devices.map { d -> row(d, now, zone) }), LinearLayout.LayoutParams(-1, -2))
        }
        // others is computed whether or not the list is empty, and the sign-out-all card below is
        // added in both branches. The list is fixed at fill time; askAll sees it as it was when
        // the card was built.
        val others = devices.filter { !it.current }
        into.addView(
            ctx.uiSettingCard(listOf(
                ctx.uiSettingRow(null, "Sign out of all other devices", null, null, null,
                    false, 0xFFF87171.toInt()) { askAll(others) }
                    .apply {
                        minimumHeight = ctx.dp(64)
                        setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
                        // Index 0 puts the icon tile ahead of the children the setting row already
                        // holds.
                        addView(ctx.dsIconTile(R.drawable.ic_sign_out, 0xFFFE5C5D.toInt(), 40, 20),
                            0, LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)))
                    })),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(24) })
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))
        return ""
    }

    private fun row(d: DeviceRow, now: Long, zone: CoreZone): View {
        // A chip column exists only when deviceChips returns at least one chip. Otherwise it is
        // null, and the row keeps its full 14 dp end padding (see the padding below) instead of 4
        // dp.
        val chipColumn = deviceChips(d).takeIf(List<*>::isNotEmpty)?.let { chips ->
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL // chips stacked, each aligned to the end
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setPadding(ctx.dp(8), 0, ctx.dp(10), 0)
                chips.forEachIndexed { i, (text, go) ->
                    addView(ctx.uiStatusChip(text, go), LinearLayout.LayoutParams(-2, -2).apply {
                        gravity = Gravity.END
                        if (i > 0) topMargin = ctx.dp(6)
                    })
                }
            }
        }
        // Rows that deviceTappable rejects get a null tap action, so they cannot start a revoke.
        return ctx.uiSettingRow(
            null, d.label, deviceSeenLine(d.lastSeenAt, now, zone),
            null, chipColumn,
            false, 0, if (deviceTappable(d)) ({ askOne(d) }) else null
        ).apply {
            minimumHeight = ctx.dp(64)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(if (chipColumn != null) 4 else 14), ctx.dp(10))
            // The icon tile colour marks the current device apart from the others.
            addView(ctx.dsIconTile(R.drawable.ic_signal,
                if (d.current) 0xFF9B6BFF.toInt() else 0x99FFFFFF.toInt(), 40, 20), 0,
                LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)))
        }
    }

    private fun askOne(d: DeviceRow) {
        if (busy) return
        ctx.uiConfirmSheet(deviceSignOutTitle(d.label),
            "That device will need to sign in again.", "Sign out", "Cancel") {
            busy = true    // swallow a double-tap (or taps on other rows) until the revoke settles
            // busy is cleared first, on every result, so a failed revoke does not leave later taps
            // ignored.
            Api.sessionRevoke(ctx, d.id) { r ->
                busy = false
                // If the call fails and carries no error message, or a blank one, the snack falls
                // back to fixed text.
                when {
                    // Already gone counts as done.
                    r is Api.Res.Ok || (r as? Api.Res.Err)?.code == 404 -> { snack(devicesSignedOutText(1, d.label)); reload() }
                    else -> snack((r as? Api.Res.Err)?.message?.takeIf(String::isNotBlank) ?: "Couldn't sign out that device. Try again.",
                        0xFFF87171.toInt())
                }
            }
        }
    }

    private fun askAll(others: List<DeviceRow>) {
        if (busy) return
        ctx.uiConfirmSheet("Sign out of all other devices?",
            "Every other phone, tablet and browser will need to sign in again.", "Sign out", "Cancel") {
            busy = true    // swallow a double-tap until the revoke settles
            Api.sessionsRevokeOthers(ctx) { r ->
                busy = false
                // Only an Ok that carries a body counts as success. An Ok with null JSON goes to
                // the error branch, where the message falls back to the fixed text because r is
                // not an Err.
                val json = (r as? Api.Res.Ok)?.json
                if (json != null) {
                    // A missing "revoked" field reads as 0.
                    val n = json.optInt("revoked", 0)
                    // singleOrNull passes a label only when exactly one other device was listed;
                    // with two or more others it passes null.
                    snack(devicesSignedOutText(n, others.singleOrNull()?.label))
                    reload()
                } else {
                    snack((r as? Api.Res.Err)?.message?.takeIf(String::isNotBlank) ?: "Couldn't sign out the other devices. Try again.",
                        0xFFF87171.toInt())
                }
            }
        }
    }
}
