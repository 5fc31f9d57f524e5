package com.zenvotor.app.core

/** Who judged the camera auto-score, and under what conditions. */
class AutoscorePassport(
    val platform: String,
    val device: String,
    val appBuild: String,
    val eye: String,
    val modelVersion: String,
    /** The inference runtime for this install. */
    val runtime: String,
) {
    /** A copy with each field clipped to its maximum length. */
    fun clipped(): AutoscorePassport = AutoscorePassport(
        platform.take(16),
        device.take(64),
        appBuild.take(64),
        eye.take(16),
        modelVersion.take(64),
        runtime.take(160),
    )
}
