package com.zenvotor.app.core

/** Pairs a tip with its optional node. */
data class Manifest(
    val tip: TipModel,
    val node: NodeModel?,
)
