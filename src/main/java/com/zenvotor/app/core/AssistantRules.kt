package com.zenvotor.app.core

const val REVIEW_QUESTION = "Review this match."
const val WHAT_CHANGED_QUESTION = "What changed in my game?"
/** How many recent help-chat turns are sent with a question. */
const val HELP_HISTORY_SENT = 12
/** Suggestion chips for the help chat. */
val HELP_SUGGESTIONS = listOf("How do I run an offline event?", "How does Cricket scoring work?", "How do I join a club?", "How do I delete my account?")

/** Resolves the chat's render state: error when load failed, loading until the
 *  first load settles, off when the workspace is off, quiet on a live match,
 *  then empty / chat. */
fun chatState(loaded: Boolean, failed: Boolean, workspaceOn: Boolean, liveMatch: Boolean, messages: Int): ChatState = when {
    // Order matters: a failed load shows ERROR even before loading settles, and the workspace and
    // live-match flags are ignored until the first load settles.
    failed -> ChatState.ERROR
    !loaded -> ChatState.LOADING
    !workspaceOn -> ChatState.OFF
    liveMatch -> ChatState.QUIET
    messages == 0 -> ChatState.EMPTY
    else -> ChatState.CHAT
}

/** Plain text from the model's Markdown answer: strips heading, bold and code
 *  markers, turns bullets into •, keeps only links' labels, normalizes
 *  newlines and collapses blank runs. */
fun assistantPlain(md: String): String {
    // The URL may not contain whitespace, so a link whose URL has a space keeps its Markdown text.
    // An optional quoted title is dropped with it.
    val linkUrl = Regex("""\[([^\]]+)\]\((?:[^)\s]+)(?:\s+"([^"]*)")?\)""")
    return md.replace("\r\n", "\n").split("\n").map { raw ->
        var l = raw
        l = l.replace(Regex("^\\s{0,3}#{1,6}\\s+"), "")          // heading markers
        l = l.replace(Regex("^(\\s*)[-*+]\\s+"), "$1\u2022 ")    // bullet → •
        l = l.replace("**", "").replace("__", "")                 // bold markers
        l = l.replace("`", "")                                     // inline-code ticks
        linkUrl.replace(l, "$1")                                   // link label only
    }.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
}

/** Rich-render the model's answer to lines of styled text: `**bold**` → bold,
 *  headings → bold, bullets become `• `, pipe tables drop their separator row,
 *  links keep their label. Multi-paragraph answers keep one blank line between
 *  blocks. */
fun assistantRich(md: String): List<List<Pair<String, Boolean>>> {
    val out = ArrayList<List<Pair<String, Boolean>>>()
    val separatorRow = Regex("""^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$""")
    // Blank lines seen since the last content line.
    var blankRun = 0
    for (raw in md.replace("\r\n", "\n").split("\n")) {
        // Checked on the raw line before any rewriting, so an alignment row like `|---|:--:|`
        // disappears entirely instead of becoming a blank line.
        if (separatorRow.matches(raw)) continue                     // GFM alignment row
        var l = raw.replace(Regex("^\\s{0,3}#{1,6}\\s+"), "")       // headings lose the #
        // Tested against the raw line, because `l` has already lost its `#` markers by this point.
        val headingBold = Regex("^\\s{0,3}#{1,6}\\s+.*").matches(raw)
        // Only a line that both starts and ends with a pipe counts as a row. Empty cells are
        // dropped, so `| A |  | B |` becomes `A · B`.
        if (Regex("^\\s*\\|.*\\|\\s*$").matches(l)) {               // table row → cells joined
            l = l.trim().removePrefix("|").removeSuffix("|")
                .split("|").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")
        }
        l = l.replace(Regex("^(\\s*)[-*+]\\s+"), "$1\u2022 ")      // bullet → •
        // `**` is kept here, because the split below uses it to find bold spans.
        l = l.replace("__", "")                                     // underscore bold markers
        l = l.replace("`", "")                                       // inline-code ticks
        l = l.replace(Regex("""\[([^\]]+)\]\((?:[^)\s]+)(?:\s+"([^"]*)")?\)"""), "$1") // link label only
        if (l.isBlank()) {
            // one blank line between blocks, never a leading or doubled blank
            blankRun++
            if (blankRun <= 1 && out.isNotEmpty()) out.add(emptyList())
            continue
        }
        blankRun = 0
        // **bold** spans: odd fields are bold, even fields plain.
        val pieces = l.split("**")
        val spans = ArrayList<Pair<String, Boolean>>()
        for ((i, p) in pieces.withIndex()) {
            if (p.isEmpty()) continue
            // The last piece is never bold, so an unclosed marker leaves its tail plain. For
            // example, `a **b` splits to ["a ", "b"] and "b" stays plain.
            spans.add(p to (headingBold || (i % 2 == 1 && i < pieces.size - 1)))
        }
        out.add(spans)
    }
    // Trailing blank lines are removed, so the result never ends with an empty line.
    while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
    return out
}

