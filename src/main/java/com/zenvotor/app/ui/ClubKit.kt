/*
 * Builds the club screens' reusable views as Context extensions: role chips, card and hero
 * backdrops, directory rows, colour swatches, stat tiles, count headings, skeletons, an
 * invite-link field and a competition hero. Most builders stack layers in a FrameLayout, where
 * later children draw above earlier ones, and some callbacks rely on that order, such as the
 * cover-load callback that hides child 0. loadClubNext is the one piece with shared state: three
 * API callbacks fill local slots and count a shared pending number down, and only the last one to
 * answer builds the ClubNext result. The function forms at the end delegate to the extensions for
 * callers that pass the Context explicitly.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.core.ClubColorPreset
import com.zenvotor.app.core.ClubCupMyChip
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.CLUB_COLOR_PRESETS
import com.zenvotor.app.core.clubColorsArgb
import com.zenvotor.app.core.clubJoinToken
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubTokenValid
import com.zenvotor.app.core.clubNextFixtureIndex
import com.zenvotor.app.core.clubNextNightIndex
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/** Tint for a plain club member. */
private const val CLUB_MEMBER_TINT = 0xFFA5A8D6.toInt()

/** The role chip: crown + label for a Captain, person + label otherwise. */
fun Context.clubRoleChip(role: ClubRole): View {
    // MEMBER gets the member tint; CAPTAIN and any other non-member role share the other tint.
    val tint = if (role == ClubRole.MEMBER) CLUB_MEMBER_TINT
    else 0xFF22D3EE.toInt()
    // The chip is a single horizontal row: glyph, then the label, inside a rounded outlined pill.
    return row(0, dp(5)).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), dp(5), dp(10), dp(5))
        background = GradientDrawable().apply {
            // A radius far larger than the chip's height rounds both ends fully, whatever height
            // the text gives the chip.
            cornerRadius = dpf(999)
            setColor(T.alpha(tint, 0.1))
            // maxOf keeps the stroke width at 1 or more, even if dp(1) comes back as 0.
            setStroke(maxOf(1, dp(1)), T.alpha(tint, 0.55))
        }
        // Only a CAPTAIN gets the crown, so a role that is neither captain nor member shows the
        // person glyph in the non-member tint.
        val glyph = if (role == ClubRole.CAPTAIN) R.drawable.ic_crown
        else R.drawable.ic_person
        addView(icon(glyph, tint, 12), LinearLayout.LayoutParams(dp(12), dp(12)))
        addView(TextView(this@clubRoleChip).apply {
            text = role.label.uppercase()
            setTextColor(tint)
            textSize = 10f
            typeface = Fonts.strong; letterSpacing = 0.06f
            maxLines = 1; includeFontPadding = false
        })
    }
}

/** A club card's backdrop: the cover on the right behind a left-to-right
 * scrim, or a wash in the club's colours, both under a bottom scrim. */
fun Context.clubCardBackdrop(coverUrl: String?, primary: String?, secondary: String?): View {
    // Shared by the colour wash's fade-out stop and the bottom scrim added after both branches.
    val ink = 0xFF0B1018.toInt()
    val root = FrameLayout(this)
    // A blank URL is treated like a missing one and falls through to the colour wash.
    if (!coverUrl.isNullOrBlank()) {
        val coverInk = 0xFF12151F.toInt()
        // The cover takes 60% of the screen width at full height, pinned to the end; on a 1080 px
        // wide screen that is 648 px.
        root.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.6f
        }, FrameLayout.LayoutParams(
            (resources.displayMetrics.widthPixels * 0.6f).toInt(), -1, Gravity.END))
        // root is empty before the ImageView is added, so child 0 is that image; the display width
        // is passed to Images.into along with the URL.
        Images.into(root.getChildAt(0) as ImageView, coverUrl,
            resources.displayMetrics.widthPixels)
        // The scrim starts with two solid stops on the left, where text sits, and its stops pass
        // through T.alpha at 0.55 and 0.15 toward the right edge over the cover.
        root.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(coverInk, coverInk, T.alpha(coverInk, 0.55), T.alpha(coverInk, 0.15)))
        }, FrameLayout.LayoutParams(-1, -1))
    } else {
        // Without a cover, the club's two colours (as resolved by clubColorsArgb) drive a diagonal
        // wash that ends on ink passed through T.alpha at 0.0.
        val (p, s) = clubColorsArgb(primary, secondary)
        root.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(T.alpha(p, 0.34), T.alpha(s, 0.16),
                    T.alpha(ink, 0.0)))
        }, FrameLayout.LayoutParams(-1, -1))
    }
    // The bottom scrim is added last in both cases, so it draws above the cover or the wash.
    root.addView(View(this).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(T.alpha(ink, 0.1), T.alpha(ink, 0.85)))
    }, FrameLayout.LayoutParams(-1, -1))
    return root
}

