/*
 * Holds two helpers for place-picking forms and a small label style. lookupCities asks the geo
 * endpoint for cities of one country that match a query. It passes back a filtered list of (id,
 * name) pairs through a callback. isoCountries builds the country list once, on first access, from
 * the runtime's ISO codes, and reuses it afterwards.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import java.util.Locale

// Cities of a country matching the query, as (id, name) pairs; empty when the request fails.
fun lookupCities(
    ctx: Context,
    countryCode: String,
    q: String,
    then: (List<Pair<Int, String>>) -> Unit,
) {
    Api.geoCities(ctx, countryCode, q) { res ->
        val buckets = mutableListOf<Pair<Int, String>>()
        // Any result other than Ok leaves the list empty, so the caller cannot tell a failure from
        // no matches. A missing "cities" array also gives an empty list.
        if (res is Api.Res.Ok) {
            val arr = res.json?.optJSONArray("cities") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("id", -1)
                val n = o.str("name")
                // An entry is kept only with a positive id and a name. A missing id reads as -1
                // and is dropped.
                if (n != null && id > 0) buckets.add(Pair(id, n))
            }
        }
        // The callback gets the list even when it is empty.
        then(buckets)
    }
}

// ── Form section label
internal fun Context.bpFormLabel(text: String): TextView =
    caption(text, 0xFF8A94AD.toInt(), 10.5f).also { tv ->
        uiFitOneLine(tv, 10f); tv.setPadding(2.dp(), 0, 0, 8.dp())
    }

// The bundled ISO country list as (ISO-3166-1 alpha-2 code → English display name), sorted by
// name. XK is added when the runtime omits it; a code without a display name shows as the code.
val isoCountries: List<Pair<String, String>> by lazy {
    val codes = Locale.getISOCountries().toMutableList()
    // XK is added only if the runtime list lacks it, so it never appears twice.
    if ("XK" !in codes) codes.add("XK")
    codes.map { code ->
        val display = Locale("", code).getDisplayCountry(Locale.ENGLISH)
        // Display names that are blank or just echo the code fall back to the code.
        val name = if (display.isNullOrBlank() || display == code) code else display
        code to name
    }.sortedBy { it.second }
}
