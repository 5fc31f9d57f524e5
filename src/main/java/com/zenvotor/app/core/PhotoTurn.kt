/*
 * Value type for a display rotation, compared by degrees and the mirror flag.
 */
package com.zenvotor.app.core

/** Rotation in degrees and whether the image is mirrored. */
class PhotoTurn(val degrees: Int, val mirror: Boolean) {
    override fun equals(other: Any?): Boolean =
        other is PhotoTurn && other.degrees == degrees && other.mirror == mirror

    /**
     * Mirror sets the low bit, so 90 mirrored hashes to 181.
     */
    override fun hashCode(): Int = degrees * 2 + if (mirror) 1 else 0

    override fun toString(): String = "$degrees°" + if (mirror) "+зеркало" else ""
}
