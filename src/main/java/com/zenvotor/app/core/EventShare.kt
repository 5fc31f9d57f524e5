/*
 * Builds the link and message for sharing an event, and decides from the event's JSON flags
 * whether sharing is allowed. The URL and text helpers are pure string joins.
 */
package com.zenvotor.app.core

import org.json.JSONObject

/**
 * The URL a shared event points at: [base] without trailing slashes plus
 * `/tournaments/<eventId>`.
 */
fun eventShareUrl(base: String, eventId: String): String =
    "${base.trimEnd('/')}/tournaments/$eventId"

/** The share sheet's body: "Check out <name> on Zenvotor", with "this event"
 *  standing in for a blank name. */
fun eventShareText(eventName: String): String = "Check out ${eventName.trim().ifEmpty { "this event" }} on Zenvotor"

/**
 * Whether an event may be shared at all. Null, quick-play, private
 * single-created and club events are not shareable.
 */
fun eventShareable(e: JSONObject?): Boolean {
    if (e == null) return false
    // Quick play never shares.
    if (e.optBoolean("isQuick")) return false
    // A private single-created event.
    if (e.optString("offlineTournamentType") == "single" && e.optString("visibility") == "private") return false
    // An event in a club is invite-only.
    if (!e.isNull("clubId") && e.optString("clubId").isNotEmpty()) return false
    // Events missing all these keys reach here, because optBoolean and optString fall back to
    // false and empty. isNull covers both an absent and a JSON-null clubId.
    return true
}
