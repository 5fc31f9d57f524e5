/*
 * Shows an event's protocol to the organizer and turns the same data into plain text for sharing.
 * ProtocolScreen extends ApiScreen. load fetches the protocol in the "organizer" role, keeps the
 * JSON in doc and passes the result on. fill then builds a hero, a fact card, operations numbers,
 * standings and matches from that JSON. view wraps the inherited content in a column with a pinned
 * bar holding the share button, which fill makes visible only when it renders a document. Pressing
 * share hands doc to share, which sends the text from protocolShareText, a top-level function that
 * walks the same JSON sections, through a chooser.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Organizer view of an event's protocol, shareable as plain text.
 */
class ProtocolScreen(
    ctx: Context,
    nav: Nav,
    private val eventId: String,
    private val eventName: String,
) : ApiScreen(ctx, "", "No protocol for this event yet", nav) {

    /**
     * Holds the last loaded protocol. It is set to null by any result that is not Ok, and the
     * share button reads it.
     */
    private var doc: JSONObject? = null
    override val parentTitle = "event"

    // Pinned action bar holding the share button; shown once the protocol is filled in.
    private val bar = uiPinnedBar(ctx)
    /**
     * While doc is null the click does nothing, so pressing it before a successful load has no
     * effect.
     */
    private val primary = UiPrimaryButton(ctx, "Share the protocol") { doc?.let { share(it) } }

    override val showsStatus = false

    override fun view(): View {
        val content = super.view()
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 lets the content take all the height left over after the bar's
        // wrap-content height.
        column.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        // Emptied first so that a repeated call to view() leaves a single share button in the bar.
        bar.removeAllViews()
        bar.addView(free(primary), LinearLayout.LayoutParams(-1, -2))
        // Reset to hidden on every view() call; only fill makes it visible again, once it has a
        // document.
        bar.visibility = View.GONE
        column.addView(bar, LinearLayout.LayoutParams(-1, -2))
        return column
    }

    /** A document-shaped skeleton shown while the protocol loads. */
    override fun loading(into: LinearLayout) {
        // Two text-line placeholders, then two blocks spaced by gap, roughly echoing the hero and
        // the cards that fill will add.
        into.addView(uiSkeletonLine(ctx, 0.70f, 26, 8))
        into.addView(uiSkeletonLine(ctx, 0.50f, 14, 10))
        into.addView(uiSkeleton(ctx, 200, 16), gap(18))
        into.addView(uiSkeleton(ctx, 160, 16), gap(12))
    }

    /**
     * doc is stored before then is called, so when fill runs and the bar appears, the share button
     * sends the same JSON that is on screen.
     */
    override fun load(then: (Api.Res) -> Unit) {
        Api.tournamentProtocol(ctx, eventId, "organizer") { r ->
            doc = (r as? Api.Res.Ok)?.json
            then(r)
        }
    }

    /**
     * Full width and wrap-content height, with the top margin given in dp and converted through
     * dp(ctx, …).
     */
    private fun gap(topDp: Int) = LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = dp(ctx, topDp)
    }

    /** The event name over a backdrop, with brand and venue beneath it. */
    private fun hero(into: LinearLayout, name: String, h: JSONObject?) {
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The wider right padding keeps the title and subtitle narrower than the backdrop
            // behind them.
            setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 64), dp(ctx, 16))
        }
        column.addView(uiKicker(ctx, "Protocol", -14494738))
        column.addView(label(ctx, name, 28f, -854535, true).apply {
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 6), 0, 0)
        })
        // Missing parts are dropped before joining. For example, brand "A" with no venue gives
        // "A", and both absent give "", so no subtitle line is added.
        val sub = listOfNotNull(
            h?.str("brandName"),
            h?.str("venueLine")
        ).joinToString(" · ")
        if (sub.isNotEmpty()) column.addView(
            label(ctx, sub, 15f, -7695187).apply { setPadding(0, dp(ctx, 6), 0, 0) }
        )
        // The backdrop is added first so it draws behind the column. It matches the frame, whose
        // height comes from the column's wrap-content height.
        val frame = FrameLayout(ctx)
        frame.addView(
            HeroBackdrop(ctx, R.drawable.tour_bg_4),
            FrameLayout.LayoutParams(-1, -1))
        frame.addView(column, FrameLayout.LayoutParams(-1, -2))
        into.addView(frame, LinearLayout.LayoutParams(-1, -2))
    }

    /** One key / value line in a grouped card. */
    private fun valueRow(iconRes: Int, k: String, v: String): View {
        val r = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 52)
            setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }
        r.addView(dsIconTile(ctx, iconRes, -6591489, 36, 20),
            LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        // Weight 1 lets the key take the spare width and pushes the value to the right edge.
        r.addView(label(ctx, k, 14f, -854535),
            LinearLayout.LayoutParams(0, -2, 1f))
        r.addView(number(ctx, v, 15f, -854535))
        return r
    }

    /** A score or place rendered as a recessed tile. */
    private fun numTile(text: String, minDp: Int, color: Int = -854535): View {
        // minWidth keeps short texts in equal-width tiles. For example, places "1" and "12" both
        // get at least 36dp, so the names beside them line up.
        val v = number(ctx, text, 14f, color).apply {
            gravity = Gravity.CENTER
            minWidth = dp(ctx, minDp)
            minHeight = dp(ctx, 32)
            setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
            background = homeWell(ctx, 10)
        }
        return v
    }

    /**
     * Returns "" on both paths. When the JSON is null, an empty-state part is shown instead and
     * the share bar stays hidden. Otherwise the sections are appended in order, each only when its
     * key is present.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val d = ok.json
        if (d == null) {
            into.addView(uiPartEmpty(
                ctx, R.drawable.ic_bars,
                "No protocol for this event yet",
                "It's put together once the event has been played."
            ), gap(16))
            return ""
        }
        // h may be null. hero then falls back to eventName and shows no subtitle, and no fact card
        // is built.
        val h = d.optJSONObject("header")
        hero(into, h?.str("name") ?: eventName, h)
        // The format and entry-fee rows are each skipped when missing. The card is added only if
        // at least one row exists.
        listOfNotNull(
            h?.str("formatLine")?.let { dsFactRow(ctx, R.drawable.ic_target, it, -14494738) },
            h?.str("entryFeeLabel")?.let { dsFactRow(ctx, R.drawable.ic_coins, "Entry $it", -210097) }
        ).takeIf { it.isNotEmpty() }?.let {
            into.addView(uiSettingCard(ctx, it), LinearLayout.LayoutParams(-1, -2))
        }

        // Operations
        d.optJSONObject("operations")?.let { op ->
            into.addView(uiSectionHead(ctx, "Operations"))
            // optInt yields 0 for missing or non-numeric keys, so absent counts show as 0 rather
            // than being hidden.
            into.addView(dsNumbersWell(ctx, listOf(
                op.optInt("registered").toString() to "registered",
                op.optInt("played").toString() to "played",
                op.optInt("noShow").toString() to "no-shows"
            )), LinearLayout.LayoutParams(-1, -2))
            into.addView(dsNumbersWell(ctx, listOf(
                op.optInt("matchesPlayed").toString() to "matches played",
                op.optInt("matchesForfeited").toString() to "walkovers",
                op.optInt("legsPlayed").toString() to "legs"
            )), gap(10))
            val rows = mutableListOf<View>()
            // Duration is left out only when the key is missing or JSON null. Boards used always
            // shows, as 0 if missing. Fees read as paid / expected, e.g. "7 / 10".
            if (!op.isNull("durationMinutes")) rows += valueRow(
                R.drawable.ic_clock, "Duration", "${op.optInt("durationMinutes")} min")
            rows += valueRow(R.drawable.ic_board, "Boards used", op.optInt("boardsUsed").toString())
            op.optJSONObject("fees")?.let { f ->
                rows += valueRow(R.drawable.ic_cash, "Fees paid",
                    "${f.optInt("paidCount")} / ${f.optInt("expected")}")
            }
            into.addView(uiSettingCard(ctx, rows), gap(10))
        }

        // Standings
        d.optJSONArray("standings")?.takeIf { it.length() > 0 }?.let { arr ->
            into.addView(dsCountHead(ctx, "Standings", arr.length()))
            val rows = mutableListOf<View>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, yet the header count from arr.length()
                // still includes them.
                val s = arr.optJSONObject(i) ?: continue
                val r = row(ctx, 0, dp(ctx, 12)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(ctx, 56)
                    setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
                }
                // The place as a recessed tile; "=" marks a shared place.
                val place = s.optInt("place").toString() +
                    if (s.optBoolean("placeShared")) "=" else ""
                r.addView(numTile(place, 36, -7695187),
                    LinearLayout.LayoutParams(-2, -2))
                // A missing display name falls back to "player".
                val name = s.str("displayName") ?: "player"
                r.addView(label(ctx, name, 15f, -854535, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Record and legs stacked to the same right edge.
                r.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.END
                    // Shows won–lost, e.g. "5–2", with the line below reading "legs 17:9".
                    addView(number(ctx, "${s.optInt("won")}–${s.optInt("lost")}", 15f, -854535)
                        .apply { gravity = Gravity.END })
                    addView(label(ctx, "legs ${s.optInt("legsFor")}:${s.optInt("legsAgainst")}",
                        12f, -7695187).apply {
                        gravity = Gravity.END
                        // Tabular figures keep the digits aligned from row to row.
                        fontFeatureSettings = "tnum"
                        setPadding(0, dp(ctx, 3), 0, 0)
                    })
                })
                rows += r
            }
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }

        // Matches
        d.optJSONArray("matches")?.takeIf { it.length() > 0 }?.let { arr ->
            into.addView(dsCountHead(ctx, "Matches", arr.length()))
            val rows = mutableListOf<View>()
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val r = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
                }
                // For example, "Group A · Round 2 · board 4". The board appears whenever the key
                // is not null, including 0.
                val sub = listOfNotNull(
                    m.str("stageName"), m.str("roundLabel"),
                    if (m.isNull("boardNumber")) null else "board ${m.optInt("boardNumber")}"
                ).joinToString(" · ")
                // The stage and a walkover flag on one line.
                val head = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL }
                head.addView(uiKicker(ctx, sub), LinearLayout.LayoutParams(0, -2, 1f))
                if (m.optBoolean("forfeited")) {
                    head.addView(dsStatusPill(ctx, null, "walkover", -1711276033))
                }
                // The head line is added only when it has text or a walkover pill, so a bare match
                // starts directly with its score line.
                if (sub.isNotEmpty() || m.optBoolean("forfeited")) {
                    r.addView(head, LinearLayout.LayoutParams(-1, -2).apply {
                        bottomMargin = dp(ctx, 8)
                    })
                }
                // Three cells. Names flex around the score, and a long name wraps
                // to a second line.
                val scoreRow = row(ctx, 0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL }
                scoreRow.addView(label(ctx, m.str("player1") ?: "—", 15f, -854535).apply {
                    maxLines = 2
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The score shows only when both scores are non-null, e.g. 3 and 1 give "3–1".
                // Otherwise the tile reads "v".
                val sc = if (!m.isNull("score1") && !m.isNull("score2"))
                    "${m.optInt("score1")}–${m.optInt("score2")}" else "v"
                scoreRow.addView(numTile(sc, 52),
                    LinearLayout.LayoutParams(-2, -2))
                scoreRow.addView(label(ctx, m.str("player2") ?: "—", 15f, -854535).apply {
                    maxLines = 2
                    gravity = Gravity.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                r.addView(scoreRow, LinearLayout.LayoutParams(-1, -2))
                rows += r
            }
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        }

        // Breathing room above the pinned action bar.
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))
        // Only reached with a non-null document, so sharing is offered only when a protocol has
        // been drawn.
        bar.visibility = View.VISIBLE

        return ""
    }

    private fun share(d: JSONObject) {
        val h = d.optJSONObject("header")
        // The subject falls back to "Protocol" when the header or its name is missing.
        val subject = h?.str("name") ?: "Protocol"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, protocolShareText(d))
        }
        // Any exception from starting the chooser, such as no activity handling the intent,
        // becomes a snackbar message instead of a crash.
        try {
            ctx.startActivity(Intent.createChooser(send, "Share the protocol"))
        } catch (_: Exception) {
            snack("Nothing on this phone can share text.", -495247)
        }
    }

}

// Builds the plain-text protocol of an event for sharing: header, operations summary,
// standings and matches, each section only when present.
fun protocolShareText(d: JSONObject): String = buildString {
    val h = d.optJSONObject("header")
    // Falls back to "Event" when there is no header or name.
    appendLine(h?.let { str(it, "name") } ?: "Event")
    // Each present header field goes on its own line, and missing ones are omitted; the fee gets
    // an "Entry " prefix.
    listOfNotNull(
        h?.let { str(it, "brandName") },
        h?.let { str(it, "venueLine") },
        h?.let { str(it, "formatLine") },
        h?.let { str(it, "entryFeeLabel")?.let { f -> "Entry $f" } },
    ).forEach { appendLine(it) }
    d.optJSONObject("operations")?.let { op ->
        append("\nRegistered ${op.optInt("registered")} · played ${op.optInt("played")} · no-shows ${op.optInt("noShow")}")
        append("\nMatches ${op.optInt("matchesPlayed")} · walkovers ${op.optInt("matchesForfeited")} · legs ${op.optInt("legsPlayed")}")
        // Joined with " · ", e.g. "Duration 95 min · Boards used 4 · Fees paid 7/10"; a null
        // duration or missing fees object drops that part.
        val tail = listOfNotNull(
            if (op.isNull("durationMinutes")) null else "Duration ${op.optInt("durationMinutes")} min",
            "Boards used ${op.optInt("boardsUsed")}",
            op.optJSONObject("fees")?.let { f -> "Fees paid ${f.optInt("paidCount")}/${f.optInt("expected")}" },
        ).joinToString(" · ")
        if (tail.isNotEmpty()) append('\n').append(tail)
        // Ends the operations block so the next section's leading "\n" gives a blank line.
        append('\n')
    }
    d.optJSONArray("standings")?.let { arr ->
        if (arr.length() > 0) append("\nSTANDINGS\n")
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            val share = if (r.optBoolean("placeShared")) "=" else ""
            appendLine("${r.optInt("place")}$share. ${str(r, "displayName") ?: "player"}  " +
                "${r.optInt("won")}–${r.optInt("lost")} · legs ${r.optInt("legsFor")}:${r.optInt("legsAgainst")}")
        }
    }
    d.optJSONArray("matches")?.let { arr ->
        if (arr.length() > 0) append("\nMATCHES\n")
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val placed = (!m.isNull("score1") && !m.isNull("score2"))
            // Stage, round and board joined as in the on-screen kicker. When all are absent, the
            // "ctx: " prefix is dropped.
            val ctx = listOfNotNull(
                str(m, "stageName"),
                str(m, "roundLabel"),
                if (m.isNull("boardNumber")) null else "board ${m.optInt("boardNumber")}",
            ).joinToString(" · ")
            // Spaces around the score keep the names apart, e.g. "Final · board 2: A 3–1 B
            // (walkover)".
            val score = if (placed) " ${m.optInt("score1")}–${m.optInt("score2")} " else " v "
            val pre = if (ctx.isEmpty()) "" else "$ctx: "
            append(pre).append(str(m, "player1") ?: "—").append(score)
                .append(str(m, "player2") ?: "—")
            if (m.optBoolean("forfeited")) append(" (walkover)")
            append('\n')
        }
    }
}
