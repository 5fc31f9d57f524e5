package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.view.View

// Moved out of ClubSettings.kt, which waits in pending, so that the many screens that confirm
// through it can build without it.

/** Window-level confirmation that survives the screen that triggered it being popped. */
fun Context.windowSnack(text: String, color: Int = 0xFFF2F5F9.toInt()) {
    (this as? Activity)?.findViewById<View>(android.R.id.content)?.let { view -> view.post { view.uiSnackbar(text, color) } }
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("windowSnackOf") fun windowSnack(ctx: Context, text: String, color: Int = 0xFFF2F5F9.toInt()) = ctx.windowSnack(text, color)
