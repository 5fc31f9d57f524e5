package com.zenvotor.app.core

/** Where the user stands in one event. */
enum class MyEventPhase(val key: String) {
    /** Event is announced but not yet today. */
    ANNOUNCED("announced"),
    /** Event day before the start. */
    TODAY("today"),
    /** Waiting for the next match. */
    WAITING("waiting"),
    /** Currently playing on the board. */
    ON_BOARD("onBoard"),
    /** Out of the event. */
    OUT("out"),
}
