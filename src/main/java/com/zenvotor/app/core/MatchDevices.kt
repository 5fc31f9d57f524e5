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

// ---------------------------------------------------------------------------
// Multi-device seat arbitration.
//
// A match is scored live from exactly one device (the lead). Others read the
// server for that latest score. Decisions only; no layout and no wiring here.
// ---------------------------------------------------------------------------

const val MATCH_DEVICES_POLL_MS = 5_000L
const val MATCH_LEAD_HEARTBEAT_MS = 15_000L

const val MATCH_DEVICE_UNKNOWN = "Another device"

fun matchScoringOnText(label: String): String = "Scoring on $label"
fun matchScoredElsewhereText(label: String): String = "This match is scored on $label."
fun matchLeadLostText(label: String): String = "$label lost connection."
fun matchTakeoverWaitingText(label: String): String = "Waiting for $label to allow…"
fun matchTakeoverAskTitle(label: String): String = "$label wants to take over scoring"
fun matchCorrectedText(label: String): String = "Score corrected on $label"

const val MATCH_TAKE_OVER = "Take over scoring"
const val MATCH_TAKEOVER_KEEP = "Keep scoring"
const val MATCH_TAKEOVER_ALLOW = "Allow"
const val MATCH_TAKEOVER_BODY = "If you allow it, the darts are scored on that device and this one stops reading the board."

const val THROW_SOURCE_CAMERA = "camera_detected"
const val THROW_SOURCE_MANUAL = "manual_per_dart"

private val REMOTE_NONE = MatchRemoteLine(MatchRemoteKind.NONE, null, false)

fun throwAtSource(fromCamera: Boolean): String = if (fromCamera) THROW_SOURCE_CAMERA else THROW_SOURCE_MANUAL

private fun readTrimmedText(get: (String) -> Any?, key: String): String? {
    val raw = get(key) as? String ?: return null
    val s = raw.trim()
    // A trimmed literal "null" counts as absent, the same as a blank or missing value.
    return if (s.isEmpty() || s == "null") null else s
}

private fun label(get: (String) -> Any?, key: String): String {
    val raw = readTrimmedText(get, key)
    return raw ?: MATCH_DEVICE_UNKNOWN
}

/** Reads the devices state from a key getter; blank or absent session ids leave that part null. */
fun matchDevicesOf(get: (String) -> Any?): MatchDevices {
    val leadId = readTrimmedText(get, "lead.sessionId")
    val lead = leadId?.let { MatchLead(it, label(get, "lead.label"), get("lead.fresh") == true) }

    val me = readTrimmedText(get, "me.sessionId")

    val takeoverId = readTrimmedText(get, "takeover.sessionId")
    val takeover = takeoverId?.let { MatchTakeoverAsk(it, label(get, "takeover.label"), readTrimmedText(get, "takeover.at")) }

    val editId = readTrimmedText(get, "lastEdit.sessionId")
    val edit = editId?.let {
        MatchLastEdit(it, label(get, "lastEdit.label"), readTrimmedText(get, "lastEdit.kind"), readTrimmedText(get, "lastEdit.at"))
    }

    // Either the server's own flag or a matching session id makes this device the lead. Either one
    // is enough.
    val iAmLead = get("me.isLead") == true || (me != null && lead?.sessionId == me)
    return MatchDevices(lead, me, iAmLead, takeover, edit)
}

/** The scoring_device_other refusal body -> the device that holds the lead (null when malformed). */
fun matchRefusalOf(get: (String) -> Any?): MatchDevice? {
    if (readTrimmedText(get, "code") != "scoring_device_other") return null
    val leadId = readTrimmedText(get, "lead.sessionId") ?: return null
    return MatchDevice(leadId, label(get, "lead.label"))
}

/** The takeover request carried by a heartbeat body, if any. */
fun matchHeartbeatTakeover(get: (String) -> Any?): MatchTakeoverAsk? {
    val takeoverId = readTrimmedText(get, "takeover.sessionId") ?: return null
    return MatchTakeoverAsk(takeoverId, label(get, "takeover.label"), readTrimmedText(get, "takeover.at"))
}

