/*
 * Builds the Android views for the World Darts screens: live and result match cards, player faces
 * with flag badges, competition logos, stat rows with an advantage rail, form cells and fact rows.
 * JSON helpers read optional numbers as null when a key is absent or JSON null, and the time
 * helpers turn epoch seconds into system-zone text. wdMatchCard sends live events to wdLiveCard.
 * Both cards take their score cells from wdLegCells, and the result card takes its winner from
 * wdWinnerSide. The Context-first wrappers at the end forward to the extension functions under
 * their own JVM names.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.CoreDate
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.StatAdvantage
import com.zenvotor.app.core.StatRow
import com.zenvotor.app.core.coreAt
import com.zenvotor.app.core.coreDate
import com.zenvotor.app.core.fmtDate
import com.zenvotor.app.core.statAdvantage
import com.zenvotor.app.core.wdFlagEmoji
import com.zenvotor.app.core.wdLegCells
import com.zenvotor.app.core.wdLiveKicker
import com.zenvotor.app.core.wdWinnerSide
import org.json.JSONObject

/**
 * Opaque ARGB fill drawn behind the flag badge in wdFace.
 */
private const val WD_BADGE = 0xFF0E121B.toInt()
/**
 * Corner radius in dp for the ripple that wdTappable puts on a card.
 */
private const val WD_R = 18
private const val WD_WHITE = 0xFFFFFFFF.toInt()

/**
 * The JvmName is needed because the extension longOrNull also compiles to a static
 * longOrNull(JSONObject, String), and the two would otherwise clash on the JVM.
 */
@JvmName("longOrNullOf") internal fun longOrNull(o: JSONObject, k: String) = o.longOrNull(k)
@JvmName("intOrNullOf") internal fun intOrNull(o: JSONObject, k: String) = o.intOrNull(k)
/**
 * The has and isNull checks come first because optLong returns 0 for a missing key, so {"x": null}
 * would read as 0 instead of null.
 */
internal fun JSONObject.longOrNull(k: String): Long? = if (has(k) && !isNull(k)) optLong(k) else null
internal fun JSONObject.intOrNull(k: String): Int? = if (has(k) && !isNull(k)) optInt(k) else null
/**
 * optDouble yields NaN when the value is not a number, so a text value such as "abc" also ends up
 * null.
 */
private fun JSONObject.dblOrNull(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k).takeIf { !it.isNaN() } else null

/** Formats epoch seconds in the system zone; empty when there is no time. */
internal fun wdWhen(sec: Long?, pattern: String): String {
    // A missing time gives an empty string, so callers can set it as label text without their own
    // null check.
    if (sec == null) return ""
    // The value is converted from seconds to milliseconds, so 90 becomes 90000.
    return fmtDate(coreAt(sec * 1000, CoreZone.system()), pattern)
}

internal fun wdTime(sec: Long?): String = wdWhen(sec, "HH:mm")
private fun wdDay(sec: Long?): String = wdWhen(sec, "E, d MMM yyyy")
private fun wdShortDate(sec: Long?): String = wdWhen(sec, "d MMM yyyy")

/**
 * Two bounds are joined with an en dash; with one bound only that date is shown; with none the
 * result is empty.
 */
private fun wdRange(a: Long?, b: Long?): String = when {
    a != null && b != null -> "${wdShortDate(a)} \u2013 ${wdShortDate(b)}"
    a != null -> wdShortDate(a)
    b != null -> wdShortDate(b)
    else -> ""
}

/**
 * Takes today's date in the system zone, the same zone wdWhen formats in, so the "starts today"
 * test in wdMatchCard compares like with like.
 */
internal fun utcToday(): CoreDate = coreDate(System.currentTimeMillis(), CoreZone.system())

/**
 * Makes the whole view a tap target with a rounded ripple drawn in the foreground, so it keeps its
 * own background.
 */
private fun Context.wdTappable(v: View, onTap: () -> Unit) {
    v.foreground = rectRipple(dpf(WD_R), null)
    v.isClickable = true
    v.setOnClickListener { onTap() }
}

/** Flag emoji for a country code as a centred TextView. Returns null when there is no
 *  emoji for the code. */
