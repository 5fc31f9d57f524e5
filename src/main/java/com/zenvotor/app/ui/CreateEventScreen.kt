/*
 * Collects the settings for a new league event or club night over several form steps, then creates
 * it on the server and runs a chain of follow-up saves. All state lives in this screen's fields
 * and long-lived inputs. draw() rebuilds the current step from that state, and redraw() posts such
 * a rebuild after a change. needs() derives every validation problem from the current state,
 * recount() and paintErrors() show them, and onPrimary() either advances a step or calls finish().
 * Once createdId is set the event is never created again; later presses rerun only the follow-up
 * saves.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.core.CRICKET_VARIANTS_EVENT
import com.zenvotor.app.core.DEFAULT_MATCH_START_RULES
import com.zenvotor.app.core.HANDICAP_HINT
import com.zenvotor.app.core.HANDICAP_LABEL
import com.zenvotor.app.core.HANDICAP_OPTIONS
import com.zenvotor.app.core.WIZARD_FORM_STEPS
import com.zenvotor.app.core.WIZARD_STEP_LABEL
import com.zenvotor.app.core.X01_IN_HINT
import com.zenvotor.app.core.X01_IN_LABEL
import com.zenvotor.app.core.X01_IN_MODES
import com.zenvotor.app.core.X01_OUT_HINT
import com.zenvotor.app.core.X01_OUT_LABEL
import com.zenvotor.app.core.X01_OUT_MODES
import com.zenvotor.app.core.averageRangeOf
import com.zenvotor.app.core.averageReviewLine
import com.zenvotor.app.core.balancedGroupSizes
import com.zenvotor.app.core.bracketOpensWith
import com.zenvotor.app.core.bracketSizeFor
import com.zenvotor.app.core.clampAdvance
import com.zenvotor.app.core.clampFirstTo
import com.zenvotor.app.core.clampGroupSize
import com.zenvotor.app.core.clubNightMaxPlayers
import com.zenvotor.app.core.clubNightShapeAllowed
import com.zenvotor.app.core.defaultAdvance
import com.zenvotor.app.core.defaultGroupSize
import com.zenvotor.app.core.entryFeeReviewLine
import com.zenvotor.app.core.feeIssue
import com.zenvotor.app.core.feeMinorOf
import com.zenvotor.app.core.firstToLine
import com.zenvotor.app.core.firstToSub
import com.zenvotor.app.core.groupPresetErrors
import com.zenvotor.app.core.legacyDoubleOut
import com.zenvotor.app.core.pointsCellLabel
import com.zenvotor.app.core.pointsLadder
import com.zenvotor.app.core.pointsRuleDefault
import com.zenvotor.app.core.pointsRuleLabel
import com.zenvotor.app.core.proposeGroupCount
import com.zenvotor.app.core.resolveInMode
import com.zenvotor.app.core.resolveOutMode
import com.zenvotor.app.core.rulesDiffs
import com.zenvotor.app.core.shapeForFormat
import com.zenvotor.app.core.shapeHint
import com.zenvotor.app.core.startRulesFromGameConfig
import com.zenvotor.app.core.startRulesGameConfig
import com.zenvotor.app.core.visitLimitHelp
import com.zenvotor.app.core.visitLimitRowSub
import com.zenvotor.app.core.visitLimitStep
import com.zenvotor.app.core.visitLimitWire
import com.zenvotor.app.core.wireFormatFor
import com.zenvotor.app.core.wizardFormatPatch
import com.zenvotor.app.core.wizardNextLabel
import com.zenvotor.app.core.wizardStepOfKey
import com.zenvotor.app.core.wizardSteps
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Step-by-step setup of a league event — or of a club night when [club] is set.
 */
