/*
 * Collects shared colours as packed ARGB ints. stake() maps stake names onto three of them, and
 * alpha() rebuilds a colour with a new alpha byte, which StatusChip and TabsRow use for
 * translucent fills. Literals at or above 0x80000000 are Long in Kotlin, which is why they need
 * toInt(); the others already fit in an Int.
 */
package com.zenvotor.app.ui

/** Shared colour palette. */
object T {
    const val BG = 0xFF05070B.toInt()
    const val TEXT = 0xFFF2F5F9.toInt()
    const val TEXT_SECONDARY = 0xFF8B94A7.toInt()
    /**
     * White at alpha 0x99, which is 153 of 255, so 60% opaque.
     */
    const val TEXT2 = 0x99FFFFFF.toInt()
    const val TEXT3 = 0x52FFFFFF
    const val ACCENT = 0xFF22D3EE.toInt()
    const val STEEL = 0x3D94A3B8
    const val GREEN = 0xFF22C55E.toInt()
    const val GREEN_LIGHT = 0xFF86EFAC.toInt()
    const val AMBER_LIGHT = 0xFFFDE68A.toInt()
    /**
     * Black at alpha 0xB3, which is 179 of 255, about 70% opaque.
     */
    const val SCRIM = 0xB3000000.toInt()
    const val EDGE = 0x1AFFFFFF
    const val EDGE_SOFT = 0x12FFFFFF
    /**
     * Also the fallback colour that stake() returns for any unknown key.
     */
    const val FORM_LINE = 0xFFB9C3D6.toInt()
    const val RED = 0xFFF87171.toInt()
    const val AMBER = 0xFFE0A800.toInt()
    const val PLAYER_2 = 0xFFFB923C.toInt()
    const val PREMIUM = 0xFFC4B5FD.toInt()
    const val TREND_BETTER = 0xFF7FB2FF.toInt()
    const val TREND_WORSE = 0xFFF2A65A.toInt()
    const val ERROR = 0xFFFF4757.toInt()

    /**
     * stake() returns these three for "friendly", "league" and "tournament" in turn.
     */
    const val STAKE_FRIENDLY = 0xFFCC7A1A.toInt()
    const val STAKE_LEAGUE = 0xFF3987E5.toInt()
    const val STAKE_TOURNAMENT = 0xFFCF4580.toInt()

    // ── Surfaces ──
    const val BODY_TOP = 0xFF0C111B.toInt()
    const val BODY_BOTTOM = 0xFF06080E.toInt()
    const val SURFACE_TOP = 0xFF141A28.toInt()
    const val SURFACE_BOTTOM = 0xFF0A0E17.toInt()
    const val CARD = 0xFF0B1018.toInt()
    const val WELL = 0xFF12161F.toInt()
    const val STROKE_SUBTLE = 0xFF1B2230.toInt()

    /** Colour for a stake kind; anything else gets [FORM_LINE]. */
    fun stake(key: String): Int = when (key) {
        "tournament" -> STAKE_TOURNAMENT; "league" -> STAKE_LEAGUE
        "friendly" -> STAKE_FRIENDLY; else -> FORM_LINE
    }

    /** [color] with its alpha replaced by [a], clamped to [0..1]. */
    fun alpha(color: Int, a: Double): Int =
        (color and 0xFFFFFF) or ((255.0 * a.coerceIn(0.0, 1.0)).toInt() shl 24)
}
