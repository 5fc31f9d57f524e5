package com.zenvotor.app.core

/** Vorschau: Pfeile, Rest, Ende und letztes Checkout-Ereignis. */
data class CheckoutPreview(
    val cells: List<DartCell>,
    val remaining: Int,
    val ended: Boolean,
    val last: CheckoutEvent?,
)
