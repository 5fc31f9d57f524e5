/*
 * Builds the brand settings page: a scrolling form with a Save bar pinned under it, picture upload
 * and removal, the place and links handed to BrandPlaceLinks, the admin list with invite and
 * rights controls, and brand deletion. load chains three requests (profile, then role, then
 * admins) and passes only the profile's result on, so the page fails only when the profile fails.
 * Each server action sets the shared busy flag before its call and clears it in the callback, and
 * each returns early while the flag is set. After admin or picture changes the page is rebuilt
 * through redraw, which keeps what was typed. The name and description baseline taken at the first
 * draw drives the Save button and the discard prompt.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.deleteConfirmed
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

// The settings card's bold group label, with a small start indent and bottom gap.
private fun Context.bsGroupLabel(text: String, topDp: Int = 16): TextView =
    dsGroupLabel(this, text, top = topDp).apply { setPadding(dp(this@bsGroupLabel, 2), dp(this@bsGroupLabel, topDp), 0, dp(this@bsGroupLabel, 8)) }
/**
 * Plain-function form of the extension above, taking the context as an argument. The JvmName is
 * needed because both would otherwise compile to a static method with the same name and
 * parameters. The extension sets its own padding after dsGroupLabel, so the final top gap is topDp
 * and the bottom gap is 8dp.
 */
@JvmName("bsGroupLabelOf") private fun bsGroupLabel(ctx: Context, text: String, topDp: Int = 16) = ctx.bsGroupLabel(text, topDp)

/**
 * Settings for a brand: its pictures, its profile, where it runs and its links, and who
 * runs it.
 *
 * Only the creator invites admins, changes their rights, removes them and deletes the brand.
 *
 * This screen owns its answers: the profile, the role the person has on this brand, and
 * the admin list are all fetched here.
 */
