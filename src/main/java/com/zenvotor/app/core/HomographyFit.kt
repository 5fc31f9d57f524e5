package com.zenvotor.app.core

/** A fitted homography plus which correspondences were kept. */
data class HomographyFit(val h: DoubleArray, val inliers: BooleanArray) {
    /**
     * Identity only: two fits are equal just when they are the same object.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = super.hashCode()
}
