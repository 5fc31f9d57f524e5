package com.zenvotor.app.core

/** A league filter chip: id [BRAND_FEED_NO_LEAGUE] represents unassigned. */
data class BrandFeedChip(val id: String, val name: String, val count: Int)
