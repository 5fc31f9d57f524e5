package com.zenvotor.app.ui

/** Types of discrete haptic feedback events. */
enum class Haptic { LIGHT, SELECT, MEDIUM, HEAVY }
