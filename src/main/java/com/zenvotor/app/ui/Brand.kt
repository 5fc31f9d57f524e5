package com.zenvotor.app.ui

/**
 * Brand colours (0xAARRGGBB) and shared dimensions.
 */
object Brand {
    /**
     * Opaque ARGB literals exceed Int range and are Long, so toInt() wraps them to the negative
     * Int a colour needs.
     */
    const val PAGE = 0xFF0A0C14.toInt()
    /**
     * Translucent white at 0x0A, 0x14 and 0x24 alpha: about 4%, 8% and 14%.
     */
    const val FIELD = 0x0AFFFFFF
    const val LINE = 0x14FFFFFF
    const val LINE2 = 0x24FFFFFF

    const val A = 0xFFFF004F.toInt()
    const val B = 0xFF663BAD.toInt()
    const val C = 0xFF84E9FE.toInt()

    const val WARM = 0xFFF97000.toInt()

    const val ON_LIGHT = 0xFF0A0A0F.toInt()

    /**
     * Sizes in dp.
     */
    const val CONTROL_DP = 52
    const val RADIUS_DP = 10
}
