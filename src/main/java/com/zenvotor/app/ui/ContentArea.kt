package com.zenvotor.app.ui

/**

 * Width in pixels that screens keep clear for the side rail.

 */

object ContentArea {

    /**
     * Volatile, so a value written on one thread is seen by readers on others. 0 keeps nothing
     * clear.
     */
    @Volatile var railPx = 0

}
