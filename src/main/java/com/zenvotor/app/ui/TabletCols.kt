package com.zenvotor.app.ui

import android.widget.LinearLayout

/** Left and right content columns; [split] tells whether they are laid out side by side. */
class TabletCols(
    val left: LinearLayout,
    val right: LinearLayout,
    val split: Boolean,
)
