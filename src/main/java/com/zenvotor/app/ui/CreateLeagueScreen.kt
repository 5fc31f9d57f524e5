/*
 * Creates a league for a brand from a single name field. create trims and checks the name, then
 * calls createLeague with the button shown as busy. On success it opens the new league in place of
 * this form.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import android.view.View
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** A new league for a brand: it takes a name, and opens the league once made. */
class CreateLeagueScreen(ctx: Context, private val nav: Nav, private val orgId: String) : Screen(ctx) {

    override val parentTitle = "Which league?"
    private val name = UiField(ctx, "e.g. Thursday League", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 60)
    private val button = UiPrimaryButton(ctx, "Create the league") { create() }

    override fun view(): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 16))
        addView(ctx.glTitle("New league"))
        addView(ctx.glSectionHead("Name"))
        addView(name, LinearLayout.LayoutParams(-1, -2))
        addView(ctx.glFoot("Events you run in it add their points to its table."))
        addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
    }

    private fun create() {
        val n = name.text.trim()
        // A blank or whitespace-only name stops here with an error on the field.
        if (n.isEmpty()) { name.setError("Give the league a name."); return }
        button.setBusy(true)
        Api.createLeague(ctx, orgId, JSONObject().put("name", n)) { r ->
            button.setBusy(false)
            // Failures show on the name field, with the server's message when the answer is an
            // error.
            if (r !is Api.Res.Ok) { name.setError((r as? Api.Res.Err)?.message ?: "Could not create the league."); return@createLeague }
            // The league may come back under "league" or as the top level; without an id the form
            // stays open.
            val l = r.json?.optJSONObject("league") ?: r.json
            val id = l?.let { str(it, "id") } ?: return@createLeague
            // Pops the form only when it is on top, so the league screen replaces it instead of
            // stacking above it.
            if (nav.isTop(this)) nav.pop()
            // The screen is titled with the trimmed name that was typed.
            nav.push(LeagueScreen(ctx, nav, orgId, id, n))
        }
    }
}
