package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout

/** Preferences file and the key for the directory's country. */
private const val DIR_PREFS = "zenvotor.clubs"
/**
 * The key under which the chosen directory country is kept in DIR_PREFS.
 */
private const val DIR_COUNTRY = "directoryCountry"

/**
 * Full width, wrapped height, with a top margin of topDp.
 */
private fun Context.lp(topDp: Int) =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(topDp) }

/** Layout params with a top gap of [dp]. */
internal fun Context.gapTop(dp: Int) =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = this@gapTop.dp(dp) }

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("gapTopOf") internal fun gapTop(ctx: Context, dp: Int) = ctx.gapTop(dp)
