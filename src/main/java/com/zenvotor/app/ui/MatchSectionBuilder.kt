/*
 * Holds a match's captured values. When invoked with a layout and a change callback, it delegates
 * to LiveScreen.buildMatchSection to fill that layout.
 */
package com.zenvotor.app.ui

import android.widget.LinearLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The three balance fields are IntRef holders, so values written while building are seen by all
 * other code that holds the same refs.
 */
class MatchSectionBuilder(
    val screen: LiveScreen,
    val rank: Int?,
    val i: Int,
    val group: Int,
    val banner: Boolean,
    val balanceLoaded: Ref.IntRef,
    val balanceCredits: Ref.IntRef,
    val balanceSpent: Ref.IntRef,
    val mine: String,
    val callsign: Int,
    val m: JSONObject,
    val pin: String,
    val prefillMatches: List<JSONObject>,
    val next0: Int?,
    val allDone: Int?
) : Function2<LinearLayout, () -> Unit, Unit> {
    override fun invoke(layout: LinearLayout, onChange: () -> Unit): Unit = screen.buildMatchSection(rank, i, group, banner, balanceLoaded, balanceCredits, balanceSpent, mine, callsign, m, pin, prefillMatches, next0, allDone, layout, onChange)
}
