/*
 * Runs a club's invite screen, where players are invited either by name or through shareable join
 * links. The links part comes from load, which stores the server's links in linkRows; fill and
 * paintLinks then draw them. The search part lives in the header and runs apart from that load:
 * find searches users, then fetches each hit's relation to the club before paintResults draws the
 * rows. Sending an invite, creating a link and turning one off all update relations or linkRows in
 * place, repaint only the affected container and call markStale, instead of reloading the screen.
 * searchSeq ties each search response to the query that started it.
 */
package com.zenvotor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.CLUB_LINK_EXPIRY_DAYS
import com.zenvotor.app.core.clubJoinUrl
import com.zenvotor.app.core.clubInviteRelationChip
import com.zenvotor.app.core.clubLinkChip
import com.zenvotor.app.core.clubLinkDurationLabel
import com.zenvotor.app.core.clubLinkMeta
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Club invite screen — invite links and in-app invites on one surface.
 * Invite by name to mark a player as INVITED; a search row shows each
 * hit's relation (Invite / Invited / Member). Invite links carry a named
 * expiry and show their status beside every link.
 */
class ClubInviteScreen(
    ctx: Context,
    nav: Nav,
    private val clubId: String,
    private val clubName: String,
) : ApiScreen(ctx, "", "", nav) {

    override val showsStatus = false
    override val parentTitle = "club"
    override val hideKeyboardOnDrag = true

    // Result rows live in their own container so searching can repaint
    // only them.
    private val results = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Rebuilt from scratch by paintLinks. linksHead is a separate container so the count heading
     * can be redrawn along with the cards.
     */
    private val links = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val linksHead = FrameLayout(ctx)
    /**
     * Each query the field reports goes to find.
     */
    private val search: UiSearchField = UiSearchField(ctx, "Search players") { find(it) }
    /**
     * Users from the latest completed search, minus the signed-in user; paintResults draws one row
     * for each.
     */
    private var hits = listOf<JSONObject>()
    /**
     * Maps user id to relation string. It is filled from the server after each search and set to
     * "invited" locally after a successful invite, so a repaint shows the new state without
     * another request.
     */
    private val relations = HashMap<String, String>()
    /**
     * Raw links array from the last load. Create and revoke edit this array directly, so
     * paintLinks can redraw without a fetch.
     */
    private var linkRows = JSONArray()
    /**
     * Expiry choice sent to the create call. As a field it keeps the last pick across openings of
     * the create sheet; it starts at 7 and is matched against CLUB_LINK_EXPIRY_DAYS to mark the
     * selected row.
     */
    private var linkDays: Int? = 7
    /**
     * Bumped on every find call. Callbacks compare it with the value they captured and drop their
     * response when a newer query has started.
     */
    private var searchSeq = 0
    /**
     * Nothing in this class sets it back to false, so once expanded the full inactive list stays
     * shown on every repaint.
     */
    private var showAllInactive = false

    override fun header(into: LinearLayout) {
        into.addView(dsPageTitle(ctx, "Invite players", "Find a player by name, or send a link."))
        into.addView(ctx.uiSectionHead("Invite by name"))
        into.addView(search.free(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        into.addView(results.free(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun loading(into: LinearLayout) {
        into.addView(uiSkeletonLine(ctx, 0.30f, 14, 28))
        into.addView(
            uiSkeleton(ctx, h = 52, r = 12),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 12) },
        )
        repeat(2) {
            into.addView(
                uiSkeleton(ctx, h = 110, r = 16),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) },
            )
        }
    }

    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) {
        Api.clubInviteLinks(ctx, clubId) { r ->
            linkRows = (r as? Api.Res.Ok)?.json?.optJSONArray("links") ?: JSONArray()
            then(r)
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        into.addView(linksHead.free(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        into.addView(
            ctx.label("Anyone with the link joins the club. Send each link to one person.", 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(dp(ctx, 2), 0, 0, 0) },
        )
        into.addView(
            uiPrimary(ctx, "+  Create invite link") { createSheet() },
            gap(14),
        )
        into.addView(links.free(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Runs after linksHead and links are attached to the page, filling both from linkRows.
        paintLinks()
        return ""
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, top) }

    private fun tell(text: String, color: Int = 0xFFF2F5F9.toInt()) = results.uiSnackbar(text, color)

    // --- search ---

    private fun find(q: String) {
        // The counter is bumped before the length check, so a short query also voids pending
        // callbacks. For example, if "ab" is in flight and the user deletes back to "a", the "ab"
        // response is dropped rather than repainting over the cleared list.
        val seq = ++searchSeq
        if (q.length < 2) {
            hits = emptyList()
            paintResults(q)
            return
        }
        Api.searchUsers(ctx, q) { r ->
            if (seq != searchSeq) return@searchUsers  // a newer query is in flight
            val arr = (r as? Api.Res.Ok)?.json?.optJSONArray("users") ?: JSONArray()
            val all = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // Leave out the signed-in user.
            val users = all.filter { str(it, "id") != Config.userId(ctx) }
            // With no users left there is nothing to look up, so the relations request is skipped
            // and the empty state is painted.
            if (users.isEmpty()) {
                hits = emptyList()
                paintResults(q)
                return@searchUsers
            }
            val ids = users.mapNotNull { str(it, "id") }
            Api.clubInviteRelations(ctx, clubId, ids) { rr ->
                if (seq != searchSeq) return@clubInviteRelations
                // Cleared so relations from a previous search don't carry over. If this call
                // fails, the map stays empty and the hits are painted without relation data.
                relations.clear()
                (rr as? Api.Res.Ok)?.json?.optJSONObject("relations")?.let { rel ->
                    for (k in rel.keys()) relations[k] = rel.optString(k)
                }
                hits = users
                paintResults(q)
            }
        }
    }

    private fun paintResults(q: String) {
        results.removeAllViews()
        // The decision rests on q rather than hits, so a one-letter query shows nothing at all,
        // not even the "Nobody by that name" state.
        if (q.length < 2) return  // a 1-char query waits for the second letter
        if (hits.isEmpty()) {
            results.addView(ctx.uiPartEmpty(R.drawable.ic_search, "Nobody by that name.", null), gap(10))
            return
        }
        results.addView(uiSettingCard(ctx, hits.map { personRow(it) }), gap(10))
    }

    private fun personRow(u: JSONObject): View {
        // A missing id becomes "", which is the key used for the relations lookup and for the
        // invite.
        val uid = str(u, "id") ?: ""
        // Falls back from display name to username to the word "player". The result is used for
        // the avatar, the title and the sheet heading.
        val who = str(u, "displayName") ?: str(u, "username") ?: "player"
        val row = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 68)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
        }
        row.addView(clubFace(ctx, who, str(u, "avatarUrl"), 44))
        row.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(oneLine(ctx.label(who, 15f, 0xFFF2F5F9.toInt(), bold = true)))
                str(u, "username")?.let { un ->
                    addView(
                        oneLine(ctx.label("@$un", 13.5f, 0xFF8A94AD.toInt()))
                            .apply { setPadding(0, dp(ctx, 3), 0, 0) },
                    )
                }
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        // A null chip label gives the Invite pill that opens inviteSheet. The labels MEMBER and
        // INVITED get badges, and any other label a quiet chip.
        when (val rel = clubInviteRelationChip(relations[uid])) {
            null -> row.addView(dsOutlinePill(ctx, "Invite", 0xFF22D3EE.toInt()) { inviteSheet(uid, who, u) })
            "MEMBER" -> row.addView(ctx.uiBadge(rel, 0xFF22D3EE.toInt()))
            "INVITED" -> row.addView(ctx.uiBadge(rel))
            else -> row.addView(uiQuietChip(ctx, rel))
        }
        return row
    }

    private fun inviteSheet(uid: String, who: String, u: JSONObject) = uiFormSheet(ctx, "Invite $who") { panel, close ->
        panel.addView(
            row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(ctx, 6), 0, 0)
                addView(clubFace(ctx, who, str(u, "avatarUrl"), 28))
                str(u, "username")?.let { addView(ctx.label("@$it", 14f, 0x99FFFFFF.toInt())) }
            },
        )
        panel.addView(ctx.uiCaption("Note (optional)", top = 16))
        val note = UiField(
            ctx,
            "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            max = 500,
            lines = 3..5,
        )
        panel.addView(note, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        panel.addView(
            ctx.label("They'll see it with the invitation.", 12f, 0x52FFFFFF)
                .apply { setPadding(dp(ctx, 2), dp(ctx, 2), 0, 0) },
        )
        // lateinit lets the click lambda refer to its own button, so it can set busy while the
        // request runs.
        lateinit var send: UiPrimaryButton
        send = UiPrimaryButton(ctx, "Send invitation") {
            send.busy = true
            // The note is trimmed, and a blank note is sent as null rather than as an empty
            // string.
            Api.clubInviteUser(ctx, clubId, uid, note.text.toString().trim().ifEmpty { null }) { r ->
                send.busy = false
                when (r) {
                    is Api.Res.Ok -> {
                        close()
                        relations[uid] = "invited"
                        // Only the result rows are repainted, using the field's current query, so
                        // the row for this user switches from the Invite pill to its invited
                        // badge.
                        paintResults(search.query)
                        markStale()
                        tell("Invited $who. They'll answer from their Clubs screen.")
                    }
                    is Api.Res.Err -> panel.uiSnackbar(r.message, 0xFFE0A800.toInt())
                }
            }
        }
        panel.addView(send, gap(18))
    }

    // --- invite links ---

    private fun paintLinks() {
        // Both containers are cleared first, so repeated calls never duplicate cards or headings.
        links.removeAllViews()
        val all = (0 until linkRows.length()).mapNotNull { linkRows.optJSONObject(it) }
        linksHead.removeAllViews()
        linksHead.addView(
            ctx.dsCountHead("Invite links", all.size.takeIf { it > 0 }),
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        if (all.isEmpty()) {
            links.addView(
                ctx.uiPartEmpty(R.drawable.ic_link, "No links yet.", null),
                gap(14),
            )
            return
        }
        // Links in state "ok" are always listed first and in full. Others are capped at five until
        // the user expands them; for example, 8 inactive links give 5 cards plus a "Show all (8)"
        // button.
        val active = all.filter { str(it, "state") == "ok" }
        val inactive = all.filter { str(it, "state") != "ok" }
        active.forEach { links.addView(linkCard(it), gap(10)) }
        val shown = if (showAllInactive) inactive else inactive.take(5)
        shown.forEach { links.addView(linkCard(it), gap(10)) }
        if (!showAllInactive && inactive.size > 5) {
            links.addView(
                uiTertiary(ctx, "Show all (${inactive.size})") {
                    showAllInactive = true
                    paintLinks()
                },
                gap(6),
            )
        }
    }

    private fun linkCard(l: JSONObject): View {
        val ok = str(l, "state") == "ok"
        // url can be null, which is why the label below falls back to "link" and the action row is
        // skipped.
        val url = clubJoinUrl(Config.siteBase(ctx), str(l, "token"))
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.addView(
            row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ctx.label(url?.removePrefix("https://") ?: "link", 12f, if (ok) 0xFFF2F5F9.toInt() else 0x52FFFFFF)
                        .apply { typeface = Fonts.digits(0); maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(if (ok) ctx.uiBadge(clubLinkChip(str(l, "state")), 0xFF22D3EE.toInt()) else ctx.uiBadge(clubLinkChip(str(l, "state")), 0x52FFFFFF))
            },
        )
        // The meta line is built from state, usedBy, usesCount and the parsed expiry, measured
        // against the current clock at paint time.
        val expiresAt = parseIso(str(l, "expiresAt"))
        card.addView(
            ctx.label(
                clubLinkMeta(str(l, "state"), str(l, "usedBy"), l.optInt("usesCount", 0), expiresAt, System.currentTimeMillis()),
                13.5f,
                if (ok) 0x99FFFFFF.toInt() else 0x52FFFFFF,
            ).apply { setPadding(0, dp(ctx, 6), 0, 0) },
        )
        // Copy, Share and Turn off appear only on active links that produced a URL.
        if (ok && url != null) {
            card.addView(
                row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(ctx, 12), 0, 0)
                    addView(dsOutlinePill(ctx, "Copy", 0xFF22D3EE.toInt()) { copy(url); tell("Copied.") })
                    addView(dsOutlinePill(ctx, "Share", 0xFF22D3EE.toInt()) { share(url) })
                    addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
                    val id = l.optString("id")
                    addView(
                        uiOverflow(ctx, listOf("Turn off" to { turnOffSheet(id) }), destructive = setOf("Turn off")),
                    )
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }
        return card
    }

    private fun createSheet() = uiFormSheet(ctx, "New invite link") { panel, close ->
        panel.addView(
            ctx.label("The link works for one person, until it expires.", 14f, 0x99FFFFFF.toInt())
                .apply { setPadding(0, dp(ctx, 6), 0, 0) },
        )
        panel.addView(ctx.uiCaption("Link lasts", top = 16))
        val expiryList = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The expiry choices are built in their own container, so a tap can rebuild just that list
        // while the rest of the sheet stays as it is.
        paintExpiryList(expiryList)
        panel.addView(expiryList)
        lateinit var create: UiPrimaryButton
        create = UiPrimaryButton(ctx, "Create and share") {
            create.busy = true
            // Sends whichever expiry is selected in linkDays when the button is tapped.
            Api.clubInviteLinkCreate(ctx, clubId, linkDays) { r ->
                create.busy = false
                when (r) {
                    is Api.Res.Ok -> {
                        close()
                        val l = r.json?.optJSONObject("link")
                        val url = clubJoinUrl(Config.siteBase(ctx), if (l != null) str(l, "token") else null)
                        if (l != null) {
                            // Newest first.
                            val fresh = JSONArray().put(l)
                            for (i in 0 until linkRows.length()) fresh.put(linkRows.opt(i))
                            linkRows = fresh
                            paintLinks()
                        }
                        markStale()
                        // url is null when the response has no link or the link has no token; then
                        // nothing is copied or shared.
                        if (url != null) {
                            copy(url)
                            tell("Link created and copied.")
                            share(url)
                        }
                    }
                    is Api.Res.Err -> panel.uiSnackbar(r.message, 0xFFE0A800.toInt())
                }
            }
        }
        panel.addView(create, gap(14))
    }

    /**
     * Draws one radio-style row per entry in CLUB_LINK_EXPIRY_DAYS. The row whose value equals
     * linkDays gets the accent ring, the filled inner dot and the accent label.
     */
    private fun paintExpiryList(into: LinearLayout) {
        into.removeAllViews()
        CLUB_LINK_EXPIRY_DAYS.forEach { days ->
            val selected = days == linkDays
            val row = row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 48)
                setPadding(dp(ctx, 4), 0, dp(ctx, 4), 0)
                background = rectRipple(ctx, dpf(ctx, 10), null)
                isClickable = true
            }
            row.addView(
                FrameLayout(ctx).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.TRANSPARENT)
                        setStroke(dp(ctx, 2), if (selected) 0xFF22D3EE.toInt() else 0x52FFFFFF)
                    }
                    if (selected) addView(
                        View(ctx).apply {
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(0xFF22D3EE.toInt())
                            }
                        },
                        FrameLayout.LayoutParams(dp(ctx, 10), dp(ctx, 10), Gravity.CENTER),
                    )
                },
                LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)),
            )
            row.addView(
                ctx.label(clubLinkDurationLabel(days), 15f, if (selected) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            // A tap stores the choice and redraws the whole list, which moves the selection mark
            // to this row.
            row.setOnClickListener {
                linkDays = days
                paintExpiryList(into)
            }
            into.addView(row)
        }
    }

    private fun turnOffSheet(linkId: String) = ctx.uiConfirmSheet(
        "Turn off this link?",
        "It stops working for anyone who has it.",
        "Turn off",
        "Cancel",
    ) {
        // Runs only after the user confirms the sheet.
        Api.clubInviteLinkRevoke(ctx, clubId, linkId) { r ->
            when (r) {
                is Api.Res.Ok -> {
                    // The matching link is marked "revoked" in place, so the next paintLinks moves
                    // its card into the inactive group without its action row.
                    for (i in 0 until linkRows.length()) {
                        val o = linkRows.optJSONObject(i) ?: continue
                        if (o.optString("id") == linkId) o.put("state", "revoked")
                    }
                    paintLinks()
                    markStale()
                    tell("Link turned off.")
                }
                is Api.Res.Err -> tell(r.message, 0xFFF87171.toInt())
            }
        }
    }

    private fun copy(text: String) {
        // Any failure is swallowed, and a null clipboard service is skipped silently. Callers
        // still show "Copied." either way.
        runCatching {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("Club invite link", text))
        }
    }

    private fun share(url: String) {
        // If no app can handle the chooser, startActivity throws, and onFailure shows a message
        // instead.
        runCatching {
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Join $clubName on Zenvotor: $url")
            }
            ctx.startActivity(Intent.createChooser(i, "Send invite link"))
        }.onFailure { tell("Couldn't open sharing.", 0xFFF87171.toInt()) }
    }
}
