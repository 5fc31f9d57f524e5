package com.zenvotor.app.core

/** A group preset: the desired group size and the advance per group. */
data class GroupPresettings(val desiredGroupSize: Int, val advancePerGroup: Int)
