/*
 * An enum of four tone constants for club nights.
 */
package com.zenvotor.app.core

enum class ClubNightTone { ACCENT, GREEN, TEXT2, TEXT3 }
