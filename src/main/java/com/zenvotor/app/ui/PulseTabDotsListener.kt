/*
 * Ties a dot animation to its view's window attachment, starting it on attach and cancelling it on
 * detach so it doesn't run while the view is detached.
 */
package com.zenvotor.app.ui

import android.animation.ValueAnimator
import android.view.View

class PulseTabDotsListener(private val anim: ValueAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { anim.start() }
    override fun onViewDetachedFromWindow(v: View) { anim.cancel() }
}
