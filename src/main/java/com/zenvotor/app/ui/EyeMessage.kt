package com.zenvotor.app.ui

/**
 * The single thing the eyeballs are trying to say.
 */
data class EyeMessage(
    val title: String,
    val body: String,
    val action: String?,
    val detail: String? = null,
    val facts: String? = null,
    /** Thumbnail pixels, or null. */
    val shot: IntArray? = null,
    val shotSize: Int = 0,
    val tone: MsgTone = MsgTone.ALERT,
    val numbers: List<Pair<String, String>>? = null
)
