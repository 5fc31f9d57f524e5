package com.zenvotor.app.ui

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View

/**
 * Returns how many pixels of [v]'s on-screen bounds sit behind the system
 * nav bar's reserved band, measured against the real display size.
 */
fun navBarOverlapPx(v: View): Int {
    // Detached views have no insets yet, so they report no overlap.
    val insets = v.rootWindowInsets ?: return 0
    val navPx = insets.systemWindowInsetBottom
    if (navPx <= 0) return 0
    // Non-Activity contexts, such as wrappers, report 0.
    val activity = v.context as? Activity ?: return 0
    val dm = DisplayMetrics()
    @Suppress("DEPRECATION")
    activity.windowManager.defaultDisplay.getRealMetrics(dm)
    val loc = IntArray(2)
    v.getLocationOnScreen(loc)
    val viewBottomScreen = loc[1] + v.height
    val navTopScreen = dm.heightPixels - navPx
    // Example: height 2400, inset 120, view bottom 2350 gives 70.
    return (viewBottomScreen - navTopScreen).coerceIn(0, navPx)
}

/**
 * Gives this view extra bottom padding equal to the system nav bar's
 * current overlap, re-applied on layout whenever that overlap changes.
 * Never shrinks padding below the original bottom padding.
 */
fun View.keepAboveNavBar() {
    val baseBottom = paddingBottom
    var applied = 0
    addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        val now = navBarOverlapPx(v)
        // Padding changes relayout, so reapplying only on change prevents an endless loop.
        if (now != applied) {
            applied = now
            // Posted so padding isn't changed mid-layout.
            v.post { v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottom + now) }
        }
    }
}
