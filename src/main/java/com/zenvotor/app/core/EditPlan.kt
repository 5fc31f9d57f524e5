package com.zenvotor.app.core

/**
 * A leg-edit plan: [undo] steps back to the edit point, then [replay] lists the
 * entries to re-drive in order.
 */
data class EditPlan(val undo: Int, val replay: List<Int>)
