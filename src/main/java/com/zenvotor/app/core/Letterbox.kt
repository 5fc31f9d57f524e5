package com.zenvotor.app.core

/**
 * How a frame sits in the model's square input: the scale applied, the padding on the left
 * ([padx]) and top ([pady]), the scaled content size [nw]×[nh] and the square's side [size].
 */
data class Letterbox(
    val scale: Double,
    val padx: Int,
    val pady: Int,
    val nw: Int,
    val nh: Int,
    val size: Int,
)
