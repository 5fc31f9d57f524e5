/*
 * Holds a start summary's rows and its optional dart-limit warning.
 */
package com.zenvotor.app.core

class StartSummary(
    /** (label, value) rows of the start summary. */
    val rows: List<Pair<String, String>>,
    /** Non-null when the dart limit is off — shown as a warning. */
    val warning: String?,
)
