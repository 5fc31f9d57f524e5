package com.zenvotor.app.ui

import android.view.View

/** Runs [block] on this view after 900 ms. */
private fun View.postDelayedSafe(block: () -> Unit) {
    // View.postDelayed runs the block on the main thread.
    postDelayed({ block() }, 900L)
}
