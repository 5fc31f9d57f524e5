package com.zenvotor.app.ui

/**
 * The Long literal has full alpha; toInt keeps the ARGB bits.
 */
private const val LEG_GOLD = 0xFFFCCB4F.toInt()
