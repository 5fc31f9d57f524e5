/*
 * Stores the state one column header needs and hands each click, along with the clicked view, to
 * LiveScreen.onColumnHeaderClicked, which does all the work.
 */
package com.zenvotor.app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The titles field is a mutable Ref holder, so the screen can replace the array it points to and
 * later clicks will see the new array.
 */
class ColumnHeaderClickListener(
    val col: ArrayList<TextView>,
    val hdr: Int,
    val headerEl: LinearLayout,
    val off: Int,
    val screen: LiveScreen,
    val b: LinkedHashMap<String, JSONObject>,
    val matches: List<JSONObject>,
    val last: TextView,
    val eventId: String,
    val titles: Ref.ObjectRef<JSONArray?>,
    val group: Int?,
    val queued: JSONObject
) : View.OnClickListener {
  override fun onClick(v: View) {
      screen.onColumnHeaderClicked(col, hdr, headerEl, off, b, matches, last, eventId, titles, group, queued, v)
  }
}
