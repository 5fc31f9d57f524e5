/*
 * Holds two helpers for place-picking forms and a small label style. lookupCities asks the geo
 * endpoint for cities of one country that match a query. It passes back a filtered list of (id,
 * name) pairs through a callback. isoCountries builds the country list once, on first access, from
 * the runtime's ISO codes, and reuses it afterwards.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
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

/**
 * The where and the links of a brand form: the country it runs in, its cities (looked up in
 * that country), and its web pages. Each form draws [whereCard] and [linksCard], seeds them
 * from the brand's profile, and reads them back as a profile patch ([placePatch]) and the
 * social links ([socialLinks]). Every change tells the form ([changed] or [onChange]).
 */
class BrandPlaceLinks(
    private val ctx: Context,
    changed: (() -> Unit)? = null,
    onChange: (() -> Unit)? = null,
) {
    private val notify: () -> Unit = changed ?: onChange ?: {}
    private var countryCode: String? = null
    private val cities = mutableListOf<Pair<Int, String>>()
    private val links = mutableListOf<Pair<String, String>>()
    private var suggestions: List<Pair<Int, String>> = emptyList()
    private var seeded = false
    private var touched = false
    private var wired = false
    private var citySeq = 0
    private val main = Handler(Looper.getMainLooper())
    private val city = UiField(ctx, "Add a city", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
    private val link = UiField(ctx, "https://", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, null)

    /** Hooks the fields up once; the forms call it before every draw. */
    fun wire() {
        if (wired) return
        wired = true
        city.onText = { typed -> ask(typed) }
    }

    /** Takes the brand's saved country, cities and links, once. */
    fun seed(p: JSONObject?) {
        if (seeded || p == null) return
        seeded = true
        countryCode = p.str("countryCode")
        p.optJSONArray("cities")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { c ->
                val id = c.optInt("id", -1)
                val n = c.str("name")
                if (id > 0 && n != null) cities += id to n
            }
        }
        p.optJSONArray("socialLinks")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                val url = o.str("url") ?: return@let
                links += (o.str("platform") ?: platformOf(url)) to url
            }
        }
    }

    fun placeTouched(): Boolean = touched

    /** Puts the country and the city ids into [body] and returns it. */
    fun placePatch(body: JSONObject): JSONObject =
        body.put("countryCode", countryCode ?: JSONObject.NULL)
            .put("cityIds", JSONArray().apply { cities.forEach { put(it.first) } })

    fun socialLinks(): JSONArray =
        JSONArray().apply { links.forEach { (platform, url) -> put(JSONObject().put("platform", platform).put("url", url)) } }

    fun whereCard(): View = ctx.card().apply {
        setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14))
        addView(ctx.bpFormLabel("COUNTRY"))
        addView(pickRow(countryCode?.let { c -> isoCountries.firstOrNull { it.first == c }?.second ?: c } ?: "Pick a country") { countrySheet() })
        addView(ctx.bpFormLabel("CITIES").apply { setPadding(ctx.dp(2), ctx.dp(14), 0, ctx.dp(8)) })
        cities.forEach { (id, name) ->
            addView(removableRow(name) { cities.removeAll { it.first == id }; touched = true; notify() })
        }
        if (countryCode != null) {
            addView(city.free(), LinearLayout.LayoutParams(-1, -2))
            suggestions.forEach { (id, name) ->
                addView(pickRow(name) {
                    if (cities.none { it.first == id }) cities += id to name
                    suggestions = emptyList(); touched = true
                    city.input.setText("")
                    notify()
                })
            }
        } else addView(ctx.label("Pick a country first.", 13.5f, 0x52FFFFFF))
    }

    fun linksCard(): View = ctx.card().apply {
        setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14))
        addView(ctx.bpFormLabel("LINKS"))
        links.forEachIndexed { i, (platform, url) ->
            addView(removableRow("$platform · $url") { links.removeAt(i); notify() })
        }
        addView(link.free(), LinearLayout.LayoutParams(-1, -2))
        addView(ctx.uiTertiary("Add link") {
            val url = link.text.trim()
            if (!url.startsWith("http://") && !url.startsWith("https://")) { link.setError("Start the address with https://"); return@uiTertiary }
            link.setError(null)
            links += platformOf(url) to url
            link.input.setText("")
            notify()
        })
    }

    private fun countrySheet() {
        val opts = isoCountries.map { (code, name) -> UiSheetOption(code, name, null, code, code == countryCode) }
        ctx.uiChoiceSheet("Country", "Search countries", opts, null) { o ->
            val code = o.key ?: return@uiChoiceSheet
            if (code == countryCode) return@uiChoiceSheet
            countryCode = code
            citySeq++
            // The cities belong to the old country.
            cities.clear(); suggestions = emptyList(); touched = true
            notify()
        }
    }

    /** Looks the typed city up in the country, 220 ms after the last keystroke. */
    private fun ask(typed: String) {
        val code = countryCode ?: return
        val q = typed.trim()
        val token = ++citySeq
        if (q.length < 2) {
            if (suggestions.isNotEmpty()) { suggestions = emptyList(); notify() }
            return
        }
        main.postDelayed({
            if (token != citySeq) return@postDelayed
            lookupCities(ctx, code, q) { found ->
                if (token == citySeq) { suggestions = found.filter { f -> cities.none { it.first == f.first } }.take(6); notify() }
            }
        }, 220)
    }

    private fun pickRow(text: String, onTap: () -> Unit): View = ctx.row(0, ctx.dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(44)
        background = ctx.rectRipple(ctx.dpf(10), null)
        isClickable = true
        addView(ctx.label(text, 15f, 0xFFF2F5F9.toInt()).apply { maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ctx.icon(R.drawable.ic_chevron_down, 0x99FFFFFF.toInt(), 18), LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)))
        setOnClickListener { onTap() }
    }

    private fun removableRow(text: String, onRemove: () -> Unit): View = ctx.row(0, ctx.dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(40)
        addView(ctx.label(text, 14f, 0xFFF2F5F9.toInt()).apply { maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ctx.iconTap(R.drawable.ic_close, 0x99FFFFFF.toInt(), 36, 16) { onRemove() })
    }

    /** The site's name from a link: "instagram" for https://www.instagram.com/x. */
    private fun platformOf(url: String): String =
        url.substringAfter("://").substringBefore('/').removePrefix("www.").substringBefore('.').ifEmpty { "web" }
}
