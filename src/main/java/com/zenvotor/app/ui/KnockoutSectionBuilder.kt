/*
 * Holds one knockout round's values so its section can be built later: invoking it with a target
 * layout and a change callback passes everything to LiveScreen.buildKnockoutSection.
 */
package com.zenvotor.app.ui

import android.widget.LinearLayout
import kotlin.jvm.functions.Function2
import org.json.JSONObject

class KnockoutSectionBuilder(
    val screen: LiveScreen,
    val roundTitle: String,
    val quarters: String,
    val semis: Boolean,
    val match: JSONObject,
    val pin: String,
    val position: Int,
    val roundIndex: Int,
    val roundCount: Int,
    val rank: Int?,
    val next0: Int?,
    val email: String
) : Function2<LinearLayout, () -> Unit, Unit> {
    override fun invoke(layout: LinearLayout, onChange: () -> Unit): Unit = screen.buildKnockoutSection(roundTitle, quarters, semis, match, pin, position, roundIndex, roundCount, rank, next0, email, layout, onChange)
}
