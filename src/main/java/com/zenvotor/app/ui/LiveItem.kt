/*
 * An immutable holder for one live entry's texts, where interrupt may be null.
 */
package com.zenvotor.app.ui

internal class LiveItem(val id: String, val names: String, val sub: String,
    val interrupt: String?, val finish: String, val infoLine: String)
