/*
 * Shows Android screens in a bare Robolectric activity and acts as their Nav. Each push makes the
 * screen's root view the content, calls onShow and drains the main looper. Tests drive the screen
 * with texts, tap and waitFor, which read the view tree shown at that moment. The constructor
 * points the app at the backend before any screen is shown, and shutdown hides the stacked screens
 * and stops that backend.
 */
package com.zenvotor.app.ui.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.tree
import com.zenvotor.app.ui.Nav
import com.zenvotor.app.ui.Screen
import com.zenvotor.stub.StandInBackend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * One screen shown the way the app's shell shows it: its view as the activity's content, then
 * onShow; pushes go on a stack and are shown in turn. The app points at the stand-in backend.
 */
class ScreenHost(signedInAs: String? = null) : Nav {
    val backend = StandInBackend().start()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val stack = mutableListOf<Screen>()
    val went = mutableListOf<String>()
    var userId: String? = null

    init {
        // Set before any screen is built, so every request a shown screen makes goes to this
        // backend.
        Config.setApiBase(activity, backend.baseUrl)
        if (signedInAs != null) {
            // register returns the new user's JSON; its id becomes userId, and the app is signed
            // in with a session made for that id.
            val u = backend.register("$signedInAs@example.com", "password123", signedInAs)!!
            userId = u.getString("id")
            Config.signIn(activity, backend.session(userId!!), userId, signedInAs)
        } else Config.signOut(activity)
    }

    fun show(screen: Screen): ScreenHost { push(screen); return this }

    override fun push(screen: Screen) {
        stack += screen
        activity.setContentView(screen.rootView())
        screen.onShow()
        settle()
    }
    /**
     * The screen underneath gets its view back as content, but its onShow is not called again.
     */
    override fun pop() { stack.removeLastOrNull()?.onHide(); stack.lastOrNull()?.let { activity.setContentView(it.rootView()) } }
    /**
     * Keys are only recorded, so tests can check where a screen asked to go.
     */
    override fun go(key: String) { went += key }
    override fun setUnread(has: Boolean) {}
    override fun setAvatar(url: String?) {}
    override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {}

    /** Runs posted work and waits for the stand-in's answers until [until] holds (or 5 s pass). */
    fun settle(until: () -> Boolean = { false }): Boolean {
        // NONE is compared by identity, so only the no-argument settle gets the short 600 ms. Any
        // lambda a caller passes gets 5 s, even one that is always false.
        val end = System.currentTimeMillis() + if (until === NONE) 600 else 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(15)
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still counts.
        return until()
    }
    fun settle() { settle(NONE) }

    fun views(root: View = activity.window.decorView): List<View> = root.tree()
    /**
     * isShown leaves out views that are hidden themselves or sit under a hidden parent.
     */
    fun texts(): List<String> = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    fun shows(text: String) = texts().any { it.contains(text) }
    fun waitFor(text: String): Boolean = settle { shows(text) }
    fun fields(): List<EditText> = views().filterIsInstance<EditText>().filter { it.isShown }

    /** Taps the shown text [text], or its nearest clickable parent. */
    fun tap(text: String) {
        check(waitFor(text)) { "No \"$text\" on screen: ${texts()}" }
        var v: View? = views().first { it is TextView && it.isShown && (it as TextView).text.toString().contains(text) }
        // Climbs to the nearest clickable ancestor; if there is none, v ends as null and the check
        // below throws.
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "\"$text\" is not tappable" }.performClick()
        settle()
    }

    /**
     * Each screen still on the stack gets onHide before the backend is stopped.
     */
    fun shutdown() { stack.forEach { it.onHide() }; backend.shutdown() }

    companion object { private val NONE: () -> Boolean = { false } }
}
