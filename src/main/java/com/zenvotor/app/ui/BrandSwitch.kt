package com.zenvotor.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject
import kotlin.math.max

// ─────────────────────────────────────────────────────────────────────────────
//  BrandSwitch.kt — the space / identity switcher (Kotlin)
//
//  A pill lets the user switch "Posting as: You / <Brand>". The spaces offered
//  are the organizations from `Api.myOrganizations` that may be published for,
//  plus the clubs from `Api.myClubs` that the user's permissions or role unlock.
//  The choice persists via `Config.setBrand` and is read back through
//  `Config.brandId` + `Config.brandName`. "You" is personal.
//
//  The pill stays hidden when no publishable space is available.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Builds the "Posting as: …" brand switcher pill. The pill, tapped, opens the
 * space picker. `onChanged` runs after a selection so the caller can re-fetch
 * anything scoped to the selected space. Hidden until at least one publishable
 * space is found.
 */
fun Context.brandPill(onChanged: () -> Unit): View {
    val c = this
    // Starts hidden and is shown only after both fetches finish and at least one publishable space
    // is found.
    val host = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    val label = c.label(pillText(c), 13.5f, 0xFFF2F5F9.toInt()).apply {
        maxLines = 1
        setPadding(dp(c, 14), dp(c, 8), 0, dp(c, 8))
    }
    val pill = row(c, 0, dp(c, 8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(c, 40)
        background = rectRipple(c, dpf(c, 999), LiquidGlass(dpf(c, 999), max(1f, dpf(c, 0.75f))))
        isClickable = true
        addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(icon(c, R.drawable.ic_chevron_down, 0x99FFFFFF.toInt(), 16),
            LinearLayout.LayoutParams(dp(c, 16), dp(c, 16)).apply { rightMargin = dp(c, 12) })
    }
    host.addView(pill, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(c, 4); bottomMargin = dp(c, 12)
    })

    // Spaces you may publish for = brand Organizations (canPublish) + clubs your
    // permissions unlock (the `publications` permission, else captain/officer rank).
    Api.myOrganizations(c) { res ->
        if (res !is Api.Res.Ok) { host.visibility = View.GONE; return@myOrganizations }
        val brand = mutableListOf<JSONObject>()
        val arr = res.json?.optJSONArray("organizations")
        arr?.let { for (i in 0 until it.length()) {
            val o = it.optJSONObject(i) ?: continue
            // An organization with no canPublish key is offered, and so is one whose value can't
            // be read as a boolean; only a canPublish that reads as false drops it.
            if (!o.has("canPublish") || o.optBoolean("canPublish", true)) brand.add(o)
        } }
        // Then fetch the clubs and include those your permissions or role unlock.
        Api.myClubs(c) { cr ->
            val clubs = mutableListOf<JSONObject>()
            // If the club fetch fails, clubs stay empty and the organizations are still offered.
            val carr = (cr as? Api.Res.Ok)?.json?.optJSONArray("clubs")
            carr?.let { arr2 -> for (i in 0 until arr2.length()) {
                val cl = arr2.optJSONObject(i) ?: continue
                val perms = cl.optJSONObject("myPermissions")
                val role = str(cl, "myRole")
                // An explicit publications flag decides, even when false: a captain whose
                // publications flag is false is left out. The role is only consulted when the flag
                // is absent.
                val may = if (perms != null && perms.has("publications")) perms.optBoolean("publications", false)
                          else role == "captain" || role == "officer"
                // put changes the club's JSONObject itself and returns it, so the marker travels
                // with the object into the picker.
                if (may) clubs.add(cl.put("__club", true))   // marked so the picker can label it as a club
            } }
            // Organizations come before clubs, and the picker lists them in this order.
            val orgs = brand + clubs
            // Clear a persisted selection that no longer matches any available space.
            if (orgs.isEmpty()) {
                // onChanged runs only when a stored selection is actually cleared, not on every
                // empty result.
                if (Config.brandId(c) != null) { Config.setBrand(c, null, null); onChanged() }
                host.visibility = View.GONE
            } else {
                val current = Config.brandId(c)
                // The stale selection is reset before the label is set below, so the pill then
                // reads "Posting as: You".
                if (current != null && orgs.none { str(it, "id") == current }) {
                    Config.setBrand(c, null, null); onChanged()
                }
                label.text = pillText(c)
                host.visibility = View.VISIBLE
                // The listener keeps this list; a later change to the user's spaces shows up only
                // when the pill is built again.
                pill.setOnClickListener { chooseBrand(c, orgs) { label.text = pillText(c); onChanged() } }
            }
        }
    }
    return host
}

