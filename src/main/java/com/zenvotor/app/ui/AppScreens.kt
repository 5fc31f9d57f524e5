package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.core.GroupPresettings
import com.zenvotor.app.core.readGroupPresettings
import com.zenvotor.app.core.readTournamentLegs
import com.zenvotor.app.net.str

import java.util.Locale

import org.json.JSONObject

fun Context.factRow(key: String, value: String, valueColor: Int = 0xFFF2F5F9.toInt()): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        addView(caption(key, 0xFF8A94AD.toInt(), 10.5f).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, dp(8), 0) })
        // The weighted spacer pushes the value to the end of the row.
        addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        addView(label(value, 13.5f, valueColor, true).apply { gravity = Gravity.END; typeface = Fonts.digits(1) })
    }

fun Context.chip(text: String, color: Int = 0x99FFFFFF.toInt()): TextView =
    caption(text, color, 10f).apply {
        background = flat(dpf(10), T.alpha(color, 0.1), T.alpha(color, 0.35))
        setPadding(dp(8), dp(5), dp(8), dp(5))
    }

/** Stat tile: big number + caption. */
fun Context.statTile(value: String, caption: String, color: Int = 0xFFF2F5F9.toInt()): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = dsGlass(16)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        addView(number(value, 22f, color))
        addView(this@statTile.caption(caption, 0xFF8A94AD.toInt(), 10.5f).apply { setPadding(0, dp(6), 0, 0) })
    }

/**
 * Board number badge: a gradient square keyed by the board number, so board N always gets the
 * same colour pair. `bad` = missed board, drawn as a muted warning tile instead.
 */
fun Context.boardBadge(number: Int, sizeDp: Int = 46, bad: Boolean = false): View {
    val d = number
    // Badges of 44dp and up use the larger 19sp digits.
    val h = this.number(d.toString(), if (sizeDp >= 44) 19f else 15f, if (bad) 0xFFE0A800.toInt() else Color.WHITE).apply { gravity = Gravity.CENTER }
    h.background = if (bad) {
        // Corner radius scales with size; the default 46dp badge gets about 14.4dp.
        flat(dpf(sizeDp / 3.2f), T.alpha(0xFFE0A800.toInt(), 0.12), T.alpha(0xFFE0A800.toInt(), 0.5))
    } else {
        // Same hue pair every time this board number appears.
        val base = Math.floorMod(d - 1, BOARD_HUES.size)
        // floorMod keeps the index in 0..7 even for board 0 or negative numbers, so board 1 and
        // board 9 share a pair and board 0 wraps to the last one.
        val (from, to) = BOARD_HUES[base]
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(from, to)).apply { cornerRadius = dpf(sizeDp / 3.2f) }
    }
    h.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    return h
}

/** Thin horizontal progress bar. */
fun Context.progressBar(done: Int, total: Int, widthDp: Int = 56): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        background = flat(dpf(2), T.alpha(Color.WHITE, 0.1), Color.TRANSPARENT)
        layoutParams = LinearLayout.LayoutParams(dp(widthDp), dp(4))
        // Zero or negative totals draw an empty bar, and overshoot is clamped; done=3, total=4
        // gives a 0.75 fill weight and a 0.25 spacer.
        val f = if (total <= 0) 0f else (done.toFloat() / total).coerceIn(0f, 1f)
        // Each segment is added only when its weight would be non-zero, so a full or empty bar is
        // a single view.
        if (f > 0) addView(View(context).apply { background = flat(dpf(2), 0x99FFFFFF.toInt(), Color.TRANSPARENT) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, f))
        if (f < 1f) addView(View(context), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f - f))
    }

/** Row of equal-weight tiles separated by 8dp gaps. */
fun Context.tileRow(vararg tiles: View): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    tiles.forEachIndexed { i, t ->
        addView(t, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            // Only tiles after the first get a left margin, so gaps fall between tiles, not at the
            // edges.
            if (i > 0) leftMargin = dp(8)
        })
    }
}

/** Stateful segmented tab / toggle row — the actual implementation lives in [TabsRow]. */
fun Context.tabsRow(
    options: List<Pair<String, String>>, selected: String,
    underline: Boolean = false, leading: Map<String, View> = emptyMap(),
    onPick: (String) -> Unit,
): TabsRow = TabsRow(this, options, selected, underline, leading).apply { setOnPick(onPick) }

/**
 * List row: bold head, optional trailing value and sub line. [publish] adds a tappable upload
 * icon tagged with [PUBLISH_ICON_TAG]; a chevron shows only when [onTap] is set and neither
 * [right] nor [publish] is.
 */
