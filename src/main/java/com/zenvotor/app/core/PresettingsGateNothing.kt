package com.zenvotor.app.core

/** A lookup that always answers null. */
object PresettingsGateNothing : (String) -> Nothing? {
    /**
     * Nothing? lets this stand in for any (String) -> T? lookup.
     */
    override fun invoke(it: String): Nothing? = null
}
