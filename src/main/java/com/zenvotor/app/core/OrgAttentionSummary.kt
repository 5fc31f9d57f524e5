/*
 * Carries five plain integer counts; the class itself enforces no range among them.
 */
package com.zenvotor.app.core

data class OrgAttentionSummary(
    val played: Int,
    val total: Int,
    val live: Int,
    val boardsFree: Int,
    val boardsTotal: Int,
)