fun matchRemoteLine(
    d: MatchDevices?,
    cameraHere: Boolean,
    refusedBy: MatchDevice?,
    pending: Boolean,
    mayTakeOver: Boolean = true,
): MatchRemoteLine {
    // Take-over is offered only when this device knows its session id, or when there is no devices
    // state at all.
    val allowTakeOver = mayTakeOver && (d == null || d.mySessionId != null)
    val lead = d?.lead

    // This device holds the lead, so no remote line is shown.
    if (d != null && lead != null && d.mySessionId != null && lead.sessionId == d.mySessionId)
        return REMOTE_NONE

    // A stale lead is checked before pending and refusal, so it shows as LOST even while a
    // takeover is waiting.
    if (lead != null && !lead.fresh)
        return MatchRemoteLine(MatchRemoteKind.LOST, matchLeadLostText(lead.label), allowTakeOver)

    // With no lead, the refusing device is named instead. With neither, there is no line.
    val device = if (lead != null) MatchDevice(lead.sessionId, lead.label) else refusedBy ?: return REMOTE_NONE
    if (pending)
        return MatchRemoteLine(MatchRemoteKind.WAITING, matchTakeoverWaitingText(device.label), false)
    // No camera here and no refusal means this device only reads the score, so take-over is not
    // offered.
    if (!cameraHere && refusedBy == null)
        return MatchRemoteLine(MatchRemoteKind.SCORING_ON, matchScoringOnText(device.label), false)
    return MatchRemoteLine(MatchRemoteKind.SCORED_ELSEWHERE, matchScoredElsewhereText(device.label), allowTakeOver)
}

/** A refusal is only meaningful while a live lead outranks this device. */
fun matchRefusalAfterPoll(d: MatchDevices, refusedBy: MatchDevice?): MatchDevice? {
    if (refusedBy == null) return null
    val lead = d.lead ?: return null
    // A stale lead no longer outranks this device, so the refusal is dropped.
    if (!lead.fresh) return null
    if (d.mySessionId != null && lead.sessionId == d.mySessionId) return null
    return MatchDevice(lead.sessionId, lead.label)
}

fun matchTakeoverStillPending(d: MatchDevices): Boolean {
    val lead = d.lead ?: return false
    val me = d.mySessionId ?: return false
    // Pending holds only while a fresh lead is another device and the server's recorded ask is
    // this device's.
    return lead.fresh && lead.sessionId != me && d.takeover?.sessionId == me
}

/**
 * For example, session "s1" with no time gives "s1|". A new ask time from the same session yields
 * a new key.
 */
fun matchTakeoverKey(t: MatchTakeoverAsk): String = t.sessionId + "|" + (t.at ?: "")

/** Which takeover to put in front of the lead, if any. */
fun matchTakeoverToAsk(t: MatchTakeoverAsk?, iAmLead: Boolean, mySessionId: String?, askedKey: String?): MatchTakeoverAsk? {
    if (t == null || !iAmLead) return null
    if (mySessionId != null && t.sessionId == mySessionId) return null
    // An ask whose key matches askedKey was already shown, so it is not put in front of the lead
    // again.
    return if (matchTakeoverKey(t) == askedKey) null else t
}

/** The last_edit notice. First reading only adopts the watermark; this device's own edits are not shown. */
fun matchEditVerdict(edit: MatchLastEdit?, mySessionId: String?, markMs: Long?, first: Boolean): MatchEditVerdict {
    val editAt = parseIsoInstantMsOrNull(edit?.at)
    if (edit == null || editAt == null) return MatchEditVerdict(false, null, markMs)
    // The watermark only moves forward. Edits at or before it are ignored, and so are edits with
    // no parsable time.
    if (markMs != null && editAt <= markMs) return MatchEditVerdict(false, null, markMs)
    // The first reading records the watermark without showing older edits.
    if (first) return MatchEditVerdict(false, null, editAt)
    if (mySessionId != null && edit.sessionId == mySessionId) return MatchEditVerdict(false, null, editAt)
    return MatchEditVerdict(true, edit.label, editAt)
}
