package com.zenvotor.app.core

/**
 * Pure helpers for the HTTP read path, kept free of network and shared state so
 * they can be unit-tested.
 *
 * - [jsonBodyKind]: cheap guard the HTTP read runs before decoding, so a non-JSON
 *   body (e.g. an HTML page) can be told apart from JSON.
 * - [isMeMemoRead] / ME_MEMO_TTL_MS: the set of GET paths whose results may be
 *   served from a short-lived memo.
 * - [groupStandingsBatchPath] / [groupStandingsBatchRows] / [payloadSig] /
 *   [changedKeys] / [quietPollMs]: one batch request for all group standings, and
 *   quiet-poll backoff with change detection.
 */

/** Leading character of the body after skipping a BOM and whitespace: '{' or '[', else null. */
fun jsonBodyKind(body: String?): Char? {
    if (body == null) return null
    var i = 0
    while (i < body.length) {
        val c = body[i]
        // BOM characters are skipped anywhere in the leading run, not just at index 0. No other
        // whitespace counts, so any other leading character yields null.
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\uFEFF') {
            i++
            continue
        }
        // Only the first character after the skipped run decides. An empty or all-whitespace body
        // falls through to null.
        return if (c == '{' || c == '[') c else null
    }
    return null
}

/** How long a memoized read stays valid. */
const val ME_MEMO_TTL_MS: Long = 30_000

/**
 * Matches exactly one non-empty segment with no slash or '?', so "/organizations//viewer-role" is
 * never memoized.
 */
private val VIEWER_ROLE_PATH = Regex("^/organizations/[^/?]+/viewer-role$")

/**
 * Exact GET paths (no query string) whose results may be memoized.
 */
fun isMeMemoRead(path: String): Boolean {
    // Any query string disqualifies the path, e.g. "/auth/me?x=1" is never memoized.
    if (path.contains('?')) return false
    return path == "/auth/me" ||
        path == "/me/profile" ||
        path == "/me/plan" ||
        path == "/organizations/mine" ||
        path == "/me/organizer" ||
        VIEWER_ROLE_PATH.matches(path)
}

/**
 * Path of the batch group-standings read; non-blank, distinct [groupIds] are passed
 * as a comma-separated `groupIds` query parameter.
 */
fun groupStandingsBatchPath(eventId: String, groupIds: Collection<String>? = null): String {
    val base = "/tournaments/$eventId/groups/standings"
    // Example: ["a", " ", "a", "b"] gives "?groupIds=a,b". Null, empty or all-blank ids give the
    // bare path.
    val ids = groupIds?.filter { it.isNotBlank() }?.distinct().orEmpty()
    return if (ids.isNotEmpty()) "$base?groupIds=${ids.joinToString(",")}" else base
}

/**
 * Parses the batch envelope `{ "groups": [{ "groupId", "standings": [..] }] }`
 * into per-group standings rows. Null when the envelope has no `groups` array;
 * entries without a usable id or standings array are skipped.
 */
fun groupStandingsBatchRows(j: org.json.JSONObject?): LinkedHashMap<String, org.json.JSONArray>? {
    val groups = j?.optJSONArray("groups") ?: return null
    val out = LinkedHashMap<String, org.json.JSONArray>()
    for (i in 0 until groups.length()) {
        val entry = groups.optJSONObject(i) ?: continue
        // A blank id or the literal "null" counts as missing.
        val id = entry.optString("groupId", "").takeUnless { it.isBlank() || it == "null" } ?: continue
        // A later duplicate id replaces the rows but keeps the first entry's position. An entry
        // without standings leaves any earlier rows for that id in place.
        out[id] = entry.optJSONArray("standings") ?: continue
    }
    return out
}

/**
 * Cheap equality signature of a raw payload for delta detection — length + hashCode
 * is enough to decide "did it change" without retaining the body.
 */
fun payloadSig(raw: String?): String = if (raw == null) "-" else "${raw.length}:${raw.hashCode()}"

/** Keys whose payload signature differs from the previous round (all keys on the first round). */
fun changedKeys(was: Map<String, String>?, now: Map<String, String>): Set<String> {
    if (was == null) return now.keys.toSet()
    val changed = LinkedHashSet<String>()
    for ((k, v) in now) if (was[k] != v) changed.add(k)
    // A key dropped since the last round also counts as changed.
    for (k in was.keys) if (!now.containsKey(k)) changed.add(k)
    return changed
}

/**
 * Poll cadence with backoff: after [streak] consecutive quiet poll rounds the next
 * wait grows linearly toward [cap] (base × (streak+1), streak counted up to 8,
 * clamped); streak 0 → base, and a base above the cap is never shortened.
 */
fun quietPollMs(base: Long, streak: Int, cap: Long): Long {
    if (streak <= 0) return base
    val s = minOf(streak, 8)
    // Example with base 5000 and cap 20000: streak 1 gives 10000, streak 3 gives 20000, and streak
    // 10 uses s=8 (45000), clamped to 20000. A cap below base gives base.
    return maxOf(base, minOf(base * (s + 1), maxOf(cap, base)))
}

/** Does this HTTP code justify falling back to per-group reads instead of the batch? */
fun groupStandingsBatchFallback(code: Int): Boolean = code == 404 || code == 400 || code == 405
