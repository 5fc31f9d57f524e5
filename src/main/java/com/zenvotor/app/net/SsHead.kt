/*
 * Identifies a leg and optionally a visit, its player and dart count.
 */
package com.zenvotor.app.net

data class SsHead(val legId: String, val visitId: String?, val visitIndex: Int, val playerId: String?, val dartCount: Int)
