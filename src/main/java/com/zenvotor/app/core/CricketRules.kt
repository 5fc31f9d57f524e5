package com.zenvotor.app.core

/** The rule set a cricket fixture plays under. [targets] is null ⇒ the variant's default numbers;
 *  [overkill] is null ⇒ no overkill scoring. */
data class CricketRules(
    val variant: String = "standard",
    val overkill: Int? = null,
    val targets: List<Int>? = null,
) {
    /** Standard variant, no custom targets and no overkill scoring — the classic game. */
    val standard: Boolean get() = variant == "standard" && overkill == null && targets == null

    /** The numbers this leg plays, in scoreboard order. */
    val legTargets: List<Int> get() = targets ?: if (variant == "tactics") CRICKET_TACTICS_TARGETS else CRICKET_ROWS

    companion object {
        val STANDARD = CricketRules()
        /** Validate + coerce a variant/overkill pair; overkill only applies to the standard variant. */
        fun of(variant: String?, overkill: Int?): CricketRules {
            // A null or unrecognised variant falls back to standard.
            val v = if (variant != null && variant in CRICKET_VARIANTS_EVENT) variant else "standard"
            // Overkill outside 50..1000 becomes null, so 40 gives null and 50 stays 50.
            val o = if (overkill != null && overkill in 50..1000) overkill else null
            // Overkill is kept only for the standard variant; any other variant drops it to null.
            return CricketRules(v, if (v == "standard") o else null)
        }
    }
}
