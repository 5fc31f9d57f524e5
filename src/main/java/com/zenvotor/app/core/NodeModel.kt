package com.zenvotor.app.core

/**
 * The board-node model entry: where to fetch it, its checksum, the input
 * size it expects, the box-confidence gate and the padding value.
 */
data class NodeModel(
    val version: String,
    val modelUrl: String,
    val sha256: String,
    val inputSize: Int,
    /** Class-best box confidence a detection must reach to count as a board. */
    val boxConfThresh: Float,
    val padValue: Int,
)
