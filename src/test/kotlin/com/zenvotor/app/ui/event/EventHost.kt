package com.zenvotor.app.ui.event

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.tree
import com.zenvotor.app.ui.Nav
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.Shell
import com.zenvotor.stub.StandInBackend
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The event tests' host: a plain activity showing screens in the app's shell, and the stand-in backend. */
abstract class EventHost {
    protected val backend = StandInBackend().start()
    @After fun stop() = backend.shutdown()

    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    protected val shell = Shell(activity).also { activity.setContentView(it.root) }
    /** The keys the screens asked the app to open. */
    protected val gone = ArrayList<String>()
    protected val nav = object : Nav {
        override fun go(key: String) { gone += key }
        override fun push(screen: Screen) = shell.push(screen)
        override fun pop() { shell.pop() }
        override fun setUnread(has: Boolean) = shell.setUnread(has)
        override fun setAvatar(url: String?) = shell.setAvatar(url)
        override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {}
    }

    protected fun idle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    protected fun all(v: View): List<View> = v.tree()
    protected fun texts(v: View) = all(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
    protected fun tap(root: View, text: String) {
        var v: View? = all(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } ?: error("No \"$text\" among ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); idle()
    }
    /** Points the app at the stand-in, registers [name] there and signs the app in as them; their id. */
    protected fun signIn(name: String): String {
        Config.setApiBase(activity, backend.baseUrl)
        val u = backend.register("${name.lowercase()}@example.org", "password1", name)!!
        Config.signIn(activity, backend.session(u.getString("id")), u.getString("id"), name)
        return u.getString("id")
    }
}
