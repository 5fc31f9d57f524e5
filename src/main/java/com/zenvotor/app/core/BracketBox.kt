package com.zenvotor.app.core

/** Display style of a bracket box. */
enum class BracketBox {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    PLAIN,
    LEAD,
    WIN,
}
