package com.zenvotor.app.core

/*
 * Pure comment helpers.
 *
 * A comment counts as DELETED when it has a present, non-blank `deleted_at` OR a
 * missing (null) `body` — then the body text is ignored entirely.
 */

/** How many comments the first load shows and each "show more" adds. */
internal const val COMMENTS_PAGE = 20

/** Maximum comment body length. */
internal const val COMMENT_BODY_MAX = 2000

/** The shared caption normalization at the comment cap. */
internal fun normalizeCommentBody(raw: String?): String = normalizeCaption(raw, COMMENT_BODY_MAX)

/** Sending is enabled only on non-empty normalized text. */
internal fun commentSendable(raw: String?): Boolean =
    normalizeCommentBody(raw).let { it.isNotEmpty() }

/**
 * Deleted iff a non-blank `deleted_at` is present OR the `body` is missing (null).
 */
internal fun commentDeleted(
    deletedAt: String?,
    body: String?,
): Boolean = (deletedAt != null && deletedAt.isNotBlank()) || body == null
