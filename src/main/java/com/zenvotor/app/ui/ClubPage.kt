/*
 * Builds pieces of a club page from club JSON and ranking data, using the app's shared view
 * helpers. The two block builders append a section header plus content to the caller's vertical
 * layout, and add nothing when there is no data to show. The ranking row builder returns a single
 * row view for the caller to place. Navigation goes back through caller-supplied callbacks, except
 * sponsor links, which start a view intent directly. Plain-function wrappers at the end forward to
 * the Context extensions.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.ClubRankRow
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.ClubTrendTone
import com.zenvotor.app.core.brandRankingSub
import com.zenvotor.app.core.clubAvgText
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubTrend
import com.zenvotor.app.core.clubVenueLine
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/** Where-we-play card: optional place line plus optional home-venue name/address. */
fun Context.clubWherePlaysBlock(into: LinearLayout, club: JSONObject, onFind: (query: String) -> Unit) {
    // The country name comes from the nested "country" object's name when present, otherwise from
    // countryNameOf on "countryCode"; clubPlaceLine may still return null.
    val placeLine = clubPlaceLine(str(club, "city"), club.optJSONObject("country")?.let { str(it, "name") } ?: countryNameOf(str(club, "countryCode")))
    val venueName = str(club, "homeVenueName")?.trim()?.takeIf { it.isNotEmpty() }
    val venueAddr = str(club, "homeVenueAddress")?.trim()?.takeIf { it.isNotEmpty() }
    // With no place line and no venue data the section is skipped entirely, so no empty header is
    // left behind.
    if (placeLine == null && venueName == null && venueAddr == null) return
    val city = str(club, "city")?.trim()?.takeIf { it.isNotEmpty() }
    // Maps search text: whichever of venue name, address and city are present.
    val mapsQuery = listOfNotNull(venueName, venueAddr, city).joinToString(", ")
    // The "Open in Maps" label is passed only when a venue name or address exists; a city-only
    // club gets a null label.
    into.addView(uiSectionHead("Where we play", if (venueName != null || venueAddr != null) "Open in Maps" else null) {
        onFind(mapsQuery)
    })
    val rows = mutableListOf<android.view.View>()
    if (placeLine != null) rows += dsFactRow(R.drawable.ic_pin, placeLine, 0xFF9B6BFF.toInt())
    // clubVenueLine may return null, in which case only the place row, if any, goes into the card.
    clubVenueLine(venueName, venueAddr)?.let { rows += dsFactRow(R.drawable.ic_venue, it, 0xFF22D3EE.toInt()) }
    into.addView(uiSettingCard(rows), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

/** Sponsor strip — logo + name only. A sponsor link opens only when it is
 *  an http(s) URL. */
fun Context.clubSponsorsBlock(into: LinearLayout, sponsors: JSONArray?) {
    // A null array and entries that are not JSON objects both collapse to an empty list, which
    // returns before any header is added.
    val list = sponsors?.let { arr -> (0 until arr.length()).map { arr.optJSONObject(it) }.filterNotNull() } ?: emptyList()
    if (list.isEmpty()) return
    into.addView(uiSectionHead("Sponsors"))
    val flow = UiFlowRow(this, dp(10), dp(10))
    for (sp in list) {
        // Sponsors without a name are skipped.
        val name = str(sp, "name") ?: continue
        // The scheme check is a case-sensitive prefix match, so any other scheme leaves the chip
        // without a click handler.
        val link = str(sp, "linkUrl")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        flow.addView(row(0, dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(44)
            setPadding(dp(10), dp(6), dp(14), dp(6))
            background = rectRipple(dpf(14), dsGlass(14))
            contentDescription = name
            // runCatching swallows any exception from startActivity, such as when no app can
            // handle the URL.
            if (link != null) { isClickable = true; setOnClickListener { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } } }
            str(sp, "logoUrl")?.let { logo ->
                val iv = ImageView(this@clubSponsorsBlock).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                addView(iv, LinearLayout.LayoutParams(dp(28), dp(28)))
                // On load failure the image view is hidden, so the chip shows only the name.
                Images.into(iv, logo, dp(28), { iv.visibility = View.GONE })
            }
            addView(label(name, 13.5f, 0xFFF2F5F9.toInt(), true).oneLine())
        })
    }
    into.addView(flow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

/** Ranking row: rank, avatar + flag, name (with role chip), sub line,
 *  trend and average. The role chip shows only on full boards
 *  (`!compact`). */
fun Context.clubRankingRow(
    o: ClubRankRow, compact: Boolean,
    open: (userId: String, name: String) -> Unit,
): View {
    val userId = o.userId
    val r = row(0, dp(10)).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Compact boards use 52 dp rows and 32 dp avatars; full boards use 58 dp rows and 36 dp
        // avatars.
        minimumHeight = dp(if (compact) 52 else 58)
        setPadding(dp(2), dp(6), dp(4), dp(6))
        // Only rows with a user id open the player page and present as
        // tappable; a row without one stays a plain row.
        if (userId != null) { background = rectRipple(dpf(10), null); isClickable = true;
            setOnClickListener { open(userId, o.displayName) } }
        // For rank 3 and display name N, this reads "3. N".
        contentDescription = "${o.rank}. ${o.displayName}"
    }
    // Rank gets a fixed-width column so the avatars line up in a ladder.
    r.addView(number(o.rank.toString(), 14f, if (o.rank == 1) 0xFFFCCB4F.toInt() else 0x52FFFFFF).apply { gravity = Gravity.END },
        LinearLayout.LayoutParams(uiColDp(26), ViewGroup.LayoutParams.WRAP_CONTENT))
    r.addView(faceWithFlag(o.displayName, if (compact) 32 else 36, o.avatarUrl, o.countryCode, userId))
    val middle = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    middle.addView(UiInlineRow(this, dp(6)).apply {
        addView(label(o.displayName, 14f, 0xFFF2F5F9.toInt(), true).oneLine())
        if (!compact) {
            // "captain" maps to CAPTAIN and "admin" to OFFICER; any other role, including null,
            // gets no chip.
            when (o.role) {
                "captain" -> ClubRole.CAPTAIN
                "admin" -> ClubRole.OFFICER
                else -> null
            }?.let { addView(clubRoleChip(it)) }
        }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    middle.addView(label(brandRankingSub(o.matches, o.events), 12f, 0xFF8A94AD.toInt()).oneLine().apply {
        setPadding(0, dp(3), 0, 0)
    })
    r.addView(middle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // clubTrend supplies both the text and a tone, and the tone picks green for UP, red for DOWN,
    // or dim white for FLAT.
    val (dText, tone) = clubTrend(o.trend)
    r.addView(label(dText, 12f, when (tone) { ClubTrendTone.UP -> 0xFF22C55E.toInt(); ClubTrendTone.DOWN -> 0xFFFE5C5D.toInt(); ClubTrendTone.FLAT -> 0x52FFFFFF }, true).apply { gravity = Gravity.END },
        LinearLayout.LayoutParams(uiColDp(46), ViewGroup.LayoutParams.WRAP_CONTENT))
    // The average sits in a fixed 52 dp column after the 46 dp trend column, so the values align
    // across rows.
    r.addView(number(clubAvgText(o.average), 15f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END },
        LinearLayout.LayoutParams(uiColDp(52), ViewGroup.LayoutParams.WRAP_CONTENT))
    return r
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubRankingRowOf") fun clubRankingRow(ctx: Context, o: ClubRankRow, compact: Boolean, open: (userId: String, name: String) -> Unit) = ctx.clubRankingRow(o, compact, open)
/**
 * The callback is named onMaps here and is passed through unchanged as onFind.
 */
@JvmName("clubWherePlaysBlockOf") fun clubWherePlaysBlock(ctx: Context, into: LinearLayout, club: JSONObject, onMaps: (query: String) -> Unit) = ctx.clubWherePlaysBlock(into, club, onMaps)
