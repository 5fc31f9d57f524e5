package com.zenvotor.app.core

/** 离开判定结果：是否离开、两侧票数占比与总票数。 */
class LabDepartureMask(
    val isDeparture: Boolean,
    val fracNowCloser: Double,
    val fracBgCloser: Double,
    val votes: Int,
)
