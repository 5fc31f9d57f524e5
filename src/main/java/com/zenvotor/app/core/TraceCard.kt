package com.zenvotor.app.core

/**
 * One card of The Trace: the data the view draws. Pure data, no UI types.
 */
data class TraceCard(
    // Small label above the hero value.
    val kicker: String,
    // The value the card stands on.
    val hero: String,
    // What the hero value means.
    val heroLabel: String,
    val facts: List<TraceFact>,
    // Line introducing the card's subject, e.g. the opponent's name.
    val subject: String?,
    // Both parties stand on the card; false for a solo read.
    val twoSided: Boolean = false,
)

/** One fact on a card: the value and what it counts. */
data class TraceFact(val value: String, val label: String)

/*
 * Pure helpers that project a trace payload ([JsonView]) into a [TraceCard]
 * for the feed. No Android/Compose coupling.
 */

/** Event types treated as automatic activity rows. */
val AUTOMATIC_ACTIVITY_EVENT_TYPES: Set<String> =
    setOf(
        "match_started",
        "match_completed",
        "training_started",
        "bot_match_started",
        "tournament_created",
        "tournament_registered",
        "tournament_completed",
        "season_created",
        "season_announced",
        "season_registered",
        "season_started",
        "season_schedule_generated",
        "season_schedule_cancelled",
        "season_schedule_edited",
    )

/**
 * True for a row whose event type is automatic activity and whose trace is not
 * a template render.
 */
fun isAutomaticActivityRow(
    eventType: String?,
    traceOrigin: String?,
): Boolean =
    traceOrigin != TRACE_ORIGIN_TEMPLATE_RENDER &&
        eventType != null &&
        AUTOMATIC_ACTIVITY_EVENT_TYPES.contains(eventType)

/**
 * Caption eligibility: only template renders of the user-chosen moments
 * (shared match result, published trace, shared leg spotlight).
 */
fun captionEditableTrace(
    traceOrigin: String?,
    eventType: String?,
): Boolean =
    traceOrigin == TRACE_ORIGIN_TEMPLATE_RENDER &&
        (
            eventType == "match_result_shared" ||
                eventType == "user_trace_published" ||
                eventType == "leg_spotlight_shared"
        )

/** Maximum trace caption length. */
const val TRACE_CAPTION_MAX = 512

fun normalizeTraceCaption(raw: String?): String = normalizeCaption(raw, TRACE_CAPTION_MAX)

/**
 * Shared caption normalization (also used for comments): trims, then caps by
 * UTF-16 code units with `substring(0, max)` and trims again.
 */
fun normalizeCaption(
    raw: String?,
    max: Int,
): String = (raw ?: "").trim().let { if (it.length <= max) it else it.substring(0, max).trim() }

/** Trace origin of cards rendered from a built-in template. */
const val TRACE_ORIGIN_TEMPLATE_RENDER = "template_render"

/**
 * Deterministic backdrop slot for [key] among [count] options: the key's hash
 * taken non-negatively modulo [count]; 0 when there is nothing to choose.
 */
internal fun backdropIndex(
    key: String?,
    count: Int,
): Int {
    // Int.mod takes the sign of the divisor, so a negative hash still lands in 0 until count. For
    // example, a hash of -7 with 3 options gives slot 2, where -7 % 3 would give -1.
    if (count <= 1 || key.isNullOrEmpty()) return 0
    // String.hashCode is defined by its characters alone, so the same key picks the same backdrop
    // on every run.
    return key.hashCode().mod(count)
}

// ── mappers ────────────────────────────────────────────────────────────────

fun one(v: Double): String {
    val neg = v < 0
    // kotlin.math.round sends ties to the even integer. So 0.25 becomes 2.5 tenths, rounds to 2,
    // and shows "0.2", while 45.67 shows "45.7".
    val tenths = kotlin.math.round(kotlin.math.abs(v) * 10).toLong()
    // The minus sign is dropped when the value rounds to zero, so -0.04 shows "0.0" and not
    // "-0.0".
    return (if (neg && tenths != 0L) "-" else "") + "${tenths / 10}.${tenths % 10}"
}

/**
 * Ties round to even here too, so 2.5 shows "2" and 3.5 shows "4".
 */
fun whole(v: Double): String = kotlin.math.round(v).toLong().toString()

/**
 * The input is already a percentage and is not scaled. With ties to even, 66.5 shows "66%".
 */
fun pct(v: Double): String = "${kotlin.math.round(v).toLong()}%"

/**
 * Project a deal's JSON payload into a [TraceCard] — `null` when it carries no
 * trace card (degrades to the plain event line in the feed).
 */
