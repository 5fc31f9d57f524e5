package com.zenvotor.app.core

/**
 * The user's own player inside one event: roster counts, the user's own
 * registration and, during play, group position, next match and path.
 */
data class MyEventFocus(
    /** Number of players in the event. */
    val playersCount: Int,
    /** Registration cap; null when the event is unlimited. */
    val playersMax: Int?,
    /** Avatar URLs of players (order as delivered by the roster). */
    val faces: List<String>,
    /** Event format, e.g. "SINGLE"/"DOUBLE". */
    val format: String?,
    /** The user's own registration status. */
    val meStatus: String,
    val waitlistPosition: Int?,
    val paid: Boolean,
    val feeMinor: Int?,
    /** Group the user is drawn into — the group's display name. */
    val groupName: String?,
    /** Number of the board the user plays on. */
    val groupBoard: Int?,
    val standing: MyEventStanding?,
    val next: MyEventNext?,
    /** Path through the rounds as (round label, reached) pairs. */
    val path: List<Pair<String, Boolean>>,
    /** The user is out of the event. */
    val out: Boolean,
)
