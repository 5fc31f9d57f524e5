package com.zenvotor.app.ui.match

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvotor.app.ui.MatchHost
import com.zenvotor.app.ui.Nav
import com.zenvotor.app.ui.Screen

/** An activity that hosts screens the way the app's shell does: a stack, the top one shown. */
class ScreenHost : Activity(), Nav {
    val stack = ArrayList<Screen>()
    /** Every practice start asked for: mode, start score, legs to win, solo. */
    val practices = ArrayList<List<Any>>()

    override fun go(key: String) {}
    override fun push(screen: Screen) { stack += screen; show(screen) }
    override fun pop() { stack.removeAt(stack.lastIndex).onHide(); stack.lastOrNull()?.let { show(it) } }
    override fun setUnread(has: Boolean) {}
    override fun setAvatar(url: String?) {}
    override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {
        practices += listOf(mode, startScore, legsToWin, solo)
        // As the app's activity does: the board's match for the signed-in player, a guest unless solo.
        val players = if (solo) listOf("You") else listOf("You", "Guest")
        push(MatchHost(this, players, !solo, mode, startScore, legsToWin))
    }
    override fun isTop(screen: Screen): Boolean = stack.lastOrNull() === screen

    private fun show(s: Screen) {
        val v = s.rootView()
        (v.parent as? ViewGroup)?.removeView(v)
        setContentView(v)
        s.onShow()
    }
}

/** Every text shown under [v], in order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the first view under [v] whose text is [text]. */
fun tap(v: View, text: String) {
    fun find(x: View): View? = when {
        x.visibility != View.VISIBLE -> null
        x is TextView && x.text.toString() == text -> x
        x is ViewGroup -> (0 until x.childCount).firstNotNullOfOrNull { find(x.getChildAt(it)) }
        else -> null
    }
    var hit: View? = find(v) ?: error("No \"$text\" among ${texts(v)}")
    // The tap lands on the nearest view that answers taps.
    while (hit != null && !hit.hasOnClickListeners() && !hit.isClickable) hit = hit.parent as? View
    hit!!.performClick()
}
