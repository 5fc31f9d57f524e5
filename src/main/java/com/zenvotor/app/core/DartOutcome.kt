/*
 * Three results a single dart can produce; DartResult carries one of them.
 */
package com.zenvotor.app.core

enum class DartOutcome {
    SCORED,
    BUST,
    LEG_WON,
}
