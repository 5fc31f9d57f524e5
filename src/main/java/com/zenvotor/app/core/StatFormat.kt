package com.zenvotor.app.core

/** How a stat value is formatted. */
enum class StatFormat { INT, FLOAT2, PERCENT, SIGNED }
