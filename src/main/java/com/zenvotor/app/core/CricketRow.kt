package com.zenvotor.app.core

/** A scoreboard row's status: open, scoring for one of the two sides, or dead. */
enum class CricketRow { OPEN, SCORING_P1, SCORING_P2, DEAD }
