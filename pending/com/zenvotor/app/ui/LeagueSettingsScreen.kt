package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView

// ── Liga-Einstellungen ──

internal fun Context.lsGroupLabel(text: String, topDp: Int = 16): TextView =
    dsGroupLabel(this, text, topDp).apply { setPadding(dp(this@lsGroupLabel, 2), dp(this@lsGroupLabel, topDp), 0, dp(this@lsGroupLabel, 8)) }
