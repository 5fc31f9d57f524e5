/*
 * Holds whether to show an edit, an optional label and an optional millisecond mark.
 */
package com.zenvotor.app.core

data class MatchEditVerdict(val show: Boolean, val label: String?, val markMs: Long?)
