package com.zenvotor.app.core

/** Which actions the overflow menu of a trace row offers. */
data class TraceMenu(
    val editCaption: Boolean,
    val delete: Boolean,
    val removeRepost: Boolean,
    val report: Boolean,
    val blockUserId: String?,
) {
    /** True when at least one action is available. */
    val any: Boolean
        get() = editCaption || delete || removeRepost || report || blockUserId != null
}
