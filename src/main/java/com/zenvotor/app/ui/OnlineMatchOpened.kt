package com.zenvotor.app.ui

/** Process-wide state of the last online match opened for play. */
object OnlineMatchOpened {
    /**
     * Process-wide and null until a match is opened; every caller shares these values.
     */
    var matchId: String? = null
    var leftToLobby: String? = null
}
