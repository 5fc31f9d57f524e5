/*
 * Defines four period values, month, season, year and all, with no behaviour attached.
 */
package com.zenvotor.app.core

enum class FinancePeriod { MONTH, SEASON, YEAR, ALL }
