package com.zenvotor.app.core

/** Чем кончилась попытка. */
enum class CheckoutEvent { SCORE, CLOSE, BUST }
