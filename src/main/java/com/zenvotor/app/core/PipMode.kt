package com.zenvotor.app.core

/** Picture-in-picture size. */
enum class PipMode { NONE, SMALL, BIG }
