package com.zenvotor.app.core

/** Which way a ranked player's average is moving. */
enum class ClubTrendTone { UP, DOWN, FLAT }
