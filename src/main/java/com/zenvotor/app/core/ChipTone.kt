package com.zenvotor.app.core

/** Farbton eines Chips. */
enum class ChipTone { GREEN, AMBER, ACCENT, TEXT2, TEXT3 }
