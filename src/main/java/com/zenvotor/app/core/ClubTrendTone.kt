package com.zenvotor.app.core

/** Direction of a player's form in the club ranking. */
enum class ClubTrendTone { UP, DOWN, FLAT }
