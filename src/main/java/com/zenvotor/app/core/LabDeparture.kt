package com.zenvotor.app.core

/**
 * Esito della verifica di partenza: [isDeparture] con i valori [dBg] e [dNow].
 */
class LabDeparture(
    val isDeparture: Boolean,
    val dBg: Double,
    val dNow: Double,
)
