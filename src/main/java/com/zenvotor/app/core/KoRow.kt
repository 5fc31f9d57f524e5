/*
 * Immutable value row with an id, optional round, stage and group ids, and a flag.
 */
package com.zenvotor.app.core

data class KoRow(val id: String, val round: Int?, val stageId: String?, val groupId: String?,
                 val luckyLoser: Boolean)