/** Loads a club's fixtures, cups and tournaments together and reports
 * once all three requests have answered. */
internal fun loadClubNext(ctx: Context, clubId: String, then: (ClubNext) -> Unit) {
    // Each slot is written by one request's callback; nights keeps the whole tournaments response,
    // not just its array.
    var fixtures: JSONArray? = null
    var cups: JSONArray? = null
    var tournaments: JSONArray? = null
    var nights: JSONObject? = null
    // Counts the three requests still outstanding; each callback calls done() once, and only the
    // call that brings it to 0 goes on to build the result.
    var pending = 3
    fun done() {
        pending -= 1
        if (pending > 0) return
        // A failed or non-Ok response leaves its slot null and is read as an empty array, so one
        // failed request still yields a report.
        val fArr = fixtures ?: JSONArray()
        // mapNotNull drops entries that are not objects, so the index chosen below must be read
        // from fObjs, not from fArr.
        val fObjs = (0 until fArr.length()).mapNotNull { fArr.optJSONObject(it) }
        // clubNextFixtureIndex gets two lists, statuses and parsed start times, with one entry per
        // fixture in the same order; a missing status becomes "". A null index means no fixture is
        // shown.
        val fi = clubNextFixtureIndex(
            fObjs.map { it.str("status").orEmpty() },
            fObjs.map { parseIso(it.str("scheduledStartAt")) })
        val tArr = tournaments ?: JSONArray()
        val tObjs = (0 until tArr.length()).mapNotNull { tArr.optJSONObject(it) }
        // Tournaments go through the same pattern, but clubNextNightIndex picks the entry.
        val ti = clubNextNightIndex(
            tObjs.map { it.str("status").orEmpty() },
            tObjs.map { parseIso(it.str("scheduledStartAt")) })
        val cArr = cups ?: JSONArray()
        // Counts cups whose joinStatus is exactly "invited". For example, statuses invited, joined
        // and invited give 2; a non-object entry or a missing status counts as not invited.
        val invites = (0 until cArr.length()).count {
            cArr.optJSONObject(it)?.let { c -> c.str("joinStatus") } == "invited"
        }
        // Passes the chosen fixture and tournament (null when no index was chosen), the invite
        // count and the raw tournaments response to the caller in one call.
        then(ClubNext(fi?.let { fObjs[it] },
            ti?.let { tObjs[it] }, invites, nights))
    }
    // Only an Api.Res.Ok result stores data, but every result, whether Ok or not, calls done(), so
    // the count always reaches zero once all three have answered.
    Api.clubFixtures(ctx, clubId) { fixtures = (it as? Api.Res.Ok)?.json?.optJSONArray("fixtures"); done() }
    // The cups endpoint returns its list under the "tournaments" key.
    Api.clubCups(ctx, clubId) { cups = (it as? Api.Res.Ok)?.json?.optJSONArray("tournaments"); done() }
    Api.clubTournaments(ctx, clubId) {
        // The whole response is kept as nights, and its array is read out of it, so both come from
        // the same reply.
        nights = (it as? Api.Res.Ok)?.json
        tournaments = nights?.optJSONArray("tournaments")
        done()
    }
}

/** A tappable glass line: optional leading thumb, the body, a trailing
 * chevron. */
fun Context.nextLineShell(thumb: View?, body: View, onTap: () -> Unit): View =
    row(0, dp(12)).apply {
        // The minimum height and padding give every line the same tap target, whatever its
        // content.
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(64)
        setPadding(dp(14), dp(12), dp(12), dp(12))
        background = rectRipple(dpf(16), dsGlass(16))
        isClickable = true
        setOnClickListener { onTap() }
        // A null thumb adds nothing, so the body starts at the padding edge.
        thumb?.let { addView(it) }
        // Zero width with weight 1 lets the body take all the space left between the thumb and the
        // chevron.
        addView(body, LinearLayout.LayoutParams(0, -2, 1f))
        addView(chevronCircle())
    }

