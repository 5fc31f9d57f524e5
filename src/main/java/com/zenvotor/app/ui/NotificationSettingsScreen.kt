package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * What the player is told about, and how: one card per kind of notification with a switch per
 * channel (push, email). A switch saves at once through [Api.notificationPrefsSave]; a refused
 * save puts it back.
 */
class NotificationSettingsScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "notifications", "Nothing to set yet", nav) {

    override val parentTitle = "settings"

    override fun load(then: (Api.Res) -> Unit) { Api.notificationPrefs(ctx, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val arr = ok.json?.optJSONArray("preferences") ?: return null
        if (arr.length() == 0) return null
        // Rows come as eventType × channel; they are grouped by eventType in the order given.
        val byType = LinkedHashMap<String, MutableList<Pair<String, Boolean>>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val type = o.str("eventType") ?: continue
            val channel = o.str("channelType") ?: continue
            byType.getOrPut(type) { mutableListOf() } += channel to o.optBoolean("isEnabled", false)
        }
        byType.forEach { (type, channels) ->
            into.addView(ctx.uiSectionHead(humanEnum(type)))
            val rows = ArrayList<View>()
            channels.forEach { (channel, on) ->
                lateinit var sw: UiSwitch
                sw = UiSwitch(ctx, on) { v ->
                    Api.notificationPrefsSave(ctx, type, channel, v) { r ->
                        if (r !is Api.Res.Ok) { sw.set(!v); snack("Couldn't save. Try again.", 0xFFF87171.toInt()) }
                    }
                }
                rows.add(ctx.uiSettingRow(null, humanEnum(channel), "", null, sw))
            }
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }
        return ""
    }
}
