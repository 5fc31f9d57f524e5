package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView

// The settings card's bold group label, with a small start indent and bottom gap.
private fun Context.bsGroupLabel(text: String, topDp: Int = 16): TextView =
    dsGroupLabel(this, text, topDp = topDp).apply { setPadding(dp(this@bsGroupLabel, 2), dp(this@bsGroupLabel, topDp), 0, dp(this@bsGroupLabel, 8)) }
