/*
 * Shows one club fixture fetched from the server and lets the viewer act on it. load stores the
 * answer in data and lastRaw and seeds the lineup draft, and fill rebuilds the whole page from
 * data in a fixed order of blocks, ending with the pinned bottom bar. Every action runs behind the
 * shared busy flag and on success calls refresh, which refetches and refills the page only when
 * the raw answer text changed and no newer refetch has begun. The poll runnable runs between
 * onShow and onHide and refreshes every LIVE_POLL_MS while the fixture status is ready or live.
 * Lineup picks stay in draft and draft2 until saved, and draftDirty keeps later answers from
 * overwriting them.
 */
package com.zenvotor.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.clubFixtureOutcome
import com.zenvotor.app.core.clubFixtureScore
import com.zenvotor.app.core.clubFixtureRoundLabel
import com.zenvotor.app.core.clubDayTime
import com.zenvotor.app.core.clubFixtureChip
import com.zenvotor.app.core.clubLineupLine
import com.zenvotor.app.core.clubFriendlyOfferTitle
import com.zenvotor.app.core.clubFriendlyCalledOff
import com.zenvotor.app.core.clubGameChip
import com.zenvotor.app.core.clubGameStatsLine
import com.zenvotor.app.core.clubNextGameToStart
import com.zenvotor.app.core.clubForfeitBody
import com.zenvotor.app.core.clubCupDateLabel
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

/**
 * One club fixture: header, lineups, games and the actions the viewer
 * may take. While the fixture is ready or live it refetches quietly.
 */
