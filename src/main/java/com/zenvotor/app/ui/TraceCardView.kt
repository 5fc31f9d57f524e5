/*
 * Picks drawable backdrops for ids from fixed resource arrays and lays out a Trace card on top of
 * one. traceCardView chooses the backdrop through backdropFor, passing the card's twoSided flag
 * and using export as the high-resolution switch. It then adds children to the photo frame in
 * order: the text column, the subject line at the bottom when there is one, and the logo stamp on
 * exports. Later FrameLayout children draw over earlier ones, so the stamp sits above everything
 * else, and the column's and subject line's end margins leave room for it.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.TraceCard
import com.zenvotor.app.core.backdropIndex

// Photo backdrops for every Trace card. Exported stills use the HD set.
private val TRACE_BACKDROPS = intArrayOf(
    R.drawable.trace_bg_1,
    R.drawable.trace_bg_2,
    R.drawable.trace_bg_3,
    R.drawable.trace_bg_4,
    R.drawable.trace_bg_5,
)
/**
 * This set has four entries against five in the trace set, so the position an id lands on can
 * depend on which set is chosen.
 */
private val MATCH_BACKDROPS = intArrayOf(
    R.drawable.match_bg_1,
    R.drawable.match_bg_2,
    R.drawable.match_bg_3,
    R.drawable.match_bg_4,
)
private val TRACE_BACKDROPS_HD = intArrayOf(
    R.drawable.trace_bg_1_hd,
    R.drawable.trace_bg_2_hd,
    R.drawable.trace_bg_3_hd,
    R.drawable.trace_bg_4_hd,
    R.drawable.trace_bg_5_hd,
)
private val MATCH_BACKDROPS_HD = intArrayOf(
    R.drawable.match_bg_1_hd,
    R.drawable.match_bg_2_hd,
    R.drawable.match_bg_3_hd,
    R.drawable.match_bg_4_hd,
)
private val TILE_BACKDROPS = intArrayOf(
    R.drawable.achv_bg_1,
    R.drawable.achv_bg_2,
    R.drawable.achv_bg_3,
    R.drawable.achv_bg_4,
)

/** Tournament backdrops, keyed by tournament class. */
private val TOUR_BACKDROPS = intArrayOf(
    R.drawable.tour_bg_1,
    R.drawable.tour_bg_2,
    R.drawable.tour_bg_3,
    R.drawable.tour_bg_4,
    R.drawable.tour_bg_5,
)

/** The backdrop for an id; two-sided cards use the match set, [hd] the
 *  high-resolution set. */
fun backdropFor(id: String?, twoSided: Boolean = false, hd: Boolean = false): Int {
    // The combined case is tested first. With twoSided true and hd false the second branch gives
    // the four-entry match set, and with both false the plain trace set is used.
    val set = when {
        twoSided && hd -> MATCH_BACKDROPS_HD
        twoSided -> MATCH_BACKDROPS
        hd -> TRACE_BACKDROPS_HD
        else -> TRACE_BACKDROPS
    }
    // The value from backdropIndex indexes the chosen array directly, so it must lie in 0 until
    // set.size. The size passed is the chosen set's own, not a shared count.
    return set[backdropIndex(id, set.size)]
}

/** Achievement tiles use their own backdrop set. */
fun tileBackdropFor(id: String?): Int =
    TILE_BACKDROPS[backdropIndex(id, TILE_BACKDROPS.size)]

/** Tournament backdrops are picked by the tournament class, ignoring case
 *  and surrounding whitespace. */
fun tourBackdropFor(tournamentClass: String?): Int =
    TOUR_BACKDROPS[backdropIndex(tournamentClass?.lowercase()?.trim(), TOUR_BACKDROPS.size)]

/** Empty-state art shown on a photo card. */
fun Context.emptyArt(res: Int): View = photoCard(res, radiusDp = 16, scrimLeft = 0.30f, scrimBottom = 0.40f)

/** Renders TraceCard data into a themed card view. */
fun Context.traceCardView(card: TraceCard, id: String?, export: Boolean = false): View {
    // Export selects the high-resolution set, so an on-screen card and its exported still use
    // different resources for the same id.
    val photo = photoCard(
        backdropFor(id, card.twoSided, export),
        radiusDp = 12,
        scrimLeft = 0.94f,
        scrimBottom = 0f,
    )
    // A null or blank subject makes the card simple: no subject line is added and the column's
    // bottom padding stays at 14dp.
    val simple = card.subject.isNullOrBlank()

    val text = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The 34dp bottom padding on non-simple cards keeps the column's text clear of the subject
        // line laid over the card's bottom edge.
        setPadding(dp(16), dp(14), dp(16), dp(if (simple) 14 else 34))
        if (!card.kicker.isNullOrBlank()) {
            addView(caption(card.kicker, 0xFF8A94AD.toInt(), 10.5f))
        }
        addView(
            number(card.hero, 40f, 0xFFF2F5F9.toInt()).apply {
                uiFitOneLine(28f)
                // The 6dp top gap is added only when a kicker was placed above the hero number.
                setPadding(0, dp(if (card.kicker.isNullOrBlank()) 0 else 6), 0, 0)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        if (!card.heroLabel.isNullOrBlank()) {
            addView(caption(card.heroLabel, 0x99FFFFFF.toInt(), 10.5f).apply {
                setPadding(0, dp(4), 0, 0)
            })
        }
        if (card.facts.isNotEmpty()) {
            val facts = row(0, dp(14)).apply {
                setPadding(0, dp(12), 0, 0)
            }
            // Each fact column gets zero width and weight 1, so the facts share the row's width
            // equally; three facts get a third each.
            card.facts.forEach { fact ->
                facts.addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            label(fact.value, 15f, 0xFFF2F5F9.toInt(), bold = true).apply {
                                uiFitOneLine(13.5f)
                            },
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                        // A fact with no label shows only its bold value.
                        if (!fact.label.isNullOrBlank()) {
                            addView(
                                caption(fact.label, 0xFF8A94AD.toInt(), 10.5f).apply {
                                    uiFitOneLine(10f)
                                    setPadding(0, dp(3), 0, 0)
                                },
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                    ),
                )
            }
            addView(
                facts,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }
    // The 110dp end margin keeps the text column clear of the card's end.
    photo.addView(
        text,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { rightMargin = dp(110) },
    )

    // The subject line sits at the card's bottom edge.
    if (!simple) {
        // This runs only when simple is false, which means subject is non-null at the !! here.
        photo.addView(
            label(card.subject!!, 12f, 0xFF8A94AD.toInt()).apply {
                // A single line with an end ellipsis stops a long subject from adding height to
                // the card.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(16), 0, dp(16), dp(12))
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ).apply {
                // the bottom end carries the stamp on exports
                if (export) rightMargin = dp(112)
            },
        )
    }

    // Exports carry a small logo stamp at the bottom end.
    if (export) {
        // The 92dp-wide stamp plus its 16dp end margin takes 108dp, which fits inside the 112dp
        // end margin given to the subject line on exports.
        photo.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.zenvotor_logo)
                scaleType = ImageView.ScaleType.FIT_END
                alpha = 0.9f
            },
            FrameLayout.LayoutParams(
                dp(92), dp(19), Gravity.BOTTOM or Gravity.END,
            ).apply {
                rightMargin = dp(16)
                bottomMargin = dp(13)
            },
        )
    }
    // The caller gets the photo frame holding every child added above.
    return photo
}
