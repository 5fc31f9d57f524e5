@file:JvmName("CameraKt")

package com.zenvotor.app.scoring

/** Минимальная короткая сторона кадра камеры. */
internal const val MIN_SHORT_SIDE = 1000

/**
 * 5000 ms, that is five seconds.
 */
private const val SURFACE_WAIT_MS = 5000L

private const val TAG = "zenvotor.camera"
