package com.zenvotor.app.core

/** A write operation to sync. */
sealed class SyncOp {
    /**
     * @property force whether the turn advance should be forced.
     */
    data class AdvanceTurn(val force: Boolean) : SyncOp()

    /**
     * One throw into a fixed slot, optionally identified by [key].
     */
    data class ThrowAt(
        val slotIndex: Int,
        val segment: Int,
        val multiplier: Int,
        val mmX: Double,
        val mmY: Double,
        val terminal: Boolean,
        val key: String? = null
    ) : SyncOp()
}
