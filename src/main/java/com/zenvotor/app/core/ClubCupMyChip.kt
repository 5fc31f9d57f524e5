package com.zenvotor.app.core

/** Chip für die eigene Rolle bei einem Club-Cup. */
enum class ClubCupMyChip(val label: String) {
    /**
     * Each constant carries its fixed chip text in label.
     */
    ORGANISER("Organiser"), COORGANISER("Co-organiser"),
    PLAYS("Your club plays"), INVITED("Invited"),
}
