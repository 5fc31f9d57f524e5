package com.zenvotor.app.core

/** Which screen the online match shows right now. */
enum class OnlinePhase { WAITING, BULL_UP, GAME, ENDED }