fun Context.wdFlag(code: String?, sizeDp: Int): TextView? {
    val e = wdFlagEmoji(code)
    // Returning null lets callers skip the slot entirely rather than add an empty view.
    if (e.isEmpty()) return null
    val t = TextView(this).apply {
        text = e; gravity = Gravity.CENTER; setIncludeFontPadding(false)
        // The emoji is sized to 78% of the box, so a 20 dp flag uses 15.6 sp text.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp * 0.78f)
    }
    return t
}

/** Circular avatar badged with the flag at the bottom end; the plain avatar when there is no flag. */
fun Context.wdFace(name: String, sizeDp: Int, url: String?, flagCode: String?): View {
    // A corner radius of half the size turns the square into a circle.
    val face = markSquare(name, sizeDp, sizeDp / 2, url)
    // With no flag the avatar is returned unwrapped, keeping whatever layout params markSquare
    // gave it.
    val e = wdFlagEmoji(flagCode); if (e.isEmpty()) return face
    val wrap = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        addView(face, FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)))
    }
    // The badge is 45% of the avatar with a 16 dp floor: 32 gives 14 and is raised to 16, while 60
    // gives 27.
    val d = maxOf(16, sizeDp * 9 / 20)
    val flag = TextView(this).apply {
        text = e; gravity = Gravity.CENTER; setIncludeFontPadding(false)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, d * 0.62f)
        // The stroke width is held to at least one pixel, so the ring stays visible on low-density
        // screens.
        background = flat(dpf(d / 2f), WD_BADGE, T.alpha(WD_WHITE, 0.16), maxOf(1, dp(1)))
    }
    // Pins the badge to the bottom corner on the end side, which is the right in LTR layouts and
    // the left in RTL.
    wrap.addView(flag, FrameLayout.LayoutParams(dp(d), dp(d)).apply { gravity = Gravity.BOTTOM or Gravity.END })
    return wrap
}

/** Competition logo as a framed brand-mark square. */
fun Context.wdLogo(name: String, sizeDp: Int, url: String?): View =
    markSquare(name, sizeDp, maxOf(6, sizeDp / 4), url)

/** Compact static LIVE cue: a dot and a label in a pill. */
fun Context.wdLiveChip(): View = row(0, dp(5)).apply {
    gravity = Gravity.CENTER_VERTICAL
    // A 999 dp radius rounds the ends fully into a pill.
    background = flat(dpf(999), T.alpha(0xFFFE5C5D.toInt(), 0.14), T.alpha(0xFFFE5C5D.toInt(), 0.30), maxOf(1, dp(1)))
    setPadding(dp(8), dp(3), dp(9), dp(3))
    // A 6 dp square with a 3 dp radius draws a round dot.
    addView(View(this@wdLiveChip).apply { background = flat(dpf(3), 0xFFFE5C5D.toInt(), 0) },
        LinearLayout.LayoutParams(dp(6), dp(6)))
    addView(label("LIVE", uiCappedSp(10f), 0xFFFE5C5D.toInt(), true).apply { letterSpacing = 0.10f })
}

/** Small left-aligned section marker. */
fun Context.wdMarker(): TextView = label("WORLD DARTS", 12f, 0xFF8A94AD.toInt(), true).apply {
    letterSpacing = 0.16f; setPadding(dp(2), dp(8), 0, 0)
}

/** Empty full-width line, 20dp high. */
fun Context.wdSourceLine(): View = View(this).apply {
    // -1 is MATCH_PARENT, so the line spans its parent's width.
    layoutParams = LinearLayout.LayoutParams(-1, dp(20))
}

/**
 * Caps the text at one line and ends it with an ellipsis. Many labels here are wrapped in it so
 * long names cannot push the columns out of shape.
 */
internal fun Context.oneLine(t: TextView): TextView = t.apply { maxLines = 1; setEllipsize(TextUtils.TruncateAt.END) }

/**
 * Joins the title and round name, after dropping empty ones, with a middle dot. "Final" alone
 * gives "Final", and when both are empty the result is "".
 */
private fun wdKicker(e: WdEvent): String = listOf(e.title, e.roundName).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")

/** Live event card: a header with the LIVE chip and kicker, an optional set line, then
 *  one row per player. */
