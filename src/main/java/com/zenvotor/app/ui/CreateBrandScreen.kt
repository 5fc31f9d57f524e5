/*
 * Collects a brand's name, intro, logo and place/links data, then creates it in steps. submit
 * posts name, intro and social links; on success afterCreate uploads the logo if one was chosen,
 * then saves country and cities if they were touched. Each failed follow-up is noted rather than
 * stopping the rest. done clears busy and swaps this form for the brand page. busy blocks a second
 * submit and makes interceptBack refuse Back.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import org.json.JSONObject

/**

 * Form for creating a brand: a logo, a name, a short intro, and the place and links

 * card from [BrandPlaceLinks]. Back is refused while the create is running.

 */

class CreateBrandScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {

    override val parentTitle: String = "leagues & tournaments"



    private val name = UiField(ctx, "Venue or operator name", android.text.InputType.TYPE_CLASS_TEXT or

        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)

    private val about = UiField(ctx, "What should visitors know?",

        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or

            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, 2..5)

    private val button = UiPrimaryButton(ctx, "Create brand") { submit() }

    /**
     * Any place or link change rebuilds the form body, so its cards are recreated.
     */
    private val place = BrandPlaceLinks(ctx, onChange = { redraw() })

    /**
     * Held in memory because the logo can only upload once the new brand has an id.
     */
    private var logoBytes: ByteArray? = null

