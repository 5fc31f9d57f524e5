package com.zenvotor.app.core

/** One segment of a plan line: its [text], and whether it is [full]. */
data class PlanPart(val text: String, val full: Boolean)
