package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str
import org.json.JSONObject

// A club's published traces: up to six tiles in rows of three, plus a publish
// link for viewers allowed to post. The block adds nothing while the club has
// nothing to show and the viewer can't publish.
//
// A hydrated repost shows the reposted trace's media; the tile itself still
// opens the item it belongs to.

fun Context.clubPublicationsBlock(
    into: LinearLayout,
    data: JSONObject?,
    clubId: String,
    clubName: String,
    nav: Nav?,
) {
    if (data == null) return
    val c = this
    val items = data.optJSONArray("items")
    val viewer = data.optJSONObject("viewer")
    // Publishing needs both the server's canPublish flag and a signed-in user.
    val canPublish = viewer != null && viewer.optBoolean("canPublish", false) && Config.signedIn(c)
    val count = items?.length() ?: 0
    // Returns before the heading, so the section adds no views at all.
    if (count == 0 && !canPublish) return

    into.addView(uiSectionHead("Publications"))
    if (count > 0 && items != null) {
        val gap = dp(c, 6)
        // At most six tiles, i.e. two full rows of three.
        val shown = minOf(count, 6)
        var row: LinearLayout? = null
        for (i in 0 until shown) {
            val item = items.optJSONObject(i) ?: continue
            val col = i % 3
            if (col == 0) {
                val newRow = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
                into.addView(newRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = if (i == 0) 0 else gap })
                row = newRow
            }
            row?.addView(c.publicationTile(item, nav, clubId), LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            ).apply { if (col != 0) leftMargin = gap })
        }
        // Spacers fill the last row so its tiles keep a third of the width.
        repeat((3 - shown % 3) % 3) {
            // Spacer count: 4 shown gives (3 - 1) % 3 = 2 spacers, 3 or 6 shown gives 0.
            row?.addView(View(c), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = gap })
        }
    }
    if (canPublish) {
        into.addView(uiTertiary("Publish from $clubName \u203a") {
            // Without nav the link does nothing.
            if (nav != null) nav.push(TracesScreen(c, nav, PostingAs(clubId, clubName, "club")))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(c, 8) })
    }
}

/** Square tile showing a publication's first media item; opens the feed at it. */
private fun Context.publicationTile(t: JSONObject, nav: Nav?, clubId: String): View {
    val c = this
    return object : FrameLayout(c) {
        init { background = homeWell(c, 12) }

        // Height follows width, so the tile stays square.
        override fun onMeasure(wSpec: Int, hSpec: Int) {
            super.onMeasure(wSpec, wSpec)
        }
    }.apply {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                // Reads the view's current size, so the rounded clip follows the measured square
                // with the same 12dp corners as the background.
                o.setRoundRect(0, 0, v.width, v.height, dpf(v.context, 12))
            }
        }
        // Without this the poster image would draw over the rounded corners.
        clipToOutline = true
        val poster = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(poster, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A hydrated repost shows the reposted trace; otherwise the item's own
        // media, else its poster.
        val target = t.optJSONObject("repostOf")
            ?.let { if (it.str("kind") == "hydrated") it.optJSONObject("trace") ?: t else t } ?: t
        val m = orderedTraceMedia(target.optJSONArray("media")).firstOrNull()
        val url = when {
            // A video's poster still is used, since the tile shows an ImageView.
            m != null && m.str("kind") == "video" -> m.str("posterUrl")
            m != null -> m.str("url")
            else -> target.str("posterUrl")
        }
        Images.into(poster, url, dp(c, 120))
        // The label is added only when no URL is found.
        if (url == null) addView(caption(c, "Image unavailable", 0xFF8A94AD.toInt(), 10.5f)
            .apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The id comes from the item, not from the reposted trace, so a tap opens the club's own
        // publication.
        val traceId = t.str("id")
        // A tile with no id, or with no nav, is not clickable.
        if (traceId != null && nav != null) {
            isClickable = true
            setOnClickListener {
                nav.push(FeedScreen(c, nav, null, startTraceId = traceId, clubId = clubId))
            }
        }
    }
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubPublicationsBlockOf") fun clubPublicationsBlock(ctx: Context, into: LinearLayout, data: JSONObject?, clubId: String, clubName: String, nav: Nav?) = ctx.clubPublicationsBlock(into, data, clubId, clubName, nav)
