package com.zenvotor.app.ui

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.clubCalendarParts
import com.zenvotor.app.core.clubClock
import com.zenvotor.app.core.clubDayTime
import com.zenvotor.app.core.eventShareable
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The detail page of an offline event. For a doubles event the partner
 * panel is drawn by [PairsPanel].
 */
class OfflineEventScreen(
    private val eventId: String,
    private val eventName: String,
    private val pairs: PairsPanel,
) : ApiScreen() {

    // ---- Sections ----------------------------------------------------

    /** The page's hero — title, chips and artwork — followed by the numbers row. */
    private fun heroBlock(into: LinearLayout, e: JSONObject) {
        // The title block; artwork, when there is any, sits on the end side.
        val heroTitle = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 2), 0)
        }
        heroTitle.addView(caption(ctx, "EVENT", 0xFF22D3EE.toInt(), 10.5f).also { it.letterSpacing = 0.14f })
        // Falls back to the name this screen was opened with when the payload has none.
        heroTitle.addView(ctx.label(e.str("name") ?: eventName, 28f, 0xFFF2F5F9.toInt(), true).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 6), 0, 0)
        })
        // Missing or blank parts are dropped before joining. If all three are missing, the line is
        // skipped entirely.
        val line = listOf(isoMs(e.str("scheduledStartAt"))?.let { clubDayTime(it) },
            e.str("venueName")?.takeIf { it.isNotBlank() }, e.str("city")?.takeIf { it.isNotBlank() })
            .filterNotNull().joinToString(" · ")
        if (line.isNotEmpty()) heroTitle.addView(ctx.label(line, 15f, 0xFF8A94AD.toInt())
            .apply { setPadding(0, dp(ctx, 6), 0, 0) })
        // The event's announcement, if it has one.
        eventAnnouncementView(ctx, eventId, e.str("announcement"), canManage) { reload() }
            ?.let { heroTitle.addView(it, gap(10)) }
        heroTitle.addView(UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8)).apply {
            val (txt, tone) = heroChip(e)
            addView(uiStatusChip(ctx, txt, tone))
            addView(uiQuietChip(ctx, if (e.optBoolean("isRanked", false)) "RANKED" else "FRIENDLY"))
            if (eventShareable(e)) addView(shareEventIcon(
                ctx, eventId, e.str("name") ?: eventName))
        }, gap(12))

        // The artwork: a crest hangs as a panel to the right of the title on a
        // soft amber glow; any other banner fills the end side behind the title.
        val artwork = e.str("bannerUrl")?.trim()?.takeIf { it.isNotEmpty() }
        val isCrest = artwork != null && eventBannerIsCrest(artwork)
        val band = FrameLayout(ctx)
        if (isCrest) {
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), 0, dp(ctx, 4))  // the crest supplies the side space
            val split = row(ctx, 0, dp(ctx, 14)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, dp(ctx, 4), dp(ctx, 10))  // a breath above the rule beneath the hero
                addView(heroTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // isCrest is only true when artwork is non-null, so the assertion cannot fail
                // here.
                addView(crestBox(artwork!!), LinearLayout.LayoutParams(dp(ctx, 108), dp(ctx, 108)))
            }
            // A soft amber radial glow behind the crest.
            band.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                T.alpha(0xFFFCCB4F.toInt(), 0.22), T.alpha(0xFFFCCB4F.toInt(), 0.0))
            ).apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // The glow's centre sits at 84% across, on the end side where the crest box is
                // placed.
                setGradientCenter(0.84f, 0.5f); gradientRadius = dpf(ctx, 144)
            }
            band.addView(split, FrameLayout.LayoutParams(-1, -2))
            // A fading amber rule along the band's bottom edge.
            band.addView(View(ctx).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    T.alpha(0xFFFCCB4F.toInt(), 0.0), T.alpha(0xFFFCCB4F.toInt(), 0.65),
                    T.alpha(0xFFFCCB4F.toInt(), 0.0))
                )
            }, FrameLayout.LayoutParams(-1, maxOf(1, dp(ctx, 1)), Gravity.BOTTOM))
        } else if (artwork != null) {
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 16), dp(ctx, 4))       // the banner takes the end side
            val w = contentWidthPx(ctx)
            // The banner stays invisible until its image loads, so an empty frame never shows.
            val fade = EventBannerFade(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE }
            band.addView(fade,
                FrameLayout.LayoutParams((w * 0.64f).toInt(), -1, Gravity.END))
            Images.into(fade, artwork, (w * 0.64f).toInt()) { fade.visibility = View.VISIBLE }
            // Added after the banner so the title draws on top of it.
            band.addView(heroTitle, FrameLayout.LayoutParams(-1, -2))
        } else {
            // No artwork: a stock backdrop behind the title.
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 16), dp(ctx, 4))
            band.addView(HeroBackdrop(ctx, R.drawable.tour_bg_2),
                FrameLayout.LayoutParams(-1, -1))
            band.addView(heroTitle, FrameLayout.LayoutParams(-1, -2))
        }
        into.addView(band, LinearLayout.LayoutParams(-1, -2))
        into.addView(numbersRow(e), gap(16))
    }

    /** The event's crest image, fitted and centred inside its box. */
    private fun crestBox(url: String): View = FrameLayout(ctx).apply {
        val img = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.INVISIBLE
            contentDescription = "Event crest"
        }
        addView(img, FrameLayout.LayoutParams(-1, -1))
        // As with the banner, the crest only appears once its image has loaded.
        Images.into(img, url, dp(ctx, 108)) { img.visibility = View.VISIBLE }
    }

    /** The hero's status chip: its label and tone. */
    private fun heroChip(e: JSONObject): Pair<String, ChipTone> {
        val status = e.str("status"); val open = e.str("registrationStatus") == "open"
        val left = seatsLeft(e)
        val mine = amIIn()
        return when {
            // A paused event shows as paused whatever its status.
            shownStatus(e) == "paused" -> "ON PAUSE" to ChipTone.TEXT2
            status == "in_session" -> "● LIVE" to ChipTone.GREEN
            status == "completed" -> "FINAL" to ChipTone.TEXT2
            status == "cancelled" -> "CANCELLED" to ChipTone.TEXT3
            // The viewer's own standing outranks generic capacity copy.
            mine == "signed up" || mine == "at the board" -> "YOU'RE IN" to ChipTone.ACCENT
            mine == "on the waiting list" -> "WAITING LIST" to ChipTone.AMBER
            mine == "waiting for the organizer" -> "WAITING" to ChipTone.AMBER
            // A null seats-left count never reads as full; an open event then falls through to
            // SIGN-UPS OPEN.
            open && left != null && left == 0 -> "FULL" to ChipTone.TEXT2
            open -> "SIGN-UPS OPEN" to ChipTone.ACCENT
            else -> when (e.str("registrationStatus")) {
                "closed" -> "SIGN-UPS CLOSED" to ChipTone.TEXT2
                else -> "SIGN-UPS NOT OPEN" to ChipTone.TEXT3
            }
        }
    }

    /** Players / Entry / start-time KPI tiles. */
    private fun numbersRow(e: JSONObject): View {
        val players = signedUpCount()
        val status = e.str("status")
        // Once an event is running, drawing its bracket, finished or cancelled, seats left is no
        // longer shown, so the players tile below switches to its plain form.
        val left = if (status == "in_session" || status == "making_bracket" || status == "completed" || status == "cancelled") null else seatsLeft(e)
        val cap = seatCap(e)
        val tiles = ArrayList<Triple<String, String, String?>>()
        // With no seats-left count the hint is "played" for a completed event, "of <cap>" when a
        // cap is set, else nothing. With a count, 12 players and a cap of 16 read "12", "of 16 · 4
        // left".
        if (left == null) tiles += Triple("players", "$players", if (status == "completed") "played" else if (cap > 0) "of $cap" else null)
        else tiles += Triple("players", "$players", if (cap > 0) "of $cap · ${if (left == 0) "full" else "$left left"}" else "signed up")
        // Entry tile — fee, "—" when unset. The "no fee" note only applies
        // when the club has actually set a fee of zero; entryFeeMinor is NULL for
        // "not set yet", and that must NOT read as a free night.
        val fee = if (e.isNull("entryFeeMinor")) null else e.optInt("entryFeeMinor", 0)
        val feeStr = fee?.let { feeLabel(it) } ?: "—"
        tiles += Triple("entry", feeStr, when { fee == null -> null; fee == 0 -> "no fee"; else -> "per player" })
        // Start tile — the club calendar day + time, or a pending note.
        val startAt = isoMs(e.str("scheduledStartAt"))
        if (startAt != null) {
            val (day, date, month) = clubCalendarParts(startAt)
            // Each part is lowercased and then capitalised, so "FRI" becomes "Fri".
            tiles += Triple("start", clubClock(startAt), "${day.lowercase().replaceFirstChar { it.uppercase() }} $date ${month.lowercase().replaceFirstChar { it.uppercase() }}")
        } else tiles += Triple("start", "—", "time to be set")
        // Each tile's value is fitted to a single line.
        return glKpiRow(ctx, tiles.map { (label, value, hint) ->
            ctx.glKpiTile(label, value, hint).also { tile ->
                (tile.getChildAt(1) as? TextView)?.uiFitOneLine(14f)
            }
        })
    }

    /** The info tab: entry, partner panel, about and how it runs, then who's
     * coming and the start. */
    private fun infoTab(into: LinearLayout, e: JSONObject) {
        // Wide screens split the page into two columns; phones get the plain
        // single column.
        val cols = ctx.tabletCols(into, 1.2f, 1.0f)
        val left = cols.left
        entryNote(left, e)
        // The partner panel is drawn only for a doubles event that is not yet decided.
        if (doubles(e) && !decided(e)) pairs.drawPlayer(left)
        e.str("description")?.takeIf { it.isNotBlank() }?.let {
            left.addView(glSectionHead(ctx, "About"))
            left.addView(ctx.glGroup(listOf(
                ctx.uiAbout(it, 16f, color = 0xFFF2F5F9.toInt()).apply {
                    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 10)) })),
                LinearLayout.LayoutParams(-1, -2))
        }
        howItRuns(left, e)

        // On split screens the start block stays under the left column and who's coming fills the
        // right. A single column puts who's coming before the start.
        if (cols.split) { startBlock(left, e); whoIsComing(cols.right, e) }
        else { whoIsComing(into, e); startBlock(into, e) }
    }
}