fun traceCardFrom(p: JsonView?): TraceCard? {
    p ?: return null
    // A fractional version truncates toward zero, so 1.9 is treated as v=1. A missing v yields no
    // card.
    val v = p.num("v")?.toInt() ?: return null
    return when (v) {
        1 -> fromPins(p)
        2 -> fromLegSpotlight(p)
        // Any other version, 3 included, yields null and the feed falls back to the plain event
        // line.
        4 -> fromTemplate(p)
        else -> null
    }
}

/** v=2 leg spotlight snapshot. */
private fun fromLegSpotlight(p: JsonView): TraceCard? {
    val s = p.obj("legSpotlight") ?: return null
    val headline = s.str("heroStatValue") ?: return null
    if (headline.isBlank()) return null
    val stats =
        buildList {
            // Blank values are dropped before take(3), so up to three non-blank stats survive.
            s.arr("secondaryStats")?.forEach { c ->
                val value = c.str("value")
                if (value != null && !value.isBlank()) add(TraceFact(value, c.str("label") ?: ""))
            }
        }.take(3)
    // The two names form the note only when both are present. Otherwise the note falls back to
    // legLabel.
    val pl = s.obj("playerLeft")?.str("displayName")
    val pr = s.obj("playerRight")?.str("displayName")
    return TraceCard(
        kicker = s.str("publicationLabel") ?: "leg",
        hero = headline,
        heroLabel = s.str("heroStatLabel") ?: "",
        facts = stats,
        subject = if (pl != null && pr != null) "$pl · $pr" else s.str("legLabel"),
        twoSided = true,
    )
}

/** v=1 pinned snapshot: first pin leads, the next three become unlabelled stats. */
private fun fromPins(p: JsonView): TraceCard? {
    // Blank pins are removed before the first pin is chosen, so the headline is never blank.
    val pins = p.strArr("pins")?.filter { it.isNotBlank() } ?: return null
    if (pins.isEmpty()) return null
    return TraceCard(
        kicker = "trace",
        hero = pins.first(),
        heroLabel = "",
        facts = pins.drop(1).take(3).map { TraceFact(value = it, label = "") },
        subject = null,
    )
}

/** v=4 rendered instant, dispatched by its built-in template id. */
private fun fromTemplate(p: JsonView): TraceCard? {
    val d = p.obj("templateData")
    // A missing templateId is read as "match-result". Unknown ids yield no card.
    return when (p.str("templateId") ?: "match-result") {
        "match-result" -> matchResult(d)
        "best-leg" -> bestLeg(d)
        "highest-finish" -> highestFinish(d)
        "recent-form" -> recentForm(d)
        "career-overview" -> careerOverview(d)
        "win-rate" -> winRate(d)
        "head-to-head" -> headToHead(d)
        "leg-statistics" -> legStatistics(d)
        "career-kpi-strip" -> careerKpi(d)
        "achievement" -> achievement(d)
        else -> null
    }
}

private fun matchResult(d: JsonView?): TraceCard? {
    d ?: return null
    val s = d.obj("score") ?: return null
    // Both leg counts are required. Fractional counts truncate before the win, loss or draw
    // comparison.
    val lw = s.num("legsWon")?.toInt() ?: return null
    val ll = s.num("legsLost")?.toInt() ?: return null
    return TraceCard(
        kicker = "match result",
        hero = "$lw — $ll",
        heroLabel = if (lw > ll) "win" else if (lw < ll) "loss" else "draw",
        facts =
            buildList {
                s.num("averageWon")?.let { add(TraceFact(one(it), "your avg")) }
                s.num("averageLost")?.let { add(TraceFact(one(it), "opponent")) }
            },
        subject = null,
        twoSided = true,
    )
}

private fun bestLeg(d: JsonView?): TraceCard? {
    d ?: return null
    // Only the first entry of legs is read. Later entries never reach the card.
    val leg = d.arr("legs")?.firstOrNull() ?: return null
    val darts = leg.num("darts") ?: return null
    return TraceCard(
        kicker = "best leg",
        hero = whole(darts),
        heroLabel = "darts",
        facts = leg.num("avg")?.let { listOf(TraceFact(one(it), "3-dart avg")) } ?: emptyList(),
        subject = leg.str("setLabel"),
    )
}

private fun highestFinish(d: JsonView?): TraceCard? {
    d ?: return null
    // Only the first entry of finishes is read.
    val finish = d.arr("finishes")?.firstOrNull() ?: return null
    val value = finish.num("finish") ?: return null
    return TraceCard(
        kicker = "highest finish",
        hero = whole(value),
        heroLabel = "checkout",
        facts = emptyList(),
        subject = finish.str("checkout"),
    )
}

private fun careerOverview(d: JsonView?): TraceCard? {
    d ?: return null
    val avg = d.num("threeDartAverage") ?: return null
    return TraceCard(
        kicker = "career",
        hero = one(avg),
        heroLabel = "3-dart avg",
        facts =
            buildList {
                d.num("games")?.let { add(TraceFact(whole(it), "games")) }
                d.num("maximums")?.let { add(TraceFact(whole(it), "180s")) }
                d.num("winRatePercent")?.let { add(TraceFact(pct(it), "win rate")) }
            }.take(3),
        subject = d.str("subjectName"),
    )
}

