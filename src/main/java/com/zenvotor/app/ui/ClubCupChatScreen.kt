package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The clubs' discussion for a club cup — the captains/officers of every team in it,
 * instead of one club's own chat. The head carries the host club's mark when there
 * is one. Everything else — the bubbles, the keyboard handling — is
 * [ClubChatScreen]'s.
 */
class ClubCupChatScreen(
    ctx: Context, nav: Nav,
    private val cupId: String, private val cupName: String,
    private val host: JSONObject?,
) : ClubChatScreen(ctx, nav) {

    // The host club's mark when there is one, else the cup name alone.
    override fun buildHead(head: LinearLayout) {
        // Without a host, the mark is built from the cup name, so the head still shows initials
        // and default colours.
        val hostName = host?.str("name") ?: cupName
        head.addView(clubMark(ctx, hostName, host?.str("colorPrimary"), host?.str("colorSecondary"),
            host?.str("logoUrl"), 32, 8))
        head.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(oneLine(ctx.label("$cupName \u00b7 Chat", 16f, 0xFFF2F5F9.toInt(), true)))
            addView(ctx.label("Captains and officers of all clubs in $cupName", 12f, 0x99FFFFFF.toInt()).apply {
                maxLines = 2; setPadding(0, ctx.dp(2), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    override val parentTitle = "competition"
    override val hidesBottomBar = true

    /**
     * There is no earlier-page limit here, and loadMessages below does not forward its limit to
     * the API either.
     */
    override val earlierLimit: Int? = null

    /**
     * The limit argument is ignored, and each load requests the cup thread by id alone.
     */
    override fun loadMessages(limit: Int, then: (Api.Res) -> Unit) =
        Api.clubCupMessages(ctx, cupId, then)
    override fun postMessage(text: String, then: (Api.Res) -> Unit) =
        Api.clubCupSend(ctx, cupId, text, then)

    // Who spoke, and for which club.
    override fun nameOf(m: JSONObject): String =
        listOfNotNull(m.str("author") ?: "player", m.str("clubName")).joinToString(" \u00b7 ")

    override val fieldHint = "Message the clubs\u2026"
    override val emptyTitle = "Nothing said yet"
    override val emptyBody = "Agree on dates and venues here."
}
