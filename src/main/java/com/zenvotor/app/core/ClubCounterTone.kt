package com.zenvotor.app.core

/** Tönung eines Club-Zählers. */
enum class ClubCounterTone { NORMAL, AMBER, RED }