fun Context.listRow(head: String, sub: String, right: String? = null, rightColor: Int = 0x99FFFFFF.toInt(),
                    publish: (() -> Unit)? = null, onTap: (() -> Unit)? = null): View =
    card().apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(label(head, 15f, 0xFFF2F5F9.toInt(), true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (publish != null) {
                addView(iconTap(R.drawable.ic_publish, 0x52FFFFFF, 34, 17) { publish() }
                    .apply { layoutParams = LinearLayout.LayoutParams(dp(34), dp(34)); tag = PUBLISH_ICON_TAG })
            }
            if (right != null) addView(number(right, 15f, rightColor).apply { gravity = Gravity.END },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
            // The chevron appears only when no other trailing element occupies the end of the row.
            if (onTap != null && right == null && publish == null) {
                addView(icon(R.drawable.ic_chevron_right, 0x52FFFFFF, 16),
                    LinearLayout.LayoutParams(dp(16), dp(16)).apply { leftMargin = dp(8) })
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        if (sub.isNotBlank()) addView(label(sub, 13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(4), 0, 0) })
        // The whole card takes the tap; the publish icon keeps its own handler.
        if (onTap != null) setOnClickListener { onTap() }
    }

/** Marker tag for the trailing upload glyph in a [listRow] publish cue. */
const val PUBLISH_ICON_TAG = "row-publish"

const val API_SCREEN_STALE_MS = 90_000L

// ── Shared formatters & field helpers ────────────────────────────────────────

/** Local display date — "14 Jul, 09:05". `—` for null/blank, raw value if unparseable. */
fun fmtWhen(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        // Timestamps with neither a trailing Z nor a '+' or '-' offset are read as UTC, since
        // Instant.parse rejects strings without a zone.
        val t = java.time.ZonedDateTime.ofInstant(
            java.time.Instant.parse(if (iso.endsWith("Z") || '+' in iso || '-' in iso.substringAfter('T', "")) iso else iso + "Z"),
            java.time.ZoneId.systemDefault())
        // Month names are fixed English whatever the device locale, and Locale.ROOT keeps the
        // digits ASCII.
        val mon = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
        String.format(java.util.Locale.ROOT, "%d %s, %02d:%02d",
            t.dayOfMonth, mon[t.monthValue - 1], t.hour, t.minute)
    } catch (_: Throwable) { iso }
}

/** Parse an ISO-8601 timestamp to epoch ms; null if absent/unparseable. */
fun parseIso(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    return try {
        // Same UTC fallback as fmtWhen, so both functions accept the same inputs.
        val s = if (iso.endsWith("Z") || '+' in iso || '-' in iso.substringAfter('T', "")) iso else iso + "Z"
        java.time.Instant.parse(s).toEpochMilli()
    } catch (_: Throwable) { null }
}

/** Lookup closure over a snapshot/config JSON object. */
fun keysOf(o: JSONObject?): (String) -> Any? = { k -> o?.opt(k) }

/** Group presets for a draft/session game config — null-safe. */
fun presettingsOf(gameConfig: JSONObject?): GroupPresettings =
    readGroupPresettings(keysOf(gameConfig?.optJSONObject("offlineLeagueGroupPresettings")))

/** Tournament legs read from a game config (null-safe). */
fun eveningLegs(gameConfig: JSONObject?): Int =
    readTournamentLegs(keysOf(gameConfig))

fun fmtNum(v: Any?, digits: Int = 2): String {
    if (v == null || v == JSONObject.NULL) return "—"
    // Numeric strings are accepted; anything unparseable shows the dash rather than throwing.
    val d = when (v) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull() ?: return "—"
        else -> return "—" }
    if (d.isInfinite() || d.isNaN()) return "—"
    // digits=0 rounds half up (2.5 gives "3"); otherwise fmtNum(3.14159) gives "3.14".
    return if (digits == 0) Math.round(d).toString()
           else String.format(Locale.ROOT, "%.${digits}f", d)
}

/**
 * Numbers are truncated toward zero (3.9 gives "3"), but the string "3.5" fails toLongOrNull and
 * shows the dash.
 */
fun fmtInt(v: Any?): String = when (v) {
    null, JSONObject.NULL -> "—"
    is Number -> v.toLong().toString()
    is String -> v.toLongOrNull()?.toString() ?: "—"
    else -> "—"
}

/** Friendly player name from a participant/player object. */
fun nameOf(o: JSONObject?): String =
    if (o == null) "Player" else str(o, "displayName") ?: str(o, "name") ?: str(o, "username") ?: "Player"

/**
 * "up_to_40" becomes "Up to 40"; only the first character is uppercased.
 */
fun humanEnum(s: String?): String =
    if (s.isNullOrBlank()) "—" else s.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Gradient (from, to) colour pairs for board numbers, cycled by number. */
private val BOARD_HUES: List<Pair<Int, Int>> = listOf(
    0xFF3B82F6.toInt() to 0xFF2563EB.toInt(),
    0xFF8B5CF6.toInt() to 0xFF7C3AED.toInt(),
    0xFF06B6D4.toInt() to 0xFF0891B2.toInt(),
    0xFFD946EF.toInt() to 0xFFC026D3.toInt(),
    0xFF6366F1.toInt() to 0xFF4F46E5.toInt(),
    0xFF0EA5E9.toInt() to 0xFF0284C7.toInt(),
    0xFFA855F7.toInt() to 0xFF9333EA.toInt(),
    0xFF2DD4BF.toInt() to 0xFF14B8A6.toInt(),
)

/** Tournament class → icon tint. */
internal fun classColor(tournamentClass: String?): Int = when ((tournamentClass ?: "").lowercase().removePrefix("legacy_")) {
    "seventy_plus" -> 0xFFF87171.toInt()
    "fifty_five_plus" -> 0xFFE0A800.toInt()
    "sixty_plus" -> 0xFFFB923C.toInt()
    "all_averages" -> 0xFF22C55E.toInt()
    "up_to_40" -> 0xFF60A5FA.toInt()
    "up_to_45" -> 0xFF22D3EE.toInt()
    "up_to_50" -> 0xFFA78BFA.toInt()
    "up_to_55" -> 0xFFF472B6.toInt()
    else -> 0x3D94A3B8
}
