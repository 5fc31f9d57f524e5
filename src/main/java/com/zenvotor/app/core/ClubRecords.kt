package com.zenvotor.app.core

/**
 * The club's four records; each is null until someone sets it.
 */
data class ClubRecords(
    val highestFinish: ClubRecord?,
    val bestLeg: ClubRecord?,
    val bestMatchAverage: ClubRecord?,
    val most180sInMatch: ClubRecord?,
)
