package com.zenvotor.app.core

/** Live match on the user's board. */
data class MyEventNowOnBoard(
    val name1: String?,
    val name2: String?,
    val legs1: Int,
    val legs2: Int,
)
