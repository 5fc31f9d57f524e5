/*
 * Immutable data record with field-wise equality and copy; stillPlaying defaults to false and
 * feeMinor to null when omitted.
 */
package com.zenvotor.app.core

data class MyLuckyLoser(
    val tournamentId: String,
    val no: Int,
    val name: String,
    val status: String,
    val phase: String,
    val inCount: Int,
    val faces: List<String>,
    val format: String?,
    val stillPlaying: Boolean = false,
    val feeMinor: Int? = null,
)
