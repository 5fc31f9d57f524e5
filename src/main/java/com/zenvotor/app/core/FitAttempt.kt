package com.zenvotor.app.core

/** One fit tried, the letterbox that came out, and what to say about it. */
data class FitAttempt(val fit: Double, val lb: Letterbox, val say: String)
