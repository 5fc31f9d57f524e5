package com.zenvotor.app.ui

/** A hosting club: its id, its name and whether it is brand-backed. */
data class ClubHost(
    val clubId: String,
    val clubName: String,
    val brandBacked: Boolean,
)
