/*
 * Lets a captain of a club change the club's logo, wallpaper and colour preset, and shows the
 * result in a live preview. load() fetches the club record into `club`; fill() mounts the reused
 * `body` layout; paint() clears `body` and rebuilds every section from `club` and `uploading`
 * alone. Image uploads run pick, then PhotoPick.prepare, then upload, then refetch, then repaint.
 * Removals and colour changes send a patch and, once the server accepts it, write the same values
 * into the local `club` before repainting. Each successful change also calls onChanged.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zenvotor.app.core.ClubColorPreset
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubPresetOf
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Logo, wallpaper and colour palette of a club. Each change is saved on its
 * own and the preview updates at once.
 */
internal class ClubLookSettings(
    ctx: Context,
    nav: Nav,
    private val clubId: String,
    private val onChanged: () -> Unit,
) : ApiScreen(ctx, "", "", nav) {

    override val showsStatus = false
    override val parentTitle = "club settings"

    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Single source for paint(): load() and refetch() replace it, and removals and colour changes
     * edit it in place, so any change must land here before paint() is called.
     */
    private var club: JSONObject? = null
    /**
     * Holds "logo" or "cover" while that upload is running, and null otherwise; paint() reads it
     * to add veils and the buttons read it to ignore taps.
     */
    private var uploading: String? = null

    override fun loading(into: LinearLayout) {
        into.addView(clubHeroSkeleton(ctx), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(ctx, 48)
        })
        repeat(3) {
            into.addView(uiSkeleton(ctx, 96, 14), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 20)
            })
        }
    }

    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(
            ctx.uiErrorState(retry = { reload() }),
            LinearLayout.LayoutParams(-1, -2),
        )
        return true
    }

    override fun load(then: (Api.Res) -> Unit) {
        Api.club(ctx, clubId) { r ->
            club = (r as? Api.Res.Ok)?.json?.optJSONObject("club")
            then(r)
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // Returns null without adding views when no club was loaded; otherwise `body` is added
        // once and an empty string is returned.
        if (club == null) return null
        into.addView(free(body), LinearLayout.LayoutParams(-1, -2))
        paint()
        return ""
    }

    /**
     * Rebuilds the whole page on each call, so nothing the user sees is kept between calls except
     * what is stored in `club` and `uploading`.
     */
    private fun paint() {
        val c = club ?: return
        val name = str(c, "name") ?: "Club"
        body.removeAllViews()

        body.addView(dsPageTitle(ctx, "Look", "Logo, wallpaper and colours. Each change applies at once."))

        // Live preview of the club header.
        val hero = FrameLayout(ctx)
        hero.addView(
            ctx.clubShowcaseHero(
                c, name, clubWhereLine(c), false, false,
                clubRoleChip(ctx, ClubRole.CAPTAIN),
            ),
            FrameLayout.LayoutParams(-1, -2),
        )
        // The header preview is veiled during any upload, whether it is the logo or the wallpaper.
        if (uploading != null) hero.addView(busyVeil(), FrameLayout.LayoutParams(-1, -1))
        body.addView(hero, gap(16))

        // Logo
        body.addView(ctx.uiSectionHead("Logo"))
        val logoCard = uiToneCard(ctx, UiCardTone.PLAIN)
        val logoRow = row(ctx, 0, dp(ctx, 14)).apply { gravity = Gravity.TOP }
        val thumb = FrameLayout(ctx)
        thumb.addView(ctx.clubMark(
            name, str(c, "colorPrimary"), str(c, "colorSecondary"),
            str(c, "logoUrl"), 56, 14,
        ))
        // The veil is sized to 56 dp so it covers exactly the 56 dp mark drawn above.
        if (uploading == "logo") thumb.addView(busyVeil(), FrameLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)))
        logoRow.addView(thumb)
        logoRow.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.label("Square picture, at least 256 × 256.", 13.5f, 0xFF8A94AD.toInt()))
            addView(pictureButtons("logo", has = !str(c, "logoUrl").isNullOrBlank()), LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dp(ctx, 10)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        logoCard.addView(logoRow, LinearLayout.LayoutParams(-1, -2))
        body.addView(logoCard, LinearLayout.LayoutParams(-1, -2))

        // Wallpaper
        body.addView(ctx.uiSectionHead("Wallpaper"))
        val wall = uiToneCard(ctx, UiCardTone.PLAIN)
        val preview = FrameLayout(ctx)
        preview.addView(
            clubBand(ctx, str(c, "coverUrl"), str(c, "colorPrimary"), str(c, "colorSecondary")),
            FrameLayout.LayoutParams(-1, -1),
        )
        if (uploading == "cover") preview.addView(busyVeil(), FrameLayout.LayoutParams(-1, -1))
        wall.addView(preview, LinearLayout.LayoutParams(-1, dp(ctx, 96)))
        wall.addView(ctx.label(
            "Without a wallpaper the header uses the club's colours.", 13.5f, 0xFF8A94AD.toInt(),
        ).apply { setPadding(0, dp(ctx, 10), 0, 0) })
        wall.addView(pictureButtons("cover", has = !str(c, "coverUrl").isNullOrBlank()), LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = dp(ctx, 10)
        })
        body.addView(wall, LinearLayout.LayoutParams(-1, -2))

        // Colours
        body.addView(ctx.uiSectionHead("Colours"))
        // The current preset is worked out from the primary colour alone; when no preset matches
        // it is null, and a colour change then offers no Undo.
        val current = clubPresetOf(str(c, "colorPrimary"))
        val colours = uiToneCard(ctx, UiCardTone.PLAIN)
        colours.setPadding(dp(ctx, 4), dp(ctx, 10), dp(ctx, 4), dp(ctx, 10))
        colours.addView(
            clubColorCircles(ctx, current?.id) { p ->
                setColours(p.primary, p.secondary, revertTo = current)
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        body.addView(colours, LinearLayout.LayoutParams(-1, -2))
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) }

    /**
     * A half-transparent dark layer with an indeterminate spinner in the centre, laid over a
     * preview while an upload runs.
     */
    private fun busyVeil(): View = FrameLayout(ctx).apply {
        background = flat(dpf(ctx, 12), T.alpha(0xFF05070B.toInt(), 0.5), 0)
        addView(ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xFF22D3EE.toInt())
        }, FrameLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24), Gravity.CENTER))
    }

    /**
     * Shows "Change" when a picture exists and "Add" when not; "Remove" appears only when one
     * exists. Only the kind being uploaded is dimmed, but taps on either kind are ignored while
     * any upload runs.
     */
    private fun pictureButtons(kind: String, has: Boolean): View {
        val busy = uploading == kind
        return row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(dsOutlinePill(ctx, if (has) "Change" else "Add", 0xFF22D3EE.toInt(), {
                if (uploading == null) pick(kind)
            }).apply { alpha = if (busy) 0.5f else 1f })
            if (has) addView(uiTertiary(ctx, "Remove", {
                if (uploading == null) removeSheet(kind)
            }).apply {
                setTextColor(0xFFF87171.toInt())
                alpha = if (busy) 0.5f else 1f
            })
        }
    }

    /**
     * Shows a snackbar anchored to `body`, by default in the light neutral text colour, with an
     * optional action label and callback.
     */
    private fun tell(txt: String, color: Int = 0xFFF2F5F9.toInt(), action: String? = null, cb: (() -> Unit)? = null) =
        uiSnackbar(body, txt, color, action, cb)

    private fun pick(kind: String) {
        // Gallery picking needs an Activity; any other context stops here with an error message.
        val act = ctx as? Activity ?: return tell("Couldn't open the gallery.", 0xFFF87171.toInt())
        // Target size in pixels: smaller for logos than for wallpapers.
        val target = if (kind == "logo") 512 else 1080
        // `ok` is false when the picker could not be opened. A null uri leads to no upload and no
        // message.
        val ok = PhotoPick.open(act, then = { uri ->
            if (uri != null) {
                PhotoPick.prepare(ctx, uri, target) { px, why ->
                    if (px == null) tell(why ?: "That picture didn't open.", 0xFFF87171.toInt())
                    else {
                        // Marks the upload and repaints before the network call, so veils appear
                        // and further taps are ignored until the result arrives.
                        uploading = kind; paint()
                        // On success the club is fetched again to get the stored image URL rather
                        // than building it locally; on error `uploading` is cleared at once and
                        // the message is shown in red.
                        Api.clubImageUpload(ctx, clubId, kind, px) { r ->
                            when (r) {
                                is Api.Res.Ok -> refetch {
                                    uploading = null
                                    paint()
                                    onChanged()
                                    tell(if (kind == "logo") "Logo set." else "Wallpaper set.")
                                }
                                is Api.Res.Err -> { uploading = null; paint(); tell(r.message, 0xFFF87171.toInt()) }
                            }
                        }
                    }
                }
            }
        })
        if (!ok) tell("Couldn't open the gallery.", 0xFFF87171.toInt())
    }

    /**
     * If the refetch fails, the old `club` is kept but `then` still runs, so `uploading` is
     * cleared and the UI unblocks either way.
     */
    private fun refetch(then: () -> Unit) {
        Api.club(ctx, clubId) { r ->
            (r as? Api.Res.Ok)?.json?.optJSONObject("club")?.let { club = it }
            then()
        }
    }

    /**
     * Asks for confirmation, then patches the matching URL field to JSON null; for example,
     * "cover" patches "coverUrl".
     */
    private fun removeSheet(kind: String) {
        val logo = kind == "logo"
        ctx.uiConfirmSheet(
            title = if (logo) "Remove the logo?" else "Remove the wallpaper?",
            body = if (logo) "The club's initials will show instead." else "The header will use the club's colours.",
            confirm = "Remove",
            cancel = "Cancel",
            onConfirm = {
                val field = if (logo) "logoUrl" else "coverUrl"
                Api.clubPatch(ctx, clubId, JSONObject().put(field, JSONObject.NULL)) { r ->
                    if (r is Api.Res.Ok) {
                        // Mirrors the patch locally instead of refetching, so the next paint()
                        // shows the colours or initials fallback at once.
                        club?.put(field, JSONObject.NULL)
                        paint(); onChanged()
                        tell(if (logo) "Logo removed." else "Wallpaper removed.")
                    } else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
                }
            },
        )
    }

    /**
     * Example: the club is on preset A and the user taps preset B. B's pair is patched, and the
     * snackbar's Undo calls setColours with A's pair and a null revertTo, so the Undo itself
     * offers no further Undo.
     */
    private fun setColours(primary: String, secondary: String, revertTo: ClubColorPreset?) {
        Api.clubPatch(ctx, clubId, JSONObject().put("colorPrimary", primary).put("colorSecondary", secondary)) { r ->
            if (r is Api.Res.Ok) {
                // put() returns the same JSONObject, which allows the chained second put; nothing
                // is written when `club` is null.
                club?.put("colorPrimary", primary)?.put("colorSecondary", secondary)
                paint(); onChanged()
                tell(
                    "Colours set.",
                    action = revertTo?.let { "Undo" },
                    cb = revertTo?.let { { setColours(it.primary, it.secondary, null) } },
                )
            } else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
        }
    }
}
