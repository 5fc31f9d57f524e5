/*
 * Settings hub for one club. load fetches the club detail and keeps the whole response in detail,
 * and fill then builds the page from that cached object. Members who can't manage the club are
 * sent away. Managers get a preview card and five rows, each of which pushes a settings sub-screen
 * with a callback that marks this screen stale. Captains also get a delete row, which opens a
 * confirmation sheet; deleteClub then sends the request, guarded by the deleting flag, and on
 * success navigates to the offline route.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ClubRole
import com.zenvotor.app.core.clubCanInvite
import com.zenvotor.app.core.clubCanManage
import com.zenvotor.app.core.clubInviteSummary
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubRole
import com.zenvotor.app.core.clubVisibilityLabel
import com.zenvotor.app.core.deleteConfirmed
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** Club settings hub: the list of settings pages for members who can manage the club. */
class ClubSettingsScreen(
    ctx: Context, nav: Nav, private val clubId: String, private val title: String,
) : ApiScreen(ctx, "", "", nav) {
    override val parentTitle: String = "club"
    override val showsStatus: Boolean = false
    /**
     * Written by load and read by fill and the row actions.
     */
    private var detail: JSONObject? = null
    /**
     * True while a delete request is in flight.
     */
    private var deleting = false

    /** Loading placeholder: a title line, the preview card and five rows shaped like the hub's rows. */
    override fun loading(into: LinearLayout) {
        into.addView(ctx.uiSkeletonLine(0.5f, 28, 8))
        into.addView(ctx.uiSkeleton(120), gap(14))
        // Five skeleton rows stand in for the five settings rows, with the same 16 and then 10 dp
        // gaps.
        repeat(5) { i -> into.addView(ctx.uiSkeleton(64, 16), gap(if (i == 0) 16 else 10)) }
    }

    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(-1, -2))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) =
        Api.club(ctx, clubId) { r -> detail = (r as? Api.Res.Ok)?.json; then(r) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // fill returns null when the detail or its club object is missing, and returns an empty
        // string once it has built the page or started the redirect.
        val detail = detail ?: return null
        val club = detail.optJSONObject("club") ?: return null
        val role = clubRole(str(detail, "myRole"))
        // The name in the response wins over the title the screen was opened with, so a rename
        // shows up after a reload.
        val currentTitle = str(club, "name") ?: title

        // Members who can't manage leave settings; those allowed to invite land on the invite screen instead.
        if (!clubCanManage(role)) {
            // Navigation is posted so it runs after fill returns. The isTop check keeps it from
            // popping some other screen that reached the top in the meantime.
            into.post {
                val nav = nav ?: return@post
                if (nav.isTop(this)) nav.pop()
                if (clubCanInvite(role)) nav.push(ClubInviteScreen(ctx, nav, clubId, currentTitle))
            }
            return ""
        }

        into.addView(ctx.dsPageTitle("Club settings", "How your club looks, where it plays and who joins."))
        into.addView(ctx.clubOwnPreview(club, currentTitle), gap(16))
        // Place joins the place line and a non-blank venue with " · ", for example "Leeds, United
        // Kingdom · Oak Park". With neither part present the string is empty, and the row shows
        // "Not set".
        val place = listOfNotNull(
            clubPlaceLine(str(club, "city"), countryNameOf(str(club, "countryCode"))),
            str(club, "homeVenueName")?.takeIf(String::isNotBlank),
        ).joinToString(" · ")
        // Every sub-screen gets this callback, so a save made there marks this hub stale.
        val changed: () -> Unit = { markStale() }
        val rows = listOf<Pair<Triple<Int, String, String>, () -> Unit>>(
            Triple(R.drawable.ic_edit, "Profile", currentTitle) to {
                nav?.let { it.push(ClubProfileSettings(ctx, it, clubId, club, changed)) }
            },
            Triple(R.drawable.ic_pin, "Place", place.ifEmpty { "Not set" }) to {
                nav?.let { it.push(ClubPlaceSettings(ctx, it, clubId, club, changed)) }
            },
            Triple(R.drawable.ic_palette, "Look", "Logo, wallpaper, colours") to {
                nav?.let { it.push(ClubLookSettings(ctx, it, clubId, changed)) }
            },
            Triple(R.drawable.ic_lock, "Privacy", clubVisibilityLabel(str(club, "visibility") ?: "open")) to {
                // A missing visibility counts as "open", both in the row label and in the value
                // passed to the privacy screen.
                nav?.let { it.push(ClubPrivacySettings(ctx, it, clubId, str(club, "visibility") ?: "open", detail.optInt("pendingApplications", 0), changed)) }
            },
            Triple(R.drawable.ic_people, "Invite players",
                clubInviteSummary(detail.optInt("inviteLinksActive", 0), detail.optInt("invitesPending", 0))) to {
                // The invite counts shown on this row can change on the invite screen, so the hub
                // is marked stale before that screen is pushed.
                markStale(); nav?.let { it.push(ClubInviteScreen(ctx, it, clubId, currentTitle)) }
            },
        )
        rows.forEachIndexed { i, (spec, onTap) -> into.addView(ctx.clubSettingsRow(spec.first, spec.second, spec.third, onTap), gap(if (i == 0) 24 else 10)) }
        // Only the captain gets the delete row; other managers see the five rows alone.
        if (role == ClubRole.CAPTAIN)
            into.addView(ctx.clubDangerRow("Delete club", "Members leave the club") { deleteSheet(currentTitle) }, gap(24))
        return ""
    }

    private fun deleteSheet(name: String) {
        // The trimmed club name is both the sheet's title and the text the user must type.
        val expected = name.trim()
        val field = UiField(ctx, expected, InputType.TYPE_CLASS_TEXT, null)
        ctx.uiFormSheet("Delete $expected?") { panel, dismiss ->
            panel.addView(ctx.label("Members leave the club. If the club has nights, fixtures, competitions or posts, it is closed instead and its history stays visible. Type “$expected” to confirm.", 14f, 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(8), 0, ctx.dp(12)) })
            panel.addView(field, LinearLayout.LayoutParams(-1, -2))
            panel.addView(ctx.uiDestructive("Delete club") {
                // On a mismatch the field shows an error and the sheet stays open; only a match
                // dismisses the sheet and sends the request.
                if (!deleteConfirmed(field.text, expected)) { field.error = "Type the club's name exactly."; return@uiDestructive }
                dismiss(); deleteClub()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
            panel.addView(ctx.uiSecondary("Keep the club") { dismiss() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        }
    }

    private fun deleteClub() {
        // Repeated taps send no second request while one is in flight. The flag is cleared in the
        // callback for both success and error.
        if (deleting) return; deleting = true
        Api.clubDelete(ctx, clubId) { r ->
            deleting = false
            when (r) {
                is Api.Res.Ok -> {
                    // A "club" value of "closed" means the club was closed instead of deleted, and
                    // it picks which message is shown.
                    val closed = r.json?.let { str(it, "club") } == "closed"
                    // Leave the deleted club's screens for the offline route.
                    nav?.go("offline"); ctx.windowSnack(if (closed) "Club closed — its history stays." else "Club deleted.")
                }
                is Api.Res.Err -> ctx.windowSnack(r.message, 0xFFF87171.toInt())
            }
        }
    }

    /**
     * Layout params for full width and wrapped height, with the given top margin in dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }
}
