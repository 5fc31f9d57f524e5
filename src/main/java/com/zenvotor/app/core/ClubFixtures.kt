package com.zenvotor.app.core

// Club fixtures and nights: which status counts as open, called off, active or history.

/** A fixture still to be played or being played: offered, scheduled, ready or live. */
fun clubFixtureOpen(status: String?): Boolean =
    status == "proposed" || status == "scheduled" || status == "ready" || status == "live"

/** A fixture that will not be played: declined, withdrawn or cancelled. */
fun clubFixtureCalledOff(status: String?): Boolean =
    status == "declined" || status == "withdrawn" || status == "cancelled"

/** The nights list a night belongs to: "history" once completed, "active" until then, null when cancelled. */
fun clubNightSlice(status: String?): String? = when (status) {
    "completed" -> "history"
    "cancelled", null -> null
    else -> "active"
}
