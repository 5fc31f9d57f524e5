/*
 * Holds one check's outcome: its name, pass flag and optional detail.
 */
package com.zenvotor.app.core

data class CheckLine(val name: String, val ok: Boolean, val detail: String)
