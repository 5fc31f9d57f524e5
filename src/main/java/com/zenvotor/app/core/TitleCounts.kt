package com.zenvotor.app.core

/** How many first, second and third places a player has. */
data class TitleCounts(val first: Int, val second: Int, val third: Int) {

    /** Titles across the three places. */
    val total: Int get() = first + second + third

    /** The count for one place; 0 for anything outside 1–3. */
    fun of(place: Int): Int = when (place) {
        // Places map one to one onto the fields, so of(1) + of(2) + of(3) always equals total.
        1 -> first
        2 -> second
        3 -> third
        else -> 0
    }
}
