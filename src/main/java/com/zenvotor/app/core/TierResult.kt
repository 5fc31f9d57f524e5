package com.zenvotor.app.core

/** Ergebnis einer Tier-Auswertung: Label, Konfidenz oder Fehler. */
data class TierResult(
    val label: String?,
    val conf: Double?,
    val error: String?,
    /** Pipeline-ms für die Telemetrie (−1 wenn unbekannt/nicht gemessen). */
    val ms: Long = -1,
    /** Alternatives Label; null wenn keins vorliegt. */
    val alt: String? = null,
)
