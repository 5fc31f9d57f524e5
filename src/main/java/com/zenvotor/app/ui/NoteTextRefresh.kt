/*
 * A no-argument callback that refreshes a note's TextView by calling LiveScreen.refreshNoteText
 * with the captured values. Because callsign is a Ref, each call reads the array current at that
 * moment.
 */
package com.zenvotor.app.ui

import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class NoteTextRefresh(
    val screen: LiveScreen,
    val m: JSONObject,
    val pin: String,
    val email: Int,
    val note: ArrayList<String>,
    val callsign: Ref.ObjectRef<JSONArray?>,
    val table: () -> Unit,
    val tv: TextView
) : Function0<Unit> {
    override fun invoke(): Unit = screen.refreshNoteText(m, pin, email, note, callsign, table, tv)
}
