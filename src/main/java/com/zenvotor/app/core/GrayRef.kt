package com.zenvotor.app.core

/**
 * A remembered view: the shot we aim from AND the grayscale we compare against.
 */
class GrayRef(val src: IntArray, val gray: ByteArray)
