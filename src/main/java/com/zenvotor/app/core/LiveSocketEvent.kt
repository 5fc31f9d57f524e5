package com.zenvotor.app.core

/**
 * Normalized live-WebSocket frames. `groupStandings` carries a standings
 * snapshot keyed by (groupId, revision).
 */
sealed class LiveSocketEvent {
    data class StatsReady(val matchId: String?) : LiveSocketEvent()
    /**
     * One standings snapshot per frame; revision and standings are nullable, so not every frame
     * can be ordered by revision.
     */
    data class GroupStandings(
        val groupId: String,
        val revision: Long?,
        val standings: List<Any?>?,
        val matchId: String?,
    ) : LiveSocketEvent()
    /** The match list changed. */
    data class MatchesChanged(val version: String?) : LiveSocketEvent()
    /** The roster changed. */
    object RosterChanged : LiveSocketEvent()
    object Pong : LiveSocketEvent()
    /**
     * The parsed summary may be null, so readers of a match frame must also handle payload alone.
     */
    data class Match(
        val type: String,
        val matchId: String,
        val summary: LiveMatchSummary?,
        val legFinished: Boolean,
        val reopened: Boolean,
        val payload: Map<String, Any?>,
    ) : LiveSocketEvent()
    /** Unknown or ignored frame type. */
    data class Ignored(val type: String) : LiveSocketEvent()
}
