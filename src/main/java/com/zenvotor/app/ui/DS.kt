/*
 * Holds the screens' shared colours as ARGB Int constants, plus a two-colour PICK array, for use
 * across the ui package.
 */
package com.zenvotor.app.ui

/** The design's shared colours. */
internal object DS {
    const val VIOLET = 0xFF9B6BFF.toInt()
    const val VIOLET_HOT = 0xFFA855F7.toInt()
    const val CYAN = 0xFF22D3EE.toInt()
    const val SKY = 0xFF38BDF8.toInt()
    const val MUTED = 0xFF8A94AD.toInt()
    const val GOLD = 0xFFFCCB4F.toInt()
    const val ORANGE = 0xFFFFBF6A.toInt()
    const val PINK = 0xFFF76B94.toInt()
    const val RED = 0xFFFE5C5D.toInt()

    val PICK = intArrayOf(0xFF5B2BD6.toInt(), 0xFF2F62E8.toInt())
}
