/*
 * Builds the organizer's roster export: Api.rosterExport fetches the rows, and its callback turns
 * them into an email list and CSV rows before offering both in one choice sheet. The sheet's
 * handler captures both lists, so either action reuses them without fetching again. A failed or
 * empty fetch ends in a snack before any sheet opens.
 */
package com.zenvotor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import com.zenvotor.app.core.csvOf
import com.zenvotor.app.core.exportFileSlug
import com.zenvotor.app.core.rosterEmailsLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/** Organizer roster export: one sheet, two actions — copy the players' emails, or share the list as CSV. */
fun Context.rosterExportSheet(eventId: String, eventName: String) {
    Api.rosterExport(this, eventId) { r ->
        val json = (r as? Api.Res.Ok)?.json
        if (json == null) {
            // Only an Err with code 403 gets the permission message; any other outcome without
            // JSON gets the generic one.
            windowSnack(if ((r as? Api.Res.Err)?.code == 403) "Only the organizer sees players' emails."
                       else "Couldn't export the list.", -0x78E8F)
            return@rosterExport
        }
        val rows = json.optJSONArray("rows")
        // A missing "rows" array counts as zero rows and ends in the empty-roster snack.
        val n = rows?.length() ?: 0
        if (n == 0) { windowSnack("Nobody is signed up yet."); return@rosterExport }
        // Gather once: emails feed the copy action, CSV rows the share.
        val emails = ArrayList<String?>()
        val csv = ArrayList<List<String?>>()
        csv.add(listOf("Name", "Nickname", "Email", "Status", "Paid", "Junior", "Account", "Registered at"))
        for (i in 0 until n) {
            val row = rows!!.optJSONObject(i) ?: continue
            // Null emails are kept here and dropped by filterNotNull before joining.
            emails.add(str(row, "email"))
            val waitlisted = str(row, "status") == "waitlist"
            // isNull is true for an absent or null key, so the status reads "Waiting list" without
            // a number; position 3 gives "Waiting list #3".
            val pos = if (row.isNull("waitlistPosition")) null else row.optInt("waitlistPosition")
            csv.add(listOf(
                str(row, "displayName"), str(row, "username") ?: "", str(row, "email") ?: "",
                if (waitlisted) "Waiting list" + (pos?.let { " #$it" } ?: "") else "Registered",
                if (row.optBoolean("paid", false)) "Yes" else "No",
                if (row.optBoolean("isJunior", false)) "Yes" else "No",
                if (str(row, "kind") == "guest") "No account" else "Yes",
                str(row, "registeredAt") ?: "",
            ))
        }
        val joined = rosterEmailsLine(emails.filterNotNull())
        // Counts addresses by splitting on ", "; an empty joined string splits into one blank
        // piece, giving 0.
        val valid = joined.split(", ").count { it.isNotBlank() }
        uiChoiceSheet("Export the list", "", listOf(
            UiSheetOption("emails", "Copy emails", valid, null, false, "for the Bcc field of an email"),
            UiSheetOption("csv", "Share list (CSV)", n, null, false, "name, email, paid, junior")),
            note = "Only you and the brand admins see players' emails. Every export is recorded.") { opt ->
            when (opt.key) {
                "emails" -> {
                    if (joined.isBlank()) { windowSnack("No emails to copy."); return@uiChoiceSheet }
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("Zenvotor", joined))
                    windowSnack("Copied $valid emails")
                }
                "csv" -> try {
                    // NEW_TASK lets this start from a Context that is not an Activity; any
                    // Throwable from the launch ends in the failure snack instead.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, exportFileSlug(eventName, "players"))
                        // Null cells, such as a missing displayName, become empty strings before
                        // csvOf.
                        putExtra(Intent.EXTRA_TEXT, csvOf(csv.map { r -> r.map { it ?: "" } }))
                    }, "Export the list").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) { windowSnack("Couldn't open sharing.", -0x78E8F) }
            }
        }
    }
}

/**
 * Both functions compile to static methods taking (Context, String, String), so this one needs a
 * distinct JVM name.
 */
@JvmName("rosterExportSheetOf")
fun rosterExportSheet(ctx: Context, eventId: String, eventName: String) = ctx.rosterExportSheet(eventId, eventName)
