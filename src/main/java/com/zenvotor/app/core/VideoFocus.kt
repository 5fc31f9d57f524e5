package com.zenvotor.app.core

/** Which board the video panel shows: mine or the opponent's. */
enum class VideoFocus { MINE, OPPONENT }
