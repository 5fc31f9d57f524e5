/*
 * Builds an Android screen for editing the signed-in user's profile: it fetches the profile with
 * Api.myProfile and then rebuilds its whole view from local state whenever something changes. load
 * fills the fields and local copies (country, messaging, links, privacy flags) from the server
 * JSON and keeps that JSON as `loaded`. draw renders from those copies, and paint enables Save
 * only when changes() finds a difference against `loaded`. submit sends just that difference with
 * Api.updateMyProfile and maps known error reasons onto field errors. Photo changes take their own
 * path (pickPhoto or onShow into uploadPicked, or askRemove, then afterPhoto), which patches
 * `loaded` directly and is guarded by photoBusy and detached.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.zenvotor.app.core.SOCIAL_PLATFORMS
import com.zenvotor.app.core.prettySocialPlatform
import com.zenvotor.app.core.socialLinkPlatformMismatch
import com.zenvotor.app.core.socialPlatformOfUrl
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edit profile: name, photo, country, city, birth date, bio, messaging, links and privacy
 * switches. Loads the profile, diffs against it and saves only what changed.
 */
class EditProfileScreen(
    ctx: Context,
    private val nav: Nav?,
    private val onSaved: () -> Unit,
) : Screen(ctx) {

    override val parentTitle = "profile"

    /**
     * Cleared and refilled by load and draw; the Save button lives outside it, in the pinned bar,
     * so redraws never rebuild it.
     */
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Its ready state is set only by load (off) and paint; its busy state covers the span of a
     * submit request.
     */
    private val save = UiPrimaryButton(ctx, "Save") { submit() }

    /**
     * Server profile as last fetched, null until the first successful load; changes() diffs
     * against it and afterPhoto patches its avatarUrl in place.
     */
    private var loaded: JSONObject? = null
    /**
     * True from the start of a submit request until its callback; it blocks a second submit, keeps
     * Save disabled and is what interceptBack returns.
     */
    private var busy = false
    /**
     * Set by onHide and cleared by onShow; afterPhoto redraws and shows its snackbar only while
     * this is false.
     */
    private var detached = false

    private val name = UiField(ctx, "Your name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100)
    private val city = UiField(ctx, "City (optional)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80)
    /**
     * The date is sent as typed (trimmed); the server's birth_date_invalid reason is shown on this
     * field by submit.
     */
    private val birth = UiField(ctx, "YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 10)
    private val bio = UiField(ctx, "A line about you and your darts", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 280, 3..6)
    /**
     * Any messagePolicy other than "nobody", including a missing one, counts as on: "friends" →
     * true, absent → true, "nobody" → false.
     */
    private var messagesOn = true
    /**
     * Uppercased code, or null for "Not set"; null is saved as an empty string.
     */
    private var country: String? = null
    /**
     * (platform label or key, url) pairs in display order; changes() compares them in this order
     * against the server list.
     */
    private val links = mutableListOf<Pair<String, String>>()
    /**
     * Label of the selected platform pill, or "" when none is selected.
     */
    private var linkPlatform = ""
    private val linkUrl = UiField(ctx, "https://…", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, 2048)

    // Null when the server did not report the organizer-consent setting; the switch is then hidden.
    private var askBeforeAdd: Boolean? = null

    // Null when the server did not report the stream-card setting; the switch is then hidden.
    private var hideStream: Boolean? = null

    // Whether the server reported the birth-date field; it is only shown and saved when it was.
    private var birthKnown = false

    /**
     * True while a photo is being prepared, uploaded or deleted; a second pick, upload or removal
     * is ignored until afterPhoto or a failed prepare clears it.
     */
    private var photoBusy = false

    /**
     * Text listeners re-run paint on each edit; the name and birth listeners also drop any error
     * left by a failed save as soon as the user types.
     */
    override fun view(): View {
        name.onText = { name.error = null; paint() }
        bio.onText = { paint() }
        city.onText = { paint() }
        birth.onText = { birth.error = null; paint() }
        load()
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The scroll area takes all remaining height (0 height, weight 1) so the bar with Save
        // stays pinned below it.
        column.addView(ctx.screenScroll(body), LinearLayout.LayoutParams(-1, 0, 1f))
        column.addView(ctx.uiPinnedBar().apply { addView(save.free(), LinearLayout.LayoutParams(-1, -2)) },
            LinearLayout.LayoutParams(-1, -2))
        return column
    }

    override fun onShow() {
        // Cleared before the orphan upload starts, so its afterPhoto result may redraw this
        // screen.
        detached = false
        // Upload a photo that was picked while this screen was hidden.
        PhotoPick.takeOrphan("avatar")?.let { uploadPicked(it) }
    }

    override fun onHide() {
        detached = true
        PhotoPick.forget()
    }

    /**
     * The answer depends only on whether a profile save is in flight; proceed is never called
     * here.
     */
    override fun interceptBack(proceed: () -> Unit) = busy

    /**
     * Shows the title and skeleton placeholders, fetches the profile, then either shows a retry
     * state that calls load again or fills all state and calls draw.
     */
    private fun load() {
        body.removeAllViews()
        body.addView(ctx.dsPageTitle("Edit profile", "Your name, photo, country and who can message you."))
        body.addView(ctx.uiSkeleton(104, 18),
            LinearLayout.LayoutParams(-1, ctx.dp(104)).apply { topMargin = ctx.dp(16) })
        repeat(3) {
            body.addView(ctx.uiSkeleton(52),
                LinearLayout.LayoutParams(-1, ctx.dp(52)).apply { topMargin = ctx.dp(18) })
        }
        // Disabled while the fetch runs; paint decides again once fields are filled.
        save.ready = false
        Api.myProfile(ctx) { res ->
            when (res) {
                is Api.Res.Err -> {
                    body.removeAllViews()
                    body.addView(ctx.uiErrorState { load() })
                }
                is Api.Res.Ok -> {
                    // A missing body is treated as an empty profile, so every optional section
                    // stays hidden and every field starts empty.
                    val p = res.json ?: JSONObject()
                    loaded = p
                    country = str(p, "countryCode")?.uppercase()
                    messagesOn = p.optString("messagePolicy", "friends") != "nobody"
                    // Presence of the key decides whether the switch exists at all; a present but
                    // non-boolean value reads as false.
                    hideStream = if (p.has("hideFromStreamCards")) {
                        p.optBoolean("hideFromStreamCards", false)
                    } else null
                    askBeforeAdd = if (p.has("requireAddConsent")) p.optBoolean("requireAddConsent", false) else null
                    name.input.setText(str(p, "displayName").orEmpty())
                    bio.input.setText(str(p, "bio").orEmpty())
                    // cityKnown and linksKnown are declared further down but are plain fields set
                    // here like birthKnown.
                    cityKnown = p.has("city")
                    city.input.setText(str(p, "city").orEmpty())
                    linksKnown = p.has("socialLinks")
                    // Only entries with both a platform and an address are kept.
                    links.clear()
                    p.optJSONArray("socialLinks")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val pl = str(o, "platform") ?: continue
                            val url = str(o, "url") ?: continue
                            // Example: {"platform":"x","url":" "} is dropped because its address
                            // is blank.
                            if (pl.isNotBlank() && url.isNotBlank()) links.add(pl to url)
                        }
                    }
                    birthKnown = p.has("birthDate")
                    birth.input.setText(str(p, "birthDate").orEmpty())
                    draw()
                }
            }
        }
    }

    /** Whether the server reported a city at all; the field is only shown and saved when it was. */
    private var cityKnown = false

    /** Whether the server reported a links field at all; links are only shown and saved when it was. */
    private var linksKnown = false

    /**
     * Rebuilds the entire body from current state; every switch, pill, link removal and country
     * pick calls it, and the same field objects are reused across redraws.
     */
    private fun draw() {
        // Nothing is drawn until a profile has loaded.
        val p = loaded ?: return
        body.removeAllViews()
        body.addView(ctx.dsPageTitle("Edit profile", "Your name, photo, country and who can message you."))

        // Photo header with the actions to change or remove it.
        val head = ctx.row(0, ctx.dp(16))
        head.gravity = Gravity.CENTER_VERTICAL
        head.background = ctx.dsGlass(18)
        head.setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(16))
        // Falls back from the typed name to the username, then to "?", for the face placeholder.
        val displayName = name.text.ifBlank { str(p, "username") ?: "?" }
        head.addView(ctx.faceWithFlag(displayName, 72, str(p, "avatarUrl"), country),
            LinearLayout.LayoutParams(ctx.dp(72), ctx.dp(72)))
        val headCol = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
        }
        // Whether avatarUrl has a value decides both this label and whether "Remove photo" is
        // offered.
        val changeLabel = if (str(p, "avatarUrl") != null) "Change photo" else "Add a photo"
        headCol.addView(ctx.dsOutlinePill(changeLabel, 0xFF22D3EE.toInt()) { pickPhoto() },
            LinearLayout.LayoutParams(-2, -2))
        if (str(p, "avatarUrl") != null) {
            headCol.addView(ctx.uiTertiaryDanger("Remove photo") { askRemove() },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(8) })
        }
        head.addView(headCol, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(head, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })

        body.addView(ctx.uiCaption("Name", true, 24))
        body.addView(name.free(), LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.label("Everyone sees this name — in matches, tables and your profile.",
            12f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(4), ctx.dp(8), 0, 0) })

        body.addView(ctx.uiCaption("Country"))
        // Shows the country name, or "Not set" when no country is chosen or countryNameOf finds
        // none.
        val countryRow = ctx.uiSettingRow(null, countryNameOf(country) ?: "Not set", null, null,
            last = false) { pickCountry() }
        // The flag goes in front of the country name.
        ctx.flagBadge(country, 16)?.let { flag ->
            countryRow.addView(flag, 0, LinearLayout.LayoutParams(ctx.dp(22), ctx.dp(16)))
        }
        countryRow.addView(ctx.chevronCircle())
        body.addView(ctx.uiSettingCard(listOf(countryRow)), LinearLayout.LayoutParams(-1, -2))

        // City appears only when the server reported it.
        if (cityKnown) {
            body.addView(ctx.uiCaption("City"))
            body.addView(city.free(), LinearLayout.LayoutParams(-1, -2))
        }

        // Birth date appears only when the server reported it.
        if (birthKnown) {
            body.addView(ctx.uiCaption("Date of birth (optional)"))
            body.addView(birth.free(), LinearLayout.LayoutParams(-1, -2))
            body.addView(ctx.label(
                "Only your age in years is shown on your profile, like in pro sports apps. Leave empty to show nothing.",
                12f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(2), ctx.dp(6), ctx.dp(2), 0) })
        }

        body.addView(ctx.uiCaption("About you"))
        body.addView(bio.free(), LinearLayout.LayoutParams(-1, -2))

        body.addView(ctx.uiCaption("Messages"))
        // Toggling only changes messagesOn and redraws; nothing is saved until submit.
        body.addView(ctx.uiSettingCard(listOf(
            ctx.uiSettingRow(null, "Friends can message me",
                sub = if (messagesOn) "Friends can write to you in TraceChat."
                    else "Messages are off. Nobody can write to you, and you can't write either.",
                trailing = UiSwitch(ctx, messagesOn) { messagesOn = it; draw() },
                last = false),
        )), LinearLayout.LayoutParams(-1, -2))

        if (linksKnown) {
            body.addView(ctx.uiCaption("Links"))
            val existing = links.mapIndexed { i, (platform, url) ->
                ctx.uiSettingRow(null, prettySocialPlatform(platform), sub = url,
                    trailing = ctx.uiTertiaryDanger("Remove") {
                        // The captured index stays correct because each removal redraws and
                        // rebuilds the rows with fresh indexes.
                        links.removeAt(i); draw()
                    }, last = false)
            }
            if (existing.isNotEmpty())
                body.addView(ctx.uiSettingCard(existing), LinearLayout.LayoutParams(-1, -2))

            // Platform pills; tapping the selected one clears the choice.
            val pills = ctx.row(0, ctx.dp(6))
            for (platform in SOCIAL_PLATFORMS) {
                // Case-insensitive, so a stored "youtube" still highlights a "YouTube" pill.
                val selected = linkPlatform.equals(platform.label, ignoreCase = true)
                pills.addView(ctx.dsOutlinePill(platform.label,
                    if (selected) 0xFF22D3EE.toInt() else 0xFF8A94AD.toInt()) {
                    // Selecting another pill replaces the choice; tapping the selected one sets it
                    // back to "".
                    linkPlatform = if (selected) "" else platform.label
                    draw()
                })
            }
            val pillScroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
            pillScroll.addView(pills, LinearLayout.LayoutParams(-2, -2))
            body.addView(pillScroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
            body.addView(linkUrl.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
            body.addView(ctx.uiSecondary("Add link") { addLink() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        }

        body.addView(ctx.label("Your stats and matches are public, because every game on Arrowline is.",
            12f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(4), ctx.dp(10), 0, 0) })

        // Stream-card switch, only offered when the server reported the setting.
        hideStream?.let { hidden ->
            body.addView(ctx.uiCaption("Live streams"))
            body.addView(ctx.uiSettingCard(listOf(
                ctx.uiSettingRow(null, "Hide me from stream cards",
                    sub = if (hidden) "Stream cards show only your name and the stats of the match being played."
                        else "Live streams of events can show your player card: photo, flag, club, rating, form and head to head.",
                    trailing = UiSwitch(ctx, hidden) { hideStream = it; draw() }, last = false),
            )), LinearLayout.LayoutParams(-1, -2))
        }

        askBeforeAdd?.let { ask ->
            body.addView(ctx.uiCaption("Privacy"))
            body.addView(ctx.uiSettingCard(listOf(
                ctx.uiSettingRow(null, "Ask me before an organizer adds me",
                    sub = if (ask) "Organizers can add you to events, Lucky loser, seasons or brand admins only after you accept."
                        else "Organizers can add you to their events right away.",
                    trailing = UiSwitch(ctx, ask) { askBeforeAdd = it; draw() }, last = false),
                ctx.uiSettingRow(null, "Requests to add you", null, last = true) {
                    // With no nav this row does nothing.
                    nav?.push(AddRequestsScreen(ctx, nav))
                },
            )), LinearLayout.LayoutParams(-1, -2))
        }

        body.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))
        // Re-evaluates Save after every rebuild, since toggles and removals change the diff
        // without touching a text field.
        paint()
    }

    /**
     * Checks in order: empty input is ignored silently, then the scheme, platform, the 32-link cap
     * and platform match; the first failure sets the field error and stops.
     */
    private fun addLink() {
        val url = linkUrl.text.trim()
        if (url.isEmpty()) return
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
            linkUrl.error = "Use a full http:// or https:// address"
            return
        }
        // Without a chosen platform, the one recognised from the address is used.
        val detected = socialPlatformOfUrl(url)
        val platform = linkPlatform.ifBlank {
            // A recognised key is turned into its pill label so stored platforms look the same
            // whichever way they were chosen.
            detected?.let { key -> SOCIAL_PLATFORMS.first { it.key == key }.label } ?: ""
        }
        if (platform.isBlank()) {
            linkUrl.error = "Pick a platform for this link"
            return
        }
        // With 32 links already listed, a 33rd is refused.
        if (links.size >= 32) {
            linkUrl.error = "Maximum 32 links"
            return
        }
        // The address must belong to the platform it is saved under.
        if (socialLinkPlatformMismatch(platform, url)) {
            linkUrl.error = "This address does not lead to $platform"
            return
        }
        // On success the pill choice and address are reset so the next link starts fresh.
        links.add(platform to url)
        linkPlatform = ""
        linkUrl.input.setText("")
        draw()
    }

    /** The fields that differ from the loaded profile. */
    private fun changes(): JSONObject {
        val p = loaded ?: return JSONObject()
        val out = JSONObject()
        val newName = name.text.trim()
        // Example: server "Ann", field "  Ann " → nothing sent; field "Anna" → displayName "Anna".
        if (newName != (str(p, "displayName") ?: "")) out.put("displayName", newName)
        val newBio = bio.text.trim()
        if (newBio != (str(p, "bio") ?: "")) out.put("bio", newBio)
        val newCountry = country ?: ""
        // Clearing the country sends an empty countryCode rather than leaving the key out.
        if (newCountry != (str(p, "countryCode")?.uppercase() ?: "")) out.put("countryCode", country ?: "")
        if (cityKnown) {
            val newCity = city.text.trim()
            if (newCity != (str(p, "city") ?: "")) out.put("city", newCity)
        }
        if (birthKnown) {
            val newBirth = birth.text.trim()
            if (newBirth != (str(p, "birthDate") ?: "")) out.put("birthDate", newBirth)
        }
        // Only an on/off difference is sent, so a server value other than "friends" or "nobody"
        // stays untouched unless the user flips the switch.
        val serverMessages = p.optString("messagePolicy", "friends") != "nobody"
        if (messagesOn != serverMessages) out.put("messagePolicy", if (messagesOn) "friends" else "nobody")
        // Hidden switches (null) are never sent; shown ones are compared with the server value,
        // defaulting to false.
        hideStream?.let { hide ->
            if (hide != p.optBoolean("hideFromStreamCards", false)) out.put("hideFromStreamCards", hide)
        }
        askBeforeAdd?.let { ask ->
            if (ask != p.optBoolean("requireAddConsent", false)) out.put("requireAddConsent", ask)
        }
        if (linksKnown) {
            // Both lists are flattened to "platform|url;" strings, so any difference in content or
            // order sends the full local list in place of the old one.
            val serverLinks = StringBuilder()
            p.optJSONArray("socialLinks")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    serverLinks.append(str(o, "platform").orEmpty()).append('|')
                        .append(str(o, "url").orEmpty()).append(';')
                }
            }
            val localLinks = StringBuilder()
            for ((platform, url) in links) localLinks.append(platform).append('|').append(url).append(';')
            if (serverLinks.toString() != localLinks.toString()) {
                val arr = JSONArray()
                for ((platform, url) in links) arr.put(JSONObject().put("platform", platform).put("url", url))
                out.put("socialLinks", arr)
            }
        }
        return out
    }

    /**
     * Save is enabled only when no save is running, a profile is loaded, the name is not blank and
     * changes() is non-empty; changes() runs on each call.
     */
    private fun paint() {
        save.ready = !busy && loaded != null && name.text.isNotBlank() && changes().length() > 0
    }

    private fun pickCountry() {
        // The first option has an empty key and is selected when no country is set; each country
        // option is keyed by its code.
        val options = listOf(UiSheetOption("", "Not set", null, null, country == null)) +
            isoCountries.map { (iso, name) -> UiSheetOption(iso, name, null, iso, iso == country) }
        ctx.uiChoiceSheet("Country", "Search countries", options, null) { picked ->
            country = picked.key?.takeIf { it.isNotBlank() }
            draw()
        }
    }

    /**
     * Re-checks the name and the diff even though Save is gated, because Retry in the snackbar
     * calls this directly.
     */
    private fun submit() {
        if (busy) return
        if (name.text.isBlank()) { name.error = "Enter a name."; return }
        val changed = changes()
        // Nothing differs, so nothing is sent and no message is shown.
        if (changed.length() == 0) return
        busy = true
        save.busy = true
        Api.updateMyProfile(ctx, changed) { res ->
            busy = false
            save.busy = false
            when (res) {
                is Api.Res.Ok -> {
                    // onSaved runs on every success, but the pop and snackbar happen only if this
                    // screen is still on top, so a late reply never pops a different screen.
                    onSaved()
                    nav?.let { if (it.isTop(this)) { it.pop(); ctx.windowSnack("Profile saved.") } }
                }
                is Api.Res.Err -> {
                    // A 409 or display_name_taken marks the name field, birth_date_invalid marks
                    // the birth field, and anything else offers a Retry that rebuilds the diff.
                    if (res.code == 409 || res.reason == "display_name_taken") {
                        name.error = "That name is taken. Try another."
                    } else if (res.reason == "birth_date_invalid") {
                        birth.error = "Use YYYY-MM-DD, for example 1990-05-21."
                    } else {
                        save.uiSnackbar("Couldn't save. Try again.", 0xFFF87171.toInt(), "Retry") { submit() }
                    }
                    // busy is false again by now, so this re-enables Save for another try.
                    paint()
                }
            }
        }
    }

    /** Open the system picker, and say so when no app can pick a photo. */
    private fun pickPhoto() {
        // Needs an Activity to launch the picker; any other context makes this a silent no-op.
        if (photoBusy) return
        val act = ctx as? Activity ?: return
        // A false result from PhotoPick.open means the picker could not be opened, which is
        // reported here; a null uri means no photo was chosen and does nothing.
        if (!PhotoPick.open(act, "avatar") { uri -> if (uri != null) uploadPicked(uri) }) {
            body.uiSnackbar("No app on this phone can pick a photo.", 0xFFF87171.toInt())
        }
    }

    private fun uploadPicked(uri: Uri) {
        if (photoBusy) return
        // Held from here until the prepare fails or afterPhoto runs, so the whole
        // prepare-and-upload sequence counts as one operation.
        photoBusy = true
        body.uiSnackbar("Uploading the photo…")
        PhotoPick.prepare(ctx, uri) { jpeg, errorText ->
            if (jpeg == null) {
                photoBusy = false
                body.uiSnackbar(errorText ?: "Could not read that photo.", 0xFFF87171.toInt())
                return@prepare
            }
            Api.avatarUpload(ctx, jpeg) { afterPhoto(it, "Photo updated.", removing = false) }
        }
    }

    private fun askRemove() {
        ctx.uiConfirmSheet("Remove your photo?",
            body = "Your initial shows instead, everywhere your face is.",
            confirm = "Remove", cancel = "Keep") {
            // Checked again at confirm time because an upload may have started while the sheet was
            // open.
            if (photoBusy) return@uiConfirmSheet
            photoBusy = true
            Api.avatarDelete(ctx) { afterPhoto(it, "Photo removed.", removing = true) }
        }
    }

    /**
     * Clears photoBusy on either outcome; on success it updates the nav avatar, the cached profile
     * and the parent via onSaved before any redraw.
     */
    private fun afterPhoto(res: Api.Res, done: String, removing: Boolean) {
        photoBusy = false
        when (res) {
            is Api.Res.Err -> body.uiSnackbar(humanPhotoError(res), 0xFFF87171.toInt())
            is Api.Res.Ok -> {
                // When removing, the avatar is null regardless of the response; after an upload,
                // the new URL is read from the response body.
                val newUrl = if (removing) null else res.json?.let { str(it, "avatarUrl") }
                // Update the menu avatar right away.
                nav?.setAvatar(newUrl)
                // org.json's put with a null value would delete the key, so JSONObject.NULL keeps
                // avatarUrl present but null; changes() never compares it, so Save is unaffected.
                loaded?.put("avatarUrl", newUrl ?: JSONObject.NULL)
                onSaved()
                // Skipped while hidden; the cached profile is already updated, so the next draw
                // shows the new photo.
                if (!detached) { draw(); body.uiSnackbar(done) }
            }
        }
    }

    /**
     * Checked in order: a 401 wins over any reason, and a negative code is shown as no connection,
     * e.g. code -1 → "No connection. The photo was not sent."
     */
    private fun humanPhotoError(r: Api.Res.Err) = when {
        r.code == 401 -> "Your session has expired. Sign in again."
        r.reason == "payload_too_large" -> "That photo is too large."
        r.reason == "unsupported_media_type" -> "That file is not an image the server can read."
        r.code < 0 -> "No connection. The photo was not sent."
        else -> r.message
    }

}
