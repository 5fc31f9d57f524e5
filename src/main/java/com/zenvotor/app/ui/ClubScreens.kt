/*
 * Builds the Android views for club screens: the initials-or-logo mark, the cover band, the hero
 * block, the avatar face, the visibility picker and the palette swatches, plus helpers that turn
 * club JSON into a where-line. Club fields are read one by one from a JSONObject through str, and
 * each missing field has a fallback: the fallback name, the palette gradient instead of a cover,
 * or initials under a logo. clubHero composes clubBand, clubMark, clubWhereLine and countsRow into
 * one vertical column. The picker and the swatches report choices through callbacks, and their
 * hint text and swatch borders are fixed when the views are built.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.core.ClubColorPreset
import com.zenvotor.app.core.CLUB_COLOR_PRESETS
import com.zenvotor.app.core.CLUB_VISIBILITIES
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubColorsArgb
import com.zenvotor.app.core.clubInitials
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubPresetOf
import com.zenvotor.app.core.clubVisibilityHint
import com.zenvotor.app.core.clubVisibilityLabel
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str
import org.json.JSONObject
import java.util.Locale

// ── shared pieces ───────────────────────────────────────────────────────────────

/** Initials mark in the club's palette, covered by the logo when one is set */
fun Context.clubMark(
    name: String?,
    primary: String?,
    secondary: String?,
    logoUrl: String?,
    sizeDp: Int,
    radiusDp: Int = 12,
    letters: String? = null,
): View {
    // The pair gives the gradient's two stops: first is the top-left color and second the
    // bottom-right.
    val colors = clubColorsArgb(primary, secondary)
    val mark = FrameLayout(this).apply {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The background's cornerRadius only rounds the drawable, so this outline plus
                // clipToOutline is what trims the children, including a square logo, to the same
                // rounded corners.
                outline.setRoundRect(0, 0, view.width, view.height, dpf(radiusDp))
            }
        }
        clipToOutline = true
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(colors.first, colors.second))
            .apply { cornerRadius = dpf(radiusDp) }
        // The initials are added first so a logo added later stacks over them. Text size steps by
        // sizeDp: 72 gives 22f, 40 gives 14f, and 32 gives 12f, since 32 is not above 32.
        addView(
            label(
                letters ?: clubInitials(name.orEmpty()),
                if (sizeDp >= 64) 22f else if (sizeDp > 32) 14f else 12f,
                Color.WHITE,
                bold = true,
            ).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(-1, -1),
        )
        // A null or blank URL leaves only the initials on the gradient.
        if (!logoUrl.isNullOrBlank()) {
            val logo = ImageView(this@clubMark).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            addView(logo, FrameLayout.LayoutParams(-1, -1))
            Images.into(logo, logoUrl, dp(sizeDp))
        }
    }
    // A fixed square in pixels, converted from sizeDp, so the mark keeps its size whatever its
    // content.
    mark.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    return mark
}

/** Cover band — image when set, else the palette gradient under a dark scrim */
fun Context.clubBand(coverUrl: String?, primary: String?, secondary: String?): View {
    // A set cover image short-circuits everything below, so the palette colors are ignored in that
    // case.
    if (!coverUrl.isNullOrBlank()) return coverBand(coverUrl)
    val colors = clubColorsArgb(primary, secondary)
    val band = FrameLayout(this).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(colors.first, colors.second))
            .apply { cornerRadius = dpf(16) }
    }
    // Bottom scrim so hero text riding on it stays readable.
    val scrim = View(this).apply {
        // A single color at alphas 0, 0.55 and 0.92 from top to bottom, with radius 16 to match
        // the band's corners.
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(T.alpha(-0xfaf8f5, 0.0), T.alpha(-0xfaf8f5, 0.55), T.alpha(-0xfaf8f5, 0.92)),
        ).apply { cornerRadius = dpf(16) }
    }
    band.addView(scrim, FrameLayout.LayoutParams(-1, -1))
    return band
}

/**
 * The club hero: cover band (or a palette panel when none is set) with a raised
 * identity mark, the name, description and where-line, and the counts row below.
 */
