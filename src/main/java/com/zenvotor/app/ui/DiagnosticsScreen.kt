package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView

private const val CAMERA_WAIT_MS = 8_000L

/** A small dimmed body line. */
internal fun Context.diagText(text: String): TextView =
    label(text, 13.5f, 0x99FFFFFF.toInt()).apply {
        // The larger bottom padding separates consecutive lines.
        setPadding(dp(2), dp(4), dp(2), dp(10))
    }
