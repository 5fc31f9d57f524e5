package com.zenvotor.app.core

/** A block of the comparison grid: a title over metric keys shown via [compareValueText]. */
data class CompareBlock(val title: String, val keys: List<String>)
