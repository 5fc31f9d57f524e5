/*
 * Builds the form for creating a club cup, with name and description fields, a format preset
 * picker, a once/twice segment, an optional start date and a management-mode picker, under a live
 * preview card and above a pinned submit button. Each control's paint method rebuilds its holder
 * from the screen's fields (preset, twice, mode, busy), so every tap sets a field and then
 * repaints. setBusy locks every control while the create request runs. On success this screen pops
 * itself and pushes ClubCupScreen for the new cup. Back presses are intercepted so a filled-in
 * form is not lost silently.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.core.CLUB_CUP_MODES
import com.zenvotor.app.core.CLUB_CUP_PRESETS
import com.zenvotor.app.core.clubCupAboutTone
import com.zenvotor.app.core.clubCupFormDirty
import com.zenvotor.app.core.clubCupNameTone
import com.zenvotor.app.core.clubCupPlaysHint
import com.zenvotor.app.core.clubCupDateLabel
import com.zenvotor.app.core.clubCupModeTitle
import com.zenvotor.app.core.clubCupPresetHint
import com.zenvotor.app.core.clubCupPresetTitle
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/** Create a club cup; once created it continues on ClubCupScreen. */
class CreateClubCupScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {

  private val name = UiField(
    ctx, "e.g. City Club League", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
    max = 60, tone = { clubCupNameTone(it) },
  )

  private val about = UiField(
    ctx, "When, where, who it's for",
    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    max = 1000, lines = 3..6, tone = { clubCupAboutTone(it) },
  )

  /**
   * The callback repaints the date row whenever the picked day changes. When day.iso is null,
   * submit leaves startsOn out of the request.
   */
  private val day = DayPick(ctx) { paintDate() }.apply {
    minToday = true
  }