fun Context.clubHero(club: JSONObject?, fallbackName: String, role: ClubRole?, counts: List<Pair<String, String>>): View {
    // The fallback is used both when club is null and when str yields null for "name".
    val name = club?.let { str(it, "name") } ?: fallbackName
    val primaryHex = club?.let { str(it, "colorPrimary") }
    val secondaryHex = club?.let { str(it, "colorSecondary") }
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(4), 0, dp(14))
        addView(
            clubBand(club?.let { str(it, "coverUrl") }, primaryHex, secondaryHex),
            LinearLayout.LayoutParams(-1, dp(128)),
        )
        // Identity block, overlapping the band: a raised mark, then the name
        // with the details under it.
        addView(
            row(0, dp(14)).apply {
                gravity = Gravity.TOP
                // The negative 38dp top margin pulls the ringed mark (72dp plus 2dp padding on
                // each side, so 76dp) about halfway up onto the bottom of the 128dp band.
                addView(
                    FrameLayout(this@clubHero).apply {
                        // The radius of 18 is the mark's radius of 16 plus the 2dp padding, so
                        // this ring follows the mark's corners evenly.
                        background = flat(dpf(18), -0xfaf8f5, 0)
                        setPadding(dp(2), dp(2), dp(2), dp(2))
                        addView(
                            clubMark(name, primaryHex, secondaryHex, club?.let { str(it, "logoUrl") }, 72, radiusDp = 16),
                        )
                    },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = -dp(38); leftMargin = dp(2) },
                )
                addView(
                    LinearLayout(this@clubHero).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(0, dp(6), 0, 0)
                        // The caption reads "brand club" only when brandBacked is present and
                        // true; a missing or false flag gives "club".
                        addView(
                            caption(
                                if (club?.optBoolean("brandBacked", false) == true) "brand club" else "club",
                                -0xdd2c12,
                                10.5f,
                            ),
                        )
                        addView(label(name, 22f, -0xd0a07, bold = true).apply { maxLines = 2; setPadding(0, dp(2), 0, 0) })
                        // A missing or blank description adds no row, so the where-line moves up.
                        club?.let { str(it, "description")?.takeIf { desc -> desc.isNotBlank() } }?.let { desc ->
                            addView(
                                label(desc, 13.5f, T.alpha(-1, 0.45)).apply {
                                    maxLines = 3; setPadding(0, dp(3), 0, 0)
                                },
                            )
                        }
                        clubWhereLine(club)?.let {
                            addView(label(it, 12f, -0x66000001).apply { maxLines = 2; setPadding(0, dp(5), 0, 0) })
                        }
                        // Locale.ROOT keeps the lowercasing independent of the device language,
                        // which for example keeps a Turkish locale from producing a dotless i.
                        // With no role, no chip row is added.
                        role?.let {
                            addView(
                                row(0, dp(7)).apply {
                                    setPadding(0, dp(8), 0, 0)
                                    addView(chip(it.label.lowercase(Locale.ROOT), -0xdd2c12))
                                },
                                LinearLayout.LayoutParams(-2, -2),
                            )
                        }
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        // The counts row under the identity block.
        addView(countsRow(counts), LinearLayout.LayoutParams(-1, -2))
    }
}

/**
 * Two-letter country code -> country name; the normalized code itself when it
 * isn't in the list, null when it isn't two letters.
 */
fun countryNameOf(code: String?): String? {
    // Trimming and uppercasing let " us " match as "US"; a null code returns null right away.
    val key = code?.trim()?.uppercase(Locale.ROOT) ?: return null
    if (key.length != 2) return null
    // This is a linear scan of the code-to-name pairs, and the first match wins.
    return isoCountries.firstOrNull { it.first == key }?.second ?: key
}

/** The club's where-line: place and home venue, each part only when served. */
fun clubWhereLine(club: JSONObject?): String? {
    if (club == null) return null
    // A nested country object's name is preferred, and the code lookup is used only when that
    // object or its name is missing.
    val place = clubPlaceLine(
        str(club, "city"),
        club.optJSONObject("country")?.let { str(it, "name") } ?: countryNameOf(str(club, "countryCode")),
    )
    val venue = str(club, "homeVenueName")?.takeIf { it.isNotBlank() }
    // With place "X" and no venue the result is "X"; with neither part the joined string is empty
    // and becomes null.
    return listOfNotNull(place, venue).joinToString(" · ").takeIf { it.isNotEmpty() }
}

/** Avatar circle: image when served, initials on a dark circle otherwise */
fun Context.clubFace(name: String, avatarUrl: String?, sizeDp: Int): View {
    // The initials circle is the base layer, and the image is stacked on top of it at the same
    // size.
    val face = FrameLayout(this)
    face.addView(
        label(clubInitials(name), 12f, -0xd0a07, bold = true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(-0xe0d6c9)
            }
        },
        FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)),
    )
    if (!avatarUrl.isNullOrBlank()) {
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                // Clipping to an oval makes a square avatar image match the circular initials
                // under it.
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
        }
        face.addView(image, FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)))
        Images.into(image, avatarUrl, dp(sizeDp))
    }
    face.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    return face
}

