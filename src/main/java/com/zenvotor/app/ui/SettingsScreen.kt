/*
 * Builds the settings page as one vertical list that draw() fills from scratch each time, so any
 * change is shown by clearing the list and drawing it again. Config decides whether the account
 * sections appear and supplies the default game values. The profile is fetched in the background
 * and swapped into a fixed slot without rebuilding the rest of the list. The pickers write to
 * Config and then redraw. Deleting an account takes two server calls: one to fetch what would
 * block it or follow from it, then the delete itself, which runs only after the typed confirmation
 * matches.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** Settings: the account card and account rows when signed in (a sign-in row otherwise), the default game
 *  options, the about rows, and the account actions — where "Delete account" first looks up what would block
 *  deletion and only offers to erase when nothing does, behind a type-DELETE confirmation. */
class SettingsScreen(
  ctx: Context,
  private val nav: Nav?,
  private val onChanged: () -> Unit,
  private val onSignedOut: () -> Unit = onChanged
) : Screen(ctx) {

  /**
   * The only container draw() writes into; draw() only appends, so every rebuild must call
   * removeAllViews first.
   */
  private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
  // Null until the profile request answers; [accountCard] repaints when it arrives.
  private var profile: JSONObject? = null

  /**
   * The first draw runs on the still-empty body; later rebuilds go through onShow or redraw, which
   * clear it first.
   */
  override fun view(): View { draw(); return screenScroll(ctx, body) }

  override fun onShow() {
    // Re-read after pushed screens change the defaults.
    body.removeAllViews()
    // This does the same as redraw(): clear, then build again from current Config values.
    draw()
  }

  private fun draw() {
    body.addView(glTitle(ctx, "Settings"))
    // Read once, so the account sections at the top and the account actions at the bottom agree
    // within one draw.
    val signedIn = Config.signedIn(ctx)

    // identity — the account card when signed in, plain sign-in row otherwise
    if (signedIn) {
      // A fixed slot, so the card can be replaced when the profile arrives without rebuilding the
      // screen.
      val holder = FrameLayout(ctx)
      holder.addView(accountCard(profile))
      body.addView(holder, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(ctx, 8) })
      // Fetched only while nothing is cached; the edit-profile callbacks reset profile to null, so
      // the next draw fetches again.
      if (profile == null) {
        Api.myProfile(ctx) { r ->
          val j = (r as? Api.Res.Ok)?.json ?: return@myProfile
          profile = j
          // If the screen was rebuilt while waiting, this holder is detached and is left alone,
          // but the stored profile is still used by later draws.
          if (holder.isAttachedToWindow) {   // still on screen?
            holder.removeAllViews(); holder.addView(accountCard(j))
          }
        }
      }

      body.addView(glSectionHead(ctx, "Account"))
      // The Profile row and the account card both clear the cached profile when the editor calls
      // back.
      body.addView(ctx.glGroup(listOf(
        ctx.glRow(R.drawable.ic_person, 0xFF9B6BFF.toInt(), "Profile", onClick = {
          nav?.push(EditProfileScreen(ctx, nav) { profile = null })
        }),
        ctx.glRow(R.drawable.ic_bell, 0xFFFE5C5D.toInt(), "Notifications", onClick = { nav?.push(NotificationSettingsScreen(ctx, nav)) }),
        ctx.glRow(R.drawable.ic_crown, 0xFFFCCB4F.toInt(), "Plan", onClick = { nav?.push(PlanScreen(ctx, nav)) }),
        ctx.glRow(R.drawable.ic_sparkle, 0xFF22D3EE.toInt(), "Assistant", onClick = { nav?.push(AssistantSettingsScreen(ctx, nav)) }),
        ctx.glRow(R.drawable.ic_lock, 0xFF38BDF8.toInt(), "Devices", onClick = { nav?.push(DevicesScreen(ctx, nav)) })))
        ,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    } else {
      body.addView(ctx.glGroup(listOf(
        ctx.glRow(R.drawable.ic_person, 0xFF9B6BFF.toInt(), "Not signed in",
          sub = "Sign in to keep your matches and stats",
          onClick = { nav?.go("profile") })))
      ,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
    }

    // default game — starting score and match length
    body.addView(glSectionHead(ctx, "Game"))
    // Read at draw time, so after a picker stores a new value the following redraw shows it.
    val start = Config.startingScore(ctx)
    val legs = Config.legsToWin(ctx)
    body.addView(ctx.glGroup(listOf(
      ctx.glRow(R.drawable.ic_target, 0xFF22C55E.toInt(), "Starting score", value = "$start", onClick = { pickStart() }),
      ctx.glRow(R.drawable.ic_dart, 0xFFFFBF6A.toInt(), "Match length", value = legsLabel(legs), onClick = { pickLegs() })))
      ,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    body.addView(glFoot(ctx, "What a new game on your own board starts with."))

    // about
    body.addView(glSectionHead(ctx, "About"))
    body.addView(ctx.glGroup(listOf(
      ctx.glRow(R.drawable.ic_help, 0xFF6D4ACF.toInt(), "Help", onClick = { nav?.go("help") }),
      // Re-open the welcome screen; finishing it returns to settings.
      ctx.glRow(R.drawable.ic_sparkle, 0xFF9B6BFF.toInt(), "What Zenvotor does", sub = "The welcome screen, once more",
        onClick = { nav?.push(IntroWelcomeScreen(ctx, { nav!!.go("settings") }, { }, true)) }),
      ctx.glRow(R.drawable.ic_board, GL.SLATE, "Camera check", onClick = { nav?.go("diagnostics") }),
      ctx.glRow(R.drawable.ic_gear, GL.SLATE, "Advanced", sub = "Server addresses and the camera model",
        onClick = { nav?.push(AdvancedSettingsScreen(ctx, nav, onChanged)) }),
      ctx.glRow(R.drawable.ic_info, GL.SLATE, "Version", chevron = false, value = "0.7")))
      ,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // account actions — sign out, and delete behind a confirmation sheet.
    if (signedIn) {
      // Shown only when signed in, set apart by a larger 28dp top margin.
      body.addView(ctx.glGroup(listOf(
        ctx.glRow(null, 0, "Sign out", destructive = true, onClick = { askSignOut() }),
        ctx.glRow(null, 0, "Delete account", destructive = true, onClick = { askDelete() })))
        ,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 28) })
    }
    // A 24dp spacer so the last group does not sit against the bottom of the scroll.
    body.addView(View(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 24)))
  }

  /** Identity header — face with flag, name and `@handle`. Whole card opens the editor. */
  private fun accountCard(j: JSONObject?): View {
    // Falls back in steps: a blank or missing displayName uses the handle, and a missing userName
    // gives "Player", so an empty profile and no stored name show "Player" and "@Player".
    val handle = Config.userName(ctx) ?: "Player"
    val name = j?.str("displayName")?.ifBlank { null } ?: handle
    val avatarUrl = j?.str("avatarUrl")
    val country = j?.str("countryCode")
    return ctx.glAccountCard(
      name,
      "@$handle",
      null,
      ctx.faceWithFlag(name, 52, avatarUrl, country),
      { nav?.push(EditProfileScreen(ctx, nav) { profile = null }) })
  }

  /**
   * Any value of 1 or below reads "1 leg", including 0; 3 gives "First to 3".
   */
  private fun legsLabel(n: Int) = if (n <= 1) "1 leg" else "First to $n"

  /** Rebuilds the screen so the rows show the changed values. */
  private fun redraw() { body.removeAllViews(); draw() }

  /**
   * Without nav, a choice sheet opens in place; with nav, a full choice screen is pushed. Both use
   * the numeric string as the key.
   */
  private fun pickStart() {
    val current = Config.startingScore(ctx)
    val choices = listOf(301, 501, 1001)
    if (nav == null) {
      // A missing or non-numeric key stores nothing, but redraw still runs.
      ctx.uiChoiceSheet("Starting score", "", choices.map { UiSheetOption("$it", "$it", null, null, selected = it == current) }, null) { o ->
        o.key?.toIntOrNull()?.let { Config.setStartingScore(ctx, it) }
        redraw()
      }
      return
    }
    // The current value is passed as a string, so it matches the string keys built from choices.
    nav.push(GlChoiceScreen(ctx, nav, "Starting score", choices.map { "$it" to "$it" }, current.toString(),
      "What a new game on your own board starts with.") { k ->
      k.toIntOrNull()?.let { Config.setStartingScore(ctx, it) }
      redraw()
    })
  }

  /**
   * Same two paths as pickStart, but the labels come from legsLabel, so 1 shows as "1 leg" and 5
   * as "First to 5".
   */
  private fun pickLegs() {
    val current = Config.legsToWin(ctx)
    val choices = listOf(1, 3, 5)
    if (nav == null) {
      ctx.uiChoiceSheet("Match length", "", choices.map { UiSheetOption("$it", legsLabel(it), null, null, selected = it == current) }, null) { o ->
        o.key?.toIntOrNull()?.let { Config.setLegsToWin(ctx, it) }
        redraw()
      }
      return
    }
    nav.push(GlChoiceScreen(ctx, nav, "Match length", choices.map { "$it" to legsLabel(it) }, current.toString(),
      "Legs to win a friendly game on your board; tournaments set their own.") { k ->
      k.toIntOrNull()?.let { Config.setLegsToWin(ctx, it) }
      redraw()
    })
  }

  /** Fetches what blocks deletion, then either lists the blockers (button closes) or shows the deletion
   *  consequences behind a type-DELETE gate that calls our API. */
  private fun askDelete() {
    // Nothing is drawn until the info call answers; a failure only shows a snackbar and opens no
    // sheet.
    Api.accountDeletionInfo(ctx) { r ->
      val info = (r as? Api.Res.Ok)?.json ?: run {
        // The server's message is used unless it is missing or blank; a non-Err result also gets
        // the fallback text.
        body.uiSnackbar((r as? Api.Res.Err)?.message?.ifBlank { null } ?: "Couldn't load this. Try again.",
          0xFFF87171.toInt())
        return@accountDeletionInfo
      }
      val blockers = info.optJSONArray("blockers")
      val effects = info.optJSONArray("effects")
      // Any non-empty blockers array gives only the list and Close; a missing or empty array goes
      // to the confirmation branch.
      uiFormSheet(ctx, "Delete account") { panel, close ->
        if (blockers != null && blockers.length() > 0) {
          panel.addView(ctx.label("Before you can delete the account:", 14f, 0xFFF2F5F9.toInt())
            .apply { setPadding(0, dp(ctx, 6), 0, dp(ctx, 4)) })
          for (i in 0 until blockers.length()) {
            // A blocker entry that is not an object, or has no message, shows as a bare bullet.
            val msg = blockers.optJSONObject(i)?.optString("message").orEmpty()
            panel.addView(ctx.label("• $msg", 13.5f, 0x99FFFFFF.toInt())
              .apply { setPadding(0, dp(ctx, 6), 0, 0) })
          }
          panel.addView(uiSecondary(ctx, "Close", close),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
              .apply { topMargin = dp(ctx, 16) })
        } else {
          panel.addView(ctx.label("This can't be undone.", 14f, 0xFFF2F5F9.toInt(), true)
            .apply { setPadding(0, dp(ctx, 6), 0, dp(ctx, 2)) })
          // A missing effects array gives zero rows, so the !! below is reached only when effects
          // is non-null.
          for (i in 0 until (effects?.length() ?: 0)) {
            panel.addView(ctx.label("• ${effects!!.optString(i)}", 13.5f, 0x99FFFFFF.toInt())
              .apply { setPadding(0, dp(ctx, 6), 0, 0) })
          }
          panel.addView(ctx.uiCaption("Type DELETE to confirm", top = 16))
          // The caps flag sets up the keyboard, but the check below is exact after trimming: "
          // DELETE " passes and "Delete" fails.
          val confirm = uiInput(ctx, "DELETE", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
          panel.addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
          // Held for this sheet only; it ignores repeat taps while the request is pending and is
          // cleared in the callback, so a failure can be retried.
          var busy = false
          panel.addView(uiDestructive(ctx, "Delete account") {
            if (busy) return@uiDestructive
            if (confirm.text.toString().trim() != "DELETE") {
              panel.uiSnackbar("Type DELETE to confirm.", 0xFFF87171.toInt())
              return@uiDestructive
            }
            busy = true
            // Deletes the account on the server; the typed check above has already passed and busy
            // is set, so only one request is pending at a time.
            Api.accountDelete(ctx) { d ->
              busy = false
              // Closes the sheet first, then drops the local session, then notifies, so the
              // handler already sees a signed-out Config.
              if (d is Api.Res.Ok) {
                close()
                Config.signOut(ctx)      // gone server-side; drop the local session too
                onSignedOut()
              } else {
                // The sheet stays open on failure, and the error shows on the panel rather than on
                // the screen behind it.
                panel.uiSnackbar((d as? Api.Res.Err)?.message?.ifBlank { null } ?: "The account wasn't deleted. Try again.",
                  0xFFF87171.toInt())
              }
            }
          },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
              .apply { topMargin = dp(ctx, 16) })
          // Dismisses only; nothing is sent.
          panel.addView(uiTertiary(ctx, "Keep my account", close),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
              .apply { topMargin = dp(ctx, 4) })
        }
      }
    }
  }

  private fun askSignOut() {
    // The trailing lambda runs only when "Sign out" is chosen; "Stay" just dismisses.
    ctx.uiConfirmSheet("Sign out?",
      "You'll need your email and password to come back. Board devices keep their PIN.",
      "Sign out", "Stay") {
      // The same order as after deletion: clear Config, then call onSignedOut, which defaults to
      // onChanged.
      Config.signOut(ctx)
      onSignedOut()
    }
  }
}