  private val previewHolder = FrameLayout(ctx)
  private val formatHolder = FrameLayout(ctx)
  private val playsHolder = FrameLayout(ctx)
  /**
   * The text stays empty until paintPlays sets it from clubCupPlaysHint.
   */
  private val playsHint = ctx.label("", 13.5f, 0x99FFFFFF.toInt()).apply {
    setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
  }
  private val dateHolder = FrameLayout(ctx)
  private val modeBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; cupRadioCard(ctx, this) }

  private val button = UiPrimaryButton(ctx, "Create competition") { submit() }

  /**
   * Holds the first club from myClubs. It is null until that call answers, and stays null if the
   * call fails or returns no clubs.
   */
  private var host: JSONObject? = null
  /**
   * preset and mode are indexes into CLUB_CUP_PRESETS and CLUB_CUP_MODES; submit turns them into
   * keys.
   */
  private var preset = 0
  private var twice = false
  private var mode = 0
  /**
   * True while a create request is in flight. The paint methods read it to disable their controls.
   */
  private var busy = false
  /**
   * Set on the first text change, so leaving a name field that was never typed into shows no
   * error.
   */
  private var nameTouched = false

  override val parentTitle = "club competitions"

  /**
   * Returning true consumes the back press. While busy it is swallowed outright. A clean form
   * returns false so back proceeds normally. Otherwise proceed runs only if the user picks
   * Discard.
   */
  override fun interceptBack(proceed: () -> Unit): Boolean {
    if (busy) return true
    if (!clubCupFormDirty(name.text, about.text, preset, twice, day.iso, mode)) return false
    ctx.uiConfirmSheet("Discard this competition?", "What you've filled in will be lost.",
      "Discard", "Keep editing") { proceed() }
    return true
  }

  override fun view(): View {
    val content = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      addView(dsPageTitle(ctx, "New competition", "Your club hosts it and invites other clubs."))

      addView(previewHolder, cupGap(ctx, 16))
      addView(ctx.label("Clubs see it like this in Club Competitions.", 12f,
        0xFF8A94AD.toInt()).apply { setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0) })

      addView(ctx.uiCaption("Name", true))
      name.input.imeOptions = EditorInfo.IME_ACTION_NEXT
      addView(free(name), LinearLayout.LayoutParams(-1, -2))

      addView(ctx.uiCaption("Description"))
      addView(free(about), LinearLayout.LayoutParams(-1, -2))

      addView(ctx.uiCaption("Fixture format", top = 22))
      addView(formatHolder, LinearLayout.LayoutParams(-1, -2))
      addView(ctx.label(
        "Each game is 501, first to 2 legs. The club that wins more games wins the fixture; a draw is possible.",
        13.5f, 0x99FFFFFF.toInt()).apply {
        setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
      })
      addView(ctx.label("Points: win 3 \u00b7 draw 1 \u00b7 loss 0.", 12f,
        0x52FFFFFF).apply {
        setPadding(dp(ctx, 2), dp(ctx, 4), 0, 0)
      })

      addView(ctx.uiCaption("Each club plays"))
      addView(playsHolder, LinearLayout.LayoutParams(-1, -2))
      addView(free(playsHint))

      addView(ctx.uiCaption("Starts"))
      addView(dateHolder, LinearLayout.LayoutParams(-1, -2))
      addView(ctx.label("A guide for clubs. Each fixture gets its own date in the schedule.",
        12f, 0x52FFFFFF).apply {
        setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
      })

      addView(ctx.uiCaption("Who manages", top = 22))
      addView(modeBox, LinearLayout.LayoutParams(-1, -2))

      // Bottom spacer below the last control.
      addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))
    }

    // Listeners are wired first, then each holder, already in the tree, is filled. loadHost comes
    // last and repaints the preview again when its answer arrives.
    wire()
    paintPreview(); paintFormat(); paintPlays(); paintDate(); paintModes(); paintButton()
    loadHost()

    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      // The scroll area has zero height and weight 1, so it takes the leftover space and the
      // button bar stays at the bottom.
      addView(screenScroll(ctx, content), LinearLayout.LayoutParams(-1, 0, 1f))
      val bar = uiPinnedBar(ctx)
      bar.addView(button, LinearLayout.LayoutParams(-1, -2))
      addView(bar, LinearLayout.LayoutParams(-1, -2))
    }
  }

  private fun wire() {
    // The error clears as soon as the name is non-blank, and the preview and button readiness
    // follow every keystroke.
    name.onText = { value ->
      nameTouched = true
      if (value.isNotBlank()) name.error = null
      paintPreview(); paintButton()
    }
    // The error appears only on losing focus, after typing, with a blank value. For example,
    // typing "a", deleting it and leaving the field shows the error.
    name.onFocus = { focused ->
      if (!focused && nameTouched && name.text.isBlank()) name.error = "Give the competition a name."
    }
  }

  /** The user's first club is shown as the host in the preview. */
  private fun loadHost() {
    Api.myClubs(ctx) { r ->
      val clubs = (r as? Api.Res.Ok)?.json?.optJSONArray("clubs")
      host = clubs?.optJSONObject(0)
      paintPreview()
    }
  }

  private fun paintPreview() {
    previewHolder.removeAllViews()
    // The fake row makes the preview look like a list entry: status open with one club. An empty
    // host object is used until the host is known.
    val row = JSONObject()
      .put("name", name.text.trim())
      .put("status", "open")
      .put("clubCount", 1)
      .put("host", host ?: JSONObject())
    previewHolder.addView(dsRowCard(ctx, ctx.clubCompetitionBody(row, false, false,
      "Your competition")), FrameLayout.LayoutParams(-1, -2))
  }

  private fun paintFormat() {
    formatHolder.removeAllViews()
    val box = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      cupRadioCard(ctx, this)
      CLUB_CUP_PRESETS.forEachIndexed { i, preset ->
        if (i > 0) addView(cupHairline(ctx), LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))).apply {
          leftMargin = dp(ctx, 38)
        })
        addView(uiRadioRow(ctx, clubCupPresetTitle(preset), clubCupPresetHint(preset),
          selected = i == this@CreateClubCupScreen.preset, enabled = !busy) {
          this@CreateClubCupScreen.preset = i
          paintFormat()
        })
      }
    }
    formatHolder.addView(box, FrameLayout.LayoutParams(-1, -2))
    formatHolder.alpha = if (busy) 0.5f else 1f
  }

  private fun paintPlays() {
    playsHolder.removeAllViews()
    // Taps are ignored while busy. The selected index is always re-derived from twice when the
    // segment is rebuilt.
    playsHolder.addView(uiSegment(ctx, listOf("Once", "Twice"), index = if (twice) 1 else 0) { i ->
      if (busy) return@uiSegment
      twice = i == 1
      paintPlays()
    })
    playsHint.text = clubCupPlaysHint(twice)
    playsHolder.alpha = if (busy) 0.5f else 1f
  }

  private fun paintDate() {
    dateHolder.removeAllViews()
    // The second callback clears the chosen date and repaints, so the field goes back to
    // clubCupDateLabel(null).
    dateHolder.addView(ctx.uiDateField(clubCupDateLabel(day.iso), !busy,
      { day.open() }, { day.iso = null; paintDate() }), FrameLayout.LayoutParams(-1, -2))
  }

  private fun paintModes() {
    modeBox.removeAllViews()
    CLUB_CUP_MODES.forEachIndexed { i, key ->
      if (i > 0) modeBox.addView(cupHairline(ctx), LinearLayout.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))).apply {
        leftMargin = dp(ctx, 38)
      })
      modeBox.addView(uiRadioRow(ctx, clubCupModeTitle(key), modeHint(key),
        selected = i == mode, enabled = !busy) {
        mode = i
        paintModes()
      })
    }
  }

  private fun paintButton() {
    // A name of only spaces leaves the button not ready, matching the trim check in submit.
    button.ready = name.text.isNotBlank()
  }

  private fun setBusy(value: Boolean) {
    busy = value
    button.busy = value
    name.locked = value
    about.locked = value
    // Only the picker holders are repainted so they pick up the new enabled state. The preview and
    // button are left as they are.
    paintFormat(); paintPlays(); paintDate(); paintModes()
  }

  private fun submit() {
    if (busy) return
    val clean = name.text.trim()
    // This repeats the readiness rule in case submit is reached through Retry after the name was
    // cleared.
    if (clean.isEmpty()) { name.error = "Give the competition a name."; return }
    setBusy(true)

    val body = JSONObject()
      .put("name", clean)
      .put("description", about.text.trim().ifEmpty { null } ?: JSONObject.NULL)
      .put("formatPreset", CLUB_CUP_PRESETS[preset])
      .put("doubleRoundRobin", twice)
      .put("managementMode", CLUB_CUP_MODES[mode])
    day.iso?.let { body.put("startsOn", it) }

    Api.clubCupCreate(ctx, body) { r ->
      when (r) {
        is Api.Res.Ok -> {
          val cupId = r.json?.str("clubTournamentId")
          // Navigation happens only if the response has an id and this screen is still on top.
          // Otherwise the form is just unlocked. Pop runs before push, so the cup screen replaces
          // this one rather than stacking on it.
          if (cupId != null && nav != null && nav.isTop(this)) {
            nav.pop()
            ClubCompsChanges.bump()
            nav.push(ClubCupScreen(ctx, nav, cupId, clean, openInvite = true))
            ctx.windowSnack("$clean is created. Invite the clubs.")
          } else {
            setBusy(false)
          }
        }
        is Api.Res.Err -> {
          setBusy(false)
          // Retry calls submit again, which re-reads the current field values instead of resending
          // the old body.
          uiSnackbar(previewHolder, "Couldn't create the competition.", 0xFFF87171.toInt(),
            "Retry") { submit() }
        }
      }
    }
  }
}
