package com.zenvotor.app.core

// Player scoreboard sizing rules. Every size scales by one factor from its base.
const val OCHE_METERS = 2.37
/** Digit height in mm: dp to mm (25.4 mm per 160 dp) times the glyph height fraction. */
fun digitHeightMm(sizeDp: Double): Double = sizeDp * 0.15875 * 0.72
/**
 * Each digit is 0.58 of the font size wide, so a 79 dp font with 3 digits is 137.46 dp.
 */
fun digitsWidthDp(sizeDp: Double, digits: Int): Double = sizeDp * 0.58 * digits
/**
 * Each millimetre of digit height is taken as readable from 0.20 m.
 */
fun glanceMeters(sizeDp: Double): Double = digitHeightMm(sizeDp) * 0.20
/**
 * This is the inverse of glanceMeters, with 0.1143 = 0.15875 × 0.72. For example, 2.37 m gives
 * about 103.7 dp.
 */
fun sizeForMeters(meters: Double): Double = meters / 0.20 / 0.1143

const val BOARD_BASE_THROW_SCORE = 34.0
const val BOARD_BASE_THROW_NUMBER = 20.0
const val BOARD_BASE_AVATAR = 75.0
const val BOARD_BASE_REMAINING = 79.0
const val BOARD_BASE_NAME = 18.0
const val BOARD_BASE_STAT_LABEL = 13.0
const val BOARD_BASE_STAT_VALUE = 24.0
const val BOARD_BASE_HEADER = 17.0
const val BOARD_BASE_ROW = 56.0
const val BOARD_BASE_LEG_TITLE = 16.0
const val BOARD_CHROME = 60.0
// Blank ink margins of a text line, as fractions of its font size.
const val INK_TOP = 0.216
const val INK_BOTTOM = 0.244
const val INK_LINE = 1.171
const val CARD_PAD_TOP = 16.0
const val CARD_PAD_BOTTOM = 15.2
const val CARD_GAP_AVATAR_NAME = 7.8
const val CARD_GAP_NAME_REMAINING = 16.1
const val CARD_GAP_REMAINING_STATS = 19.4
const val CARD_GAP_LABEL_VALUE = 8.4
const val BOARD_LEGS_BOX = 1.33
const val BOARD_CARD_BLOCK = 266.0

const val PAD_CHROME = 62.0
const val PAD_DISPLAY = 46.0
const val PAD_TITLE = 22.0
const val PAD_ACTIONS = 38.0

fun boardCardHeight(L: ScoreboardLayout): Double {
    val k = L.scale
    return CARD_PAD_TOP * k +
        L.avatar +
        inkGap(CARD_GAP_AVATAR_NAME * k, 0.0, L.name) +
        L.name * INK_LINE +
        inkGap(CARD_GAP_NAME_REMAINING * k, L.name, L.remaining) +
        L.remaining * INK_LINE +
        inkGap(CARD_GAP_REMAINING_STATS * k, L.remaining, L.statLabel) +
        L.statLabel * INK_LINE +
        inkGap(CARD_GAP_LABEL_VALUE * k, L.statLabel, 0.0) -
        L.statValue * (BOARD_LEGS_BOX - INK_LINE) / 2 +
        L.statValue * BOARD_LEGS_BOX +
        CARD_PAD_BOTTOM * k
}

/** Wanted gap minus the blank ink below the line above and above the line below. */
fun inkGap(want: Double, above: Double, below: Double): Double =
    want - above * INK_BOTTOM - below * INK_TOP

/** Key height that fills the leftover panel height across four rows, clamped
 * to [minPx, maxPx]; the maximum when no height is known yet. */
fun padKeyHeightPx(availablePx: Int, fixedPx: Int, minPx: Int, maxPx: Int): Int =
    if (availablePx <= 0) maxPx
    else ((availablePx - fixedPx) / 4).coerceAtMost(maxPx).coerceAtLeast(minPx)

fun padCurrentRowHeight(L: ScoreboardLayout): Double = L.rowHeight * 0.68

/* Two columns are currently never chosen. */
fun wantsColumns(widthDp: Int, heightDp: Int): Boolean = false

/** Sizes the scoreboard for a free region of [widthDp] x [heightDp]. */
fun scoreboardLayout(widthDp: Int, heightDp: Int): ScoreboardLayout =
    scoreboardLayoutFor(widthDp, heightDp, wantsColumns(widthDp, heightDp))

/** Sizing with the column decision passed in. */
fun scoreboardLayoutFor(widthDp: Int, heightDp: Int, columns: Boolean): ScoreboardLayout {
    // The 200 dp floor keeps the height scale positive on tiny regions.
    val usable = (heightDp - BOARD_CHROME).coerceAtLeast(200.0)
    // A three-digit remaining total must fit its card column.
    val w = widthDp.toDouble()
    val column = if (columns) w * 0.27 else (widthDp - 38) / 2.0
    // At 390 dp wide, the column is 176 and fits 1.106 scale, so byWidth is 1.0.
    val byWidth = minOf(w / 390.0, (column - 24) / digitsWidthDp(BOARD_BASE_REMAINING, 3))
    // Drop history rows, down to two, until the board fits the height unscaled.
    var rows = 4
    while (rows > 2 && byHeightFor(usable, columns, rows) < 1.0) rows--
    val scale = minOf(byWidth, byHeightFor(usable, columns, rows)).coerceIn(0.85, 2.6)
    return ScoreboardLayout(scale, columns, rows)
}

private fun byHeightFor(usable: Double, columns: Boolean, rows: Int): Double {
    // With 4 rows the block is 299.6. Stacked with the 266 card block, that needs 565.6 dp at
    // scale 1.
    val block = (rows + 0.55) * BOARD_BASE_ROW + 44.8
    // With columns the card sits beside the rows, so the taller one decides. Otherwise the two
    // stack.
    return usable / (if (columns) maxOf(BOARD_CARD_BLOCK, block) else block + BOARD_CARD_BLOCK)
}

/** Height of the played rows: every row but the current one. */
fun playedRowsHeight(L: ScoreboardLayout): Double =
    (L.rows - 1) * L.rowHeight

/** Visible played-stream height: empty until history exists, growing a row at
 * a time up to the played rows' height. */
fun playedBoxHeight(L: ScoreboardLayout, rows: Int): Double =
    minOf(playedRowsHeight(L), L.rowHeight * maxOf(0, rows))
