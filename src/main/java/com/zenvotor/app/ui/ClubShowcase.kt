/*
 * Builds the club page's views from server JSON: a capsule button, a loading skeleton, a ranking
 * table, club night rows, member rows, and navigation into a club night. Each builder reads fields
 * with str, opt or optInt, falls back to a default when a field is missing, and returns a finished
 * view. Taps are forwarded to lambdas the caller supplies, together with the row's userId and
 * name. No state is shared between calls, and each function can be called on its own in any order.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.ClubNightTone
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubAvgText
import com.zenvotor.app.core.clubCalendarParts
import com.zenvotor.app.core.clubNightChip
import com.zenvotor.app.core.clubNightMeta
import com.zenvotor.app.core.clubRole
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.min

/** Secondary capsule button: icon + single-line text on a glass background. */
fun Context.clubSecondaryWithIcon(iconRes: Int, text: String, onTap: () -> Unit): View {
    val r = row(0, dp(8)).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(48)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        // The border width is passed through coerceAtLeast(1f), so a dpf(0.75f) result below 1,
        // such as 0.75, is raised to 1.
        background = rectRipple(dpf(999),
            LiquidGlass(dpf(999), dpf(0.75f).coerceAtLeast(1f)))
        isClickable = true
        // Setting the content description to the text gives the whole capsule one accessible
        // label, with the icon included.
        contentDescription = text
        setOnClickListener { onTap() }
    }
    r.addView(icon(iconRes, 0xFFF2F5F9.toInt(), 18))
    // One line with an end ellipsis keeps the capsule at a single line, so long text ends in an
    // ellipsis instead of wrapping.
    r.addView(label(text, 14f, 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    return r
}

/** Loading placeholder for the club page: hero, stats tile, a block, two titled tiles. */
fun showcaseSkeleton(ctx: Context, into: LinearLayout) {
    // Builds new full-width, wrap-height params with a top margin of v dp on each call, because
    // each child needs its own LayoutParams object.
    fun lp(v: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = ctx.dp(v) }
    into.addView(clubHeroSkeleton(ctx), lp(4))
    into.addView(ctx.uiSkeleton(76, 14), lp(16))
    into.addView(ctx.uiSkeleton(160), lp(18))
    repeat(2) {
        // Title-line placeholders are added with default params and no top margin; only the 72dp
        // tile below each one gets a 10dp gap.
        into.addView(ctx.uiSkeletonLine(0.3f, 18, 24))
        into.addView(ctx.uiSkeleton(72), lp(10))
    }
}

// --- Ranking table: header row, then one tappable row per entry ---------------
fun clubRankingTable(
    ctx: Context,
    items: JSONArray,
    limit: Int,
    onPlayer: (String?, String) -> Unit
): View {
    val card = ctx.listCard()
    // The header and every row use the same fixed widths of 30, 60 and 52 dp, so their columns
    // line up; width 0 with weight 1 gives the player column the remaining space.
    fun c(w: Int, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

    val head = ctx.row(0, 0).apply { setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(8)) }
    head.addView(ctx.caption("#", 0x52FFFFFF, 10.5f), c(ctx.dp(30)))
    head.addView(ctx.caption("Player", 0x52FFFFFF, 10.5f), c(0, 1f))
    head.addView(ctx.caption("Nights", 0x52FFFFFF, 10.5f).apply { gravity = Gravity.CENTER },
        c(ctx.dp(60)))
    head.addView(ctx.caption("PTS", 0x52FFFFFF, 10.5f).apply { gravity = Gravity.END }, c(ctx.dp(52)))
    card.addView(head)

    // Caps the number of rows at limit. For example, limit 10 with 4 items gives 4 rows, and a
    // limit of 0 or less leaves only the header.
    val n = min(limit, items.length())
    for (i in 0 until n) {
        // A non-object entry is skipped but still uses one of the n slots, so fewer than n rows
        // can appear.
        val e = items.optJSONObject(i) ?: continue
        val nm = e.str("participantName") ?: "player"
        // A divider goes before every row, including the first, which separates it from the
        // header.
        card.addView(ctx.rowDivider())
        val rw = ctx.row(0, 0).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(48)
            setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(6))
            // Only entries with isMe true get a tinted fill; every other row's ripple has no fill.
            val fill = if (e.optBoolean("isMe", false))
                flat(0f, T.alpha(0xFF22D3EE.toInt(), 0.06), 0) else null
            background = ctx.rectRipple(0f, fill)
            isClickable = true
            // userId may be null here, and it is passed on as is together with the displayed name.
            setOnClickListener { onPlayer(e.str("userId"), nm) }
        }
        // When rank is missing, the row shows its array position plus one; for example, the third
        // entry shows 3.
        rw.addView(
            ctx.label("${e.optInt("rank", i + 1)}", 14f, 0x99FFFFFF.toInt(), true),
            c(ctx.dp(30))
        )
        val who = ctx.row(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        who.addView(ctx.clubFace(nm, e.str("avatarUrl"), 24))
        who.addView(oneLine(ctx.label(nm, 14f, 0xFFF2F5F9.toInt())), c(0, 1f))
        rw.addView(who, c(0, 1f))
        rw.addView(
            ctx.label("${e.optInt("tournamentsCount", 0)}", 14f, 0x99FFFFFF.toInt())
                .apply { gravity = Gravity.CENTER },
            c(ctx.dp(60))
        )
        rw.addView(
            ctx.label(fmtNum(e.opt("totalPoints"), 0), 15f, 0xFFF2F5F9.toInt(), true)
                .apply { gravity = Gravity.END },
            c(ctx.dp(52))
        )
        card.addView(rw)
    }
    return card
}

