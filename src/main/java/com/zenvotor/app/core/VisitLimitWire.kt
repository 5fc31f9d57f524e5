package com.zenvotor.app.core

/** A match's visit limit as it goes on the wire: on or off, and the visits each player gets. */
data class VisitLimitWire(val enabled: Boolean, val perPlayer: Int?)
