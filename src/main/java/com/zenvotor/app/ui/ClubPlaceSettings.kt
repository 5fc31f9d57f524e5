/*
 * Edits where a club plays (country, city, home venue name and address) and sends the result as
 * one patch through Api.clubPatch. The original values are read once from the club JSON, and dirty
 * and savable compare the live fields against them. Choosing a country from the sheet unlocks the
 * city field. Typing in the city field starts a delayed lookup that fills the suggestion box, and
 * choosing a match or the add row sets cityPicked. Two flags keep this flow consistent:
 * settingCity stops text set by code from counting as typing, and citySeq makes late lookup
 * results be dropped.
 */
package com.zenvotor.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubCityOffersAdd
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Where the club plays: country, city, home venue + address. The directory is
 * sorted by country, then city, so the city field autocompletes through
 * `lookupCities` (debounced) and offers an add row after the matches.
 */
@SuppressLint("SetTextI18n")
class ClubPlaceSettings(
    ctx: Context,
    nav: Nav?,
    private val clubId: String,
    club: JSONObject,
    private val onChanged: () -> Unit,
) : ClubFormScreen(ctx, nav, "Place") {

    override val subtitle: String = "The directory is sorted by country, then city."

    private val origCountry = club.str("countryCode")?.uppercase()
    /**
     * A missing, null or non-positive cityId all become null, the same as a city known only by
     * name.
     */
    private val origCityId = if (club.isNull("cityId") || club.optInt("cityId") <= 0) null else club.optInt("cityId")
    private val origCity = club.str("city")
    private val origVenue = club.str("homeVenueName").orEmpty()
    private val origAddress = club.str("homeVenueAddress").orEmpty()

    private var countryCode: String? = origCountry
    /**
     * The pair is (city id, city name), where the id is null for a city added by name; the whole
     * pair is null while the city text has not been confirmed. A stored city name counts as picked
     * even when it has no id.
     */
    private var cityPicked: Pair<Int?, String>? = origCity?.let { origCityId to it }

    private val city = UiField(ctx, "Start typing a city", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
    private val venue = UiField(ctx, "e.g. The Oche Bar", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
    private val address = UiField(ctx, "Street and number", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)

    private val countryHolder = FrameLayout(ctx)
    private val suggestBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ctx.dsGlass(radius = 14)
        visibility = View.GONE
    }

    /**
     * Each keystroke and each pick increments this; a lookup result is applied only if the token
     * it captured still equals the current value.
     */
    private var citySeq = 0
    private var suggestions: List<Pair<Int, String>> = emptyList()
    /**
     * True while code writes into the city field, so the onText handler neither clears cityPicked
     * nor starts a lookup.
     */
    private var settingCity = false
    private val main = Handler(Looper.getMainLooper())

    override fun build(body: LinearLayout) {
        body.addView(ctx.uiCaption("Country", required = true, top = 20))
        body.addView(countryHolder, LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.uiCaption("City", required = true))
        body.addView(city, LinearLayout.LayoutParams(-1, -2))
        body.addView(suggestBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        body.addView(ctx.uiCaption("Home venue"))
        body.addView(venue, LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.uiCaption("Address"))
        body.addView(address, LinearLayout.LayoutParams(-1, -2))

        settingCity = true
        city.input.setText(origCity ?: "")
        settingCity = false
        venue.input.setText(origVenue)
        address.input.setText(origAddress)

        city.onText = { t ->
            if (!settingCity) {
                // Any hand edit drops the earlier pick, so savable stays false until a suggestion
                // or the add row is chosen again.
                cityPicked = null
                ask(t)
                refresh()
            }
        }
        // The 150 ms delay and the focus re-check let a tap on a suggestion row be handled before
        // the box is removed.
        city.onFocus = { has ->
            if (!has) main.postDelayed({ if (!city.input.hasFocus()) hideSuggestions() }, 150)
        }
        venue.onText = { refresh() }
        address.onText = { refresh() }

        paintCountry()
        paintCity()
    }

    private fun paintCountry() {
        countryHolder.removeAllViews()
        val r = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 52)
            setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            background = rectRipple(ctx, dpf(ctx, 14), fieldGlass(ctx, T.alpha(0xFFFFFFFF.toInt(), 0.08)))
            isClickable = true
            setOnClickListener { if (!busy) countrySheet() }
        }
        countryCode?.let {
            flagBadge(ctx, it, 16)?.let { badge -> r.addView(badge, LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 16))) }
        }
        val name = countryNameOf(countryCode)
        // The placeholder is drawn in a dimmer, semi-transparent colour so it reads as empty.
        r.addView(oneLine(ctx.label(name ?: "Pick a country", 16f, if (countryCode == null) 0x52FFFFFF else 0xFFF2F5F9.toInt())),
            LinearLayout.LayoutParams(0, -2, 1f))
        r.addView(icon(ctx, R.drawable.ic_chevron_down, 0x99FFFFFF.toInt(), 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
        countryHolder.addView(r, FrameLayout.LayoutParams(-1, -2))
    }

    private fun countrySheet() {
        // isoCountries holds (code, name) pairs; they are sorted by name, and the current code is
        // marked selected.
        val opts = isoCountries.sortedBy { it.second }.map { (code, name) ->
            UiSheetOption(code, name, null, code, countryCode == code)
        }
        ctx.uiChoiceSheet("Country", "Search countries", opts, null) { o ->
            val code = o.key ?: return@uiChoiceSheet
            // Choosing the same country again keeps the city that was already entered.
            if (code == countryCode) return@uiChoiceSheet
            countryCode = code
            // A new country clears both the pick and the text, since the old city belongs to the
            // old country.
            cityPicked = null
            settingCity = true; city.input.setText(""); settingCity = false
            citySeq++
            hideSuggestions()
            paintCountry(); paintCity(); refresh()
        }
    }

    private fun paintCity() {
        city.input.hint = if (countryCode == null) "Pick a country first" else "Start typing a city"
        // The city field stays locked without a country because ask needs a country code to
        // search.
        city.locked = countryCode == null || busy
    }

    /** Debounced lookup for the typed text; a newer keystroke or a pick
     *  makes an older lookup's result be ignored through [citySeq]. */
    private fun ask(typed: String) {
        val code = countryCode ?: return
        val q = typed.trim()
        // The token is bumped before the length check, so shortening the text to one character
        // also cancels older lookups. For example, a pending lookup for "Lo" is ignored after the
        // text is cut to "L".
        val token = ++citySeq
        if (q.length < 2) { hideSuggestions(); return }
        main.postDelayed({
            // The token is checked once when the 220 ms timer fires, skipping the network call,
            // and again when the results arrive.
            if (token != citySeq) return@postDelayed
            lookupCities(ctx, code, q) {
                if (token == citySeq) {
                    suggestions = it.take(6)
                    show(q)
                }
            }
        }, 220)
    }

    private fun show(typed: String) {
        suggestBox.removeAllViews()
        // If the field lost focus while the lookup was running, the results are not shown.
        if (!city.input.hasFocus()) { suggestBox.visibility = View.GONE; return }
        var rows = 0
        suggestions.forEach { (id, name) ->
            if (rows > 0) suggestBox.addView(rowDivider(ctx))
            val r = row()
            // Bolds the first case-insensitive match: typing "ham" in "Birmingham" finds index 7,
            // so characters 7 to 10 are bold.
            val hit = name.indexOf(typed.trim(), ignoreCase = true)
            val spanned: CharSequence = if (hit < 0) name else SpannableString(name).apply {
                setSpan(StyleSpan(Typeface.BOLD), hit, hit + typed.trim().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            r.addView(ctx.label("", 15f, 0xFFF2F5F9.toInt()).apply { text = spanned },
                LinearLayout.LayoutParams(0, -2, 1f))
            r.setOnClickListener { pick(id, name) }
            suggestBox.addView(r)
            rows++
        }
        // Row to add the typed text as a new city, when clubCityOffersAdd allows it.
        if (clubCityOffersAdd(typed, suggestions.map { it.second })) {
            // A divider is added only when suggestion rows sit above the add row.
            if (suggestions.isNotEmpty()) suggestBox.addView(rowDivider(ctx))
            val r = row()
            r.addView(icon(ctx, R.drawable.ic_plus, 0xFF22D3EE.toInt(), 20))
            r.addView(oneLine(ctx.label("Add “${typed.trim()}”", 15f, 0xFF22D3EE.toInt())),
                LinearLayout.LayoutParams(0, -2, 1f))
            // A null id marks a new city, which save sends by name instead of by id.
            r.setOnClickListener { pick(null, typed.trim()) }
            suggestBox.addView(r)
        }
        suggestBox.visibility = if (suggestBox.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun row(): LinearLayout = row(ctx, 0, dp(ctx, 10)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 48)
        setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        background = rectRipple(ctx, dpf(ctx, 12), null)
        isClickable = true
    }

    private fun pick(id: Int?, name: String) {
        cityPicked = id to name
        // The cursor moves to the end of the chosen name, and the guard keeps this setText from
        // clearing the pick it just made.
        settingCity = true; city.input.setText(name); city.input.setSelection(city.input.text?.length ?: 0); settingCity = false
        // Invalidates any lookup still pending, so a late result cannot reopen the box after a
        // pick.
        citySeq++
        hideSuggestions()
        refresh()
    }

    private fun hideSuggestions() { suggestBox.removeAllViews(); suggestBox.visibility = View.GONE }

    /**
     * The city is compared by name only. Keeping "Leeds" as picked is unchanged, but typing "Lee"
     * without picking counts as a change even though cityPicked is null.
     */
    override fun dirty(): Boolean =
        countryCode != origCountry
            || cityPicked?.second != origCity
            // typed text that was never picked counts as a change
            || (cityPicked == null && city.text.isNotBlank())
            || venue.text.trim() != origVenue.trim()
            || address.text.trim() != origAddress.trim()

    /**
     * Saving needs a country, a confirmed city and at least one change.
     */
    override fun savable(): Boolean = countryCode != null && cityPicked != null && dirty()

    override fun lock(on: Boolean) {
        venue.locked = on
        address.locked = on
        // The city lock is recomputed by paintCity, which also keeps it locked while no country is
        // chosen.
        paintCity()
        countryHolder.alpha = if (on) 0.5f else 1f
    }

    override fun save(done: (Api.Res) -> Unit) {
        // With no picked city, save returns without sending a request.
        val cp = cityPicked ?: return
        // A listed city sends cityId with city set to null, and an added city sends its name with
        // cityId set to null. A blank venue or address is sent as null rather than as an empty
        // string.
        val body = JSONObject()
            .put("countryCode", countryCode)
            .put("cityId", cp.first?.let { it } ?: JSONObject.NULL)
            .put("city", if (cp.first == null) cp.second else JSONObject.NULL)
            .put("homeVenueName", venue.text.trim().ifEmpty { JSONObject.NULL })
            .put("homeVenueAddress", address.text.trim().ifEmpty { JSONObject.NULL })
        // onChanged runs only on an Ok result, while done always receives the result.
        Api.clubPatch(ctx, clubId, body) { r ->
            if (r is Api.Res.Ok) onChanged()
            done(r)
        }
    }
}
