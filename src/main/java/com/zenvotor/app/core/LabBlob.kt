/*
 * Read-only measurements of one region: pixel and contour areas, centre, tip point, bbox array,
 * major and minor axes, and angle.
 */
package com.zenvotor.app.core

class LabBlob(
    val area: Int,
    val contourArea: Double,
    val cx: Double,
    val cy: Double,
    val tipX: Int,
    val tipY: Int,
    val bbox: IntArray,
    val major: Double,
    val minor: Double,
    val angleDeg: Double
)
