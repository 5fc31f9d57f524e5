/*
 * Groups text sizes used by views such as StatusChip (CHIP) and TabsRow (BODY_S). CAPTION_TRACK is
 * a letter-spacing value, not a size.
 */
package com.zenvotor.app.ui

/** Shared text sizes (sp) and caption letter spacing. */
object TY {
    const val CAPTION = 10.5f
    const val CAPTION_TRACK = 0.14f
    const val CHIP = 10f
    const val META = 12f
    const val BODY_S = 13.5f
    const val BODY = 14f
    const val BODY_L = 15f
    const val SECTION = 15f
    const val TITLE_M = 16f
    const val SCORE_M = 16f
    const val SCORE_L = 28f
    const val SCORE_XL = 40f
    const val TITLE_L = 19f
    const val DISPLAY = 22f
}
