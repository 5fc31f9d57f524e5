/*
 * Holds what CricketMatchScreen needs to run a leg: players, match id, event, scoring right and
 * exit callbacks.
 */
package com.zenvotor.app.ui

data class CricketSpec(
    val matchId: String,
    val kind: Kind,
    val names: List<String>? = null,
    val eventId: String? = null,
    val eventName: String = "",
    val mayScore: Boolean = true,
    val face1: WatchFace? = null,
    val face2: WatchFace? = null,
    val again: (() -> Unit)? = null,
    val medleyBack: (() -> Unit)? = null,
) {
    /**
     * Only OFFLINE with a matchId makes throwDart send darts.
     */
    enum class Kind { PRACTICE, BOT, OFFLINE }
}
