/*
 * Pairs a remote state with optional display text and a take-over flag.
 */
package com.zenvotor.app.core

data class MatchRemoteLine(val kind: MatchRemoteKind, val text: String?, val takeOver: Boolean)
