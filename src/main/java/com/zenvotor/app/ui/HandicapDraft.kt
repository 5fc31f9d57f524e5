/*
 * Immutable pair of named side handicaps with a base start value and a flag.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.core.SideHandicap

data class HandicapDraft(
    val name1: String,
    val name2: String,
    val p1: SideHandicap,
    val p2: SideHandicap,
    val baseStart: Int,
    val withStart: Boolean,
)
