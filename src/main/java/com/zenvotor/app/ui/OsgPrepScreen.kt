package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.faceCardFaceDp
import com.zenvotor.app.core.prepFormatChips
import com.zenvotor.app.core.prepMarks
import com.zenvotor.app.core.prepMatchToOpen
import com.zenvotor.app.core.prepSecondsLeft
import com.zenvotor.app.core.prepWinsSplit
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * The screen for an online match. Its info line carries the invite's OSG settings where given:
 * starting score, legs to win, and "S-OUT" when double-out is explicitly off.
 */
fun onlineMatchScreen(ctx: Context, nav: Nav, matchId: String, opponent: String, invite: JSONObject?): Screen {
    // Missing, zero or negative values are treated as unset and left out of the info line.
    val pts = invite?.optInt("osgStartingScore", 0)?.takeIf { it > 0 }
    val legs = invite?.optInt("osgLegsToWin", 0)?.takeIf { it > 0 }
    // This is null when the key is absent or JSON null, so only an explicit false adds "S-OUT". An
    // example line is "ONLINE · 501 · FIRST TO 3 · S-OUT".
    val doubleOut = invite?.takeIf { !it.isNull("osgDoubleOut") && it.has("osgDoubleOut") }
        ?.optBoolean("osgDoubleOut")
    val info = listOfNotNull("ONLINE", pts?.toString(), legs?.let { "FIRST TO $it" },
        if (doubleOut == false) "S-OUT" else null).joinToString(" · ")
    OnlineMatchOpened.matchId = matchId
    return OnlineMatchHost(ctx, nav, matchId, opponent, info).also { it.inviteDoubleOut = doubleOut }
}

/**
 * Online match prep: the head-to-head record comparison, a 10-second prep
 * countdown ring, and explicit ready/not-ready marks for both players. The
 * client counts down locally; a resolve plus overview read about once a
 * second is the poll and reconciliation source.
 */
