package com.zenvotor.app.core

/** What a publication or comment can be reported for: the id sent, then the text shown. */
val TRACE_REPORT_REASONS: List<Pair<String, String>> = listOf(
    "spam" to "Spam or advertising",
    "harassment" to "Harassment or bullying",
    "hate" to "Hate speech",
    "nudity" to "Nudity or sexual content",
    "violence" to "Violence or threats",
    "false_info" to "False information",
    "other" to "Something else",
)

/**
 * The report's message: the reason id, the details when any were typed, and for a comment its
 * id, author and body, one "key: value" line each.
 */
fun traceReportMessage(
    reason: String, details: String?,
    commentId: String?, commentAuthor: String?, commentBody: String?,
): String = buildString {
    append("reason: ").append(reason)
    details?.trim()?.takeIf { it.isNotEmpty() }?.let { append("\ndetails: ").append(it) }
    if (commentId != null) {
        append("\ncomment: ").append(commentId)
        commentAuthor?.let { append("\nauthor: ").append(it) }
        commentBody?.let { append("\nbody: ").append(it) }
    }
}
