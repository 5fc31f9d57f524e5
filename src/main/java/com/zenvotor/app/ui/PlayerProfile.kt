/*
 * Builds grouped match lists. renderMatchGroups indexes the JSON matches by matchId, passes light
 * refs to groupProfileMatches, then turns each returned group back into objects and renders it.
 * Each group gets a header row (a fixed Friendly row or tournamentHead) and a matchLine row per
 * match, wrapped in glGroup. One timestamp is shared by every date in a render, and taps reach the
 * tournament and match screens through nav.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ProfileMatchRef
import com.zenvotor.app.core.TitleCounts
import com.zenvotor.app.core.groupProfileMatches
import com.zenvotor.app.core.profileDate
import com.zenvotor.app.core.resultMark
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Render a match list into one group per tournament (plus one for
 * friendlies): a header row followed by a line per match.
 */
internal fun renderMatchGroups(
    ctx: Context, nav: Nav?, into: LinearLayout, list: JSONArray,
    mode: String, backTo: String,
) {
    // groupProfileMatches sees only ids, so this map turns ids back into objects; a duplicate
    // matchId keeps the later object.
    val byId = HashMap<String, JSONObject>()
    val refs = ArrayList<ProfileMatchRef>()
    for (i in 0 until list.length()) {
        // Entries that are not objects or have no matchId are dropped before grouping.
        val m = list.optJSONObject(i) ?: continue
        val id = m.str("matchId") ?: continue
        byId[id] = m
        val tid = m.optJSONObject("tournament")?.str("id")
        // The friendly flag is true only when kind is exactly "friendly"; tid is null when there
        // is no tournament object or id.
        refs.add(ProfileMatchRef(id, tid, m.str("kind") == "friendly"))
    }
    // Read once so that every relative date in the list uses the same moment.
    val now = System.currentTimeMillis()
    groupProfileMatches(refs).forEachIndexed { idx, group ->
        val items = group.matchIds.mapNotNull { byId[it] }
        val gx = ArrayList<View>()
        if (group.friendly) {
            gx.add(ctx.glRow(R.drawable.ic_people, 0xFF9B6BFF.toInt(),
                "Friendly matches", "Challenges and friends"))
        } else {
            // The header takes its tournament from the group's first match; an empty group gives
            // null, so the header says "Tournament".
            gx.add(tournamentHead(ctx, nav, items.firstOrNull()?.optJSONObject("tournament"), mode, now, backTo))
        }
        items.forEach { gx.add(matchLine(ctx, nav, it, group.friendly, now, backTo)) }
        // Every group except the first gets a 12dp gap above it.
        into.addView(glGroup(ctx, gx),
            LinearLayout.LayoutParams(-1, -2).apply { if (idx > 0) topMargin = ctx.dp(12) })
    }
}

/** Group header with tournament context; the row opens the tournament when it has an id. */
private fun tournamentHead(
    ctx: Context, nav: Nav?, t: JSONObject?, mode: String, now: Long, backTo: String,
): View {
    val name = t?.str("name") ?: "Tournament"
    val r = row(ctx, 0, ctx.dp(12)).also {
        it.gravity = Gravity.CENTER_VERTICAL
        it.minimumHeight = ctx.dp(56)
        it.setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8))
    }
    // Status mark in the icon slot.
    r.addView(eventMark(ctx, t?.let { t.shownStatus() } ?: "completed",
            venue = null, venueTone = null, sizeDp = 36, idleDp = 8),
        LinearLayout.LayoutParams(-2, -2))
    val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    text.addView(ctx.label(name, 16f, 0xFFF2F5F9.toInt()).apply {
        typeface = Fonts.semibold
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    })
    val d = profileDate(parseIso(t?.str("date")), now)
    // With both values present, meta reads "date · venue"; with neither, it stays empty and no
    // subtitle is added.
    val meta = listOfNotNull(d, t?.str("venue")).joinToString(" · ")
    if (meta.isNotEmpty()) {
        val sub = ctx.label(meta, 12.5f, 0x52FFFFFF)
        sub.oneLine()
        sub.setPadding(0, ctx.dp(2), 0, 0)
        text.addView(sub)
    }
    // Weight 1 lets the text fill the spare width and pushes the chevron to the end.
    r.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
    val tid = t?.str("id")
    // Only a header with a tournament id gets a chevron, a ripple and a tap action.
    if (tid != null) {
        r.addView(glChevron(ctx), LinearLayout.LayoutParams(ctx.dp(16), ctx.dp(16)))
        r.background = rectRipple(ctx, 0f, null)
        r.isClickable = true
        r.contentDescription = name
        r.setOnClickListener {
            uiHaptic(r, Haptic.LIGHT)
            openTournament(ctx, nav, tid, name, t?.str("status"), mode, backTo)
        }
    }
    return r
}

