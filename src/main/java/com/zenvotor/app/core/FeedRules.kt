package com.zenvotor.app.core

/** Authors that are a brand or a club rather than a player. */
private fun isPageAuthor(kind: String?) = kind == "organization" || kind == "club"

/**
 * Wait before the next automatic "load more" after [failures] failures in a row: 5 s, doubling,
 * at most a minute.
 */
fun feedRetryDelayMs(failures: Int): Long = minOf(60_000L, 5_000L shl (failures - 1).coerceIn(0, 4))

/**
 * Whether a feed row comes from someone in [blocked]: its author, or for a repost the original's
 * author. Brand and club pages are never blocked this way.
 */
fun traceRowFromBlocked(
    userId: String?, authorKind: String?,
    innerUserId: String?, innerAuthorKind: String?,
    blocked: Set<String>,
): Boolean =
    (!isPageAuthor(authorKind) && userId != null && userId in blocked) ||
        (!isPageAuthor(innerAuthorKind) && innerUserId != null && innerUserId in blocked)

/**
 * The trace a repost of this row would point at, or null when it cannot be reposted: a removed
 * original, or the viewer's own publication (as the player, or as the brand or club they act for).
 */
fun repostTarget(
    id: String?, userId: String?, authorKind: String?,
    repostKind: String?, innerId: String?, innerUserId: String?, innerAuthorKind: String?,
    me: String?, authorCtxId: String?, innerCtxId: String?,
    actingKind: String?, actingId: String?,
): String? {
    if (me == null || repostKind == "tombstone") return null
    val hydrated = repostKind == "hydrated"
    val target = (if (hydrated) innerId else id) ?: return null
    val kind = if (hydrated) innerAuthorKind else authorKind
    val owner = if (hydrated) innerUserId else userId
    val ctxId = if (hydrated) innerCtxId else authorCtxId
    val own = if (isPageAuthor(kind)) actingKind != null && ctxId != null && ctxId == actingId else owner == me && actingId == null
    return if (own) null else target
}

/**
 * The overflow menu of a feed row. The author (the player, or whoever acts for the brand or club
 * that published it) edits the caption where the trace allows it, deletes it, or removes a repost;
 * anyone else signed in reports it, and blocks its author when that is a player.
 */
fun traceMenuFor(
    me: String?, userId: String?, authorKind: String?, authorCtxId: String?,
    isRepost: Boolean, captionEditable: Boolean,
    actingKind: String?, actingId: String?,
): TraceMenu {
    val page = isPageAuthor(authorKind)
    val mine = me != null && (if (page) actingKind != null && authorCtxId != null && authorCtxId == actingId else userId == me)
    return TraceMenu(
        editCaption = mine && !isRepost && captionEditable,
        delete = mine && !isRepost,
        removeRepost = mine && isRepost,
        report = me != null && !mine,
        blockUserId = if (me != null && !mine && !page && userId != null && userId != me) userId else null,
    )
}
