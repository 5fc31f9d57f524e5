/*
 * Holds the private preferences name and the key read under it.
 */
package com.zenvotor.app.ui

private const val PIN_NOTICE_PREFS = "zenvotor.pinNotice"
private const val PIN_NOTICE_HIDDEN_KEY = "hidden"
