/*
 * Builds three bottom-sheet flows for a publication: an action menu, a report form and a block
 * confirmation. The menu shows only the rows its TraceMenu enables, and each row calls close()
 * before running its TraceMenuActions callback. The report sheet keeps the chosen reason in a
 * local variable, redraws the reason list on each pick, and enables sending only once a reason is
 * set. Blocking calls Api.blockUser, and only on success records the user in TraceBlocks and runs
 * the caller's callback; both network flows report their outcome with a snackbar on the given
 * anchor.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.TRACE_REPORT_REASONS
import com.zenvotor.app.core.TraceMenu
import com.zenvotor.app.core.traceReportMessage
import com.zenvotor.app.net.Api

/* ---------- Context menu ---------- */

/**
 * A small bottom sheet with the row actions enabled in [menu]: edit caption,
 * remove repost, delete, report and block the author.
 */
fun Context.openTraceMenu(
    title: String, menu: TraceMenu, act: TraceMenuActions,
    deleteLabel: String = "Delete publication"
) {
    val c = this
    uiFormSheet(c, title) { panel, close ->
        val rows = ArrayList<View>()
        // Rows are added in a fixed order and a false flag simply omits its row, so a menu with
        // nothing enabled shows an empty card.
        if (menu.editCaption) rows.add(uiSettingRow(
            c, R.drawable.ic_edit, "Edit caption", null, null, null, false, 0
        ) { close(); act.editCaption() })
        if (menu.removeRepost) rows.add(uiSettingRow(
            c, R.drawable.ic_undo, "Remove repost", null, null, null, false, 0xFFF87171.toInt()
        ) { close(); act.removeRepost() })
        if (menu.delete) rows.add(uiSettingRow(
            c, R.drawable.ic_trash, deleteLabel, null, null, null, false, 0xFFF87171.toInt()
        ) { close(); act.delete() })
        if (menu.report) rows.add(uiSettingRow(
            c, R.drawable.ic_flag, "Report", "Tell us what's wrong with it.", null, null, false, 0
        ) { close(); act.report() })
        // The block row depends on a non-null id rather than a flag; copying it into a local val
        // gives the click lambda a stable non-null String.
        val userId = menu.blockUserId
        if (userId != null) {
            rows.add(uiSettingRow(
                c, R.drawable.ic_block, "Block author",
                "Hide their publications and comments.", null, null, false, 0xFFF87171.toInt()
            ) { close(); act.block(userId) })
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        panel.addView(uiSettingCard(c, rows), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(c, 8)
        })
    }
}

/* ---------- Report ---------- */

/**
 * Report sheet — reasons + optional details, sent with [Api.reportTrace].
 * For comment reports the comment's id, author and body go along.
 */
fun Context.openReportSheet(
    traceId: String, comment: ReportedComment?, anchor: View
) {
    val c = this
    uiFormSheet(c, if (comment == null) "Report publication" else "Report comment") { panel, close ->
        // reporting, by comment or by the whole publication.

        panel.addView(label(
            c, "Why are you reporting it? Reports are reviewed by the Zenvotor team.",
            14f, 0x99FFFFFF.toInt()
        ).apply { setPadding(0, dp(c, 4), 0, dp(c, 12)) })

        // reason list — single choice.
        var chosen: String? = null
        val reasons = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        // lateinit because paintReasons reads send but the button is built later; the first
        // paintReasons call comes after send is assigned, and calling it earlier would throw.
        lateinit var send: UiPrimaryButton

        // Rebuilds every reason row so that only the row whose id equals chosen shows as selected;
        // a tap sets chosen and repaints, which also refreshes the send button's ready state.
        fun paintReasons() {
            reasons.removeAllViews()
            for ((id, text) in TRACE_REPORT_REASONS) {
                reasons.addView(dsChoice(c, text, chosen == id) {
                    chosen = id; paintReasons()
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 6) })
            }
            send.setReady(chosen != null)
        }
        panel.addView(reasons, LinearLayout.LayoutParams(-1, -2))

        val details = eventField(c, "Details (optional)", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            background = fieldGlass(c, T.alpha(0xFFFFFFFF.toInt(), 0.08))
            textSize = 15f; maxLines = 4; minimumHeight = dp(c, 48)
            setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
            // Caps the optional details at 1000 characters while typing.
            filters = arrayOf(InputFilter.LengthFilter(1000))
        }
        panel.addView(details, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(c, 12)
        })

        // Hidden until a send fails, and hidden again at the start of each new attempt.
        val errLabel = fieldHelp(c, "", 0xFFF87171.toInt()).apply { visibility = View.GONE }
        panel.addView(errLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 8) })

        send = UiPrimaryButton(c, "Send report") {
            // With no reason chosen a tap does nothing, which backs up setReady(false).
            val reason = chosen ?: return@UiPrimaryButton
            send.setBusy(true); errLabel.visibility = View.GONE
            // For a publication report comment is null, so all three comment fields are passed as
            // null.
            val body = traceReportMessage(
                reason, details.text?.toString(),
                comment?.id, comment?.author, comment?.body
            )
            Api.reportTrace(c, traceId, body) { r ->
                send.setBusy(false)
                if (r is Api.Res.Ok) {
                    close()
                    uiSnackbar(anchor, "Report sent. Thanks — we will review it.")
                } else {
                    // A result that is neither Ok nor Err falls back to the generic text; the
                    // sheet stays open, so the user can send again.
                    errLabel.text = (r as? Api.Res.Err)?.message ?: "Could not send the report."
                    errLabel.visibility = View.VISIBLE
                }
            }
        }
        panel.addView(send, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 12) })
        paintReasons()
    }
}

/* ---------- Block confirmation ---------- */

/**
 * Confirm blocking a user. On success the author is added to [TraceBlocks] and
 * [onBlocked] runs.
 */
fun Context.confirmBlockAuthor(
    userId: String, name: String?, anchor: View, onBlocked: () -> Unit
) {
    val c = this
    // A null or blank name becomes "this player", so a name of "  " gives the title "Block this
    // player?".
    val who = name?.trim()?.takeIf { it.isNotEmpty() } ?: "this player"
    uiConfirmSheet(
        c,
        "Block $who?",
        "Their publications and comments will be hidden from you, and they won't be able to interact with yours.",
        "Block",
        "Cancel"
    ) {
        // TraceBlocks and onBlocked are touched only on Ok, so a failed call leaves the local
        // block list unchanged and shows the error in red.
        Api.blockUser(c, userId) { r ->
            when (r) {
                is Api.Res.Ok -> {
                    TraceBlocks.add(userId)
                    onBlocked()
                    uiSnackbar(anchor, "$who is blocked.")
                }
                else -> uiSnackbar(
                    anchor, (r as? Api.Res.Err)?.message ?: "Could not block. Try again.", 0xFFF87171.toInt()
                )
            }
        }
    }
}
