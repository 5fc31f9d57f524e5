package com.zenvotor.app.core

/**
 * Layer composito: maschera [mask] con il suo timestamp [tsMs].
 */
class LabCompositeLayer(
    val tsMs: Double,
    val mask: LabGray,
)
