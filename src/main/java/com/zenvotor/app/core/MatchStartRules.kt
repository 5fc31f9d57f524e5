/*
 * Carries the throw-order and bull rules chosen when a match starts.
 */
package com.zenvotor.app.core

/** Match rules for a start. */
data class MatchStartRules(
    val throwOrder: String = "alternate",
    val setThrowOrder: String = "alternate",
    val decidingLegBull: Boolean = false,
    val bullOffChoice: Boolean = false,
) {
    /**
     * Uses data-class equality, so true only when every field equals DEFAULT_MATCH_START_RULES.
     */
    val isDefault: Boolean get() = this == DEFAULT_MATCH_START_RULES
}
