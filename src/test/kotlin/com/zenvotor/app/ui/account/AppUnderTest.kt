package com.zenvotor.app.ui.account

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.MainActivity
import com.zenvotor.app.tree
import com.zenvotor.app.windows
import com.zenvotor.stub.StandInBackend
import java.time.Duration
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The app as a player starts it: the stand-in backend (a test's own, when given), then MainActivity pointed at it. */
class AppUnderTest(signedInAs: String? = null, introSeen: Boolean = true, val backend: StandInBackend = StandInBackend().start()) {
    val ctx = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    var userId: String? = null

    init {
        Config.setApiBase(ctx, backend.baseUrl)
        if (introSeen) Config.setIntroSeen(ctx)
        if (signedInAs != null) {
            val u = backend.register("$signedInAs@example.com", "password123", signedInAs)!!
            userId = u.getString("id")
            Config.signIn(ctx, backend.session(userId!!), userId, signedInAs)
        }
    }

    /** Starts MainActivity, from the state [saved] when given, as Android does after recreating it. */
    fun start(intent: Intent? = null, saved: Bundle? = null): AppUnderTest {
        // The intro's board animation asks for a frame from every frame; paused, frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        if (saved == null) controller.setup() else controller.setup(saved)
        settle()
        return this
    }

    /** Runs posted work and waits for the stand-in's answers until [until] holds (or 5 s pass). */
    fun settle(until: () -> Boolean = NONE): Boolean {
        val end = System.currentTimeMillis() + 5_000
        var quietRounds = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(15)
            // Without a condition, a few quiet rounds after the requests stop are enough.
            if (++quietRounds > 20 && until === NONE) return false
        }
        return until()
    }

    /** Opens the section [key] as the drawer and tabs do. */
    fun go(key: String) { activity.go(key); settle() }

    /** The views of the activity and of its open sheets (dialogs), sheets last. */
    fun views(): List<View> = activity.windows().flatMap { it.tree() }

    fun views(root: View): List<View> = root.tree()

    fun texts(): List<String> = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitFor(text: String): Boolean = settle { shows(text) }

    /** Taps the first (or, on a sheet over the screen, the [last]) shown text view holding [text] that is, or sits in, something clickable. */
    fun tap(text: String, last: Boolean = false) {
        check(waitFor(text)) { "No \"$text\" on screen: ${texts()}" }
        val hits = views().filter { it is TextView && it.isShown && (it as TextView).text.toString().contains(text) }.let { if (last) it.reversed() else it }
        val v = hits.firstNotNullOfOrNull { hit -> generateSequence(hit) { it.parent as? View }.firstOrNull { it.isClickable } }
        checkNotNull(v) { "\"$text\" is not tappable" }.performClick()
        settle()
    }

    fun fields(): List<EditText> = views().filterIsInstance<EditText>().filter { it.isShown }

    /** Types [text] into the shown field whose hint holds [hint], once it shows. */
    fun type(hint: String, text: String) {
        settle { fields().any { it.hint?.contains(hint) == true } }
        fields().last { it.hint?.contains(hint) == true }.setText(text)
    }

    /** Taps the last shown icon drawn from drawable [res]. */
    fun tapIcon(res: Int) {
        views().last { it is ImageView && it.isShown && runCatching { shadowOf(it.drawable).createdFromResId == res }.getOrDefault(false) }
            .let { v -> generateSequence(v) { it.parent as? View }.first { it.isClickable } }.performClick()
        settle()
    }

    /** Another player in the store; their id. */
    fun player(name: String): String = backend.register("${name.lowercase().replace(' ', '.')}@example.com", "password123", name)!!.getString("id")

    /** A publication of [userId] in the store; its id. */
    fun trace(userId: String, caption: String): String = backend.insert("traces", JSONObject().put("userId", userId)
        .put("kind", "publication").put("traceEditorCaption", caption).put("traceOrigin", "editor")
        .put("createdAt", Instant.now().toString()).put("likes", JSONArray())).getString("id")

    /** What [userId] sends to the stand-in from another phone. */
    fun send(userId: String, method: String, path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder()
        .url(backend.baseUrl + path).header("Authorization", "Bearer " + backend.session(userId))
        .method(method, body.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()

    fun shutdown() { runCatching { controller.pause().stop().destroy() }; backend.shutdown() }

    companion object { private val NONE: () -> Boolean = { false } }
}
