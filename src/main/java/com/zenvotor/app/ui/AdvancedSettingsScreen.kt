/*
 * Lets the user edit four stored addresses and ids through Config, save them, reset them, or test
 * two of them over the network. view() builds the layout, and fill() loads the current Config
 * values and snapshots them in orig. Every edit calls paint(), which compares the trimmed field
 * values with that snapshot to decide whether Save is ready. interceptBack() uses the same
 * comparison to decide whether leaving needs a confirmation. check() starts two independent
 * requests, and their callbacks meet in showCheck(), which draws results only after both verdicts
 * exist.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/** Settings ▸ Advanced — API/site base, model manifest, Google client id, diagnostics. */
class AdvancedSettingsScreen(ctx: Context, private val nav: Nav?, private val onChanged: () -> Unit) : Screen(ctx) {
    override val parentTitle = "settings"

    private val api = UiField(ctx, Config.DEFAULT_API, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, null)
    private val site = UiField(ctx, Config.DEFAULT_SITE, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, null)
    private val manifest = UiField(
        ctx, "https://models.example/models/manifest.json", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, null,
    )
    private val google = UiField(ctx, "…apps.googleusercontent.com", InputType.TYPE_CLASS_TEXT, null)

    /** Pinned save button — ready only while something is edited. */
    private val save = UiPrimaryButton(ctx, "Save") { save() }
    private val result = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /** Counts check() runs; only callbacks from the latest run draw their verdicts. */
    private var checkGen = 0

    /**
     * Holds the trimmed values from the last load or save, in the same order as values(). It stays
     * empty until fill() runs.
     */
    private var orig: List<String> = emptyList()

    override fun view(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        col.addView(dsPageTitle(ctx, "Advanced", "Server addresses and the camera model."))

        // Warning card.
        col.addView(
            uiMessageCard(
                ctx, UiCardTone.WAITING, R.drawable.ic_info, 0xFFE0A800.toInt(),
                "For testing",
                "Change these only if the Zenvotor team asked you to. " +
                    "Wrong addresses sign you out of everything.",
            ),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
        )

        // Runs before the onText handlers are attached, so loading the fields does not call
        // paint() halfway through, and orig is captured from the loaded text.
        fill()
        listOf(
            "API base" to api,
            "Site base" to site,
            "Model manifest URL" to manifest,
            "Google sign-in client id" to google,
        ).forEach { (lbl, f) ->
            col.addView(uiCaption(ctx, lbl))
            col.addView(free(f), LinearLayout.LayoutParams(-1, -2))
            f.onText = { paint() }
        }

        col.addView(
            uiSecondary(ctx, "Check these addresses") { check() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
        )
        col.addView(result, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })

        col.addView(
            uiSettingCard(
                ctx,
                listOf(
                    settingsTileRow(
                        ctx, R.drawable.ic_board, "Camera check",
                        "Self-check and diagnostics",
                        onTap = { nav?.go("diagnostics") },
                    ),
                ),
            ),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(24) },
        )