/** A small coloured caption above a headline, optionally led by a state dot. */
fun Context.nextKicker(text: String, color: Int, pulse: Boolean = false): View =
    row(0, dp(5)).apply {
        gravity = Gravity.CENTER_VERTICAL
        // The state dot comes before the caption, and only when pulse is true.
        if (pulse) addView(stateDot(color))
        addView(caption(text, color, 10.5f))
    }

/** A 48dp date block (month, day, weekday), or a calendar tile when
 * there is no date. */
fun Context.calendarBlock(parts: Triple<String, String, String>?): View {
    // With no date parts, a 48dp calendar icon tile takes the block's place.
    if (parts == null) return dsIconTile(R.drawable.ic_calendar, 0xFF9B6BFF.toInt(), 48, 24)
    // Triple order is month, day, weekday, from top to bottom in the block.
    val (month, day, weekday) = parts
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = homeWell(12)
        setPadding(0, dp(4), 0, dp(4))
        addView(caption(month, 0xFF22D3EE.toInt(), 10.5f)
            .apply { gravity = Gravity.CENTER; letterSpacing = 0.08f })
        addView(label(day, 19f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER; includeFontPadding = false
        })
        addView(caption(weekday, 0x99FFFFFF.toInt(), 10.5f)
            .apply { gravity = Gravity.CENTER; letterSpacing = 0.08f })
        // The block sets its own 48x56dp params, so a parent that adds it without params keeps
        // that size.
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(56))
    }
}

/**
 * Builds a tappable directory row for a club JSON object: mark, name line with lock and optional
 * chip, then a wrapping meta line. The row's content description holds the name, place, member
 * text and chip.
 */
