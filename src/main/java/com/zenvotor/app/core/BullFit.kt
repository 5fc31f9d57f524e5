package com.zenvotor.app.core

/** An auto-bull fit: the target ratio and whether to show the sub-line. */
data class BullFit(val target: Double, val showSub: Boolean)
