/*
 * Lists the sync phases: idle, signed out, creating, live with a queue count, done, or broken with
 * a reason.
 */
package com.zenvotor.app.net

sealed class SyncState {
    object Idle : SyncState()
    object SignedOut : SyncState()
    object Creating : SyncState()
    data class Live(val matchId: String, val queued: Int) : SyncState()
    data class Done(val matchId: String) : SyncState()
    data class Broken(val reason: String) : SyncState()
}
