@file:JvmName("InferenceKt")

package com.zenvotor.app.scoring

/**
 * Private to this file, so each file can keep its own TAG.
 */
private const val TAG = "zenvotor.infer"