/**
 * One match row: both players with faces and legs, and a note with
 * the result (and the date for friendlies). Tapping opens the match.
 */
private fun matchLine(ctx: Context, nav: Nav?, m: JSONObject, friendly: Boolean, now: Long, backTo: String): View {
    val me = m.optJSONObject("me"); val opp = m.optJSONObject("opponent")
    val myName = me?.str("displayName") ?: "—"
    val oppName = opp?.str("displayName") ?: "Private player"
    // A null or missing "won" gives null, meaning no winner is marked.
    val won = if (m.isNull("won")) null else m.optBoolean("won")
    val date = profileDate(parseIso(m.str("completedAt")), now)
    // Tournament rows keep only the result mark. If neither part is present, note is null, not an
    // empty string.
    val note = listOfNotNull(resultMark(won), date.takeIf { friendly }).joinToString(" · ").ifEmpty { null }
    val matchId = m.str("matchId")
    val parent = m.optJSONObject("tournament")
    val tid = parent?.str("id")
    // No tap handler is built when matchId is missing. When nav is null, the handler does nothing.
    val onTap: (() -> Unit)? = matchId?.let { id ->
        {
            if (nav != null) {
                // Tournament matches push MatchPageScreen directly. Other matches go through
                // openMatchPage, with MatchStatsScreen as the fallback lambda.
                if (tid != null) {
                    nav.push(MatchPageScreen(ctx, nav, tid, id, parent?.str("name") ?: ""))
                } else {
                    openMatchPage(ctx, nav, id, null, backTo) {
                        nav.push(MatchStatsScreen(ctx, nav, id, oppName, null, "vs $oppName", null, backTo))
                    }
                }
            }
        }
    }
    // Winner is 1 when won is true, 2 when false, and 0 when unknown; missing legs show as 0.
    return ctx.glMatchRow(
        myName, oppName, (me?.optInt("legs", 0) ?: 0).toString(), (opp?.optInt("legs", 0) ?: 0).toString(),
        note, winner = when (won) { true -> 1; false -> 2; null -> 0 },
        left1 = ctx.faceWithFlag(myName, 24, me?.str("avatarUrl"), null),
        left2 = ctx.faceWithFlag(oppName, 24, opp?.str("avatarUrl"), null),
        onTap = onTap,
    )
}

/**
 * The status mark of an event: a rounded tile tinted by [status] (live green, upcoming violet,
 * finished grey) holding a dot of [idleDp]; a venue mark shows the venue's initial in [venueTone].
 */
internal fun eventMark(ctx: Context, status: String, venue: String?, venueTone: Int?, sizeDp: Int, idleDp: Int): View {
    // Statuses that are not listed, including "completed", get grey.
    val tone = when (status) {
        "in_session", "live" -> 0xFF22C55E.toInt()
        "upcoming", "registration_open", "scheduled" -> 0xFF9B6BFF.toInt()
        else -> 0xFF8A94AD.toInt()
    }
    return FrameLayout(ctx).apply {
        // The corner radius is a third of the tile size. The fill is venueTone, or the status
        // tone, at 16% alpha.
        background = flat(ctx.dpf(sizeDp / 3f), T.alpha(venueTone ?: tone, 0.16), 0)
        // With no venue, the inner view is a dot of idleDp whose radius is half its size, which
        // makes it a circle.
        val inner: View = if (venue != null) ctx.label(venue.take(1).uppercase(), sizeDp * 0.4f, venueTone ?: tone, true).apply { gravity = Gravity.CENTER }
        else View(ctx).apply { background = flat(ctx.dpf(idleDp / 2f), tone, 0) }
        val s = if (venue != null) ctx.dp(sizeDp) else ctx.dp(idleDp)
        addView(inner, FrameLayout.LayoutParams(s, s, Gravity.CENTER))
        // A caller that passes its own params to addView replaces these; tournamentHead does this
        // with wrap-content.
        layoutParams = LinearLayout.LayoutParams(ctx.dp(sizeDp), ctx.dp(sizeDp))
    }
}
