/*
 * Row numbered n holding an optional McVisit for each of p1 and p2, plus a throwing value.
 */
package com.zenvotor.app.core

data class McLegRow(
    val n: Int,
    val p1: McVisit?,
    val p2: McVisit?,
    val throwing: Int,
)
