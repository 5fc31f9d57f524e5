/*
 * Builds the home screen as a vertical stack of cards inside a pull-to-refresh scroll, and fills
 * them from several independent API calls. onShow starts the one-minute event poll and the
 * countdown, then calls loadAll on the first show or when the last batch failed or is over 30 s
 * old. Each load callback calls landed to count down the refresh spinner and failed to spot
 * transport or server errors; the first such error arms a backoff retry chain on the main-looper
 * Handler tick. yourEvent and nightCardTid decide what the event tile shows and opens, nextStartMs
 * drives the per-second countdown, and heroTap holds the online row's action. onHide removes every
 * runnable posted on tick, so polls, countdown and retries stop while Home is hidden.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.nightCardAvg
import com.zenvotor.app.core.nightCardDelta
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

const private val HERO_RADIUS = 18

private const val HOME_STALE_MS = 30_000L
private const val HOME_PULL_REQUESTS = 7
private const val MY_EVENT_POLL_MS = 60_000L
/**
 * Waits between retries in order: 5 s, then 15 s, then 30 s.
 */
private val HOME_RETRY_MS = longArrayOf(5_000L, 15_000L, 30_000L)

private const val TREND_UP = 0xFF34D07A.toInt()
private const val TREND_DOWN = 0xFFF87171.toInt()

/**
 * Home: the stats hero with the last match, the online game and tournaments, practice, your event,
 * World Darts and clubs. Everything loads on the first show and reloads on later shows.
 */
class HomeScreen(ctx: Context, private val go: (String) -> Unit) : Screen(ctx) {

    /** What tapping the online game row does; reset by every lobby load. */
    private var heroTap: () -> Unit = { go("lobby") }