/** Navigation links the answer marks with the title `"zenvotor-nav"`: label and
 *  href of at most 3 of them. */
fun assistantNavLinks(md: String): List<AssistantNavLink> {
    // A link without a title gives an empty group 3, so it never passes the filter. The limit of 3
    // applies after filtering.
    val nav = Regex("""\[([^\]]+)\]\(([^)\s]+)(?:\s+"([^"]*)")?\)""")
    return nav.findAll(md)
        .filter { it.groupValues[3] == "zenvotor-nav" }
        .map { AssistantNavLink(it.groupValues[1].trim(), it.groupValues[2]) }
        .take(3)
        .toList()
}

/** Map a navigation href to a destination kind ("event" or "brand") and its id.
 *  The `#fragment` is ignored, and anything unrecognized gives `null`. */
fun assistantNavTarget(href: String): Pair<String, String>? {
    // Only the fragment is cut off. A query before `#` stays available for the organizationId
    // match below.
    val path = href.substringBefore('#')
    val uuid = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    // Only the start of the path is anchored, so `/tournaments/<uuid>/bracket` still matches.
    // Event paths win over brand matches.
    Regex("""^/(?:tournaments|organize/events)/($uuid)""").find(path)?.let {
        return "event" to it.groupValues[1]
    }
    Regex("""^/organizations/($uuid)""").find(path)?.let {
        return "brand" to it.groupValues[1]
    }
    // A UUID carried as an organizationId query parameter.
    Regex("""[?&]organizationId=($uuid)""").find(path)?.let {
        return "brand" to it.groupValues[1]
    }
    return null
}

/** Suggestion chips for the chat: premium users get personal questions, free
 *  users general platform questions. */
fun chatSuggestions(premium: Boolean): List<String> = if (premium)
    listOf(WHAT_CHANGED_QUESTION, "Compare my last month", "Review my last match", "How do I create a club?")
else
    listOf("How do I create a club?", "Where is my next match?", "How does checkout % work?")

/** Chat timestamp as `hhmm` in the given zone. */
fun chatTime(ms: Long, zone: CoreZone): String = hhmm(coreAt(ms, zone))

/** The Prepare-for-your-match request for a chosen player; a blank name
 *  becomes "this player". */
fun prepareQuestion(name: String): String {
    // Trailing dots are removed so the sentence never ends in "..". For example, "Ann." gives
    // "…against Ann."
    val clean = name.trim().trimEnd('.')
    return "Prepare me for my match against ${if (clean.isEmpty()) "this player" else clean}."
}

/** Plain-English line for a skipped answer; the player never sees the raw
 *  reason token. */
fun chatSkippedLine(reason: String?): String = when (reason) {
    "llm_not_configured" -> "Replies are paused right now. Try again later."
    "assistant_workspace_disabled" -> "The assistant is turned off in Settings."
    else -> "Couldn't get an answer. Try again."
}

/** Plain-English help failure line: connection failure (negative code), rate
 *  limit, unavailability, or a generic fallback. */
fun helpErrorLine(httpCode: Int, reason: String?): String = when {
    // A negative code wins over any reason string.
    httpCode < 0 -> "Couldn't send your question. Check your connection and try again."
    reason == "rate_limited" -> "That's a lot of questions for one hour. Try again a little later."
    reason == "help_unavailable" -> "Help isn't available right now. Try again later."
    else -> "Help couldn't answer just now. Try again."
}
