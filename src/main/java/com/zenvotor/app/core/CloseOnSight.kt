package com.zenvotor.app.core

/** Wartezeit nach der ersten Sicht eines Gewinns, bevor geschlossen wird. */
const val CLOSE_ON_SIGHT_GRACE_MS = 60_000L

/** Mindestabstand zwischen zwei Schließ-Versuchen. */
const val CLOSE_ON_SIGHT_RETRY_MS = 30_000L

/** Das Match läuft noch ("in_progress"), obwohl laut Stand eine Seite gewonnen hat. */
fun wonButOpen(
    status: String?,
    winnerUserId: String?,
    p1UserId: String?,
    p2UserId: String?,
    legsP1: Int,
    legsP2: Int,
    legsToWin: Int,
    setsToWin: Int,
): Boolean =
    status == "in_progress" &&
        winnerSide(winnerUserId, p1UserId, p2UserId, legsP1, legsP2, legsToWin, setsToWin) != 0

/**
 * Fällig = die erste Sicht auf den Gewinn liegt mindestens
 * [CLOSE_ON_SIGHT_GRACE_MS] zurück UND es gab noch keinen Versuch oder
 * der letzte liegt mindestens [CLOSE_ON_SIGHT_RETRY_MS] zurück.
 */
fun closeOnSightDue(firstSeenWonMs: Long, lastTryMs: Long?, nowMs: Long): Boolean =
    nowMs - firstSeenWonMs >= CLOSE_ON_SIGHT_GRACE_MS &&
        (lastTryMs == null || nowMs - lastTryMs >= CLOSE_ON_SIGHT_RETRY_MS)
