package com.zenvotor.app.ui

// Layout tokens (dp) shared across the app.
object S {
    // Corner radii
    const val R_CONTROL = 12
    const val R_CARD = 16
    const val R_SHEET = 20
    const val R_WELL = 12

    // Spacing
    const val GUTTER = 16
    const val CARD = 16
    const val ROW = 12
    const val SECTION = 24
    const val TIGHT = 8

    // Space after a section label before its content
    const val AFTER_HEAD = 8

    // Hit targets
    const val TOUCH = 48        // tappable-row height

    // Menus
    const val MENU_PAD = 24
    /**
     * Menu rows at 56 are taller than the 48 TOUCH height.
     */
    const val MENU_ROW = 56
    const val MENU_HEAD = 72
    const val MENU_GROUP_GAP = 24
    const val MENU_GROUP_LABEL = 24

    // Heights of bars, buttons, pills, chips and tabs
    const val H_APP_BAR = 56
    /**
     * The primary button at 52 is above the 48 TOUCH height; the secondary at 44 is below it.
     */
    const val H_PRIMARY = 52
    const val H_SECONDARY = 44
    const val H_PILL = 36
    const val H_CHIP = 22
    const val H_TABS = 44
    const val H_TABS_2 = 40

    // Modal backdrop dim over the screen behind
    const val SHEET_DIM = 0.6f
}