/** Club night row: calendar block, name, time and venue line, status chip, chevron. */
fun clubNightRow(ctx: Context, t: JSONObject, onTap: () -> Unit): View {
    // start may be null, in which case calendarBlock receives null and clubNightMeta is called
    // with null.
    val start = parseIso(t.str("scheduledStartAt"))
    val r = ctx.row(0, ctx.dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(68)
        setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8))
        background = ctx.rectRipple(ctx.dpf(16),
            GradientDrawable().apply {
                cornerRadius = ctx.dpf(16)
                setColor(GL.CARD)
            })
        // Clips drawing to the background's rounded outline, so content and ripple stay inside the
        // 16dp corners.
        clipToOutline = true
        isClickable = true
        setOnClickListener {
            uiHaptic(Haptic.LIGHT)
            onTap()
        }
    }
    r.addView(ctx.calendarBlock(start?.let { clubCalendarParts(it) }))
    val copy = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    copy.addView(ctx.label(t.str("name") ?: "Club night", 16f, 0xFFF2F5F9.toInt()).apply {
        typeface = Fonts.medium
        // Sets the size again in sp from uiCappedSp(16f), replacing the 16f that label applied.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, ctx.uiCappedSp(16f))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    })
    // A venue that is blank or only whitespace counts as absent.
    val venueTxt = t.str("venueName")?.trim()?.takeIf { it.isNotEmpty() }
    val metaTxt = clubNightMeta(start, null)
    // The meta line is added only when there is a time text, a venue, or both.
    if (metaTxt != null || venueTxt != null) {
        val meta = ctx.row(0, ctx.dp(4)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ctx.dp(3), 0, 0)
        }
        if (metaTxt != null) {
            // When a venue follows, a middle dot separator is added after the time text, giving a
            // line such as "meta  ·" followed by the pin and the venue.
            val line = if (venueTxt != null) "$metaTxt  \u00b7" else metaTxt
            meta.addView(ctx.label(line, 12f, 0x99FFFFFF.toInt()))
        }
        if (venueTxt != null) {
            meta.addView(
                ctx.icon(R.drawable.ic_pin, 0xFF8A94AD.toInt(), 14),
                LinearLayout.LayoutParams(ctx.dp(14), ctx.dp(14))
            )
            // The venue label takes the remaining width and stays on one line.
            meta.addView(oneLine(ctx.label(venueTxt, 12f, 0x99FFFFFF.toInt())),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        copy.addView(meta, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }
    r.addView(copy, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // shownStatus(t) picks the status to show; a null chip leaves the row without a badge. The
    // pair holds the label text first and the tone second.
    val chip = clubNightChip(shownStatus(t))
    if (chip != null) {
        // The label "LIVE" gets its own live chip; every other label becomes a badge colored by
        // its tone, and any other tone falls back to the dim color.
        val badge =
            if (chip.first == "LIVE") ctx.glLiveChip()
            else ctx.uiBadge(
                chip.first,
                when (chip.second) {
                    ClubNightTone.ACCENT -> 0xFF22D3EE.toInt()
                    ClubNightTone.GREEN -> 0xFF22C55E.toInt()
                    ClubNightTone.TEXT2 -> 0x99FFFFFF.toInt()
                    else -> 0x52FFFFFF
                }
            )
        r.addView(badge)
    }
    r.addView(ctx.glChevron().apply {
        layoutParams = LinearLayout.LayoutParams(ctx.dp(16), ctx.dp(16)).apply { leftMargin = ctx.dp(4) }
    })
    return r
}

fun openClubNight(ctx: Context, nav: Nav?, t: JSONObject) {
    // Without a Nav there is nothing to push onto, so the call does nothing.
    nav ?: return
    // The id and name are read from the reshaped row and not from t, and a missing id stops
    // navigation.
    val row = eventRowShape(t)
    val id = row.str("id") ?: return
    // Only mode "online" opens EventScreen; every other mode, including a missing one, opens the
    // event card with the "club" source.
    if (t.str("mode") == "online") {
        nav.push(EventScreen(ctx, nav, id, row.str("name") ?: "Club night"))
    } else {
        openEventCard(nav, ctx, row, "club")
    }
}

// --- Members: one tappable row per club member ---------------------------------
fun clubPlayerRow(
    ctx: Context,
    m: JSONObject,
    avg: Double? = null,
    onTap: (String?, String) -> Unit
): View {
    // A missing displayName shows as "player", and that fallback is also passed to onTap.
    val nm = m.str("displayName") ?: "player"
    val r = ctx.row(0, ctx.dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(64)
        setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(12), ctx.dp(10))
        background = ctx.rectRipple(0f, null)
        isClickable = true
        contentDescription = nm
        setOnClickListener { onTap(m.str("userId"), nm) }
    }
    r.addView(ctx.clubFace(nm, m.str("avatarUrl"), 44))
    r.addView(oneLine(ctx.label(nm, 15f, 0xFFF2F5F9.toInt(), true)),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // Plain members get no role chip.
    clubRole(m.str("role"))?.takeIf { it != ClubRole.MEMBER }?.let { r.addView(ctx.clubRoleChip(it)) }
    // The average column is added only when avg is not null, with a width from uiColDp(52) so the
    // numbers line up across rows.
    avg?.let {
        r.addView(ctx.number(clubAvgText(it), 15f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END },
            LinearLayout.LayoutParams(ctx.uiColDp(52), ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    r.addView(ctx.chevronCircle())
    return r
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubSecondaryWithIconOf") fun clubSecondaryWithIcon(ctx: Context, iconRes: Int, text: String, onTap: () -> Unit) = ctx.clubSecondaryWithIcon(iconRes, text, onTap)
/**
 * The receiver form passes this on as ctx to the parameter form above.
 */
@JvmName("clubNightRowOn") fun Context.clubNightRow(t: JSONObject, onTap: () -> Unit): View = clubNightRow(this, t, onTap)
@JvmName("openClubNightOn") fun Context.openClubNight(nav: Nav?, t: JSONObject) = openClubNight(this, nav, t)
