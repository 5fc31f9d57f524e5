package com.zenvotor.app.core

/** A finish value and its checkout text. */
data class FinishLine(val finish: Int, val checkout: String)
