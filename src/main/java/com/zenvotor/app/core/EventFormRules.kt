package com.zenvotor.app.core

/** The most seats a club night takes: 16 on one board for a club without a brand or plan, else 128. */
fun clubNightMaxPlayers(board: Boolean, open: Boolean): Int = if (board && !open) 16 else 128

/** Online nights are a knockout; a night on the club's boards may take any shape. */
fun clubNightShapeAllowed(shape: String, online: Boolean): Boolean = !online || shape == "playoff_only"

/** The visit-limit stepper moves [by] visits and stays within 13–33. */
fun visitLimitStep(visits: Int, by: Int): Int = (visits + by).coerceIn(13, 33)

/** The review line of the visit limit. */
fun visitLimitHelp(enabled: Boolean, visits: Int): String =
    if (!enabled) "No limit" else "${visitLimitRowSub(true, visits)} — a leg still open then is decided on the board"

/** The visit limit as the server takes it: no count when it is off. */
fun visitLimitWire(enabled: Boolean, visits: Int): VisitLimitWire = VisitLimitWire(enabled, if (enabled) visitLimitStep(visits, 0) else null)

