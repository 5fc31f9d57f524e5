/*
 * Builds the screen for joining a club from an invite token on top of ApiScreen. load fetches the
 * preview, and fill draws the club hero, about text and member count, then one of three endings:
 * already a member, a member of another club, or invited. Each ending puts its own action, or
 * none, in the bottom bar through pin. loading and failed also set the bar, and a 404 or a
 * non-"ok" state leads to dead, which hides the bar. press sends one join request at a time, and
 * clubName, set by fill, names the club page and the welcome snackbar.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubJoinRefusalReloads
import com.zenvotor.app.core.clubLinkDeadTexts
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * Join a club through an invite link: the link's token loads a preview of the club, and the
 * pinned button joins it. Dead links show an empty state that leads to the club directory.
 */
class JoinClubScreen(
    ctx: Context,
    nav: Nav,
    private val token: String,
) : ApiScreen(ctx, "", "", nav) {

    override val showsStatus = false

    /**
     * Holds at most one view, which pin replaces; it is hidden when there is nothing to show.
     */
    private val bar = uiPinnedBar(ctx)
    /**
     * Created once and reused across reloads; fill resets its label and busy look each time it is
     * pinned.
     */
    private val join = UiPrimaryButton(ctx, "Join") { press() }
    /**
     * True from press until the join response arrives; it blocks repeat presses and is what
     * interceptBack returns.
     */
    private var busy = false
    /**
     * Stays "Club" until fill reads a name; press uses it for the new page title and the greeting.
     */
    private var clubName = "Club"

    /** The screen's content above a bar pinned to the bottom edge. */
    override fun view(): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Weight 1 with zero height gives the content all the room the bar does not take.
        addView(super.view(), LinearLayout.LayoutParams(-1, 0, 1f))
        addView(bar, LinearLayout.LayoutParams(-1, -2))
    }

    override fun interceptBack(proceed: () -> Unit): Boolean =
        // Back is held while a join request is in flight.
        busy

    /**
     * Clears the bar first, so views from an earlier state never pile up; null hides the bar so it
     * takes no space.
     */
    private fun pin(v: View?) {
        bar.removeAllViews()
        if (v == null) { bar.visibility = View.GONE; return }
        bar.visibility = View.VISIBLE
        bar.addView(free(v), LinearLayout.LayoutParams(-1, -2))
    }

    override fun loading(into: LinearLayout) {
        into.addView(clubHeroSkeleton(ctx), gap(4))              // the reveal's height up front
        into.addView(uiSkeletonLine(ctx, 1f, 14, 14))
        into.addView(uiSkeletonLine(ctx, 1f, 14, 8))
        into.addView(uiSkeletonLine(ctx, 0.7f, 14, 8))
        into.addView(uiSkeleton(ctx, 76, 14), gap(16))  // the stats well
        into.addView(uiSkeleton(ctx, 120), gap(16))     // the invitation card
        // While loading, the bar shows a 52dp skeleton in the button's place.
        pin(uiSkeleton(ctx, 52, 12))
    }

    /**
     * Both paths return true. A 404 becomes the dead-link state with no server state, and any
     * other error hides the bar and offers a retry through reload.
     */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        if (err.code == 404) { dead(into, null); return true }   // dead link ≠ retryable error
        pin(null)
        into.addView(
            uiErrorState(ctx) { reload() },
            LinearLayout.LayoutParams(-1, -2),
        )
        return true
    }

    override fun load(then: (Api.Res) -> Unit) = Api.clubLinkPreview(ctx, token, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // A missing body or club object returns null before any view is added or pinned.
        val b = ok.json ?: return null
        val club = b.optJSONObject("club") ?: return null
        val name = str(club, "name") ?: "Club"
        clubName = name
        val clubId = str(club, "id")
        // Already a member of this club: offer to open it instead of joining.
        val welcome = b.optBoolean("alreadyMember", false) && clubId != null
        val state = str(b, "state")
        // A non-member whose state is missing or anything but "ok" gets the dead-link view, worded
        // from that state.
        if (!welcome && state != "ok") { dead(into, state); return "" }
        val closed = str(club, "visibility") == "closed"
        val city = str(club, "city")
        // A nested country name wins; otherwise the name comes from countryCode.
        val country = club.optJSONObject("country")?.let { str(it, "name") }
            ?: countryNameOf(str(club, "countryCode"))
        into.addView(
            clubShowcaseHero(
                ctx, club, name,
                clubPlaceLine(city, country), closed, closed,
            ),
            gap(4),
        )
        // The club's about text, when it has one.
        str(club, "description")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            into.addView(uiAbout(ctx, it), gap(12).apply { leftMargin = dp(ctx, 2) })
        }
        // Defaults to 0. Only exactly 1 takes the singular, so 0 reads "Members".
        val members = club.optInt("memberCount", 0)
        into.addView(
            row(ctx, 0, 0).apply {
                background = homeWell(ctx, 14)
                setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
                addView(
                    clubStat(ctx, R.drawable.ic_people, members,
                        if (members == 1) "Member" else "Members"),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
            gap(16),
        )
        // Read only by the inOtherClub branch.
        val mine = b.optJSONObject("myClub")
        // Order matters: welcome is tested first, so someone already in this club never sees the
        // other-club message.
        when {
            welcome -> {
                into.addView(
                    uiMessageCard(
                        ctx, UiCardTone.PLAIN, R.drawable.ic_person, 0xFF22D3EE.toInt(),
                        "You're already in $name.", null,
                    ),
                    gap(18),
                )
                pin(uiPrimary(ctx, "Open club") {
                    val n = nav ?: return@uiPrimary
                    n.push(ClubScreen(ctx, n, clubId!!, name))
                })
            }
            b.optBoolean("inOtherClub", false) -> {
                val myName = mine?.let { str(it, "name") } ?: "your club"
                into.addView(
                    uiMessageCard(
                        ctx, UiCardTone.PLAIN, R.drawable.ic_info, 0x99FFFFFF.toInt(),
                        "You're in $myName.",
                        "A player is in one club at a time — leave $myName first to join $name.",
                    ),
                    gap(18),
                )
                // If myClub has no id, open is null and pin hides the bar.
                val open = mine?.let { str(it, "id") }?.let { myId ->
                    uiSecondary(ctx, "Open my club") {
                        val n = nav ?: return@uiSecondary
                        n.push(ClubScreen(ctx, n, myId, myName))
                    }.apply { minHeight = dp(ctx, 52) }
                }
                pin(open)
            }
            else -> {
                val card = uiMessageCard(
                    ctx, UiCardTone.ACCENT, R.drawable.ic_link, 0xFF22D3EE.toInt(),
                    "You're invited to join $name.",
                    "You'll join as a Member. The captain can change your role.",
                )
                if (closed) card.addView(
                    dsMeta(ctx, R.drawable.ic_lock, "Closed club — this link is your way in."),
                    LinearLayout.LayoutParams(-2, -2).apply {
                        topMargin = dp(ctx, 12); leftMargin = dp(ctx, 34)
                    },
                )
                into.addView(card, gap(18))
                join.text = "Join $name"
                // Clears any busy look left from an earlier press before the reload.
                join.setBusy(false)
                pin(join)
            }
        }
        return ""
    }

    private fun gap(topDp: Int) =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, topDp) }

    /**
     * state is null when reached from a 404; clubLinkDeadTexts picks the title and body from it.
     */
    private fun dead(into: LinearLayout, state: String?) {
        pin(null)
        val (title, body) = clubLinkDeadTexts(state)
        into.addView(
            uiPartEmpty(ctx, R.drawable.ic_link, title, body, "Browse clubs") {
                val n = nav ?: return@uiPartEmpty
                n.push(ClubsScreen(ctx, n, "dir"))
            },
            gap(16),
        )
    }

    private fun press() {
        if (busy) return
        busy = true
        join.setBusy(true)
        Api.clubLinkJoin(ctx, token) { r ->
            busy = false
            join.setBusy(false)
            // On a refusal, clubJoinRefusalReloads decides between reloading the preview and
            // showing the server message in a snackbar.
            when (r) {
                is Api.Res.Ok -> {
                    val id = r.json?.let { str(it, "clubId") }
                    val n = nav
                    // With a blank or missing clubId, or no nav, a successful join leaves this
                    // screen as it is.
                    if (id != null && id.isNotBlank() && n != null) {
                        // Replace this screen with the club's page and greet on the activity root.
                        if (n.isTop(this)) n.pop()
                        n.push(ClubScreen(ctx, n, id, clubName))
                        activitySnack("Welcome to $clubName!")
                    }
                }
                is Api.Res.Err ->
                    if (clubJoinRefusalReloads(r.reason)) reload()
                    else uiSnackbar(content, r.message, 0xFFE0A800.toInt())
            }
        }
    }

    /** Shows a snackbar on the activity's content view, posted to run after the current frame. */
    private fun activitySnack(text: String) {
        // Quietly does nothing when ctx is not an Activity.
        val host = (ctx as? Activity)?.findViewById<View>(android.R.id.content) ?: return
        host.post { uiSnackbar(host, text) }
    }
}