class CreateEventScreen(
    ctx: Context,
    private val nav: Nav?,
    private val orgId: String,
    private val leagueId: String,
    private val leagueName: String,
    /** A club creating one of its nights. */
    private val club: ClubHost? = null,
) : Screen(ctx) {
  override val parentTitle: String = if (club != null) "club" else "league"

  /**
   * Competition shape chips. needs() keeps asking for a format while shape.chosen is false,
   * whatever key is preselected, so the preset alone never passes the "shape" check.
   */
  private val shape = ChipRow(
    ctx,
    listOf(
      Triple("round_robin", "Round robin", null),
      Triple("groups_playoff", "Groups + playoff", null),
      Triple("playoff_only", "Playoff only", null),
    ),
    "groups_playoff", false, 12f, true,
  )

  /**
   * Board or online choice, only drawn for club nights; because online also requires a club, a
   * league event always counts as a board event.
   */
  private val where = ChipRow(
    ctx,
    listOf(Triple("board", "One board", R.drawable.ic_target), Triple("online", "Online", R.drawable.ic_people)),
    "board",
  )

  /**
   * The keys are the strings "true" and "false", and every reader compares ranked.value with
   * "true".
   */
  private val ranked = ChipRow(
    ctx,
    listOf(Triple("true", "Ranked", R.drawable.ic_trophy), Triple("false", "Friendly", R.drawable.ic_people)),
    "true",
  )

  /** Points every winning group match earns. */
  private var groupPointsWin = 2

  /**
   * Offered only when the shape is not round robin; switching it on also sets grandFinalReset back
   * to true.
   */
  private var doubleElim = false

  private var grandFinalReset = true

  /**
   * x01 starting score. The game sheet offers 301, 501 and 701, and unparsable keys or defaults
   * fall back to 501.
   */
  private var startingScore = 501
  private var legsToWin = 2
  private var gameType = "x01"
  /**
   * Current step key. An unknown key draws step one and gives stepIndex() 0.
   */
  private var step = "when"
  /**
   * While false, needs marked empty stay hidden. It turns true on a blocked press or when go() is
   * called with error set.
   */
  private var showAll = false
  /**
   * Null means the Swiss system is off. Switching it on starts at 4 rounds, and the stepper keeps
   * it within 2 to 15.
   */
  private var swissRounds: Int? = null

  /** Leg start, leg end and match start — the defaults are the classic game. */
  private var inMode = "straight"
  private var outMode = "double"
  /**
   * Checked with isDefault before sending, so only changed start rules reach the server.
   */
  private var startRules = DEFAULT_MATCH_START_RULES
  private var handicap = false

  /** Whether the rules block is expanded. */
  private var advOpen = false
  /**
   * Counts only while gameType is x01 and cricket is allowed. gameLabel(), finish() and
   * createClubNight() all test the three together.
   */
  private var medley = false
  private var cricketVariant = "standard"
  private var medleyDecider = "cricket"
  /**
   * Null means no overkill limit. It is sent only with standard cricket.
   */
  private var cricketOverkill: Int? = null

  private val avgMin = ctx.eventField("From, e.g. 45", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
  private val avgMax = ctx.eventField("To, e.g. 60", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
  /** Visit limit: on by default, 13 visits. */
  private var vlEnabled = true
  /**
   * The stepper keeps this within 13 to 33, and each new value goes through visitLimitStep before
   * it is stored.
   */
  private var vlVisits = 13

  private val name = ctx.eventField("e.g. First round", InputType.TYPE_CLASS_TEXT)
  private val city = ctx.eventField("City", InputType.TYPE_CLASS_TEXT)
  private val venue = ctx.eventField("Pub, bar or club", InputType.TYPE_CLASS_TEXT)
  private val address = ctx.eventField("Street and number", InputType.TYPE_CLASS_TEXT)
  /**
   * The "64" is only a hint. When the field is empty or not a number, seats() falls back to 64 for
   * a league or 16 for a club.
   */
  private val maxPlayers = ctx.eventField("64", InputType.TYPE_CLASS_NUMBER)

  /** The points inputs on screen, keyed by rule type. */
  private val points = LinkedHashMap<String, EditText>()

  /** Typed points, keyed per shape AND seat count so flipping either restores what was typed. */
  private val typedPoints = HashMap<String, Int>()
  private val entryFee = ctx.eventField("e.g. 500", InputType.TYPE_CLASS_NUMBER)
  /**
   * Unlike entryFee, this field also accepts decimals. Empty means no junior fee and 0 means free
   * for juniors, as stepEntry's note says.
   */
  private val juniorFee = ctx.eventField("— not set", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
  private val who = ChipRow(
    ctx,
    listOf(Triple("singles", "Singles", R.drawable.ic_person), Triple("doubles", "Doubles", R.drawable.ic_people)),
    "singles",
  )

  /** Groups + playoff terms; empty falls back to the preset. */
  private val groupSize = ctx.eventField("4", InputType.TYPE_CLASS_NUMBER)
  /**
   * Empty falls back to defaultAdvance() through advanceValue(), which also clamps the value.
   */
  private val advance = ctx.eventField("2", InputType.TYPE_CLASS_NUMBER)

  /** Tomorrow at 19:00. */
  private val start: Calendar = Calendar.getInstance().apply {
    // Calendar rolls the month or year over, so on the last day of a month the start moves to the
    // 1st of the next.
    add(Calendar.DAY_OF_MONTH, 1)
    set(Calendar.HOUR_OF_DAY, 19)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
  }

  /**
   * The league's last-event response. fromDefaults reads its points, and stepAnnouncement reads
   * its country code. It stays null for club nights.
   */
  private var defaults: JSONObject? = null
  /**
   * Makes sure the prefill in loadDefaults runs once, even if the defaults call answers more than
   * once.
   */
  private var filledOnce = false

  /** Follow-up saves that failed after the event was created. */
  private val unsaved = LinkedHashSet<String>()

  /**
   * True only during retryUnsaved, so stepExtras settles without linking the event to the league
   * again.
   */
  private var retrying = false

  /**
   * Set by settle(). From then on the primary button opens the event and Back is no longer
   * offered.
   */
  private var finished = false

  /** Set when a redraw is caused by typing, so focus and caret are restored afterwards. */
  private var typingRedraw = false

  /**
   * Medley is checked first. For example, a medley at 701 with an x01 decider reads "Medley · 701
   * / Cricket · decider x01". On an online night cricket is not allowed, so even a cricket
   * gameType shows as "x01 · score".
   */
  private fun gameLabel(): String =
    if (gameType == "x01" && medley && cricketAllowed()) {
      "Medley · $startingScore" + if (medleyDecider == "x01") " / Cricket · decider x01" else " / Cricket"
    } else {
      when {
        gameType == "cricket" && cricketAllowed() -> when (cricketVariant) {
          "no_score" -> "Cricket · No score"
          "cut_throat" -> "Cricket · Cut throat"
          "tactics" -> "Cricket · Tactics"
          "random" -> "Cricket · Random"
          "hidden" -> "Cricket · Hidden"
          "wild" -> "Cricket · Wild"
          else -> cricketOverkill?.let { "Cricket · Overkill $it" } ?: "Cricket"
        }
        else -> "x01 · $startingScore"
      }
    }

  /**
   * Set in view(). scrollToFirst() measures offsets against page and scrolls scroller.
   */
  private var page: LinearLayout? = null
  private var scroller: ScrollView? = null
  /**
   * The single line of text above the buttons that names the first unmet need of the step.
   */
  private val missText = ctx.label("", 12f, 0xFFF87171.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, ctx.dp(8)) }

  /**
   * A tap while the button is blocked does the same reveal as onPrimary() with pending needs: it
   * shows every error and scrolls to the first.
   */
  private val submit: UiPrimaryButton = (
    UiPrimaryButton(ctx, "Finish setup") { onPrimary() }
      .hero()
      .apply { setOnBlockedTap { showAll = true; paintErrors(); scrollToFirst() } }
    )
  private val backButton: TextView = ctx.uiSecondary("Back") { back() }
  private val bar: LinearLayout = ctx.uiPinnedBar()
  private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

  /**
   * Error labels keyed by need key. They are cleared and refilled on every draw, so they only hold
   * keys of the step on screen.
   */
  private val errs = HashMap<String, TextView>()

  /** The boxes that get a red well on an error. */
  private val boxes = HashMap<String, View>()

  /** Shown under the name: how the event will be titled. */
  private val shownView = ctx.label("", 12f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(2), ctx.dp(5), 0, 0); maxLines = 1 }

  /** Read-back of the points ladder. */
  private val readbackView: TextView by lazy {
    // Built once and kept across redraws. stepThree re-adds it each time through readback(), which
    // also refreshes its text.
    ctx.label("", 12f, 0x99FFFFFF.toInt()).apply {
      setLineSpacing(ctx.dp(3).toFloat(), 1f)
      setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
      background = ctx.ceWell()
    }
  }

  /** Seat counts already asked of the server. */
  private val askedSizes = HashSet<Int>()

  /** Whether the club is on the organizer plan. */
  private var clubPackage = false

  /**
   * Requires a club, so a league event always reads as a board event here.
   */
  private val online: Boolean get() = club != null && where.value == "online"

  /**
   * Cricket and medley are only offered away from online club nights.
   */
  private fun cricketAllowed(): Boolean = !online

  /**
   * Builds the page once and wires the inputs. It fetches league defaults or the club's plan
   * asynchronously, and both answers trigger redraws later.
   */
  override fun view(): View {
    val p = LinearLayout(ctx)
    p.orientation = LinearLayout.VERTICAL
    p.setPadding(ctx.dp(16), 0, ctx.dp(16), ctx.dp(26))
    page = p
    p.addView(headBlock(), LinearLayout.LayoutParams(-1, -2))
    p.addView(body, LinearLayout.LayoutParams(-1, -2))
    wireOnce()
    // Prefills a club's seat count once, capped at 16. If clubNightMaxPlayers returned 32, the
    // field would show 16.
    if (club != null && maxPlayers.text.isEmpty()) {
      maxPlayers.setText(clubNightMaxPlayers(true, club.brandBacked).coerceAtMost(16).toString())
    }
    draw()
    if (club == null) loadDefaults()
    if (club != null) {
      // The plan decides how many seats a club night may have, so the page is rebuilt only when
      // clubPackage actually flips.
      Api.clubPlanUsage(ctx, club.clubId) { r ->
        val plan = (r as? Api.Res.Ok)?.json?.str("plan") ?: return@clubPlanUsage
        val nowPackage = plan == "organizer"
        if (nowPackage != clubPackage) {
          clubPackage = nowPackage
          redraw()
        }
      }
    }
    val root = LinearLayout(ctx)
    root.orientation = LinearLayout.VERTICAL
    val scroll = ctx.screenScroll(p)
    scroller = scroll
    // The scroll view takes all leftover height (weight 1), which keeps the bar pinned at the
    // bottom.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    arrangeBar()
    root.addView(bar.free(), LinearLayout.LayoutParams(-1, -2))
    return root
  }

  /** The pinned bottom area: the missing-item line, Back and the primary button. */
  private fun arrangeBar() {
    // Rebuilt from scratch on each step change, layout change and settle. Back appears only after
    // the first step and before the event is finished.
    bar.removeAllViews()
    missText.gravity = Gravity.CENTER
    missText.setPadding(0, 0, 0, ctx.dp(8))
    bar.addView(missText.free(), LinearLayout.LayoutParams(-1, -2))
    val row = ctx.row(0, 0)
    row.gravity = Gravity.CENTER_VERTICAL
    if (stepIndex() > 0 && !finished) row.addView(backButton.free(),
      LinearLayout.LayoutParams(0, -2, 0.52f).apply { rightMargin = ctx.dp(10) })
    row.addView(submit.free(), LinearLayout.LayoutParams(0, -2, 1f))
    bar.addView(row, LinearLayout.LayoutParams(-1, -2))
  }

  /**
   * Rearranges the bar and rebuilds the body after an orientation change.
   */
  override fun onLayoutChanged(landscape: Boolean) { arrangeBar(); redraw() }

  /** System Back moves one step back instead of leaving; on the first step the host handles it. */
  override fun interceptBack(proceed: () -> Unit): Boolean {
    // Swallows Back while a save is running, so the screen cannot be left mid-request.
    if (busy) return true
    if (stepIndex() > 0 && !finished) { back(); return true }
    return false
  }

  private fun headBlock(): View {
    val title = if (club != null) "New night" else "New event"
    val under = if (club != null) "You're adding a night to ${club.clubName}." else "You're adding an event to $leagueName."
    return ctx.dsPageTitle(title, under)
  }

  /**
   * Position of the current step in WIZARD_FORM_STEPS. An unknown step counts as 0.
   */
  private fun stepIndex(): Int = WIZARD_FORM_STEPS.indexOf(step).coerceAtLeast(0)

  /**
   * Switching to the same step does nothing. The error flag becomes showAll, so a step reached
   * from the review shows its errors at once. The rules block is collapsed on every switch.
   */
  private fun go(next: String, error: Boolean = false) {
    if (next == step) return
    step = next
    showAll = error
    advOpen = false
    arrangeBar()
    redraw()
    // Every step opens at its own top.
    scroller?.post { scroller?.scrollTo(0, 0) }
  }

  /**
   * Moves one step back; on the first step getOrNull(-1) is null and nothing happens.
   */
  private fun back() {
    if (busy) return
    val i = stepIndex() - 1
    WIZARD_FORM_STEPS.getOrNull(i)?.let { go(it) }
  }

  /**
   * Before creation and off the review, only the current step's needs block moving on. On the
   * review, or once createdId is set, finish() runs and checks every need.
   */
  private fun onPrimary() {
    if (busy) return
    if (step != "review" && createdId == null) {
      val pending = stepNeeds()
      if (pending.isNotEmpty()) {
        showAll = true
        paintErrors()
        scrollToFirst()
      } else {
        WIZARD_FORM_STEPS.getOrNull(stepIndex() + 1)?.let { go(it) }
      }
    } else {
      finish()
    }
  }

  /**
   * The order matters: finished wins over createdId, which wins over the review step, so a created
   * event never offers "Create" again.
   */
  private fun paintSubmit() {
    submit.setText(when {
      finished -> if (club != null) "Open the night" else "Open the event"
      createdId != null -> "Finish setup"
      step == "review" -> if (club != null) "Create night" else "Create event"
      else -> wizardNextLabel(step)
    })
  }

  /** Progress bars and step names; done steps carry a tick. */
  private fun stepHeader(): View {
    // Steps before the current one get a dim cyan bar and a tick, the current one full cyan, and
    // later ones a faint bar. If the step is not in the list, idx is -1 and every bar is faint.
    val v = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val dots = ctx.row(0, ctx.dp(4))
    // The host (and a league event's league) are picked before the form opens, so they stand done.
    val steps = wizardSteps(club != null)
    val idx = steps.indexOf(step)
    for (i in steps.indices) {
      val c = when {
        i < idx -> T.alpha(0xFF22D3EE.toInt(), 0.45)
        i == idx -> 0xFF22D3EE.toInt()
        else -> T.alpha(-1, 0.08)
      }
      dots.addView(View(ctx).apply { background = flat(ctx.dpf(2), c, c) },
        LinearLayout.LayoutParams(0, ctx.dp(4), 1f))
    }
    v.addView(dots, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
    val names = steps.mapIndexed { i, s ->
      val done = i < idx
      "${WIZARD_STEP_LABEL[s] ?: s}${if (done) " ✓" else ""}"
    }
    val head = ctx.label(names.joinToString(" · "), 12f, 0x52FFFFFF)
    head.maxLines = 2
    head.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    v.addView(head)
    return v
  }

  /**
   * Adds a thin divider with an 18dp top margin, then a section label, to a step card.
   */
  private fun groupHead(card: LinearLayout, text: String) {
    val rule = View(ctx)
    rule.setBackgroundColor(T.alpha(-1, 0.06))
    card.addView(rule, LinearLayout.LayoutParams(-1, max(1, ctx.dp(0.5))).apply { topMargin = ctx.dp(18) })
    val head = ctx.ceFormLabel(text)
    head.setPadding(ctx.dp(2), ctx.dp(16), 0, ctx.dp(8))
    card.addView(head)
  }

  /** Rebuilds the body on the next frame; after a typing redraw the focused field gets focus, caret and keyboard back. */
  private fun redraw() {
    // Posting delays the rebuild until the caller, often a text watcher inside the field being
    // edited, has returned.
    body.post {
      val wasTyping = typingRedraw
      typingRedraw = false
      // Only a typing redraw restores focus. Other redraws leave focus wherever the rebuild puts
      // it.
      val focused = if (wasTyping) body.findFocus() as? EditText else null
      val caret = focused?.selectionStart ?: -1
      body.removeAllViews()
      draw()
      // The long-lived inputs are re-added by draw(), so the focused one is usually attached
      // again. A field dropped from the new layout is skipped.
      if (focused != null && focused.isAttachedToWindow) {
        focused.requestFocus()
        // The old caret may lie past the end of a shorter text, so it is clamped; a caret of 4 in
        // a 2-character text becomes 2.
        if (caret >= 0) focused.setSelection(min(caret, focused.text.length))
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(focused, 0)
      }
    }
  }

  /**
   * Seat and group-term fields change the plan, bracket and ladder shown, so they trigger a typing
   * redraw. The other inputs only re-run validation. Picking online forces a knockout shape.
   */
  private fun wireOnce() {
    name.addTextChangedListener(watch { paintShown(); recount() })
    city.addTextChangedListener(watch { recount() })
    entryFee.addTextChangedListener(watch { recount() })
    maxPlayers.addTextChangedListener(watch { typingRedraw = true; redraw(); askSizeMemory() })
    groupSize.addTextChangedListener(watch { typingRedraw = true; redraw() })
    advance.addTextChangedListener(watch { typingRedraw = true; redraw() })
    ranked.onPick = { redraw() }
    shape.onPick = { redraw() }
    where.onPick = { w ->
      if (w == "online") shape.set("playoff_only")
      redraw()
    }
    who.onPick = { redraw() }
    juniorFee.addTextChangedListener(watch { recount() })
    avgMin.addTextChangedListener(watch { recount() })
    avgMax.addTextChangedListener(watch { recount() })
  }

  /**
   * For example, a league named "Spring" with an empty name shows "Shown as Spring — …".
   */
  private fun paintShown() {
    val n = name.text.toString().trim()
    shownView.text = "Shown as ${club?.clubName ?: leagueName} — ${if (n.isEmpty()) "…" else n}"
  }

  /**
   * errs and boxes are cleared before the step is drawn so stale keys cannot be painted. recount()
   * runs last so the new error labels are painted at once.
   */
  private fun draw() {
    errs.clear()
    boxes.clear()
    body.addView(stepHeader(), LinearLayout.LayoutParams(-1, -2))
    val v = when (step) {
      "format" -> stepTwo()
      "points" -> stepThree()
      "review" -> stepReview()
      "entry" -> stepEntry()
      else -> stepOne()
    }
    body.addView(v, gap(12))
    paintSubmit()
    recount()
  }

  /** Wraps [box] with an error line underneath, registered under [key]. */
  private fun withError(key: String, box: View): View {
    // The box is also registered in boxes, so paintErrors can turn its background red and
    // scrollToFirst can scroll to it.
    val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    wrap.addView(box.free(), LinearLayout.LayoutParams(-1, -2))
    val err = ctx.label("", 12f, 0xFFF87171.toInt())
    err.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    err.visibility = View.GONE
    wrap.addView(err, LinearLayout.LayoutParams(-1, -2))
    errs[key] = err
    boxes[key] = box
    return wrap
  }

  /**
   * Full-width layout params with the given top margin in dp.
   */
  private fun gap(dp: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(dp) }

  /**
   * First step: name, day and time, and the place. For an online club night it stops after the
   * where choice, with no city, venue or address.
   */
  private fun stepOne(): View {
    val card = ctx.stepCard(1, "When & where",
      if (club != null) "Name, start and where the night is." else "Name, start and venue.")
    card.addView(ctx.ceFormLabel("EVENT NAME"))
    card.addView(withError("name", ctx.fieldBox(null, null, name)), LinearLayout.LayoutParams(-1, -2))
    paintShown()
    card.addView(shownView.free())
    groupHead(card, "WHEN IT STARTS")
    val whenRow = ctx.row(0, ctx.dp(9))
    val day = ctx.tapField(R.drawable.ic_calendar, fmtDay()) { pickDay() }
    val time = ctx.tapField(R.drawable.ic_clock, fmtTime()) { pickTime() }
    // The picker labels are re-captured on every draw so pickDay and pickTime update the views
    // currently on screen.
    dayView = day.second
    timeView = time.second
    whenRow.addView(day.first, LinearLayout.LayoutParams(0, -2, 1f))
    whenRow.addView(time.first, LinearLayout.LayoutParams(0, -2, 1f))
    card.addView(whenRow, LinearLayout.LayoutParams(-1, -2))
    // Start has no input box, so it gets only an error label; scrollToFirst then falls back to
    // this label.
    val startErr = ctx.label("", 12f, 0xFFF87171.toInt())
    startErr.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    startErr.visibility = View.GONE
    errs["start"] = startErr
    card.addView(startErr, LinearLayout.LayoutParams(-1, -2))
    val opens = ctx.label("Sign-up opens as soon as the event exists.", 12f, 0xFF8A94AD.toInt())
    opens.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    card.addView(opens)
    groupHead(card, "WHERE")
    if (club != null) {
      card.addView(where.free(), LinearLayout.LayoutParams(-1, -2))
      val whereNote = ctx.label(
        if (online) "Everyone plays from home, on camera. Online nights are knockouts."
        else "One device at the board scores the night; the PIN goes to every player.", 12f, 0xFF8A94AD.toInt())
      whereNote.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
      card.addView(whereNote)
      if (online) return card
    }
    card.addView(withError("city", ctx.fieldBox(R.drawable.ic_pin, if (club != null) "City (optional)" else "City", city)),
      LinearLayout.LayoutParams(-1, -2))
    card.addView(ctx.fieldBox(R.drawable.ic_venue, "Venue (optional)", venue),
      LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
    card.addView(ctx.fieldBox(R.drawable.ic_map, "Address (optional)", address),
      LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
    // The prefill note shows only once the league defaults have arrived.
    if (defaults != null) {
      card.addView(ctx.hintNote("Filled in from this league's last event — change anything that moved."),
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    }
    return card
  }

  /**
   * Second step: who plays, the game, legs per match, the competition shape, group terms and the
   * play rows.
   */
  private fun stepTwo(): View {
    val card = ctx.stepCard(2, "Play", "Who plays, the game and the shape.")
    val top = ctx.row(0, ctx.dp(9))
    top.gravity = Gravity.TOP
    val whoCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    whoCol.addView(ctx.ceFormLabel("WHO PLAYS"))
    whoCol.addView(who.free(), LinearLayout.LayoutParams(-1, -2))
    top.addView(whoCol, LinearLayout.LayoutParams(0, -2, 1f))
    val gameCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    gameCol.addView(ctx.ceFormLabel("GAME"))
    val game = ctx.tapField(R.drawable.ic_target, gameLabel()) { pickScore() }
    scoreView = game.second
    gameCol.addView(game.first, LinearLayout.LayoutParams(-1, -2))
    top.addView(gameCol, LinearLayout.LayoutParams(0, -2, 1f))
    card.addView(top, LinearLayout.LayoutParams(-1, -2))
    if (who.value == "doubles") {
      card.addView(subLine("Players enter as pairs; scores and stats stay personal."))
    }
    groupHead(card, "MATCHES · FIRST TO")
    // The stepper hands over -1 or +1 and the new value is clamped. A press at either bound leaves
    // legsToWin unchanged, and no redraw follows.
    card.addView(bigStepper("First to ${clampFirstTo(legsToWin)}", firstToSub(legsToWin), "Fewer legs", "More legs") { d ->
      val next = clampFirstTo(legsToWin + d)
      if (next != legsToWin) {
        legsToWin = next
        redraw()
      }
    }, LinearLayout.LayoutParams(-1, -2))
    card.addView(subLine("${rulesLine()} — every match of the ${thing()}.", 0x99FFFFFF.toInt()))
    groupHead(card, "COMPETITION SHAPE")
    if (online) {
      // An online night may only be a knockout, so a shape picked on a board night is replaced
      // with playoff_only.
      if (!clubNightShapeAllowed(shape.value, true)) shape.set("playoff_only")
      card.addView(ctx.hintNote("Online nights are a knockout — groups and round robin need one board."))
    } else {
      card.addView(shape.free(), LinearLayout.LayoutParams(-1, -2))
      // Until a shape is picked, the hint asks for one in a brighter colour.
      val hint = ctx.label(
        if (shape.chosen) shapeHint(wireFormatFor(shape.value))
        else "Pick the format yourself — it is not carried over from the last event.",
        13.5f, if (!shape.chosen) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
      hint.setPadding(ctx.dp(2), ctx.dp(8), ctx.dp(2), 0)
      card.addView(hint, LinearLayout.LayoutParams(-1, -2))
    }
    // The group terms show under the same conditions as groupsAsked, so only fields that are on
    // screen can raise group errors.
    if (shape.chosen && shape.value == "groups_playoff" && !online) {
      val terms = ctx.row(0, ctx.dp(9))
      terms.gravity = Gravity.TOP
      terms.setPadding(0, ctx.dp(12), 0, 0)
      terms.addView(withError("groupSize", ctx.fieldBox(null, "PLAYERS PER GROUP", groupSize)),
        LinearLayout.LayoutParams(0, -2, 1f))
      terms.addView(withError("advance", ctx.fieldBox(null, "ADVANCE FROM EACH", advance)),
        LinearLayout.LayoutParams(0, -2, 1f))
      card.addView(terms, LinearLayout.LayoutParams(-1, -2))
    }
    card.addView(playRows(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
    return card
  }

  /** Cricket has no start or end mode, and online nights play the default match start without handicap. */
  private fun rulesLine(): String {
    // Cricket always passes straight in and double out, so its line never shows x01 mode
    // differences.
    val cricket = gameType == "cricket" && cricketAllowed()
    return firstToLine(legsToWin, if (cricket) "straight" else inMode, if (cricket) "double" else outMode,
      if (online) DEFAULT_MATCH_START_RULES else startRules, handicap && !online)
  }

  /**
   * Each row checks whether it is first in the card, so a divider goes above every row but the top
   * one. Groups + playoff, for example, gets rules, visit limit, group win and double elimination,
   * but no Swiss row.
   */
  private fun playRows(): View {
    val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    card.background = ctx.dsGlass(16)
    card.setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
    rulesRow(card)
    if (!online) visitLimitBlock(card)
    if (!online && shape.value == "round_robin") {
      val on = swissRounds != null
      val sub = if (on)
        "Nobody is knocked out: each round pairs players with the same wins, never the same opponent twice."
      else "Off"
      val first = card.childCount == 0
      val toggle = UiSwitch(ctx, on) { v ->
        swissRounds = if (v) 4 else null
        redraw()
      }
      val stepper = if (on) miniStepper(swissRounds ?: 4, 2, 15) { n ->
        swissRounds = n
        redraw()
      } else null
      card.addView(setRow("Swiss system · rounds", sub, first, toggle, stepper))
    }
    if (!online && shape.value != "playoff_only") {
      val first = card.childCount == 0
      card.addView(setRow("Group win", "points in the group table", first,
        miniStepper(groupPointsWin, 1, 10) { n ->
          groupPointsWin = n
          redraw()
        }))
    }
    if (!online && shape.value != "round_robin") {
      val sub = if (doubleElim) "Out after the second loss; losers bracket and grand final." else "out after a second loss"
      val first = card.childCount == 0
      card.addView(setRow("Double elimination", sub, first, UiSwitch(ctx, doubleElim) { v ->
        doubleElim = v
        if (v) grandFinalReset = true
        redraw()
      }))
      if (doubleElim) {
        card.addView(setRow("Grand final reset", "second final if the lower-bracket player wins", false,
          UiSwitch(ctx, grandFinalReset) { v ->
            grandFinalReset = v
            redraw()
          }))
      }
    }
    return card
  }

  /** The rules summary row; tapping it expands the full rules block. */
  private fun rulesRow(card: LinearLayout) {
    // The summary lists rulesDiffs, or "Classic" when there are none; a purple dot marks any
    // change. The expanded block appears only while advOpen is true.
    val cricket = gameType == "cricket" && cricketAllowed()
    val diffs = rulesDiffs(cricket, inMode, outMode, if (online) DEFAULT_MATCH_START_RULES else startRules, handicap && !online)
    val classic = diffs.isEmpty()
    val right = ctx.row(0, ctx.dp(6))
    right.gravity = Gravity.CENTER_VERTICAL
    if (!classic) {
      val dot = View(ctx)
      dot.background = flat(ctx.dpf(4), 0xFF9B6BFF.toInt(), 0xFF9B6BFF.toInt())
      right.addView(dot, LinearLayout.LayoutParams(ctx.dp(7), ctx.dp(7)))
    }
    right.addView(ctx.label("Change", 13.5f, 0xFF22D3EE.toInt(), true))
    val chevron = ctx.icon(R.drawable.ic_chevron_down, 0xFF22D3EE.toInt(), 18)
    chevron.rotation = if (advOpen) 180f else 0f
    right.addView(chevron, LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)))
    val head = setRow("Rules", if (classic) "Classic" else diffs.joinToString(" · "), card.childCount == 0, right)
    head.background = ctx.rectRipple(0f, null)
    head.isClickable = true
    head.setOnClickListener {
      advOpen = !advOpen
      redraw()
    }
    card.addView(head)
    if (!advOpen) return
    val block = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    block.setPadding(0, 0, 0, ctx.dp(14))
    if (!classic) {
      val reset = ctx.label("Back to classic", 13.5f, 0xFF22D3EE.toInt(), true)
      reset.minHeight = ctx.dp(40)
      reset.gravity = Gravity.CENTER_VERTICAL
      reset.isClickable = true
      // Resets only the x01 modes, start rules and handicap. Game type, legs and the visit limit
      // stay as they are.
      reset.setOnClickListener {
        inMode = "straight"
        outMode = "double"
        startRules = DEFAULT_MATCH_START_RULES
        handicap = false
        redraw()
      }
      block.addView(reset)
    }
    // Cricket has no leg start or end choice, so those pickers are hidden.
    if (!cricket) {
      block.addView(ctx.x01ModeChoice("Leg start", X01_IN_MODES, X01_IN_LABEL, X01_IN_HINT, inMode) {
        inMode = it
        redraw()
      }, gap(6))
      block.addView(ctx.x01ModeChoice("Leg end", X01_OUT_MODES, X01_OUT_LABEL, X01_OUT_HINT, outMode) {
        outMode = it
        redraw()
      }, gap(10))
    }
    // Online nights always play the default match start without handicap, so neither choice is
    // offered.
    if (!online) {
      block.addView(ctx.matchRulesChoice(startRules, false) {
        startRules = it
        redraw()
      }, gap(14))
      block.addView(ctx.x01ModeChoice("Handicap", HANDICAP_OPTIONS, HANDICAP_LABEL, HANDICAP_HINT, if (handicap) "on" else "off") {
        handicap = it == "on"
        redraw()
      }, gap(14))
      if (handicap) block.addView(subLine("After creating, set each player's handicap in Players."))
    }
    card.addView(block, LinearLayout.LayoutParams(-1, -2))
  }

  /**
   * The visit-limit row: a switch, plus a stepper while the limit is on.
   */
  private fun visitLimitBlock(card: LinearLayout) {
    val sub = visitLimitRowSub(vlEnabled, vlVisits)
    val first = card.childCount == 0
    val toggle = UiSwitch(ctx, vlEnabled) { v ->
      vlEnabled = v
      redraw()
    }
    val stepper = if (vlEnabled) miniStepper(vlVisits, 13, 33) { n ->
      vlVisits = visitLimitStep(n, 0)
      redraw()
    } else null
    card.addView(setRow("Visit limit", sub, first, toggle, stepper))
  }

  /** A settings row: title and sub on the left, the given controls on the right; a divider above unless first. */
  private fun setRow(title: String, sub: String, first: Boolean, vararg right: View?): LinearLayout {
    // Null controls are skipped, so callers can pass a stepper that may not exist.
    val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    if (!first) {
      val rule = View(ctx)
      rule.setBackgroundColor(T.alpha(-1, 0.06))
      wrap.addView(rule, LinearLayout.LayoutParams(-1, max(1, ctx.dp(0.5))))
    }
    val row = ctx.row(0, ctx.dp(10))
    row.gravity = Gravity.CENTER_VERTICAL
    row.minimumHeight = ctx.dp(58)
    val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val head = ctx.label(title, 14f, 0xFFF2F5F9.toInt(), true)
    head.maxLines = 1
    head.ellipsize = TextUtils.TruncateAt.END
    text.addView(head)
    val under = ctx.label(sub, 12f, 0x99FFFFFF.toInt())
    under.maxLines = 2
    under.ellipsize = TextUtils.TruncateAt.END
    under.setPadding(0, ctx.dp(2), 0, 0)
    text.addView(under)
    row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
    for (v in right) {
      if (v != null) row.addView(v.free())
    }
    wrap.addView(row, LinearLayout.LayoutParams(-1, -2))
    return wrap
  }

  /**
   * Each button hands value±1 to onChange. At a bound the button is dimmed to 0.4 and not
   * clickable; with value 2 and min 2, "−" is disabled.
   */
  private fun miniStepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit): View {
    fun btn(text: String, target: Int, disabled: Boolean, description: String): View {
      val b = ctx.label(text, 16f, 0xFFF2F5F9.toInt(), true)
      b.gravity = Gravity.CENTER
      b.alpha = if (disabled) 0.4f else 1f
      b.contentDescription = description
      b.background = ctx.rectRipple(ctx.dpf(10), flat(ctx.dpf(10), T.alpha(-1, 0.06), 0))
      b.isClickable = !disabled
      b.setOnClickListener { if (!disabled) onChange(target) }
      return b
    }
    val row = LinearLayout(ctx)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    row.background = flat(ctx.dpf(10), 0, T.alpha(-1, 0.12))
    row.addView(btn("−", value - 1, value <= min, "Fewer"), LinearLayout.LayoutParams(ctx.dp(34), ctx.dp(38)))
    val num = ctx.number(value.toString(), 14f, 0xFFF2F5F9.toInt())
    num.gravity = Gravity.CENTER
    num.typeface = Fonts.digits(1)
    row.addView(num, LinearLayout.LayoutParams(ctx.dp(38), -2))
    row.addView(btn("+", value + 1, value >= max, "More"), LinearLayout.LayoutParams(ctx.dp(34), ctx.dp(38)))
    return row
  }

  /**
   * Hands only -1 or +1 to onStep and leaves clamping to the caller.
   */
  private fun bigStepper(main: String, sub: String, fewer: String, more: String, onStep: (Int) -> Unit): View {
    fun step(text: String, delta: Int, description: String): View {
      val b = ctx.label(text, 19f, 0xFF22D3EE.toInt(), true)
      b.gravity = Gravity.CENTER
      b.contentDescription = description
      b.background = ctx.rectRipple(ctx.dpf(10),
        flat(ctx.dpf(10), T.alpha(0xFF22D3EE.toInt(), 0.06), T.alpha(0xFF22D3EE.toInt(), 0.45)))
      b.isClickable = true
      b.setOnClickListener { onStep(delta) }
      b.layoutParams = LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40))
      return b
    }
    val row = ctx.row(0, ctx.dp(8))
    row.gravity = Gravity.CENTER_VERTICAL
    row.background = ctx.ceWell()
    row.setPadding(ctx.dp(6), ctx.dp(6), ctx.dp(6), ctx.dp(6))
    row.addView(step("−", -1, fewer))
    val mid = LinearLayout(ctx)
    mid.orientation = LinearLayout.VERTICAL
    mid.gravity = Gravity.CENTER
    val big = ctx.number(main, 16f, 0xFFF2F5F9.toInt())
    big.gravity = Gravity.CENTER
    mid.addView(big)
    val small = ctx.label(sub, 12f, 0xFF8A94AD.toInt())
    small.gravity = Gravity.CENTER
    mid.addView(small)
    row.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
    row.addView(step("+", 1, more))
    return row
  }

  /**
   * Small grey note text with a 6dp top gap, used under fields and rows.
   */
  private fun subLine(text: String, color: Int = 0xFF8A94AD.toInt()): TextView {
    val v = ctx.label(text, 12f, color)
    v.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    v.setLineSpacing(ctx.dp(2).toFloat(), 1f)
    return v
  }

  /**
   * Third card: fees, seats, average range and, for league events, the link preview picture.
   * Online nights drop fees and the average.
   */
  private fun stepEntry(): View {
    val card = ctx.stepCard(3, "Entry", "Fees, seats and who can sign up.")
    if (!online) {
      val fees = ctx.row(0, ctx.dp(9))
      fees.gravity = Gravity.TOP
      val feeCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      feeCol.addView(ctx.ceFormLabel("ENTRY FEE"))
      feeCol.addView(withError("fee", ctx.fieldBox(R.drawable.ic_coins, null, entryFee)), LinearLayout.LayoutParams(-1, -2))
      fees.addView(feeCol, LinearLayout.LayoutParams(0, -2, 1f))
      val juniorCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      juniorCol.addView(ctx.ceFormLabel("JUNIOR FEE"))
      juniorCol.addView(withError("junior", ctx.fieldBox(null, null, juniorFee)), LinearLayout.LayoutParams(-1, -2))
      fees.addView(juniorCol, LinearLayout.LayoutParams(0, -2, 1f))
      card.addView(fees, LinearLayout.LayoutParams(-1, -2))
      card.addView(subLine("Just the figure. Empty fee — a free ${thing()}. Junior: empty — not set, 0 — free for juniors."))
    }
    val seatsRow = ctx.row(0, ctx.dp(9))
    seatsRow.gravity = Gravity.TOP
    seatsRow.setPadding(0, ctx.dp(if (online) 0 else 14), 0, 0)
    val seatsCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    seatsCol.addView(ctx.ceFormLabel("MAX PLAYERS"))
    seatsCol.addView(withError("seats", ctx.fieldBox(R.drawable.ic_people, null, maxPlayers)), LinearLayout.LayoutParams(-1, -2))
    seatsCol.addView(subLine(seatsHint))
    seatsRow.addView(seatsCol, LinearLayout.LayoutParams(0, -2, 1f))
    if (!online) {
      val avgCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      avgCol.addView(ctx.ceFormLabel("AVG RANGE"))
      val range = ctx.row(0, ctx.dp(6))
      range.gravity = Gravity.CENTER_VERTICAL
      range.background = ctx.ceWell()
      range.setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
      range.minimumHeight = ctx.dp(48)
      range.addView(avgMin.free(), LinearLayout.LayoutParams(0, -2, 1f))
      range.addView(ctx.label("–", 14f, 0xFF8A94AD.toInt()))
      range.addView(avgMax.free(), LinearLayout.LayoutParams(0, -2, 1f))
      avgCol.addView(withError("avg", range), LinearLayout.LayoutParams(-1, -2))
      seatsRow.addView(avgCol, LinearLayout.LayoutParams(0, -2, 1f))
    } else {
      // An empty weighted spacer keeps the seats column at half width when there is no average
      // column.
      seatsRow.addView(View(ctx), LinearLayout.LayoutParams(0, -2, 1f))
    }
    card.addView(seatsRow, LinearLayout.LayoutParams(-1, -2))
    if (!online) {
      card.addView(subLine("Offline 3-dart average. Players outside it can't register themselves — you can still add them. Players without an average can always register."))
    }
    card.addView(ctx.hintNote("Sign-up opens when you create the ${thing()}. When it's full, new players join the waiting list — the next one moves up when a seat frees."),
      LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    if (club == null) {
      groupHead(card, "LINK PREVIEW · OPTIONAL")
      card.addView(bannerRow(), LinearLayout.LayoutParams(-1, -2))
    }
    return card
  }

  /**
   * Shows the thumbnail with Replace and Remove, or a dashed "+ Picture" tile when no thumbnail
   * exists.
   */
  private fun bannerRow(): View {
    val row = ctx.row(0, ctx.dp(12))
    row.gravity = Gravity.CENTER_VERTICAL
    val thumb = bannerThumb
    if (thumb != null) {
      val img = ImageView(ctx)
      img.setImageBitmap(thumb)
      img.scaleType = ImageView.ScaleType.FIT_CENTER
      img.background = flat(ctx.dpf(8), T.alpha(-1, 0.04), 0)
      img.clipToOutline = true
      img.contentDescription = "Link preview picture"
      row.addView(img, LinearLayout.LayoutParams(ctx.dp(96), ctx.dp(50)))
    } else {
      val add = ctx.label("+ Picture", 12f, 0x99FFFFFF.toInt(), true)
      add.gravity = Gravity.CENTER
      val dashed = GradientDrawable()
      dashed.cornerRadius = ctx.dpf(8)
      dashed.setColor(T.alpha(-1, 0.03))
      dashed.setStroke(max(1, ctx.dp(1.5f)), T.alpha(-1, 0.2), ctx.dpf(5), ctx.dpf(4))
      add.background = dashed
      add.isClickable = true
      add.setOnClickListener { pickBanner() }
      row.addView(add, LinearLayout.LayoutParams(ctx.dp(96), ctx.dp(50)))
    }
    val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val note = ctx.label(
      "The picture people see when the link is shared on Facebook / Messenger. Not shown on the event page.",
      12f, 0x99FFFFFF.toInt())
    note.setLineSpacing(ctx.dp(2).toFloat(), 1f)
    text.addView(note)
    if (thumb != null) {
      val actions = ctx.row(0, ctx.dp(16))
      actions.setPadding(0, ctx.dp(4), 0, 0)
      val replace = ctx.label("Replace", 13.5f, 0xFF22D3EE.toInt(), true)
      replace.minHeight = ctx.dp(40)
      replace.gravity = Gravity.CENTER_VERTICAL
      replace.isClickable = true
      replace.setOnClickListener { pickBanner() }
      actions.addView(replace)
      val remove = ctx.label("Remove", 13.5f, 0xFFF87171.toInt(), true)
      remove.minHeight = ctx.dp(40)
      remove.gravity = Gravity.CENTER_VERTICAL
      remove.isClickable = true
      // Clears the bytes, the thumbnail and the sent flag together, so stepBanner has nothing left
      // to upload.
      remove.setOnClickListener {
        bannerBytes = null
        bannerThumb = null
        bannerSent = false
        redraw()
      }
      actions.addView(remove)
      text.addView(actions)
    }
    row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
    return row
  }

  /**
   * Points card. Only a ranked event gets the editable ladder and read-back; a friendly event
   * returns after the note.
   */
  private fun stepThree(): View {
    val card = ctx.stepCard(4, if (club != null) "Ranking points" else "League points",
      if (club != null) "What the final place gives in the club ranking." else "What the final place gives in the league table.",
      if (ranked.value == "true") "RANKED" else "FRIENDLY")
    card.addView(ranked.free(), LinearLayout.LayoutParams(-1, -2))
    val note = ctx.label(
      if (ranked.value == "true") {
        if (club != null) "Points land in the club's ranking. Fixed once the night starts."
        else "Points land in this league's table. Fixed once the event starts."
      } else "Players still get the result and the stats — nothing lands in the table.",
      12f, 0xFF8A94AD.toInt())
    note.setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
    card.addView(note)
    // The cells are recreated on each draw, so the old inputs are forgotten; typed values survive
    // in typedPoints.
    points.clear()
    val isRanked = ranked.value == "true"
    // Corrects the shape here too, so the bracket below is computed for a knockout on online
    // nights.
    if (online && !clubNightShapeAllowed(shape.value, true)) shape.set("playoff_only")
    val bracket = bracketSizeFor(shape.value, seats(), groupSizeValue(), advanceValue())
    if (shape.value != "round_robin" && isRanked) {
      card.addView(ctx.hintNote(planLine(bracket)), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
    }
    if (!isRanked) return card
    val grid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // The ladder depends on the shape and bracket size, and the winner's cell is highlighted in
    // green.
    for (rule in pointsLadder(shape.value, bracket)) {
      pointRow(grid, rule, pointsRuleLabel(rule, shape.value), pointsRuleDefault(rule), rule == "tournament_winner")
    }
    closeGrid(grid)
    card.addView(grid, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    card.addView(readback().free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
    // League events say where the numbers came from: the last event at this seat count, or
    // starting numbers.
    if (club == null) {
      val source = lastEventName?.let {
        "Tap a number to change it. Taken from $it — this league's last event for ${seats()} seats."
      } ?: "Tap a number to change it. This league's first ranked event — these are starting numbers."
      card.addView(ctx.hintNote(source), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
    }
    return card
  }

  /**
   * Read-only summary of every step, each part with an Edit link back to its step, and a note once
   * the event exists.
   */
  private fun stepReview(): View {
    val card = ctx.stepCard(5, "Check and create", "Tap Edit to change a part. Nothing is created until you tap Create.")
    val place = listOf(venue, address, city).map { it.text.toString().trim() }.filter { it.isNotEmpty() }.joinToString(", ")
    val whereLine = if (club != null) {
      if (online) "Online" else place.ifEmpty { "One board" }
    } else place.ifEmpty { "—" }
    val shapeName = when (shape.value) {
      "round_robin" -> "Round robin"
      "playoff_only" -> "Playoff only"
      else -> "Groups + playoff"
    }
    val bracket = bracketSizeFor(shape.value, seats(), groupSizeValue(), advanceValue())
    // step to edit (null = not editable), title, value
    val rows = ArrayList<Triple<String?, String, String>>(14)
    rows.add(Triple(null, if (club != null) "Club" else "League", club?.clubName ?: leagueName))
    rows.add(Triple("when", "Name", name.text.toString().trim().ifEmpty { "—" }))
    rows.add(Triple("when", "Starts", "${fmtDay()} · ${fmtTime()}"))
    rows.add(Triple("when", "Where", whereLine))
    rows.add(Triple("format", "Format", "${if (who.value == "doubles") "Doubles" else "Singles"} · ${gameLabel()} · $shapeName"))
    rows.add(Triple("format", "Matches", rulesLine()))
    if (shape.value != "round_robin") rows.add(Triple("format", "Plan", planLine(bracket)))
    if (!online) rows.add(Triple("format", "Visit limit", visitLimitHelp(vlEnabled, vlVisits)))
    if (!online) rows.add(Triple("entry", "Entry fee", entryFeeReviewLine(entryFee.text.toString(), juniorFee.text.toString())))
    rows.add(Triple("entry", "Players", "Up to ${seats()}"))
    if (!online) rows.add(Triple("entry", "Average range", averageReviewLine(avgMin.text.toString(), avgMax.text.toString())))
    rows.add(Triple("points", "Counts",
      if (ranked.value == "true") { if (club != null) "Ranked · club ranking" else "Ranked · league table" } else "Friendly"))
    rows.forEachIndexed { i, (stepKey, title, value) ->
      if (i > 0) {
        val rule = View(ctx)
        rule.setBackgroundColor(T.alpha(-1, 0.06))
        card.addView(rule, LinearLayout.LayoutParams(-1, max(1, ctx.dp(0.5))))
      }
      val line = ctx.row(0, ctx.dp(10))
      line.gravity = Gravity.CENTER_VERTICAL
      line.setPadding(ctx.dp(2), ctx.dp(10), 0, ctx.dp(10))
      val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      col.addView(ctx.label(title, 12f, 0x52FFFFFF))
      val shown = ctx.label(value, 14f, 0xFFF2F5F9.toInt())
      shown.maxLines = 3
      shown.ellipsize = TextUtils.TruncateAt.END
      shown.setPadding(0, ctx.dp(2), 0, 0)
      col.addView(shown)
      line.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
      // One Edit per step: only on the first row of each step.
      if (stepKey != null && rows.getOrNull(i - 1)?.first != stepKey && createdId == null) {
        val edit = ctx.label("Edit", 13.5f, 0xFF22D3EE.toInt(), true)
        edit.gravity = Gravity.CENTER
        edit.minHeight = ctx.dp(36)
        edit.setPadding(ctx.dp(10), 0, ctx.dp(10), 0)
        edit.background = ctx.rectRipple(ctx.dpf(10), flat(ctx.dpf(10), T.alpha(0xFF22D3EE.toInt(), 0.1), 0))
        edit.isClickable = true
        edit.setOnClickListener { go(stepKey) }
        line.addView(edit)
      }
      card.addView(line, LinearLayout.LayoutParams(-1, -2))
    }
    if (createdId != null && !finished) {
      card.addView(ctx.hintNote("This ${thing()} is already created — Finish setup completes it, it won't be created twice."),
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
    }
    return card
  }

  /** The groups and bracket the current seats and terms lead to. */
  private fun planLine(bracket: Int): String {
    // Playoff only shows seats and bracket. Otherwise it shows the groups: if proposeGroupCount
    // gave 5 and the sizes were all 4, with 2 advancing, it reads "5 groups of 4 · 10 go through";
    // sizes 4, 4, 3 read "3 groups (4+4+3)".
    if (shape.value == "playoff_only") {
      return "${seats()} seats · bracket of $bracket — it starts at ${bracketOpensWith(bracket)}."
    }
    val groups = proposeGroupCount(seats(), groupSizeValue(), advanceValue())
    val sizes = balancedGroupSizes(seats(), groups)
    val shape = if (sizes.distinct().size == 1) "$groups groups of ${sizes.firstOrNull() ?: 0}"
        else "$groups groups (${sizes.joinToString("+")})"
    val through = groups * advanceValue()
    return "$shape · $through go through · bracket of $bracket — it starts at ${bracketOpensWith(bracket)}."
  }

  /**
   * Never null: an empty or unparsable field gives 64 for a league and 16 for a club. Validation
   * uses seatsTyped() instead, so a blank field can still be flagged.
   */
  private fun seats(): Int =
    maxPlayers.text.toString().trim().toIntOrNull() ?: if (club != null) 16 else 64

  private val clubSeatsOpen get() = club != null && (club.brandBacked || clubPackage)

  /**
   * A league allows up to 4096. A club's cap comes from clubNightMaxPlayers, based on board or
   * online and on whether seats are open.
   */
  private val seatsMax get() = if (club != null) clubNightMaxPlayers(!online, clubSeatsOpen) else 4096
  private val seatsMin get() = if (club != null) 2 else 1

  private val seatsHint: String get() = if (club == null) "1–4096 · default 64"
    else if (!online && !clubSeatsOpen) "2–16 · a club without a brand"
    else "2–$seatsMax"

  /** The typed seat count; null when the field is empty or not a number. */
  private fun seatsTyped(): Int? = maxPlayers.text.toString().trim().let { if (it.isEmpty()) null else it.toIntOrNull() }

  /**
   * Both terms fall back to the preset when empty or not a number, and are then clamped into the
   * allowed range.
   */
  private fun groupSizeValue(): Int = clampGroupSize(groupSize.text.toString().trim().toIntOrNull() ?: defaultGroupSize())
  private fun advanceValue(): Int = clampAdvance(advance.text.toString().trim().toIntOrNull() ?: defaultAdvance())

  /** One points cell, laid out three to a row. */
  private fun pointRow(into: LinearLayout, key: String, caption: String, fallback: Int, top: Boolean = false) {
    // A cell's value comes from what was typed for this shape and seat count, then the league's
    // last event, then the rule default.
    val field = ctx.eventField("", InputType.TYPE_CLASS_NUMBER)
    field.setPadding(0, ctx.dp(2), 0, 0)
    field.textSize = 19f
    field.typeface = Fonts.digits(1)
    field.setText((typedPoints[pointKey(key)] ?: fromDefaults(key) ?: fallback).toString())
    if (top) field.setTextColor(0xFF22C55E.toInt())
    field.contentDescription = caption
    field.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
    // Only parsable numbers are stored, so clearing a cell keeps its last typed value in
    // typedPoints.
    field.addTextChangedListener(watch {
      field.text.toString().trim().toIntOrNull()?.let { typedPoints[pointKey(key)] = it }
      paintReadback()
    })
    points[key] = field
    val cell = LinearLayout(ctx)
    cell.orientation = LinearLayout.VERTICAL
    cell.setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(10), ctx.dp(8))
    cell.background = flat(ctx.dpf(12), T.alpha(-1, 0.03),
      if (top) T.alpha(0xFF22C55E.toInt(), 0.45) else T.alpha(-1, 0.12), max(1, ctx.dp(1)))
    // A tap anywhere in the cell edits its number.
    cell.isClickable = true
    cell.setOnClickListener { field.requestFocus(); field.setSelection(field.text.length) }
    val cap = ctx.label(pointsCellLabel(caption), 12f, 0x52FFFFFF)
    cap.maxLines = 1
    cap.ellipsize = TextUtils.TruncateAt.END
    cell.addView(cap)
    cell.addView(field, LinearLayout.LayoutParams(-1, -2))
    // The last row is reused until it holds 3 cells, then a new row starts with an 8dp gap.
    val last = if (into.childCount > 0) into.getChildAt(into.childCount - 1) as? LinearLayout else null
    val row = last?.takeIf { it.childCount < 3 }
      ?: ctx.row(0, 0).also { r -> into.addView(r, LinearLayout.LayoutParams(-1, -2).apply { if (into.childCount > 0) topMargin = ctx.dp(8) }) }
    row.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { if (row.childCount > 0) leftMargin = ctx.dp(8) })
  }

  /** Pads the last partial row with empty holders so the cells stay three across. */
  private fun closeGrid(into: LinearLayout) {
    // For example, 4 rules leave one cell in the second row, so two spacers are added. For an
    // empty grid, getChildAt(-1) returns null and nothing happens.
    val row = into.getChildAt(into.childCount - 1) as? LinearLayout ?: return
    while (row.childCount < 3) row.addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f).apply { leftMargin = ctx.dp(8) })
  }

  /** Keyed per shape AND seat count. */
  private fun pointKey(rule: String) = "${shape.value}/${seats()}/$rule"

  /** The points the league's last event used for [key], when its points model is per_exit. */
  private fun fromDefaults(key: String): Int? {
    // Returns the first matching rule. optInt gives 0 when the matching rule has no points.
    val d = defaults ?: return null
    if (d.str("pointsModel") != "per_exit") return null
    val arr = d.optJSONArray("pointsRules") ?: return null
    for (i in 0 until arr.length()) {
      val rule = arr.optJSONObject(i) ?: continue
      if (rule.str("ruleType") == key) return rule.optInt("points")
    }
    return null
  }

  /**
   * Refreshes the text, then hands back the shared view.
   */
  private fun readback(): TextView = readbackView.also { paintReadback() }

  /** The number typed in the points cell for [key], if any. */
  private fun paintReadbackValue(key: String): Int? = points[key]?.text?.toString()?.trim()?.toIntOrNull()

  /**
   * Rules that are not in the current ladder have no cell, give null, and are left out of the
   * sentence.
   */
  private fun paintReadback() {
    val parts = buildList {
      paintReadbackValue("group_participation")?.let { add("${pointsRuleLabel("group_participation", shape.value)}: $it") }
      paintReadbackValue("playoff_semifinal")?.let { add("Out in the semifinal: $it") }
      paintReadbackValue("playoff_finalist")?.let { add("Runner-up: $it") }
      paintReadbackValue("tournament_winner")?.let { add("Winner: exactly $it") }
    }
    readbackView.text = if (parts.isEmpty()) "Points by final placing — the winner gets exactly the Winner value; nothing adds up within the event."
      else parts.joinToString(" · ") + ". Points by final placing — the winner gets exactly the Winner value; nothing adds up within the event."
  }

  /** Group terms are asked only for a chosen Groups + playoff on one board. */
  private val groupsAsked get() = shape.chosen && shape.value == "groups_playoff" && !online

  /** Off the review step, only the needs that belong to the current step. */
  private fun stepNeeds(miss: List<Need> = needs()): List<Need> =
    if (step != "review") miss.filter { wizardStepOfKey(it.key) == step } else miss

  /**
   * The order of adding matters: the first need of a step is the one missText shows and
   * scrollToFirst targets.
   */
  private fun needs(): List<Need> = buildList {
    val club = club != null
    if (name.text.toString().isBlank()) add(Need("name", "a name", if (club) "Give the night a name." else "Give the event a name.", true))
    // Six hours of grace before a start counts as past.
    if (start.timeInMillis < System.currentTimeMillis() - 6 * 60 * 60 * 1000L)
      add(Need("start", "a start time", "The start is in the past. Pick today or a later day.", false))
    // An online club night has no place and no fees to ask for.
    if (!club || !online) {
      // This block runs for every league event and for board club nights. Only a league requires
      // the city.
      if (!club && city.text.toString().isBlank()) add(Need("city", "the city", "Add the city — players need to know where to come.", true))
      val fee = entryFee.text.toString().trim()
      val minor = feeMinorOf(fee)
      // An empty fee is allowed and means free. The 10,000,000 bound is 100000 whole units at 100
      // minor units each, as loadDefaults divides by 100.
      if (fee.isNotEmpty() && (minor == null || minor > 10_000_000))
        add(Need("fee", "an entry fee from 0 to 100000", feeIssue(fee, false) ?: "Up to 100000.", false))
      feeIssue(juniorFee.text.toString(), true)?.let { add(Need("junior", "a junior fee", it, false)) }
      val avg = averageRangeOf(avgMin.text.toString(), avgMax.text.toString())
      avg.error?.let { add(Need("avg", "the average range", it, false)) }
    }
    if (!online && !shape.chosen) add(Need("shape", "the format", "Pick the format: Round robin, Groups + playoff or Playoff only.", true))
    // A club night needs a seat count in range; a league event may leave it empty.
    val typed = seatsTyped()
    // A club night needs a number in range. A league may leave it empty; 5000 typed adds "players
    // from 1 to 4096". The need counts as empty only when nothing parsable was typed.
    if (if (club) typed == null || typed < seatsMin || typed > seatsMax else typed != null && (typed < 1 || typed > 4096)) {
      val lo = if (club) seatsMin else 1
      val hi = if (club) seatsMax else 4096
      add(Need("seats", "players from $lo to $hi", "From $lo to $hi players.", typed == null))
    }
    // Blank terms are checked as their presets, so only typed values can fail.
    if (groupsAsked) {
      val reason = groupPresetErrors(groupSize.text.toString().ifBlank { defaultGroupSize().toString() }, advance.text.toString().ifBlank { defaultAdvance().toString() })
      reason.size?.let { add(Need("groupSize", "the group size", it, false)) }
      reason.advance?.let { add(Need("advance", "who goes through", it, false)) }
    }
  }

  /**
   * If every need is a blank field and nothing was pressed yet, nothing is called out. A real
   * error, such as a past start, shows at once. After creation the button stays ready.
   */
  private fun recount() {
    val all = needs()
    val blockers = stepNeeds(all)
    // Empty fields are not called out until the first press.
    val shown = if (showAll || !blockers.all { it.empty }) blockers.firstOrNull()?.error else null
    missText.text = shown ?: ""
    missText.visibility = if (shown != null && createdId == null) View.VISIBLE else View.GONE
    submit.setReady(blockers.isEmpty() || createdId != null)
    paintErrors(all)
  }

  /**
   * Every need is checked against the labels of the current step only. Needs marked empty are
   * hidden until showAll, and an error turns the box's well red.
   */
  private fun paintErrors(miss: List<Need> = needs()) {
    errs.forEach { (key, label) ->
      val need = miss.firstOrNull { it.key == key }?.takeIf { showAll || !it.empty }
      label.text = need?.error ?: ""
      label.visibility = if (need != null) View.VISIBLE else View.GONE
      boxes[key]?.background = ctx.ceWell(if (need != null) 0xFFF87171.toInt() else null)
    }
    val blockers = stepNeeds(miss)
    val shown = if (showAll || !blockers.all { it.empty }) blockers.firstOrNull()?.error else null
    missText.text = shown ?: ""
    missText.visibility = if (shown != null && createdId == null) View.VISIBLE else View.GONE
  }

  /** The input that answers a need, if it has one. */
  private fun fieldOf(key: String): EditText? = when (key) {
    "name" -> name
    "start" -> null
    "city" -> city
    "seats" -> maxPlayers
    "shape" -> null
    "groupSize" -> groupSize
    "advance" -> advance
    "fee" -> entryFee
    "junior" -> juniorFee
    "avg" -> avgMin
    else -> null
  }

  /** Scrolls to the first unmet need and puts the keyboard on its field; from the review it first goes to the owning step. */
  private fun scrollToFirst() {
    // From the review, it opens the owning step with errors on and posts itself again. That post
    // runs after the rebuild go() posted, so the boxes exist when it measures.
    val first = stepNeeds().firstOrNull() ?: return
    if (step == "review") {
      val owner = wizardStepOfKey(first.key)
      if (owner == "review") return
      go(owner, true)
      body.post { scrollToFirst() }
      return
    }
    val target: View = boxes[first.key] ?: errs[first.key] ?: return
    val surface = page ?: return
    // Sum the offsets up the tree to get the top relative to the page.
    var top = 0
    var v: View? = target
    // A child's top is relative to its parent, so the offsets are added up to the page; the scroll
    // then stops 56dp above the target.
    while (v != null && v !== surface) { top += v.top; v = v.parent as? View }
    scroller?.smoothScrollTo(0, max(0, top - ctx.dp(56)))
    fieldOf(first.key)?.let { f ->
      f.requestFocus()
      f.post { (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(f, 0) }
    }
  }

  /** Fills what is still empty from the league's last event, once per screen. */
  private fun loadDefaults() {
    // Fields only get filled while still empty, but the group terms and shape are set outright.
    // setText fires the watchers, which also redraw and re-validate.
    Api.leagueEventDefaults(ctx, orgId, leagueId) { r ->
      val d = (r as? Api.Res.Ok)?.json ?: return@leagueEventDefaults
      defaults = d
      lastEventName = d.str("lastEventName")
      if (!filledOnce) {
        filledOnce = true
        if (city.text.isEmpty()) d.str("city")?.let { city.setText(it) }
        if (venue.text.isEmpty()) d.str("venueName")?.let { venue.setText(it) }
        if (address.text.isEmpty()) d.str("venueAddress")?.let { address.setText(it) }
        if (maxPlayers.text.isEmpty() && !d.isNull("maxPlayers") && d.optInt("maxPlayers", 0) > 0)
          maxPlayers.setText(d.optInt("maxPlayers").toString())
        // Whole units: the minor amount divided by 100.
        if (entryFee.text.isEmpty() && d.has("entryFeeMinor"))
          // Integer division: 1500 minor shows "15" and 1550 also shows "15". Zero or less leaves
          // the field empty.
          d.optInt("entryFeeMinor", 0).let { if (it > 0) entryFee.setText((it / 100).toString()) }
        d.optJSONObject("gameConfig")?.let { cfg ->
          if (cfg.has("starting_score")) startingScore = cfg.optInt("starting_score", 501)
          if (cfg.optString("game_type") == "cricket" && cricketAllowed()) gameType = "cricket"
          cfg.optString("cricket_variant").takeIf { it in CRICKET_VARIANTS_EVENT && it != "standard" }?.let { cricketVariant = it }
          if (cfg.optString("game_type") == "medley" && cricketAllowed()) medley = true
          if (cfg.optString("medley_decider") == "x01") medleyDecider = "x01"
          if (cfg.has("cricket_overkill") && !cfg.isNull("cricket_overkill")) cricketOverkill = cfg.optInt("cricket_overkill")
          if (cfg.optBoolean("pairs", false)) who.set("doubles")
          if (cfg.has("legs_to_win") && cfg.optInt("legs_to_win", 0) >= 1) legsToWin = clampFirstTo(cfg.optInt("legs_to_win"))
          // Older configs may carry only the double_in or double_out booleans; both the mode
          // string and the boolean are handed to the resolver.
          inMode = resolveInMode(cfg.optString("in_mode").ifEmpty { null }, if (cfg.has("double_in")) cfg.optBoolean("double_in") else null)
          outMode = resolveOutMode(cfg.optString("out_mode").ifEmpty { null }, if (cfg.has("double_out")) cfg.optBoolean("double_out") else null)
          if (cfg.has("throw_order") || cfg.has("set_throw_order") || cfg.has("deciding_leg_bull") || cfg.has("bull_off_choice"))
            startRules = startRulesFromGameConfig(cfg)
          if (cfg.optBoolean("handicap", false)) handicap = true
          val ps = presettingsOf(cfg)
          groupSize.setText(ps.desiredGroupSize.toString())
          advance.setText(ps.advancePerGroup.toString())
        }
        shape.set(shapeFor(d.str("format")))
        if (d.has("ranked") && !d.optBoolean("ranked", true)) ranked.set("false")
      }
      redraw()
      // The seat count may have just been prefilled, so the points memory for it is asked now.
      askSizeMemory()
    }
  }

  /** Asks once per seat count for the points the league last used at that size; typed values are kept. */
  private fun askSizeMemory() {
    // The answer is stored for all three shapes at this size, and only for keys not yet present,
    // so typed values win. Sizes below 2 and sizes already asked are skipped, even if the earlier
    // request failed.
    if (club != null) return
    val size = seats().takeIf { it >= 2 } ?: return
    if (!askedSizes.add(size)) return
    Api.leagueEventDefaults(ctx, orgId, leagueId, size) { r ->
      val d = (r as? Api.Res.Ok)?.json ?: return@leagueEventDefaults
      d.str("lastEventName")?.let { lastEventName = it }
      if (d.str("pointsModel") != "per_exit") return@leagueEventDefaults
      val rules = d.optJSONArray("pointsRules") ?: return@leagueEventDefaults
      var any = false
      for (i in 0 until rules.length()) {
        val rule = rules.optJSONObject(i) ?: continue
        val key = rule.str("ruleType") ?: continue
        for (shape in listOf("round_robin", "groups_playoff", "playoff_only")) {
          val k = "$shape/$size/$key"
          if (k !in typedPoints) { typedPoints[k] = rule.optInt("points"); any = true }
        }
      }
      if (any) redraw()
    }
  }

  /**
   * Maps the server's format name to a shape key for the shape chips.
   */
  private fun shapeFor(format: String?): String? = shapeForFormat(format)

  private fun wireFormat(): String = wireFormatFor(shape.value)
  /**
   * Keeps the screen's busy flag and the button's busy look in step.
   */
  private fun setBusy(on: Boolean) { busy = on; submit.setBusy(on) }
  /**
   * Snackbar anchored on the primary button, optionally with an action.
   */
  private fun tell(text: String, tone: Int = 0xFFF2F5F9.toInt(), action: String? = null, onAction: (() -> Unit)? = null) {
    submit.uiSnackbar(text, tone, action, onAction)
  }

  /** Set once the event exists; from then on the primary button finishes setup instead of creating again. */
  private var createdId: String? = null

  /** The noun this screen is filling in. */
  private fun thing(): String = if (club != null) "night" else "event"

  /**
   * Before creation it checks every need, then creates a club night in one call or a league event
   * whose follow-ups start with stepSchedule. After creation it reruns only the follow-ups, or
   * opens the event once finished.
   */
  private fun finish() {
    if (busy) return
    // Once the event exists, only the follow-up saves run again.
    createdId?.let { existing ->
      if (finished) { open(existing); return }
      // A club night was created with its start time, so it resumes at the announcement, or at the
      // group step when online.
      setBusy(true); unsaved.clear()
      when { club != null && online -> stepGroups(existing); club != null -> stepAnnouncement(existing); else -> stepSchedule(existing) }
      return
    }

    if (needs().isNotEmpty()) { showAll = true; paintErrors(); scrollToFirst(); return }

    setBusy(true)
    if (club != null) { createClubNight(club); return }
    val cfg = JSONObject()
      .put("starting_score", startingScore)
      .put("legs_to_win", clampFirstTo(legsToWin))
      .put("pairs", who.value == "doubles")
    // Start and end modes are x01-only and sent only when not the classic straight in / double out.
    if ((gameType != "cricket" || !cricketAllowed()) && (inMode != "straight" || outMode != "double")) {
        // The legacy booleans are sent beside the modes. double_in is true for any leg start other
        // than straight.
        cfg.put("in_mode", inMode).put("out_mode", outMode)
          .put("double_in", inMode != "straight").put("double_out", legacyDoubleOut(outMode))
    }
    // Match start rules are sent only when changed.
    if (!startRules.isDefault) startRulesGameConfig(startRules, cfg)
    // Handicap is sent only when switched on.
    if (handicap) cfg.put("handicap", true)
    if (gameType == "cricket" && cricketAllowed()) cfg.put("game_type", "cricket")
    if (gameType == "cricket" && cricketAllowed() && cricketVariant != "standard") cfg.put("cricket_variant", cricketVariant)
    // A medley writes game_type after any earlier value and brings its decider along.
    if (gameType == "x01" && medley && cricketAllowed()) cfg.put("game_type", "medley").put("medley_decider", medleyDecider)
    // Overkill is sent only for standard cricket.
    if (gameType == "cricket" && cricketAllowed() && cricketVariant == "standard") cricketOverkill?.let { cfg.put("cricket_overkill", it) }
    val body = JSONObject()
      .put("name", name.text.toString().trim())
      .put("format", wireFormat())
      .put("mode", "offline")
      .put("offlineTournamentType", "league")
      .put("visibility", "public").put("maxPlayers", seats()).put("gameConfig", cfg).put("organizationId", orgId).put("city", city.text.toString().trim())
    // The visit limit always goes out; when the wire value has no per-player count, it is sent as
    // JSON null.
    visitLimitWire(vlEnabled, vlVisits).apply {
      body.put("visitLimitEnabled", enabled)
      body.put("visitLimitPerPlayer", perPlayer ?: JSONObject.NULL)
    }

    Api.createTournament(ctx, body) { r ->
      val id = (r as? Api.Res.Ok)?.json?.str("id")
      if (id == null) {
        setBusy(false)
        tell((r as? Api.Res.Err)?.message ?: "The event was not created.", 0xFFF87171.toInt())
        return@createTournament
      }
      // createdId is stored before the follow-ups start, so any retry, even after this step fails,
      // never creates a second event.
      createdId = id
      paintSubmit(); recount()
      stepSchedule(id)
    }
  }

  /** Creates a club night in one call. */
  private fun createClubNight(club: ClubHost) {
    // Club nights send start time, ranking and the points ladder in this one call. Board-only
    // fields are sent only for board nights, and x01 modes are sent only as the legacy booleans.
    val body = JSONObject()
      .put("name", name.text.toString().trim())
      .put("mode", if (online) "online" else "offline")
      .put("format", wireFormat())
      .put("maxPlayers", seats())
      .put("startingScore", startingScore).put("legsToWin", clampFirstTo(legsToWin))
      .put("scheduledStartAt", iso(start.timeInMillis))
      .put("ranked", ranked.value == "true")
      .put("pointsRules", pointsRulesJson())
    if (!online) {
      visitLimitWire(vlEnabled, vlVisits).apply { body.put("visitLimitEnabled", enabled); body.put("visitLimitPerPlayer", perPlayer ?: JSONObject.NULL) }
      if (who.value == "doubles") body.put("pairs", true)
    }
    if ((gameType != "cricket" || !cricketAllowed()) && (inMode != "straight" || outMode != "double")) {
      body.put("doubleIn", inMode != "straight"); body.put("doubleOut", legacyDoubleOut(outMode))
    }
    if (gameType == "cricket" && cricketAllowed()) {
      body.put("gameType", "cricket")
      // Overkill goes only with standard cricket, just as for league events.
      if (cricketVariant != "standard") body.put("cricketVariant", cricketVariant) else cricketOverkill?.let { body.put("cricketOverkill", it) }
    } else if (gameType == "x01" && medley && cricketAllowed()) {
      body.put("gameType", "medley")
      if (medleyDecider == "x01") body.put("medleyDecider", "x01")
    }

    Api.clubNightCreate(ctx, club.clubId, body) { r ->
      val id = (r as? Api.Res.Ok)?.json?.optString("tournamentId")?.takeIf { it.isNotBlank() }
      if (id == null) {
        setBusy(false)
        tell((r as? Api.Res.Err)?.message ?: "The night was not created.", 0xFFF87171.toInt())
        return@clubNightCreate
      }
      createdId = id
      paintSubmit(); recount()
      if (online) stepGroups(id) else stepAnnouncement(id)
    }
  }

  /** The points ladder; empty when the event is friendly. */
  private fun pointsRulesJson(): JSONArray = JSONArray().also { arr ->
    if (ranked.value != "true") return@also
    // sortOrder counts from 1 in ladder order. Each value uses the same fallback chain as
    // pointRow, so cells that were never drawn still get a number.
    var order = 1
    for (rule in pointsLadder(shape.value, bracketSizeFor(shape.value, seats(), groupSizeValue(), advanceValue()))) {
      val k = pointKey(rule)
      val pts = typedPoints[k] ?: fromDefaults(rule) ?: pointsRuleDefault(rule)
      arr.put(JSONObject().put("ruleType", rule).put("points", pts).put("sortOrder", order++))
    }
  }

  /** All saves are done: the button now opens the event, or offers a retry of what failed. */
  private fun settle(id: String) {
    // Resets retrying, stops busy and marks the event finished. It opens the event right away when
    // every follow-up saved; otherwise it offers a Retry.
    retrying = false
    setBusy(false); finished = true
    submit.setText(if (club != null) "Open the night" else "Open the event")
    arrangeBar()
    recount()
    if (unsaved.isEmpty()) open(id)
    else {
      tell("The ${thing()} is created, but its details didn't save.", 0xFFF87171.toInt(), "Retry") { retryUnsaved(id) }
    }
  }

  /** Runs the follow-up saves again after a failure. */
  private fun retryUnsaved(id: String) {
    // Starts at the announcement, or at the groups for online nights, so creation, schedule and
    // league link are not repeated; retrying makes stepExtras settle instead of linking.
    if (busy) return
    setBusy(true); retrying = true; unsaved.clear()
    if (club != null && online) stepGroups(id) else stepAnnouncement(id)
  }

  /**
   * Club nights go through doneClub; a league event opens its card when a navigator exists.
   */
  private fun open(id: String) {
    if (club != null) { doneClub(id); return }
    val n = nav ?: return
    n.openEventCard(ctx, JSONObject().put("id", id))
  }

  /** An online night opens its event screen; a board night opens its card. */
  private fun doneClub(id: String) {
    // An online night pushes the event screen. A board night opens its card with the name and
    // "offline" mode, in the "club" context.
    val card = JSONObject().put("id", id).put("name", name.text.toString().trim())
    val format = if (online) "online" else "offline"
    card.put("mode", format)
    val n = nav ?: return
    if (online) n.push(EventScreen(ctx, n, id, name.text.toString().trim()))
    else n.openEventCard(ctx, card, "club")
  }

  /** Saves the start time and opens registration now (or a minute before the start, if sooner). */
  private fun stepSchedule(id: String) {
    // Registration opens now, or a minute before the start if that is sooner: a start 30 s from
    // now opens it 30 s ago. A failure stops the chain, and Retry calls finish(), which starts
    // here again.
    val opensAt = min(System.currentTimeMillis(), start.timeInMillis - 60_000L)
    val body = JSONObject().put("scheduledStartAt", iso(start.timeInMillis)).put("registrationOpenAt", iso(opensAt))
    Api.eventRegistrationSettings(ctx, id, body) { r ->
      if (r is Api.Res.Err) {
        setBusy(false)
        tell("The event is created, but its start time didn't save.", 0xFFF87171.toInt(), "Retry") { finish() }
        return@eventRegistrationSettings
      }
      stepAnnouncement(id)
    }
  }

  /**
   * Blank texts are sent as JSON null. A failure is only recorded in unsaved, and the chain
   * carries on.
   */
  private fun stepAnnouncement(id: String) {
    val body = JSONObject()
      .put("city", city.text.toString().trim().ifEmpty { null } ?: JSONObject.NULL)
      .put("venueName", venue.text.toString().trim().ifEmpty { null } ?: JSONObject.NULL)
      .put("venueAddress", address.text.toString().trim().ifEmpty { null } ?: JSONObject.NULL)
    body.put("isRanked", ranked.value == "true")
    body.put("entryFeeMinor", feeMinorOf(entryFee.text.toString()) ?: JSONObject.NULL)
    body.put("juniorEntryFeeMinor", feeMinorOf(juniorFee.text.toString()) ?: JSONObject.NULL)
    defaults?.str("countryCode")?.let { body.put("countryCode", it) }
    Api.eventAnnouncement(ctx, id, body) { r ->
      if (r is Api.Res.Err) unsaved += "details"
      stepGroups(id)
    }
  }

  /** Sends the group terms for Groups + playoff on one board. */
  private fun stepGroups(id: String) {
    // Other shapes and online nights skip straight to the extras.
    if (shape.value == "groups_playoff" && !online) {
      val body = JSONObject().put("desiredGroupSize", groupSizeValue()).put("advancePerGroup", advanceValue())
      Api.eventGroupSettings(ctx, id, body) { r ->
        if (r is Api.Res.Err) unsaved += "groups"
        stepExtras(id)
      }
    } else stepExtras(id)
  }

  /** Format extras, average range and picture; then the league link (league events) or settle. */
  private fun stepExtras(id: String) {
    // After the extras, a league event links to its league unless this is a retry; a club night
    // settles. Online nights send none of the extras.
    val breakNext = { if (!retrying && club == null) stepLink(id) else settle(id) }
    if (online) { breakNext(); return }
    val breakAfterFormat = {
      stepAverage(id) { stepBanner(id, breakNext) }
    }
    // Format extras go first. Club nights add the start rules and handicap here, because their
    // creation call has no game config for them.
    val body = wizardFormatPatch(shape.value, swissRounds, groupPointsWin, doubleElim, grandFinalReset)
    if (club != null) {
      if (!startRules.isDefault) {
        body.put("throwOrder", startRules.throwOrder)
          .put("setThrowOrder", startRules.setThrowOrder)
          .put("decidingLegBull", startRules.decidingLegBull)
          .put("bullOffChoice", startRules.bullOffChoice)
      }
      if (handicap) body.put("handicap", true)
    }
    // Nothing to send is not a failure: skip the request entirely.
    if (body.length() == 0) { breakAfterFormat(); return }
    Api.eventFormatPatch(ctx, id, body) { r ->
      if (r is Api.Res.Err) unsaved += "format"
      breakAfterFormat()
    }
  }

  /** Sends the average range only when it is valid and has at least one end. */
  private fun stepAverage(id: String, then: () -> Unit) {
    // An invalid range or one with neither end is skipped without a request and without counting
    // as a failure.
    val a = averageRangeOf(avgMin.text.toString(), avgMax.text.toString())
    if (a.error != null || (a.min == null && a.max == null)) { then(); return }
    Api.eventAverageRange(ctx, id, a.min, a.max) { r ->
      if (r is Api.Res.Err) unsaved += "average range"
      then()
    }
  }

  /** Uploads the link preview picture once, for league events only. */
  private fun stepBanner(id: String, then: () -> Unit) {
    // bannerSent keeps a retry from uploading the same picture twice; a new pick clears it.
    val img = bannerBytes
    if (club != null || img == null || bannerSent) { then(); return }
    Api.eventBannerUpload(ctx, id, img) { r ->
      if (r is Api.Res.Err) unsaved += "picture" else bannerSent = true
      then()
    }
  }

  /**
   * Prepared picture bytes awaiting upload, and a small preview decoded from them.
   */
  private var bannerBytes: ByteArray? = null
  private var bannerThumb: Bitmap? = null

  /** Set once the server holds the current picture bytes. */
  private var bannerSent = false

  /**
   * Opens a photo picker. A picked photo is prepared with the value 630 and its preview decoded at
   * inSampleSize 4, a quarter of the width and height, before the page redraws.
   */
  private fun pickBanner() {
    if (busy) return
    val activity = ctx as? Activity ?: return
    val opened = PhotoPick.open(activity, "banner") { uri ->
      if (uri == null) return@open
      PhotoPick.prepare(ctx, uri, 630) { bytes, err ->
        if (bytes == null) {
          tell(err ?: "Could not read that photo.", 0xFFF87171.toInt())
          return@prepare
        }
        bannerBytes = bytes
        bannerSent = false
        // A failed decode only leaves the preview empty; the prepared bytes are kept.
        bannerThumb = try {
          val options = BitmapFactory.Options()
          options.inSampleSize = 4
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: Throwable) {
          null
        }
        redraw()
      }
    }
    // The picker reports whether it could open, so a phone without a suitable app gets a message.
    if (!opened) tell("No app on this phone can pick a photo.", 0xFFF87171.toInt())
  }

  /**
   * Links the event with its points ladder. Success, or a link that already exists, settles. Any
   * other failure stops with a Retry that reruns finish() from the schedule step.
   */
  private fun stepLink(id: String) {
    val rules = pointsRulesJson()
    Api.leagueLinkTournament(ctx, orgId, leagueId, id, rules) { r ->
      if (r is Api.Res.Ok) { settle(id); return@leagueLinkTournament }
      // Already linked counts as done.
      if ((r as? Api.Res.Err)?.reason == "duplicate_tournament_link") { settle(id); return@leagueLinkTournament }
      setBusy(false)
      tell("The event is created, but it didn't join the league.", 0xFFF87171.toInt(), "Retry") { finish() }
    }
  }

  /**
   * Name of the league's last event, shown as the source of the points; either defaults call may
   * set it.
   */
  private var lastEventName: String? = null

  /** UTC ISO-8601 with milliseconds. */
  private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

  /**
   * Day label in US month names, such as "5 Mar 2025"-style day, short month and year.
   */
  private fun fmtDay(): String = SimpleDateFormat("d MMM yyyy", Locale.US).format(start.time)

  private fun fmtTime(): String = SimpleDateFormat("HH:mm", Locale.US).format(start.time)
  private var dayView: TextView? = null

  private var timeView: TextView? = null

  /**
   * set(y, m, d) keeps the hour and minute. The dialog's month is zero-based like Calendar's, so
   * it is passed through unchanged.
   */
  private fun pickDay() {
    DatePickerDialog(ctx, { _, y, m, d ->
      start.set(y, m, d); dayView?.text = fmtDay(); recount()
    }, start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH]).show()
  }

  /**
   * A 24-hour picker. Seconds stay at the 0 set when start was created.
   */
  private fun pickTime() {
    TimePickerDialog(ctx, { _, h, min ->
      start.set(Calendar.HOUR_OF_DAY, h); start.set(Calendar.MINUTE, min)
      timeView?.text = fmtTime(); recount()
    }, start[Calendar.HOUR_OF_DAY], start[Calendar.MINUTE], true).show()
  }

  /** The game sheet: x01 scores, and where cricket is allowed its variants and medley. */
  private fun pickScore() {
    // Option keys are a bare score, "cricket" or "cricket:variant", or "medley:score". The tick
    // goes to the option matching the current game. Cricket and medley options exist only where
    // cricket is allowed.
    val x01 = !(gameType == "cricket" && cricketAllowed())
    val scores = listOf(301, 501, 701).map { s ->
      UiSheetOption(s.toString(), "x01 · $s", null, null, x01 && !medley && s == startingScore)
    }
    val more = if (cricketAllowed()) {
      listOf(
        UiSheetOption("cricket", "Cricket", null, null,
          !x01 && cricketVariant == "standard", "20–15 and the bull, scored dart by dart"),
        UiSheetOption("cricket:cut_throat", "Cricket · Cut throat", null, null,
          !x01 && cricketVariant == "cut_throat", "Points go to the opponents — lowest wins"),
        UiSheetOption("cricket:no_score", "Cricket · No score", null, null,
          !x01 && cricketVariant == "no_score", "No points — first to close everything wins"),
        UiSheetOption("cricket:tactics", "Cricket · Tactics", null, null,
          !x01 && cricketVariant == "tactics", "20 to 10 and the bull"),
        UiSheetOption("cricket:random", "Cricket · Random", null, null,
          !x01 && cricketVariant == "random", "6 random numbers and the bull, new each leg"),
        UiSheetOption("cricket:hidden", "Cricket · Hidden", null, null,
          !x01 && cricketVariant == "hidden", "Like Random — a number shows once someone hits it"),
        UiSheetOption("cricket:wild", "Cricket · Wild", null, null,
          !x01 && cricketVariant == "wild", "20 to 15, the bull and one wild number"),
      ) + listOf(301, 501, 701).map { s ->
        UiSheetOption("medley:$s", "Medley · $s / Cricket", null, null,
          x01 && medley && s == startingScore, "Legs alternate x01 and Cricket; the deciding leg is Cricket")
      }
    } else emptyList()
    ctx.uiChoiceSheet("Game", "", scores + more, null) { o ->
      val key = o.key
      if (key != null && key.startsWith("cricket")) {
        gameType = "cricket"
        medley = false
        // A bare "cricket" key has no colon and falls back to "standard", which then asks for an
        // overkill limit.
        val variant = key.substringAfter(':', "standard")
        cricketVariant = variant
        if (variant == "standard") pickOverkill()
      } else if (key != null && key.startsWith("medley:")) {
        gameType = "x01"
        medley = true
        startingScore = key.substringAfter(':').toIntOrNull() ?: 501
        pickMedleyDecider()
      } else {
        medley = false
        gameType = "x01"
        startingScore = key?.toIntOrNull() ?: 501
      }
      // Only the game label is refreshed here; other parts show the change at the next redraw.
      scoreView?.text = gameLabel()
    }
  }

  /**
   * The "off" key does not parse as a number, so it sets cricketOverkill to null.
   */
  private fun pickOverkill() {
    val options = listOf(null, 100, 200, 300).map { score ->
      UiSheetOption(
        score?.toString() ?: "off",
        if (score == null) "No overkill limit" else "Overkill $score",
        null, null,
        cricketOverkill == score,
        if (score == null) null else "Points stop counting once a player leads by $score",
      )
    }
    ctx.uiChoiceSheet("Overkill", "", options, null) { o ->
      cricketOverkill = o.key?.toIntOrNull()
      scoreView?.text = gameLabel()
    }
  }

  /**
   * Any answer other than "x01" keeps Cricket as the deciding leg.
   */
  private fun pickMedleyDecider() {
    val options = listOf(
      UiSheetOption("cricket", "Deciding leg: Cricket", null, null, medleyDecider == "cricket"),
      UiSheetOption("x01", "Deciding leg: x01 $startingScore", null, null, medleyDecider == "x01"),
    )
    ctx.uiChoiceSheet("Deciding leg", "", options, null) { o ->
      medleyDecider = if (o.key != "x01") "cricket" else "x01"
      scoreView?.text = gameLabel()
    }
  }

  /**
   * The game field's label, re-captured on each draw of step two, so the sheets can update it in
   * place.
   */
  private var scoreView: TextView? = null

  /**
   * Set through setBusy while a request runs; most entry points return early while it is true.
   */
  private var busy = false

  /** A text watcher that calls [onChange] after every edit. */
  private fun watch(onChange: () -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    // Also fires on setText, so prefilled values re-run validation and redraws as typed ones do.
    override fun afterTextChanged(s: Editable?) { onChange() }
  }

  /** Something the form still needs; [empty] marks a field that was simply left blank. */
  private class Need(val key: String, val short: String, val error: String, val empty: Boolean)
}
