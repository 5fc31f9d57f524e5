package com.zenvotor.app.ui

/** A participant's id, avatar URL and country code. */
data class WatchFace(val participantId: String?, val avatarUrl: String?, val countryCode: String?)
