/*
 * Shows the current event's board PIN on the home screen, either as a full card (kickoff text, PIN
 * digit cells, three entry steps, copy and collapse buttons) or as a slim reminder banner. bind
 * parses the event JSON into an event id, an EventBoardPin and a start time. repaint then asks
 * eventPinNoticeState which form to show, or none, from the current time, whether the id is in the
 * persisted hidden list, and the in-memory expanded flag. Collapsing appends the event id to a
 * newline-joined "hidden" preference string. tick lets the host re-run repaint so that
 * time-dependent text updates.
 */
package com.zenvotor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.EventBoardPin
import com.zenvotor.app.core.EventPinNoticeState
import com.zenvotor.app.core.eventPinNoticeFoot
import com.zenvotor.app.core.eventPinNoticeKick
import com.zenvotor.app.core.eventPinNoticeState
import com.zenvotor.app.core.eventPinNoticeSteps
import com.zenvotor.app.core.parseEventBoardPin
import com.zenvotor.app.core.parseIsoInstantMsOrNull
import com.zenvotor.app.core.pinNoticeHiddenAdd
import com.zenvotor.app.net.str

import kotlin.math.max

import org.json.JSONObject

/**
 * Home "Board PIN" notice for the current event: a full card with the PIN and the steps to
 * enter it on the board tablet, collapsible to a slim reminder.
 */
class HomePinNoticeCard(private val ctx: Context) {

  /**
   * Root card. It stays GONE until repaint finds both a bound pin and a non-null notice state.
   */
  val view: FrameLayout

  /**
   * tournamentId and bp are set together in bind and cleared together in hide; repaint hides the
   * card if either is null.
   */
  private var tournamentId: String? = null
  private var bp: EventBoardPin? = null
  /**
   * Comes from the event's startedAt when that parses, otherwise from the pin's sinceMs; only the
   * kickoff label reads it.
   */
  private var startedMs: Long? = null
  /**
   * Reset whenever bind sees a different event id, so an expansion never carries over to another
   * event.
   */
  private var expanded = false
  /**
   * Only the "hidden" key is read or written here.
   */
  private val prefs = ctx.getSharedPreferences("zenvotor.pinNotice", Context.MODE_PRIVATE)

