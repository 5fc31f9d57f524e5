package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import com.zenvotor.app.R

// Inter, one instance per weight, loaded from res/font by init().
// Until then, or if loading fails, the system sans faces below stand in.

object Fonts {
    var regular: Typeface = Typeface.DEFAULT; private set
    var medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); private set
    var semibold: Typeface = Typeface.DEFAULT_BOLD; private set
    var bold: Typeface = Typeface.DEFAULT_BOLD; private set
    // Display/score face; the same as bold.
    val strong: Typeface get() = bold

    fun init(ctx: Context) {
        val r = ctx.resources
        // All four faces share one runCatching. A failure partway leaves the earlier weights as
        // Inter and the later ones on the system faces.
        runCatching {
            regular = r.getFont(R.font.inter_regular)
            medium = r.getFont(R.font.inter_medium)
            semibold = r.getFont(R.font.inter_semibold)
            bold = r.getFont(R.font.inter_bold)
        }
        // Any resource failure is survivable: the system sans (above) renders.
    }

    /**
     * Codes: 1 gives bold, 2 regular italic, 3 bold italic; any other value gives regular.
     */
    fun style(weight: Int): Typeface = when (weight) {
        1 -> bold
        2 -> Typeface.create(regular, Typeface.ITALIC)
        3 -> Typeface.create(bold, Typeface.ITALIC)
        else -> regular
    }
    fun style(strong: Boolean): Typeface = style(if (strong) 1 else 0)

    // Face for numbers: bold for the bold styles, medium otherwise.
    fun digits(weight: Int): Typeface = when (weight) {
        1, 3 -> bold
        else -> medium
    }
    fun digits(strong: Boolean): Typeface = digits(if (strong) 1 else 0)
}
