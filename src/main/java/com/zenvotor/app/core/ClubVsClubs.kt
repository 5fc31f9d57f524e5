package com.zenvotor.app.core

/** The club's record in matches against other clubs. */
data class ClubVsClubs(val won: Int, val drawn: Int, val lost: Int)
