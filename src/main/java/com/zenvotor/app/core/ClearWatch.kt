package com.zenvotor.app.core

/** Räum-Zustand: ob das Modell nichts sah, und der Ruhe-Zähler. */
data class ClearWatch(
    val modelSawNothing: Boolean,
    val quiet: Int,
)
