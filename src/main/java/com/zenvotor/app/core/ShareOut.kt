package com.zenvotor.app.core

// Share output helpers: export sizes, the trace link, the text a network's
// composer gets, the exported file name and the card a publish renders.

/** Render target size of every exported share image. */
const val SHARE_EXPORT_W = 1200
/**
 * shareLayoutHeight scales by this 1200:628 ratio, so a 460 px width gives 460·628/1200 ≈ 240.7,
 * about 241 after rounding.
 */
const val SHARE_EXPORT_H = 628

/** Virtual layout width (dp) the share composition is authored for. */
const val SHARE_LAYOUT_DP = SHARE_EXPORT_W * 460 / 1200  // 460

/** Height for a given width at the export aspect ratio; 0 for a non-positive width. */
fun shareLayoutHeight(widthPx: Int): Int =
    if (widthPx <= 0) 0 else jround(widthPx.toDouble() * SHARE_EXPORT_H / SHARE_EXPORT_W).toInt()

/** Characters a link counts for in an X post. */
const val X_LINK_WEIGHT = 23
const val X_POST_MAX = 280

/** Networks offered for sharing. */
val SHARE_NETS: List<ShareNet> = listOf(ShareNet.FACEBOOK, ShareNet.INSTAGRAM, ShareNet.X)

/** The link to a published trace: `${siteBase}/traces/${traceId}`. Null when
 * either piece is missing or the id holds anything but letters, digits, `-`
 * and `_`. */
fun traceLink(siteBase: String?, traceId: String?): String? {
    // Trailing slashes are dropped so that a base ending in "/" does not produce "//traces".
    val base = (siteBase?.trim()?.trimEnd('/')) ?: ""
    val id = traceId?.trim() ?: ""
    if (base.isEmpty() || id.isEmpty()) return null
    if (id.any { !(it.isLetterOrDigit() || it == '-' || it == '_') }) return null
    return "$base/traces/$id"
}

/** The text a share carries for networks that take text: the trimmed caption
 * plus the link, with the caption shortened so the post fits X's limit.
 * Null for networks that take no text, or with no link and no caption. */
fun shareText(net: ShareNet, caption: String?, link: String?): String? {
    if (!net.takesText) return null
    var text = caption?.trim() ?: ""
    // Without a link only a non-empty caption is worth sending.
    if (link == null) return if (text.isNotEmpty()) text else null
    // 280 minus the 23 characters the link counts for, minus the joining space, leaves 256 for the
    // caption.
    val budget = X_POST_MAX - X_LINK_WEIGHT - 1
    // A cut caption keeps 255 characters plus the ellipsis, so 256 at most. Trimming trailing
    // spaces can leave it shorter.
    if (text.length > budget) text = text.take(budget - 1).trimEnd() + "\u2026"
    return if (text.isNotEmpty()) "$text $link" else link
}

fun shareFileName(traceId: String?, stamp: Long): String {
    // Only letters, digits and '-' survive, at most 40 of them, so the name has no '.' and stays
    // within shareFileNameValid's 80-character limit. The stamp is used only when nothing
    // survives.
    val safe = traceId?.filter { it.isLetterOrDigit() || it == '-' }?.take(40) ?: ""
    return if (safe.isEmpty()) "zenvotor-$stamp.png" else "zenvotor-$safe.png"
}

/** Whether a name looks like one of our exported images: `zenvotor-…png`,
 * letters/digits/`.`/`-` only, no `..`, at most 80 chars. */
fun shareFileNameValid(name: String?): Boolean {
    if (name.isNullOrEmpty() || name.length > 80) return false
    if (!name.startsWith("zenvotor-") || !name.endsWith(".png")) return false
    if (name.any { !(it.isLetterOrDigit() || it == '-' || it == '.') }) return false
    return !name.contains("..")
}

/** The card built from a publish payload, so a preview renders what gets published. */
fun cardForRecipe(p: TracePublish): TraceCard =
    traceCardFrom(MapJsonView(mapOf(
        "v" to 4, "templateId" to p.templateId,
        "variantId" to p.variantId, "templateData" to p.templateData)))!!

/** The trace id from a publish outcome: the fresh id on success, or the
 * existing id when the server reports the trace as already published;
 * null otherwise. */
fun publishedTraceId(okTraceId: String?, errReason: String?, errTraceId: String?): String? =
    when {
        !okTraceId.isNullOrBlank() -> okTraceId                       // fresh publish
        // Success takes precedence over any error fields, and a blank existing id yields null.
        errReason == "already_published" -> errTraceId?.takeIf { it.isNotBlank() }   // retry dedup
        else -> null
    }
