package com.zenvotor.app.core

/** One catalogue level as shown in the picker: number, display name, and a blurb. */
data class BotLevel(val level: Int, val name: String, val blurb: String)
