package com.zenvotor.app.core

/** The user's next unplayed match. `ahead` = matches before it on the
 *  same board (0 = next to throw). */
data class MyEventNext(
    val matchId: String,
    val opponent: String?,
    val stage: String?,
    val board: Int?,
    val ahead: Int,
    /** Estimated minutes until the match starts, if known. */
    val etaMinutes: Int?,
    /** Non-null when a match is live on the user's board. */
    val nowOnBoard: MyEventNowOnBoard?,
    /** Live score of the match, if any. */
    val live: MyEventLive?,
)
