package com.zenvotor.app.core

/** One row on the ladder — position 1 = ladder top = rank 1 = best. */
data class LadderPlayerRow(val id: String, val name: String, val position: Int)
