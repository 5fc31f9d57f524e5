package com.zenvotor.app.ui

/** Callbacks for the actions in a Trace's menu; each defaults to a no-op. */
class TraceMenuActions(
    val editCaption: () -> Unit = {},
    val delete: () -> Unit = {},
    val removeRepost: () -> Unit = {},
    val report: () -> Unit = {},
    val block: (blockedUserId: String) -> Unit = {},
)
