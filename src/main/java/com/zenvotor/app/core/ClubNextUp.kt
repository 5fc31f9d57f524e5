/*
 * The club's next event; seats stays null unless the parsed count exceeds zero.
 */
package com.zenvotor.app.core

data class ClubNextUp(
    val tournamentId: String?,
    val name: String,
    val startMs: Long?,
    val venueName: String?,
    val city: String?,
    val confirmedCount: Int,
    val seats: Int?,
    val members: List<ClubPerson>,
)
