/*
 * Bundles three LabGray planes, thick, axisMask and sat, into one value.
 */
package com.zenvotor.app.core

class LabShapeContext(
    val thick: LabGray,
    val axisMask: LabGray,
    val sat: LabGray,
)
