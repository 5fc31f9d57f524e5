package com.zenvotor.app.ui

private const val BAR_INSET_TOP = 6   // top inset of the bar
/**
 * The same violet as the icon tiles in settings rows.
 */
private const val TAB_ON = 0xFF9B6BFF.toInt()    // active tab colour
