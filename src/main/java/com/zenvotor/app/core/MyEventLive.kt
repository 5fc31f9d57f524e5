package com.zenvotor.app.core

/** Live score of the user's next match. */
data class MyEventLive(
    val legsMe: Int,
    val legsOpp: Int,
    val leftMe: Double?,
    val leftOpp: Double?,
)
