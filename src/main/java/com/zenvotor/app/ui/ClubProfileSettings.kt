/*
 * Edits a club's name and description, and redraws a preview card from the typed name on each name
 * change. The original values are read once from the club JSON. dirty compares the trimmed current
 * text against them, and savable delegates to clubProfileSavable. build, dirty, savable, lock and
 * save override ClubFormScreen members. save patches the club, calls onChanged on success and
 * hands the result to done.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.clubNameTone
import com.zenvotor.app.core.clubProfileSavable
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Club profile: name and about. The preview is the club's own page card
 * drawn with the name as currently typed.
 */
internal class ClubProfileSettings(
    ctx: Context,
    nav: Nav?,
    private val clubId: String,
    private val club: JSONObject,
    private val onChanged: () -> Unit,
) : ClubFormScreen(ctx, nav, "Profile") {

    override val subtitle = "The name and the words players see on your club's page."

    /**
     * Missing values become empty strings, so dirty and savable never compare against null.
     */
    private val origName = club.str("name").orEmpty()
    private val origAbout = club.str("description").orEmpty()

    private val name = UiField(ctx, "e.g. Thursday Arrows", 8193, 60, tone = { clubNameTone(it) })
    private val about = UiField(
        ctx, "What is this club? Who is it for?",
        147457, 500, 3..6,
    )
    private val preview = FrameLayout(ctx)

    // Set once the name has been edited, so leaving an untouched field
    // shows no error.
    private var touched = false

    override fun build(body: LinearLayout) {
        // Originals are cut to 60 and 500 characters. A stored 70-character name loads as 60, so
        // dirty reports a change at once. The text is set before the listeners below are attached,
        // so loading it doesn't mark the name touched.
        name.input.setText(origName.take(60))
        about.input.setText(origAbout.take(500))

        body.addView(preview, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(ctx, 14) })

        body.addView(ctx.uiCaption("Name", true))
        body.addView(name, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        body.addView(ctx.uiCaption("About the club"))
        body.addView(about, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Each edit marks the name touched, clears the error once it is non-blank, redraws the
        // preview and calls refresh.
        name.setOnText {
            touched = true
            if (it.isNotBlank()) name.error = null
            paintPreview()
            refresh()
        }
        name.setOnFocus { focused ->
            if (!focused && touched && name.text.isBlank())
                name.error = "Give the club a name."
        }
        about.setOnText { refresh() }

        paintPreview()
    }

    private fun paintPreview() {
        preview.removeAllViews()
        // The preview is built from the original club object together with the trimmed typed name.
        preview.addView(ctx.clubOwnPreview(club, name.text.trim()))
    }

    /**
     * Both sides are trimmed, so adding only a trailing space doesn't count as a change.
     */
    override fun dirty(): Boolean =
        name.text.trim() != origName.trim() || about.text.trim() != origAbout.trim()

    override fun savable(): Boolean =
        clubProfileSavable(name.text, about.text, origName, origAbout)

    override fun lock(on: Boolean) {
        name.locked = on
        about.locked = on
    }

    override fun save(done: (Api.Res) -> Unit) {
        // An emptied about is sent as null.
        val a = about.text.trim()
        // An about that is blank after trimming is sent as JSON null rather than an empty string.
        val body = JSONObject()
            .put("name", name.text.trim())
            .put("description", if (a.isEmpty()) JSONObject.NULL else a)
        Api.clubPatch(ctx, clubId, body) { r ->
            if (r is Api.Res.Ok) onChanged()
            // done gets the result whether the patch succeeded or failed.
            done(r)
        }
    }
}
