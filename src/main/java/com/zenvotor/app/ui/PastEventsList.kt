/*
 * Builds the past-events section inside a caller-supplied LinearLayout: a heading with a count,
 * then either an empty-state message or the events from leagueHistory split into month cards. fill
 * walks the list in the order it is returned, adds a month heading whenever the month key changes,
 * and buffers rows until flush turns them into one glGroup card. Each row comes from historyRow,
 * which reads the event JSON directly and passes that same JSONObject to open when tapped.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.leagueHistory
import com.zenvotor.app.core.leagueHistoryKey
import com.zenvotor.app.core.leagueHistoryMonth
import com.zenvotor.app.net.str
import org.json.JSONObject

/** Finished events, grouped by month into cards; tapping a row calls [open] with that event. */
class PastEventsList(private val ctx: Context, private val open: (JSONObject) -> Unit) {
    private fun gap() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) }

    fun fill(into: LinearLayout, shaped: List<JSONObject>, title: String = "past events", empty: String = "Finished events land here, the latest on top."): String {
        // past is whatever leagueHistory returns for these extractors; its size goes into the
        // heading and its order is the display order, since fill does not sort.
        val past = leagueHistory(shaped, { it.str("status") },
            { parseIso(it.str("completedAt")) }, { parseIso(it.str("scheduledStartAt")) }, { parseIso(it.str("createdAt")) })
        val c = ctx
        // For example, title "past events" with three events gives "Past events · 3".
        into.addView(c.glSectionHead("${title.replaceFirstChar { it.uppercase() }} · ${past.size}"))
        // With no events, into gets only the heading and the empty message, and no month cards.
        if (past.isEmpty()) { into.addView(c.glEmpty(empty), LinearLayout.LayoutParams(-1, -2)); return "" }

        // Months are bucketed in the device's time zone, so an event close to midnight at a month
        // boundary can fall in different months on different devices.
        val zone = CoreZone.system()
        var lastMonth: String? = null; var rows: MutableList<View> = mutableListOf()
        // Adds the buffered rows as one glGroup card and starts a new buffer; it does nothing when
        // the buffer is empty, so no empty cards are added.
        fun flush() { if (rows.isEmpty()) return; into.addView(c.glGroup(rows, 14), LinearLayout.LayoutParams(-1, -2)); rows = mutableListOf() }
        past.forEach { ev ->
            val whenMs = leagueHistoryKey(parseIso(ev.str("completedAt")), parseIso(ev.str("scheduledStartAt")), parseIso(ev.str("createdAt")))
            val month = leagueHistoryMonth(whenMs, zone)
            // The top padding is 4dp only when into holds nothing but the title heading added
            // above, so the first month sits close to it; later headings get 16dp.
            if (month != lastMonth) { flush(); into.addView(c.glSectionHead(month).apply { setPadding(dp(c, 16), dp(c, if (into.childCount > 1) 16 else 4), dp(c, 14), dp(c, 7)) }); lastMonth = month }
            rows += historyRow(ev, whenMs)
        }
        // Without this final flush, the rows of the last month would never be added.
        flush(); return ""
    }

    private fun historyRow(e: JSONObject, whenMs: Long): View {
        // A cancelled event hides the winner line and gets a CANCELLED badge instead.
        val cancelled = e.str("status") == "cancelled"
        val row = ctx.row(0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
            minimumHeight = dp(ctx, 68)
        }
        row.addView(ctx.markSquare(e.str("name") ?: "Event", 44, 11, e.str("logoUrl")))

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(ctx.label(e.str("name") ?: "Event", 16f, -854535).apply {
            typeface = Fonts.medium; setTextSize(TypedValue.COMPLEX_UNIT_SP, ctx.uiCappedSp(16f))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        // The date appears only when whenMs > 0. For example, with completedAt missing and
        // scheduledStartAt and format set, the date from scheduledStartAt and the humanEnum of
        // format are joined with " · ".
        val meta = listOfNotNull((e.str("completedAt") ?: e.str("scheduledStartAt"))?.let { fmtWhen(it) }.takeIf { whenMs > 0 },
                                 e.str("format")?.let { humanEnum(it) }).joinToString(" · ")
        if (meta.isNotEmpty()) text.addView(ctx.label(meta, 12.5f, 1392508927).oneLine().apply { setPadding(0, dp(ctx, 2), 0, 0) })
        // Shown only when winnerName is present and the event is not cancelled.
        e.str("winnerName").takeIf { !cancelled }?.let { won ->
            text.addView(ctx.row(0, dp(ctx, 5)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 3), 0, 0)
                addView(ctx.icon(R.drawable.ic_trophy, -210097, 13), LinearLayout.LayoutParams(dp(ctx, 13), dp(ctx, 13)))
                addView(ctx.label(won, 13f, -1711276033).oneLine()) }, LinearLayout.LayoutParams(-1, -2))
        }
        row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        if (cancelled) row.addView(ctx.label("CANCELLED", 11f, 1392508927, true).apply { letterSpacing = 0.06f })
        row.addView(ctx.glChevron(), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)).apply { leftMargin = dp(ctx, 4) })

        row.background = ctx.rectRipple(0f, null)
        row.isClickable = true; row.contentDescription = e.str("name") ?: "Event"
        row.setOnClickListener { row.uiHaptic(Haptic.LIGHT); open(e) }
        return row
    }
}
