package com.zenvotor.app.core

/**
 * Host/device facts for the one-line eye-fail breadcrumb.
 */
class EyeFailContext(
    val device: String,
    val rotationDeg: Int,
    val greyRange: String,
    val selfTestExtra: String,
    val previewW: Int,
    val previewH: Int,
    val chipLine: String,
)
