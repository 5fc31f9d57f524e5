package com.zenvotor.app.core

/** A newer build than the installed one, as offered by the server. */
data class AppUpdateOffer(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String?,
    val sizeBytes: Long?,
)