    private var busy = false

    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }



    init {

        // A tap on the not-ready button, which happens while the name is blank, shows the error
        // and focuses the field instead of submitting.
        button.setOnBlockedTap { name.setError("Give the brand a name."); name.input.requestFocus() }

    }



    override fun interceptBack(proceed: () -> Unit) = busy

    override fun view(): View {

        place.wire()

        // Typing a non-blank name clears the error and updates readiness through paint.
        name.setOnText { if (it.isNotBlank()) name.setError(null); paint() }

        redraw()

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        root.addView(

            screenScroll(ctx, body),

            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),

        )

        val bar = uiPinnedBar(ctx)

        bar.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        paint()

        return root

    }



    private fun paint() { button.setReady(name.text.isNotBlank()) }



    /**
     * rebuildKeepingFocus wraps the full rebuild so the field being typed in keeps focus.
     */
    private fun redraw() { body.rebuildKeepingFocus { redrawNow() } }

    private fun redrawNow() {

        body.removeAllViews()

        body.addView(dsPageTitle(ctx, "New brand", "A brand holds your leagues, events and players."))



        body.addView(ctx.uiCaption("Logo"))

        val logo = logoBytes

        // With a picked logo the row shows a cropped preview and a Remove pill; without one it
        // shows an icon and a Choose pill.
        val logoRow = if (logo != null) {

            val bmp = BitmapFactory.decodeByteArray(logo, 0, logo.size)

            val preview = ImageView(ctx).apply {

                setImageBitmap(bmp)

                scaleType = ImageView.ScaleType.CENTER_CROP

                background = flat(ctx.dpf(14), -0xede9e1, 0)

                clipToOutline = true

                layoutParams = LinearLayout.LayoutParams(ctx.dp(56), ctx.dp(56))

            }

            ctx.dsListRow(preview, "Brand logo", "Uploads once the brand exists.",

                chip = dsOutlinePill(ctx, "Remove", -0x66000001) { logoBytes = null; redraw() })

        } else {

            ctx.dsListRow(dsIconTile(ctx, R.drawable.ic_palette, -0x649401, 56, 28), "Brand logo",

                "Optional \u2014 appears on your page and in lists.",

                chip = dsOutlinePill(ctx, "Choose", -0xdd2c12) { pickLogo() })

        }

        body.addView(uiSettingCard(ctx, listOf(logoRow)), LinearLayout.LayoutParams(-1, -2))



        body.addView(ctx.uiCaption("Name", required = true))

        body.addView(free(name), LinearLayout.LayoutParams(-1, -2))

        body.addView(ctx.uiCaption("Short intro"))

        body.addView(free(about), LinearLayout.LayoutParams(-1, -2))



        body.addView(place.whereCard(), gapAbove(24))

        body.addView(place.linksCard(), gapAbove())

        // Scroll clearance so the last card clears the pinned button.

        body.addView(android.view.View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))

    }



    private fun gapAbove(dp: Int = 12) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(dp) }



    private fun fail(text: String) { button.uiSnackbar(text, -0x78e8f) }



    /**
     * A cancelled pick (null uri) does nothing. PhotoPick.prepare returns either bytes, which are
     * stored and the form redrawn, or an error text. A false return from open means no picker
     * could start.
     */
    private fun pickLogo() {

        // The gallery can only be launched from an Activity.

        val host = ctx as? Activity

        if (host == null) { fail("Cannot open the gallery from here."); return }

        if (!PhotoPick.open(host) { uri ->

                if (uri != null) PhotoPick.prepare(ctx, uri) { bytes, err ->

                    if (bytes == null) fail(err ?: "That picture did not open.") else { logoBytes = bytes; redraw() }

                }

            }) fail("No gallery app answered.")

    }



    private fun submit() {

        if (busy) return

        val brandName = name.text.trim()

        // The trim catches a name made only of spaces, even if the button was ready.
        if (brandName.isEmpty()) { name.setError("Give the brand a name."); return }

        busy = true; button.setBusy(true)

        // The create carries name, intro and social links. Country, cities and the logo

        // follow as edits on the new id.

        val body = JSONObject().put("name", brandName)

        val intro = about.text.trim()

        // Intro and social links are sent only when present, so empty values are left out of the
        // request.
        if (intro.isNotEmpty()) body.put("description", intro)

        val links = place.socialLinks()

        if (links.length() > 0) body.put("socialLinks", links)

        Api.createBrand(ctx, body) { res ->

            when (res) {

                is Api.Res.Ok -> {

                    val id = res.json?.optString("id").orEmpty()

                    // The brand exists but without an id the follow-ups and navigation cannot
                    // happen, so the form unlocks and points the user to the list.
                    if (id.isBlank()) {

                        busy = false; button.setBusy(false)

                        fail("The brand is created, but the server didn't name it back. Find it in Leagues & Tournaments.")

                    } else afterCreate(id, brandName)

                }

                is Api.Res.Err -> {

                    busy = false; button.setBusy(false)

                    // A 409 is shown as a taken name on the field; any other error offers a retry
                    // that runs submit again.
                    if (res.code == 409) name.setError("That name is taken \u2014 try another.")

                    else button.uiSnackbar(res.message, -0x78e8f, "Retry") { submit() }

                }

            }

        }

    }



    // Each follow-up lands independently; whatever fails is named in the final note.

    private fun afterCreate(id: String, brandName: String) {

        // The steps run strictly one after another: logo upload, then place patch, then done.
        // missed collects a label for each failed step.
        val missed = mutableListOf<String>()

        val logo = logoBytes

        val afterLogo = {

            // Country and cities go out as a patch on the new brand.

            if (!place.placeTouched()) done(id, brandName, missed)

            else Api.brandProfileSave(ctx, id, place.placePatch(JSONObject())) { r ->

                if (r is Api.Res.Err) missed.add("country and cities")

                done(id, brandName, missed)

            }

        }

        if (logo == null) afterLogo()

        else Api.brandLogoUpload(ctx, id, logo) { r ->

            if (r is Api.Res.Err) missed.add("the logo")

            afterLogo()

        }

    }



    /**
     * The note joins failed steps with "and"; if both fail it reads "the logo and country and
     * cities". The form is swapped for the brand page only while it is still the top screen.
     * Otherwise only a failure note is shown, and a full success is silent.
     */
    private fun done(id: String, brandName: String, missed: List<String>) {

        busy = false; button.setBusy(false)

        val note = if (missed.isEmpty()) null else

            "The brand is created, but ${missed.joinToString(" and ")} didn't save. Fix it in the brand settings."

        if (nav != null && nav.isTop(this)) {

            // Replace this form with the new brand's page.

            nav.pop(); nav.push(BrandScreen(ctx, nav, id, brandName))

            if (note != null) ctx.windowSnack(note, -0x78e8f)

            else ctx.windowSnack("Brand created.")

        } else if (note != null) fail(note)

    }

}
