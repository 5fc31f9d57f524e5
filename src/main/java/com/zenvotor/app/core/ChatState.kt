package com.zenvotor.app.core

/** Какое состояние показать в чат-панели. */
enum class ChatState { LOADING, ERROR, OFF, QUIET, EMPTY, CHAT }
