package com.zenvotor.app.ui

/**
 * "Club comps changed" tick, shared by the club-competitions list surfaces (such as
 * [ClubCompetitionsScreen]). A changed competition calls [bump]; on re-show, a screen whose
 * snapshot of [version] differs marks itself stale and re-fetches, while an unchanged snapshot
 * keeps the cached view.
 */
object ClubCompsChanges {
    @Volatile var version = 0
    /**
     * Only inequality with a snapshot matters, so one bump stales every older snapshot.
     */
    fun bump() { version++ }
}
