package com.zenvotor.app.core

/** Which face the dismissable "Board PIN" notice shows. */
enum class EventPinNoticeState { FULL, SLIM }
