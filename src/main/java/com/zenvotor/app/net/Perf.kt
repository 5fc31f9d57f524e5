package com.zenvotor.app.net

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.os.SystemClock
import android.util.Log
import android.view.View

/**
 * Jank/perf logging, gated on a debuggable build.
 *
 * Tag `zenvotor.perf`:
 *  - main-thread blocks with a sampled stack
 *  - disk/network I/O on the main thread (StrictMode)
 *  - per-scope rebuild counts
 *
 *   adb logcat -s zenvotor.perf
 */
object Perf {
    const val TAG = "zenvotor.perf"

    @Volatile private var enabled: Boolean? = null

    fun on(ctx: Context): Boolean {
        val cached = enabled
        // A first call off the main thread caches the flag without starting the watchdog, so later
        // calls keep retrying.
        if (cached != null) { if (cached && !watching) watchMainThread(ctx); return cached }
        val dbg = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        enabled = dbg
        if (dbg) watchMainThread(ctx)
        return dbg
    }

    // ---- main-thread block detection ----
    // A daemon thread posts to the main thread and checks 200ms later whether it ran. If not, the main
    // thread is blocked; log how long the block lasted, the screen we were on, the main thread's top
    // frames and the first app frame. Sampling only runs while the app is visible.
    private var watching = false
    /** Coarse screen label, set from tagScreen's attach/detach listener. */
    @Volatile var screen: String = "?"

    private fun watchMainThread(ctx: Context) {
        val mainLooper = Looper.getMainLooper()
        // Only started from the main thread: the StrictMode policy below applies to the calling
        // thread, and `watching` is only written here.
        if (watching || Looper.myLooper() != mainLooper) return // retry from the main thread later
        watching = true
        AppVisible.ensure(ctx)
        val main = Handler(mainLooper)
        val mainThread = mainLooper.thread
        Thread({
            while (true) try {
                // Idle while the app isn't visible; up to 2s lag before sampling resumes is fine.
                while (!AppVisible.visible) Thread.sleep(2000L)
                val beat = SystemClock.uptimeMillis()
                // A one-slot array lets the posted lambda write back. 0 means the post hasn't run
                // yet.
                val ran = longArrayOf(0L)
                main.post { ran[0] = SystemClock.uptimeMillis() }
                Thread.sleep(200L)
                if (ran[0] == 0L) {
                    val st = mainThread.stackTrace
                    val top = st.take(8).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
                    val last = st.firstOrNull { it.className.startsWith("com.zenvotor.") }
                        ?.let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" } ?: "layout pass"
                    val scr = screen
                    // the main thread is at least 200ms late; keep waiting (up to 10s) to measure how long the block lasts
                    var waited = 200L
                    // waited starts at 200 to count the first sleep. Polling every 50ms caps the
                    // measurement at about 10s.
                    while (ran[0] == 0L && waited < 10_000L) { Thread.sleep(50L); waited += 50L }
                    // If the post ran at beat+750, this logs 750. If it never ran, it logs the
                    // time up to now, about 10s.
                    val lasted = (if (ran[0] > 0L) ran[0] else SystemClock.uptimeMillis()) - beat
                    Log.w(TAG, "main thread blocked $lasted ms [screen=$scr, app=$last]: $top")
                }
                // Log the rebuild counts once a minute from the same thread.
                flushRebuilds()
                Thread.sleep(300L) // with the 200ms wait above, one sample roughly every 500ms
            } catch (_: InterruptedException) {
                // Only an interrupt ends the thread. Every other throwable is swallowed below.
                return@Thread // interrupted: stop watching
            } catch (_: Throwable) {
                // keep sampling through any other failure
            }
        }, "perf-watch").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        // Log disk/network I/O on the main thread (only armed when enabled).
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build()
        )
    }

    /**
     * Set the watchdog's screen label to [name] while [root] is attached; on detach, mark it as
     * untagged if no other screen took over.
     */
    fun tagScreen(root: View, name: String) {
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { screen = name }
            // Only clear the label if it is still ours, because the next screen may attach before
            // this one detaches.
            override fun onViewDetachedFromWindow(v: View) { if (screen == name) screen = "untagged after $name" }
        })
    }

    // ---- rebuild accounting ----
    // Callers report each rebuild with a name and a reason; counts are kept per "name/why" and logged
    // grouped by name, at most once a minute, by the watchdog thread. Only counted when on().
    private val rebuilds = HashMap<String, Int>()
    private var rebuildsSince = 0L

    fun rebuild(ctx: Context, name: String, why: String) {
        if (!on(ctx)) return
        val key = "$name/$why"
        synchronized(rebuilds) {
            // The minute window opens at the first rebuild after a flush, not at a fixed clock.
            if (rebuildsSince == 0L) rebuildsSince = SystemClock.uptimeMillis()
            rebuilds[key] = (rebuilds[key] ?: 0) + 1
        }
    }

    private fun flushRebuilds() {
        val line = synchronized(rebuilds) {
            // This return leaves flushRebuilds itself, so nothing is logged and the counts keep
            // growing.
            if (rebuilds.isEmpty() || SystemClock.uptimeMillis() - rebuildsSince < 60_000L) return
            // Scopes are sorted by total. For example, lobby/data twice and lobby/scroll three
            // times gives "lobby=5 (scroll=3, data=2)".
            val byScope = rebuilds.entries.groupBy { it.key.substringBefore('/') }
                .entries.sortedByDescending { (_, w) -> w.sumOf { it.value } }
                .joinToString(" ") { (s, w) -> "$s=${w.sumOf { it.value }} (${w.joinToString(", ") { it.key.substringAfter('/') + "=" + it.value }})" }
            rebuilds.clear()
            rebuildsSince = 0L
            byScope
        }
        Log.i(TAG, "rebuilds/min: $line")
    }

    /** Monotonic clock (elapsedRealtime). */
    fun now() = SystemClock.elapsedRealtime()
    fun log(ctx: Context, msg: String) { if (on(ctx)) Log.i(TAG, msg) }

    /**
     * Reduce a URL to its path, dropping scheme, host and query string.
     */
    fun shortPath(url: String): String {
        val after = url.substringAfter("://", url)
        val slash = after.indexOf('/')
        val path = if (slash < 0) "/" else after.substring(slash)
        return path.substringBefore('?')
    }
}