private fun careerKpi(d: JsonView?): TraceCard? {
    d ?: return null
    // These fields arrive as preformatted strings and are shown exactly as given, with no
    // rounding.
    val avg = d.str("avg3d") ?: return null
    return TraceCard(
        kicker = d.str("sourceLabel") ?: "career",
        hero = avg,
        heroLabel = "3-dart avg",
        facts =
            buildList {
                d.str("checkout")?.let { add(TraceFact(it, "checkout")) }
                d.str("tons180")?.let { add(TraceFact(it, "180s")) }
                d.str("games")?.let { add(TraceFact(it, "games")) }
            }.take(3),
        subject = d.str("subjectName"),
    )
}

private fun winRate(d: JsonView?): TraceCard? {
    d ?: return null
    val rate = d.num("winRate") ?: return null
    return TraceCard(
        kicker = "win rate",
        hero = pct(rate),
        heroLabel = "of finished matches",
        facts =
            buildList {
                d.num("won")?.let { add(TraceFact(whole(it), "won")) }
                d.num("lost")?.let { add(TraceFact(whole(it), "lost")) }
                d.num("finished")?.let { add(TraceFact(whole(it), "played")) }
            }.take(3),
        subject = null,
    )
}

private fun recentForm(d: JsonView?): TraceCard? {
    d ?: return null
    val avg = d.num("avg") ?: return null
    return TraceCard(
        kicker = "recent form",
        hero = one(avg),
        heroLabel = "3-dart avg",
        facts =
            buildList {
                d.num("wins")?.let { add(TraceFact(whole(it), "wins")) }
                d.num("winRate")?.let { add(TraceFact(pct(it), "win rate")) }
                d.num("finished")?.let { add(TraceFact(whole(it), "played")) }
            }.take(3),
        subject = d.str("period"),
    )
}

private fun headToHead(d: JsonView?): TraceCard? {
    d ?: return null
    val a = d.obj("a") ?: return null
    val b = d.obj("b") ?: return null
    // Both sides need a wins count, or no card is built.
    val wa = a.num("wins")?.toInt() ?: return null
    val wb = b.num("wins")?.toInt() ?: return null
    return TraceCard(
        kicker = "head to head",
        hero = "$wa — $wb",
        heroLabel = "meetings",
        facts =
            buildList {
                // A missing name leaves the stat label empty, but the value still appears.
                a.num("avg")?.let { add(TraceFact(one(it), a.str("name") ?: "")) }
                b.num("avg")?.let { add(TraceFact(one(it), b.str("name") ?: "")) }
            },
        subject = listOfNotNull(a.str("name"), b.str("name")).takeIf { it.size == 2 }?.joinToString(" · "),
        twoSided = true,
    )
}

private fun legStatistics(d: JsonView?): TraceCard? {
    d ?: return null
    val rows = d.arr("rows") ?: return null
    val lead = rows.firstOrNull() ?: return null
    // Only the lead row must have a non-blank p1Value. Later blank rows are skipped at 312, so
    // fewer than three stats may show.
    val headline = lead.str("p1Value") ?: return null
    if (headline.isBlank()) return null
    return TraceCard(
        kicker = "leg stats",
        hero = headline,
        heroLabel = lead.str("label") ?: "",
        facts =
            rows.drop(1).take(3).mapNotNull { row ->
                val value = row.str("p1Value")
                if (value == null || value.isBlank()) null else TraceFact(value, row.str("label") ?: "")
            },
        subject = d.obj("playerNames")?.let { n ->
            val a = n.str("p1")
            val b = n.str("p2")
            // The note is shown only when both player names are present.
            if (a != null && b != null) "$a · $b" else null
        },
        twoSided = true,
    )
}

private fun achievement(d: JsonView?): TraceCard? {
    d ?: return null
    val title = d.str("title") ?: return null
    val tier = d.num("tier")?.toInt()
    val of = d.num("tiersTotal")?.toInt()
    return TraceCard(
        kicker = "achievement",
        hero = title,
        heroLabel = d.str("rarity") ?: "",
        facts =
            buildList {
                // The tier is shown only when both tier and tiersTotal are present, for example "2
                // / 5".
                if (tier != null && of != null) add(TraceFact("$tier / $of", "tier"))
                // The unit gets a leading space and is added only when non-blank. For example,
                // 12.0 with "legs" shows "12 legs".
                d.num("value")?.let { value ->
                    add(TraceFact("${whole(value)}${d.str("unit")?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""}", "so far"))
                }
            },
        subject = d.str("description"),
    )
}
