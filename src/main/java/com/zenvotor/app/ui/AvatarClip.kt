package com.zenvotor.app.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Outline clip for avatar views: [brand] gives a 12dp-rounded square, otherwise a circle.
// Toggle [brand] to restyle.
internal class AvatarClip(
    var brand: Boolean,
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Half the width gives a circle only for square views; wider views get a pill shape.
        val r = if (brand) view.context.dpf(12) else view.width / 2f
        outline.setRoundRect(0, 0, view.width, view.height, r)
    }
}
