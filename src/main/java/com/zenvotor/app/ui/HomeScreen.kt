package com.zenvotor.app.ui

const private val HERO_RADIUS = 18

private const val HOME_STALE_MS = 30_000L
private const val HOME_PULL_REQUESTS = 7
private const val MY_EVENT_POLL_MS = 60_000L
/**
 * Waits between retries in order: 5 s, then 15 s, then 30 s.
 */
private val HOME_RETRY_MS = longArrayOf(5_000L, 15_000L, 30_000L)

private const val TREND_UP = 0xFF34D07A.toInt()
private const val TREND_DOWN = 0xFFF87171.toInt()
