/*
 * Records a session's last edit label, plus an optional kind and time.
 */
package com.zenvotor.app.core

data class MatchLastEdit(val sessionId: String, val label: String, val kind: String?, val at: String?)