/**
 * Full-width, wrap-height params with a top margin converted from the top value, 8 by default.
 */
private fun Context.gapLp(top: Int = 8) =
    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

/**
 * The accent-colored tappable pill, with a tinted fill, a stronger tinted border and a ripple over
 * both.
 */
private fun Context.accentPill(text: String, onClick: () -> Unit) =
    label(text, 13.5f, -0xdd2c12, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rectRipple(dpf(10), flat(dpf(10), T.alpha(-0xdd2c12, 0.1), T.alpha(-0xdd2c12, 0.5)))
        isClickable = true
        setOnClickListener { onClick() }
    }

/**
 * Same shape and padding as accentPill, but with a muted text color and faint white fill and
 * border.
 */
private fun Context.quietPill(text: String, onClick: () -> Unit) =
    label(text, 13.5f, -0x66000001, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rectRipple(dpf(10), flat(dpf(10), 0x0affffff, 0x24ffffff))
        isClickable = true
        setOnClickListener { onClick() }
    }

/**
 * Visibility picker: a segmented control over the club visibility values, with
 * the hint for the selected one underneath.
 */
fun Context.clubVisibilityCard(selected: Int, onPick: (Int) -> Unit): View = card().apply {
    addView(fieldLabel("WHO CAN SEE THE CLUB"))
    // Segment labels follow CLUB_VISIBILITIES order, so selected is an index into that list.
    addView(Segmented(this@clubVisibilityCard, CLUB_VISIBILITIES.map { clubVisibilityLabel(it) }, selected, onPick).view)
    addView(
        label(clubVisibilityHint(CLUB_VISIBILITIES[selected]), 12f, 0x52ffffff).apply {
            setPadding(dp(2), dp(6), 0, 0)
        },
    )
}

/** Palette swatches — the preset gradients, five per row */
fun Context.colorSwatches(selectedPrimary: String?, onPick: (ClubColorPreset) -> Unit): View {
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val selected = clubPresetOf(selectedPrimary)
    // With 12 presets the rows start at 0, 5 and 10, and the last subList(10, 12) holds two
    // swatches. Because each swatch has width 0 and weight 1, a short row's swatches stretch to
    // fill the full width.
    for (start in 0 until CLUB_COLOR_PRESETS.size step 5) {
        column.addView(
            row(0, dp(10)).apply {
                // Only rows after the first get a top gap, so the block starts flush.
                setPadding(0, if (start == 0) 0 else dp(10), 0, 0)
                CLUB_COLOR_PRESETS.subList(start, minOf(start + 5, CLUB_COLOR_PRESETS.size)).forEach { preset ->
                    val colors = clubColorsArgb(preset.primary, preset.secondary)
                    addView(
                        View(this@colorSwatches).apply {
                            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(colors.first, colors.second)).apply {
                                cornerRadius = dpf(12)
                                // Selection is matched by preset id through clubPresetOf, so when
                                // it finds no preset for selectedPrimary, no swatch is
                                // highlighted. The selected swatch gets a 2.5dp border and the
                                // others a 1dp faint one.
                                val isOn = selected?.id == preset.id
                                setStroke(if (isOn) dp(2.5) else dp(1), if (isOn) -0xd0a07 else 0x1affffff)
                            }
                            // The swatch has no text, so the preset label is the only thing that
                            // describes it to accessibility services.
                            contentDescription = preset.label
                            isClickable = true
                            setOnClickListener { onPick(preset) }
                        },
                        LinearLayout.LayoutParams(0, dp(40), 1f),
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )
    }
    return column
}

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("clubBandOf") fun clubBand(ctx: Context, coverUrl: String?, primary: String?, secondary: String?) = ctx.clubBand(coverUrl, primary, secondary)
/**
 * The arguments pass straight through to the extension, so both forms build the same view.
 */
@JvmName("clubFaceOf") fun clubFace(ctx: Context, name: String, avatarUrl: String?, sizeDp: Int) = ctx.clubFace(name, avatarUrl, sizeDp)
/**
 * The defaults repeat the extension's values of 12 and null, so omitted arguments behave the same
 * in both forms.
 */
@JvmName("clubMarkOf") fun clubMark(ctx: Context, name: String?, primary: String?, secondary: String?, logoUrl: String?, sizeDp: Int, radiusDp: Int = 12, letters: String? = null) = ctx.clubMark(name, primary, secondary, logoUrl, sizeDp, radiusDp, letters)