fun Context.wdLiveCard(e: WdEvent, withKicker: Boolean = true, onTap: (() -> Unit)?): View = card().apply {
    setPadding(dp(14), dp(12), dp(14), dp(14))
    addView(row(0, dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(wdLiveChip())
        // Zero width with weight 1 lets the kicker fill the remaining space. With withKicker false
        // it still takes that space, so the chevron stays at the end.
        addView(oneLine(label(if (withKicker) wdKicker(e) else "", 12f, 0x99FFFFFF.toInt())), LinearLayout.LayoutParams(0, -2, 1f))
        if (onTap != null) addView(chevronCircle())
    }, LinearLayout.LayoutParams(-1, -2))
    // The set line is added only for set-format events.
    if (e.isSets) addView(oneLine(label(wdLiveKicker(true, e.home.score, e.away.score, e.sets), 10.5f, 0xFF8A94AD.toInt(), true)).apply { setPadding(dp(2), dp(8), 0, 0) })
    val (homeLegs, awayLegs) = wdLegCells(e.isSets, e.home.score, e.away.score, e.sets)
    // Missing leg counts compare as 0, so 3 against null marks home as leading. Equal counts
    // highlight neither side.
    liveSideRow(e.home, e.throwing == "home", homeLegs, (homeLegs ?: 0) > (awayLegs ?: 0)).also { addView(it, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(10) }) }
    liveSideRow(e.away, e.throwing == "away", awayLegs, (awayLegs ?: 0) > (homeLegs ?: 0)).also { addView(it, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(6) }) }
    // The kicker doubles as the accessibility label for the tappable card.
    if (onTap != null) { contentDescription = wdKicker(e); wdTappable(this, onTap) }
}

/** One live player row: throw marker, face, name, current points and the legs cell. */
private fun Context.liveSideRow(s: WdSide, throwing: Boolean, legs: Int?, lead: Boolean): View = row(0, dp(10)).apply {
    gravity = Gravity.CENTER_VERTICAL
    // Dot shown only for the side that is throwing.
    addView(View(this@liveSideRow).apply {
        // A null background keeps the empty 8 dp slot, so names line up whichever side is
        // throwing.
        background = if (throwing) flat(dpf(4), 0xFF22C55E.toInt(), 0) else null
    }, LinearLayout.LayoutParams(dp(8), dp(8)))
    val name = s.name ?: "\u2014"
    addView(wdFace(name, 32, s.photoUrl, s.flagCode))
    addView(oneLine(label(name, 14f, 0xFFF2F5F9.toInt())), LinearLayout.LayoutParams(0, -2, 1f))
    // A missing point total shows a dash in the dimmed color.
    addView(number(s.point ?: "\u2014", 19f, if (s.point != null) 0xFFF2F5F9.toInt() else 0x52FFFFFF).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.END; typeface = Fonts.digits(1)
    }, LinearLayout.LayoutParams(-2, -1))
    addView(number(legs?.toString() ?: "\u2013", 14f, 0xFFF2F5F9.toInt()).apply {
        gravity = Gravity.CENTER
        // Only the leading side gets the cyan-tinted cell. The other side gets a faint white one.
        background = if (lead) flat(dpf(8), T.alpha(0xFF22D3EE.toInt(), 0.1), T.alpha(0xFF22D3EE.toInt(), 0.6))
        else flat(dpf(8), T.alpha(WD_WHITE, 0.05), T.alpha(WD_WHITE, 0.12))
    }, LinearLayout.LayoutParams(dp(30), dp(30)))
}

