/*
 * Lists the four ways a scored dart can end up, each with a lowercase wire string.
 */
package com.zenvotor.app.core

enum class AutoscoreKind(val wire: String) {
    DETECTED("detected"), CORRECTED("corrected"), REMOVED("removed"), ADDED("added");
}
