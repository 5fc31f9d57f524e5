package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView

/** A small one-line form label. */
internal fun Context.cyFormLabel(text: String): TextView =
    caption(this, text, DS.MUTED, 10.5f).apply {
        // Text shrinks down to 10sp at most to stay on one line.
        uiFitOneLine(this, 10f)
        // 2dp left and 8dp bottom; callers that need top spacing set their own padding.
        setPadding(dp(this@cyFormLabel, 2), 0, 0, dp(this@cyFormLabel, 8))
    }
