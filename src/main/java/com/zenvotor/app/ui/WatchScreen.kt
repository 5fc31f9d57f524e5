package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import kotlin.text.Regex

private const val BOARD_BG = -0xfffaf8
private const val BOARD_HOLD_MS = 30000L
private const val BOARD_HOLD_WAIT_MS = 10000L
private const val BORDER = -14536642
private const val BOT_DART_MS = 700L
private const val BOT_PAUSE_MS = 900L
private const val BULL_AMBER_EDGE = -1278704624
private const val BULL_CAPTION = -7429953
private const val BULL_CHECK_MS = 4000L
private const val BULL_P1 = -14494738
private const val BULL_P2 = -9596944
private const val BULL_P2_DART = -8475649
private const val BULL_P2_TEXT = -5651201
private const val BULL_SUB = -5325859
private const val CARD_ACT_LOW = -16770796
private const val CARD_ACT_TOP = -16705771
private const val CARD_WIN_LOW = -15462395
private const val CARD_WIN_TOP = -15265270
private const val DIM_AFTER_MS = 1500L
private const val DIVIDER = -15194059
private const val LEFT_BOARD = "This match has left the live board."
private const val MINT = -16718198
private const val MUTED = -7695187
private const val OFF_BOARD = "This match is not on the live board \u2014 it hasn't started yet, or it finished a while ago."
private const val OPEN_TIMEOUT_MS = 10000L
private const val PANEL_LOW = -16577775
private const val PANEL_TOP = -16511981
private const val PENDING_ALPHA = 0.5f
private const val PULSE_WATCH_MS = 3000L

private const val ROW_ACTIVE = -16702690
private const val ROW_FILL = 0x12_ff_ff_ff
private const val WAITING_TEXT = -4406314
private const val WATCH_SOCKET_PULSE_MS = 12000L
private const val WIN_GOLD = -278748

/**
 * Case-insensitive; matches "First to 6", "first to 3 sets" and "First to 4 sets · 3 legs a set".
 */
internal val FIRST_TO_RX = Regex("(?i)first to \\d+( sets?( · \\d+ legs? a set)?)?")

// A vertical gradient panel with an optional stroke; with [glow], a translucent halo
// in [glowColor] is layered behind it.
fun boardFill(
    ctx: Context,
    radiusDp: Float,
    top: Int,
    low: Int,
    stroke: Int,
    strokeDp: Float,
    glow: Boolean = false,
    glowColor: Int = MINT,
): Drawable {
    val base =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, low)).apply {
            cornerRadius = ctx.dpf(radiusDp)
            // A stroke colour of 0 means no stroke; the width is at least 1 px so a thin dp value
            // never rounds to nothing.
            if (stroke != 0) setStroke(ctx.dp(strokeDp).coerceAtLeast(1), stroke)
        }
    if (!glow) return base
    val halo = GradientDrawable().apply {
        setColor(T.alpha(glowColor, 0.16))
        // The halo's corner radius is 4 dp larger to match the 4 dp inset of the base layer, so
        // the rim keeps an even width around the curve.
        cornerRadius = ctx.dpf(radiusDp + 4)
    }
    return LayerDrawable(arrayOf(halo, base)).apply {
        val inset = ctx.dp(4)
        // Layer 1 is the base; insetting it 4 dp on every side leaves the halo showing as a 4 dp
        // border around it.
        setLayerInset(1, inset, inset, inset, inset)
    }
}