fun Context.clubDirectoryRow(c: JSONObject, chip: String?, onTap: () -> Unit): View {
    // A missing name falls back to "Club" for both the label and the content description.
    val name = c.str("name") ?: "Club"
    // Only the exact value "closed" counts as closed; anything else, or no value, is open.
    val closed = c.str("visibility") == "closed"
    // The country name comes from the nested country object if present, else from countryNameOf on
    // the countryCode.
    val place = clubPlaceLine(c.str("city"), c.optJSONObject("country")?.str("name")
        ?: countryNameOf(c.str("countryCode")))
    // isNull is true for both a missing key and a JSON null, so either gives an unknown count; a
    // non-numeric value gives 0.
    val members = if (c.isNull("memberCount")) null else c.optInt("memberCount", 0)
    return row(0, dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(76)
        setPadding(dp(14), dp(12), dp(12), dp(12))
        background = rectRipple(dpf(18), dsGlass(18))
        isClickable = true
        setOnClickListener { onTap() }
        addView(clubMark(name, c.str("colorPrimary"), c.str("colorSecondary"),
            c.str("logoUrl"), 48, 12))
        val body = LinearLayout(this@clubDirectoryRow).apply {
            orientation = LinearLayout.VERTICAL
            val nameRow = UiInlineRow(this@clubDirectoryRow, dp(6))
            nameRow.addView(oneLine(label(name, 15f, 0xFFF2F5F9.toInt(), true)))
            if (closed) nameRow.addView(
                icon(R.drawable.ic_lock, 0x99FFFFFF.toInt(), 14).apply {
                    contentDescription = "Closed club"
                })
            // The exact text "YOUR CLUB" gets one badge tint; any other chip text gets the other.
            chip?.let { nameRow.addView(uiBadge(it, if (it == "YOUR CLUB")
                0xFF22D3EE.toInt() else 0xFFE0A800.toInt())) }
            addView(nameRow, LinearLayout.LayoutParams(-1, -2))
            // Place, member count (or "Closed club") and home venue.
            val meta = UiFlowRow(this@clubDirectoryRow, dp(12), dp(4))
            place?.let { meta.addView(dsMeta(R.drawable.ic_pin, it)) }
            // Closed gives "Closed club"; 1 gives "1 player"; 12 gives "12 players"; an unknown
            // count shows "0 players".
            meta.addView(dsMeta(R.drawable.ic_people,
                if (closed) "Closed club"
                else if (members == 1) "1 player" else "${members ?: 0} players"))
            // A closed club does not show its venue.
            val venue = if (closed) null else c.str("homeVenueName")?.trim()?.takeIf { it.isNotEmpty() }
            venue?.let { meta.addView(dsMeta(R.drawable.ic_venue, it)) }
            addView(meta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
        // Unlike the visible line, the spoken text leaves out the member count when it is unknown,
        // rather than saying 0 players.
        val guard = if (closed) "closed club" else members?.let { "$it players" }
        // Null parts are skipped. For example, name "North", no place, 5 members and chip "YOUR
        // CLUB" give "North, 5 players, your club".
        contentDescription = listOfNotNull(name, place, guard, chip?.lowercase()).joinToString(", ")
        addView(body, LinearLayout.LayoutParams(0, -2, 1f))
        addView(chevronCircle())
    }
}

/** The preset club colours as rows of five two-colour swatches; the
 * selected one is marked and not tappable. */
fun Context.clubColorCircles(selectedId: String?, onPick: (ClubColorPreset) -> Unit): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // chunked(5) splits the presets into rows of five, with a shorter last row. Every cell has
        // weight 1, so 12 presets give rows of 5, 5 and 2, and the two cells in the last row each
        // take half the width.
        CLUB_COLOR_PRESETS.chunked(5).forEach { rowPresets ->
            addView(LinearLayout(this@clubColorCircles).apply {
                orientation = LinearLayout.HORIZONTAL
                rowPresets.forEach { preset ->
                    val (p, s) = clubColorsArgb(preset.primary, preset.secondary)
                    // A null selectedId matches no preset, so none is marked.
                    val picked = preset.id == selectedId
                    val mark = ClubColorDot(this@clubColorCircles, p, s, picked)
                    mark.contentDescription =
                        preset.label + if (picked) ", selected" else ""
                    mark.isClickable = true
                    // The ripple radius of 26dp is half of the 52dp mark, so the ripple stays
                    // round.
                    mark.background = rectRipple(dpf(26), null)
                    // The selected swatch stays clickable and shows the ripple, but a tap on it
                    // does not call onPick.
                    mark.setOnClickListener { if (!picked) onPick(preset) }
                    addView(FrameLayout(this@clubColorCircles).apply {
                        addView(mark, FrameLayout.LayoutParams(
                            dp(52), dp(52), Gravity.CENTER))
                    }, LinearLayout.LayoutParams(0, dp(56), 1f))
                }
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

/**
 * Stacks an icon and count row over a caption of up to two lines; a zero count is drawn in the
 * dimmer colour, while the caption keeps one colour.
 */
fun Context.clubStat(iconRes: Int, n: Int, word: String): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(row(0, dp(6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(iconRes, 0xFF8A94AD.toInt(), 18))
            addView(label(n.toString(), 16f,
                if (n == 0) 0x52FFFFFF else 0xFFF2F5F9.toInt(),
                true))
        })
        addView(label(word, 12f, 0x99FFFFFF.toInt()).apply {
            maxLines = 2
            setPadding(0, dp(2), 0, 0)
        })
    }

/** The club mark in its tile, with a lock disc at the bottom-right
 * corner for a closed club. */
fun Context.clubMarkWithLock(name: String, club: JSONObject?, sizeDp: Int, locked: Boolean): View {
    // The mark is framed by a 2dp dark border from the padded tile, with the mark's own corner
    // argument set to 16.
    val tile = FrameLayout(this).apply {
        background = flat(dpf(18), 0xFF05070B.toInt(), 0, 0)
        setPadding(dp(2), dp(2), dp(2), dp(2))
        addView(clubMark(name, club?.str("colorPrimary"), club?.str("colorSecondary"),
            club?.str("logoUrl"), sizeDp, 16))
    }
    // An open club gets the bare tile with no wrapper, so the caller gets a different view tree
    // for the two cases.
    if (!locked) return tile
    val disc = FrameLayout(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(0xFF05070B.toInt())
        }
        addView(icon(R.drawable.ic_lock, 0x99FFFFFF.toInt(), 14),
            FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
        contentDescription = "Closed club"
    }
    // The tile keeps its own size, and the 24dp disc is pinned over its bottom-end corner,
    // overlapping the mark.
    return FrameLayout(this).apply {
        addView(tile, FrameLayout.LayoutParams(-2, -2))
        addView(disc, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.BOTTOM or Gravity.END))
    }
}

/** The club hero: art, the mark, a kicker over the name (with the
 * organizer badge when set), the place line and optional chips. */
fun Context.clubShowcaseHero(
    club: JSONObject,
    name: String,
    place: String?,
    locked: Boolean,
    closedChip: Boolean,
    chip: View? = null,
    badge: Boolean = club.optBoolean("organizerPackage", false),
    kicker: String? = null,
): View {
    // Art is added first and matches the frame, so it sits behind the content column and takes the
    // column's height.
    return FrameLayout(this).apply {
        minimumHeight = dp(132)
        addView(clubHeroArt(club.str("coverUrl"), club.str("colorPrimary"),
            club.str("colorSecondary")),
            FrameLayout.LayoutParams(-1, -1))
        addView(LinearLayout(this@clubShowcaseHero).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), dp(10), dp(40), dp(14))
            addView(row(0, dp(14)).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The mark is always 64dp here; locked decides whether the lock disc is added.
                addView(clubMarkWithLock(name, club, 64, locked))
                addView(LinearLayout(this@clubShowcaseHero).apply {
                    orientation = LinearLayout.VERTICAL
                    // An explicit kicker wins; otherwise brandBacked true gives "brand club" and
                    // anything else gives "club".
                    addView(caption(kicker ?: if (club.optBoolean("brandBacked", false))
                        "brand club" else "club", 0xFF22D3EE.toInt(), 10.5f)
                        .apply { letterSpacing = 0.14f })
                    val nameView = label(name, 28f, 0xFFF2F5F9.toInt(), true)
                        .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(4), 0, 0) }
                    // The organizer badge sits right after the name.
                    if (badge) {
                        // Name and badge share one inline row, which is given the full width of
                        // the column.
                        val line = UiInlineRow(this@clubShowcaseHero, dp(6))
                        line.addView(nameView)
                        line.addView(organizerBadge(this@clubShowcaseHero, 18))
                        addView(line, LinearLayout.LayoutParams(-1, -2))
                    } else addView(nameView)
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
            // The place line is left out entirely when place is null.
            place?.let { addView(label(it, 15f, 0xFF8A94AD.toInt())
                .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(10), 0, 0) }) }
            // The chip row is added only when there is something to show; with both, the closed
            // chip comes first.
            if (closedChip || chip != null) addView(UiFlowRow(this@clubShowcaseHero, dp(8), dp(8)).apply {
                if (closedChip) addView(uiQuietChip("CLOSED CLUB"))
                chip?.let { addView(it) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }, FrameLayout.LayoutParams(-1, -2))
    }
}

/** The art behind a club hero: the cover on the right, with the hero
 * backdrop shown beneath until the image has loaded; without a cover,
 * the backdrop and a glow in the club's colours. */
fun Context.clubHeroArt(coverUrl: String?, primary: String?, secondary: String?): View =
    FrameLayout(this).apply {
        if (!coverUrl.isNullOrBlank()) {
            val img = ClubCoverFade(this@clubHeroArt).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.85f
                // INVISIBLE rather than GONE, so the image keeps its 66% width slot while it
                // loads.
                visibility = View.INVISIBLE
            }
            // The image is 66% of the content width, pinned to the end; 1000 px gives 660 px.
            val widthPx = contentWidthPx()
            addView(img, FrameLayout.LayoutParams((widthPx * 0.66f).toInt(), -1, Gravity.END))
            // The backdrop is inserted at index 0 after the image is added, which puts it under
            // the image and makes it the child that the load callback reads with getChildAt(0).
            addView(HeroBackdrop(this@clubHeroArt, R.drawable.home_club), 0,
                FrameLayout.LayoutParams(-1, -1))
            // Until this callback runs, the backdrop is what shows. The callback reveals the cover
            // and removes the backdrop from layout.
            Images.into(img, coverUrl, widthPx) {
                img.visibility = View.VISIBLE
                // The backdrop sits first in the stack, under the cover.
                (getChildAt(0) as? HeroBackdrop)?.visibility = View.GONE
            }
        } else {
            // Without a cover, the glow is added after the backdrop, so it draws over it across
            // the full frame.
            addView(HeroBackdrop(this@clubHeroArt, R.drawable.home_club),
                FrameLayout.LayoutParams(-1, -1))
            val (p, s) = clubColorsArgb(primary, secondary)
            addView(ClubColourGlow(this@clubHeroArt, p, s), FrameLayout.LayoutParams(-1, -1))
        }
    }

/** A count heading; with both an action and a handler, a tappable
 * action link is added at its trailing end. */
fun Context.clubCountHead(
    title: String,
    count: Int?,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    topDp: Int = 24,
): View {
    val head = dsCountHead(title, count, topDp)
    // The link is added only when both action and onAction are given and dsCountHead returned a
    // LinearLayout; in any other case the heading is returned unchanged.
    if (action != null && onAction != null && head is LinearLayout) {
        // A zero-width spacer with weight 1 pushes the link to the trailing end.
        head.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        head.addView(row(0, dp(4)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(40)
            setPadding(dp(8), 0, dp(2), 0)
            background = rectRipple(dpf(10), null)
            isClickable = true
            // The spoken label keeps the caller's raw action text, including any trailing arrow
            // characters.
            contentDescription = action
            setOnClickListener { onAction() }
            // Trailing spaces and the two arrow glyphs are stripped, then surrounding whitespace,
            // because the chevron icon is drawn instead. For example, "See all ›" shows as "See
            // all".
            addView(label(action.trimEnd(' ', '\u203a', '\u00bb').trim(), 13.5f, 0xFF22D3EE.toInt()))
            addView(icon(R.drawable.ic_chevron_right, 0xFF22D3EE.toInt(), 14),
                LinearLayout.LayoutParams(dp(14), dp(14)))
        })
    }
    return head
}

/** A loading placeholder for the club hero: a glass panel with a mark
 * well and two skeleton lines. */
fun Context.clubHeroSkeleton(): View =
    FrameLayout(this).apply {
        // The glass panel matches the frame, so it takes the row's height.
        addView(View(this@clubHeroSkeleton).apply { background = dsGlass(16) },
            FrameLayout.LayoutParams(-1, -1))
        addView(row(0, dp(14)).apply {
            gravity = Gravity.BOTTOM
            // With bottom gravity and a 128dp minimum height, the placeholder well and lines sit
            // low in the panel.
            minimumHeight = dp(128)
            setPadding(dp(16), dp(20), dp(16), dp(16))
            addView(View(this@clubHeroSkeleton).apply { background = homeWell(18) },
                LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(LinearLayout(this@clubHeroSkeleton).apply {
                orientation = LinearLayout.VERTICAL
                // The two lines get different fractions (0.6 and 0.4) and sizes, so they read as a
                // name and a place line.
                addView(uiSkeletonLine(0.6f, 18, 0))
                addView(uiSkeletonLine(0.4f, 14, 10))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, FrameLayout.LayoutParams(-1, -2))
    }

/** A block for pasting a club invite link; a valid link or bare token
 * is passed to [onToken], anything else shows an error line. */
fun Context.clubInviteLinkBlock(onToken: (String) -> Unit): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = dsGlass(18)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        addView(row(0, dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(dsIconTile(R.drawable.ic_link, 0xFF22D3EE.toInt(), 44, 22),
                LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(LinearLayout(this@clubInviteLinkBlock).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("Have an invite link?", 15f, 0xFFF2F5F9.toInt(), true))
                addView(label("Paste it here — it opens the club that sent it.", 13.5f,
                    0xFF8A94AD.toInt()).apply { setPadding(0, dp(3), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2))
        // The open button overlays the field's right padding.
        val input = uiInput("Paste the link here",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply {
            // The 52dp right padding keeps typed text clear of the 44dp open button and its 4dp
            // margin, which overlay the field's end.
            setPadding(paddingLeft, paddingTop, dp(52), paddingBottom)
        }
        // Starts GONE, so the error takes no space until a failed open.
        val wrong = label("That's not a club invite link.", 12f, 0xFFF87171.toInt())
            .apply { visibility = View.GONE; setPadding(dp(4), dp(6), 0, 0) }
        fun open() {
            // Surrounding whitespace is trimmed; a null text becomes "".
            val clean = input.text?.toString()?.trim().orEmpty()
            // runCatching turns a parse exception into a null uri, which leaves the bare-token
            // check below.
            val uri = runCatching { Uri.parse(clean) }.getOrNull()
            // First the token is taken from the link's path and fragment; failing that, the whole
            // pasted text is accepted if clubTokenValid approves it as a bare token.
            val token = clubJoinToken(uri?.path, uri?.fragment)
                ?: clean.takeIf { clubTokenValid(it) }
            // On success the error is hidden before onToken runs, so an earlier error never stays
            // beside an accepted token.
            if (token == null) wrong.visibility = View.VISIBLE
            else { wrong.visibility = View.GONE; onToken(token) }
        }
        addView(FrameLayout(this@clubInviteLinkBlock).apply {
            addView(input, FrameLayout.LayoutParams(-1, -2))
            // Only a tap on this button calls open(); typing alone does not check the text.
            val tap = iconTap(R.drawable.ic_link, 0xFF22D3EE.toInt(), 44, 20) { open() }
            tap.contentDescription = "Open"
            addView(tap, FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(4) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        addView(free(wrong))
    }

/** A stat tile: icon, count and caption, centred; a zero count is dimmed. */
fun Context.clubStatTile(iconRes: Int, n: Int, word: String): View =
    LinearLayout(this).apply {
        // Unlike clubStat, the tile is centred on glass and dims both the count and the caption at
        // zero.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(6), dp(12), dp(6), dp(12))
        background = dsGlass(16)
        addView(icon(iconRes, 0xFF8A94AD.toInt(), 20))
        addView(label(n.toString(), 19f,
            if (n == 0) 0x52FFFFFF else 0xFFF2F5F9.toInt(), true)
            .apply { gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0) })
        // At zero the caption uses the same dim colour as the count.
        addView(label(word, 12f, if (n == 0) 0x52FFFFFF else 0x99FFFFFF.toInt())
            .apply { gravity = Gravity.CENTER; maxLines = 2; setPadding(0, dp(2), 0, 0) })
    }

/** The chip showing the player's relation to a club cup. */
fun Context.clubCupMyChipView(c: ClubCupMyChip): View =
    when (c) {
        // The when is an expression, so it must be exhaustive: these four branches cover every
        // ClubCupMyChip. Only INVITED uses a filled badge; the other three are outline chips.
        ClubCupMyChip.ORGANISER -> uiOutlineChip(c.label, 0xFF22D3EE.toInt(), R.drawable.ic_crown)
        ClubCupMyChip.COORGANISER -> uiOutlineChip(c.label, 0xFF22D3EE.toInt(), null)
        ClubCupMyChip.PLAYS -> uiOutlineChip(c.label, 0x99FFFFFF.toInt(), R.drawable.ic_person)
        ClubCupMyChip.INVITED -> uiBadge(c.label)
    }

/** The hero of a club competition: the host's colour band and mark, the
 * name, an optional "Organised by" link, chips and the winner line. */
fun Context.clubCompetitionHero(
    host: JSONObject?,
    name: String,
    hostActn: (() -> Unit)?,
    meta: List<View>,
    winner: String?,
): View =
    FrameLayout(this).apply {
        // With a null host, the band and mark get null colours and a null name, so the hero still
        // builds.
        addView(clubBand(null, host?.str("colorPrimary"), host?.str("colorSecondary")),
            FrameLayout.LayoutParams(-1, -1))
        addView(row(0, dp(14)).apply {
            gravity = Gravity.TOP
            minimumHeight = dp(128)
            setPadding(dp(16), dp(20), dp(16), dp(16))
            addView(FrameLayout(this@clubCompetitionHero).apply {
                background = flat(dpf(18), 0xFF05070B.toInt(), 0, 0)
                setPadding(dp(2), dp(2), dp(2), dp(2))
                // The host mark is 72dp, on the same 2dp dark frame as clubMarkWithLock's tile.
                addView(clubMark(host?.str("name"), host?.str("colorPrimary"),
                    host?.str("colorSecondary"), host?.str("logoUrl"), 72, 16))
            })
            addView(LinearLayout(this@clubCompetitionHero).apply {
                orientation = LinearLayout.VERTICAL
                addView(caption("club competition", 0xFF22D3EE.toInt(), 10.5f))
                addView(label(name, 22f, 0xFFF2F5F9.toInt(), true)
                    .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(4), 0, 0) })
                // The organised-by line appears only when the host has a name. It is clickable
                // with a ripple only when hostActn is given; otherwise it is plain text that still
                // ends in the arrow glyph.
                host?.str("name")?.let { hostName ->
                    addView(label("Organised by $hostName \u203a", 13.5f, 0xFF22D3EE.toInt()).apply {
                        maxLines = 2
                        setPadding(0, dp(4), 0, dp(4))
                        if (hostActn != null) {
                            isClickable = true
                            background = rectRipple(dpf(6), null)
                            setOnClickListener { hostActn() }
                        }
                    })
                }
                // The chips go in a wrapping row, which is added only when meta is non-empty.
                if (meta.isNotEmpty()) addView(UiFlowRow(this@clubCompetitionHero, dp(8), dp(6)).apply {
                    meta.forEach { addView(it) }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                // A null winner leaves out the trophy line.
                winner?.let { who ->
                    addView(row(0, dp(8)).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, dp(10), 0, 0)
                        addView(icon(R.drawable.ic_trophy, 0xFFFCCB4F.toInt(), 20))
                        addView(label("Winner: $who", 16f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 2 },
                            LinearLayout.LayoutParams(0, -2, 1f))
                    })
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, FrameLayout.LayoutParams(-1, -2))
    }

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("calendarBlockOf") fun calendarBlock(ctx: Context, parts: Triple<String, String, String>?) = ctx.calendarBlock(parts)
@JvmName("clubCardBackdropOf") fun clubCardBackdrop(ctx: Context, coverUrl: String?, primary: String?, secondary: String?) = ctx.clubCardBackdrop(coverUrl, primary, secondary)
@JvmName("clubColorCirclesOf") fun clubColorCircles(ctx: Context, selectedId: String?, onPick: (ClubColorPreset) -> Unit) = ctx.clubColorCircles(selectedId, onPick)
@JvmName("clubCompetitionHeroOf") fun clubCompetitionHero(ctx: Context, host: JSONObject?, name: String, hostActn: (() -> Unit)?, meta: List<View>, winner: String?) = ctx.clubCompetitionHero(host, name, hostActn, meta, winner)
@JvmName("clubCupMyChipViewOf") fun clubCupMyChipView(ctx: Context, c: ClubCupMyChip) = ctx.clubCupMyChipView(c)
@JvmName("clubDirectoryRowOf") fun clubDirectoryRow(ctx: Context, c: JSONObject, chip: String?, onTap: () -> Unit) = ctx.clubDirectoryRow(c, chip, onTap)
@JvmName("clubHeroSkeletonOf") fun clubHeroSkeleton(ctx: Context) = ctx.clubHeroSkeleton()
@JvmName("clubInviteLinkBlockOf") fun clubInviteLinkBlock(ctx: Context, onToken: (String) -> Unit) = ctx.clubInviteLinkBlock(onToken)
@JvmName("clubMarkWithLockOf") fun clubMarkWithLock(ctx: Context, name: String, club: JSONObject?, sizeDp: Int, locked: Boolean) = ctx.clubMarkWithLock(name, club, sizeDp, locked)
@JvmName("clubRoleChipOf") fun clubRoleChip(ctx: Context, role: ClubRole) = ctx.clubRoleChip(role)
/**
 * The default badge is worked out from club here as well, so omitting it gives the same result as
 * calling the extension directly.
 */
@JvmName("clubShowcaseHeroOf") fun clubShowcaseHero(ctx: Context, club: JSONObject, name: String, place: String?, locked: Boolean, closedChip: Boolean, chip: View? = null, badge: Boolean = club.optBoolean("organizerPackage", false), kicker: String? = null) = ctx.clubShowcaseHero(club, name, place, locked, closedChip, chip, badge, kicker)
@JvmName("clubStatOf") fun clubStat(ctx: Context, iconRes: Int, n: Int, word: String) = ctx.clubStat(iconRes, n, word)
@JvmName("nextKickerOf") fun nextKicker(ctx: Context, text: String, color: Int, pulse: Boolean = false) = ctx.nextKicker(text, color, pulse)
@JvmName("nextLineShellOf") fun nextLineShell(ctx: Context, thumb: View?, body: View, onTap: () -> Unit) = ctx.nextLineShell(thumb, body, onTap)
/**
 * Both this extension and the top-level loader compile to the same JVM signature,
 * loadClubNext(Context, String, Function1), so the extension is renamed. Inside it, the
 * three-argument call goes to the top-level function, not back to itself.
 */
@JvmName("loadClubNextOn") internal fun Context.loadClubNext(clubId: String, then: (ClubNext) -> Unit) = loadClubNext(this, clubId, then)
