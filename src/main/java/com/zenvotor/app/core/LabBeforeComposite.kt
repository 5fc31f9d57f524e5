/*
 * Pairs a base timestamp with an ordered list of layers, compared by identity.
 */
package com.zenvotor.app.core

class LabBeforeComposite(
    val baseTsMs: Double,
    val layers: List<LabCompositeLayer>
)
