package com.zenvotor.app.core

/** Причина отказа калибровки. */
enum class CalibRefuse {
    NO_BOARD,
    TOO_FEW_NODES,
    HOMOGRAPHY_FAILED,
    ORIENT_NOT_CONFIDENT,
    /**
     * Reordering these entries changes their ordinal and compareTo results.
     */
    SELF_CHECK_FAILED,
    /** RMS > 6 px. */
    RMS_ABOVE_6PX,
}
