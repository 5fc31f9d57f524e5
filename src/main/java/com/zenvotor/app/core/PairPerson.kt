package com.zenvotor.app.core

/** One side of a pair. */
data class PairPerson(
    val userId: String,
    val name: String,
    val avatarUrl: String?,
    val countryCode: String?,
    val level: Double?,
)
