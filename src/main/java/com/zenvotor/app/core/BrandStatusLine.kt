package com.zenvotor.app.core

/** A status line — text plus a tone. */
data class BrandStatusLine(val text: String, val tone: String)
