package com.zenvotor.app.core

// Plain data extracted from a devices body.
data class MatchLead(val sessionId: String, val label: String, val fresh: Boolean)
