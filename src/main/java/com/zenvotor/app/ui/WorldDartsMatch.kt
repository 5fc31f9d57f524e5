package com.zenvotor.app.ui

import org.json.JSONObject

/**
 * A missing key, JSON null or non-numeric value (optDouble gives NaN) all give null.
 */
private fun JSONObject.dblOrNullWd(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k).takeIf { !it.isNaN() } else null
