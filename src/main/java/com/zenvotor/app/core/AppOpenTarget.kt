package com.zenvotor.app.core

/** Where an app-open link points. Sealed so the consumer's when is exhaustive. */
sealed class AppOpenTarget {
    /**
     * The targets without a payload are singletons. Only Tournament carries data.
     */
    object Lobby : AppOpenTarget()
    object Practice : AppOpenTarget()
    /** A single tournament, by id. */
    data class Tournament(val id: String) : AppOpenTarget()
    object Tournaments : AppOpenTarget()
}
