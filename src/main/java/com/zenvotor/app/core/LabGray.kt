/*
 * Row-major luminance plane; of() builds a zero-filled one, never negative-sized.
 */
package com.zenvotor.app.core

/** A dense luminance plane. */
class LabGray(val data: IntArray, val w: Int, val h: Int) {
    companion object {
        fun of(w: Int, h: Int) = LabGray(IntArray(maxOf(0, w * h)), w, h)
    }
}
