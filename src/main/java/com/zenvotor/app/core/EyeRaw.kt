package com.zenvotor.app.core

/** A run's output tensor, with its shape when known. */
class EyeRaw(val data: FloatArray, val dims: IntArray?)
