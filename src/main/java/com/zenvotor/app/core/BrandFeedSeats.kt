package com.zenvotor.app.core

/** A seats indicator: label, ratio, tone. */
data class BrandFeedSeats(val label: String, val ratio: Double, val tone: String)
