package com.zenvotor.app.core

/**
 * The card's face size in dp: 0.42 of the card width, kept within 56..88 dp.
 * The width must already be in dp.
 */
fun faceCardFaceDp(cardWidthDp: Float): Int =
    (cardWidthDp * 0.42f).toInt().coerceIn(56, 88)