class BrandSettingsScreen(
    ctx: Context,
    nav: Nav,
    private val orgId: String,
    /** Used wherever the profile gives no name. */
    private val brandName: String,
) : ApiScreen(ctx, "", "Nothing to settle here", nav) {

    // NAME_MAX is passed to the field here and is also checked on the trimmed text in paint and
    // save.
    private val name = UiField(
        ctx,
        "Venue or operator name",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        NAME_MAX,
    )
    // An about text that trims to empty is sent as JSON null rather than an empty string (see
    // save).
    private val about = UiField(
        ctx,
        "What this brand is",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        null,
        3..6,
    )
    private val invite = UiField(ctx, "@username", InputType.TYPE_CLASS_TEXT, null)
    // Rights picked for the next invite: false is "Can help", true is "Full rights". It lives on
    // the screen, so it survives redraws, and it is reset to false only after a successful invite.
    private var inviteFull = false

    /** The where and the links; builds its own part of the save patch. */
    private val place = BrandPlaceLinks(ctx, changed = { redraw() })

    // Last profile JSON; null when the profile request failed, in which case names fall back to
    // brandName. save and refreshPictures write into it in place.
    private var profile: JSONObject? = null
    // Null when the admins request failed; adminsBlock then draws no admin section and no invite
    // card.
    private var admins: JSONObject? = null

    /** This person's role on this brand; only "creator" unlocks the admin controls and the danger zone. */
    private var role: String? = null
    // A failed or missing role request leaves role null, which counts as not the creator and hides
    // the creator-only controls.
    private val isCreator get() = role == "creator"

    // baseline for the dirty check, set at the first fill and after each save.
    private var filledOnce = false
    // Compared with the current text by profileDirty; set at the first draw and again after each
    // successful save.
    private var origName = ""
    private var origAbout = ""

    // Shared by save, the admin actions, deletion and the picture actions; while it is true those
    // actions return at once and back presses are swallowed.
    private var busy = false

    // A tap while paint has the button not ready puts the name error on the field and focuses it
    // instead of saving.
    private val button = UiPrimaryButton(ctx, "Save", onTap = ::save).apply {
        setOnBlockedTap {
            this@BrandSettingsScreen.name.setError("Give the brand a name.")
            this@BrandSettingsScreen.name.input.requestFocus()
        }
    }
    // Hidden until the first draw, so the Save button does not show during loading or over an
    // error page.
    private val bar = uiPinnedBar(ctx)

    override val parentTitle = "brand"
    override val showsStatus = false

    // The page takes weight 1 in the column, so the bar stays at the bottom while the page scrolls
    // above it. The bar is emptied first so a second call does not add the button twice.
    override fun view(): View {
        val page = super.view()
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        column.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))

        bar.removeAllViews()
        bar.addView(button.free(), LinearLayout.LayoutParams(-1, -2))
        bar.visibility = View.GONE
        column.addView(bar, LinearLayout.LayoutParams(-1, -2))

        // Runs on every keystroke: a non-blank name clears the error, and paint updates the Save
        // button's ready state.
        name.onText = { text ->
            if (text.isNotBlank()) name.setError(null)
            paint()
        }
        invite.onText = { text -> if (text.isNotBlank()) invite.setError(null) }
        return column
    }

    // Skeleton in the rough shape of the page: a title line, two card blocks, then two shorter
    // rows.
    override fun loading(into: LinearLayout) {
        into.addView(uiSkeletonLine(ctx, 0.60f, height = 26, bottom = 8))
        into.addView(
            uiSkeleton(ctx, 72, 16).apply {
                layoutParams = LinearLayout.LayoutParams(-1, ctx.dp(72)).apply { topMargin = ctx.dp(18) }
            },
        )
        into.addView(
            uiSkeleton(ctx, 96, 16).apply {
                layoutParams = LinearLayout.LayoutParams(-1, ctx.dp(96)).apply { topMargin = ctx.dp(12) }
            },
        )
        repeat(2) {
            into.addView(
                uiSkeleton(ctx, 52, 12).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, ctx.dp(52)).apply { topMargin = ctx.dp(24) }
                },
            )
        }
    }

    // The three requests run one after another, each started from the previous callback. A failed
    // role or admins request only leaves its field null.
    override fun load(then: (Api.Res) -> Unit) {
        Api.brandProfile(ctx, orgId) { profileRes ->
            profile = (profileRes as? Api.Res.Ok)?.json
            Api.brandRole(ctx, orgId) { roleRes ->
                role = (roleRes as? Api.Res.Ok)?.json?.str("role")
                Api.brandAdmins(ctx, orgId) { adminsRes ->
                    admins = (adminsRes as? Api.Res.Ok)?.json
                    // the page stands or falls with the profile; the role and the admins
                    // may be missing.
                    then(profileRes)
                }
            }
        }
    }

    // draw always returns an empty string.
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String = draw(into)

    /** Rebuild the form but KEEP what the person already typed. */
    private fun redraw() = content.rebuildKeepingFocus { content.removeAllViews(); draw(content) }

    // Only the name and description count here, both compared trimmed, so a change of trailing
    // spaces alone is not dirty.
    private val profileDirty get() =
        name.text.trim() != origName.trim() || about.text.trim() != origAbout.trim()

    // Ready only when nothing is running and the name is non-blank with at most 255 trimmed
    // characters; a 256-character name or one of only spaces leaves it not ready.
    private fun paint() {
        button.setReady(!busy && name.text.isNotBlank() && name.text.trim().length <= NAME_MAX)
    }

    // Returns true to consume the back press. While busy, back is swallowed; with no edits it
    // returns false so back proceeds; with edits the sheet is shown and proceed runs only on
    // "Discard".
    override fun interceptBack(proceed: () -> Unit): Boolean {
        if (busy) return true
        if (!profileDirty) return false
        uiConfirmSheet(
            ctx, "Discard changes?", "Your edits will be lost.",
            confirm = "Discard", cancel = "Keep editing",
        ) { proceed() }
        return true
    }

    // ── the page ───────────────────────────────────────────────────────────

    private fun draw(into: LinearLayout): String {
        val p = profile
        // The fields are seeded from the profile only on the first draw, so later redraws do not
        // overwrite what the person typed.
        if (!filledOnce) {
            origName = p?.str("name") ?: brandName
            origAbout = p?.str("description") ?: ""
            name.input.setText(origName)
            about.input.setText(origAbout)
            filledOnce = true
        }
        place.wire()
        place.seed(p)
        // The bar was hidden in view; it appears once real content has been drawn.
        bar.visibility = View.VISIBLE

        into.addView(
            dsPageTitle(ctx, "Brand settings", "How ${p?.str("name") ?: brandName} looks, where it plays and who runs it."),
            LinearLayout.LayoutParams(-1, -2),
        )

        // ── pictures ───────────────────────────────────────────────────────
        into.addView(uiSectionHead(ctx, "Pictures"))
        val pictures = card(ctx)
        pictures.addView(logoRow(p), LinearLayout.LayoutParams(-1, -2))
        // maxOf keeps the divider at least one pixel tall even if half a dp converts to 0.
        pictures.addView(rowDivider(), LinearLayout.LayoutParams(-1, maxOf(1, ctx.dp(0.5))).apply {
            topMargin = ctx.dp(16); bottomMargin = ctx.dp(16)
        })
        pictures.addView(coverBlock(p), LinearLayout.LayoutParams(-1, -2))
        into.addView(pictures, LinearLayout.LayoutParams(-1, -2))

        // ── the profile ────────────────────────────────────────────────────
        into.addView(uiSectionHead(ctx, "Profile"))
        val profileCard = card(ctx)
        // Top gap 0 because this label is the first thing in the card.
        profileCard.addView(bsGroupLabel(ctx, "Name *", 0))
        profileCard.addView(name.free(), LinearLayout.LayoutParams(-1, -2))
        profileCard.addView(bsGroupLabel(ctx, "About"))
        profileCard.addView(about.free(), LinearLayout.LayoutParams(-1, -2))
        into.addView(profileCard, LinearLayout.LayoutParams(-1, -2))

        // ── where it is, and its pages ─────────────────────────────────────
        into.addView(uiSectionHead(ctx, "Where it runs"))
        into.addView(place.whereCard(), LinearLayout.LayoutParams(-1, -2))
        into.addView(place.linksCard(), gap())

        // ── who is allowed to run it ───────────────────────────────────────
        adminsBlock(into)

        // ── only the creator may delete the brand ──────────────────────────
        if (isCreator) dangerBlock(into)
        // A 24dp spacer so the last card does not sit flush against the pinned bar.
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(24)))

        // Called after the fields are in place so the Save button matches the text kept across a
        // redraw.
        paint()
        return ""
    }

    private fun gap() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) }

    /** The logo, with the buttons to change or remove it. */
    private fun logoRow(p: JSONObject?): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val thumb = row(ctx, 0, ctx.dp(14)).apply { gravity = Gravity.CENTER_VERTICAL }
        thumb.addView(markSquare(ctx, p?.str("name") ?: brandName, 56, 14, p?.str("logoUrl")))
        thumb.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(ctx, "Logo", 15f, -854535, true))
                addView(label(ctx, "PNG or JPEG, up to 3 MB.", 13.5f, -7695187).apply {
                    setPadding(0, ctx.dp(4), 0, 0)
                })
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        root.addView(thumb, LinearLayout.LayoutParams(-1, -2))

        // The button label and the "Remove" button both depend on whether the profile has a
        // logoUrl string.
        val hasLogo = p?.str("logoUrl") != null
        val actions = row(ctx, 0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ctx.dp(14), 0, 0)
        }
        actions.addView(
            uiSecondary(ctx, if (hasLogo) "Change the logo" else "Choose a logo") { pickLogo() },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        if (hasLogo) {
            actions.addView(uiTertiary(ctx, "Remove") { dropLogo() })
        }
        root.addView(actions, LinearLayout.LayoutParams(-1, -2))
        return root
    }

    /** The cover, shown when there is one, with the buttons to replace or remove it. */
    private fun coverBlock(p: JSONObject?): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(label(ctx, "Cover", 15f, -854535, true))
        root.addView(
            label(ctx, "The room behind the brand header. PNG or JPEG, up to 3 MB.", 13.5f, -7695187).apply {
                setPadding(0, ctx.dp(4), 0, ctx.dp(14))
            },
        )

        // Without a cover URL no preview band is drawn, and the label switches to "Choose a cover"
        // with no "Remove".
        val cover = p?.str("coverUrl")
        if (cover != null) {
            root.addView(
                coverBand(ctx, cover),
                LinearLayout.LayoutParams(-1, ctx.dp(96)).apply { bottomMargin = ctx.dp(14) },
            )
        }

        val actions = row(ctx, 0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL }
        actions.addView(
            uiSecondary(ctx, if (cover == null) "Choose a cover" else "Replace the cover") { pickCover() },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        if (cover != null) {
            actions.addView(uiTertiary(ctx, "Remove") { dropCover() })
        }
        root.addView(actions, LinearLayout.LayoutParams(-1, -2))
        return root
    }

    // ── admins ─────────────────────────────────────────────────────────────

    private fun adminsBlock(into: LinearLayout) {
        // Without an admins answer the whole section, including the invite card, is left out.
        val adminsJson = admins ?: return
        val creator = adminsJson.optJSONObject("creator")
        val list = adminsJson.optJSONArray("admins") ?: JSONArray()
        // The +1 counts the creator, whether or not a creator object came back; two admins give a
        // count of 3.
        val total = list.length() + 1

        into.addView(dsCountHead(ctx, "Who runs it", total))

        // The creator's row first.
        val people = ArrayList<View>()
        if (creator != null) {
            val who = creator.str("username") ?: "creator"
            // userId null marks the creator's row: it gets the "Creator" chip and no overflow
            // menu.
            people.add(personRow(who, what = "Creator", userId = null, full = false))
        }
        for (i in 0 until list.length()) {
            val row = list.optJSONObject(i) ?: continue
            // Entries without a userId are skipped, since the rights and remove actions need it.
            val id = row.str("userId") ?: continue
            val full = row.optBoolean("fullBrandRights", false)
            val who = row.str("username") ?: "admin"
            people.add(personRow(who, if (full) "Admin · full rights" else "Admin", id, full))
        }
        into.addView(uiSettingCard(ctx, people), LinearLayout.LayoutParams(-1, -2))

        // Only the creator invites or changes admins; anyone else only reads the list.
        if (!isCreator) {
            into.addView(
                label(ctx, "Only the brand's creator can invite or remove admins.", 13.5f, -7695187).apply {
                    setPadding(ctx.dp(2), ctx.dp(10), 0, 0)
                },
            )
            return
        }

        into.addView(uiSectionHead(ctx, "Invite an admin"))
        val inviteCard = card(ctx)
        inviteCard.addView(bsGroupLabel(ctx, "Username", 0))
        inviteCard.addView(invite.free(), LinearLayout.LayoutParams(-1, -2))
        inviteCard.addView(bsGroupLabel(ctx, "Rights"))
        val seg = FrameLayout(ctx)
        // Each tap replaces the segment with a fresh one selected at the new index, keeping the
        // drawn choice in step with inviteFull.
        fun paintSeg() {
            seg.removeAllViews()
            seg.addView(
                uiSegment(ctx, listOf("Can help", "Full rights"), if (inviteFull) 1 else 0) {
                    inviteFull = it == 1
                    paintSeg()
                },
            )
        }
        paintSeg()
        inviteCard.addView(seg, LinearLayout.LayoutParams(-1, -2))
        inviteCard.addView(
            label(
                ctx,
                "Full rights also cover the points rules and pausing leagues.",
                13.5f,
                -7695187,
            ).apply { setPadding(ctx.dp(2), ctx.dp(8), 0, 0) },
        )
        inviteCard.addView(
            uiSecondary(ctx, "Invite") { addAdmin() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
        )
        into.addView(inviteCard, LinearLayout.LayoutParams(-1, -2))
    }

    private fun rowDivider() = View(ctx).apply {
        setBackgroundColor(T.alpha(Color.WHITE, 0.06))
        layoutParams = LinearLayout.LayoutParams(-1, maxOf(1, ctx.dp(0.5)))
    }

    /** One person on the brand; the creator also gets a menu on each admin's row. */
    private fun personRow(who: String, what: String, userId: String?, full: Boolean): View {
        val root = row(ctx, 0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(72)
            // The end padding shrinks to 4dp when the row will carry the overflow menu.
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(if (userId != null && isCreator) 4 else 14), ctx.dp(12))
        }
        root.addView(faceWithFlag(ctx, who, 44, null, null))

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // the name is kept to one line and ellipsized, so the role chip is never pushed
        // off the edge by it.
        val nameLine = row(ctx, 0, ctx.dp(8)).apply { gravity = Gravity.CENTER_VERTICAL }
        nameLine.addView(
            label(ctx, who, 15f, -854535, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        nameLine.addView(
            dsRoleChip(ctx, if (userId == null) "Creator" else "Admin", -14494738),
            LinearLayout.LayoutParams(-2, -2),
        )
        text.addView(nameLine, LinearLayout.LayoutParams(-1, -2))
        // Takes the part after " · " and capitalizes it: "Admin · full rights" gives "Full
        // rights". "Admin" and "Creator" have no separator, give an empty string, and so get no
        // detail line.
        val detail = what.substringAfter(" · ", "").replaceFirstChar { it.uppercase() }.takeIf { it.isNotEmpty() }
        if (detail != null) {
            text.addView(label(ctx, detail, 13.5f, -7695187).apply {
                setPadding(0, ctx.dp(4), 0, 0)
            })
        }
        root.addView(text, LinearLayout.LayoutParams(0, -2, 1f))

        // The menu appears only when the creator views an admin's row.
        if (userId != null && isCreator) {
            // The first entry offers the opposite of the current rights and passes the flipped
            // value to setRights.
            val flip = if (full) "Limit to helping" else "Give full rights"
            root.addView(
                uiOverflow(
                    ctx,
                    listOf(
                        flip to { setRights(userId, who, !full) },
                        "Remove from the brand" to { askRemove(userId, who) },
                    ),
                    destructive = setOf("Remove from the brand"),
                ),
            )
        }
        return root
    }

    // Confirmation before removal; removeAdmin runs only on "Remove".
    private fun askRemove(userId: String, who: String) = uiConfirmSheet(
        ctx,
        "Remove $who?",
        "They stop running this brand, its leagues and events.",
        confirm = "Remove",
        cancel = "Keep",
    ) { removeAdmin(userId, who) }

    // ── danger ─────────────────────────────────────────────────────────────

    private fun dangerBlock(into: LinearLayout) {
        into.addView(uiSectionHead(ctx, "Danger zone"))
        val card = card(ctx).apply { setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(6)) }
        val removal = row(ctx, 0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL }
        removal.addView(dsIconTile(ctx, R.drawable.ic_trash, -107427, box = 44, icon = 22))
        removal.addView(
            label(
                ctx,
                "Its leagues, events and standings go with it. This can't be undone.",
                13.5f,
                -7695187,
            ),
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        card.addView(removal, LinearLayout.LayoutParams(-1, -2))
        card.addView(
            uiTertiaryDanger(ctx, "Delete the brand") { deleteSheet() }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            },
            LinearLayout.LayoutParams(-2, -2).apply {
                // The 44dp start margin matches the icon tile's width.
                topMargin = ctx.dp(4); leftMargin = ctx.dp(44)
            },
        )
        into.addView(card, LinearLayout.LayoutParams(-1, -2))
    }

    // The sheet stays open with an error until deleteConfirmed accepts the typed text against the
    // trimmed brand name; only then does it close and call remove with that name.
    private fun deleteSheet() {
        val real = (profile?.str("name") ?: brandName).trim()
        val box = UiField(ctx, real, InputType.TYPE_CLASS_TEXT, null)
        uiFormSheet(ctx, "Delete the brand?") { panel, close ->
            panel.addView(
                label(
                    ctx,
                    "Its leagues, events and standings go with it. This can't be undone. " +
                        "Type “$real” to confirm.",
                    14f,
                    -1711276033,
                ).apply { setPadding(0, ctx.dp(8), 0, ctx.dp(12)) },
            )
            panel.addView(box, LinearLayout.LayoutParams(-1, -2))
            panel.addView(
                uiDestructive(ctx, "Delete for good") {
                    if (!deleteConfirmed(box.text, real)) {
                        box.setError("Type the brand's name exactly.")
                        return@uiDestructive
                    }
                    close()
                    remove(real)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
            )
            panel.addView(
                uiSecondary(ctx, "Keep") { close() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) },
            )
        }
    }

    // ── actions ────────────────────────────────────────────────────────────

    private fun tell(text: String, color: Int = -854535) = uiSnackbar(button, text, color)

    // Rechecks what paint checks, since save can also come from the Retry action. Each early
    // return sets the field error instead of saving.
    private fun save() {
        if (busy) return
        val newName = name.text.trim()
        if (newName.isEmpty()) return name.setError("Give the brand a name.")
        if (newName.length > NAME_MAX) return name.setError("Up to 255 characters.")

        val newAbout = about.text.trim()
        val body = JSONObject().put("name", newName)
        if (newAbout.isEmpty()) body.put("description", JSONObject.NULL) else body.put("description", newAbout)

        // The place's fields and the brand's links ride on the same patch.
        place.placePatch(body).put("socialLinks", place.socialLinks())
        busy = true
        button.setBusy(true)
        Api.brandProfileSave(ctx, orgId, body) { res ->
            busy = false
            button.setBusy(false)
            when (res) {
                is Api.Res.Ok -> {
                    // The new baseline makes profileDirty false again. Writing the name into
                    // profile lets later draws use it, and paint runs instead of a full redraw, so
                    // the form is not rebuilt.
                    origName = newName
                    origAbout = newAbout
                    profile = (profile ?: JSONObject()).put("name", newName)
                    paint()
                    tell("Saved.")
                }
                is Api.Res.Err -> uiSnackbar(button, res.message, -495247, "Retry") { save() }
            }
        }
    }

    // One leading "@" is removed, so "@sam" and "sam" invite the same person.
    private fun addAdmin() {
        if (busy) return
        val who = invite.text.trim().removePrefix("@")
        if (who.isEmpty()) return invite.setError("Whose username?")

        busy = true
        // Only paint runs here, so the Save button goes not ready while the invite is pending.
        paint()
        Api.brandAdminAdd(ctx, orgId, who, full = inviteFull) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    // Captured before inviteFull is reset so the message names the rights just
                    // granted.
                    val full = inviteFull
                    invite.input.setText("")
                    inviteFull = false
                    tell("$who ${if (full) "has full rights on this brand." else "can help run this brand."}")
                    reloadAdmins()
                }
                is Api.Res.Err -> {
                    paint()
                    // The typed username stays in the field with the server's message under it.
                    invite.setError(res.message)
                }
            }
        }
    }

    // full is the new rights value; on success the admin list is fetched again and the page
    // redrawn.
    private fun setRights(userId: String, who: String, full: Boolean) {
        if (busy) return
        busy = true
        paint()
        Api.brandAdminRights(ctx, orgId, userId, full) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    tell("$who ${if (full) "has full rights." else "can help, without full rights."}")
                    reloadAdmins()
                }
                is Api.Res.Err -> {
                    paint()
                    tell(res.message, -495247)
                }
            }
        }
    }

    // Runs only after the confirmation sheet from askRemove.
    private fun removeAdmin(userId: String, who: String) {
        if (busy) return
        busy = true
        paint()
        Api.brandAdminRemove(ctx, orgId, userId) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    tell("$who no longer runs this brand.")
                    reloadAdmins()
                }
                is Api.Res.Err -> {
                    paint()
                    tell(res.message, -495247)
                }
            }
        }
    }

    // On failure the old admin list is kept, but the page is still redrawn.
    private fun reloadAdmins() {
        Api.brandAdmins(ctx, orgId) { res ->
            (res as? Api.Res.Ok)?.json?.let { admins = it }
            redraw()
        }
    }

    // On success the screen goes to "leagues" and the message is shown with windowSnack rather
    // than the bar's snackbar, since the screen is left.
    private fun remove(real: String) {
        if (busy) return
        busy = true
        paint()
        Api.brandDelete(ctx, orgId) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> { nav?.go("leagues"); windowSnack(ctx, "“$real” is deleted.") }
                is Api.Res.Err -> { paint(); tell(res.message, -495247) }
            }
        }
    }

    // ── pictures ───────────────────────────────────────────────────────────
    //
    // Each picture is prepared to a maximum side, then uploaded on its own.

    private fun pickLogo() = pickPicture("Logo", maxSide = 512) { bytes, done ->
        Api.brandLogoUpload(ctx, orgId, bytes, done)
    }

    // The cover is prepared to a larger maximum side than the logo's 512.
    private fun pickCover() = pickPicture("Cover", maxSide = 1080) { bytes, done ->
        Api.brandCoverUpload(ctx, orgId, bytes, done)
    }

    // busy is set only once a prepared picture starts uploading, so it stays false while the
    // gallery is open and while the picture is being prepared. A null photo means nothing was
    // picked and nothing happens.
    private fun pickPicture(
        what: String,
        maxSide: Int,
        upload: (ByteArray, (Api.Res) -> Unit) -> Unit,
    ) {
        if (busy) return
        // The gallery needs an Activity; any other context shows the message and stops.
        val host = ctx as? Activity
            ?: return tell("Cannot open the gallery from here.", -495247)

        val opened = PhotoPick.open(host) { photo ->
            if (photo == null) return@open
            PhotoPick.prepare(ctx, photo, side = maxSide) { bytes, fault ->
                if (bytes == null) return@prepare tell(fault ?: "That picture did not open.", -495247)
                busy = true
                paint()
                upload(bytes) { res ->
                    busy = false
                    when (res) {
                        is Api.Res.Ok -> { tell("$what set."); refreshPictures() }
                        is Api.Res.Err -> { paint(); tell(res.message, -495247) }
                    }
                }
            }
        }
        // open returning false means no app handled the request, so the callback above will not
        // run.
        if (!opened) tell("No gallery app answered.", -495247)
    }

    // The logo is cleared by saving the profile with a null logoUrl, while the cover has its own
    // clear call.
    private fun dropLogo() = dropPicture(
        "Logo",
        clear = { done -> Api.brandProfileSave(ctx, orgId, JSONObject().put("logoUrl", JSONObject.NULL), done) },
    )

    private fun dropCover() = dropPicture(
        "Cover",
        clear = { done -> Api.brandCoverClear(ctx, orgId, done) },
    )

    // clear receives the completion callback that resets busy and, on success, re-reads the
    // pictures.
    private fun dropPicture(what: String, clear: ((Api.Res) -> Unit) -> Unit) {
        if (busy) return
        busy = true
        paint()
        clear { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    tell("$what removed.")
                    refreshPictures()
                }
                is Api.Res.Err -> { paint(); tell(res.message, -495247) }
            }
        }
    }

    /** Re-read the profile so the picture the person just set is the picture that is shown. */
    private fun refreshPictures() = Api.brandProfile(ctx, orgId) { res ->
        (res as? Api.Res.Ok)?.json?.let { fresh ->
            val held = profile ?: JSONObject()
            // Only the two picture keys are copied into the held profile, so its other keys are
            // left as they were; a key the fresh profile lacks is stored as JSON null. The redraw
            // below runs even when the request fails.
            held.put("logoUrl", fresh.opt("logoUrl") ?: JSONObject.NULL)
            held.put("coverUrl", fresh.opt("coverUrl") ?: JSONObject.NULL)
            profile = held
        }
        redraw()
    }

    // NAME_MAX is also the number in the "Up to 255 characters." error in save.
    companion object {
        /** The longest brand name the form accepts. */
        const val NAME_MAX = 255
    }
}
