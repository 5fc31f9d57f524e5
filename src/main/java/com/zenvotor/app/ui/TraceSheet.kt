/*
 * Immutable value holder pairing an optional TraceCard with share, photo, action and open
 * identifiers and busy/done labels; openContext defaults to null.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.core.TraceCard

data class TraceSheet(
    val heading: String,
    val note: String,
    val card: TraceCard?,
    val shareId: String?,
    val keepShareId: Boolean,
    val photoUrl: String?,
    val action: String?,
    val busyLabel: String,
    val doneLabel: String,
    val openId: String?,
    val openContext: Pair<String, String>? = null,
)
