package com.zenvotor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvotor.app.net.SofascoreDirect
import com.zenvotor.stub.SofascoreStandIn
import com.zenvotor.stub.StandInBackend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start command (README): starts the stand-in backend, points the app at it, launches
 * MainActivity under Robolectric, then prints what the screen shows and saves a screenshot to
 * target/start.png. Not part of the test run (surefire picks *Test classes); run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        // The intro's board animation asks for a frame from every frame; paused, frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        val backend = StandInBackend().start()
        val app = RuntimeEnvironment.getApplication()
        val sofascore = SofascoreStandIn().start()
        Config.setApiBase(app, backend.baseUrl)
        Config.setManifestUrl(app, backend.baseUrl + "/models/manifest.json")
        SofascoreDirect.base = sofascore.baseUrl
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val root = activity.window.decorView
        println("== Zenvotor on ${backend.baseUrl}: what the screen shows ==")
        texts(root).forEach { println("  $it") }
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start.png ==")
        backend.shutdown(); sofascore.shutdown()
    }
}

/** Runs the main looper until the app's background calls have answered. */
private fun settle(rounds: Int = 40) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(25) }

/** The texts of the visible views, top to bottom in tree order. */
private fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
