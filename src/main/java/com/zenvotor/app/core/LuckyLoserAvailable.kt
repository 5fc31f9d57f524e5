package com.zenvotor.app.core

/** A player the organiser could hand a Lucky Loser slot to. */
data class LuckyLoserAvailable(
    val participantId: String,
    val name: String,
    val knockedOut: Boolean,
    val note: String,
)
