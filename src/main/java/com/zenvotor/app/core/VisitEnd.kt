package com.zenvotor.app.core

/** How a visit stands after a dart: keep throwing, full, bust or checkout. */
enum class VisitEnd { OPEN, FULL, BUST, CHECKOUT }
