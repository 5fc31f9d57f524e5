package com.zenvotor.app.ui

import java.time.Instant
import java.time.ZoneId

/** The CURRENT window of an insights range selector, or null for no date bound ('all' / 'last50').
 * 'month' = since the 1st of the current month in [zone]; 'custom' = the picked [fromMs..toMs]
 * (null unless both are set); any other period = the last 30 days. */
fun advCurrentWindow(period: String, fromMs: Long?, toMs: Long?, nowMs: Long,
                     zone: ZoneId = ZoneId.systemDefault()): Pair<Long, Long>? =
    when (period) {
        "last50", "all" -> null
        "custom" -> if (fromMs != null && toMs != null) fromMs to toMs else null
        "month" -> {
            // Midnight of the 1st in [zone]. For example, 15th 10:00 maps to 1st 00:00. Other
            // periods subtract a fixed 2,592,000,000 ms, ignoring DST.
            val startOfMonth = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                .withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
            startOfMonth to nowMs
        }
        else -> (nowMs - 30L * 86_400_000L) to nowMs
    }
