package com.zenvotor.app.ui

/** The data the member card renders from. */
data class ShieldCardData(
    val displayName: String,
    val countryCode: String?,
    val avatarUrl: String?,
    val ovr: Int?,
    val tier: String?,
    val ratingStatus: String?,
    val average3D: Double?,
    val averageFirst9: Double?,
    val checkoutPercent: Double?,
    val tons180: Int
)
