/*
 * Builds the pieces shared by the sign-in screens: text helpers for field labels and help lines, a
 * styler that highlights a link phrase, the Google sign-in launcher that hands off to the browser,
 * and the password-reset sheet. The Context-first wrappers let callers pass the context as an
 * argument. The reset sheet keeps its state (the busy flag and the error line) inside its builder
 * lambda. Its send button blocks repeat taps while a request is out and, on success, rebuilds the
 * same sheet in place.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.MainActivity
import com.zenvotor.app.core.looksLikeEmail
import com.zenvotor.app.net.Api

/** Feature flag for Facebook login. */
const val FACEBOOK_LOGIN_ON = false

internal fun Context.fieldLabel(text: String): TextView =
    caption(this, text, 0xFF8A94AD.toInt(), 10.5f).apply {
        setPadding(dp(2), 0, 0, dp(8))
    }

internal fun Context.fieldHelp(text: String, color: Int = 0xFF8A94AD.toInt()): TextView =
    TextView(this).apply {
        this.text = text; setTextColor(color); textSize = 12f
        setLineSpacing(dpf(2), 1f); setPadding(dp(4), dp(8), dp(2), 0)
    }

// The same helpers called with the Context first, as the auth screens call them.
@JvmName("fieldLabelOf") internal fun fieldLabel(ctx: Context, text: String) = ctx.fieldLabel(text)
@JvmName("fieldHelpOf") internal fun fieldHelp(ctx: Context, text: String, color: Int = 0xFF8A94AD.toInt()) = ctx.fieldHelp(text, color)

/**
 * Styles only the last occurrence of link, so a phrase that also appears earlier in line is left
 * plain there. For example, ("No account? Sign up", "Sign up") styles indices 12 to 19. If link is
 * absent, the text comes back unstyled.
 */
internal fun authLink(line: String, link: String): CharSequence {
    val s = SpannableString(line)
    val i = line.lastIndexOf(link)
    if (i >= 0) {
        s.setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), i, i + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(StyleSpan(Typeface.BOLD), i, i + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return s
}

/**
 * Opens Google's OAuth2 authorisation page in the browser; the site's callback completes the
 * sign-in. When this context is the [MainActivity], a state value and a PKCE challenge are added.
 * Without a client id configured, reports it and opens the site instead.
 */
internal fun Context.startGoogleSignIn(onError: (String) -> Unit) {
    val clientId = Config.googleClientId(this)
    val url: Uri = if (clientId.isNotBlank()) {
        // Both values are produced only when this context is a MainActivity. Otherwise they stay
        // null and the state and PKCE parameters are left out of the URL.
        val nonce = (this as? MainActivity)?.newOauthState()
        val challenge = (this as? MainActivity)?.newPkceChallenge()
        Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", "${Config.siteBase(this)}/auth/google/callback")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("prompt", "select_account")
            .apply {
                if (nonce != null) appendQueryParameter("state", nonce)
                // The second appendQueryParameter is chained inside the if, so
                // code_challenge_method is sent only together with code_challenge.
                if (challenge != null) appendQueryParameter("code_challenge", challenge)
                    .appendQueryParameter("code_challenge_method", "S256")
            }
            .build()
    } else {
        // onError runs first, and then the site URL is still opened below, so the caller gets a
        // message even though navigation goes ahead.
        onError("Google sign-in needs a client id — set it in Camera & settings. Opening the site instead; that session stays in the browser.")
        Uri.parse(Config.siteBase(this))
    }
    try {
        // With no app to handle ACTION_VIEW, startActivity throws, and the catch turns that into
        // an error message instead of a crash.
        startActivity(Intent(Intent.ACTION_VIEW, url))
    } catch (_: Exception) {
        onError("No browser found on this device.")
    }
}

@JvmName("startGoogleSignInFrom") internal fun startGoogleSignIn(ctx: Context, onError: (String) -> Unit) = ctx.startGoogleSignIn(onError)

/**
 * "Forgot your password?" sheet: asks for the account email and asks the server to send a reset
 * link.
 *
 * [prefill] is the email already typed on the sign-in screen, so it isn't retyped.
 */
internal fun Context.openForgotPasswordSheet(prefill: String) {
    // uiFormSheet supplies the panel to fill and a close callback. The Done button added after
    // success uses that callback.
    uiFormSheet(this, "Forgot your password?") { panel, close ->
        panel.addView(
            label("Enter the email of your account. We'll send a link to choose a new password.", 14f, 0x99FFFFFF.toInt())
                .apply { setPadding(0, dp(6), 0, dp(16)) }.free(),
            LinearLayout.LayoutParams(-1, -2),
        )
        val email = uiInput(this, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .apply { setText(prefill) }
        panel.addView(email.free(), LinearLayout.LayoutParams(-1, -2))
        // Starts hidden and serves as the single error line for both validation failures and
        // server failures.
        val msg = fieldHelp("", 0xFFF87171.toInt()).apply { visibility = View.GONE }
        panel.addView(msg.free(), LinearLayout.LayoutParams(-1, -2))

        // The lateinit is needed because the click lambda refers to send, and send is assigned
        // from that same uiPrimary call.
        lateinit var send: TextView
        var busy = false
        send = uiPrimary(this, "Send reset link") {
            if (busy) return@uiPrimary
            val e = email.text.toString().trim()
            // Bad input is caught here, before any network call, and busy is not set, so the user
            // can retry at once.
            if (!looksLikeEmail(e)) {
                msg.text = "Enter the email you signed up with."; msg.visibility = View.VISIBLE; return@uiPrimary
            }
            msg.visibility = View.GONE
            busy = true; send.alpha = 0.6f
            // The callback clears busy on both outcomes. When info is present, it replaces the
            // built-in failure or success text.
            Api.passwordResetRequest(this, e) { ok, info ->
                busy = false; send.alpha = 1f
                if (!ok) {
                    msg.text = info ?: "Couldn't send the link. Check the connection and try again."
                    msg.visibility = View.VISIBLE; return@passwordResetRequest
                }
                // Swap the form for what to do next — same sheet, no second screen.
                panel.removeViews(2, panel.childCount - 2)
                // The removeViews call just above keeps only children 0 and 1 (the intro text and
                // the email field), dropping the error line and the send button before the result
                // lines are added.
                val done = label(
                    info ?: "If an account uses this email, we've sent a link to reset the password.",
                    14f, 0xFFF2F5F9.toInt(),
                ).apply { setPadding(0, dp(6), 0, dp(8)) }
                panel.addView(done.free(), LinearLayout.LayoutParams(-1, -2))
                panel.addView(
                    label("Open the link on this phone or a computer, choose a new password, then sign in here with it.", 12f, 0xFF8A94AD.toInt())
                        .apply { setPadding(0, 0, 0, dp(16)) }.free(),
                    LinearLayout.LayoutParams(-1, -2),
                )
                panel.addView(uiPrimary(this, "Done") { close() }, LinearLayout.LayoutParams(-1, -2))
            }
        }
        panel.addView(send, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        // The focus request is posted so it runs after the sheet's views are attached, not during
        // construction.
        panel.post { email.requestFocus() }
    }
}
