package com.zenvotor.app.core

/** A titled group of comparison rows. */
public data class BullStatGroup(val title: String, val rows: List<BullStatRow>)