class ClubFixtureScreen(ctx: Context, nav: Nav, private val fixtureId: String) :
    ApiScreen(ctx, "", "This fixture is not available", nav) {

  companion object {
    /**
     * Delay in milliseconds between poll ticks, and also before the first tick after onShow: 10000
     * ms, so a ready or live fixture is refetched about every ten seconds.
     */
    const val LIVE_POLL_MS = 10000L
  }

  /**
   * The last answer that load accepted; it stays null until the first successful load. Every block
   * reads the fixture, games, candidates and viewer flags from it, not from the result passed to
   * fill.
   */
  private var data: JSONObject? = null
  /**
   * Shared by act, saveLineup, start and the announce sheet's Save, so only one of those server
   * calls runs at a time. Each one clears it in its own callback, on success and on error.
   */
  private var busy = false

  /** Only the newest quiet refetch may refill the page. */
  private var quietSeq = 0
  /**
   * Raw text of the last accepted answer. refresh compares the next answer against it, so an
   * unchanged answer does not rebuild the page and does not reset scroll or open views.
   */
  private var lastRaw: String? = null

  /** Once the lineup has been touched, server data no longer overwrites the draft. */
  private var draftDirty = false
  /**
   * Set in onShow and cleared in onHide. A poll tick that was already posted before hiding checks
   * it and stops without posting another tick.
   */
  private var shown = false
  /**
   * Title of the parent screen, passed to the base screen.
   */
  override val parentTitle = "club"

  /**
   * Set to true so the base screen refills the page on a layout change; fill reads only data, so a
   * refill redraws the same content for the new width.
   */
  override val refillOnLayoutChange = true

  /**
   * Draft lineup of the viewer's side: game number to the userId of the first (or only) player,
   * with null for an empty slot. draftJson sends every key in this map.
   */
  private val draft = HashMap<Int, String?>()
  /**
   * Second player of each doubles game, keyed by game number like draft. seedDraft fills it only
   * for doubles games, so singles games have no key here after a reseed.
   */
  private val draft2 = HashMap<Int, String?>()

  /** Kind of one game; unknown games count as singles. */
  private fun kindOf(g: Int): String = data?.optJSONArray("games")
    ?.let { arr -> (0 until arr.length()).firstNotNullOfOrNull { arr.optJSONObject(it)?.takeIf { x -> x.optInt("gameNumber") == g } } }
    ?.str("kind") ?: "singles"

  /**
   * Uses kindOf, so a game number that is not in data counts as not doubles.
   */
  private fun isDoubles(g: Int): Boolean = kindOf(g) == "doubles"

  /** Both names of a side in one cell — "A / B" in a doubles
      game, the single name otherwise. */
  private fun sideNames(g: JSONObject, side: String): String =
      listOfNotNull(
        g.optJSONObject(side)?.str("displayName"),
        g.optJSONObject("$side${2}")?.str("displayName"))
          .joinToString(" / ").ifEmpty { "—" }
  /**
   * Bottom bar filled by pin; view places it under the body.
   */
  private val bar = ctx.uiPinnedBar()
  /**
   * Handler on the main looper. poll and all its rescheduling run here.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Refetches while the fixture is ready or live and the screen is shown. */
  private val poll = object : Runnable {
    // One tick. The order matters: the visibility checks come first so that a hidden screen ends
    // the chain, and rescheduling comes last so that it runs whatever the status is.
    override fun run() {
      // Returns without posting again, so the chain of ticks ends until onShow starts a new one.
      if (!shown) return
      // When AppVisible.skipTick returns true, this tick ends here and does not post the next tick
      // itself.
      if (AppVisible.skipTick(main, this, LIVE_POLL_MS)) return
      // Status comes from the last accepted data; a missing fixture gives null, which refreshes
      // nothing.
      val status = data?.optJSONObject("fixture")?.str("status")
      // Only ready and live fixtures are refetched. A fixture in any other status still gets new
      // ticks, so it is polled again if a later refresh turns it ready.
      if (status == "ready" || status == "live") refresh()
      // Posts again for every status, so polling goes on as long as the screen stays shown.
      main.postDelayed(this, LIVE_POLL_MS)
    }
  }

  /**
   * The viewer's side in the fixture, home or away, or null when the viewer plays on neither side.
   * The lineup, substitute and lock actions need it.
   */
  private fun side(): String? = data?.optJSONObject("viewer")?.str("side")

  /**
   * Set to false so the base screen shows no status of its own.
   */
  override val showsStatus = false

  /**
   * Full-width, wrap-height layout params with a top margin given in dp.
   */
  private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }

  /**
   * Name of the home or away club, or "Home"/"Away" when the club object or its name is missing.
   */
  private fun clubName(f: JSONObject, k: String): String =
      f.optJSONObject(k)?.str("name") ?: if (k == "home") "Home" else "Away"

  /**
   * A vertical column: the base screen's view on top and the pinned bar below it.
   */
  override fun view(): View = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    // Height 0 with weight 1 makes the base view take all the space the bar leaves.
    addView(super.view(), LinearLayout.LayoutParams(-1, 0, 1f))
    // The bar stays hidden until pin gets a view.
    bar.visibility = View.GONE
    addView(bar, LinearLayout.LayoutParams(-1, -2))
  }

  /**
   * Marks the screen shown and starts a new poll chain.
   */
  override fun onShow() {
    super.onShow()
    shown = true
    // Any pending tick is removed first, so a repeated onShow leaves only one chain of ticks
    // running, not two.
    main.removeCallbacks(poll)
    main.postDelayed(poll, LIVE_POLL_MS)
  }

  /**
   * Stops polling: the flag ends any tick that is already running, and removeCallbacks drops the
   * pending one.
   */
  override fun onHide() {
    super.onHide()
    shown = false
    main.removeCallbacks(poll)
  }

  /**
   * Skeleton while loading: one title bar, then four rows, the first with a larger top gap.
   */
  override fun loading(into: LinearLayout) {
    into.addView(ctx.uiSkeleton(200, 18), gap(4))
    repeat(4) { i -> into.addView(ctx.uiSkeleton(64, 16), gap(if (i == 0) 16 else 10)) }
  }

  /**
   * Error page for a failed load.
   */
  override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
    // Clears any action left in the bar by an earlier fill, so no action stays visible beside the
    // error.
    pin(null)
    // A 404 gets a gone state whose button opens the club competitions screen on its fixtures tab.
    // Any other error gets a retry state that calls reload.
    if (err.code == 404) into.addView(
      ctx.uiGoneState(R.drawable.ic_trophy, "This fixture isn't available", "It may have been cancelled.", "Club Competitions") {
        val navigator = nav
        // Opens nothing when there is no navigator.
        if (navigator != null) navigator.push(ClubCompetitionsScreen(ctx, navigator, true, "fixtures"))
      }) else into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(-1, -2))
    // Tells the base screen that this method drew the error view itself.
    return true
  }

  /**
   * Fetches the fixture and stores the answer before handing it to the base screen.
   */
  override fun load(then: (Api.Res) -> Unit) {
    // Takes a copy of quietSeq before the call. If a refresh starts while the request is running,
    // this answer is not stored, so a slow older answer cannot replace newer data.
    val gen = quietSeq
    Api.clubFixture(ctx, fixtureId) { r ->
      if (gen == quietSeq) (r as? Api.Res.Ok)?.let { data = it.json; lastRaw = it.raw }
      // Runs after every answer, even a dropped or failed one; it does nothing while draftDirty is
      // set and otherwise rebuilds the draft from data.
      seedDraft()
      // The base screen always gets the result, whether or not it was stored.
      then(r)
    }
  }

  /** Quiet reload: refills only when the answer changed and no newer
      refetch has started since. */
  private fun refresh() {
    // Each refresh raises the counter, so every earlier load or refresh that is still running
    // finds a mismatch. Example: refresh A sets 1 and refresh B sets 2; when A's answer comes back
    // it is neither stored nor drawn.
    val gen = ++quietSeq
    // Taken before load runs, because load overwrites lastRaw before this callback compares the
    // texts.
    val raw = lastRaw
    // A newer refresh has started, so this answer is dropped.
    load { r -> if (gen != quietSeq) return@load
      // Redraws only for a successful answer that differs from the one shown. An error or the same
      // text leaves the page as it is.
      if (r is Api.Res.Ok && data != null && r.raw != raw) { content.removeAllViews(); fill(content, r) }
    }
  }

  /**
   * Fills draft and draft2 from the server lineup of the viewer's side, unless the viewer has made
   * picks that are not saved yet.
   */
  private fun seedDraft() {
    if (draftDirty) return
    // Both maps are cleared first, so games removed on the server do not stay in the draft.
    draft.clear(); draft2.clear()
    // Without a side both maps stay empty.
    val s = side() ?: return
    data?.optJSONArray("games")?.let { arr -> for (i in 0 until arr.length()) {
      val g = arr.optJSONObject(i) ?: continue
      val n = g.optInt("gameNumber")
      // Every game gets a key, with null when the side has no player yet. Example: for game 2 the
      // home side gives draft[2] = home.userId.
      draft[n] = g.optJSONObject(s)?.str("userId")
      // For a doubles game the second player comes from "home2" or "away2", so draft2[2] =
      // home2.userId.
      if (g.str("kind") == "doubles") draft2[n] = g.optJSONObject("$s${2}")?.str("userId")
    } }
  }

  /** Runs one action call at a time; on success refetches quietly. */
  private fun act(done: String, call: ((Api.Res) -> Unit) -> Unit) {
    // A second action while one is still running is dropped without any message.
    if (busy) return
    busy = true
    // busy is cleared before the result is handled, so a follow-up action can start right away.
    call { r -> busy = false
      // On success: shows the message, clears draftDirty so the next answer reseeds the draft,
      // bumps ClubCompsChanges, calls markStale and refetches quietly. On error only the server's
      // message is shown.
      when (r) {
        is Api.Res.Ok -> { snack(done); draftDirty = false; ClubCompsChanges.bump(); markStale(); refresh() }
        is Api.Res.Err -> snack(r.message, -495247)
      }
    }
  }

  /**
   * Builds the page from data in a fixed order: header, lineup lines, PIN, own game, offer,
   * called-off line, date and place, lineup editor and games, no-show, cancel, and finally the
   * pinned bar. It returns null when data or its fixture is missing.
   */
  override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
    // The page is drawn from data rather than ok, since load already stored the answer and pick
    // calls fill with a result it builds itself.
    val d = data ?: return null
    val f = d.optJSONObject("fixture") ?: return null
    // A missing games array counts as no games.
    val games = d.optJSONArray("games") ?: JSONArray()
    head(into, f)
    lineupLines(into, f)
    pinCard(into, f)
    yourGame(into, f, d.optJSONObject("myGame"))
    challengeBlock(into, f)
    calledOffLine(into, f)
    announceBlock(into, f)
    // On a tablet, the lineup and games blocks go into two columns only when both of them produced
    // views. Otherwise both are moved into the page in order, lineup first.
    if (ctx.tabletSplit()) {
      val left = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      val right = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      // lineupBlock shows only while the fixture is scheduled, and gamesBlock only for ready, live
      // or completed, so usually one of these columns is empty.
      lineupBlock(left, f, games); gamesBlock(right, f, games)
      if (left.childCount > 0 && right.childCount > 0) {
        val cols = ctx.tabletCols(into, 1f, 1.2f, 16)
        // Moves the children into the two column layouts that tabletCols returns.
        left.moveChildren(cols.left); right.moveChildren(cols.right)
      } else { left.moveChildren(into); right.moveChildren(into) }
    } else {
      lineupBlock(into, f, games); gamesBlock(into, f, games)
    }
    forfeitBlock(into, f)
    cancelBlock(into)
    // Comes last so that the pinned bar matches this fill's data.
    pinned(f, games)
    // An empty string is returned after a complete fill.
    return ""
  }

  /**
   * Header: the hero with title, date and status chip, then the score card and, for a forfeit, a
   * note on the technical result.
   */
  private fun head(into: LinearLayout, f: JSONObject) {
    val home = f.optJSONObject("home")
    val away = f.optJSONObject("away")
    val status = f.str("status")
    val res = f.optJSONObject("result")
    val club = f.optJSONObject("clubTournament")
    val myClub = data?.optJSONObject("viewer")?.str("clubId")
    // A missing result counts as 0–0; clubFixtureScore turns the status and the games won into the
    // text shown.
    val score = clubFixtureScore(status, res?.optInt("homeGamesWon", 0) ?: 0, res?.optInt("awayGamesWon", 0) ?: 0)
    // The outcome is computed from the viewer's club id and the winner or draw flag; it is null
    // when clubFixtureOutcome gives nothing.
    val outcome = clubFixtureOutcome(myClub, home?.str("id"), away?.str("id"), status,
        res?.str("winnerClubId"), res?.optBoolean("isDraw", false) ?: false)

    /** One club column: mark, name, side; tap opens the club. */
    fun sideCol(team: JSONObject?, key: String): View {
      // The away column is aligned to the end, the home column to the start.
      val right = key == "away"
      val col = LinearLayout(ctx)
      col.orientation = LinearLayout.VERTICAL
      col.gravity = if (right) Gravity.END else Gravity.START
      // The lock mark is shown when the club's visibility is "closed".
      col.addView(ctx.clubMarkWithLock(team?.str("name") ?: "Club", team, 56, team?.str("visibility") == "closed"))
      col.addView(ctx.label(team?.str("name") ?: "Club", 16f, -854535, true).apply {
        maxLines = 2; setPadding(0, ctx.dp(8), 0, 0); gravity = if (right) Gravity.END else Gravity.START })
      col.addView(ctx.label(if (right) "Away" else "Home", 12f, -7695187).apply {
        gravity = if (right) Gravity.END else Gravity.START; setPadding(0, ctx.dp(2), 0, 0) })
      col.isClickable = true
      // A tap does nothing without a team, an id or a navigator. The viewer's own club opens
      // ClubScreen; any other club opens ClubShowcaseScreen.
      col.setOnClickListener {
        val t = team ?: return@setOnClickListener
        val cid = t.str("id") ?: return@setOnClickListener
        val navigator = nav ?: return@setOnClickListener
        navigator.push(if (cid == myClub) ClubScreen(ctx, navigator, cid, t.str("name") ?: "Club")
                  else ClubShowcaseScreen(ctx, navigator, cid, t.str("name") ?: "Club"))
      }
      return col
    }

    val top = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(ctx.dp(2), ctx.dp(8), ctx.dp(64), ctx.dp(4))
    }
    /** Round label only for a positive round number. */
    val round = f.takeIf { x -> !x.isNull("roundNumber") && x.optInt("roundNumber") > 0 }
        ?.let { clubFixtureRoundLabel(it.optInt("roundNumber")) }
    // Example: a competition in round 3 shows "club competition · " plus clubFixtureRoundLabel(3).
    // A missing or non-positive round shows only "club competition", and a friendly shows "club
    // fixture".
    top.addView(ctx.caption(if (club != null) listOfNotNull("club competition", round).joinToString(" · ") else "club fixture",
        -14494738, 10.5f).apply { letterSpacing = 0.14f })
    // For a competition the name is followed by " ›" in the accent color; otherwise the title is
    // "Friendly".
    val titleText: CharSequence = if (club != null) SpannableStringBuilder(club.str("name") ?: "Club competition").apply {
      val at = length; append(" ›"); setSpan(ForegroundColorSpan(-14494738), at, length, 33)
    } else "Friendly"
    top.addView(ctx.label("", 28f, -854535, true).apply {
      text = titleText; maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setPadding(0, ctx.dp(6), 0, 0)
      if (club != null) {
        // Only the competition title can be tapped; it opens ClubCupScreen and does nothing
        // without a navigator or an id.
        isClickable = true; background = ctx.rectRipple(ctx.dpf(6), null); contentDescription = "Open ${club.str("name") ?: "the competition"}"
        setOnClickListener {
          val navigator = nav ?: return@setOnClickListener
          val id = club.str("id") ?: return@setOnClickListener
          navigator.push(ClubCupScreen(ctx, navigator, id, club.str("name") ?: "Club competition"))
        }
      }
    })
    val event = f.optJSONObject("event")
    // Date, venue and city joined with " · ". A blank venue or city is left out, and a missing or
    // unreadable start gives "Date to be announced".
    top.addView(ctx.label(listOfNotNull(
      parseIso(event?.str("scheduledStartAt"))?.let { clubDayTime(it) } ?: "Date to be announced",
      event?.str("venueName")?.takeIf { s -> s.isNotBlank() },
      event?.str("city")?.takeIf { s -> s.isNotBlank() },
    ).joinToString(" · "), 15f, -7695187).apply { maxLines = 3; setPadding(0, ctx.dp(6), 0, 0) })
    (if (status == "completed" && outcome == null) "FINAL" to ChipTone.TEXT2 else clubFixtureChip(status, outcome))?.let { (text, tone) ->
      val chips = UiFlowRow(ctx, ctx.dp(8), ctx.dp(8)); chips.addView(ctx.uiStatusChip(text, tone)); top.addView(chips, gap(12))
    }
    // Stacks the backdrop under the text column.
    val hero = FrameLayout(ctx)
    hero.addView(HeroBackdrop(ctx, R.drawable.match_bg_4), FrameLayout.LayoutParams(-1, -1))
    hero.addView(top, FrameLayout.LayoutParams(-1, -2))
    into.addView(hero, LinearLayout.LayoutParams(-1, -2))

    /** Score card: a club column on each side of the games score. */
    val card = ctx.uiToneCard(UiCardTone.PLAIN); card.setPadding(ctx.dp(16), ctx.dp(6), ctx.dp(16), ctx.dp(16))
    // Score card row: the home column, the score in the middle, the away column.
    val scoreRow = ctx.row(0, ctx.dp(8))
    scoreRow.gravity = Gravity.TOP
    scoreRow.setPadding(0, ctx.dp(10), 0, 0)
    scoreRow.addView(sideCol(home, "home"), LinearLayout.LayoutParams(0, -2, 1f))
    // The score number is muted when it reads "vs", colored when the viewer's club won, and plain
    // otherwise.
    val numberColor = if (score == "vs") 1392508927 else if (outcome == "won") -14498466 else -854535
    val middle = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
      setPadding(ctx.dp(4), ctx.dp(10), ctx.dp(4), 0)
    }
    // A live score is prefixed by "● ", and only that first character gets the accent span.
    val scoreText: CharSequence = if (status == "live") SpannableString("● $score").apply {
      setSpan(ForegroundColorSpan(-107427), 0, 1, 33) } else score
    // "vs" is drawn smaller and not bold, and it uses the matching digit typeface.
    middle.addView(ctx.label("", if (score == "vs") 19f else 28f, numberColor, score != "vs").apply {
      text = scoreText; typeface = Fonts.digits(score != "vs"); maxLines = 1; gravity = Gravity.CENTER
    })
    // The legs line appears only when the fixture is live or completed and at least one leg was
    // won. Example: 7 and 5 give "Legs 7 – 5".
    val lw = res?.optInt("homeLegsWon", 0) ?: 0; val la = res?.optInt("awayLegsWon", 0) ?: 0
    if ((status == "live" || status == "completed") && lw + la > 0) middle.addView(ctx.label("Legs $lw – $la", 12f, -7695187).apply {
      gravity = Gravity.CENTER; setPadding(0, ctx.dp(4), 0, 0) })
    scoreRow.addView(middle)
    scoreRow.addView(sideCol(away, "away"), LinearLayout.LayoutParams(0, -2, 1f))
    card.addView(scoreRow)
    into.addView(card, gap(16))

    /** A forfeit names the club that didn't come. */
    if (status == "forfeit") {
      // If forfeitClubId equals the home id, the home club is named; in every other case, a
      // missing id included, the away club is named.
      val byId = res?.str("forfeitClubId")
      val against = if (byId == home?.str("id")) clubName(f, "home") else clubName(f, "away")
      into.addView(ctx.uiSettingCard(listOf(infoRow(R.drawable.ic_info, "$against didn't come — technical result.", -2054144))), gap(10))
    }
  }

  /**
   * A fact row whose colors depend on the color argument.
   */
  private fun infoRow(iconRes: Int, text: String, color: Int): View {
    // A color of -2054144 tints the icon and the text with that same value. Any other color gives
    // a clock icon or another icon its own tint, with default text.
    val tint = if (color == -2054144) -2054144 else if (iconRes == R.drawable.ic_clock) -16534 else -6591489
    return ctx.fxFact(iconRes, text, tint, if (color != -2054144) -854535 else -2054144)
  }

  /** Lineup state of both clubs while the fixture is scheduled. */
  private fun lineupLines(into: LinearLayout, f: JSONObject) {
    // A ready fixture shows one line saying that games can start, then returns; scheduled fixtures
    // go on; every other status shows nothing.
    when (f.str("status")) {
      "ready" -> { into.addView(ctx.uiSettingCard(listOf(infoRow(R.drawable.ic_check, "Both lineups are in — games can start.", -1711276033))), gap(10)); return }
      "scheduled" -> {}
      else -> return
    }
    // One line for each club, both in the same card.
    val lines = ArrayList<View>()
    val host = side()
    // The viewer's own side comes first; without a side, home comes first.
    if (host == "away") { lineupOne(f, host, lines, "away"); lineupOne(f, host, lines, "home") }
    else { lineupOne(f, host, lines, "home"); lineupOne(f, host, lines, "away") }
    into.addView(ctx.uiSettingCard(lines), gap(10))
  }

  private fun lineupOne(f: JSONObject, me: String?, lines: ArrayList<View>, side: String) {
    val name = clubName(f, side)
    // Reads homeLineupLocked or awayLineupLocked; a missing key counts as unlocked.
    val locked = f.optBoolean("${side}LineupLocked", false)
    val title = if (me == side) "Your lineup" else "$name lineup"
    // clubLineupLine gives the text and whether it should be drawn as ready.
    val (line, ready) = clubLineupLine(me == side, name, locked)
    // The other club's lineup, while not locked, shows only "<name> lineup — waiting" instead of
    // the line from clubLineupLine.
    val text = if (!locked && me != side) "$title — waiting" else line
    // A locked lineup gets the check icon and any other the clock icon; the ready flag picks the
    // color passed to infoRow.
    lines.add(infoRow(if (locked) R.drawable.ic_check else R.drawable.ic_clock, text, if (ready) -2054144 else -1711276033))
  }

  /** The event PIN with a copy button, only while ready or live. */
  private fun pinCard(into: LinearLayout, f: JSONObject) {
    val status = f.str("status")
    // Without a PIN in the event, nothing is shown whatever the status.
    val pin = f.optJSONObject("event")?.str("pin") ?: return
    // The PIN is shown only while the fixture is ready or live.
    if (status != "ready" && status != "live") return
    val card = ctx.uiToneCard(UiCardTone.PLAIN); card.setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(4), ctx.dp(14))
    card.addView(ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL }.also { r ->
      r.addView(ctx.dsIconTile(R.drawable.ic_key, -6591489, 40, 20))
      r.addView(ctx.label("Event PIN ", 16f, -854535))
      r.addView(ctx.number(pin, 19f, -854535), LinearLayout.LayoutParams(0, -2, 1f))
      // Copies the PIN as plain text with the label "PIN". The snack appears even when the
      // clipboard service cannot be got.
      r.addView(ctx.uiTertiary("Copy") {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("PIN", pin))
        snack("PIN copied.")
      })
    })
    card.addView(ctx.label("A tablet at the board with this PIN starts and scores the games.", 13.5f, -7695187).apply {
      setPadding(0, ctx.dp(8), ctx.dp(12), 0) })
    into.addView(card, gap(12))
  }

  /** The viewer's own game once the fixture is completed. */
  private fun yourGame(into: LinearLayout, f: JSONObject, g: JSONObject?) {
    // Shown only when the fixture is completed and the answer has a myGame object.
    if (g == null || f.str("status") != "completed") return
    ctx.uiToneCard(UiCardTone.ACCENT).also { card ->
      card.setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(16))
      card.addView(ctx.caption("your game", -14494738, 10.5f))
      // Fallback names are "You" and "opponent"; won defaults to false.
      val me = g.str("me") ?: "You"; val them = g.str("opponent") ?: "opponent"; val won = g.optBoolean("won", false)
      card.addView(ctx.label("", 19f, -854535, true).apply {
        // Example: game 2, 2 legs to 1, gives "Game 2: Ann 2 – 1 Bob", with the legs colored when
        // the viewer won.
        text = SpannableStringBuilder("Game ${g.optInt("gameNumber")}: $me ").apply {
          val at = length; append("${g.optInt("myLegs", 0)} – ${g.optInt("opponentLegs", 0)}")
          if (won) setSpan(ForegroundColorSpan(-14498466), at, length, 33)
          append(" $them")
        }
        setPadding(0, ctx.dp(6), 0, 0)
      })
      /** Without a stats line the stats are still being computed. */
      val stats = g.optJSONObject("stats")
      // Stats that are JSON null are passed as null, not as 0. With no stats object, or when
      // clubGameStatsLine returns null, a spinner row takes the line's place.
      val line = if (stats != null) clubGameStatsLine(
          stats.takeIf { !it.isNull("average") }?.optDouble("average"),
          stats.takeIf { !it.isNull("highestCheckout") }?.optInt("highestCheckout"),
          stats.takeIf { !it.isNull("bestLegDarts") }?.optInt("bestLegDarts")) else null
      if (line != null) card.addView(ctx.label(line, 13.5f, -1711276033).apply { setPadding(0, ctx.dp(4), 0, 0) })
      else card.addView(ctx.row(0, ctx.dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(6), 0, 0)
        addView(ProgressBar(ctx).apply { isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(1392508927) }, LinearLayout.LayoutParams(ctx.dp(14), ctx.dp(14)))
        addView(ctx.label("Your stats are being updated…", 13.5f, 1392508927))
      })
      // Without a matchId the card has no button and cannot be tapped.
      g.str("matchId")?.let { id ->
        val (home, away) = if (g.str("side") == "home") me to them else them to me
        card.addView(ctx.dsOutlinePill("View match", -14494738) { openMatch(f, id, g.optInt("gameNumber"), home, away) },
          LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(12); gravity = Gravity.START })
        // The pill and the whole card open the same match.
        card.foreground = ctx.rectRipple(ctx.dpf(16), null); card.isClickable = true
        card.setOnClickListener { openMatch(f, id, g.optInt("gameNumber"), home, away) }
      }
    }.let { into.addView(it, gap(12)) }
  }

  /** A proposed Friendly: the offer's terms and, for a decider, a way to talk it over. */
  private fun challengeBlock(into: LinearLayout, f: JSONObject) {
    // Shown only for a proposed fixture.
    if (f.str("status") != "proposed") return
    val ev = f.optJSONObject("event")
    // The number of games defaults to 6 when the format or its field is missing.
    val games = f.optJSONObject("format")?.optInt("games", 6) ?: 6
    into.addView(ctx.uiToneCard(UiCardTone.WAITING).also { card ->
      card.setPadding(0, ctx.dp(16), 0, ctx.dp(6))
      // The title depends on the viewer's side and both club names.
      card.addView(ctx.label(clubFriendlyOfferTitle(side(), clubName(f, "home"), clubName(f, "away")), 16f, -854535, true).apply {
        setPadding(ctx.dp(16), 0, ctx.dp(16), ctx.dp(4)) })
      // Three facts: format, date and place. An open item (no date, or a blank venue name) is
      // drawn muted.
      listOf(
        Triple(R.drawable.ic_dart, "$games singles · 501 · first to 2 legs", false),
        Triple(R.drawable.ic_calendar, parseIso(ev?.str("scheduledStartAt"))?.let { clubDayTime(it) } ?: "Date to agree", ev?.str("scheduledStartAt") == null),
        Triple(R.drawable.ic_pin, listOfNotNull(ev?.str("venueName")?.takeIf { s -> s.isNotBlank() }, ev?.str("city")?.takeIf { s -> s.isNotBlank() }).joinToString(" · ").ifEmpty { "Place to agree" },
          ev?.str("venueName").isNullOrBlank()),
      ).forEach { (iconRes, text, open) -> card.addView(ctx.fxFact(iconRes, text, if (open) -7695187 else if (iconRes == R.drawable.ic_pin) -16534 else -14494738, if (open) 1392508927 else null)) }
      /** A decider can open the talk thread with the other club. */
      val me = side()
      // Only a viewer who decides for a side gets the talk button; the other club is the side
      // opposite the viewer's.
      if (me != null && data?.optJSONObject("viewer")?.optBoolean("decides", false) == true) {
        val other = f.optJSONObject(if (me == "home") "away" else "home")
        card.addView(ctx.uiTertiary("Talk it over") {
          val o = other ?: return@uiTertiary
          val id = o.str("id") ?: return@uiTertiary
          val navigator = nav ?: return@uiTertiary
          // Opens the talk thread for the other club's id; it does nothing without a club object,
          // an id or a navigator.
          navigator.push(ClubTalksThreadScreen(ctx, navigator, id, null, o.str("name")))
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(ctx.dp(16), ctx.dp(8), ctx.dp(12), ctx.dp(8)) })
      }
    }, gap(12))
  }

  private fun calledOffLine(into: LinearLayout, f: JSONObject) {
    // clubFriendlyCalledOff returns null for statuses that need no such line, and then nothing is
    // added.
    val text = clubFriendlyCalledOff(f.str("status"), clubName(f, "home"), clubName(f, "away")) ?: return
    into.addView(ctx.uiToneCard(UiCardTone.PLAIN).apply { setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14)) }.also { card ->
      card.addView(ctx.row(0, ctx.dp(12)).apply { gravity = Gravity.CENTER_VERTICAL }.also { r ->
        r.addView(ctx.dsIconTile(R.drawable.ic_info, -7695187, 40, 20))
        r.addView(ctx.label(text, 14f, -1711276033), LinearLayout.LayoutParams(0, -2, 1f))
      })
    }, gap(12))
  }

  /** Date and place of the fixture, with a button to change them. */
  private fun announceBlock(into: LinearLayout, f: JSONObject) {
    // Shown only when the viewer flag canAnnounce is true.
    if (v("canAnnounce").not()) return
    val ev = f.optJSONObject("event")
    val startMs = parseIso(ev?.str("scheduledStartAt"))
    // Example: venue "Bar", address "Main 1" and city "Town" give "Bar · Main 1, Town". When both
    // address and city are blank, that part becomes null and is left out.
    val where = listOfNotNull(
      ev?.str("venueName")?.takeIf { it.isNotBlank() },
      listOfNotNull(ev?.str("venueAddress")?.takeIf { it.isNotBlank() },
        ev?.str("city")?.takeIf { it.isNotBlank() }).joinToString(", ").ifEmpty { null },
    ).joinToString(" · ")
    into.addView(ctx.uiSectionHead("Date and place"))
    val lines = ArrayList<View>()
    // An unset date or place shows "No date yet" or "No place yet", drawn muted.
    listOf(
      Triple(R.drawable.ic_calendar, startMs?.let { clubDayTime(it) } ?: "No date yet", startMs == null),
      Triple(R.drawable.ic_pin, where.ifEmpty { "No place yet" }, where.isEmpty()),
    ).forEach { (iconRes, text, open) -> lines.add(ctx.fxFact(iconRes, text, if (open) -7695187 else if (iconRes == R.drawable.ic_pin) -16534 else -14494738, if (open) 1392508927 else null)) }
    // The sheet opens with the fixture object of this fill.
    val edit = ctx.uiTertiary("Change date or place") { announceSheet(f) }
        .apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(12), ctx.dp(8)) }
    lines.add(edit)
    into.addView(ctx.uiSettingCard(lines), LinearLayout.LayoutParams(-1, -2))
  }

  private fun announceSheet(f: JSONObject) {
    val ev = f.optJSONObject("event")
    // Parsed into the device time zone. It can change while the sheet is open: each picker writes
    // it, and Save reads it.
    var start: ZonedDateTime? = parseIso(ev?.str("scheduledStartAt"))
        ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()) }
    // The three text fields start with the current event values, or empty text when a value is
    // missing.
    val venue = UiField(ctx, "e.g. The Oche Bar", 8193, 255).apply {
      input.setText(ev?.str("venueName") ?: "")
    }
    val address = UiField(ctx, "Street and number", 8193, 500).apply {
      input.setText(ev?.str("venueAddress") ?: "")
    }
    val city = UiField(ctx, "City", 8193, 100).apply {
      input.setText(ev?.str("city") ?: "")
    }

    // The sheet passes a column to fill and a dismiss function.
    ctx.uiFormSheet("Date and place") { column, dismiss ->
      val dateSlot = FrameLayout(ctx)
      // The date and time rows sit in fixed slots, so fields can replace them in place after each
      // pick.
      val timeSlot = FrameLayout(ctx)
      /** A tappable row showing the picked value or a hint. */
      fun row(icon: Int, value: String?, hint: String, action: () -> Unit): View {
        // A tappable row showing the value, or the hint drawn muted when the value is null.
        val r = ctx.row(0, ctx.dp(12))
        r.gravity = Gravity.CENTER_VERTICAL
        r.minimumHeight = ctx.dp(52)
        r.setPadding(ctx.dp(14), ctx.dp(4), ctx.dp(14), ctx.dp(4))
        r.background = ctx.rectRipple(ctx.dpf(14), ctx.fieldGlass(T.alpha(-1, 0.08)))
        r.isClickable = true
        r.setOnClickListener { action() }
        r.addView(ctx.icon(icon, -7695187, 20))
        r.addView(oneLine(ctx.label(value ?: hint, 16f, if (value == null) 1392508927 else -854535)), LinearLayout.LayoutParams(0, -2, 1f))
        return r
      }
      // Rebuilds both rows from the current start. Each picker callback calls it again after
      // changing start.
      fun fields() {
        dateSlot.removeAllViews()
        timeSlot.removeAllViews()
        val at = start
        // The date label comes from clubCupDateLabel applied to the ISO local date.
        dateSlot.addView(row(R.drawable.ic_calendar,
            at?.let { clubCupDateLabel(it.toLocalDate().toString()) }, "Pick a date") {
          // With no start yet, the date picker opens on today at 19:00.
          val base = start ?: ZonedDateTime.now().withHour(19).withMinute(0).withSecond(0).withNano(0)
          // DatePickerDialog counts months from 0 while ZonedDateTime counts from 1, hence the −1
          // and +1. Example: picking March gives month 2, stored as withMonth(3).
          DatePickerDialog(ctx, { _, year, month, day ->
            start = base.withYear(year).withMonth(month + 1).withDayOfMonth(day); fields()
          }, base.year, base.monthValue - 1, base.dayOfMonth).show()
        }, FrameLayout.LayoutParams(-1, -2))
        timeSlot.addView(row(R.drawable.ic_clock,
            at?.let { String.format(Locale.ROOT, "%02d:%02d", it.hour, it.minute) }, "Pick a time") {
          // With no start yet, the time picker opens at 19:00 today, and the date stays today
          // unless a date is picked.
          val base = start ?: ZonedDateTime.now().withHour(19).withMinute(0)
          // The picked time also zeroes seconds and nanoseconds.
          TimePickerDialog(ctx, { _, hour, minute ->
            start = base.withHour(hour).withMinute(minute).withSecond(0).withNano(0); fields()
          }, base.hour, base.minute, true).show()
        }, FrameLayout.LayoutParams(-1, -2))
      }
      fields()
      column.addView(ctx.uiCaption("Date", top = 12))
      column.addView(dateSlot, LinearLayout.LayoutParams(-1, -2))
      column.addView(ctx.uiCaption("Time", top = 12))
      column.addView(timeSlot, LinearLayout.LayoutParams(-1, -2))
      column.addView(ctx.uiCaption("Venue", top = 12))
      column.addView(venue, LinearLayout.LayoutParams(-1, -2))
      column.addView(ctx.uiCaption("Address", top = 12))
      column.addView(address, LinearLayout.LayoutParams(-1, -2))
      column.addView(ctx.uiCaption("City", top = 12))
      column.addView(city, LinearLayout.LayoutParams(-1, -2))
      // The empty handler is replaced by setOnClickListener below.
      val primary = UiPrimaryButton(ctx, "Save") {}
      column.addView(primary.also { b ->
        b.setOnClickListener {
          // Shares busy with the screen's other actions, so a tap during any running call is
          // ignored.
          if (busy) return@setOnClickListener
          // An unset start is sent as JSON null, otherwise as an ISO UTC instant. The text fields
          // are trimmed, so blank fields are sent as empty strings.
          val body = JSONObject()
              .put("scheduledStartAt", start?.toInstant()?.toString() ?: JSONObject.NULL)
              .put("venueName", venue.text.trim().toString())
              .put("venueAddress", address.text.trim().toString())
              .put("city", city.text.trim().toString())
          // Blocks repeat taps and shows the button as busy until the answer comes.
          busy = true; b.setBusy(true)
          Api.clubFixtureAnnounce(ctx, fixtureId, body) { r ->
            busy = false; b.setBusy(false)
            when (r) {
              is Api.Res.Ok -> {
                // The sheet closes only on success; on error the message shows on the button's
                // snackbar and the sheet stays open with its input.
                dismiss()
                // The message depends on the status the fixture had when the sheet was opened.
                snack(if (f.str("status") == "proposed") "Date and place updated."
                      else "Date and place updated. Both clubs are told.")
                // Marks the data stale and refetches quietly.
                markStale(); refresh()
              }
              is Api.Res.Err -> b.uiSnackbar(r.message, -495247)
            }
          }
        }
      }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) })
    }
  }

  /**
   * Candidate players from data, skipping entries that are not objects; an empty list when the
   * array is missing.
   */
  private fun candidates(): List<JSONObject> =
      data?.optJSONArray("candidates")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }.orEmpty()

  /** The candidate with this userId, if any. */
  private fun person(id: String?): JSONObject? = id?.let { wanted ->
    candidates().firstOrNull { it.str("userId") == wanted }
  }

  /** Lineup editor for a deciding viewer while the fixture is scheduled. */
  private fun lineupBlock(into: LinearLayout, f: JSONObject, games: JSONArray) {
    // Needs all three: a viewer side, the decides flag and a scheduled fixture.
    val me = side() ?: return
    if (data?.optJSONObject("viewer")?.optBoolean("decides", false) != true) return
    if (f.str("status") != "scheduled") return
    into.addView(ctx.uiSectionHead("Your lineup"))
    val card = ctx.uiToneCard(UiCardTone.PLAIN); card.setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(16))
    // With canLineup the viewer edits the draft; without it, the side's current players are shown
    // read-only.
    if (v("canLineup")) {
      card.addView(ctx.label("Put one player in every game, then lock. After locking only a substitute from the roster can come in, before their game.",
          13.5f, -1711276033))
      // Only active candidates can be picked.
      val pool = candidates().filter { x -> x.str("status") == "active" }
      val cupGated = f.optJSONObject("clubTournament") != null
      // The roster hint appears only in a competition with no active candidate; a friendly shows
      // no hint.
      if (pool.isEmpty() && cupGated) {
        card.addView(ctx.label("Nobody can play yet: add players to your club's roster for this competition.", 13.5f, -2054144).apply {
          setPadding(0, ctx.dp(10), 0, 0) })
        val comp = f.optJSONObject("clubTournament")
        val myClub = f.optJSONObject(me)
        card.addView(ctx.uiTertiary("Open roster") {
          // Opens the roster screen for this competition and the viewer's club, and does nothing
          // if an id or the navigator is missing.
          val cid = comp?.str("id") ?: return@uiTertiary
          val own = myClub ?: return@uiTertiary
          val clubId = own.str("id") ?: return@uiTertiary
          val navigator = nav ?: return@uiTertiary
          navigator.push(ClubCupRosterScreen(ctx, navigator, cid, clubId, own.str("name") ?: "Club"))
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(8), ctx.dp(12), ctx.dp(8)) })
      }
      // One picker row for each game, and a second row for the second player of a doubles game.
      for (i in 0 until games.length()) {
        val g = games.optJSONObject(i) ?: continue
        val n = g.optInt("gameNumber")
        val kind = g.str("kind") == "doubles"
        card.addView(pickerRow(n, kind, pool, slot = 1), LinearLayout.LayoutParams(-1, -2))
        if (kind) card.addView(pickerRow(n, kind, pool, slot = 2), LinearLayout.LayoutParams(-1, -2))
      }
      // Saves without locking; the next argument is null, so a snack and a refresh follow.
      card.addView(ctx.uiSecondary("Save draft") { saveLineup(me, null) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
    } else {
      // The read-only list shows the players the server has, not the draft.
      for (i in 0 until games.length()) {
        val g = games.optJSONObject(i) ?: continue
        val mine = g.optJSONObject(me)
        card.addView(ctx.row(0, ctx.dp(10)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = ctx.dp(44)
          addView(ctx.label("Game ${g.optInt("gameNumber")}" +
              (if (g.str("kind") == "doubles") "\nDoubles" else ""), 14f, -1711276033).apply { maxLines = 2 }, LinearLayout.LayoutParams(ctx.dp(68), -2))
          if (mine != null) addView(ctx.clubFace(mine.str("displayName") ?: "player", mine.str("avatarUrl"), 24))
          // A doubles game shows both names as "A / B".
          addView(oneLine(ctx.label(
            if (mine == null) "Nobody yet" else sideNames(g, me), 15f, if (mine == null) 1392508927 else -854535)),
              LinearLayout.LayoutParams(0, -2, 1f)) })
      }
    }
    into.addView(card)
  }

  private fun pickerRow(n: Int, doubles: Boolean, pool: List<JSONObject>, slot: Int): View {
    // The current pick is looked up among the candidates; a userId that is not among them shows as
    // nobody.
    val picked = person((if (slot == 2) draft2 else draft)[n])
    return ctx.row(0, ctx.dp(10)).apply {
      gravity = Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(if (slot == 2) 6 else 10), 0, 0)
      // The second-player row has an empty label, so it lines up under the first row.
      addView(ctx.label(if (slot == 2) "" else if (doubles) "Game $n\nDoubles" else "Game $n", 14f, -1711276033).apply { maxLines = 2 },
        LinearLayout.LayoutParams(ctx.dp(68), -2))
      addView(ctx.row(0, ctx.dp(10)).apply {
          gravity = Gravity.CENTER_VERTICAL; minimumHeight = ctx.dp(48)
          setPadding(ctx.dp(12), ctx.dp(4), ctx.dp(12), ctx.dp(4))
          background = ctx.rectRipple(ctx.dpf(14), ctx.fieldGlass(T.alpha(-1, 0.08)))
          isClickable = true
          // Example: game 3, second slot, no pick gives the spoken text "Game 3 second player:
          // nobody".
          val label = (if (slot == 2) " second player: " else ": ") + (picked?.str("displayName") ?: "nobody")
          // A tap anywhere on the row opens the picker for this slot.
          contentDescription = "Game $n$label"; setOnClickListener { pick(n, pool, slot) }
        if (picked != null) addView(ctx.clubFace(picked.str("displayName") ?: "player", picked.str("avatarUrl"), 24))
        addView(oneLine(ctx.label(picked?.str("displayName") ?: (if (slot == 2) "Pick the second player" else "Pick a player"), 15f,
          if (picked == null) -2054144 else -854535)), LinearLayout.LayoutParams(0, -2, 1f))
        /** The whole row opens the picker sheet. */
        addView(ctx.icon(R.drawable.ic_chevron_down, -1711276033, 16), LinearLayout.LayoutParams(ctx.dp(16), ctx.dp(16)))
      }, LinearLayout.LayoutParams(0, -2, 1f))
    }
  }

  /**
   * Opens a people sheet for one slot, then writes the choice into the draft and redraws.
   */
  private fun pick(n: Int, pool: List<JSONObject>, slot: Int = 1) {
    // mine is the userId now in this slot, used to mark the selected option.
    val kind = isDoubles(n); val mine = (if (slot == 2) draft2 else draft)[n]
    /** One sheet of candidates plus "Nobody" to clear the slot. */
    val options = ArrayList<UiPersonOption>()
    for (p in pool) { val pid = p.str("userId") ?: continue
      // The game of the same kind where this player already sits, from whereSameKind.
      val elsewhere = whereSameKind(kind, n, slot, pid)
      val eligible = p.optBoolean("eligibleNow", false)
      // The first match wins: a player who is not eligible shows the eligibleFrom date (or no
      // mark), then where they already play, then SUB for substitutes.
      val mark = when {
        !eligible -> parseIso(p.str("eligibleFrom"))?.let { "Plays from ${clubDayTime(it)}" }
        // Returns n only for the other slot of this same double, so the mark reads "IN THIS PAIR".
        elsewhere != null -> if (elsewhere == n) "IN THIS PAIR" else "IN GAME $elsewhere"
        p.str("kind") == "substitute" -> "SUB"
        else -> null
      }
      // A player who is not eligible now is shown disabled; the one already in the slot is shown
      // as selected.
      options.add(UiPersonOption(pid, p.str("displayName") ?: "player", p.str("avatarUrl"), mark, !eligible, eligible, mine == pid))
    }
    // "Nobody" clears the slot and is the selected option when the slot is empty.
    options.add(UiPersonOption(null, "Nobody", null, null, false, true, mine == null))
    // Example: the second slot of doubles game 4 gives "Game 4 · second player".
    val gameName = if (kind) "Game $n · ${if (slot == 2) "second player" else "doubles"}" else "Game $n"
    // Choosing "Nobody" has a null key, so the clearing step is skipped and the slot is simply set
    // to null.
    ctx.uiPeopleSheet(gameName, options, null) { o ->
      o.key?.let { id ->
        /** A player leaves any other slot of the same kind they held. */
        for (k in draft.keys.toList()) if (draft[k] == id && isDoubles(k) == kind) draft[k] = null
        // draft2 holds only doubles second players, so its slots with this player are cleared
        // only for a doubles pick. In draft only slots of the same kind are cleared, so one player may hold a
        // singles game and a doubles game. The new pick is written after clearing, so the chosen
        // slot keeps the player even if it was one of those cleared.
        if (kind) for (k in draft2.keys.toList()) if (draft2[k] == id) draft2[k] = null
      }
      (if (slot == 2) draft2 else draft)[n] = o.key; draftDirty = true
      // Rebuilds the page from the current data with a result built here; lastRaw is not touched,
      // so the next real answer is still compared against it.
      content.removeAllViews()
      fill(content, Api.Res.Ok(data, null, ""))
    }
  }

  /** The game of the same kind where this player already sits, other than this slot. */
  private fun whereSameKind(kind: Boolean, n: Int, slot: Int, id: String): Int? =
      draft.entries.firstOrNull { it.value == id && isDoubles(it.key) == kind && (it.key != n || slot != 1) }?.key
          ?: draft2.entries.firstOrNull { kind && it.value == id && (it.key != n || slot != 2) }?.key

  /**
   * Example: draft {1:"a", 2:null}, with game 2 doubles and draft2[2]="b", gives
   * [{gameNumber:1,userId:"a"},{gameNumber:2,userId:null,userId2:"b"}].
   */
  private fun draftJson(): JSONArray = JSONArray().apply {
    // Entries are sorted by game number; only games that have a key in draft are sent.
    draft.entries.sortedBy { it.key }.forEach { (n, userId) ->
      put(JSONObject().put("gameNumber", n)
        .put("userId", userId ?: JSONObject.NULL)
        .apply { if (isDoubles(n)) put("userId2", draft2[n] ?: JSONObject.NULL) }) }
  }

  /**
   * Sends the draft for this side. With next, the success path runs next instead of the snack and
   * the refresh.
   */
  private fun saveLineup(side: String, next: (() -> Unit)?) {
    if (busy) return
    busy = true
    // On success draftDirty is cleared, so the next answer reseeds the draft from the server.
    Api.clubFixtureLineup(ctx, fixtureId, side, draftJson()) { r ->
      busy = false
      when (r) {
        is Api.Res.Ok -> { draftDirty = false
          // busy is already false here, so next can start an act call.
          if (next != null) next() else { snack("Draft saved."); markStale(); refresh() } }
        is Api.Res.Err -> snack(r.message, -495247)
      }
    }
  }

  /** Saves the draft, then locks the lineup after confirmation. */
  private fun confirmLock(side: String) {
    // The confirm sheet opens first; nothing is sent if the viewer keeps the lineup open.
    ctx.uiConfirmSheet("Lock the lineup?",
        "It's final. After this only a substitute from the roster can come in, before their game.",
        "Lock", "Not now", false) {
      // The draft is saved first, so the server locks the lineup as drafted; lock runs only when
      // the save succeeds.
      saveLineup(side) { lock(side) }
    }
  }

  /**
   * Locks through act, so success clears draftDirty and refetches.
   */
  private fun lock(side: String) = act("Lineup locked.") { cb -> Api.clubFixtureLock(ctx, fixtureId, side, cb) }

  private fun gamesBlock(into: LinearLayout, f: JSONObject, games: JSONArray) {
    val status = f.str("status")
    // Games are listed only when the fixture is ready, live or completed.
    if (status != "ready" && status != "live" && status != "completed") return
    into.addView(ctx.dsCountHead("Games", games.length()))
    val me = side()
    for (i in 0 until games.length()) {
      val g = games.optJSONObject(i) ?: continue
      // The first card has no top gap and the others a 10 dp gap.
      into.addView(gameRow(f, g, me), gap(if (i == 0) 0 else 10))
    }
    // Completed fixtures end with a final note; in a competition the note also says the result is
    // in the table.
    if (status == "completed") into.addView(ctx.label(
        if (f.optJSONObject("clubTournament") != null) "Final. The result is in the table and nobody edits it." else "Final.",
        13.5f, -7695187).apply { setPadding(ctx.dp(4), ctx.dp(12), 0, 0) })
  }

  /**
   * One game card: number, both sides, score or "vs", status chip, and any actions allowed.
   */
  private fun gameRow(f: JSONObject, g: JSONObject, me: String?): View {
    val n = g.optInt("gameNumber")
    val status = g.str("status")
    val card = ctx.uiToneCard(UiCardTone.PLAIN)
    card.setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
    val top = ctx.row(0, ctx.dp(8))
    top.gravity = Gravity.CENTER_VERTICAL
    top.minimumHeight = ctx.dp(44)
    // The game number is colored while the game is live.
    top.addView(ctx.label("$n", 19f, if (status == "live") -14494738 else 1392508927, true), LinearLayout.LayoutParams(ctx.dp(22), -2))
    val winner = g.str("winnerSide")
    val h = g.optJSONObject("home"); val a = g.optJSONObject("away")
    // A missing side shows "—" and no face.
    val homeName = if (h == null) "—" else sideNames(g, "home")
    val awayName = if (a == null) "—" else sideNames(g, "away")
    if (h != null) top.addView(ctx.clubFace(homeName, h.str("avatarUrl"), 24))
    top.addView(oneLine(ctx.label(homeName, 14f, -854535, winner == "home")), LinearLayout.LayoutParams(0, -2, 1f))
    // Legs are shown only for live or completed games; others read "vs".
    val scored = status == "completed" || status == "live"
    top.addView(ctx.number(if (scored) "${g.optInt("homeLegs", 0)} – ${g.optInt("awayLegs", 0)}" else "vs", 15f,
      if (scored) -854535 else 1392508927).apply { gravity = Gravity.CENTER; minWidth = ctx.dp(44) })
    top.addView(oneLine(ctx.label(awayName, 14f, -854535, winner == "away")).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, -2, 1f))
    if (a != null) top.addView(ctx.clubFace(awayName, a.str("avatarUrl"), 24))
    val (chip, chipTone) = clubGameChip(status)
    top.addView(ctx.uiStatusChip(chip, chipTone), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(4) })
    card.addView(top)
    val actions = ctx.row(0, ctx.dp(8))
    actions.gravity = Gravity.END or Gravity.CENTER_VERTICAL
    actions.setPadding(0, ctx.dp(8), 0, 0)
    val matchId = g.str("matchId")
    // Substitution is offered only for a pending game, with canSubstitute and a viewer side.
    if (status == "pending" && v("canSubstitute") && me != null)
      actions.addView(ctx.dsOutlinePill("Substitute", -7695187) { substituteAsk(g, n, me) })
    /** A double starts once both pairs stand. */
    val pairsReady = g.str("kind") != "doubles" || (g.optJSONObject("home2") != null && g.optJSONObject("away2") != null)
    // Start needs a pending game, canStart, both sides and, for doubles, both pairs.
    if (status == "pending" && v("canStart") && h != null && a != null && pairsReady)
      actions.addView(ctx.dsOutlinePill("Start game", -7695187) { start(f, n, homeName, awayName) },
        LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(8) })
    if (matchId != null && (status == "live" || status == "completed")) {
      // Example: a live game with canStart reads "Open match"; without canStart it reads "Watch
      // live"; a completed game reads "View match".
      val text = if (status == "live") (if (v("canStart")) "Open match" else "Watch live") else "View match"
      val tint = if (text == "Open match") -14494738 else -7695187
      actions.addView(ctx.dsOutlinePill(text, tint) { openMatch(f, matchId, n, homeName, awayName) },
        LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(8) })
      // With a matchId, the whole card opens the match as well.
      card.foreground = ctx.rectRipple(ctx.dpf(16), null); card.isClickable = true
      card.setOnClickListener { openMatch(f, matchId, n, homeName, awayName) }
    }
    // The action row is added only when it holds at least one button.
    if (actions.childCount > 0) card.addView(actions, LinearLayout.LayoutParams(-1, -2))
    return card
  }

  /**
   * Example: "Game 3 · Club A vs Club B · Ann – Bob".
   */
  private fun gameContext(f: JSONObject, n: Int, home: String, away: String): String {
    val homeName = f.optJSONObject("home")?.str("name") ?: "Home"
    val awayName = f.optJSONObject("away")?.str("name") ?: "Away"
    return "Game $n · $homeName vs $awayName · $home – $away"
  }

  /**
   * Event title "Home club vs Away club", with "Home" and "Away" when a name is missing.
   */
  private fun eventName(f: JSONObject): String =
      "${f.optJSONObject("home")?.str("name") ?: "Home"} vs ${f.optJSONObject("away")?.str("name") ?: "Away"}"

  /** Starts the game on the server, starts its match, then opens it
      if this screen is still on top. */
  private fun start(f: JSONObject, n: Int, home: String, away: String) {
    // Shares busy with the other actions; a second tap while any call runs is ignored.
    if (busy) return
    busy = true
    // First asks the server to start game n, which may return a matchId.
    Api.clubFixtureStartGame(ctx, fixtureId, n) { r ->
      when (r) {
        is Api.Res.Err -> { busy = false; snack(r.message, -495247) }
        is Api.Res.Ok -> {
          // Without a matchId it only refetches quietly.
          val m = r.json?.str("matchId")
          if (m == null) {
            busy = false; refresh()
          } else {
            // The result of matchStart is not checked. Once it answers, the match opens only if
            // this screen is still on top of the navigator.
            Api.matchStart(ctx, m) { _ ->
              busy = false; markStale()
              if (nav?.isTop(this) == true) openMatch(f, m, n, home, away)
            }
          }
        }
      }
    }
  }

  private fun openMatch(f: JSONObject, matchId: String, n: Int, home: String, away: String) {
    // Nothing opens without an event id or a navigator.
    val eventId = f.optJSONObject("event")?.str("id") ?: return
    val navigator = nav ?: return
    // canStart is passed on to the watch screen.
    navigator.push(WatchScreen(ctx, navigator, eventId, matchId, gameContext(f, n, home, away), eventName(f), v("canStart")))
  }

  /**
   * A missing viewer object or flag reads as false.
   */
  private fun v(k: String): Boolean = data?.optJSONObject("viewer")?.optBoolean(k, false) == true

  /** Whether the candidate already plays a game of the same kind. */
  private fun busySameKind(kind: Boolean, c: JSONObject): Boolean {
    // With an assignedGames array, true when any listed game has the same kind. Example: [2] with
    // game 2 doubles and kind true gives true. Without the array, true when assignedGame is not
    // null, whatever its kind.
    val games = c.optJSONArray("assignedGames") ?: return c.isNull("assignedGame").not()
    return (0 until games.length()).any { isDoubles(games.optInt(it)) == kind }
  }

  private fun substituteAsk(g: JSONObject, n: Int, side: String) {
    /** Singles go straight to the pick; in doubles choose who leaves. */
    if (g.str("kind") != "doubles") return substitute(n, side, 1)
    // Fallback labels are used when a name is missing.
    val a = g.optJSONObject(side)?.str("displayName") ?: "Player A"
    val b = g.optJSONObject("$side${2}")?.str("displayName") ?: "Player B"
    // The chosen key picks the slot; any key other than "2" counts as slot 1.
    ctx.uiChoiceSheet("Who leaves game $n?", "", listOf(
      UiSheetOption("1", "Substitute: $a", null, null, false), UiSheetOption("2", "Substitute: $b", null, null, false),
    ), null) { pick -> substitute(n, side, if (pick.key == "2") 2 else 1) }
  }

  private fun substitute(n: Int, side: String, slot: Int) {
    // In a competition the pool is narrowed to roster substitutes.
    val club = data?.optJSONObject("fixture")?.optJSONObject("clubTournament") != null
    // Candidates already playing a game of the same kind are left out of the pool.
    val doubles = isDoubles(n)
    /** In a competition only roster substitutes may come in. */
    val pool = candidates()
        .filter { x -> x.str("status") == "active" && !busySameKind(doubles, x) &&
            (!club || x.str("kind") == "substitute") }
        .mapNotNull { p -> p.str("userId")?.let { userId ->
          val eligible = p.optBoolean("eligibleNow", false)
          // A player who is not eligible shows the date from which they may play; an eligible
          // substitute shows SUB.
          val mark = if (!eligible) parseIso(p.str("eligibleFrom"))?.let { "Plays from ${clubDayTime(it)}" }
              else if (p.str("kind") == "substitute") "SUB" else null
          // Players who are not eligible now are disabled, and none is preselected.
          UiPersonOption(userId, p.str("displayName") ?: "player", p.str("avatarUrl"), mark, !eligible, eligible, false)
        } }
    // The empty-pool message differs for a competition and a friendly.
    ctx.uiPeopleSheet("Substitute in game $n", pool,
        if (club) "No free substitute in your roster." else "No free club member to bring in.") { o ->
      val userId = o.key ?: return@uiPeopleSheet
      // The success message uses the chosen person's name, for example "Ann comes in for game 2.".
      act("${o.name} comes in for game $n.") { cb -> Api.clubFixtureSubstitute(ctx, fixtureId, n, side, userId, slot, cb) }
    }
  }

  private fun cancelBlock(into: LinearLayout) {
    // Shown only when canCancel is true.
    if (!v("canCancel")) return
    into.addView(ctx.uiTertiaryDanger("Cancel this Friendly") {
      ctx.uiConfirmSheet("Cancel the Friendly?",
        "Both clubs are told. It can't be brought back — offer a new one in Talks.",
        "Cancel Friendly", "Keep") {
        // Cancels through the shared friendly-move call with "cancel".
        act("Friendly cancelled.") { cb -> Api.clubFriendlyMove(ctx, fixtureId, "cancel", cb) }
      }
    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(20); gravity = Gravity.START })
  }

  /** Technical result when a club didn't come. */
  private fun forfeitBlock(into: LinearLayout, f: JSONObject) {
    // Shown only when canForfeit is true.
    if (!v("canForfeit")) return
    // The number of games defaults to 6; it goes into the confirm text.
    val games = f.optJSONObject("format")?.optInt("games", 6) ?: 6
    LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      background = ctx.dsGlass(18, T.alpha(-107427, 0.55), T.alpha(-107427, 0.18))
      setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(16))
    }.also { card ->
      card.addView(ctx.label("No-show", 19f, -854535, true))
      card.addView(ctx.label("If a club didn't come, set a technical result before the first game. Every game counts for the club that came.",
          13.5f, -1711276033).apply { setPadding(0, ctx.dp(6), 0, 0) })
      // One button for each club that has an object and an id; a missing name falls back to the
      // side word.
      listOf("home", "away").forEach { side ->
        val club = f.optJSONObject(side) ?: return@forEach
        val id = club.str("id") ?: return@forEach
        val name = club.str("name") ?: side
        card.addView(ctx.uiDestructive("$name didn't come") {
          ctx.uiConfirmSheet("Set a technical result?",
              clubForfeitBody(name, games),
              "Set result", "Keep") {
            // Sends the id of the club that did not come.
            act("Technical result set.") { cb -> Api.clubFixtureForfeit(ctx, fixtureId, id, cb) }
          }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
      }
    }.let { into.addView(it, gap(24)) }
  }

  /** Puts one view into the pinned bottom bar, or hides the bar. */
  private fun pin(v: View?) {
    // The bar is always emptied first, so at most one view is pinned at a time.
    bar.removeAllViews()
    if (v == null) { bar.visibility = View.GONE; return }
    bar.visibility = View.VISIBLE
    bar.addView(v, LinearLayout.LayoutParams(-1, -2))
  }

  /**
   * Chooses the single bottom action from the status and the viewer flags, checked in order; when
   * none fits, the bar is hidden.
   */
  private fun pinned(f: JSONObject, games: JSONArray) {
    val status = f.str("status"); val me = side()
    // Games as objects, skipping entries that are not objects.
    val gs = (0 until games.length()).mapNotNull { games.optJSONObject(it) }
    // A proposed fixture with accept or decline rights puts both buttons in one row, each with
    // half the width when both are shown.
    if (status == "proposed" && (v("canAccept") || v("canDecline"))) {
      val row = ctx.row(0, ctx.dp(8))
      if (v("canDecline")) row.addView(ctx.uiSecondary("Decline") {
        act("Friendly declined.") { cb -> Api.clubFriendlyMove(ctx, fixtureId, "decline", cb) }
      }, LinearLayout.LayoutParams(0, -2, 1f))
      if (v("canAccept")) row.addView(ctx.uiAccentSecondary("Accept") {
        act("Friendly accepted.") { cb -> Api.clubChallengeAnswer(ctx, fixtureId, true, cb) }
      }, LinearLayout.LayoutParams(0, -2, 1f))
      pin(row)
    } else if (status == "proposed" && v("canWithdraw")) {
      // Shown only when the viewer can withdraw and has no accept or decline right.
      pin(ctx.uiSecondary("Withdraw offer") {
        act("Offer withdrawn.") { cb -> Api.clubFriendlyMove(ctx, fixtureId, "withdraw", cb) }
      })
    } else if (status == "scheduled" && v("canLock") && me != null) {
      // a half-built double must not lock
      pin(UiPrimaryButton(ctx, "Lock lineup") { confirmLock(me) }.apply { setReady(gs.isNotEmpty() && gs.all { g -> draft[g.optInt("gameNumber")] != null && (g.str("kind") != "doubles" || draft2[g.optInt("gameNumber")] != null) }) })
    } else if ((status == "ready" || status == "live") && v("canStart")) {
      // The first live game that has a matchId is pinned as "Open match".
      val live = gs.firstOrNull { g -> g.str("status") == "live" && g.str("matchId") != null }
      if (status == "live" && live != null) {
        val n = live.optInt("gameNumber")
        val homeNames = sideNames(live, "home")
        val awayNames = sideNames(live, "away")
        // The matchId cannot be null here because the filter above required it.
        pin(UiPrimaryButton(ctx, "Open match — Game $n") { openMatch(f, live.str("matchId")!!, n, homeNames, awayNames) })
        return
      }
      // For each game: number, status and whether both sides (and both pairs for doubles) stand.
      // clubNextGameToStart picks from these.
      val startable = gs.map { g -> Triple(g.optInt("gameNumber"), g.str("status").orEmpty(),
          g.optJSONObject("home") != null && g.optJSONObject("away") != null &&
              (g.str("kind") != "doubles" || (g.optJSONObject("home2") != null && g.optJSONObject("away2") != null))) } // a double starts only with both pairs standing
      // clubNextGameToStart returns the number to offer, or null.
      val next = clubNextGameToStart(startable)
      val g = if (next != null) gs.firstOrNull { it.optInt("gameNumber") == next } else null
      // The button is pinned only when a game with that number exists in the list.
      if (next != null && g != null) {
        val homeNames = sideNames(g, "home")
        val awayNames = sideNames(g, "away")
        pin(UiPrimaryButton(ctx, "Start game $next") { start(f, next, homeNames, awayNames) })
        return
      }
      // With nothing to start or open, the bar is hidden.
      pin(null)
    } else pin(null)
  }
}

/** [moveChildren] as this file writes it, the source first. */
private fun LinearLayout.moveChildren(to: LinearLayout) = moveChildren(this, to)