class OsgPrepScreen(
  ctx: Context,
  private val nav: Nav,
  private var invite: JSONObject,
  private val myUserId: String?,
) : Screen(ctx) {
  /**
   * No header back arrow. Cancel in the bar is the on-screen way out.
   */
  override val headerBack = false

  private companion object {
    /** Full prep length; the ring shows the time left as a share of it. */
    const val PREP_TOTAL_MS = 10_000L
  }

  private val inviteId = invite.optString("id")

  private var faces: JSONObject? = null   // {me, opponent, h2h}
  private var facesAsked = false
  private var busy = false
  private var opened = false
  private var failed: String? = null      // terminal resolve error, pinned
  private var note: String? = null        // last non-terminal Ready or Cancel error
  private var lastMarks: Pair<Boolean, Boolean>? = null

  private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
  private val bar = uiPinnedBar(ctx)
  private val ring = CountdownRing(ctx)
  private val seconds = number(ctx, "", 28f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER }
  private val clockTitle = label(ctx, "", 15f, 0xFFF2F5F9.toInt(), true)
  private val clockSub = label(ctx, "", 12f, 0x99FFFFFF.toInt())
  private val status = label(ctx, "", 12f, 0xFF22D3EE.toInt())
  private val myPill = caption(ctx, "", 0x52FFFFFF, 10.5f).apply { gravity = Gravity.CENTER }
  private val theirPill = caption(ctx, "", 0x52FFFFFF, 10.5f).apply { gravity = Gravity.CENTER }
  /** A pill repaints only when its READY state actually changes, never on
   *  every tick. */
  private val pillReady = HashMap<TextView, Boolean>()

  private val iAmSender get() = myUserId != null && invite.optString("senderId") == myUserId
  private fun opponent(): String =
    if (iAmSender) invite.optString("receiverDisplayName", "your opponent")
    else invite.optString("senderDisplayName", "your opponent")
  private fun me(): String = str(invite, if (iAmSender) "senderDisplayName" else "receiverDisplayName") ?: "You"

  override fun view(): View {
    draw()
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      addView(screenScroll(ctx, body), LinearLayout.LayoutParams(-1, 0, 1f))
      addView(bar, LinearLayout.LayoutParams(-1, -2))
      Perf.tagScreen(this, "OsgPrep")
    }
  }

  /** Each face's width, clamped between a floor and a phone/tablet ceiling
   *  -- recomputed on every draw, so crossing the tablet breakpoint just
   *  resizes the faces in place. */
  private fun cardWidth(): Int {
    // The width left for the two faces is the content width minus 32dp and minus the 12dp gap in
    // faceRow. For example, a 360dp phone gives 316dp, a 158dp share, and a 158dp card. A 600dp
    // tablet gives 278dp, which is under the 280dp ceiling. The result is never below 130dp.
    val availablePx = contentWidthPx(ctx) - dp(ctx, 32) - dp(ctx, 12)
    val share = availablePx / 2
    val maxPx = dp(ctx, if (isTablet(ctx)) 280 else 220)
    return maxOf(dp(ctx, 130), minOf(share, maxPx))
  }

  /**
   * A full rebuild re-runs cardWidth(), so faces resize when the available width changes.
   */
  override fun onLayoutChanged(visible: Boolean) { draw() }

  private fun draw() {
    body.removeAllViews()
    body.addView(
      dsHeroHeader(ctx, "Match prep", "Online match vs " + opponent(), R.drawable.match_bg_4),
      LinearLayout.LayoutParams(-1, -2))

    // Format chips: starting score / legs / finish.
    UiFlowRow(ctx, dp(ctx, 6), dp(ctx, 6)).apply {
      setPadding(dp(ctx, 2), 0, 0, 0)
    }.also { chips ->
      prepFormatChips(
        invite.optInt("osgStartingScore", 0),
        invite.optInt("osgLegsToWin", 0),
        if (invite.isNull("osgDoubleOut")) null else invite.optBoolean("osgDoubleOut"),
      ).forEach { chips.addView(dsRoleChip(ctx, it, 0x99FFFFFF.toInt())) }
      if (chips.childCount > 0) body.addView(chips, LinearLayout.LayoutParams(-1, -2))
    }

    val w = cardWidth()
    // Two card-or-boxed faces stand over a "VS" disc floating on the gap
    // between them; the ready pills sit the same width under each, aligned
    // to its face.
    val sides = FrameLayout(ctx)
    val faceRow = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.TOP }
    faceRow.addView(side(faces?.optJSONObject("me"), me(), free(myPill), w), LinearLayout.LayoutParams(w, -2))
    faceRow.addView(side(faces?.optJSONObject("opponent"), opponent(), free(theirPill), w), LinearLayout.LayoutParams(w, -2))
    sides.addView(faceRow, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
    // The VS disc floats on the faces' photo-center line.
    sides.addView(caption(ctx, "VS", 0x99FFFFFF.toInt(), 10.5f).apply {
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0xFF05070B.toInt())
        setStroke(maxOf(1, dp(ctx, 1)), T.alpha(-1, 0.16))
      }
    }, FrameLayout.LayoutParams(
      dp(ctx, 36), dp(ctx, 36), Gravity.CENTER_HORIZONTAL).apply {
      // Centres the 36dp disc on the faces' photo line. The face height comes from the face width
      // converted back to dp, plus 4dp; half of that is the photo's centre line. Subtracting 18dp
      // (half the disc) puts the disc's centre on that line, and 16dp is a fixed offset from the
      // top.
      topMargin = dp(ctx, 16) +
        dp(ctx, faceCardFaceDp(w.toFloat() / ctx.resources.displayMetrics.density) + 4) / 2 -
        dp(ctx, 18)
    })
    body.addView(sides, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })

    // The prep panel: ring + countdown word
    row(ctx, 0, dp(ctx, 14)).apply {
      gravity = Gravity.CENTER_VERTICAL
      background = dsGlass(ctx, 18)
      setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
    }.also { clock ->
      clock.addView(FrameLayout(ctx).apply {
        addView(free(ring), FrameLayout.LayoutParams(-1, -1))
        addView(free(seconds), FrameLayout.LayoutParams(-1, -1))
      }, LinearLayout.LayoutParams(dp(ctx, 76), dp(ctx, 76)))
      val col = column(ctx, 0, dp(ctx, 4)).apply {
        addView(free(clockTitle))
        addView(free(clockSub))
        addView(free(status), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
      }
      clock.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
      body.addView(clock, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
    }

    h2hBlock()

    // Only my own mark decides the button. Once it is set, Ready is shown checked and disabled
    // with no action.
    val (myMark, _) = currentMarks()
    bar.removeAllViews()
    bar.addView(row(ctx, 0, dp(ctx, 10)).apply {
      addView(uiSecondary(ctx, "Cancel") { abort() }.apply { setTextColor(0xFFF87171.toInt()) }, LinearLayout.LayoutParams(0, dp(ctx, 52), 1f))
      val cta = if (myMark) {
        uiAccentSecondary(ctx, "\u2713  Ready") { }.apply { isEnabled = false }
      } else {
        uiPrimary(ctx, if (busy) "\u2026" else "Ready") { cont() }.apply { isEnabled = !busy }
      }
      addView(cta, LinearLayout.LayoutParams(0, dp(ctx, 52), 1f))
    }, LinearLayout.LayoutParams(-1, -2))
    paint()
  }

  /** One PLAYER FACE: the collection card once unlocked, the boxed locked
   *  card before, or a boxed name while no card is loaded, with the READY
   *  pill pinned under it. `w` is the face width that top-level prep lays
   *  out. */
  private fun side(card: JSONObject?, name: String, pill: View, w: Int): View {
    val col = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    // Fixed height of the boxed name shown while no card is loaded.
    val faceH = dp(ctx, 236)
    if (card == null) {
      col.addView(label(ctx, name, 13.5f, 0x99FFFFFF.toInt(), true).apply {
        gravity = Gravity.CENTER
        maxLines = 2
        background = dsGlass(ctx, 18)
      }, LinearLayout.LayoutParams(w, faceH))
    } else if (card.optBoolean("cardUnlocked", false)) {
      col.addView(ctx.faceCard(shieldData(card, name), str(card, "userId"), w))
    } else {
      col.addView(
        ctx.faceCardLocked(
          str(card, "displayName") ?: name,
          card.optInt("cardLegs", 0),
          card.optInt("cardLegsRequired", 0),
          w,
          str(card, "avatarUrl"),
          str(card, "countryCode"),
          str(card, "userId"),
        ),
      )
    }
    col.addView(pill, LinearLayout.LayoutParams(-2, dp(ctx, 28)).apply { topMargin = dp(ctx, 10) })
    return col
  }

  private fun shieldData(p: JSONObject, name: String): ShieldCardData {
    // Gives null when stats are absent or the key is null, so a missing stat differs from 0.0.
    fun JSONObject?.maybe(k: String): Double? = if (this == null || isNull(k)) null else optDouble(k, 0.0)

    val st = p.optJSONObject("stats")
    return ShieldCardData(
      str(p, "displayName") ?: name,
      str(p, "countryCode"),
      str(p, "avatarUrl"),
      if (p.isNull("ovr")) null else p.optInt("ovr"),
      str(p, "tier"),
      str(p, "ratingStatus"),
      st.maybe("average3D"),
      st.maybe("averageFirst9"),
      st.maybe("checkoutPercent"),
      st?.optInt("tons180", 0) ?: 0,
    )
  }

  private fun h2hBlock() {
    // The head-to-head card appears only after readFaces() has filled faces.
    val fs = faces ?: return
    // Head-to-head card.
    val col = column(ctx, 0, 0).apply { background = dsGlass(ctx, 18); setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14)) }
    val h = fs.optJSONObject("h2h")
    // No h2h object means the two players have no online record yet.
    if (h == null) {
      col.addView(caption(ctx, "FIRST MATCH", 0xFF22D3EE.toInt(), 15f).apply { gravity = Gravity.CENTER; letterSpacing = 0.24f }, LinearLayout.LayoutParams(-1, -2))
      col.addView(label(ctx, "You haven't played each other online.", 13.5f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
      col.addView(label(ctx, "Your online head-to-head starts here.", 12f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
    } else {
      val my = h.optInt("myWins", 0); val their = h.optInt("theirWins", 0); val total = h.optInt("totalMatches", 0)
      col.addView(row(ctx, 0, 0).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(wins(my, Gravity.START), LinearLayout.LayoutParams(0, -2, 1f))
        addView(column(ctx, 0, dp(ctx, 4)).apply {
          gravity = Gravity.CENTER_HORIZONTAL
          addView(caption(ctx, "HEAD TO HEAD", 0xFF22D3EE.toInt(), 10.5f))
          addView(label(ctx, if (total == 1) "1 online match" else "$total online matches", 12f, 0xFF8A94AD.toInt()))
        })
        addView(wins(their, Gravity.END), LinearLayout.LayoutParams(0, -2, 1f))
      }, LinearLayout.LayoutParams(-1, -2))
      // Win-share bar.
      val (myW, theirW) = prepWinsSplit(my, their)
      col.addView(row(ctx, 0, dp(ctx, 3)).apply {
        addView(View(ctx).apply { background = flat(dpf(ctx, 3), 0xFF38BDF8.toInt(), 0xFF38BDF8.toInt()) }, LinearLayout.LayoutParams(0, dp(ctx, 5), myW))
        addView(View(ctx).apply { background = flat(dpf(ctx, 3), 0xFFA78BFA.toInt(), 0xFFA78BFA.toInt()) }, LinearLayout.LayoutParams(0, dp(ctx, 5), theirW))
      }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
      col.addView(cmpRow("AVG", avgText(h, "myAverage"), avgText(h, "theirAverage")), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
      col.addView(cmpRow("180s", h.optInt("my180s", 0).toString(), h.optInt("their180s", 0).toString()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
      val recent = h.optJSONArray("recent")
      if (recent != null && recent.length() > 0) {
        val n = recent.length()
        col.addView(caption(ctx, if (n == 1) "LAST MATCH" else "LAST $n MATCHES", 0xFF8A94AD.toInt(), 10.5f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        val series = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        for (i in 0 until recent.length()) {
          // Any entry other than "W" is drawn as a loss.
          val won = recent.optString(i) == "W"
          // One small flat W/L dot per match.
          val dot = label(ctx, if (won) "W" else "L", 10.5f, if (won) 0xFF05070B.toInt() else 0x52FFFFFF, true).apply { gravity = Gravity.CENTER }
          dot.background = flat(dpf(ctx, 11), if (won) 0xFF22C55E.toInt() else T.alpha(-1, 0.06), if (won) 0xFF22C55E.toInt() else T.alpha(-1, 0.12))
          series.addView(dot, LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22)))
        }
        col.addView(series, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
      }
    }
    body.addView(col, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
  }

  // The wins read big; the AVG/180s row labels read small -- a row label
  // is a caption, not a competing number.
  private fun wins(n: Int, align: Int): View = column(ctx, 0, dp(ctx, 2)).apply {
    gravity = align
    addView(number(ctx, "$n", 28f, 0xFFF2F5F9.toInt()))
    addView(caption(ctx, "WINS", 0xFF8A94AD.toInt(), 10.5f))
  }
  /**
   * Locale.ROOT keeps the decimal point a '.' on every device. For example, 45.678 becomes "45.7".
   */
  private fun avgText(h: JSONObject, k: String) = if (h.isNull(k) || !h.has(k)) "\u2014" else String.format(Locale.ROOT, "%.1f", h.optDouble(k))
  private fun cmpRow(label: String, mine: String, theirs: String): View = row(ctx, 0, 0).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(label(ctx, mine, 13.5f, 0xFFF2F5F9.toInt(), true), LinearLayout.LayoutParams(0, -2, 1f))
    addView(caption(ctx, label, 0xFF8A94AD.toInt(), 10.5f))
    addView(label(ctx, theirs, 13.5f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, -2, 1f))
  }

  private fun currentMarks(): Pair<Boolean, Boolean> =
    prepMarks(
      iAmSender,
      !invite.isNull("senderPrepContinueAt") && invite.has("senderPrepContinueAt"),
      !invite.isNull("receiverPrepContinueAt") && invite.has("receiverPrepContinueAt"),
    )

  private fun pill(v: TextView, ready: Boolean) {
    // myPill and theirPill are the same TextViews on every draw, so this cache survives the
    // rebuilds in draw().
    if (pillReady[v] == ready) return
    pillReady[v] = ready
    v.text = if (ready) "\u2713 READY" else "GETTING READY\u2026"
    v.setTextColor(if (ready) 0xFF22D3EE.toInt() else 0x52FFFFFF)
    // Flat fills: READY keeps the tone (tinted wash + readable text);
    // waiting rests neutral.
    v.background = if (ready) flat(dpf(ctx, 999), T.alpha(0xFF22D3EE.toInt(), 0.12), T.alpha(0xFF22D3EE.toInt(), 0.45))
    else flat(dpf(ctx, 999), 0, 0x1AFFFFFF)
    v.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
  }

  private fun paint() {
    val endMs = isoMs(str(invite, "prepEndsAt"))
    val now = System.currentTimeMillis()
    val secs = prepSecondsLeft(endMs, now)
    // Only 1 to 3 seconds counts as urgent, so 0, "opening", falls back to the normal colour.
    val urgent = secs in 1..3
    setTextIfChanged(seconds, "$secs")
    seconds.setTextColor(if (urgent) 0xFFFDE68A.toInt() else 0xFFF2F5F9.toInt())
    ring.set(
      endMs?.let { ((it - now).coerceAtLeast(0L) / PREP_TOTAL_MS.toFloat()).coerceIn(0f, 1f) } ?: 0f,
      if (urgent) 0xFFE0A800.toInt() else 0xFF22D3EE.toInt(),
    )
    setTextIfChanged(
      clockTitle,
      if (secs > 0) "Starts in $secs s" else "Opening the match",
    )
    setTextIfChanged(
      clockSub,
      if (secs > 0) "or as soon as you're both ready" else "Point your camera at the board — online matches are played on camera.",
    )

    val (myMark, theirMark) = currentMarks()
    pill(myPill, myMark)
    pill(theirPill, theirMark)

    // A terminal resolve error stays on screen instead of an endless
    // "Preparing your match..." line.
    val failed = this.failed
    if (failed != null) {
      setTextIfChanged(status, failed)
      status.setTextColor(0xFFF87171.toInt())
    } else if (secs <= 0) {
      setTextIfChanged(
        status,
        if (!invite.isNull("matchId") && invite.has("matchId")) "Almost ready — opening your match…"
        else "Preparing your match…",
      )
      status.setTextColor(0xFF22D3EE.toInt())
    } else {
      setTextIfChanged(status, note ?: "")
      status.setTextColor(0xFFF87171.toInt())
    }
    // An empty status is hidden so it leaves no gap under the countdown.
    val want = if (status.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    if (status.visibility != want) status.visibility = want
  }

  override fun onShow() {
    // A repeated onShow must not post a second tick loop, which would double the repaint and poll
    // rate.
    if (ticking) return
    ticking = true
    handler.post(tick)
    // One fresh reconciliation read before the first poll tick.
    resolve()
    readFaces()
  }

  override fun onHide() {
    ticking = false
    handler.removeCallbacks(tick)
  }

  private var ticking = false
  private val handler = Handler(Looper.getMainLooper())

  // Repaints every 250 ms; every 4th tick (about once a second) polls.
  private val tick = object : Runnable {
    // Counts ticks since this runnable was created. Polls fire on ticks 4, 8, 12…, so the first
    // tick-driven poll comes about a second after the read made in onShow.
    var n = 0

    override fun run() {
      if (!ticking) return
      paint()
      n++
      if (n % 4 == 0 && !busy && failed == null) resolve()
      handler.postDelayed(this, 250)
    }
  }

  private fun readFaces() {
    if (facesAsked) return
    // The flag is set before the request, so a failed read is not retried. Faces then stay as
    // boxed names.
    facesAsked = true
    Api.osgInviteHeadToHead(ctx, inviteId) { res ->
      val json = (res as? Api.Res.Ok)?.json ?: return@osgInviteHeadToHead
      // The screen has already been left; rebuilding it would be wasted.
      if (opened) return@osgInviteHeadToHead
      faces = json
      draw()
    }
  }

  private fun resolve() {
    // A missing lobby (or a 5xx) pins the terminal failure; anything else
    // just re-reads and lets the countdown keep running.
    Api.osgPrepResolve(ctx, inviteId) { res ->
      val terminal = res is Api.Res.Err &&
        (res.code >= 500 || res.reason == "osg_lobby_missing")
      if (terminal) {
        failed = "We couldn't start your match yet. Try again in a moment, or cancel and send a new invite."
        paint()
      } else {
        reread()
      }
    }
  }

  /** Re-reads the active invite: opens the match once the invite names one,
   *  backs out when this invite is no longer the active prep or match, and
   *  otherwise repaints (rebuilding when a READY mark changed). */
  private fun reread() {
    Api.osgInvitesOverview(ctx) { res ->
      val active = (res as? Api.Res.Ok)?.json?.optJSONObject("activePrepOrMatch")
      // Only a server copy with this invite's id counts. Any other active invite, or a failed
      // read, is treated as this one being gone.
      if (active != null && active.optString("id") == inviteId) {
        // The server's copy is the source of truth for the deadline and marks.
        invite = active
        val nextScreen = prepMatchToOpen(
          str(active, "status"),
          str(active, "matchId"),
        )
        // The opened guard makes sure overlapping reads that both see a match push the match
        // screen only once.
        if (nextScreen != null && !opened) {
          opened = true
          // Stops the tick loop: its next run returns without re-posting.
          ticking = false
          // prep -> match: replace the prep screen with the match.
          nav.pop()
          nav.push(onlineMatchScreen(ctx, nav, nextScreen, opponent(), active))
        } else {
          // A changed READY mark rebuilds so the pills and buttons repaint
          // clean; an unchanged read only repaints.
          val marks = currentMarks()
          // lastMarks starts null, so the first matching read always does a full draw.
          if (marks != lastMarks) {
            lastMarks = marks
            draw()
          } else {
            paint()
          }
        }
      } else {
        // The invite is no longer the active prep or match -- back out so a
        // dead prep never sits on screen.
        if (opened) return@osgInvitesOverview
        opened = true
        nav.pop()
      }
    }
  }

  private fun cont() {
    if (busy) return
    busy = true
    note = null
    // Redraws at once so the Ready button shows the ellipsis and is disabled while the call runs.
    draw()
    Api.osgPrepContinue(ctx, inviteId) { res ->
      busy = false
      if (res is Api.Res.Err) {
        // Uses the same terminal rule and wording as resolve(), so either path pins the same
        // failure.
        if (res.reason == "osg_lobby_missing" || res.code >= 500) failed = "We couldn't start your match yet. Try again in a moment, or cancel and send a new invite."
        else note = res.message
      }
      draw(); resolve()
    }
  }

  private fun abort() {
    // Shares busy with cont(), so Cancel and Ready never run at the same time.
    if (busy) return
    busy = true
    Api.osgPrepAbort(ctx, inviteId) { res ->
      busy = false
      if (res is Api.Res.Err) { note = res.message; paint() }
      else { opened = true; nav.pop() }
    }
  }

  private fun isoMs(iso: String?): Long? =
    try {
      // Instant.parse takes only ISO-8601 instants such as "…Z". Anything else gives null rather
      // than throwing.
      if (iso.isNullOrBlank()) null else Instant.parse(iso).toEpochMilli()
    } catch (e: Exception) {
      null
    }
}
