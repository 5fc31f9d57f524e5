/*
 * Shows a single trace: load fetches it by id through Api.trace, and fill turns the successful
 * JSON into a column of views in fixed order, namely by-line, optional type chip, metrics,
 * caption, details, media and finally a match-facts slot. That last slot is filled asynchronously
 * by a second request, Api.traceMatchFacts, issued from inside fill. A generation token taken
 * before that request is checked in its callback, so results arriving after the generation has
 * changed are dropped without touching the views. Every match-facts outcome replaces whatever
 * follows the slot's first child, so the slot never shows two results at once.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

// A single publication, rendered from the raw trace JSONObject. "Match facts" load
// separately and are appended below the main content.
class TraceScreen(
    ctx: Context,
    nav: Nav,
    private val id: String,
    title: String,
) : ApiScreen(
    ctx = ctx,
    heading = title.ifBlank { "Publication" },
    emptyText = "Nothing in this trace",
    nav = nav,
) {

    override val parentTitle: String = "traces"

    // The caller's callback is passed straight through, so the Api.Res for this screen's id
    // reaches whichever callback the caller supplied.
    override fun load(then: (Api.Res) -> Unit) {
        Api.trace(ctx, id, then)
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // An Ok result without a JSON body returns null before adding any view; every other path
        // adds views and ends by returning an empty string.
        val json = ok.json ?: return null

        // Author line, with the creation time when present.
        val byLine = listOfNotNull("By ${nameOf(json)}", str(json, "createdAt")?.let { fmtWhen(it) })
            .joinToString(" · ")
        // listOfNotNull drops the time when createdAt is absent, so the line reads either "By X"
        // or "By X · <formatted time>".
        into.addView(
            ctx.label(byLine, 15f, Color.rgb(138, 148, 173)).apply {
                maxLines = 2
                setPadding(dp(ctx, 2), dp(ctx, 4), 0, 0)
            },
        )

        // Chip -- only rendered when a non-blank type actually exists.
        str(json, "eventType")?.takeIf { it.isNotBlank() }?.let { type ->
            val chips = UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8))
            chips.addView(dsStatusPill(ctx, R.drawable.ic_traces, humanEnum(type), Color.rgb(155, 107, 255)))
            into.addView(chips, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }

        // Metrics -- likes/comments always; views only when present.
        val metrics = buildList {
            // Missing counts fall back to 0, so likes and comments always appear, and in that
            // order.
            add(json.optInt("likesCount", 0).toString() to "likes")
            add(json.optInt("commentsCount", 0).toString() to "comments")
            // Views are added only when the key exists and is not JSON null; a present 0 still
            // shows, and fmtInt receives the raw untyped value.
            json.opt("viewsCount").takeIf { it != null && it != JSONObject.NULL }?.let { add(fmtInt(it) to "views") }
        }
        into.addView(dsNumbersWell(ctx, metrics), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })

        // Caption block.
        str(json, "traceEditorCaption")?.let { caption ->
            into.addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ctx.dsGlass(18)
                    setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
                    addView(
                        ctx.uiAbout(caption, 14f, 0, Color.rgb(242, 245, 249)),
                        LinearLayout.LayoutParams(-1, -2),
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) },
            )
        }

        // Details -- the subject type, when present.
        val detailRows = buildList {
            // A blank subjectType is treated like a missing one, so this list holds either zero
            // rows or one row.
            str(json, "subjectType")?.takeIf { it.isNotBlank() }?.let { subject ->
                add(ctx.uiSettingRow(R.drawable.ic_info, "About", null, humanEnum(subject), null, false))
            }
        }
        // The Details header is added only when there is a row to put under it.
        if (detailRows.isNotEmpty()) {
            into.addView(ctx.uiSectionHead("Details"))
            into.addView(uiSettingCard(ctx, detailRows), LinearLayout.LayoutParams(-1, -2))
        }

        // Media -- one row per item, labelled by kind.
        json.optJSONArray("media")?.takeIf { it.length() > 0 }?.let { media ->
            val rows = orderedTraceMedia(media).map { m ->
                ctx.uiSettingRow(
                    R.drawable.ic_camera,
                    if (str(m, "kind") == "video") "Video" else "Photo",
                    null,
                    null,
                    null,
                    false,
                )
            }
            // Any kind other than "video", including a missing kind, is labelled Photo; the count
            // shown is the number of rows built from orderedTraceMedia's result.
            into.addView(ctx.dsCountHead("Media", rows.size))
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }

        // Called last, so the match-facts slot always sits below the media section.
        addMatchFacts(into)
        return ""
    }

    // Appended after the main content -- "not supported" reads as a clean empty state,
    // not an error.
    private fun addMatchFacts(into: LinearLayout) {
        // The token is captured before the request, and the callback compares it through isCurrent
        // to discard responses from a superseded generation.
        val token = generationNow()
        // Deferred slot that holds a one-line placeholder until the result arrives.
        val slot = deferred(into, "match facts", ::reserveOneLine)
        Api.traceMatchFacts(ctx, id) { r ->
            if (!isCurrent(token)) return@traceMatchFacts
            // Failed responses and Ok responses without JSON both end in the same "unavailable"
            // state.
            val json = (r as? Api.Res.Ok)?.json
            if (json == null) {
                showEmpty(slot, R.drawable.ic_signal, "Match facts unavailable", "Pull down to try again.")
                return@traceMatchFacts
            }
            // A missing "supported" flag counts as false; the optional code becomes the body text,
            // or the body is null when absent.
            if (!json.optBoolean("supported", false)) {
                showEmpty(
                    slot,
                    R.drawable.ic_info,
                    "This trace is not about a match",
                    str(json, "code")?.let { humanEnum(it) },
                )
                return@traceMatchFacts
            }
            val items = json.optJSONArray("items")
            // A missing array and an empty array are handled alike.
            if (items == null || items.length() == 0) {
                showEmpty(slot, R.drawable.ic_target, "No checkouts or 100+ visits recorded", null)
                return@traceMatchFacts
            }
            // Clear any previous children beyond the sticky title (idempotent re-render).
            while (slot.childCount > 1) slot.removeViewAt(1)
            val rows = mutableListOf<View>()
            for (i in 0 until items.length()) {
                // Null entries are skipped, so the card can hold fewer rows than items.length().
                val item = items.optJSONObject(i) ?: continue
                // Missing numbers default to 1; for example {"setNumber":2} gives "Set 2 · Leg 1".
                val title = "Set ${item.optInt("setNumber", 1)} · Leg ${item.optInt("legNumber", 1)}"
                val points = item.optInt("visitTotalPoints", 0)
                // Checkouts add the dart only when it is present and non-null, e.g. dart 3 gives
                // "Checkout on dart 3"; any other category reads "High visit".
                val subtitle = if (item.optString("category") == "checkout") {
                    val dart = item.opt("checkoutDartNumber")
                        .takeIf { it != null && it != JSONObject.NULL }?.let { " on dart ${fmtInt(it)}" } ?: ""
                    "Checkout$dart"
                } else {
                    "High visit"
                }
                rows.add(
                    ctx.uiSettingRow(
                        if (item.optString("category") == "checkout") R.drawable.ic_target else R.drawable.ic_flame,
                        subtitle,
                        title,
                        null,
                        number(ctx, points.toString(), 16f, Color.rgb(242, 245, 249)).apply { setPadding(0, 0, dp(ctx, 10), 0) },
                        false,
                    ),
                )
            }
            slot.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }
    }

    // Used by every non-item outcome of addMatchFacts; it keeps child 0 and swaps everything after
    // it for one empty-state view.
    private fun showEmpty(layout: LinearLayout, icon: Int, title: String, body: String?) {
        // Clear any previous children beyond the sticky title (idempotent re-render).
        while (layout.childCount > 1) layout.removeViewAt(1)
        layout.addView(ctx.uiPartEmpty(icon, title, body), LinearLayout.LayoutParams(-1, -2))
    }
}
