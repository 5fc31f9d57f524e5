package com.zenvotor.app.core

/**
 * Outcome of a group edit: the integer fields to write, or the reason it was refused.
 */
sealed class GroupEdit {
    /**
     * Maps field names to the integer values to write.
     */
    data class Body(val fields: Map<String, Int?>) : GroupEdit()
    data class Refused(val why: String) : GroupEdit()
}
