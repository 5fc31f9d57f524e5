package com.zenvotor.app.core

/** The break state a row + button can be in. */
enum class BreakPhase { NONE, REQUESTED, ACTIVE, RESUMING }
