/*
 * Shows a publication's comments and a box to write one. Each load asks for the first shown
 * comments in one request and passes the total to onCount. Each comment then gets a row with a
 * Delete or Report action. "Show more" raises shown by one page and reloads the whole list. send
 * posts one comment at a time, then clears the box and reloads.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.core.COMMENTS_PAGE
import com.zenvotor.app.core.commentDeleted
import com.zenvotor.app.core.commentSendable
import com.zenvotor.app.core.normalizeCommentBody
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * The comments of one publication, oldest first, with a box to write one. The writer of a
 * comment, and the author of the publication ([traceAuthorId]), can delete it; anyone else can
 * report it. [onCount] gets the comment count after every load, so the feed row keeps in step.
 */
class CommentsScreen(
    ctx: Context,
    private val traceId: String,
    private val traceAuthorId: String?,
    private val onCount: (Int) -> Unit,
) : ApiScreen(ctx, "comments", "No comments yet. Be the first.") {

    override val parentTitle = "traces"
    /** How many comments the screen asks for; "show more" adds a page. */
    private var shown = COMMENTS_PAGE
    /**
     * A single-line text box that capitalises sentences; footer places it beside Send.
     */
    private val input = uiInput(ctx, "Add a comment…", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    /**
     * Blocks a second post while one is in flight.
     */
    private var sending = false

    override fun footer(into: LinearLayout) {
        into.addView(ctx.row(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(input.free(), LinearLayout.LayoutParams(0, -2, 1f))
            addView(uiPrimary(ctx, "Send") { send() })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
    }

    /**
     * Always asks for page 1 with a size of shown, so more comments mean a larger single fetch.
     * After two "Show more" taps it asks for 3 × COMMENTS_PAGE.
     */
    override fun load(then: (Api.Res) -> Unit) { Api.comments(ctx, traceId, 1, shown, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        val arr = j.optJSONArray("comments") ?: JSONArray()
        // Runs before the empty check, so a count of zero is reported too; the total falls back to
        // the number of comments returned.
        onCount(j.optInt("total", arr.length()))
        if (arr.length() == 0) return null
        val me = Config.userId(ctx)
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            into.addView(commentRow(c, me), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        }
        if (j.optBoolean("hasMore", false)) into.addView(uiTertiary(ctx, "Show more") {
            shown += COMMENTS_PAGE; reload()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        return ""
    }

    private fun commentRow(c: JSONObject, me: String?): View {
        // A comment without an id gets no Delete or Report action.
        val id = c.str("id") ?: ""
        val author = c.optJSONObject("author")
        val name = author?.let { it.str("displayName") ?: it.str("username") } ?: "Player"
        val body = c.str("body")
        // A deleted comment shows a dimmed placeholder in place of its body and has no actions.
        val deleted = commentDeleted(c.str("deleted_at"), body)
        return ctx.row(0, ctx.dp(10)).apply {
            addView(faceWithFlag(ctx, name, 36, author?.let { it.str("avatarUrl") }, null), LinearLayout.LayoutParams(ctx.dp(36), ctx.dp(36)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ctx.label(name, 13.5f, 0xFFF2F5F9.toInt(), true))
                addView(ctx.label(if (deleted) "Comment deleted" else body ?: "", 14f,
                    if (deleted) 0x52FFFFFF else 0xDDFFFFFF.toInt()).apply { setPadding(0, ctx.dp(2), 0, 0) })
                c.str("createdAt")?.let { addView(ctx.caption(fmtWhen(it))) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (!deleted && id.isNotEmpty()) {
                val writer = c.str("userId")
                // Delete is offered to the comment's writer and to the publication's author.
                // Everyone else, including a signed-out viewer, gets Report.
                if (me != null && (writer == me || traceAuthorId == me)) addView(uiTertiary(ctx, "Delete") {
                    Api.deleteComment(ctx, traceId, id) { r -> if (r is Api.Res.Ok) reload() else snack("Couldn't delete. Try again.", 0xFFF87171.toInt()) }
                })
                else addView(uiTertiary(ctx, "Report") {
                    ctx.openReportSheet(traceId, ReportedComment(id, name, body), this)
                })
            }
        }
    }

    private fun send() {
        val text = input.text.toString()
        // Does nothing while sending or when commentSendable rejects the text; accepted text is
        // normalised before posting.
        if (sending || !commentSendable(text)) return
        sending = true
        Api.postComment(ctx, traceId, normalizeCommentBody(text)) { r ->
            sending = false
            // The box is cleared only on success, so the text stays there after a failure and can
            // be sent again.
            if (r is Api.Res.Ok) { input.setText(""); reload() }
            else snack((r as? Api.Res.Err)?.message ?: "Couldn't send. Try again.", 0xFFF87171.toInt())
        }
    }
}
