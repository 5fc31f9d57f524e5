/*
 * Links a participant to a numbered side and marks whether it is a dummy.
 */
package com.zenvotor.app.net

data class SsPlayer(val participantId: String, val side: Int, val isDummy: Boolean)
