package com.zenvotor.app.ui

/** Shared row model for selects. */
class UiSheetOption(
    val key: String?,
    val label: String,
    val count: Int?,
    val flagCode: String?,
    val selected: Boolean,
    val hint: String? = null,
)
