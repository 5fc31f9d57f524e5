package com.zenvotor.app.ui

/** Everything the match view renders. */
data class MatchViewState(
    val context: String,
    val players: List<PlayerRow>,
    val checkout: String?,
    val darts: List<DartTile>,
    val eye: EyeState,
    val message: EyeMessage?,
    val calibrateLabel: String,
    val calibrateEnabled: Boolean,
    val showSwitchPlayer: Boolean,
    val correcting: Int? = null,
    val correctingHasDart: Boolean = false,
    val switchLabel: String = "⇄  Switch player",
)
