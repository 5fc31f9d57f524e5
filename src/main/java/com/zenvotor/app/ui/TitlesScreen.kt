package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.TitleCounts
import com.zenvotor.app.core.TitleRow
import com.zenvotor.app.core.titleFilterLabel
import com.zenvotor.app.core.titleSub
import com.zenvotor.app.core.titleTileCaption
import com.zenvotor.app.core.titlesFor
import com.zenvotor.app.core.titlesTitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import kotlin.math.max
import org.json.JSONObject

/** The titles screen: placement filter pills and trophy rows for the
 *  tournaments this player placed in, for one mode.
 *
 *  The titles payload is fetched on open unless one was handed in; the place
 *  pills filter client-side. Rows reuse glGroup/glRow with the trophy icon in
 *  the leading slot (place-coloured). Tapping a row opens that tournament's
 *  LiveScreen. Loading shows a small skeleton; an empty set shows the
 *  title-specific copy.
 */
class TitlesScreen(
    ctx: Context,
    private val nav: Nav?,
    private val userId: String,
    private val playerName: String,
    private val mode: String,
    /** null = All; 1/2/3 = that placement. */
    private var place: Int?,
    /** A pre-fetched titles payload. null → fetch on open. */
    private var data: JSONObject?,
) : Screen(ctx) {

    override val parentTitle get() = "profile"

    private var failed = false
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    override fun view(): View {
        // A handed-in payload draws at once; otherwise load() draws the loading state first and
        // redraws when the request returns.
        if (data == null) load() else draw()
        return screenScroll(ctx, body)
    }

    /* ── Data ─────────────────────────────────────────────────── */

    private fun load() {
        // Clear the error flag before redrawing so a Retry tap leaves the error state right away.
        failed = false
        draw()
        Api.playerTitles(ctx, userId, mode) { r ->
            when (r) {
                is Api.Res.Ok -> data = r.json
                is Api.Res.Err -> failed = true
            }
            // Redraw on both outcomes. On Err, data keeps its previous value but the failed flag
            // wins in draw().
            draw()
        }
    }

    /** The payload's "items" array as typed rows (entries without an id dropped). */
    private fun rows(): List<TitleRow> {
        // A missing payload or a missing "items" array both give no rows.
        val arr = data?.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<TitleRow>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Rows need a tournament id because tapping one opens that tournament. Name falls back
            // to "Tournament" and place to 0.
            val id = str(o, "tournamentId") ?: continue
            out.add(
                TitleRow(
                    tournamentId = id,
                    name = str(o, "name") ?: "Tournament",
                    place = o.optInt("place", 0),
                    completedMs = parseIso(str(o, "completedAt")),
                    venue = str(o, "venue"),
                    logoUrl = str(o, "logoUrl"),
                )
            )
        }
        return out
    }

    /* ── Render ───────────────────────────────────────────────── */

    private fun draw() {
        // draw() rebuilds the whole body from current state. Load results and pill taps both go
        // through here.
        body.removeAllViews()

        // Header: the "Titles" title + the player name.
        body.addView(glTitle(ctx, titlesTitle(mode)))
        val sub = label(ctx, playerName, 13f, 0x99FFFFFF.toInt())
        oneLine(sub)
        sub.setPadding(dp(ctx, 4), 0, 0, 0)
        body.addView(sub)

        // Failure is checked before data, so the retry copy shows even when an older payload is
        // held.
        if (failed) {
            val e = glEmpty(ctx, "Couldn't load titles", "Retry") { load() }
            body.addView(e, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            return
        }

        // A null count set is treated as "not loaded yet" and shows the skeleton.
        val c = countsOf(data)
        if (c == null) {
            // Not loaded yet → a small skeleton (one pill row + six rows),
            // in glGroup's rounded-card chrome so nothing pops on arrival.
            body.addView(glSkeletonGroup(ctx, 1, 36), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 16)
            })
            body.addView(glSkeletonGroup(ctx, 6, 56), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 8)
            })
            return
        }

        // Placement filter: All / 1st / 2nd / 3rd, wrapping so the narrow
        // phone width never clips a pill.
        body.addView(UiFlowRow(ctx, hGap = dp(ctx, 8), vGap = dp(ctx, 8)).apply {
            setPadding(0, dp(ctx, 16), 0, dp(ctx, 8))
            addView(pill(null, c))
            for (p in 1..3) addView(pill(p, c))
        }, LinearLayout.LayoutParams(-1, -2))

        // An empty result can come from a filter that matches nothing, so the pills above stay
        // visible.
        val list = titlesFor(rows(), place)
        if (list.isEmpty()) {
            body.addView(
                glEmpty(ctx, "No titles here yet"),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }
            )
            return
        }
        // One timestamp for every row keeps relative captions consistent within a single draw.
        val now = System.currentTimeMillis()
        body.addView(
            glGroup(ctx, list.map { t ->
                glRow(
                    ctx,
                    R.drawable.ic_trophy, PODIUM.medal(t.place),
                    title = t.name,
                    sub = titleSub(t.place, t.completedMs, t.venue, now),
                ) {
                    uiHaptic(body, Haptic.LIGHT)
                    nav?.push(LiveScreen(ctx, nav, t.tournamentId, t.name, parentTitle = "titles"))
                }
            }),
            LinearLayout.LayoutParams(-1, -2)
        )
    }

    /** One placement filter pill: All / 1st / 2nd / 3rd, the selected one
     *  ringed. A placement pill with no titles is dimmed and not clickable;
     *  the All pill is always enabled. */
    private fun pill(p: Int?, c: TitleCounts): View {
        // A null place selects the All pill.
        val selected = place == p
        val n = if (p == null) c.total else c.of(p)
        // All stays enabled so a filter can always be cleared. A preset place with zero titles can
        // show as selected yet dimmed.
        val enabled = (n > 0) || p == null
        val chip = row(ctx, 0, dp(ctx, 6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 32)
            setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
            // A radius far larger than the pill height gives fully rounded ends at any size.
            val r = dpf(ctx, 999)
            background = rectRipple(ctx, r, GradientDrawable().apply {
                cornerRadius = dpf(ctx, 999)
                setColor(if (selected) GL.CARD2 else T.alpha(WHITE, 0.08))
                // At least 1px, so the ring still shows on low-density screens.
                if (selected) setStroke(max(1, dp(ctx, 1)), T.alpha(0xFF9B6BFF.toInt(), 0.7))
            })
            // Disabled pills get no click listener either.
            isClickable = enabled
            alpha = if (enabled) 1f else 0.5f
            contentDescription = if (p == null) "All" else titleTileCaption(p, n)
            if (enabled) setOnClickListener {
                uiHaptic(this, Haptic.SELECT)
                // Only the filter changes; the held payload is reused with no refetch.
                place = p; draw()
            }
            if (p != null) addView(
                icon(ctx, R.drawable.ic_trophy, PODIUM.medal(p), 16),
                LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16))
            )
            val t = label(ctx, titleFilterLabel(p, c), 13.5f,
                if (selected) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
            t.typeface = Fonts.semibold
            // Tabular figures keep counts from changing the pill width as digits differ.
            t.fontFeatureSettings = "tnum"
            addView(t)
        }
        return chip
    }
}
