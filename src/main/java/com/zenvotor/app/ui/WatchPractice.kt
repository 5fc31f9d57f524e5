package com.zenvotor.app.ui

/**
 * Settings for watching a practice or bot board: the bot's side, player names,
 * the action to play again and whether it is a solo session.
 */
data class WatchPractice(
    val botSide: Int,
    val names: List<String> = emptyList(),
    val again: () -> Unit,
    val solo: Boolean = false,
)
