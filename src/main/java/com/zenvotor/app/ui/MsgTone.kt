package com.zenvotor.app.ui

/** Tone of a message. */
enum class MsgTone { ALERT, NOTE, RESULT, WIN }
