/*
 * Supplies the club-specific parts of a club chat on top of ClubChatScreen. These are a header
 * with the club mark, name and member count, and message loading and sending sent to the club's
 * endpoints by clubId.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.core.clubRoomSubtitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Chat room for one club. The header is built from the club data passed in;
 * messages are loaded and sent through the club's room endpoints.
 */
class ClubRoomScreen(
    ctx: Context, nav: Nav,
    private val clubId: String,
    private val clubName: String,
    private val members: Int,
    private val club: JSONObject?,
) : ClubChatScreen(ctx, nav) {

    override val parentTitle = "club"
    override val hidesBottomBar = true
    override val fieldHint = "Message your club…"
    override val emptyTitle = "Nothing said yet"
    override val emptyBody = "Say hi to your club."

    override fun buildHead(head: LinearLayout) {
        // Colour and logo fields are read only when club is non-null; otherwise null is passed for
        // each.
        fun strOrNull(key: String): String? = club?.let { str(it, key) }
        head.addView(ctx.clubMark(
            clubName,
            strOrNull("colorPrimary"),
            strOrNull("colorSecondary"),
            strOrNull("logoUrl"),
            32, 8,
        ))
        // A zero width with weight 1 lets the name column take the width left beside the 32-unit
        // mark.
        head.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(oneLine(ctx.label(clubName, 16f, 0xFFF2F5F9.toInt(), true)))
            addView(ctx.label(clubRoomSubtitle(members), 12f, 0x99FFFFFF.toInt())
                .apply { setPadding(0, ctx.dp(2), 0, 0) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun loadMessages(limit: Int, then: (Api.Res) -> Unit) = Api.clubMessages(ctx, clubId, limit, then)

    override fun postMessage(text: String, then: (Api.Res) -> Unit) = Api.clubSend(ctx, clubId, text, then)

    companion object { const val CHAT_POLL_MS = 8_000L }
}
