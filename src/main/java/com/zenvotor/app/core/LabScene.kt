package com.zenvotor.app.core

/** Background and current gray frames with the dart's tip and tail points. */
internal class LabScene(
    val bg: LabGray,
    val cur: LabGray,
    val tip: DoubleArray,
    val tail: DoubleArray,
)
