package com.zenvotor.app.core

public data class ByePlayer(
    val name: String?,
    val groupOrder: Int,
    val rankInGroup: Int,
) {
    /** The trimmed name, else the "Group N #R" identifier. */
    public val shown: String
        get() {
            // A blank or missing name falls back to the group identifier.
            val n = name?.trim()?.takeIf { it.isNotEmpty() }
            return n ?: "Group $groupOrder #$rankInGroup"
        }
}
