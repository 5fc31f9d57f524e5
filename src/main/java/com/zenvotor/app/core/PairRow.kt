/*
 * Holds one formed pair: both players, its invite, origin, lock flag and optional batch.
 */
package com.zenvotor.app.core

data class PairRow(
    val inviteId: String,
    /** "players" — they made it themselves; otherwise the organizer set it. */
    val origin: String,
    val locked: Boolean,
    val batchId: String?,
    val a: PairPerson,
    val b: PairPerson,
)
