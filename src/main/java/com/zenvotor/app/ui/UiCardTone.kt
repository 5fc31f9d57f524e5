/*
 * Three card tones: PLAIN, ACCENT and WAITING.
 */
package com.zenvotor.app.ui

enum class UiCardTone { PLAIN, ACCENT, WAITING }
