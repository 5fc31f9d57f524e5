/*
 * Builds one club-competition list row from a competition JSON object. The title comes from the
 * name or a fallback, and a club-count meta item is always first. A forming row then adds the
 * inviting host, and any other row adds a status/round line. The host's club mark, an optional
 * status chip and, outside forming, a "Next:" fixture caption complete the row; the JvmName
 * wrapper gives callers the name(ctx, …) form.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.clubCompetitionChip
import com.zenvotor.app.core.clubCompetitionLine
import com.zenvotor.app.core.clubFixtureOpen
import com.zenvotor.app.net.str
import org.json.JSONObject

/** One club-competition row: host club mark, name, club count and either the inviting club or the
 * status/round line, a status chip, and the next open fixture. */
fun Context.clubCompetitionBody(c: JSONObject, forming: Boolean, ledger: Boolean,
    emptyName: String? = null, onTap: (() -> Unit)? = null): LinearLayout {
    val host = c.optJSONObject("host")
    val name = str(c, "name")?.takeIf { it.isNotBlank() }
    val shown = name ?: (emptyName ?: "Club competition")
    // The dimming span applies only when the name is missing or blank and emptyName is given; a
    // blank name with no emptyName shows "Club competition" undimmed.
    val titleCs: CharSequence = if (name != null || emptyName == null) shown
        else SpannableString(shown).apply {
            setSpan(ForegroundColorSpan(0x52FFFFFF), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    val rounds = c.optJSONObject("rounds")
    val clubs = c.optInt("clubCount", 0)
    val cLabel = if (clubs == 1) "1 club" else "$clubs clubs"
    val meta = arrayListOf(dsMeta(this, R.drawable.ic_people, cLabel))
    if (forming) {
        val who = host?.let { str(it, "name") }
        if (who != null) meta.add(dsMeta(this, R.drawable.ic_crown, "invited by $who"))
    } else {
        // The leading club label and " · " separator are stripped because the count already has
        // its own meta item. isNull keeps a null "current" round as null, where optInt alone would
        // return 0.
        val line = clubCompetitionLine(clubs,
            str(c, "status"), rounds?.let { if (it.isNull("current")) null else it.optInt("current") },
            rounds?.optInt("total", 0) ?: 0).removePrefix(cLabel).removePrefix(" · ")
        // Open competitions get the clock icon and every other status gets the repost icon; the
        // line's first letter is uppercased.
        if (line.isNotEmpty()) meta.add(dsMeta(this,
            if (str(c, "status") == "open") R.drawable.ic_clock else R.drawable.ic_repost,
            line.replaceFirstChar { it.uppercase() }))
    }
    val chip: Pair<String, ChipTone>? = clubCompetitionChip(str(c, "status"), c.optInt("liveFixtures", 0))
    // The tap handler is attached only when ledger is true, so other rows are not tappable.
    val row = dsListRow(this,
        clubMark(
            host?.let { str(it, "name") }, host?.let { str(it, "colorPrimary") },
            host?.let { str(it, "colorSecondary") }, host?.let { str(it, "logoUrl") }, 48, 12),
        titleCs, null, meta, chip?.let { uiStatusChip(this, it.first, it.second) },
        if (ledger) onTap else null)
    // After the chip is placed, second-line caption under the title column: next club fixture.
    if (!forming) {
        // A fixture is captioned only if clubFixtureOpen accepts its status and that status is not
        // "proposed".
        val next = c.optJSONObject("nextFixture")?.takeIf { clubFixtureOpen(str(it, "status")) && str(it, "status") != "proposed" }
        if (next != null) {
            val h = next.optJSONObject("home")?.let { str(it, "name") } ?: "Home"
            val a = next.optJSONObject("away")?.let { str(it, "name") } ?: "Away"
            val whenS = str(next, "scheduledStartAt")?.let { fmtWhen(it) }
            // The caption goes into the row's second child; if that child is not a LinearLayout,
            // the caption is skipped.
            val col = row.getChildAt(1) as? LinearLayout
            col?.addView(label("Next: $h vs $a${whenS?.let { " · $it" } ?: ""}", 12f, 0xFF22D3EE.toInt()).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(6), 0, 0)
            })
        }
    }
    return row
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubCompetitionBodyOf") fun clubCompetitionBody(ctx: Context, c: JSONObject, forming: Boolean, ledger: Boolean, emptyName: String? = null, onTap: (() -> Unit)? = null) = ctx.clubCompetitionBody(c, forming, ledger, emptyName, onTap)
