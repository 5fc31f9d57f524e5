package com.zenvotor.app.core

/** An unanswered invite from one player to another. */
data class PendingInvite(val inviteId: String, val fromUserId: String, val toUserId: String)
