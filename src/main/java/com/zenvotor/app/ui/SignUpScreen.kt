/*
 * Builds a full-screen sign-up form and wraps it in an AuthFrame. The form has four fields, help
 * text, a hidden error line, a create button and a sign-in link. Pressing the button runs submit,
 * which checks the fields in a fixed order and shows the first failure. Only when every check
 * passes does it call Api.register. Its callback either hands over to onSignedUp or turns the
 * server's error code into a message through sayWhy.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.countryOk
import com.zenvotor.app.core.looksLikeEmail
import com.zenvotor.app.core.passwordOk
import com.zenvotor.app.core.usernameOk
import com.zenvotor.app.net.Api

/** Create-account screen. */
class SignUpScreen(
    ctx: Context,
    private val onSignedUp: () -> Unit,
    private val onSignIn: () -> Unit,
) : Screen(ctx) {

    override val fullScreen = true
    private var frame: AuthFrame? = null
    /**
     * Set while a registration request is out, so further presses return at once and send no
     * second request.
     */
    private var busy = false

    private val email = uiInput(ctx, "you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    private val username = uiInput(ctx, "yourname", InputType.TYPE_CLASS_TEXT)
    private val password = uiInput(ctx, "At least 8 characters", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val country = uiInput(ctx, "GB, PL, GB-ENG… (optional)", InputType.TYPE_CLASS_TEXT)
    /**
     * Built once and reused by showError, so each new failure replaces the previous text.
     */
    private val error = fieldHelp(ctx, "", 0xFFF87171.toInt())

    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(dsPageTitle(ctx, "Create account", "One account for your matches, stats and events."),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20); bottomMargin = dp(ctx, 20) })

        body.addView(fieldLabel(ctx, "Email"))
        body.addView(free(email), LinearLayout.LayoutParams(-1, -2))
        body.addView(fieldHelp(ctx, "Used for what happens to you at an event — your place coming off the waitlist, the start of your tournament. You choose what stays on later."))

        body.addView(fieldLabel(ctx, "Username").apply { setPadding(dp(ctx, 2), dp(ctx, 18), 0, dp(ctx, 7)) })
        body.addView(free(username), LinearLayout.LayoutParams(-1, -2))
        body.addView(fieldHelp(ctx, "3–30 characters, letters, numbers and _ only. This is the name everyone sees at the board."))

        body.addView(fieldLabel(ctx, "Password").apply { setPadding(dp(ctx, 2), dp(ctx, 18), 0, dp(ctx, 7)) })
        body.addView(free(password), LinearLayout.LayoutParams(-1, -2))
        body.addView(fieldHelp(ctx, "At least 8 characters. That is the only rule."))

        body.addView(fieldLabel(ctx, "Country — optional").apply { setPadding(dp(ctx, 2), dp(ctx, 18), 0, dp(ctx, 7)) })
        body.addView(free(country), LinearLayout.LayoutParams(-1, -2))
        body.addView(fieldHelp(ctx, "Two letters — or GB-ENG, GB-SCT, GB-WLS, GB-NIR if you play for a home nation. Leave it blank and there is simply no flag — nothing is guessed from where you are."))
        // Hidden until showError reveals it, so an unused error line takes no space.
        error.visibility = View.GONE
        body.addView(free(error))

        body.addView(uiPrimary(ctx, "Create account") { submit() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 22) })
        body.addView(TextView(ctx).apply {
            text = authLink("Already have an account?  Sign in", "Sign in")
            setTextColor(0x99FFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 16), 0, dp(ctx, 24))
            setOnClickListener { onSignIn() }
        }, LinearLayout.LayoutParams(-1, -2))
        frame = AuthFrame(ctx, body, null)
        return frame!!
    }

    override fun onLayoutChanged(visible: Boolean) {
        // Does nothing until view() has built the frame.
        frame?.arrange()
    }

    private fun submit() {
        // Email, username and country are trimmed but the password is not, so spaces typed in a
        // password count towards its length.
        val em = email.text.toString().trim()
        val un = username.text.toString().trim()
        val pw = password.text.toString()
        val cc = country.text.toString().trim()
        if (busy) return
        // The first failing check wins: a username of "ab" with a bad email reports only the
        // email.
        if (em.length > 255) { showError("That email address is too long."); return }
        if (!looksLikeEmail(em)) { showError("Enter a valid email address."); return }
        if (un.length !in 3..30) { showError("Username must be 3 to 30 characters."); return }
        if (!usernameOk(un)) { showError("Username may only contain letters, numbers and _ — no spaces."); return }
        if (pw.length < 8) { showError("Password must be at least 8 characters."); return }
        // Length 8 is already checked above, so the message treats a passwordOk failure as an
        // overlong password.
        if (!passwordOk(pw)) { showError("Password must be 128 characters or fewer."); return }
        if (!countryOk(cc)) { showError("Country is two letters — or two plus three for a home nation, like GB-ENG."); return }
        error.visibility = View.GONE
        busy = true
        // A blank country is sent as null, not as an empty string. Busy is cleared on both
        // outcomes, so the form can be sent again after an error.
        Api.register(ctx, em, un, pw, cc.ifEmpty { null }) { ok, err, msg ->
            busy = false
            if (ok) onSignedUp() else showError(sayWhy(err, msg))
        }
    }

    /**
     * Known server codes get friendly text. Any other code falls back to the server's own message,
     * or to a generic line if that is null too.
     */
    private fun sayWhy(err: String?, msg: String?) = when (err) {
        "email_taken" -> "There is already an account on this email. Sign in instead."
        "username_taken" -> "That username is already taken — try another."
        "display_name_taken" -> "Someone already goes by that name — try another."
        "validation_error" -> "The server did not accept these details. Check the email, username and password."
        else -> msg ?: "Could not create the account."
    }

    private fun showError(m: String) { error.text = m; error.visibility = View.VISIBLE }
}