        col.addView(
            uiTertiary(ctx, "Reset to defaults") { askReset() }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            },
            LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = ctx.dp(8)
            },
        )

        col.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))

        // Pinned save button below the scrolling content.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the scroll area all space left over, which keeps
            // the save bar fixed at the bottom.
            addView(screenScroll(ctx, col), LinearLayout.LayoutParams(-1, 0, 1f))
            addView(uiPinnedBar(ctx).apply { addView(save, LinearLayout.LayoutParams(-1, -2)) }, LinearLayout.LayoutParams(-1, -2))
        }.also { paint() }
    }

    /**
     * The lists are compared element by element after trimming, so adding only a trailing space to
     * a field does not make Save ready.
     */
    private fun paint() = save.setReady(values() != orig)

    private fun fill() {
        api.input.setText(Config.apiBase(ctx))
        site.input.setText(Config.siteBase(ctx))
        manifest.input.setText(Config.manifestUrl(ctx))
        google.input.setText(Config.googleClientId(ctx))
        orig = values()
    }

    private fun values() =
        listOf(
            api.text.trim(),
            site.text.trim(),
            manifest.text.trim(),
            google.text.trim(),
        )

    /**
     * Returning false lets back go ahead at once when nothing changed. Returning true holds it,
     * and proceed runs only if the sheet's confirming action is chosen.
     */
    override fun interceptBack(proceed: () -> Unit): Boolean {
        if (values() == orig) return false
        uiConfirmSheet(ctx, "Discard changes?", "Your edits will be lost.", "Discard", "Keep editing") { proceed() }
        return true
    }

    /**
     * Each value is trimmed before it is stored. orig is refreshed before paint(), so the button
     * goes back to not ready and a later back press is not intercepted.
     */
    private fun save() {
        Config.setApiBase(ctx, api.text.trim())
        Config.setSiteBase(ctx, site.text.trim())
        Config.setManifestUrl(ctx, manifest.text.trim())
        Config.setGoogleClientId(ctx, google.text.trim())
        orig = values()
        paint()
        onChanged()
        uiSnackbar(save, "Saved. Restart the app to use the new addresses.")
    }

    private fun askReset() {
        uiConfirmSheet(
            ctx, "Reset to defaults?", "The app goes back to the Zenvotor servers.",
            "Reset", "Keep", false,
        ) {
            // After confirmation the fields are refilled and save() runs at once, so a reset is
            // stored without a separate tap on Save. The client id is cleared to an empty string.
            api.input.setText(Config.DEFAULT_API)
            site.input.setText(Config.DEFAULT_SITE)
            manifest.input.setText("https://models.example/models/manifest.json")
            google.input.setText("")
            save()
        }
    }

    /** One tap, two plain verdicts — does the API answer /health, does the
     *  manifest name a model. Results show once both have answered. */
    private fun check() {
        // Replaces any earlier verdicts with a single "Checking…" card.
        result.removeAllViews()
        val gen = ++checkGen

        // Both locals are captured by the two callbacks. Each callback fills in its own value and
        // passes both to showCheck(), so whichever answer arrives second triggers the display.
        var api2: Pair<String, Boolean>? = null
        var man2: Pair<String, Boolean>? = null
        result.addView(
            uiSettingCard(ctx, listOf(dsFactRow(ctx, R.drawable.ic_clock, "Checking…", 0xFF22D3EE.toInt()))),
            LinearLayout.LayoutParams(-1, -2),
        )

        Api.call(
            ctx, api.text.trim().trimEnd('/') + "/health",
            "GET", null, false, emptyMap(), false,
        ) { r ->
            api2 = when (r) {
                is Api.Res.Ok -> "API ok — ${r.json?.let { str(it, "status") } ?: "answered"}" to true
                is Api.Res.Err -> "API failed — ${r.message}" to false
            }
            if (gen == checkGen) showCheck(api2, man2)
        }

        val murl = manifest.text.trim()
        // A blank manifest address is judged failed right away without a request, and the API
        // verdict still arrives later through its callback.
        if (murl.isBlank()) {
            man2 = "Manifest not set" to false
            showCheck(api2, man2)
        } else {
            Api.call(
                ctx, murl,
                "GET", null, false, emptyMap(), false,
            ) { r ->
                man2 = when (r) {
                    is Api.Res.Ok -> {
                        val ver = r.json?.let { str(it, "version") }
                        val enc = r.json?.let { str(it, "inputEncoding") }
                        // A manifest that answers without "version" counts as a failure. When
                        // "inputEncoding" is missing, "rgb" is shown in its place.
                        if (ver == null) "Manifest answered but names no model" to false
                        else "Manifest ok — $ver / ${enc ?: "rgb"}" to true
                    }
                    is Api.Res.Err -> "Manifest failed — ${r.message}" to false
                }
                if (gen == checkGen) showCheck(api2, man2)
            }
        }
    }

    private fun showCheck(api2: Pair<String, Boolean>?, man2: Pair<String, Boolean>?) {
        // Returns until both verdicts exist, which leaves the "Checking…" card in view.
        if (api2 == null || man2 == null) return
        result.removeAllViews()
        // Each verdict becomes one row, with a check icon in green when it passed and a close icon
        // in red when it failed.
        val rows = listOf(api2, man2).map { (text, ok) ->
            dsFactRow(
                ctx,
                if (ok) R.drawable.ic_check else R.drawable.ic_close,
                text,
                if (ok) 0xFF22C55E.toInt() else 0xFFFE5C5D.toInt(),
            )
        }
        result.addView(
            uiSettingCard(ctx, rows),
            LinearLayout.LayoutParams(-1, -2),
        )
    }
}
