package com.zenvotor.app.core

/** Typed refusals from the board-node model probe. */
enum class NodeRefuse {
    OUTPUT_SHAPE, NO_ROWS, CONF_BELOW_GATE, ZERO_DETECTIONS,
}
