package com.zenvotor.app.core

/** A tip position with its confidence. */
class LabTip(
    val x: Double,
    val y: Double,
    val conf: Double,
)
