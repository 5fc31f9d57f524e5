package com.zenvotor.app.core

/**
 * The slot-status discriminator.
 */
enum class LabSlotStatus(
    /** The lower-case string form. */
    val js: String,
) {
    /**
     * Each js value is the lower-case constant name; keep them matched when adding entries.
     */
    RESERVED("reserved"),
    FILLED("filled"),
    WAIT("wait"),
}
