/*
 * One visit's side and score; pending and bust default to false.
 */
package com.zenvotor.app.core

data class OverlayVisit(
    val side: Int, val score: Int, val isCurrent: Boolean,
    val pending: Boolean = false, val bust: Boolean = false,
)
