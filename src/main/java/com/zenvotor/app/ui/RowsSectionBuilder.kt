/*
 * Holds one rows section's captured values so the section can be built later: invoking it with a
 * target layout and a change callback passes everything to LiveScreen.buildRowsSection.
 */
package com.zenvotor.app.ui

import android.widget.LinearLayout
import kotlin.jvm.functions.Function2
import org.json.JSONObject

class RowsSectionBuilder(
    val screen: LiveScreen,
    val i: Int,
    val b: LinkedHashMap<String, JSONObject>,
    val backUrl: String,
    val pin: JSONObject,
    val label: String,
    val playing: Int,
    val creditable: ArrayList<JSONObject>,
    val next0: Int?,
    val addEmail: Int?,
    val meta: List<Any?>,
    val mine: String
) : Function2<LinearLayout, () -> Unit, Unit> {
    override fun invoke(layout: LinearLayout, onChange: () -> Unit): Unit = screen.buildRowsSection(i, b, backUrl, pin, label, playing, creditable, next0, addEmail, meta, mine, layout, onChange)
}
