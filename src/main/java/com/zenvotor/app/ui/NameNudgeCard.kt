package com.zenvotor.app.ui

private const val CHIP_SLOTS = 3
/**
 * Renaming either string strands anything already saved under the old name.
 */
private const val NAME_NUDGE_PREFS = "zenvotor.nameNudge"
private const val NAME_NUDGE_HOME_KEY = "home.v1"
