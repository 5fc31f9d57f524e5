package com.zenvotor.app.core

/** What a screen does with one live-socket message. */
enum class LiveAction { NONE, RELOAD_EVENT, RELOAD_MATCH_LIST, APPLY_STANDINGS, RELOAD_MATCH, REPLACE_ROW }