private fun pillText(c: Context): String {
    val brand = Config.brandName(c)
    // Both id and name are needed; a stored id without a name still reads as "You".
    return if (Config.brandId(c) != null && brand != null) "Posting as: $brand" else "Posting as: You"
}

/** The glass sheet to pick the posting space: "You" (personal) + each brand org. */
private fun chooseBrand(c: Context, orgs: List<JSONObject>, onPicked: () -> Unit) {
    // The dialog needs an Activity context; otherwise nothing is shown.
    val activity = c as? Activity ?: return
    val content = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = c.dsGlass(20)
        setPadding(dp(c, 8), dp(c, 12), dp(c, 8), dp(c, 8))
    }
    content.addView(uiSheetTitle(c, "Post as").apply { setPadding(dp(c, 10), 0, dp(c, 10), dp(c, 6)) })

    val dlg = Dialog(activity)
    val currentId = Config.brandId(c)
    // Null-safe name: a personal account's user name can be absent / blank.
    val youName = Config.userName(c)?.takeIf { it.isNotBlank() } ?: "You"
    fun option(id: String?, name: String, logo: String?, isClub: Boolean) {
        // When no brand is stored, both ids are null, so the personal row is the selected one.
        val selected = currentId == id
        val item = row(c, 0, dp(c, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(c, 60)
            setPadding(dp(c, 12), dp(c, 8), dp(c, 14), dp(c, 8))
            background = rectRipple(c, dpf(c, 12), null)
            // The current row takes no taps, so picking it again never calls onPicked or
            // onChanged.
            isClickable = !selected
            contentDescription = if (selected) "$name, selected" else name
            if (!selected) setOnClickListener {
                Config.setBrand(c, id, name, if (isClub) "club" else "organization")
                dismissQuietly(dlg); onPicked()
            }
        }
        item.addView(markSquare(c, name, 40, if (id == null) 20 else 12, logo))
        item.addView(c.label(name, 15f, if (selected) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt(), selected).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (selected) item.addView(icon(c, R.drawable.ic_check, 0xFF9B6BFF.toInt(), 20),
            LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)))
        content.addView(item, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    option(null, youName, null, false)                         // null id = personal account
    orgs.forEach { o ->
        val id = str(o, "id") ?: return@forEach
        val isClub = o.optBoolean("__club", false)
        val base = str(o, "name") ?: (if (isClub) "Club" else "Brand")
        option(id, if (isClub) "$base · Club" else base, str(o, "logoUrl"), isClub)
    }
    // Cancel row at the bottom of the sheet.
    content.addView(c.label("Cancel", 15f, 0x99FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER; minHeight = dp(c, 56)
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
        background = rectRipple(c, dpf(c, 12), null)
        isClickable = true
        setOnClickListener { dismissQuietly(dlg) }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val shell = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(c, 12), dp(c, 12), dp(c, 12), dp(c, 14))
        addView(content, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // Must come before setContentView; Android rejects window features requested after content is
    // set.
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dlg.setContentView(shell)
    dlg.setCanceledOnTouchOutside(true)
    dlg.window?.apply {
        // A transparent window lets the rounded glass content, inset by the shell's padding, show
        // as the sheet.
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setLayout(sheetWidthPx(c), ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }
    runCatching { dlg.show() }   // failures while showing are ignored
}

/** Dismisses the dialog, ignoring any failure. */
private fun dismissQuietly(d: Dialog) { runCatching { d.dismiss() } }

// Function forms, as callers write them: name(ctx, …) for ctx.name(…) (JvmName keeps them apart from the extensions).
@JvmName("brandPillOf") fun brandPill(ctx: Context, onChanged: () -> Unit) = ctx.brandPill(onChanged)
