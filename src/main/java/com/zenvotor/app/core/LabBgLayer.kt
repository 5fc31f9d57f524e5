/*
 * Keyed pair of LabGray images; the timestamp and core image default to null when omitted.
 */
package com.zenvotor.app.core

class LabBgLayer(
    val key: String,
    val mask: LabGray,
    val frame: LabGray,
    val tsMs: Double? = null,
    val core: LabGray? = null
)
