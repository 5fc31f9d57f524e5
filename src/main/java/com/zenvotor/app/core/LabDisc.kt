package com.zenvotor.app.core

/** The board's witness disc in frame pixels: centre ([cx], [cy]) and radius [r]. */
class LabDisc(val cx: Double, val cy: Double, val r: Double)
