package com.zenvotor.app.core

/** State of the invite flow: nothing pending, an invite sent, or an invite received. */
enum class InviteState { NONE, SENT, RECEIVED }
