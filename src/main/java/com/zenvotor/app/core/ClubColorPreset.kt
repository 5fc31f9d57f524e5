package com.zenvotor.app.core

/** Farb-Preset eines Clubs: Id, Bezeichnung, Primär- und Sekundärfarbe. */
data class ClubColorPreset(val id: String, val label: String, val primary: String, val secondary: String)
