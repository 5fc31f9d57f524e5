/*
 * Immutable value holding an id, a display name and a kind string.
 */
package com.zenvotor.app.ui

data class PostingAs(val id: String, val name: String, val kind: String)
