/*
 * Shows a segmented control for the club's visibility with a hint line below it, and sends a new
 * choice to the server as a patch. Choosing "closed" opens a confirmation sheet first, while any
 * other value is sent at once. The busy flag makes choose ignore taps while a patch is pending.
 * visibility changes only after the server answers Ok, and then the control is redrawn and
 * onChanged runs.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.CLUB_VISIBILITIES
import com.zenvotor.app.core.clubCloseBody
import com.zenvotor.app.core.clubVisibilityHint
import com.zenvotor.app.core.clubVisibilityLabel
import com.zenvotor.app.net.Api
import org.json.JSONObject

/**
 * Club privacy: open or closed. One segmented control, one explainer line.
 */
internal class ClubPrivacySettings(
    ctx: Context,
    private val nav: Nav?,
    private val clubId: String,
    private var visibility: String,
    /** Count handed to the close confirmation's body text. */
    private val waiting: Int,
    private val onChanged: () -> Unit,
) : Screen(ctx) {

    override val parentTitle = "club settings"

    /**
     * Set by apply and cleared in its callback; choose checks it so taps during a pending patch do
     * nothing.
     */
    private var busy = false

    /**
     * Holds the segmented control; paint empties and refills it so the selection always follows
     * visibility.
     */
    private val segmentBox = FrameLayout(ctx)
    private val hint = ctx.label("", 13.5f, 0x99FFFFFF.toInt())
        .also { it.setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0) }

    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(dsPageTitle(ctx, "Privacy",
            "Open or closed: who sees inside your club and how players join."))

        body.addView(ctx.uiCaption("Who can see the club", top = 24))
        body.addView(segmentBox, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        body.addView(free(hint))

        paint()
        return screenScroll(ctx, body)
    }

    private fun paint() {
        segmentBox.removeAllViews()
        // indexOf gives -1 for a value not in CLUB_VISIBILITIES, and coerceAtLeast turns that into
        // 0, so an unknown visibility shows the first segment selected.
        segmentBox.addView(uiSegment(
            ctx,
            CLUB_VISIBILITIES.map { clubVisibilityLabel(it) },
            CLUB_VISIBILITIES.indexOf(visibility).coerceAtLeast(0),
        ) { choose(CLUB_VISIBILITIES[it]) })
        hint.text = clubVisibilityHint(visibility)
    }

    private fun choose(v: String) {
        // Tapping the segment that is already selected is ignored.
        if (busy || v == visibility) return
        if (v == "closed") {
            // Closing the club asks for confirmation first.
            ctx.uiConfirmSheet("Close the club?",
                clubCloseBody(waiting),
                "Close the club", "Cancel") { apply(v) }
        } else {
            apply(v)
        }
    }

    private fun apply(v: String) {
        busy = true
        val body = JSONObject().put("visibility", v)
        Api.clubPatch(ctx, clubId, body) { r ->
            busy = false
            // On Err, visibility keeps its old value and only the server's message is shown.
            when (r) {
                is Api.Res.Ok -> {
                    // visibility is updated before paint so the redrawn control and hint reflect
                    // the new value.
                    visibility = v
                    paint()
                    onChanged()
                    segmentBox.uiSnackbar(
                        if (v == "closed") "The club is closed." else "The club is open.",
                    )
                }
                is Api.Res.Err -> segmentBox.uiSnackbar(r.message, 0xFFE0A800.toInt())
            }
        }
    }
}
