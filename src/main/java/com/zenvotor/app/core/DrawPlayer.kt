package com.zenvotor.app.core

/** Everything a draw needs to know about one human, and nothing else. */
data class DrawPlayer(
    val participantId: String,
    val name: String,                 // the displayed name
    val userId: String?,              // set when registered
    val level: Double?,               // null = unrated, NOT zero: they sort below every rated player
    val avatarUrl: String? = null,
    val countryCode: String? = null,
)
