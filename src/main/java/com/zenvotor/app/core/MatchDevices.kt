package com.zenvotor.app.core

/** Device state for a match. */
data class MatchDevices(
    /** Lead claim, or null when nobody holds one. */
    val lead: MatchLead?,
    /** This device's session id. */
    val mySessionId: String?,
    /** Whether the local session currently holds the lead. */
    val iAmLead: Boolean,
    /** A takeover request, if any. */
    val takeover: MatchTakeoverAsk?,
    /** The last edit, if any. */
    val lastEdit: MatchLastEdit?,
)
