package com.zenvotor.app.core

/** Outcome of probing the board-node model on one frame. */
data class NodeProbe(
    /** null = OK (board found at/over the conf gate). */
    val refuse: NodeRefuse?,
    val bestConf: Float,
    val rows: Int,
    /** On OUTPUT_SHAPE: answered value count per row (48 = the export
     *  this build parses). */
    val width: Int,
    val gate: Float,
) {
    fun say(): String = when (refuse) {
        null -> coreFormat("board found, best box conf %.3f (gate %.2f)", bestConf, gate)
        NodeRefuse.OUTPUT_SHAPE -> "the board model answers rows of " +
            "$width numbers, not the 48 this build parses — wrong " +
            "model in the manifest"
        NodeRefuse.NO_ROWS -> "the board model returned no rows at all"
        NodeRefuse.ZERO_DETECTIONS ->
            "the board model found nothing in this frame (this export " +
                "throws instead of answering empty)"
        NodeRefuse.CONF_BELOW_GATE -> coreFormat(
            "best box conf %.3f is below the " +
                "%.2f gate — the model sees something, not a board",
            bestConf, gate,
        )
    }
}