  // Full (expanded) layout.
  private val liveDot = View(ctx)
  private val liveText = ctx.label("LIVE", 10.5f, 0xFFFE5C5D.toInt(), true).apply { letterSpacing = 0.12f }
  private val livePill = row(ctx, 0, dp(ctx, 5)).apply {
    setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3))
  }
  private val kick = ctx.label("", 10.5f, 0x99FFFFFF.toInt(), true).apply {
    letterSpacing = 0.18f; maxLines = 1
  }
  private val collapseTop = chev("⌃") { collapse() }
  private val name = ctx.label("", 15f, 0xFFF2F5F9.toInt(), true).apply {
    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
  }

  /**
   * Six fixed cells. repaint hides any cell past the PIN's length, so a four-character PIN shows
   * four cells.
   */
  private val digits = List(6) {
    ctx.label("", 28f, 0xFFF2F5F9.toInt(), true).apply {
      gravity = Gravity.CENTER; typeface = Fonts.strong
    }
  }
  private val digitsRow = row(ctx, 0, dp(ctx, 6))

  private val site = ctx.label("scoring.example", 19f, 0xFF22D3EE.toInt(), true)
  private val siteSub = ctx.label("", 12f, 0x99FFFFFF.toInt())
  private val steps = List(3) { ctx.label("", 13.5f, 0x99FFFFFF.toInt()) }
  private val stepNos = List(3) {
    ctx.label((it + 1).toString(), 10.5f, 0xFFF2F5F9.toInt(), true).apply {
      gravity = Gravity.CENTER
    }
  }
  /**
   * Kept as a TextView because copyPin swaps its label to "Copied!" and back.
   */
  private val copy = dsOutlinePill(ctx, "Copy PIN", 0xFF22D3EE.toInt()) { copyPin() } as TextView
  private val collapse = uiSecondary(ctx, "Collapse") { collapse() }.apply { setTextColor(0xFFF2F5F9.toInt()) }
  private val foot = ctx.label("", 10.5f, 0x52FFFFFF).apply { gravity = Gravity.CENTER }

  private val full = LinearLayout(ctx)

  // Collapsed slim banner.
  private val slimPin = ctx.label("", 22f, 0xFFF2F5F9.toInt(), true).apply {
    letterSpacing = 0.12f; typeface = Fonts.strong
  }
  private val slimAddr = ctx.label("scoring.example → Board PIN", 12f, 0xFF22D3EE.toInt(), true).apply { maxLines = 1 }
  private val slim = row(ctx, 0, dp(ctx, 10))

  init {
    view = ctx.homeToneCard(radiusDp = 18).apply { visibility = View.GONE }
    // Accent outline drawn over the card.
    view.foreground = GradientDrawable().apply {
      cornerRadius = dpf(ctx, 18)
      // max keeps the stroke at least one pixel even if dp rounds one dp down to zero.
      setStroke(max(1, dp(ctx, 1)), T.alpha(0xFF22D3EE.toInt(), 0.28))
    }

    val inner = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // ── Full header: LIVE pill + kickoff + collapse ──
    full.orientation = LinearLayout.VERTICAL
    full.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))

    liveDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFE5C5D.toInt()) }
    livePill.background = GradientDrawable().apply { cornerRadius = dpf(ctx, 999); setColor(T.alpha(0xFFFE5C5D.toInt(), 0.16)) }
    livePill.addView(liveDot.free(), LinearLayout.LayoutParams(dp(ctx, 6), dp(ctx, 6)))
    livePill.addView(liveText.free())
    // The kickoff label's weight of 1 takes the free width, pushing the collapse chevron to the
    // end of the row.
    full.addView(row(ctx, 0, dp(ctx, 8)).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(livePill.free(), LinearLayout.LayoutParams(-2, -2))
      addView(kick.free(), LinearLayout.LayoutParams(0, -2, 1f))
      addView(collapseTop.free(), LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)))
    }, LinearLayout.LayoutParams(-1, -2))

    full.addView(name.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
    full.addView(cap("BOARD PIN"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })

    digits.forEach {
      it.background = flat(dpf(ctx, 14), T.alpha(0xFF22D3EE.toInt(), 0.07), T.alpha(0xFF22D3EE.toInt(), 0.45))
      // Zero width with weight 1 splits the row evenly among the cells; GONE cells take no share,
      // so the remaining cells widen.
      digitsRow.addView(it.free(), LinearLayout.LayoutParams(0, dp(ctx, 64), 1f))
    }
    full.addView(digitsRow.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
    full.addView(cap("ON THE BOARD TABLET OPEN"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })

    full.addView(LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(ctx, 12), dp(ctx, 11), dp(ctx, 12), dp(ctx, 11))
      background = flat(dpf(ctx, 16), 0, 0x1AFFFFFF)
      addView(site.free(), LinearLayout.LayoutParams(-1, -2))
      addView(siteSub.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })

    steps.forEachIndexed { i, tv ->
      full.addView(row(ctx, 0, dp(ctx, 10)).apply {
        addView(stepNos[i].apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(Color.WHITE, 0.08)) } }.free(), LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
        addView(tv.free(), LinearLayout.LayoutParams(0, -2, 1f))
      }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, if (i == 0) 10 else 6) })
    }

    full.addView(row(ctx, 0, dp(ctx, 8)).apply {
      addView(copy.free(), LinearLayout.LayoutParams(0, dp(ctx, 44), 1f))
      addView(collapse.free(), LinearLayout.LayoutParams(0, dp(ctx, 44), 1f))
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    full.addView(foot.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    inner.addView(full.free(), LinearLayout.LayoutParams(-1, -2))

    // ── Collapsed banner: BOARD PIN .. address .. expand ──
    slim.gravity = Gravity.CENTER_VERTICAL
    slim.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
    slim.background = rectRipple(ctx, dpf(ctx, 22), null)
    slim.isClickable = true
    slim.contentDescription = "Show the board PIN"
    // Expanding is only in memory. It does not remove the id from the hidden list, so it is lost
    // when bind switches events.
    slim.setOnClickListener { expanded = true; repaint() }
    slim.addView(LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      addView(cap("BOARD PIN"), LinearLayout.LayoutParams(-2, -2))
      addView(slimPin.free(), LinearLayout.LayoutParams(-2, -2))
    }, LinearLayout.LayoutParams(-2, -2))
    slim.addView(LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      addView(cap("TABLET"), LinearLayout.LayoutParams(-2, -2))
      addView(slimAddr.free(), LinearLayout.LayoutParams(-2, -2))
    }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 6) })
    // Passing no handler leaves this chevron non-clickable, so taps on it reach the slim banner's
    // listener.
    slim.addView(chev("⌄", null).free(), LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)))
    inner.addView(slim.free(), LinearLayout.LayoutParams(-1, -2))

    view.addView(inner, FrameLayout.LayoutParams(-1, -2))
  }

  /**
   * Reflects only the root's visibility, which repaint and hide set.
   */
  val shownNow: Boolean get() = view.visibility == View.VISIBLE

  fun hide() {
    tournamentId = null; bp = null
    view.visibility = View.GONE
  }

  /**
   * Order of checks: a null event or a missing id hides the card, and then a missing or unparsable
   * boardPin hides it too.
   */
  fun bind(e: JSONObject?) {
    val pinInfo = parseEventBoardPin(jsonTree(e?.optJSONObject("boardPin")))
    val id = e?.str("id") ?: run { hide(); return }
    if (pinInfo == null) { hide(); return }
    // Rebinding the same event, as on a refresh, keeps whatever the user expanded.
    if (id != tournamentId) expanded = false
    tournamentId = id
    bp = pinInfo
    startedMs = parseIsoInstantMsOrNull(e?.str("startedAt")) ?: pinInfo.sinceMs
    setTextIfChanged(name, e?.str("name") ?: "Your event")
    repaint()
  }

  /** Repaints the card for the current time. */
  fun tick() { repaint() }

  /**
   * Every visible text is recomputed from bp, startedMs and the clock. The root is made visible
   * only after all of them are filled in.
   */
  private fun repaint() {
    val b = bp; val id = tournamentId
    if (b == null || id == null) { view.visibility = View.GONE; return }
    // The hidden list is read from preferences on every repaint, so a collapse is seen on the very
    // next call.
    val state = eventPinNoticeState(b, System.currentTimeMillis(), id in readHidden(), expanded)
    if (state == null) { view.visibility = View.GONE; return }
    val zone = CoreZone.system()
    // Any non-null state other than FULL shows the slim banner.
    val isFull = state == EventPinNoticeState.FULL
    full.visibility = if (isFull) View.VISIBLE else View.GONE
    slim.visibility = if (isFull) View.GONE else View.VISIBLE

    setTextIfChanged(kick, eventPinNoticeKick(startedMs, zone))
    digits.forEachIndexed { i, dv ->
      val d = b.pin.getOrNull(i)
      dv.visibility = if (d != null) View.VISIBLE else View.GONE
      setTextIfChanged(dv, d?.toString() ?: "")
    }
    setTextIfChanged(siteSub, "then tap Board PIN and enter the PIN")
    // Each step is a (pre, highlight, post) triple. The highlight is made bold and bright from
    // pre.length for highlight.length characters; for example, pre "Enter " and highlight "1234"
    // give a span over characters 6 to 10.
    eventPinNoticeSteps(b.pin).forEachIndexed { i, (pre, highlight, post) ->
      val sp = SpannableString("$pre$highlight$post")
      if (highlight.isNotEmpty()) {
        val s = pre.length
        sp.setSpan(ForegroundColorSpan(0xFFF2F5F9.toInt()), s, s + highlight.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(StyleSpan(Typeface.BOLD), s, s + highlight.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      steps[i].text = sp
    }
    setTextIfChanged(foot, eventPinNoticeFoot(b, zone))
    setTextIfChanged(slimPin, b.pin)

    view.visibility = View.VISIBLE
  }

  /**
   * Does nothing when no event is bound. Otherwise it persists the id through pinNoticeHiddenAdd,
   * drops any expansion and repaints.
   */
  private fun collapse() {
    val id = tournamentId ?: return
    writeHidden(pinNoticeHiddenAdd(readHidden(), id))
    expanded = false
    repaint()
  }

  /**
   * A missing clipboard service is skipped silently. The button label reverts after 1500 ms
   * through a message posted on the button itself.
   */
  private fun copyPin() {
    val b = bp ?: return
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("Board PIN", b.pin))
    setTextIfChanged(copy, "Copied!")
    copy.postDelayed({ setTextIfChanged(copy, "Copy PIN") }, 1500)
  }

  /**
   * Splits the stored string on newlines and drops blank entries. Any failure yields an empty
   * list, so the event then counts as not hidden.
   */
  private fun readHidden(): List<String> = try {
    prefs.getString("hidden", null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
  } catch (e: Exception) { emptyList() }

  /**
   * The write is asynchronous through apply(), and exceptions are swallowed, so a failed write
   * only leaves the previous list in place.
   */
  private fun writeHidden(keys: List<String>) {
    try { prefs.edit().putString("hidden", keys.joinToString("\n")).apply() } catch (e: Exception) { }
  }

  /**
   * Small grey caption style shared by the "BOARD PIN", "TABLET" and instruction headers.
   */
  private fun cap(s: String) = ctx.label(s, 10.5f, 0xFF8A94AD.toInt(), true).apply {
    letterSpacing = 0.16f; maxLines = 1
  }

  /**
   * The chevron gets a click listener and the "Collapse" description only when a handler is given.
   */
  private fun chev(glyph: String, onTap: (() -> Unit)?) =
    ctx.label(glyph, 15f, 0x99FFFFFF.toInt()).apply {
      gravity = Gravity.CENTER
      background = flat(dpf(ctx, 16), 0, 0x1AFFFFFF)
      if (onTap != null) {
        isClickable = true
        contentDescription = "Collapse"
        setOnClickListener { onTap() }
      }
    }
}
