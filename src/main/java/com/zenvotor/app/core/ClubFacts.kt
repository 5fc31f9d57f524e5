package com.zenvotor.app.core

/** Kennzahlen eines Clubs; [clubAverage] ist null, wenn kein Schnitt vorliegt. */
data class ClubFacts(
    val players: Int,
    val clubAverage: Double?,
    val matches: Int,
    val tons180: Int,
)
