/*
 * Models every place a tapped push notification can open as one sealed hierarchy: fixed screens
 * are singleton objects, while destinations tied to a specific record are data classes carrying
 * its identifiers, so a `when` used as an expression must cover every subtype.
 */
package com.zenvotor.app.core

/**
 * A push notification's door: where a push notification should take the
 * player when it is tapped.
 */
sealed class NotificationDoor {
    object Stats : NotificationDoor()
    object Achievements : NotificationDoor()
    object MyProfile : NotificationDoor()
    object Devices : NotificationDoor()
    object ConfirmEmail : NotificationDoor()

    /**
     * `comments` defaults to false, so `Trace(id)` equals `Trace(id, false)` under data class
     * equality.
     */
    data class Trace(val traceId: String, val comments: Boolean = false) : NotificationDoor()
    data class Player(val userId: String) : NotificationDoor()
    data class Brand(val orgId: String, val name: String) : NotificationDoor()
    data class BrandVerifications(val orgId: String, val name: String) : NotificationDoor()
    data class Club(val clubId: String) : NotificationDoor()
    data class Season(val seasonId: String) : NotificationDoor()
    data class Cup(val cupId: String) : NotificationDoor()
    data class Event(val tournamentId: String) : NotificationDoor()
    data class Fixture(val fixtureId: String) : NotificationDoor()
    data class Match(val tournamentId: String, val matchId: String) : NotificationDoor()
    /**
     * Has the same fields as `Match`, but as a separate class it never compares equal to a
     * `Match`.
     */
    data class OfflineMatch(val tournamentId: String, val matchId: String) : NotificationDoor()
    data class NightCard(val tournamentId: String) : NotificationDoor()
    data class Talks(val threadId: String) : NotificationDoor()

    object Assistant : NotificationDoor()
    object MyAccount : NotificationDoor()
    object Home : NotificationDoor()
    object AddRequests : NotificationDoor()
    /**
     * `None` is a subtype like the others, so exhaustive `when` expressions must handle it too.
     */
    object None : NotificationDoor()
}
