package com.zenvotor.app.ui.club

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.MainActivity
import com.zenvotor.app.tree
import com.zenvotor.app.windows
import com.zenvotor.stub.StandInBackend
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a club player starts it: the stand-in backend, a signed-in player, then MainActivity. */
class ClubApp(name: String? = "Anna") {
    val backend = StandInBackend().start()
    val ctx = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    var userId: String? = null

    init {
        Config.setApiBase(ctx, backend.baseUrl)
        Config.setIntroSeen(ctx)
        if (name != null) {
            val u = backend.register("${name.lowercase()}@example.com", "password123", name)!!.put("countryCode", "DE")
            userId = u.getString("id")
            Config.signIn(ctx, backend.session(userId!!), userId, name)
        }
    }

    /** A club in the store with [captain] as its captain; its id. */
    fun club(name: String, captain: String? = userId, venue: String? = null): String {
        val c = backend.insert("clubs", JSONObject().put("name", name).put("countryCode", "DE").put("city", "Berlin")
            .put("visibility", "open").put("createdAt", "2026-01-10T18:00:00Z").apply { venue?.let { put("homeVenueName", it) } })
        if (captain != null) backend.insert("clubMembers", JSONObject().put("clubId", c.getString("id")).put("userId", captain)
            .put("role", "captain").put("joinedAt", "2026-01-10T18:00:00Z"))
        return c.getString("id")
    }

    fun start(intent: Intent? = null): ClubApp {
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        settle()
        return this
    }

    /** Runs posted work, timers included, while the stand-in answers, until [until] holds (or 8 s pass). */
    fun settle(until: () -> Boolean = QUIET): Boolean {
        val end = System.currentTimeMillis() + 8_000
        var quiet = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(10)
            // Without a condition, a couple of seconds of posted work are enough; with one, wait for it.
            if (until === QUIET && ++quiet > 40) return false
        }
        return until()
    }

    /** The views of the activity and of the sheets (dialogs) shown over it. */
    fun views(): List<View> = activity.windows().flatMap { it.tree() }

    fun views(root: View): List<View> = root.tree()

    fun texts(): List<String> = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun waitFor(text: String): Boolean {
        val end = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (texts().any { it.contains(text) }) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Taps the last shown view (the [first] one if set) whose text or description holds [text] (or its nearest tappable parent). */
    fun tap(text: String, first: Boolean = false) {
        check(waitFor(text) || views().any { it.isShown && it.contentDescription?.contains(text) == true }) { "No \"$text\" on screen: ${texts()}" }
        val hits = views().filter { it.isShown && ((it as? TextView)?.text?.contains(text) == true || it.contentDescription?.contains(text) == true) }
        var v: View? = if (first) hits.firstOrNull() else hits.lastOrNull()
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "\"$text\" is not tappable" }.performClick()
        settle()
    }

    /** Types [text] into the shown field whose hint holds [hint]. */
    fun type(hint: String, text: String) {
        val f = views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.hint?.contains(hint) == true }
            ?: error("No field \"$hint\": ${views().filterIsInstance<EditText>().map { it.hint }}")
        f.requestFocus()
        f.setText(text)
        settle()
    }

    fun shutdown() { runCatching { controller.pause().stop().destroy() }; backend.shutdown() }

    private companion object { val QUIET: () -> Boolean = { false } }
}
