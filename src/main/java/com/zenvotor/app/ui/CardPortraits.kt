package com.zenvotor.app.ui

import com.zenvotor.app.R

/** Drawable ids of the card portraits. */
internal val CARD_PORTRAITS = intArrayOf(
    R.drawable.card_portrait_001,
    R.drawable.card_portrait_003,
    R.drawable.card_portrait_004,
    R.drawable.card_portrait_005,
    R.drawable.card_portrait_006,
    R.drawable.card_portrait_007,
    R.drawable.card_portrait_008,
    R.drawable.card_portrait_009,
    R.drawable.card_portrait_010,
    R.drawable.card_portrait_011,
    R.drawable.card_portrait_014,
    R.drawable.card_portrait_015,
)
