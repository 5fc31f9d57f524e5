/*
 * Sign-in screen, built like SignUpScreen inside an AuthFrame: Google first, then email and
 * password, the forgot-password sheet, a link to sign-up, and the board PIN that opens a board
 * evening on a device that is not signed in.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.net.Api

/** Sign in with email and password or Google; [onBoardEvening] gets the event id and name a board PIN opened. */
class LoginScreen(
    ctx: Context,
    private val onSignedIn: () -> Unit,
    private val onSignUp: () -> Unit,
    private val onBoardEvening: (String, String) -> Unit,
) : Screen(ctx) {

    override val fullScreen = true
    private var frame: AuthFrame? = null
    /** Set while a sign-in request is out, so further presses send no second request. */
    private var busy = false

    private val email = uiInput(ctx, "you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    private val password = uiInput(ctx, "Your password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val error = ctx.fieldHelp("", 0xFFF87171.toInt())

    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val logo = ctx.zenvotorLogo(180)
        (logo.layoutParams as LinearLayout.LayoutParams).topMargin = ctx.dp(28)
        body.addView(logo)
        body.addView(dsPageTitle(ctx, "Sign in", "Your matches, stats and events."),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(20); bottomMargin = ctx.dp(20) })

        body.addView(ctx.lightButton("Continue with Google", ctx.mark(R.drawable.mark_google)) {
            ctx.startGoogleSignIn { showError(it) }
        }, LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.orRow(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18); bottomMargin = ctx.dp(18) })

        body.addView(ctx.fieldLabel("Email"))
        body.addView(email.free(), LinearLayout.LayoutParams(-1, -2))
        body.addView(ctx.fieldLabel("Password").apply { setPadding(ctx.dp(2), ctx.dp(18), 0, ctx.dp(7)) })
        body.addView(password.free(), LinearLayout.LayoutParams(-1, -2))
        body.addView(link("Forgot your password?", Gravity.END) {
            ctx.openForgotPasswordSheet(email.text.toString().trim())
        }, LinearLayout.LayoutParams(-1, -2))
        // Hidden until showError reveals it.
        error.visibility = View.GONE
        body.addView(error.free())

        body.addView(uiPrimary(ctx, "Sign in") { submit() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) })
        body.addView(authRow("No account yet?  Create one", "Create one", 16, 8) { onSignUp() }, LinearLayout.LayoutParams(-1, -2))
        body.addView(authRow("Running the boards tonight?  Enter the board PIN", "Enter the board PIN", 8, 24) { openPinSheet() },
            LinearLayout.LayoutParams(-1, -2))
        frame = AuthFrame(ctx, body, logo)
        return frame!!
    }

    override fun onLayoutChanged(visible: Boolean) {
        frame?.arrange()
    }

    private fun link(text: String, gravity: Int, onTap: () -> Unit) = TextView(ctx).apply {
        this.text = text; setTextColor(0xFF22D3EE.toInt()); textSize = 13f; this.gravity = gravity
        setPadding(0, ctx.dp(10), ctx.dp(2), ctx.dp(4))
        setOnClickListener { onTap() }
    }

    /** A centred line whose [link] part is tinted, as the sign-up screen's "Sign in" line. */
    private fun authRow(line: String, link: String, topDp: Int, bottomDp: Int, onTap: () -> Unit) = TextView(ctx).apply {
        text = authLink(line, link)
        setTextColor(0x99FFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, ctx.dp(topDp), 0, ctx.dp(bottomDp))
        setOnClickListener { onTap() }
    }

    private fun submit() {
        if (busy) return
        // The password is sent as typed; the email is trimmed.
        val em = email.text.toString().trim()
        val pw = password.text.toString()
        if (em.isEmpty()) { showError("Enter your email."); return }
        if (pw.isEmpty()) { showError("Enter your password."); return }
        error.visibility = View.GONE
        busy = true
        Api.login(ctx, em, pw) { ok, msg ->
            busy = false
            if (ok) onSignedIn() else showError(msg ?: "Could not sign in.")
        }
    }

    /** The board PIN sheet: a venue's kiosk PIN opens that evening's boards on this device. */
    private fun openPinSheet() {
        uiFormSheet(ctx, "Board PIN") { panel, close ->
            val pin = uiInput(ctx, "PIN", InputType.TYPE_CLASS_NUMBER)
            panel.addView(pin.free(), LinearLayout.LayoutParams(-1, -2))
            val msg = ctx.fieldHelp("", 0xFFF87171.toInt()).apply { visibility = View.GONE }
            panel.addView(msg.free(), LinearLayout.LayoutParams(-1, -2))
            panel.addView(uiPrimary(ctx, "Open the boards") {
                val p = pin.text.toString().trim()
                if (p.isEmpty()) { msg.text = "Enter the PIN from the organizer."; msg.visibility = View.VISIBLE; return@uiPrimary }
                Api.kioskPin(ctx, p) { ok, _, retryAfter, m ->
                    val board = Config.boardSession(ctx)
                    if (ok && board != null) { close(); onBoardEvening(board.eventId, board.eventName); return@kioskPin }
                    msg.text = when {
                        ok -> "That PIN does not open a board evening."
                        retryAfter > 0 -> "Too many tries. Wait $retryAfter s and try again."
                        else -> m ?: "That PIN did not work."
                    }
                    msg.visibility = View.VISIBLE
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
        }
    }

    private fun showError(m: String) { error.text = m; error.visibility = View.VISIBLE }
}
