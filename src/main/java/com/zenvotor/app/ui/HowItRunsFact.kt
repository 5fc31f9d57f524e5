package com.zenvotor.app.ui

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/** One "How it runs" tile: icon, tinted fill, title, an optional value and an
    optional sub line (null ⇒ none). */
data class HowItRunsFact(
    @DrawableRes val iconRes: Int,
    @ColorInt val fill: Int,
    val title: String,
    val value: String?,
    val sub: String? = null,
)
