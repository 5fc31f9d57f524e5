/*
 * Builds the form for starting a club and sends it through Api.clubCreate. view() lays out a live
 * preview card and three form groups, calls wire() to attach the listeners, and then calls each
 * paint method once to draw the starting state. After that, every change redraws only the parts it
 * affects by calling those paint methods again. The country comes from a picker sheet or from a
 * one-time profile seed. The city comes from delayed lookups that citySeq keeps in order, and a
 * city counts only once it has been confirmed into cityPicked. busy locks the form while the
 * request runs, and on success the screen replaces itself with the new club's page.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.CLUB_COLOR_PRESETS
import com.zenvotor.app.core.CLUB_VISIBILITIES
import com.zenvotor.app.core.ClubColorPreset
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubCityOffersAdd
import com.zenvotor.app.core.clubCreateReady
import com.zenvotor.app.core.clubNameTone
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubPreviewInitials
import com.zenvotor.app.core.clubVisibilityHint
import com.zenvotor.app.core.clubVisibilityLabel
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import org.json.JSONObject

/** Start a club: name, colours and place. On success the screen is replaced by the new club's page.
 *  The city is picked from directory suggestions or added as free text. */
class CreateClubScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {
    override val parentTitle = "clubs"

    /**
     * Edits update the preview and the Create button through wire(). The error is set when the
     * field loses focus while blank, and again by submit().
     */
    private val name = UiField(ctx, "e.g. Thursday Arrows",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 60, tone = ::clubNameTone)
    // City autocomplete. A picked suggestion is sent with its id as `cityId`; an added city has no id
    // and is sent as free text (`city`). Typing clears the confirmed city.
    private val city = UiField(ctx, "Start typing a city",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
    // Country is a real choice (the directory groups and sorts by it).
    private var countryCode: String? = null
    private val venue = UiField(ctx, "e.g. The Oche Bar",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
    private val address = UiField(ctx, "Street and number",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
    private val about = UiField(ctx, "What is this club? Who is it for?",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        500, 3..6)
    /**
     * Starts at the first preset and changes only through the colour circles. Its primary and
     * secondary colours feed both the preview and clubCreate.
     */
    private var preset: ClubColorPreset = CLUB_COLOR_PRESETS[0]
    /**
     * An index into CLUB_VISIBILITIES, not the value itself. submit() sends
     * CLUB_VISIBILITIES[visibility].
     */
    private var visibility = 0

    private val previewHolder = FrameLayout(ctx)
    private val colorsHolder = FrameLayout(ctx)
    private val countryHolder = FrameLayout(ctx)
    /**
     * Stays hidden until showSuggestions has at least one row to show.
     */
    private val suggestBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ctx.dsGlass(14)
        visibility = View.GONE
    }
    private val segmentHolder = FrameLayout(ctx)
    /**
     * Holds the explanation for the chosen visibility; paintSegment rewrites it.
     */
    private val hint = ctx.label("", 13.5f, -7695187).apply { setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0) }
    private val button = UiPrimaryButton(ctx, "Create club") { submit() }

    /**
     * Runs the city lookup delay and the delayed hide when the city field loses focus.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while the create request is in flight. It is set again after success so back presses
     * and taps stay blocked while the screen is swapped.
     */
    private var busy = false
    /**
     * Set on the first edit, so leaving an untouched empty name shows no error.
     */
    private var nameTouched = false
    // The confirmed city as (id, name); a null id means a free-text city. Null until a city is confirmed.
    private var cityPicked: Pair<Int?, String>? = null
    /**
     * suggestions and suggestionIds are filled together from the same lookup result. The same
     * index refers to the same city, and each list holds at most six entries.
     */
    private var suggestions: List<String> = emptyList()
    private var suggestionIds: List<Int?> = emptyList()
    /**
     * A query counter. askCities captures each new value, and pickCountry and confirmCity bump it
     * so any pending lookup finds a mismatch and drops its result.
     */
    private var citySeq = 0
    /**
     * True while the code itself writes the city text. While it is set, city.onText does not treat
     * the change as typing, which would clear cityPicked and start a lookup.
     */
    private var settingCity = false
    /** The user picked a country by hand: a slow profile seed must never replace it. */
    private var countryChosen = false

    /**
     * Returning true consumes the back press. While busy, back is always swallowed.
     */
    override fun interceptBack(proceed: () -> Unit): Boolean {
        if (busy) return true
        // Only text fields count as unsaved work. A changed colour, country or visibility on its
        // own leaves the screen without asking.
        val dirty = listOf(name.text, about.text, venue.text, address.text, city.text).any { it.isNotBlank() }
        if (!dirty) return false
        // proceed runs only when Discard is tapped; Keep editing leaves the screen open.
        ctx.uiConfirmSheet("Discard this club?", "What you've filled in will be lost.",
            confirm = "Discard", cancel = "Keep editing") { proceed() }
        return true
    }

    override fun view(): View {
        val page = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        page.addView(dsPageTitle(ctx, "Start a club", "Players find your club in the directory by its place."))

        // Live preview of the club card.
        page.addView(previewHolder, gap(16))
        page.addView(ctx.label("Add a logo and cover later in club settings.", 12f, -7695187)
            .apply { setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0) })

        page.addView(dsGroupLabel(ctx, "The club", top = 24))
        val clubGroup = formCard()
        clubGroup.addView(ctx.uiCaption("Name", required = true, top = 2))
        name.input.imeOptions = EditorInfo.IME_ACTION_NEXT
        clubGroup.addView(name, LinearLayout.LayoutParams(-1, -2))
        clubGroup.addView(ctx.uiCaption("Colours", top = 14))
        clubGroup.addView(colorsHolder, LinearLayout.LayoutParams(-1, -2))
        page.addView(clubGroup, LinearLayout.LayoutParams(-1, -2))

        page.addView(dsGroupLabel(ctx, "Where the club plays", top = 24))
        val placeGroup = formCard()
        placeGroup.addView(ctx.label("The directory is sorted by country, then city.", 13.5f, -7695187)
            .apply { setPadding(dp(ctx, 2), 0, 0, 0) })
        placeGroup.addView(ctx.uiCaption("Country", required = true, top = 14))
        placeGroup.addView(countryHolder, LinearLayout.LayoutParams(-1, -2))
        placeGroup.addView(ctx.uiCaption("City", required = true, top = 14))
        placeGroup.addView(city, LinearLayout.LayoutParams(-1, -2))
        placeGroup.addView(suggestBox, gap(6))
        placeGroup.addView(ctx.uiCaption("Home venue", top = 14))
        placeGroup.addView(venue, LinearLayout.LayoutParams(-1, -2))
        placeGroup.addView(ctx.uiCaption("Address", top = 14))
        placeGroup.addView(address, LinearLayout.LayoutParams(-1, -2))
        page.addView(placeGroup, LinearLayout.LayoutParams(-1, -2))

        page.addView(dsGroupLabel(ctx, "About the club", top = 24))
        val vis = formCard()
        vis.addView(about, LinearLayout.LayoutParams(-1, -2))
        vis.addView(ctx.uiCaption("Visibility", top = 14))
        vis.addView(segmentHolder, LinearLayout.LayoutParams(-1, -2))
        vis.addView(hint, LinearLayout.LayoutParams(-1, -2))
        page.addView(vis, LinearLayout.LayoutParams(-1, -2))

        // Clearance for the pinned Create button, else About's last lines sit under it.
        page.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))

        // Listeners are attached before the first paint, and seedCountry runs last because its
        // reply arrives later and repaints over the initial state.
        wire()
        paintPreview(); paintColors(); paintCountry(); paintSegment(); paintCity(); paintButton()
        // Best-effort country seed from the profile; never overrides a chosen country.
        seedCountry()

        val screen = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 lets the scroll area take all the space above the pinned
        // button bar.
        screen.addView(screenScroll(ctx, page), LinearLayout.LayoutParams(-1, 0, 1f))
        screen.addView(uiPinnedBar(ctx).apply { addView(button, LinearLayout.LayoutParams(-1, -2)) },
            LinearLayout.LayoutParams(-1, -2))
        return screen
    }

    /**
     * Full width, wrap-content height, with a top margin given in dp.
     */
    private fun gap(topDp: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, topDp) }
    private fun formCard(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ctx.dsGlass(18)
        setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
    }

    private fun wire() {
        // Any edit marks the name as touched. Non-blank text clears the error, and the preview and
        // button follow the text as it changes.
        name.onText = { t ->
            nameTouched = true
            if (t.isNotBlank()) name.error = null
            paintPreview(); paintButton()
        }
        // The error appears only on losing focus, and only after an edit that left the name blank.
        name.onFocus = { on ->
            if (!on && nameTouched && name.text.isBlank()) name.error = "Give the club a name."
        }
        // Typing throws away the confirmed city, so the button stays not ready until a suggestion
        // or Add row is tapped again.
        city.onText = { t ->
            if (!settingCity) {
                cityPicked = null   // typing clears a confirmed city
                askCities(t)
                paintPreview(); paintButton()
            }
        }
        // The hide runs 150 ms later, and only if the input still lacks focus then, so a brief
        // loss of focus keeps the list open.
        city.onFocus = { on ->
            if (!on) main.postDelayed({
                if (!city.input.hasFocus()) hideSuggestions()
            }, 150)
        }
    }

    // --- Preview -----------------------------------------------------------------------------------

    private fun paintPreview() {
        // The preview is rebuilt from nothing on every call rather than updated in place.
        previewHolder.removeAllViews()
        val club = name.text.trim()

        val card = FrameLayout(ctx).apply {
            background = ctx.dsGlass(18)
            // The outline together with clipToOutline cuts the backdrop to 18 dp rounded corners.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dpf(ctx, 18))
                }
            }
            clipToOutline = true
        }
        card.addView(clubCardBackdrop(ctx, null, preset.primary, preset.secondary), FrameLayout.LayoutParams(-1, -1))

        val content = row(ctx, 0, dp(ctx, 12)); content.gravity = Gravity.TOP
        content.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
        content.addView(clubMark(ctx, club, preset.primary, preset.secondary, null, 56, 14, clubPreviewInitials(club)))

        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // An empty name shows the placeholder "Your club" in a separate colour; a real name wraps
        // to at most two lines.
        if (club.isEmpty()) col.addView(ctx.label("Your club", 19f, 1392508927, true))
        else col.addView(ctx.label(club, 19f, -854535, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        // Only the confirmed city appears, never half-typed text. When clubPlaceLine gives null,
        // the place row is left out.
        val place = clubPlaceLine(cityPicked?.second, countryNameOf(countryCode))
        if (place != null) col.addView(oneLine(ctx.label(place, 13.5f, -1711276033)).apply { setPadding(0, dp(ctx, 2), 0, 0) })
        // The creator's role chip is always shown as captain.
        col.addView(clubRoleChip(ctx, ClubRole.CAPTAIN),
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
        content.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(content, FrameLayout.LayoutParams(-1, -2))
        previewHolder.addView(card, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * Rebuilds the circles with the current preset marked. A tap is ignored while busy; otherwise
     * it repaints both the circles and the preview.
     */
    private fun paintColors() {
        colorsHolder.removeAllViews()
        colorsHolder.addView(clubColorCircles(ctx, preset.id) { p ->
            if (!busy) { preset = p; paintColors(); paintPreview() }
        })
    }

    // --- Country: a real, searchable choice -------------------------------------------------------

    private fun paintCountry() {
        countryHolder.removeAllViews()
        // A tappable row that opens the country sheet unless busy.
        val trigger = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 52)
            setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            background = rectRipple(ctx, dpf(ctx, 14), fieldGlass(ctx, T.alpha(-1, 0.08)))
            isClickable = true
            setOnClickListener { if (!busy) countrySheet() }
        }
        // A flag is shown only when a code is set and flagBadge returns a view.
        countryCode?.let { flagBadge(ctx, it, dpPx = 16)?.let { f ->
            trigger.addView(f, LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 16))) } }
        val place = countryNameOf(countryCode) ?: "Pick a country"
        val ink = if (countryCode == null) 1392508927 else -854535
        trigger.addView(oneLine(ctx.label(place, 16f, ink)), LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        trigger.addView(icon(ctx, R.drawable.ic_chevron_down, -1711276033, 18),
            LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
        trigger.contentDescription = "Country: ${countryNameOf(countryCode) ?: "not chosen"}"
        countryHolder.addView(trigger, FrameLayout.LayoutParams(-1, -2))
        // Dimmed while busy; the click listener also checks busy.
        if (busy) trigger.alpha = 0.5f
    }

    /**
     * Options are sorted by country name, keyed by code, and mark the current code. An option
     * without a key is ignored.
     */
    private fun countrySheet() {
        ctx.uiChoiceSheet("Country", "Search countries",
            isoCountries.sortedBy { it.second }.map {
                UiSheetOption(it.first, it.second, null, it.first, it.first == countryCode)
            }, null) { o -> o.key?.let { pickCountry(it) } }
    }

    /**
     * countryChosen is set even when the same country is picked again, so a late profile seed can
     * never override it. Re-picking the same code returns before the city is cleared.
     */
    private fun pickCountry(code: String) {
        countryChosen = true
        if (code == countryCode) return
        countryCode = code
        // A city from another country is no longer this club; start typing again.
        cityPicked = null
        // The city is cleared under settingCity so no lookup starts, and citySeq++ drops any
        // results still pending for the old country.
        settingCity = true; city.input.setText(""); settingCity = false
        citySeq++
        hideSuggestions()
        paintCountry(); paintCity(); paintPreview(); paintButton()
    }

    private fun seedCountry() {
        // Runs asynchronously. It takes countryCode from the profile, trims it, uppercases it and
        // keeps it only if it is two characters long, so " de " becomes "DE". It does nothing if
        // the user has already picked a country or a code is already set when the reply arrives.
        Api.myProfile(ctx) { r ->
            val code = (r as? Api.Res.Ok)?.json?.str("countryCode")?.trim()
                ?.uppercase()?.takeIf { it.length == 2 }
            if (code == null || countryChosen || countryCode != null) return@myProfile
            if (isoCountries.none { it.first == code }) return@myProfile  // never set a code we can't show
            countryCode = code
            paintCountry(); paintCity(); paintPreview(); paintButton()
        }
    }

    // --- City autocomplete: real ids when offered, free text when not -----------------------------

    private fun paintCity() {
        // The city stays locked until a country exists, and also while busy.
        val needCountry = countryCode == null
        city.input.hint = if (needCountry) "Pick a country first" else "Start typing a city"
        city.locked = needCountry || busy
    }

    /**
     * With no country it returns without touching citySeq. A trimmed query under two characters
     * still bumps citySeq before hiding, so results for a longer query are dropped.
     */
    private fun askCities(typed: String) {
        val cc = countryCode ?: return
        val q = typed.trim()
        val seq = ++citySeq
        if (q.length < 2) { hideSuggestions(); return }
        // A 220 ms delay with two checks. If "Be" is followed within 220 ms by "Ber", the "Be"
        // post finds citySeq changed and skips its lookup. A reply that arrives after a newer
        // query started is discarded too.
        main.postDelayed({
            if (seq != citySeq) return@postDelayed
            lookupCities(ctx, cc, q) { res ->
                if (seq != citySeq) return@lookupCities  // a newer query owns the box now
                suggestions = res.take(6).map { it.second }
                suggestionIds = res.take(6).map { it.first }
                showSuggestions(q)
            }
        }, 220)
    }

    /**
     * If the input has lost focus by the time results arrive, the box stays hidden.
     */
    private fun showSuggestions(typed: String) {
        suggestBox.removeAllViews()
        if (!city.input.hasFocus()) { suggestBox.visibility = View.GONE; return }
        suggestions.forEachIndexed { i, s ->
            if (i > 0) suggestBox.addView(rowDivider(ctx))
            val line = suggestionRow()
            line.addView(ctx.label("", 15f, -854535).apply { text = boldMatch(s, typed) },
                LinearLayout.LayoutParams(0, -2, 1f))
            // A null id makes this city a free-text pick, sent as `city` rather than `cityId`.
            val id = suggestionIds.getOrNull(i)
            line.setOnClickListener { confirmCity(id, s) }
            suggestBox.addView(line)
        }
        // The Add row appears only when clubCityOffersAdd allows it. It confirms the trimmed typed
        // text with no id.
        if (clubCityOffersAdd(typed, suggestions)) {
            if (suggestions.isNotEmpty()) suggestBox.addView(rowDivider(ctx))
            val add = suggestionRow()
            add.addView(icon(ctx, R.drawable.ic_plus, -14494738, 20))
            add.addView(oneLine(ctx.label("Add “${typed.trim()}”", 15f, -14494738)),
                LinearLayout.LayoutParams(0, -2, 1f))
            add.setOnClickListener { confirmCity(null, typed.trim()) }
            suggestBox.addView(add)
        }
        // Visible only when at least one row was added.
        suggestBox.visibility = if (suggestBox.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun suggestionRow(): LinearLayout = row(ctx, 0, dp(ctx, 10)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 48)
        setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        background = rectRipple(ctx, dpf(ctx, 12), null)
        isClickable = true
    }

    /**
     * Bolds the first case-insensitive match. For "West Berlin" with typed "ber", at = 5 and
     * characters 5 to 8 ("Ber") turn bold. With no match or an empty query, the plain name is
     * returned.
     */
    private fun boldMatch(name: String, typed: String): CharSequence {
        val q = typed.trim()
        val at = name.indexOf(q, ignoreCase = true)
        if (q.isEmpty() || at < 0) return name
        val sp = SpannableString(name)
        sp.setSpan(StyleSpan(Typeface.BOLD), at, at + q.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * The label is written under settingCity so onText does not clear the city just confirmed, and
     * the caret is moved to the end.
     */
    private fun confirmCity(id: Int?, label: String) {
        cityPicked = id to label
        settingCity = true
        city.input.setText(label)
        city.input.setSelection(city.input.text?.length ?: 0)
        settingCity = false
        citySeq++   // discard an in-flight query that would reopen the list
        hideSuggestions()
        paintPreview(); paintButton()
    }

    private fun hideSuggestions() {
        suggestBox.removeAllViews()
        suggestBox.visibility = View.GONE
    }

    // --- Visibility --------------------------------------------------------------------------------

    private fun paintSegment() {
        segmentHolder.removeAllViews()
        segmentHolder.addView(uiSegment(ctx, CLUB_VISIBILITIES.map(::clubVisibilityLabel), visibility) { i ->
            if (!busy) { visibility = i; paintSegment() }
        })
        hint.text = clubVisibilityHint(CLUB_VISIBILITIES[visibility])
        segmentHolder.alpha = if (busy) 0.5f else 1f
    }

    private fun paintButton() {
        // The button is ready based on the name, the country and whether a city is confirmed.
        // Typed city text that was never confirmed does not count.
        button.ready = clubCreateReady(name.text, countryCode, cityPicked != null)
    }

    // --- Submit ------------------------------------------------------------------------------------

    private fun setBusy(b: Boolean) {
        // City, country and visibility are repainted so their locks and dimming match busy. The
        // colour circles are only dimmed, and their tap handler checks busy.
        busy = b
        button.busy = b
        for (f in listOf(name, venue, address, about)) f.locked = b
        colorsHolder.alpha = if (b) 0.5f else 1f
        paintCity(); paintCountry(); paintSegment()
    }

    /**
     * A blank name shows the field error. A missing city or country returns silently without a
     * message.
     */
    private fun submit() {
        if (busy) return
        val club = name.text.trim()
        if (club.isEmpty()) { name.error = "Give the club a name."; return }
        val place = cityPicked ?: return
        val cc = countryCode ?: return
        setBusy(true)
        // Exactly one of cityId and city is non-null. An empty venue or address is sent as JSON
        // null.
        val body = JSONObject()
            .put("countryCode", cc)
            .put("cityId", place.first ?: JSONObject.NULL)
            .put("city", if (place.first == null) place.second else JSONObject.NULL)
            .put("homeVenueName", venue.text.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("homeVenueAddress", address.text.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("visibility", CLUB_VISIBILITIES[visibility])
        // Name, about and colours are passed as arguments, and the rest goes in body. The about
        // text is sent trimmed and may be empty.
        Api.clubCreate(ctx, club, about.text.trim(), preset.primary, preset.secondary, body) { r ->
            setBusy(false)
            when (r) {
                is Api.Res.Ok -> {
                    val id = r.json?.str("clubId")
                    // Returns quietly, with the form unlocked, if no club id came back, there is
                    // no nav, or this screen is no longer on top.
                    if (id.isNullOrBlank() || nav == null || !nav.isTop(this)) return@clubCreate
                    // Replace this screen with the new club's page.
                    busy = true
                    nav.pop()
                    nav.push(ClubScreen(ctx, nav, id, club))
                    val root = (ctx as? Activity)?.findViewById<View>(android.R.id.content) ?: return@clubCreate
                    // Posting to the content root shows the snackbar after the screen swap. Invite
                    // pushes the invite screen above the new club page.
                    root.post {
                        root.uiSnackbar("$club is created. Invite your players.", action = "Invite") {
                            nav.push(ClubInviteScreen(ctx, nav, id, club))
                        }
                    }
                }
                is Api.Res.Err -> previewHolder.uiSnackbar(r.message, tone = -2054144,
                    action = "Retry") { submit() }
            }
        }
    }
}
