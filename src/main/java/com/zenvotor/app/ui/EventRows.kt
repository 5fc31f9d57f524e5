package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.eventRowStatus
import com.zenvotor.app.core.leagueEventLive
import com.zenvotor.app.net.str
import org.json.JSONObject

// The event rows of league and club pages: a row's shape, the live card, the plain row, the hero
// of the page and a meta line.

/** One event as the rows read it: a league entry wraps its tournament, whose fields win. */
fun eventRowShape(e: JSONObject): JSONObject {
    val t = e.optJSONObject("tournament") ?: return e
    val out = JSONObject(t.toString())
    for (k in e.keys()) if (k != "tournament" && !out.has(k)) out.put(k, e.get(k))
    return out
}

private fun Context.eventWhen(e: JSONObject): String? =
    listOfNotNull(str(e, "scheduledStartAt")?.let { fmtWhen(it) }, str(e, "venueName") ?: str(e, "city")).joinToString(" · ").ifEmpty { null }

/** A live event as a card: the live chip, its name and how far it is. */
fun Context.liveCard(e: JSONObject, onTap: () -> Unit): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply { cornerRadius = dpf(16); setColor(GL.CARD) }
    setPadding(dp(14), dp(12), dp(14), dp(12))
    addView(glLiveChip(if (shownStatus(e) == "paused") "ON PAUSE" else "LIVE"))
    addView(label(str(e, "name") ?: "Event", 16f, 0xFFF2F5F9.toInt(), true).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(8), 0, 0)
    })
    val progress = e.optJSONObject("progress")
    eventRowStatus(shownStatus(e), str(e, "stage"), progress?.optInt("done"), progress?.optInt("total"), eventWhen(e))?.let {
        addView(label(it, 13f, 0x99FFFFFF.toInt()).apply { setPadding(0, dp(2), 0, 0) })
    }
    isClickable = true
    foreground = rectRipple(dpf(16), null)
    setOnClickListener { onTap() }
}

/** An event as a grouped-list row: its name, when and where, and its state. */
fun eventRow(ctx: Context, e: JSONObject, onTap: () -> Unit): View {
    val status = shownStatus(e)
    val line = eventRowStatus(status, str(e, "stage"), null, null, ctx.eventWhen(e))
    val value = when {
        status == "paused" -> "On pause"
        leagueEventLive(status) -> "Live"
        status == "completed" -> "Final"
        e.has("confirmedCount") -> "${e.optInt("confirmedCount")} in"
        else -> null
    }
    return ctx.glGroup(listOf(ctx.glRow(R.drawable.ic_calendar, 0xFF22D3EE.toInt(), str(e, "name") ?: "Event", line, value) { onTap() }))
}

/** A small icon and text pair under a row's title. */
fun brMeta(ctx: Context, icon: Int, text: String): View = ctx.row(0, ctx.dp(5)).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(icon(ctx, icon, 0x99FFFFFF.toInt(), 13), LinearLayout.LayoutParams(ctx.dp(13), ctx.dp(13)))
    addView(ctx.label(text, 12.5f, 0x99FFFFFF.toInt()))
}

/** A page's hero: logo, name, chips, who runs it, and its counts ("12" over "events"). */
fun heroHead(
    ctx: Context, kind: String, name: String, sub: String?, chips: List<Pair<String, Int>>, logoUrl: String?,
    counts: List<Pair<String, String>>,
): View = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(ctx.dp(4), ctx.dp(8), ctx.dp(4), ctx.dp(8))
    val top = ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL }
    top.addView(markSquare(ctx, name, 56, 14, logoUrl))
    top.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(ctx.label(name, 22f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        if (sub != null) addView(ctx.label(sub, 13f, 0x99FFFFFF.toInt()))
        if (chips.isNotEmpty()) addView(ctx.row(0, ctx.dp(6)).apply {
            setPadding(0, ctx.dp(6), 0, 0)
            chips.forEach { (t, c) -> addView(ctx.label(t.uppercase(), 11f, c, true)) }
        })
    }, LinearLayout.LayoutParams(0, -2, 1f))
    contentDescription = "$kind $name"
    addView(top)
    if (counts.isNotEmpty()) addView(ctx.row(0, ctx.dp(24)).apply {
        setPadding(0, ctx.dp(14), 0, 0)
        counts.forEach { (n, what) ->
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(number(ctx, n, 20f, 0xFFF2F5F9.toInt()))
                addView(ctx.label(what, 12f, 0x99FFFFFF.toInt()))
            })
        }
    })
}

@JvmName("liveCardOf")
fun liveCard(ctx: Context, e: JSONObject, onTap: () -> Unit): View = ctx.liveCard(e, onTap)
