package com.zenvotor.app.core

/** The stored observation of where our board is. */
data class StoredDeviceBoard(val eventId: String, val boardNumber: Int, val at: Long, val venueKey: String?)