/** Event card for fixtures and results; live events use the live card instead. */
fun Context.wdMatchCard(e: WdEvent, head: Boolean, time: Boolean, onTap: (() -> Unit)?): View {
    // Live events go to the live card, so head and time have no effect for them.
    if (e.live) return wdLiveCard(e, onTap = onTap)
    return card().apply card@{
        setPadding(dp(14), dp(12), dp(12), dp(12))
        if (head) addView(oneLine(label(wdKicker(e), 12f, 0x99FFFFFF.toInt())).apply { setPadding(0, 0, 0, dp(8)) })
        addView(row(0, dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Time column: the date for upcoming events on other days, then start time or status.
            if (time) {
                addView(LinearLayout(this@wdMatchCard).apply {
                    orientation = LinearLayout.VERTICAL
                    // A null start compares null with today, so startsToday is false.
                    val startsToday = e.start?.let { coreDate(it * 1000, CoreZone.system()) } == utcToday()
                    // Upcoming events show their start as HH:mm. Other events show the status
                    // text, or nothing.
                    val timeText = if (e.upcoming) wdTime(e.start) else (e.statusDescription ?: "")
                    if (e.upcoming && !startsToday) addView(oneLine(label(wdWhen(e.start, "d MMM"), 10.5f, 0xFF8A94AD.toInt())).apply { setPadding(0, 0, 0, dp(2)) })
                    val time = number(timeText, 14f, if (e.upcoming) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
                    // Only the upcoming time is held to one line, so longer status text can wrap
                    // inside the 48 dp column.
                    addView(if (e.upcoming) oneLine(time) else time)
                }, LinearLayout.LayoutParams(uiColDp(48), -2))
            }
            // Set matches show the set score; otherwise the leg cells.
            val side = wdWinnerSide(e.winnerCode)
            // Set matches use the raw scores as sets; other matches get their leg cells from
            // wdLegCells with isSets false.
            val legN = if (e.isSets) e.home.score to e.away.score else wdLegCells(false, e.home.score, e.away.score, e.sets)
            val homeN = legN.first; val awayN = legN.second
            addView(LinearLayout(this@wdMatchCard).apply {
                orientation = LinearLayout.VERTICAL
                // The home row is bold when side is 1. It is dimmed for any side other than 0, 1
                // or 3, so side 2 dims home while bolding away, and 0 or 3 mark neither row.
                addView(resultSideRow(e.home, homeN, e.finished, side == 1, side != 0 && side != 1 && side != 3),
                    LinearLayout.LayoutParams(-1, dp(34)))
                addView(resultSideRow(e.away, awayN, e.finished, side == 2, side != 0 && side != 2 && side != 3),
                    LinearLayout.LayoutParams(-1, dp(34)).apply { topMargin = dp(6) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (onTap != null) {
                addView(chevronCircle())
                // The labelled this@card makes the outer card, not this inner row, the tap target
                // and the described element.
                this@card.contentDescription = wdKicker(e); wdTappable(this@card, onTap)
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // Free-text status for events that are neither live, finished nor upcoming.
        val webStatus = e.statusDescription
        // The extra status line appears only when none of the three state flags is set, so a
        // status already shown in the time column is not repeated.
        if (!e.live && !e.finished && !e.upcoming && webStatus != null)
            addView(label(webStatus, 12f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(8), 0, 0) })
    }
}

/** Result row: face, name (bold for the winner, dimmed for the loser) and, once done, one score cell. */
private fun Context.resultSideRow(s: WdSide, score: Int?, done: Boolean, won: Boolean, lost: Boolean): View = row(0, dp(10)).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(wdFace(s.name ?: "?", 28, s.photoUrl, s.flagCode))
    // A null name shows "Waiting" in the faintest color. The loser is dimmed, and the won flag
    // makes the winner's name bold.
    addView(oneLine(label(s.name ?: "Waiting", 14f, if (s.name == null) 0x52FFFFFF else if (lost) 0x99FFFFFF.toInt() else 0xFFF2F5F9.toInt(), won)), LinearLayout.LayoutParams(0, -2, 1f))
    // The score cell is shown only for finished events. A missing score shows an en dash.
    if (done) addView(number(score?.toString() ?: "\u2013", 14f, if (won) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER; typeface = Fonts.digits(if (won) 1 else 0)
        background = flat(dpf(8), T.alpha(WD_WHITE, if (won) 0.12 else 0.05), T.alpha(WD_WHITE, if (won) 0.18 else 0.08)) }, LinearLayout.LayoutParams(dp(30), dp(30)))
}

/** Last-5 form cells; W in full ink, everything else dimmed. */
fun Context.wdFormRow(form: List<String>, g: Int): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = g
    // Only the first five entries are drawn, and each cell after the first is spaced 4 dp from the
    // one before.
    for ((i, f) in form.take(5).withIndex()) addView(label(f, 12f, if (f == "W") 0xFFF2F5F9.toInt() else 0x52FFFFFF, true).apply {
        gravity = Gravity.CENTER; background = homeWell(7) }, LinearLayout.LayoutParams(uiColDp(22), uiColDp(22)).apply { if (i > 0) leftMargin = dp(4) })
}

private fun Context.wdResultMark(r: String?): View = label(r ?: "", 10f, if (r == "W") 0xFFF2F5F9.toInt() else 0x52FFFFFF, true).apply {
    // A null result shows empty text with no pill behind it.
    gravity = Gravity.CENTER; if (r != null) background = flat(dpf(999), T.alpha(WD_WHITE, 0.06), T.alpha(WD_WHITE, 0.12))
}

/** Matched `left - label - right` row with an advantage rail below it. */
fun Context.wdStatRow(r: StatRow): View {
    // leader is 1 for the left value and 2 for the right one, and colors both the numbers and the
    // rail below.
    val a = statAdvantage(r)
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, dp(12))
        addView(row(0, dp(8)).apply { gravity = Gravity.CENTER_VERTICAL
            addView(number(r.left, 15f, if (a.leader == 1) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(uiColDp(78), -2))
            addView(label(r.label.uppercase(), 10.5f, 0xFF8A94AD.toInt(), true).apply { letterSpacing = 0.12f; gravity = Gravity.CENTER; maxLines = 2 }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(number(r.right, 15f, if (a.leader == 2) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(uiColDp(78), -2))
        }, LinearLayout.LayoutParams(-1, -2))
        addView(row(0, dp(3)).apply {
            setPadding(0, dp(10), 0, 0)
            // Each weight is floored at 1, so a 0 to 100 split gives weights 1 and 100 and the
            // smaller bar stays visible.
            addView(statBar(a, 0xFF4F9CFF.toInt(), a.leader == 1), LinearLayout.LayoutParams(0, dp(5), maxOf(1.0, a.leftPct).toFloat()))
            addView(statBar(a, 0xFFFFC04A.toInt(), a.leader == 2), LinearLayout.LayoutParams(0, dp(5), maxOf(1.0, a.rightPct).toFloat()))
        }, LinearLayout.LayoutParams(-1, -2))
    }
}
private fun Context.statBar(a: StatAdvantage, color: Int, leading: Boolean): View = View(this).apply {
    // A stat that cannot be compared greys both bars. Otherwise the leader is drawn in full color
    // and the other side at 30% alpha.
    val base = if (!a.comparable) T.alpha(WD_WHITE, 0.06) else if (leading) color else T.alpha(color, 0.30)
    background = flat(dpf(3), base, 0)
}

/**
 * Full-width, wrap-height params with a top margin of the given dp, for spacing stacked sections.
 */
fun Context.wdGap(top: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

/** One fact row: name on the left, value on the right. */
internal fun Context.wdFact(name: String, value: String): View = row(0, dp(8)).apply {
    // The 32 dp minimum keeps the rows even when their text is small.
    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(32)
    addView(oneLine(label(name, 13.5f, 0x99FFFFFF.toInt())), LinearLayout.LayoutParams(0, -2, 1f))
    addView(number(value, 14f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END })
}
/** The same, called on the text view itself. */
@JvmName("oneLineOf") internal fun oneLine(t: TextView): TextView = t.oneLine()
internal fun TextView.oneLine(): TextView = apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

// The World Darts helpers called with the Context first, as the tournament and table screens call them.
@JvmName("oneLineIn") internal fun oneLine(ctx: Context, t: TextView) = t.oneLine()
/**
 * Each wrapper needs its own JvmName because the extension it forwards to compiles to the same JVM
 * signature, with the Context as first parameter.
 */
@JvmName("wdMarkerOf") internal fun wdMarker(ctx: Context) = ctx.wdMarker()
@JvmName("wdFaceOf") internal fun wdFace(ctx: Context, name: String, sizeDp: Int, url: String?, flagCode: String?) = ctx.wdFace(name, sizeDp, url, flagCode)
@JvmName("wdGapOf") internal fun wdGap(ctx: Context, top: Int) = ctx.wdGap(top)
@JvmName("wdLiveChipOf") internal fun wdLiveChip(ctx: Context) = ctx.wdLiveChip()
@JvmName("wdLogoOf") internal fun wdLogo(ctx: Context, name: String, sizeDp: Int, url: String?) = ctx.wdLogo(name, sizeDp, url)
@JvmName("wdMatchCardOf") internal fun wdMatchCard(ctx: Context, e: WdEvent, head: Boolean, time: Boolean, onTap: (() -> Unit)?) = ctx.wdMatchCard(e, head, time, onTap)
@JvmName("wdLiveCardOf") internal fun wdLiveCard(ctx: Context, e: WdEvent, withKicker: Boolean = true, onTap: (() -> Unit)?) = ctx.wdLiveCard(e, withKicker, onTap)
@JvmName("wdSourceLineOf") internal fun wdSourceLine(ctx: Context) = ctx.wdSourceLine()
@JvmName("wdFlagOf") internal fun wdFlag(ctx: Context, code: String?, sizeDp: Int) = ctx.wdFlag(code, sizeDp)
