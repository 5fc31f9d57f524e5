package com.zenvotor.app.ui

/** What a dart tile shows. */
sealed class DartTile {
    /**
     * Keeps the numeric value and the text shown for it.
     */
    data class Read(val value: Int, val label: String) : DartTile()
    object Empty : DartTile()

    /** Dart not yet read. */
    object NotRead : DartTile()

    object Next : DartTile()
}