    /**
     * Starts with the stored user name or "player". On the first show, if no name is stored but
     * the user is signed in, onShow replaces it with the username from Api.me.
     */
    private val heroWho = label(ctx, Config.userName(ctx) ?: "player", 18f, -854535, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    /**
     * loadStats rewrites this text to name the window the average covers: the last 30 days, or the
     * last N matches.
     */
    private val heroScope = label(ctx, "3-DART AVERAGE", 11f, T.alpha(-1, 0.5)).apply { letterSpacing = 0.06f; uiFitOneLine(this, 7.5f) }
    private val heroAvg = number(ctx, "—", 36f, -854535)
    /**
     * Empty until loadStats sees a server delta. It then shows a percentage, or an absolute change
     * when no base average can be derived.
     */
    private val heroDelta = label(ctx, "", 12f, -8408321, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    /**
     * INVISIBLE rather than GONE, so the row keeps its height and the arrow's 14 dp slot before
     * any stats arrive.
     */
    private val heroArrow = icon(ctx, R.drawable.ic_arrow_up, -8408321, 14).apply { visibility = View.INVISIBLE }
    /**
     * Receives only the positive daily values that series keeps. It gets an empty list when stats
     * come from the matches window.
     */
    private val heroSpark = Spark(ctx, -15337521)
    private val lastScore = number(ctx, "—", 20f, -854535)
    private val lastMark = label(ctx, "", 13.5f, -1711276033, true).apply { maxLines = 1 }
    private val lastWho = label(ctx, "", 10.5f, -854535).apply { uiFitOneLine(this, 9.5f) }
    private val lastWhen = label(ctx, "", 10.5f, T.alpha(-1, 0.5)).apply { maxLines = 1 }
    /**
     * Shows the matchCount from the stats response, taken from the matches window when one is
     * used.
     */
    private val windowCount = number(ctx, "—", 20f, -854535)

    /** Index into HOME_RETRY_MS for the next automatic retry. Resets when a load comes clean. */
    private var retryStep = 0
    /**
     * Set by the first failing callback of a batch, so that one batch schedules at most one retry.
     * loadAll reads it before clearing it, to decide whether the backoff step resets.
     */
    private var loadFailed = false
    /**
     * Posted on tick by scheduleRetry. It does nothing once Home is hidden, because onHide also
     * removes it.
     */
    private val retryRun = Runnable {
        if (!shown) return@Runnable
        // Rescheduling also advances retryStep, so repeated background checks walk up the delay
        // table before a load is tried.
        if (!AppVisible.visible) { scheduleRetry(); return@Runnable } // in the background: try again later
        loadAll()
    }

    private val appUpdate = AppUpdateStrip(ctx)
    /**
     * The card calls this lambda when it needs to know the state. The lazy event cards are created
     * here if they do not exist yet.
     */
    private val nameNudge: NameNudgeCard = NameNudgeCard(ctx) {
        // Tells the nudge whether an event card or the pin notice is showing.
        myEventCard.view.visibility == View.VISIBLE || luckyLoserCard.view.visibility == View.VISIBLE || pinNotice.shownNow
    }
    private val worldDarts = WdHomeBlock(ctx, go)
    private val onlineLive = StatusChip(ctx)

    /**
     * Filled only by paintCountdown; an empty string while there is no upcoming online start.
     */
    private val cdLine = label(ctx, "", 13f, -1711276033).apply { maxLines = 1; typeface = Fonts.digits(0) }

    /** Countdown to the next tournament start, repainted every second. */
    private val tick = Handler(Looper.getMainLooper())
    /**
     * Device-clock millis of the soonest future online tournament start, already shifted by the
     * server clock skew. Null means no countdown: paintCountdown clears the line and tickRun stops
     * reposting.
     */
    private var nextStartMs: Long? = null
    /**
     * Compared against now in onShow: a later show more than 30 000 ms after the last loadAll
     * triggers a reload.
     */
    private var lastLoadAt = 0L
    /**
     * True between onShow and onHide. retryRun, scheduleRetry and myEventPollRun check it so that
     * nothing reposts while hidden.
     */
    private var shown = false
    /**
     * Set on the first onShow, so the one-time username fetch and the first loadAll happen once
     * per screen instance.
     */
    private var loaded = false
    private val tickRun = object : Runnable {
        override fun run() {
            // In the background it keeps the chain alive every 2 s without painting. The countdown
            // then resumes once the app is visible again.
            if (!AppVisible.visible) { if (nextStartMs != null) tick.postDelayed(this, 2_000L); return } // no paint while in the background
            paintCountdown()
            // The chain ends by itself when loadOnline finds no upcoming start and sets
            // nextStartMs to null.
            if (nextStartMs != null) tick.postDelayed(this, 1_000L)
        }
    }

    private val gameTitle = cardTitle("Online game")
    private val gameSub = cardSub("Find your opponent")
    /**
     * loadLobby rewrites its text and content description. The 999 dp corner radius gives a pill
     * shape at any height.
     */
    private val gameBtn = label(ctx, "Find opponent", 13.5f, -14494738, true).apply {
        gravity = Gravity.CENTER; maxLines = 1
        minHeight = dp(ctx, 34); setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
        background = flat(dpf(ctx, 999), 0, T.alpha(-14494738, 0.6))
    }

    /**
     * Written by loadOfflineEvents: the number of planned events, or "—" when the response has no
     * array.
     */
    private val offlineCount = number(ctx, "—", 13f, -854535).apply { maxLines = 1 }
    private val offlineSub = cardSub("Looking for offline events…")

    /**
     * The last event object from /me/offline-event, or null when the viewer has none.
     * openYourEvent, loadNightCardTile and the minute poll all read it.
     */
    private var yourEvent: JSONObject? = null
    private val myEventCard: HomeMyEventCard by lazy {
        HomeMyEventCard(ctx) { openYourEvent() }
    }
    private val luckyLoserCard: HomeLuckyLoserCard by lazy {
        HomeLuckyLoserCard(ctx) { refreshMyEvent() }
    }
    private val pinNotice: HomePinNoticeCard by lazy {
        HomePinNoticeCard(ctx)
    }

    private val yourEventKicker = label(ctx, "YOUR EVENT", 11f, -14494738, true).apply { letterSpacing = 0.1f }
    private val yourEventName = cardTitle("")
    /**
     * Runs during property initialisation, after yourEventName is created and before the later
     * fields.
     */
    init { uiFitOneLine(yourEventName, 12f) } // long event names shrink to stay on one line
    private val yourEventSub = cardSub("")
    private val yourEventDot = View(ctx)
    private val yourEventIcon = icon(ctx, R.drawable.ic_calendar, -14494738, 22)
    private val yourEventTile = FrameLayout(ctx)

    /** Re-reads the viewer's offline event once a minute while Home is shown, and ticks the pin notice. */
    private val myEventPollRun = object : Runnable {
        override fun run() {
            // Once hidden, the poll stops reposting itself; onShow removes any leftover post and
            // starts a fresh 60 s chain.
            if (!shown) return
            // Re-reads only when an event is already known and the app is in the foreground. The
            // chain still reposts every minute either way.
            if (yourEvent != null && AppVisible.visible) {
                // A failure here goes through failed, so a transport or server error can also arm
                // the retry chain.
                Api.call(ctx, "/me/offline-event") { r -> if (failed(r)) return@call
                    showMyEvent((((r as? Api.Res.Ok)?.json)?.optJSONObject("event"))) }
            }
            // The pin notice is ticked every minute the poll runs, whether or not an event was
            // re-read.
            pinNotice.tick()
            tick.postDelayed(this, 60_000)
        }
    }

    /**
     * Two fixed face views. loadClubs fills them by index from the single club's members and
     * clears them otherwise.
     */
    private val clubFaces = List(2) { ClubFace(ctx, 32) }
    private val clubsCard: SmallCard by lazy { clubsCard() }

    /**
     * Stacks the top strips first: app update, pin notice, lucky-loser, event status, name nudge
     * and the footer note, each with a 12 dp bottom margin. The hero and the cards that follow use
     * a 12 dp top margin. The lazy cards are created here.
     */
    override fun view(): View {
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(appUpdate.view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        content.addView(pinNotice.view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        content.addView(luckyLoserCard.view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        content.addView(myEventCard.view , LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        content.addView(nameNudge.view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        content.addView((glFoot(ctx, "Flightline is in test mode and free for everyone for now.") as TextView).apply {
            gravity = Gravity.CENTER; setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        // The hero has no top margin of its own; the strips above it already supply the spacing.
        content.addView(heroCard(), LinearLayout.LayoutParams(-1, -2))
        content.addView(yourEventCard, below())
        content.addView(onlineCard.view, below())
        content.addView(practiceCard.view, below())
        content.addView(worldDarts.view, below())
        content.addView(clubsCard.view, below())
        uiRelaxBaselines(content)
        // The PullRefresh is kept in pull so that landed can end its spinner once every counted
        // load has answered.
        return PullRefresh(ctx, screenScroll(ctx, content)).also { it.setOnRefresh { refreshAll() }; pull = it; Perf.tagScreen(it, "Home") }
    }

    /**
     * Set only by refreshAll. Loads started by onShow or by a retry run with awaiting at zero and
     * never touch the spinner.
     */
    private var awaiting = 0 // loads still in flight — the spinner dismisses only after the work settles
    /**
     * Each counted callback decrements the counter; the step from 1 to 0 ends the spinner.
     * Example: refreshAll sets 7, and the seventh landed call calls pull?.done(). Calls at zero
     * change nothing.
     */
    private fun landed() { if (awaiting > 0) { awaiting--; if (awaiting == 0) pull?.done() } }
    /**
     * The seven loads are loadStats, loadLastMatch, loadLobby, loadOnline, loadOfflineEvents,
     * loadMyEvent and loadClubs. The world-darts block, the name nudge and the app-update strip do
     * not call landed.
     */
    private fun refreshAll() { awaiting = 7; loadAll() } // the seven loads that call landed()

    private fun below() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) }

    private var pull: PullRefresh? = null

    /** Two views side by side, weighted wl : wr. */
    private fun pairRow(left: View, right: View, wl: Float, wr: Float) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(left, LinearLayout.LayoutParams(0, -1, wl))
        addView(right, LinearLayout.LayoutParams(0, -1, wr).apply { leftMargin = dp(ctx, 10) })
    }

    /** The photo hero: your average and its trend beside the last match, then the offline pill and the
     * leagues button. */
    private fun heroCard(): View {
        // The photo card is the frame that the tint, the edge gradient and the content column are
        // layered into.
        val hero = photoCard(ctx, R.drawable.home_hero, 18, 1f, .3f)
        // Tint toward the right edge of the photo.
        hero.addView(View(ctx).apply {
            // The gradient is transparent over the left two thirds and ramps to a tinted colour at
            // the right edge.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0, 0, T.alpha(-8635667, 0.3)),
            )
        }, FrameLayout.LayoutParams(-1, -1))
        // The stroke width is at least 1 px, so the edge stays visible on low-density screens
        // where 0.75 dp rounds below a pixel.
        hero.foreground = EdgeGradient(
            dpf(ctx, 18),
            max(1f, dpf(ctx, 0.75f)),
            intArrayOf(-1724158040, 1719417581, -1715450904),
            true,
        )
        val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 10), dp(ctx, 16), dp(ctx, 10), dp(ctx, 12)) }
        // Stats on the left, last match on the right, split by a hairline.
        val columns = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // With baseline alignment off, the two columns line up at their tops instead of at the
            // baseline of their first text.
            isBaselineAligned = false
            setPadding(dp(ctx, 8), 0, dp(ctx, 6), 0)
        }
        val left = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(ctx, "Welcome back,", 12f, -1711276033)); addView(free(heroWho), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
            addView(free(heroScope), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            // The average with the trend arrow and delta beside it, bottom-aligned.
            addView(row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.BOTTOM
                addView(free(heroAvg))
                addView(row(ctx, 0, dp(ctx, 4)).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, 0, dp(ctx, 9))
                    addView(free(heroArrow), LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
                    // The delta takes the remaining width with weight 1, so a long delta
                    // ellipsizes instead of pushing the arrow out.
                    addView(free(heroDelta), LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
            // The spark line gets a fixed 34 dp height across the full column width.
            addView(heroSpark, LinearLayout.LayoutParams(-1, dp(ctx, 34)).apply { topMargin = dp(ctx, 4) })
        }
        columns.addView(left, LinearLayout.LayoutParams(0, -2, 1f))
        columns.addView(View(ctx).apply {
            setBackgroundColor(T.alpha(-1, 0.12))
        }, LinearLayout.LayoutParams(max(1, dp(ctx, 1)), -1).apply {
            leftMargin = dp(ctx, 14)
            topMargin = dp(ctx, 4)
            bottomMargin = dp(ctx, 4)
        })
        // LAST MATCH: score and result mark, opponent, when, then the match count of the stats window.
        val last = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 18), dp(ctx, 6), 0, 0) }
        last.addView(label(ctx, "LAST MATCH", 11f, -1711276033, true).apply { letterSpacing = 0.06f })
        last.addView(row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 4), 0, 0)
            addView(free(lastScore))
            addView(lastMark.apply { gravity = Gravity.CENTER; setPadding(dp(ctx, 6), dp(ctx, 3), dp(ctx, 6), dp(ctx, 3)); minWidth = dp(ctx, 26)
                background = flat(dpf(ctx, 7), T.alpha(-1, 0.06), 0) })
        }, LinearLayout.LayoutParams(-1, -2))
        last.addView(free(lastWho), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        last.addView(free(lastWhen), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
        last.addView(free(windowCount), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        last.addView(label(ctx, "Matches\nin window", 10.5f, -1711276033).apply { maxLines = 2 })
        // The whole LAST MATCH column is one tap target that opens the history route.
        last.setOnClickListener { uiHaptic(last, Haptic.LIGHT); go("history") }
        last.isClickable = true
        // With weights 1 and 0.86, the stats column gets about 54% of the row's width, before
        // margins.
        columns.addView(last, LinearLayout.LayoutParams(0, -2, 0.86f)) // the narrower column
        card.addView(label(ctx, "AT THE BOARD", 11f, -5745161, true).apply { letterSpacing = 0.12f; setPadding(dp(ctx, 8), 0, 0, dp(ctx, 8)) },
            LinearLayout.LayoutParams(-1, -2))
        card.addView(columns, LinearLayout.LayoutParams(-1, -2))
        card.addView(offlinePill(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        card.addView(homePlayButton(ctx, "Leagues & tournaments", R.drawable.ic_trophy) { go("leagues") },
            LinearLayout.LayoutParams(-1, dp(ctx, 46)).apply { topMargin = dp(ctx, 12) })
        // On tablets the content is capped at 600 dp wide; phones use the full width.
        hero.addView(card, FrameLayout.LayoutParams(if (isTablet(ctx)) dp(ctx, 600) else -1, -2))
        return hero
    }

    private val onlineCard: SmallCard by lazy { onlineCard() }
    private val practiceCard: SmallCard by lazy { practiceCard() }

    /** Practice card: the title row with its chevron, then the mode strip. */
    private fun practiceCard() = run {
        val c = homeToneCard(ctx)
        val title = cardTitle("Practice")
        val descriptor = cardSub("Solo, two on one board, or a bot")
        uiFitOneLine(descriptor, 9f)
        // The padding set here replaces the uniform 14 dp padding that cardColumn applies.
        val w = cardColumn { go("practice") }.apply {
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
        }
        w.addView(row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(glIcon(ctx, R.drawable.ic_target, -14498466))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(title, LinearLayout.LayoutParams(-1, -2))
                addView(descriptor, LinearLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(chevronCircle(ctx))
        }, LinearLayout.LayoutParams(-1, -2))
        w.addView(practiceModes(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        c.addView(w, FrameLayout.LayoutParams(-1, -2))
        SmallCard(c, title, descriptor)
    }

    /** The mode strip: Solo is highlighted; each mode opens its own practice route. */
    private fun practiceModes(): View {
        val strip = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { cornerRadius = dpf(ctx, 10); setColor(T.alpha(-1, 0.08)) }
            setPadding(dp(ctx, 2), dp(ctx, 2), dp(ctx, 2), dp(ctx, 2))
        }
        // Each entry is an icon, a label and the route passed to go when that segment is tapped.
        listOf(
            Triple(R.drawable.ic_person, "Solo", "practice"),
            Triple(R.drawable.ic_mode_bot, "Bot", "practice.bot"),
            Triple(R.drawable.ic_people, "1v1", "practice.sparring")
        ).forEachIndexed { index, (iconRes, name, route) ->
            val selected = index == 0
            val segment = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dp(ctx, 4), dp(ctx, 8), dp(ctx, 4), dp(ctx, 8))
                background = rectRipple(
                    ctx, dpf(ctx, 8), if (selected) GradientDrawable().apply { cornerRadius = dpf(ctx, 8); setColor(T.alpha(-6591489, 0.18)) } else null,
                )
                isClickable = true
                contentDescription = "Practice: $name"
                setOnClickListener { uiHaptic(this, Haptic.LIGHT); go(route) }
                addView(icon(ctx, iconRes, if (selected) -6591489 else -1711276033, 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
                addView(label(ctx, name, 13f, if (selected) -854535 else -1711276033).apply { typeface = Fonts.semibold; setPadding(dp(ctx, 6), 0, 0, 0); uiFitOneLine(this, 8f) }, LinearLayout.LayoutParams(-2, -2))
            }
            // A 20 dp tall hairline is added before the third segment only, so it sits between Bot
            // and 1v1.
            if (index == 2) strip.addView(View(ctx).apply { setBackgroundColor(GL.SEP) }, LinearLayout.LayoutParams(max(1, dp(ctx, 1)), dp(ctx, 20))) // separator before 1v1
            // The three segments share the strip equally by weight.
            strip.addView(segment, LinearLayout.LayoutParams(0, -2, 1f))
        }
        return strip
    }

    /** Two rows: the online game (opens the lobby) and the online tournaments with their countdown. */
    private fun onlineCard() = run {
        val c = homeToneCard(ctx)
        val title = cardTitle("Online tournaments")
        val sub = cardSub("Looking for tournaments…")
        val w = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        }
        // The tap calls heroTap when the tap happens. loadLobby can therefore swap the action
        // without rebuilding the row.
        w.addView(cardRow { heroTap() }.apply {
            addView(glIcon(ctx, R.drawable.ic_bolt, -14494738))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(free(gameTitle), LinearLayout.LayoutParams(-1, -2))
                addView(free(gameSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(gameBtn), LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2))
        // The separator is at least 1 px tall and is indented 42 dp to start past the row icon.
        w.addView(View(ctx).apply { setBackgroundColor(GL.SEP) },
            LinearLayout.LayoutParams(-1, max(1, dp(ctx, 0.5))).apply { leftMargin = dp(ctx, 42) })
        w.addView(cardRow { go("tournaments") }.apply {
            addView(glIcon(ctx, R.drawable.ic_trophy, -210097))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(title, LinearLayout.LayoutParams(-1, -2))
                addView(free(sub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
                addView(free(cdLine), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 1) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(onlineLive))
            addView(chevronCircle(ctx).apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(ctx, 8) })
        }, LinearLayout.LayoutParams(-1, -2))
        c.addView(w, FrameLayout.LayoutParams(-1, -2))
        // Paints the countdown line once as the card is built, from whatever nextStartMs holds at
        // that moment.
        paintCountdown()
        SmallCard(c, title, sub)
    }

    /**
     * Starts GONE. showMyEvent or loadNightCardTile make it VISIBLE once they have an event or a
     * ready night card to show.
     */
    private val yourEventCard: View by lazy {
        val c = homeToneCard(ctx).apply { visibility = View.GONE }
        // The whole row opens the event.
        val w = cardRow { openYourEvent() }.apply {
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
        }
        // The 40 dp tile stacks the calendar icon and the live dot at its centre. showMyEvent
        // shows exactly one of them.
        w.addView(free(yourEventTile.apply { addView(free(yourEventIcon), FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), Gravity.CENTER)); addView(free(yourEventDot), FrameLayout.LayoutParams(dp(ctx, 11), dp(ctx, 11), Gravity.CENTER)) }), LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
        w.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(free(yourEventKicker))
            addView(free(yourEventName), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
            addView(free(yourEventSub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(ctx, 10) })
        w.addView(chevronCircle(ctx))
        c.addView(w, FrameLayout.LayoutParams(-1, -2))
        c
    }

    /** Re-reads the viewer's offline event outside the load batch (after the lucky-loser card acts). */
    private fun refreshMyEvent() {
        Api.call(ctx, "/me/offline-event") { r ->
            if (failed(r)) return@call
            showMyEvent(((r as? Api.Res.Ok)?.json)?.optJSONObject("event"))
        }
    }

    /** The viewer's offline event, as part of the load batch; myEventPollRun re-reads it after that. */
    private fun loadMyEvent() {
        // landed runs before the failure check, so a failed call still counts toward ending the
        // spinner.
        Api.call(ctx, "/me/offline-event") { r -> landed(); if (failed(r)) return@call
            showMyEvent((((r as? Api.Res.Ok)?.json)?.optJSONObject("event")))
            // Repaint the nudge's edge now that the event is known.
            nameNudge.repaintEdge() }
    }

    /**
     * Order of decision: no event shows the night-card tile if one is ready; an event that the
     * status card can handle goes there; otherwise the event tile is painted from the event
     * fields.
     */
    private fun showMyEvent(e: JSONObject?) {
        yourEvent = e
        // Both cards are bound before the branch, including with null, so they can clear
        // themselves when the event goes away.
        pinNotice.bind(e)
        luckyLoserCard.bind(e)
        if (e == null) {
            yourEventCard.visibility = View.GONE
            myEventCard.hide()
            // Asynchronous: the tile appears later only if a ready night card comes back and no
            // event has arrived in the meantime.
            loadNightCardTile() // with no event the tile may show a ready night card instead
            return
        }
        // Clearing nightCardTid makes openYourEvent open the event rather than a stale night card.
        nightCardTid = null // a real event replaces any night-card tile
        // The event-status card takes over when it has something to show for this event.
        if (myEventCard.hasFocus(e)) {
            yourEventCard.visibility = View.GONE
            yourEventDot.animate().cancel()
            // The pulse is cancelled first, because the dot's tile is hidden while the status card
            // shows this event.
            myEventCard.bind(e, System.currentTimeMillis()); return
        }
        myEventCard.hide()
        // A missing "live" field counts as not live.
        val live = e.optBoolean("live", false)
        val tone = if (live) -107427 else -14494738
        yourEventTile.background = GradientDrawable().apply { cornerRadius = dpf(ctx, 12); setColor(T.alpha(tone, 0.16)) }
        // A live event shows the pulsing dot in place of the calendar icon.
        yourEventIcon.visibility = if (live) View.GONE else View.VISIBLE; yourEventDot.visibility = if (live) View.VISIBLE else View.GONE
        yourEventDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(tone) }
        // Cancelling first stops a second pulse chain from starting when the same live event is
        // shown again on a later poll.
        yourEventDot.animate().cancel(); if (live) pulse(yourEventDot)
        yourEventKicker.text = if (live) "YOUR EVENT · LIVE NOW" else "YOUR EVENT"
        yourEventKicker.setTextColor(tone)
        yourEventName.text = str(e, "name") ?: "Your event"
        // Club events name the club; any other kind names the organisation.
        val org = str(e, if (str(e, "kind") == "club") "clubName" else "organizationName")
        // The venue name is used when present; otherwise the city.
        val venue = str(e, "venueName") ?: str(e, "city")
        // Missing parts are dropped. Example: org "North Club" with no venue or city gives "North
        // Club", with no separator.
        val place = listOfNotNull(org, venue).joinToString(" · ")
        // The registration state is appended to the time line only for waitlist or pending; other
        // states add nothing.
        val regTail = when (str(e, "registrationStatus")) {
            "waitlist" -> " · Waitlist"
            "pending" -> " · Awaiting approval"
            else -> ""
        }
        // Checked in order: live while the bracket is being drawn, then live, then no start time,
        // then a formatted start time.
        val whenText = when {
            live && str(e, "status") == "making_bracket" -> "Starting now — the draw is being made"
            live -> "Live now"
            str(e, "scheduledStartAt") == null -> "Registered$regTail"
            else -> fmtWhen(str(e, "scheduledStartAt")) + regTail
        }
        // Blank parts are dropped. With no place, the subtitle is the time text alone, with no
        // leading separator.
        yourEventSub.text = listOf(place, whenText).filter { it.isNotBlank() }.joinToString(" · ")
        yourEventSub.setTextColor(if (live) tone else -1711276033)
        yourEventCard.visibility = View.VISIBLE
    }

    /** A slow scale and alpha pulse on the live dot; it stops once the dot is detached or hidden. */
    private fun pulse(v: View) {
        v.scaleX = 1f; v.scaleY = 1f
        v.animate().scaleX(1.35f).scaleY(1.35f).alpha(0.55f).setDuration(800).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(800).withEndAction {
                // The chain reschedules only while the dot is attached and visible. Hiding the dot
                // or leaving the screen ends it after the current cycle.
                if (v.isAttachedToWindow && v.visibility == View.VISIBLE) pulse(v)
            }.start()
        }.start()
    }

    /**
     * With no event for the viewer, the tile shows the latest night card once it is ready. Tapping it
     * opens NightCardScreen for that tournament.
     */
    private var nightCardTid: String? = null
    private fun loadNightCardTile() {
        Api.nightCardLatest(ctx) { r ->
            val json = (r as? Api.Res.Ok)?.json
            val card = json?.optJSONObject("card")?.let { parseNightCardJson(it) }
            // Nothing changes unless a card is parsed and ready. It also stops if an event arrived
            // while this call was in flight, so an event always wins the tile.
            if (card == null || !card.ready || yourEvent != null) return@nightCardLatest
            // Stored so that openYourEvent can open NightCardScreen for this tournament.
            nightCardTid = card.tournamentId
            yourEventTile.background = GradientDrawable().apply { cornerRadius = dpf(ctx, 12); setColor(T.alpha(-6591489, 0.16)) }
            yourEventDot.animate().cancel(); yourEventDot.visibility = View.GONE; yourEventIcon.visibility = View.VISIBLE
            yourEventKicker.text = "NIGHT CARD · ${(card.eventName ?: "LAST NIGHT").uppercase(Locale.ROOT)}"
            yourEventKicker.setTextColor(-6591489)
            yourEventName.text = "Your night card is ready"
            // The average plus, when present, the delta against your usual average.
            yourEventSub.text = listOfNotNull(card.average?.let { "Avg ${nightCardAvg(it)}" },
                nightCardDelta(card.average, card.usualAverage)?.first).joinToString(" · ")
            yourEventCard.visibility = View.VISIBLE
        }
    }

    /** Opens the night card when the tile shows one, else the event's card (or Leagues without a Nav). */
    private fun openYourEvent() {
        // NightCardScreen is pushed only when ctx is a Nav. Otherwise nothing opens, but the
        // function still returns.
        nightCardTid?.takeIf { yourEvent == null }?.let {
            (ctx as? Nav)?.push(NightCardScreen(ctx, ctx as Nav, it))
            return
        }
        val e = yourEvent ?: return
        // go returns Unit, so this line both routes to leagues and leaves the function when ctx is
        // not a Nav.
        val nav = ctx as? Nav ?: return go("leagues")
        openEventCard(nav, ctx, e, "home")
    }

    /**
     * Counts the offline and hybrid events for the hero pill, and picks the one to show: a live
     * event first, else the soonest future start.
     */
    private fun loadOfflineEvents() {
        Api.tournamentsBrowse(ctx, "?mode=offline,hybrid") { r ->
            landed(); if (failed(r)) return@tournamentsBrowse
            // Accepts a top-level array or an object with a "tournaments" array.
            val arr = (r as? Api.Res.Ok)?.array ?: (((r as? Api.Res.Ok)?.json)?.optJSONArray("tournaments"))
            if (arr == null) { offlineCount.text = "—"; offlineSub.text = "nothing listed right now"; return@tournamentsBrowse }
            var planned = 0; var live = 0; var liveName: String? = null
            var nextWhen = ""; var next: JSONObject? = null
            // Instant.toString gives an ISO-8601 UTC string, so start times in the same form can
            // be compared with it as strings.
            val nowIso = Instant.now().toString()
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                // Entries marked online are skipped even though the query already asks for offline
                // and hybrid.
                if (t.optString("mode") == "online") continue // this surface is offline events
                val status = str(t, "status")
                if (status == "completed" || status == "cancelled") continue // finished or called off: not a plan
                // planned counts every event that is neither completed nor cancelled, live ones
                // included.
                planned++
                if (status == "in_session" || status == "making_bracket") {
                    // A paused bracket is not live.
                    if (!t.optBoolean("paused", false)) { live++; if (liveName == null) liveName = str(t, "name") }
                }
                // ISO-8601 UTC strings sort lexically in chronological order.
                val starts = str(t, "scheduledStartAt")
                // Keeps the earliest start that is not in the past. Example: starts of 10:00Z and
                // 09:00Z tomorrow, in that order, end with nextWhen at 09:00Z.
                if (starts != null && starts >= nowIso && (nextWhen.isEmpty() || starts < nextWhen)) { nextWhen = starts; next = t }
            }
            offlineCount.text = planned.toString()
            // Checked in order: nothing planned, then any live event, then no dated future start,
            // then the next start.
            offlineSub.text = when {
                planned == 0 -> "nothing listed right now"
                live > 0 -> if (liveName != null) "$live live · $liveName" else "$live live now"
                next == null -> "no date yet"
                else -> "next ${fmtWhen(nextWhen)}"
            }
        }
    }

    /** Title text shared by the home cards. */
    private fun cardTitle(text: String) = label(ctx, text, 17f, -854535).apply {
        typeface = Fonts.semibold; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; uiFitOneLine(this, 13f)
    }

    /**
     * Single-line subtitle that ellipsizes. Callers may raise maxLines afterwards, as the clubs
     * card does.
     */
    private fun cardSub(text: String) = label(ctx, text, 13f, -1711276033).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

    /** Tappable body for the Practice card. */
    private fun cardColumn(onTap: () -> Unit) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14)); isClickable = true; setOnClickListener { uiHaptic(this, Haptic.LIGHT); onTap() } }

    /** A tappable card row: icon, text column, trailing control; at least 50 dp tall, with a ripple. */
    private fun cardRow(onTap: () -> Unit) = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 50); setPadding(0, dp(ctx, 8), 0, dp(ctx, 8)); background = rectRipple(ctx, dpf(ctx, 12), null); isClickable = true; setOnClickListener { uiHaptic(this, Haptic.LIGHT); onTap() } }

    /** Stops the countdown, the event poll and any pending retry while Home is hidden. */
    override fun onHide() {
        tick.removeCallbacks(tickRun); tick.removeCallbacks(myEventPollRun); worldDarts.pause(); nameNudge.pause(); shown = false
        tick.removeCallbacks(retryRun) // a hidden screen retries nothing
    }

    /** True when the outcome says the surface must retry: transport (negative code) or a server fault.
     * The first such failure schedules a retry. */
    private fun failed(r: Api.Res): Boolean {
        // Anything that is not an Api.Res.Err, including Ok, never counts as a failure.
        val trigger = (r as? Api.Res.Err)?.let { it.code < 0 || it.code >= 500 } ?: false
        if (trigger && !loadFailed) { loadFailed = true; scheduleRetry() }
        return trigger
    }

    /** Retries a failed load after the next delay in HOME_RETRY_MS, staying on the last one. */
    private fun scheduleRetry() {
        if (!shown) return
        // Removing any pending retry first keeps a single scheduled retry, even when several
        // callbacks or background checks ask for one.
        tick.removeCallbacks(retryRun) // one chain, not N
        val delay = HOME_RETRY_MS[minOf(retryStep, HOME_RETRY_MS.size - 1)]; retryStep++
        tick.postDelayed(retryRun, delay)
    }

    /**
     * World Darts resumes and the event poll restarts from 60 s before anything loads.
     */
    override fun onShow() {
        worldDarts.resume()
        tick.removeCallbacks(myEventPollRun); tick.postDelayed(myEventPollRun, 60_000)
        // When a countdown is active, it repaints at once instead of waiting for the next tick.
        if (nextStartMs != null) { tick.removeCallbacks(tickRun); tickRun.run() } // prompt repaint
        shown = true
        // The first show loads everything; later shows reload when the last load failed or is older than 30 s.
        if (!loaded) { loaded = true; if (Config.userName(ctx) == null && Config.signedIn(ctx)) Api.me(ctx) { o -> o?.let { str(it, "username") }?.let { heroWho.text = it } }; loadAll() }
        else if (loadFailed || System.currentTimeMillis() - lastLoadAt > 30_000) { loadAll() }
    }

    /**
     * Starts every load in one batch; each callback later updates its own views.
     */
    private fun loadAll() {
        tick.removeCallbacks(retryRun) // any load satisfies the chain; a fresh failure re-arms it
        // Example: if the previous batch failed and this is the retry, retryStep keeps its value,
        // so a further failure waits the next, longer delay. After a clean batch it returns to the
        // first delay.
        if (!loadFailed) retryStep = 0 // a clean pass ends the backoff
        loadFailed = false
        // Stamped at the start of the batch, not when the answers arrive.
        lastLoadAt = System.currentTimeMillis()
        worldDarts.load()
        loadStats(); loadLastMatch(); loadLobby(); loadOnline(); loadOfflineEvents()
        loadMyEvent()
        loadClubs(); nameNudge.load()
        appUpdate.load()
    }

    /** A stats value from the matches window when it has one, else from the summary. */
    private fun statsNum(q: JSONObject?, all: JSONObject, k: String) = q?.takeIf { it.has(k) }?.opt(k) ?: all.opt(k)

    private fun loadStats() {
        Api.myStats(ctx) { r -> landed(); if (failed(r)) return@myStats
            // With no JSON body, only the scope line changes; the other hero fields keep their
            // previous values.
            val j = (r as? Api.Res.Ok)?.json ?: run { heroScope.text = "3-DART AVERAGE · NOT AVAILABLE"; return@myStats }
            // The "matches" series mode switches every figure to the matches window.
            val hasSets = str(j, "seriesMode") == "matches"
            val q = if (hasSets) j.optJSONObject("matchesWindow") else null
            val runFew = statsNum(q, j, "matchCount")
            heroAvg.text = fmtNum(statsNum(q, j, "threeDartAverage"), 1); windowCount.text = fmtInt(runFew)
            // Only the 30-day summary carries a delta; the matches window shows none.
            val serverDelta = if (!hasSets) (j.opt("threeDartAverageDelta") as? Number)?.toDouble() else null
            val trend = (statsNum(q, j, "threeDartAverage") as? Number)?.toDouble()
            // The average before the change, the base of the percentage.
            val liveDelta = if (serverDelta != null && trend != null) trend - serverDelta else null
            // A change of less than 0.05 either way counts as no change; it is shown as 0.0% with
            // a level arrow.
            val flat = serverDelta != null && serverDelta > -0.05 && serverDelta < 0.05
            heroDelta.text = when {
                serverDelta == null -> ""
                flat -> "0.0%"
                // The base is positive here, so the sign of p follows the sign of serverDelta.
                liveDelta != null && liveDelta > 0 -> { val p = serverDelta / liveDelta * 100.0; "${if (p > 0) "+" else "−"}${fmtNum(abs(p), 1)}%" }
                // With no positive base, the raw change is shown without a percent sign.
                serverDelta > 0 -> "+${fmtNum(serverDelta, 1)}"
                else -> "−${fmtNum(-serverDelta, 1)}"
            }
            heroArrow.visibility = if (serverDelta == null) View.INVISIBLE else View.VISIBLE
            // Rotations of the up-arrow icon: 90 for level or no data, 45 for a rise and 135 for a
            // fall.
            heroArrow.rotation = when { serverDelta == null -> 90f; flat -> 90f; serverDelta > 0 -> 45f; else -> 135f }
            val tone = when { serverDelta == null || flat -> -1711276033; serverDelta > 0 -> -13315974; else -> -495247 }
            heroDelta.setTextColor(tone); heroArrow.setColorFilter(tone)
            // The spark line follows the daily points of the 30-day summary only.
            val pts = if (hasSets) null else j.optJSONArray("dailyPoints")
            // An empty or missing dailyPoints array gives an empty series.
            heroSpark.set(series(pts, "threeDartAverage"))
            // Example: a window of one match reads "LAST MATCH", and a window of 10 reads "LAST 10
            // MATCHES".
            heroScope.text = if (hasSets) { val n = fmtInt(runFew); if (n == "1") "3-DART AVERAGE · LAST MATCH" else "3-DART AVERAGE · LAST $n MATCHES" } else "3-DART AVERAGE · LAST 30 DAYS"
        }
    }

    /**
     * Example: points of 50, 0 and 48 become [50.0, 48.0]. A null array or entries without a
     * numeric value give nothing.
     */
    private fun series(d: JSONArray?, k: String): List<Double> =
        // Only positive values: zero days are usually "no data" and must not crater the line.
        (0 until (d?.length() ?: 0)).mapNotNull { (d!!.optJSONObject(it)?.opt(k) as? Number)?.toDouble()?.takeIf { v -> v > 0 } }

    /**
     * Shows only the first entry of "matches"; an empty or missing list shows the no-matches line.
     */
    private fun loadLastMatch() {
        Api.historyMode(ctx, 1, "offline_match") { r -> landed(); if (failed(r)) return@historyMode
            val m = ((r as? Api.Res.Ok)?.json)?.optJSONArray("matches")?.optJSONObject(0)
            if (m == null) { lastScore.text = "—"; lastWho.text = "No finished matches yet"; return@historyMode }
            // A missing score object or missing leg counts show as 0.
            val s = m.optJSONObject("score"); val own = s?.optInt("selfLegsWon", 0) ?: 0; val opp = s?.optInt("opponentLegsWon", 0) ?: 0
            lastScore.text = "$own – $opp"
            // Any outcome other than won or lost, including a missing one, gets the "—" mark.
            when (str(m, "outcome")) { "won" -> { lastMark.text = "W"; lastMark.setTextColor(-14491526); lastMark.background = flat(dpf(ctx, 7), -15844820, 0) }; "lost" -> { lastMark.text = "L"; lastMark.setTextColor(-1711276033); lastMark.background = flat(dpf(ctx, 7), T.alpha(-1, 0.06), 0) }; else -> { lastMark.text = "—"; lastMark.setTextColor(1392508927); lastMark.background = flat(dpf(ctx, 7), T.alpha(-1, 0.06), 0) } }
            lastWho.text = "vs ${nameOf(m.optJSONObject("opponent"))}"
            lastWhen.text = fmtWhen(str(m, "completedAt"))
        }
    }

    /**
     * Set by loadLobby. It is read only to choose the content description when nobody can be
     * taken.
     */
    private var viewerAverage: Double? = null

    /**
     * Fills the online game row: a named challenge the viewer can take, or a count of waiting
     * challenges.
     */
    private fun loadLobby() {
        Api.challenges(ctx) { r -> landed(); if (failed(r)) return@challenges
            // With no JSON, only the subtitle and the button's content description change.
            val j = (r as? Api.Res.Ok)?.json ?: run { gameSub.text = "Find your opponent"; gameBtn.contentDescription = "The lobby is not answering right now."; return@challenges }
            viewerAverage = (j.opt("viewerAverage") as? Number)?.toDouble()
            val all = j.optJSONArray("challenges")
            // Count the waiting challenges, the first one the viewer can take, and those with no rating band.
            var total = 0; var threshless = 0; var your: JSONObject? = null
            // A missing challenges array leaves all the counts at zero.
            if (all != null) for (i in 0 until all.length()) {
                val c = all.optJSONObject(i) ?: continue
                total++
                if (your == null && c.optJSONObject("eligibility")?.optBoolean("canTake", false) == true) your = c
                val minAvg = c.opt("minAverage"); val maxAvg = c.opt("maxAverage")
                // A challenge counts as open to any rating when both bounds are absent or JSON
                // null.
                if ((minAvg == null || minAvg == JSONObject.NULL) && (maxAvg == null || maxAvg == JSONObject.NULL)) threshless++
            }
            if (your != null) {
                val f = str(your, "ownerDisplayName") ?: "a player"
                // The button uses the first word of the name. Example: "Ann Lee" gives "Play Ann".
                gameTitle.text = "$f is waiting"; gameSub.text = termsLine(your); gameBtn.text = "Play ${f.substringBefore(' ')}"
                gameBtn.contentDescription = "Play $f · ${termsLine(your)}"
                // Both branches set the same lobby action, so a tap always opens the lobby.
                heroTap = { go("lobby") }
            } else {
            gameTitle.text = "Online game"
            gameSub.text = when {
                total == 0 -> "Find your opponent · camera scoring"
                else -> "Find your opponent · $total waiting"
            }
            gameBtn.text = "Find opponent"
            // Checked in order: nobody waiting gives an empty description; then the rating and
            // open-challenge cases decide the text.
            gameBtn.contentDescription = when {
                total == 0 -> ""
                viewerAverage == null && threshless == 0 -> "$total waiting · each asks for a rating"
                threshless > 0 -> "$total waiting · the open ones are taken or yours"
                else -> "$total waiting · none for your level"
            }
            heroTap = { go("lobby") }
            }
        }
    }

    /**
     * Example: startingScore 501, legsToWin 3, doubleIn false and doubleOut missing give "501 ·
     * race to 3 · double out". Cricket gives "Cricket · race to 3".
     */
    private fun termsLine(c: JSONObject): String {
        val race = "race to ${fmtInt(c.opt("legsToWin"))}"
        if (str(c, "gameType") == "cricket") return "Cricket · $race"
        // When neither double rule applies, the empty third part is filtered out along with any
        // blank score.
        return listOf(fmtInt(c.opt("startingScore")), race, listOfNotNull(
            if (c.optBoolean("doubleIn")) "double in" else null,
            if (c.optBoolean("doubleOut", true)) "double out" else null,
        ).joinToString(" · ")).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Ongoing online tournaments first, then the upcoming ones, whose soonest start drives the countdown. */
    private fun loadOnline() {
        // landed is called only in this outer callback, so the pair of requests counts once toward
        // the spinner.
        Api.onlineLobby(ctx, "ongoing") { r -> landed(); if (failed(r)) return@onlineLobby
            val ongoing = ((r as? Api.Res.Ok)?.json)?.optJSONArray("ongoing")
            val liveCount = ongoing?.length() ?: 0
            // With nothing live, the chip and subtitle are left for the upcoming call to set.
            if (liveCount > 0) {
                onlineLive.set("LIVE")
                val firstName = ongoing?.optJSONObject(0)?.let { str(it, "name") }
                onlineSub.text = if (liveCount == 1 && firstName != null) "$firstName · live now" else if (liveCount == 1) "1 tournament · live now" else "$liveCount tournaments · live now"
            }
            // This return leaves only the inner callback. A failure here keeps the live text
            // already painted and leaves nextStartMs as it was.
            Api.onlineLobby(ctx, "upcoming") { r2 -> if (failed(r2)) return@onlineLobby
                val up = (r2 as? Api.Res.Ok)?.json
                val open = up?.optJSONArray("open"); val ann = up?.optJSONArray("announced")
                val openN = open?.length() ?: 0; val annN = ann?.length() ?: 0
                // The server's "now" sets both the clock used to choose future starts and the
                // skew.
                val serverNow = parseIso(up?.let { str(it, "now") })
                // Example: a device clock 1 000 ms ahead of the server gives skew 1 000, so the
                // countdown target moves 1 000 ms later on the device clock.
                val skew = serverNow?.let { System.currentTimeMillis() - it } ?: 0L
                val now = serverNow ?: System.currentTimeMillis()
                // The soonest open or announced tournament still in the future.
                val next = listOfNotNull(open, ann).flatMap { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                    .mapNotNull { o -> parseIso(str(o, "scheduledStartAt"))?.let { it to o } }
                    .filter { it.first > now }.minByOrNull { it.first }
                if (liveCount == 0) {
                    val regOpen = next?.let { str(it.second, "registrationStatus") } == "open"
                    // With a dated next start, the chip follows its registration status. Otherwise
                    // it falls back to whether any are open or announced, and with neither the
                    // chip is cleared.
                    onlineLive.set(if (next != null) (if (regOpen) "OPEN" else "SOON")
                        else if (openN > 0) "OPEN" else if (annN > 0) "SOON" else null)
                    val nextName = next?.let { str(it.second, "name") }
                    // Without a named dated start, the subtitle gives counts. Otherwise it gives
                    // name, local start time and registration state.
                    onlineSub.text = if (next == null || nextName == null) (if (openN > 0) "$openN open for registration now" else if (annN > 0) "$annN announced · registration opens later" else "Nothing scheduled yet")
                        else {
                            // A registration opening in the past, or one that cannot be parsed,
                            // falls through to "registration opens later".
                            val opens = parseIso(str(next.second, "registrationOpensAt"))
                            "$nextName · ${hhmm(next.first)} · ${when {
                                regOpen -> "registration open now"
                                opens != null && opens > now -> "registration opens ${hhmm(opens)}"
                                else -> "registration opens later" }}"
                        }
                }
                // Shift the server's start time onto the device clock.
                nextStartMs = next?.let { it.first + skew }
                // Removing first and running once keeps a single chain and repaints at once.
                tick.removeCallbacks(tickRun); tickRun.run()
            }
        }
    }

    /**
     * Formats in the device's default time zone as a zero-padded 24-hour time.
     */
    private fun hhmm(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .let { "%02d:%02d".format(Locale.ROOT, it.hour, it.minute) }

    /** Seconds-resolution countdown: HH:MM:SS, or days and hours past 24 h. */
    private var reloadedAtStart: Long? = null
    private fun paintCountdown() {
        // With no target, the line is cleared; setTextIfChanged is used here and below.
        val start = nextStartMs ?: return cdLine.setTextIfChanged("")
        // Whole seconds left, clamped at 0 once the start has passed.
        val left = ((start - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        // At zero, reload the online lobby once per start time so a reload that keeps the target cannot loop.
        if (left == 0L && reloadedAtStart != start) { reloadedAtStart = start; tick.post { loadOnline() } }
        // Example: 90 061 s left gives "1 d 01 h", and 3 725 s left gives "01:02:05".
        val tail = if (left >= 86_400) { val d = left / 86_400; "$d d ${"%02d".format(Locale.ROOT, (left % 86_400) / 3_600)} h" } else "%02d:%02d:%02d".format(Locale.ROOT, left / 3_600, (left % 3_600) / 60, left % 60)
        cdLine.setTextIfChanged("Next starts in $tail")
    }

    /**
     * Reading this property creates the online card if the lazy value is not built yet.
     */
    private val onlineSub get() = onlineCard.sub

    /**
     * The pill inside the hero shows the offline count and summary line; tapping it opens leagues.
     */
    private fun offlinePill() = row(ctx, 0, dp(ctx, 10)).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 9), dp(ctx, 12), dp(ctx, 9))
        background = rectRipple(ctx, dpf(ctx, 12), homeToneWell(ctx, 12)); isClickable = true; setOnClickListener { uiHaptic(this, Haptic.LIGHT); go("leagues") }
        addView(icon(ctx, R.drawable.ic_calendar, -14494738, 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
        addView(free(offlineCount))
        addView(label(ctx, "•", 13f, 1392508927))
        addView(free(offlineSub), LinearLayout.LayoutParams(0, -2, 1f))
        addView(icon(ctx, R.drawable.ic_chevron_right, 1392508927, 16), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
    }

    /**
     * The tap opens the offline route. The faces row ends with a "+" circle after the two member
     * faces.
     */
    private fun clubsCard() = run {
        val c = homeToneCard(ctx)
        val title = cardTitle("Clubs")
        // Two lines are held even for one-line text, so the card keeps its height when loadClubs
        // switches texts.
        val sub = cardSub("Invite only — an invite puts their events here").apply { maxLines = 2; minLines = 2 }
        val w = cardRow { go("offline") }.apply { setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14)) }
        w.addView(glIcon(ctx, R.drawable.ic_people, -6591489))
        w.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(free(sub), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 3) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(ctx, 10) })
        // Member faces, then a "+" circle.
        w.addView(row(ctx, 0, dp(ctx, 4)).apply {
            gravity = Gravity.CENTER_VERTICAL
            clubFaces.forEach { addView(it, LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32))) }
            addView(FrameLayout(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(-1, 0.04)); setStroke(dp(ctx, 1.5), T.alpha(-1, 0.16)) }
                addView(icon(ctx, R.drawable.ic_plus, -1711276033, 14), FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)))
        })
        w.addView(chevronCircle(ctx).apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(ctx, 10) })
        c.addView(w, FrameLayout.LayoutParams(-1, -2))
        SmallCard(c, title, sub)
    }

    /** Your clubs: one club shows its name, member count and faces; several show a count; none the
     * invite-only line. */
    private fun loadClubs() {
        Api.myClubs(ctx) { r -> landed(); if (failed(r)) return@myClubs
            val clubs = ((r as? Api.Res.Ok)?.json)?.optJSONArray("clubs")
            val n = clubs?.length() ?: 0
            // Example: one club gives "Your club", three give "Your clubs", none gives "Clubs".
            clubsCard.title.text = (if (n > 0) (if (n == 1) "Your club" else "Your clubs") else "Clubs")
            clubsCard.sub.text = when {
                n == 1 -> {
                    val club = clubs?.optJSONObject(0)
                    val name = club?.let { str(it, "name") } ?: "Your club"
                    val members = club?.optInt("memberCount", 0) ?: 0
                    // Example: "Darts Hall" with 12 members gives "Darts Hall" then "· 12 members"
                    // on the next line; with 0 members, the name alone.
                    if (members > 0) "$name\n· $members members" else name
                }
                n > 1 -> "$n clubs\nnights and offline events"
                else -> "Invite only — an invite puts their events here"
            }
            // Faces only for a single club; otherwise the faces are cleared.
            val faceClub = if (n == 1) clubs?.optJSONObject(0)?.let { str(it, "id") } else null
            // Without a single club, both faces are cleared and no member request is made.
            if (faceClub == null) { clubFaces.forEach { it.show(null, null) }; return@myClubs }
            // This member call does not call landed or failed, so neither the spinner nor the
            // retry chain depends on it.
            Api.club(ctx, faceClub) { members -> val arr = ((members as? Api.Res.Ok)?.json)?.optJSONArray("members")
                // Faces are filled by position. A members array shorter than two leaves the extra
                // faces showing (null, null).
                clubFaces.forEachIndexed { i, face -> val m = arr?.optJSONObject(i)
                    face.show(m?.let { str(it, "displayName") }, m?.let { str(it, "avatarUrl") }) } }
        }
    }
    /**
     * Holds a card's root view with its title and subtitle labels, so that loads can rewrite the
     * text later.
     */
    private class SmallCard(val view: View, val title: TextView, val sub: TextView)
}
