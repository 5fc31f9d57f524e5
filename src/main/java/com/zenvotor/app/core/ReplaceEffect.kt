package com.zenvotor.app.core

/** Effect of replacing a leaver.
 *  [leaver]/[notStarted]/[inProgress]/[finished]/[takesGroupSeat]/[pending] describe the bracket
 *  effect. The group-stage fields describe the separate round-robin impact when the leaver also
 *  belonged to a group: [leavesGroup] says whether the leaver is removed from their group table.
 *  [reason] is an optional coded trigger. */
data class ReplaceEffect(
    val leaver: String,
    val notStarted: Int,
    val inProgress: Int,
    val finished: Int,
    val takesGroupSeat: Boolean,
    val pending: Boolean,
    val leavesGroup: Boolean = false,
    val groupMatchesRemoved: Int = 0,
    val groupInProgress: Int = 0,
    val groupNotStarted: Int = 0,
    val groupPlayed: Int = 0,
    val reason: String? = null,
)
