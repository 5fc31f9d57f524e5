/*
 * Produces a rounded-rectangle outline over the whole view, with a 12 dp corner radius.
 */
package com.zenvotor.app.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips the view to rounded corners. */
class RoundedShotOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        o.setRoundRect(0, 0, v.width, v.height, v.context.dpf(12))
    }
}
