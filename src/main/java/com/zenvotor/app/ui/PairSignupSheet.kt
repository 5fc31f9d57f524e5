/*
 * Shows a form sheet for signing up to a tournament together with a partner, who is either an
 * account holder found by name search or a guest entered by name and optional email. Local
 * variables inside the sheet lambda (kind, selected, results, seq) hold the shared state. fillKind
 * rebuilds the segment control and hands off to fillVariant, which rebuilds the partner area and
 * repaints rows or the button. chosen() turns that state into the request body, and paintDone
 * mirrors it on the button. Tapping the button POSTs the body, and pairSignupNote turns the server
 * reply into the closing message.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.core.guestNamePartError
import com.zenvotor.app.core.normalizeGuestNamePart
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * "Sign up as a pair": the partner is either a player with an account, found by
 * name search ({ userId }), or a guest given by name ({ firstName, lastName?, email? }).
 *
 * POST /tournaments/<id>/pair-signup with { partner: ... }
 */
fun Context.openPairSignupSheet(eventId: String, eventName: String, onDone: () -> Unit) {
    uiFormSheet(this, "Sign up as a pair") { panel, close ->
        val ctx = this
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Caps the scroll area at 72% of the screen height, so a 2400 px tall display gives 1728
        // px.
        val maxHeight = (resources.displayMetrics.heightPixels * 0.72).toInt()
        panel.addView(
            // scrolls once the content is taller than maxHeight
            object : ScrollView(ctx) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // Replacing the parent's height spec with AT_MOST maxHeight lets short content
                    // keep its own height while taller content scrolls.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
                }
            }.apply {
                isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
                addView(body, FrameLayout.LayoutParams(-1, -2))
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        body.addView(hintLine(ctx, "Pick your partner"))

        val kinds = listOf("account" to "On Zenvotor", "guest" to "No account")
        var kind = "account"
        var selected: Pair<String, String>? = null // userId + display name
        var results: List<JSONObject> = emptyList()
        // Bumped on every search keystroke; delayed requests and their responses compare the value
        // they captured, so only the newest query can change results.
        var seq = 0

        val kindBox = FrameLayout(ctx)
        val variantBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val searchF = UiField(ctx, "Search a player by name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
        val first = UiField(ctx, "First name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 40)
        val last = UiField(ctx, "Last name (optional)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 40)
        val email = UiField(ctx, "Email (optional)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
        val err = ctx.label("", 13.5f, 0xFFF87171.toInt()).apply { setPadding(dp(2), dp(10), dp(2), 0); visibility = View.GONE }

        // Declared before it is built because paintDone refers to it; fillKind, which calls
        // paintDone, therefore has to run after the button is assigned.
        lateinit var done: UiPrimaryButton
        val handler = Handler(Looper.getMainLooper())
        // A blank email passes because the email is optional; a non-blank one is trimmed before
        // matching.
        fun emailOk(s: String) = s.isBlank() || Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches()
        /** The chosen partner as the request body — null while nothing valid is picked. */
        fun chosen(): Pair<String, JSONObject>? = when (kind) {
            "guest" -> {
                // The normalized first name is both the name sent to the server and the label on
                // the button.
                val fn = normalizeGuestNamePart(first.text)
                // A guest is valid only with a non-empty first name that has no error, a last name
                // that is blank or error-free, and an acceptable email.
                if (fn.isEmpty() || guestNamePartError(first.text) != null) null
                else if (last.text.isNotBlank() && guestNamePartError(last.text) != null) null
                else if (!emailOk(email.text)) null
                else {
                    val o = JSONObject().put("firstName", fn)
                    if (last.text.isNotBlank()) o.put("lastName", normalizeGuestNamePart(last.text))
                    if (email.text.isNotBlank()) o.put("email", email.text.trim())
                    fn to o
                }
            }
            else -> selected?.let { (uid, name) -> name to JSONObject().put("userId", uid) }
        }
        fun paintDone() {
            val c = chosen()
            done.setText(if (c != null) "Sign up with ${c.first}" else "Sign up as a pair")
            done.setReady(c != null)
        }
        fun paintRows() {
            rows.removeAllViews()
            for (u in results) {
                // Users without an id, or with neither a display name nor a username, are skipped
                // and get no row.
                val uid = str(u, "id") ?: continue
                val name = str(u, "displayName") ?: str(u, "username") ?: continue
                val on = selected?.first == uid
                val r = row(ctx, 0, dp(12)).apply {
                    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(52)
                    setPadding(dp(2), dp(4), dp(2), dp(4))
                    background = rectRipple(ctx, dpf(10), null); isClickable = true
                    contentDescription = name
                    addView(radioDot(ctx, on))
                    addView(ctx.label(name, 14f, if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt(), on).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
                    str(u, "username")?.let {
                        addView(ctx.label("@$it", 12f, 0xFF8A94AD.toInt()).apply { maxLines = 1 })
                    }
                    // Tapping the picked row clears the pick, and tapping any other row picks it;
                    // every row is rebuilt so the radio dots update.
                    setOnClickListener { selected = if (on) null else uid to name; err.visibility = View.GONE; paintRows() }
                }
                rows.addView(r)
            }
            // The hint depends on the trimmed query: under two letters asks for more typing,
            // otherwise it reports that nobody was found.
            if (results.isEmpty()) {
                rows.addView(hintLine(ctx, if (searchF.text.trim().length < 2) "Type at least 2 letters" else "Nobody found — try another spelling or pick “No account”", 0x52FFFFFF, 8))
            }
            paintDone()
        }
        fun fillVariant() {
            variantBox.removeAllViews()
            if (kind == "guest") {
                variantBox.addView(row(ctx, 0, dp(8)).apply {
                    gravity = Gravity.TOP
                    addView(first.free(), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(last.free(), LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(-1, -2))
                variantBox.addView(email, lp(8))
                variantBox.addView(hintLine(ctx, "You are a pair right away. With an email they get the link to their sign-up.", 0xFF8A94AD.toInt(), 6))
                // Only the guest branch repaints the button here; the account branch does it
                // through paintRows.
                paintDone()
            } else {
                variantBox.addView(searchF, LinearLayout.LayoutParams(-1, -2))
                variantBox.addView(rows, LinearLayout.LayoutParams(-1, -2))
                variantBox.addView(hintLine(ctx, "Your partner gets a request and confirms it — then you are a pair.", 0xFF8A94AD.toInt(), 6))
                paintRows()
            }
        }
        fun fillKind() {
            kindBox.removeAllViews()
            kindBox.addView(uiSegment(ctx, kinds.map { it.second }, kinds.indexOfFirst { it.first == kind }) {
                // Switching kind keeps selected, results and the guest fields, so switching back
                // restores the earlier pick.
                kind = kinds[it].first; err.visibility = View.GONE; fillKind()
            })
            fillVariant()
        }
        searchF.onText = { raw ->
            val q = raw.trim(); val my = ++seq
            if (q.length < 2) { results = emptyList(); selected = null; paintRows() } else handler.postDelayed({
                if (my == seq) Api.searchUsers(ctx, q) { r ->
                    if (my == seq) {
                        // Any non-Ok reply or missing users array yields an empty list, and at
                        // most ten users are kept.
                        results = ((r as? Api.Res.Ok)?.json?.optJSONArray("users"))?.let { users ->
                            (0 until users.length()).mapNotNull { users.optJSONObject(it) }
                        }.orEmpty().take(10)
                        paintRows()
                    }
                }
            }, 250)
        }
        // Shared by all three guest fields, so each change re-checks every field and hides any
        // earlier server error.
        val revalidate: (String) -> Unit = { _ ->
            // blank name fields show no error
            first.setError(if (first.text.isBlank()) null else guestNamePartError(first.text))
            last.setError(if (last.text.isBlank()) null else guestNamePartError(last.text))
            email.setError(if (!emailOk(email.text)) "Check the email" else null)
            err.visibility = View.GONE
            paintDone()
        }
        first.onText = revalidate; last.onText = revalidate; email.onText = revalidate
        body.addView(kindBox, lp(12)); body.addView(variantBox, lp(10))
        body.addView(err, LinearLayout.LayoutParams(-1, -2))
        done = UiPrimaryButton(ctx, "Sign up as a pair") {
            // Does nothing while no valid partner is picked.
            val c = chosen() ?: return@UiPrimaryButton
            // Captured before the request so the message reflects the kind at tap time, even if
            // the user switches kinds while the request runs.
            val toAccount = kind == "account"
            done.setBusy(true)
            Api.call(ctx, "/tournaments/$eventId/pair-signup", "POST", JSONObject().put("partner", c.second)) { r ->
                done.setBusy(false)
                // On success the sheet closes before the message and onDone; on an error the sheet
                // stays open with the server message shown.
                when (r) {
                    is Api.Res.Ok -> { close(); ctx.windowSnack(pairSignupNote(r.json, toAccount, eventName, c.first)); onDone() }
                    is Api.Res.Err -> { err.text = r.message; err.visibility = View.VISIBLE }
                }
            }
        }
        // Starts disabled until chosen() returns a partner.
        done.setReady(false)
        body.addView(done, lp(16))
        // Runs last so the button exists when paintDone is reached.
        fillKind()
    }
}

/**
 * Full width, wrapped height, with the top margin given in dp.
 */
private fun Context.lp(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

/**
 * Defaults to a translucent white line with 6 dp top padding.
 */
private fun hintLine(c: Context, t: String, color: Int = 0x99FFFFFF.toInt(), topPad: Int = 6): TextView =
    c.label(t, 13.5f, color).apply { setPadding(c.dp(2), c.dp(topPad), c.dp(2), 0) }

/** The message shown after a pair sign-up, built from the registration status and the
 * partner result the server returns. */
fun pairSignupNote(j: JSONObject?, partnerIsAccount: Boolean, event: String, mate: String): String = run {
    // Prefers the status inside a nested registration object and falls back to a top-level status.
    val status = j?.optJSONObject("registration")?.let { str(it, "status") } ?: j?.let { str(it, "status") }
    val result = j?.let { str(it, "partnerResult") }
    when {
        // Branch order matters, because waitlist cases win over paired. For example, status
        // "waitlist" with a guest partner and no partnerResult skips this line and gives the "is
        // full" message.
        result == "self_waitlist" || (status == "waitlist" && partnerIsAccount) ->
            "$event: you're on the waitlist — ask $mate to pair once you get a seat."
        status == "waitlist" -> "$event is full — you're on the waitlist."
        // paired is only checked once neither waitlist case applied.
        j != null && j.optBoolean("paired", false) -> "$event: you're in as a pair with $mate."
        result == "requested" -> "$event: you're in. $mate gets a request — you are a pair once they accept."
        result == "invited" -> "$event: you're in. $mate is already signed up — they get a pair request."
        else -> "$event: you're in, but the pair is not made yet — the organizer will pair you."
    }
}

/** The round mark of a picked row, as the radio rows draw it. */
private fun radioDot(ctx: Context, on: Boolean): View = View(ctx).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setStroke(ctx.dp(2), if (on) DS.VIOLET else T.TEXT3)
        // Fill colour 0 leaves the unpicked dot transparent.
        setColor(if (on) T.alpha(DS.VIOLET, 0.5) else 0)
    }
    layoutParams = LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18))
}

/**
 * The extension and this function would compile to static methods with the same JVM signature in
 * one file class, so this one gets its own JVM name.
 */
@JvmName("openPairSignupSheetOf")
fun openPairSignupSheet(ctx: Context, eventId: String, eventName: String, onDone: () -> Unit) = ctx.openPairSignupSheet(eventId, eventName, onDone)
