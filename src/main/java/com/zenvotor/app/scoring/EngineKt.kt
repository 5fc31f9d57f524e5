@file:JvmName("EngineKt")

package com.zenvotor.app.scoring

private const val TAG = "zenvotor.engine"
/**
 * Both delays are in milliseconds: 4 s and 0.5 s.
 */
private const val FRAME_WAIT_MS = 4000L
private const val SETTLE_AFTER_LOCK_MS = 500L
