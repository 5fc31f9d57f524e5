package com.zenvotor.app.core

import kotlin.math.exp
import kotlin.math.min

// ═════════════════════════════════════════════════════════════════════════════
//  TABLO — pure & testable.
//
//  Geometrie des Auge-Pools und die Pull-to-refresh-Geste. Kein Android-API;
//  die Seiteneffekte (Layout, Compose, Detektor) liegen in den Aufrufern.
// ═════════════════════════════════════════════════════════════════════════════

/** UNTERE Klemme Pool-Seite (dp-Basiswert, wird mit dp→px skaliert). */
const val EYE_MIN_DP = 160

/** OBERE Klemme Pool-Seite (dp-Basiswert, wird mit dp→px skaliert). */
const val EYE_MAX_DP = 440

/** Adaptive obere Klemme als Anteil an der Bildschirmhöhe. */
const val EYE_MAX_SCREEN_SHARE = 0.52

/** Skalierter Rubber-Band-Widerstand: du ziehst gegen einen Gummizug. */
const val PULL_START_RATE = 1f

/**
 * Adaptive Pool-Seite (px) aus verfügbarer Breite, Bildschirmhöhe und Dichte.
 * Ist `min(availWidthPx, min(screenHeightPx·SCREEN_SHARE, EYE_MAX_DP·density))`,
 * unten auf `min(EYE_MIN_DP·density, availWidthPx)` geklemmt.
 */
fun boardEyeSidePx(availWidthPx: Int, screenHeightPx: Int, density: Float): Int {
    // E.g. height 2000 px, density 3: min(1040, 1320) = 1040.
    val adaptive = min(
        (screenHeightPx * EYE_MAX_SCREEN_SHARE).toInt(),
        (EYE_MAX_DP * density).toInt(),
    )
    val side = min(availWidthPx, adaptive)
    // The floor is itself capped by availWidthPx, so the result never exceeds it: width 300,
    // density 2 gives min(320, 300) = 300.
    return side.coerceAtLeast(min((EYE_MIN_DP * density).toInt(), availWidthPx))
}

/**
 * Sättigender Rubber-Band-Weg: am Anfang fast 1:1, flacher werdend —
 * niemals über [maxPx] hinaus. Kein positiver Pull ⇒ Weg 0.
 */
fun pullRefreshOffset(rawDy: Float, maxPx: Float): Float {
    // Also keeps the division by maxPx below away from zero.
    if (rawDy <= 0f || maxPx <= 0f) return 0f
    // Starts with slope 1; at rawDy = maxPx the travel is about 0.63·maxPx.
    val travel = maxPx * (1f - exp(-PULL_START_RATE * rawDy / maxPx))
    return min(maxPx, travel)
}

/** Löst der Weg den Refresh aus? */
fun pullRefreshTriggered(offsetPx: Float, triggerPx: Float): Boolean =
    triggerPx > 0f && offsetPx >= triggerPx
