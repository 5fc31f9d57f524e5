package com.zenvotor.app.net

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import java.util.Collections
import java.util.IdentityHashMap

/** True while the user is actually looking at the UI, false while backgrounded. */
object AppVisible {
    @Volatile private var installed = false
    /* Set when no started activity was known at install; the UI is then assumed visible
     * until the first lifecycle callback arrives. */
    @Volatile internal var seededBlind = false
    /**
     * Identity set, so activities are matched by reference rather than by equals.
     */
    internal val started = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
    /**
     * Reads as visible before ensure has installed, and during the blind grace period.
     */
    val visible: Boolean get() = !installed || seededBlind || synchronized(started) { started.isNotEmpty() }
    /** While nothing is visible, reschedules r after ms and returns true. */
    fun skipTick(h: Handler, r: Runnable, ms: Long): Boolean {
        if (visible) return false
        h.removeCallbacks(r)
        h.postDelayed(r, ms)
        return true
    }
    /* Context-or-Activity → its Activity via the ContextWrapper chain; null when not activity-
     * rooted (application context, service) → the caller seeds blind. */
    private fun activityOf(ctx: Context?): Activity? {
        var c = ctx
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    fun listen(l: (Boolean) -> Unit) {
        listeners.add(l)
    }

    internal val listeners = ArrayList<(Boolean) -> Unit>()

    private var wifiLock: WifiManager.WifiLock? = null
    internal fun wifiLow(app: Context, on: Boolean) {
        try {
            if (on) {
                val lock = wifiLock ?: (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                    ?.createWifiLock(if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zenvotor:live")
                    ?.apply { setReferenceCounted(false); wifiLock = this }
                    ?: return
                if (!lock.isHeld) lock.acquire()
            } else wifiLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) { Log.w("zenvotor.perf", "wifi lock: ${e.javaClass.simpleName}: ${e.message}") }
    }

    fun ensure(ctx: Context) {
        if (installed) return
        // Leaves installed false when there is no Application, so a later call can retry.
        val app = ctx.applicationContext as? Application ?: return
        synchronized(this) {
            // Checked again under the lock so that two racing callers register the callbacks only
            // once.
            if (installed) return
            installed = true
            val act = activityOf(ctx)
            if (act != null && !act.isFinishing) synchronized(started) { started.add(act) } else seededBlind = true
            // an activity-rooted caller takes the wifi lock right away
            if (act != null) wifiLow(app, true)
            listeners.add { wifiLow(app, it) }
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(a: Activity) {
                    // Captured before the add, so listeners fire only on the hidden-to-visible
                    // change.
                    val was = visible
                    seededBlind = false // a real signal arrived — the blind assume-visible grace is over
                    synchronized(started) { started.add(a) }
                    wifiLow(app, true)
                    if (!was) listeners.forEach { it(true) }
                }
                // Stop and destroy can both arrive for one activity; the second finds nothing to
                // remove, so it fires no listener.
                override fun onActivityStopped(a: Activity) = gone(a)
                override fun onActivityDestroyed(a: Activity) = gone(a)
                override fun onActivityCreated(a: Activity, b: Bundle?) {}
                override fun onActivityResumed(a: Activity) {}
                override fun onActivityPaused(a: Activity) {}
                override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            })
        }
    }
    internal fun gone(a: Activity) {
        // A blind seed with nothing started makes was true, so the first stop reports false to the
        // listeners.
        val was = visible
        seededBlind = false
        synchronized(started) { started.remove(a) }
        if (was && !visible) listeners.forEach { it(false) }
    }
}
