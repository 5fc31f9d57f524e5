package com.zenvotor.app.core

/** Which action the break button drives. */
enum class BreakAction { REQUEST, CANCEL, RESUME, NONE }
