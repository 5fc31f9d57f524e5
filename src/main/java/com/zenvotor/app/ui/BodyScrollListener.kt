/*
 * Forwards every scroll change of a view to LiveScreen.onBodyScrolled, together with the values
 * captured at construction. The two pre-draw listener Ref holders are mutable, so the screen can
 * swap or clear listeners through them between scrolls.
 */
package com.zenvotor.app.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BodyScrollListener(
    val screen: LiveScreen,
    val counted: String,
    val cpR: Int,
    val cpC: Int,
    val lp: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
    val lp1: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
    val sticky: TextView
) : View.OnScrollChangeListener {
  override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int,
		  oldScrollY: Int) {
      screen.onBodyScrolled(counted, cpR, cpC, lp, lp1, sticky, v, scrollX, scrollY, oldScrollX, oldScrollY)
  }
}
