/*
 * Immutable data record; feeMinor may be null but, unlike MyLuckyLoser, must always be passed.
 */
package com.zenvotor.app.core

data class MyLuckyLoserAdvance(
    val tournamentId: String,
    val no: Int,
    val name: String,
    val inCount: Int,
    val feeMinor: Int?,
)
