/*
 * Holds the display data for one person choice, plus its enabled and selected flags; it has no
 * behaviour of its own.
 */
package com.zenvotor.app.ui

/**
 * The key, avatar URL and tag may each be null, and tagAmber is stored separately from tag.
 */
class UiPersonOption(
    val key: String?, val name: String, val avatarUrl: String?,
    val tag: String?, val tagAmber: Boolean, val enabled: Boolean, val selected: Boolean
)
