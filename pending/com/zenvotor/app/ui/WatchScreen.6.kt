package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.noNetBodyText
import com.zenvotor.app.core.outboxUnsentShort
import com.zenvotor.app.core.outboxUnsentText
import com.zenvotor.app.core.raceLabel
import com.zenvotor.app.net.Api
import java.util.ArrayList
import kotlin.math.abs
import org.json.JSONObject

class WatchScreen(
    ctx: Context,
    private val nav2: Nav?,
    private val matchId: String,
    private val context: String,
    private val online: Boolean = false,
    private val practice: WatchPractice? = null
) : Screen(ctx) {
    private val tablet = isTablet(ctx)
    private var managesEvent = false
    private var live: JSONObject? = null
    private var lost = false


    // Back from the tablet header: leaving a practice game asks first, online play
    // pops the stack, an event match returns to its event.
    private fun tabletBack() {
        when {
            practice != null -> askLeave { nav2?.pop() }
            online -> nav2?.pop()
            else -> backToEvent()
        }
    }

    private val padDock = LinearLayout(ctx)
    private var videoView: View? = null
    private var dockHoldsPad = false
    private var dockPlayPx = 0
    private var boundsWatched = false

    // Tablet surfaces: the header row on top, the body below it.
    private val tabRoot = LinearLayout(ctx)
    private val tabBody = LinearLayout(ctx)
    private val gTitle = TextView(ctx)
    private val gSub = TextView(ctx)
    private val gToggle = FrameLayout(ctx)  // the head-bar toggle seat
    internal val body = LinearLayout(ctx)  // the scrollable body inside the refresh
    private var sheet: ScrollView? = null
    private var pullView: View? = null
    internal var pulled: (() -> Unit)? = null
    private var stamp = ""
    private val camPractice = practice != null
    private var cameraWanted = false  // user intent for the practice camera
    private val camHost = LinearLayout(ctx)  // the live board
    private val camDarts = ArrayList<PDart>()
    private val remote = MatchRemote(ctx, matchId)


    override fun view(): View {
        val root = if (tablet) {
            tabletView()
        } else {
            // The body is painted before it is wrapped, while the tablet path paints after
            // arranging.
            redraw()
            withRemote(phoneScreen(pullScroll()))
        }
        (root.parent as? ViewGroup)?.removeView(root)
        (noNetBanner.parent as? ViewGroup)?.removeView(noNetBanner)
        // The root and the banner are reused across calls, so they are detached from any earlier
        // wrapper first; adding a view that still has a parent throws IllegalStateException.
        val w = FrameLayout(ctx)
        w.addView(root, FrameLayout.LayoutParams(-1, -1))
        w.addView(noNetBanner, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
            leftMargin = dp(ctx, 16); rightMargin = dp(ctx, 16); topMargin = dp(ctx, 12)
        })
        paintNoNet()
        return w
    }

    // The non-blocking "you're offline" banner, laid over the top of the screen.
    private val noNetBody by lazy { text(ctx, "", 13, 0xFFC9C4BB.toInt()) }
    private val noNetBanner by lazy {
        linearRow(ctx, 0x2214100B, 10).apply {
            addView(text(ctx, "!", 14, 0xFFF1D77B.toInt(), bold = true),
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(ctx, 8) })
            addView(noNetBody, LinearLayout.LayoutParams(0, -2, 1f))
            visibility = View.GONE
        }
    }

    /** Re-binds the banner from the connection and outbox state. */
    private fun paintNoNet() {
        val queued = outboxUnsent()
        // Only with an outbox: while the live link is lost, or while visits wait after a network failure.
        val show = outbox != null && (lost || (queued > 0 && outbox?.lastFailedNetwork == true))
        noNetBody.text = noNetBodyText(queued)
        noNetBanner.visibility = if (show) View.VISIBLE else View.GONE
    }

    // The remote-control bar sits below the screen body.
    private fun withRemote(v: View): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(v, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(remoteRow(), LinearLayout.LayoutParams(-1, -2))
        }

    private fun remoteRow(): View = free(remote.view).apply {
        setPadding(dp(ctx, 16), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
    }

    // The pull-to-refresh scroll around the body, built once and reused.
    private fun pullScroll(): View {
        // Built once so the same scroll and body move between layouts; callers detach it with
        // free() before adding it elsewhere.
        pullView?.let { return it }
        val sv = screenScroll(ctx, body).apply { setBackgroundColor(0xFF000508.toInt()); sheet = this }
        val sc = this
        return PullRefresh(ctx, sv).apply {
            setBackgroundColor(0xFF000508.toInt())
            setOnRefresh {
                // The refresh gesture stays open until something calls pulled.
                sc.pulled = { done() }     // ends the refresh gesture once called
                sc.stamp = ""
                restartPulse()
            }
            pullView = this
        }
    }

    /** Which body paints. Phone: the pull-refresh ScrollView, with the
     *  camera host below it in camera practice, or the video above it online. */
    private fun phoneScreen(p: View): View = when {
        camPractice -> LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(p, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(free(camHost), LinearLayout.LayoutParams(-1, -2))
            paintCam()
        }
        online -> LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(videoBlock(), LinearLayout.LayoutParams(-1, -2))
            addView(p, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        else -> p
    }

    // Tablet: the game header, the body, and the remote bar stacked top to bottom.
    private fun tabletView(): View {
        // Cleared so that rebuilding on a later view() doesn't duplicate the header, body or
        // remote bar.
        tabRoot.removeAllViews()
        gTitle.text = headTitle()
        tabRoot.addView(gameHeaderRow(), LinearLayout.LayoutParams(-1, dp(ctx, 56)))
        tabRoot.addView(tabBody, LinearLayout.LayoutParams(-1, 0, 1f))
        tabRoot.addView(remoteRow(), LinearLayout.LayoutParams(-1, -2))
        watchTabletBounds()
        arrangeTablet()
        redraw()
        return tabRoot
    }

    // Registered once: remembers the pad dock's height while it holds the pad, and
    // repaints when the body's height changes by more than 4dp.
    private fun watchTabletBounds() {
        // view() can run more than once, and each run would otherwise stack another pair of
        // listeners.
        if (boundsWatched) return
        boundsWatched = true
        tabRoot.keepAboveNavBar()

        // The height is only recorded while the dock holds the pad and is non-zero, so a collapsed
        // dock keeps the last play height.
        padDock.addOnLayoutChangeListener { _, _, t, _, b, _, _, _, _ ->
            if (dockHoldsPad && b - t > 0) dockPlayPx = b - t
        }
        tabBody.addOnLayoutChangeListener { _, _, t, _, b, _, oldT, _, oldB ->
            val oldHeight = oldB - oldT
            // Skips the first layout, where the old height is 0, and small jitter: at density 2,
            // 4dp is 8px, so 800px to 806px is ignored. The redraw is posted so it runs after the
            // current layout pass.
            if (oldHeight > 0 && abs(b - t - oldHeight) > dp(ctx, 4)) tabBody.post { redraw() }
        }
    }

    private fun gameHeaderRow(): View = LinearLayout(ctx).apply {
        isBaselineAligned = false
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 6), 0, dp(ctx, 12), 0)
        setBackgroundColor(0xFF000508.toInt())
        // Back button; in practice it reads as a close X.
        addView(
            iconTap(ctx, if (practice != null) R.drawable.ic_close else R.drawable.ic_arrow_back, 0x99FFFFFF.toInt(), 48, 20) {
                tabletBack()
            }.apply { contentDescription = if (practice != null) "Leave the game" else "Back" },
            LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
        )
        // Centered title + subtitle.
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(free(gTitle), LinearLayout.LayoutParams(-1, -2))
            addView(free(gSub), LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(free(gToggle), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 8) })
        paintToggle()
    }

    // The head-bar toggle: the camera toggle in camera practice, undo/redo and the
    // match menu for scorers of an event match, otherwise an empty well so the
    // header keeps its shape.
    private fun paintToggle(m: JSONObject? = live, playing: Boolean = false) {
        gToggle.removeAllViews()
        when {
            camPractice -> gToggle.addView(cameraToggle(ctx, cameraWanted) { setWatchCamera(it) })
            eventMatch && mayScore -> {
                val menu = formatChangeShown(m)
                gToggle.addView(FrameLayout(ctx).apply {
                    if (headUndoShown(m, playing)) addView(
                        headUndoRedo(headUndoEnabled()),
                        FrameLayout.LayoutParams(-2, dp(ctx, 36), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                            if (menu) rightMargin = dp(ctx, 40)
                        }
                    )
                    if (menu) addView(matchMenu(), FrameLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36),
                        Gravity.END or Gravity.CENTER_VERTICAL))
                }, FrameLayout.LayoutParams(dp(ctx, if (menu) 264 else 224), dp(ctx, 48)))
            }
            else -> gToggle.addView(
                View(ctx), FrameLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
            )
        }
    }

    /** Starts or stops the practice camera on this screen. */
    private fun setWatchCamera(on: Boolean) {
        // Without a practice camera this is a no-op. A repeated request for the current state
        // returns before start or stop runs again.
        val p = pcam ?: return
        if (on == cameraWanted) return
        cameraWanted = on
        if (on) {
            p.start(); remote.beatNow()
        } else {
            // Darts gathered by the camera are dropped when it stops.
            p.stop(); camDarts.clear(); remote.cameraStopped()
        }
        paintToggle()
        // On a tablet the camera state changes the body layout; on a phone only the camera host
        // repaints.
        if (tablet) arrangeTablet() else paintCam()
        redraw()
    }

    private fun headTitle(): String = when {
        // A non-zero botSide means one side is played by the bot.
        practice != null && practice.botSide != 0 -> "X01 · VS BOT"
        practice != null -> "X01 · LOCAL PLAY"
        online -> "X01 · ONLINE"
        else -> contextTitle().uppercase()
    }

    private fun contextTitle(): String = when {
        goldenLeg -> listOfNotNull("Golden leg", goldenGroup?.let { "Group $it" })
            .joinToString(" · ")
        else -> liveFirstTo(context).ifBlank { "Match" }
    }

    // Rewrites the "first to" part of the context with the live race, when the live match has one.
    private fun liveFirstTo(c: String): String {
        // With no live match, or no positive legsToWin, the context is returned unchanged.
        val legs = live?.optInt("legsToWin", 0) ?: 0
        if (legs <= 0) return c
        val sets = live?.optInt("setsToWin", 0) ?: 0
        // When raceLabel gives null the fallback is used, so 3 legs reads "FIRST TO 3".
        return c.replace(FIRST_TO_RX) { (raceLabel(legs, sets) ?: "First to $legs").uppercase() }
    }

    private var docAsked = false
    private var goldenLeg = false

    /** Golden-leg group order from the match document. */
    private var goldenGroup: Int? = null

    private var visitLimitPer: Int? = null

    /** Fetches the match document once for an event match: organizer rights, the
     *  per-player visit limit, and whether this is a golden leg. A failed fetch
     *  allows another try. */
    private fun askGoldenLeg() {
        // docAsked is set before the request so repeat calls don't fetch twice; the callback
        // clears it on failure so a later call retries.
        if (!eventMatch || docAsked || matchId.isBlank()) return
        docAsked = true
        val sc = this
        Api.matchDocument(ctx, matchId) { r ->
            val j = (r as? Api.Res.Ok)?.json
            if (j == null) { docAsked = false; return@matchDocument }
            val managed = j.optBoolean("viewerManagesTournament", false) ||
                j.optBoolean("isCurrentUserTournamentOrganizer", false)
            // Each field redraws only when its value actually changes.
            if (managed != managesEvent) { managesEvent = managed; redraw() }
            // The cap is null unless the limit is enabled and positive, so enabled with 0 gives
            // null.
            val cap = j.optInt("visitLimitPerPlayer", 0)
                .takeIf { j.optBoolean("visitLimitEnabled", false) && it > 0 }
            if (cap != visitLimitPer) { visitLimitPer = cap; redraw() }
            // A non-golden reply leaves the golden fields untouched. Once set, goldenLeg is never
            // cleared here.
            if (!j.optBoolean("isGoldenLeg", false)) return@matchDocument
            // The order is null when the group, its "order" key, or its value is missing or JSON
            // null.
            goldenGroup = j.optJSONObject("group")
                ?.takeIf { !it.isNull("order") }?.optInt("order")
            goldenLeg = true
            sc.redraw()
        }
    }

    private fun paintGameHeader(m: JSONObject, playing: Boolean) {
        gTitle.text = headTitle()
        val legsToWin = m.optInt("legsToWin", 0)
        val startingScore = m.optInt("startingScore", 0)
        val queued = outboxUnsent()
        paintToggle(m, playing)
        // Connection trouble during play takes over the subtitle.
        gSub.setTextColor(if (playing && (lost || queued > 0)) 0xFFE0A800.toInt() else 0xFF8A94AD.toInt())
        // Order matters: the combined lost-and-queued case must be checked before either alone.
        gSub.text = when {
            playing && lost && queued > 0 -> "Reconnecting… · ${outboxUnsentShort(queued)}"
            playing && lost -> "Reconnecting…"
            playing && queued > 0 -> outboxUnsentText(queued)
            else -> listOfNotNull(
                startingScore.takeIf { it > 0 }?.toString(),
                if (goldenLeg) null else raceLabel(legsToWin, m.optInt("setsToWin", 0), true),
                modeChipsLine(m),
                rulesChipsLine(m),
                setsLine(m),
                if (playing) legLabel(m) else "Final",
            ).joinToString(" · ")
        }
    }

    // Lays out the tablet body: online puts the video above the score and pad;
    // camera practice with the camera on puts the board beside (landscape) or
    // above (portrait) the score and pad; otherwise score over pad.
    private fun arrangeTablet() {
        tabBody.removeAllViews()
        val land = isLandscape(ctx)
        // The same scroll instance is reused, so it is detached from its previous parent first.
        val sv = free(pullScroll())
        if (online) {
            tabBody.orientation = LinearLayout.VERTICAL
            // The video block is kept in videoView so re-arranging reuses it instead of building a
            // new one.
            tabBody.addView(free(videoView ?: videoBlock().also { videoView = it }),
                LinearLayout.LayoutParams(-1, -2))
            tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
            tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            return
        }
        // camHost is detached even when it isn't placed, so it never stays in an earlier layout.
        free(camHost)
        when {
            camPractice && camOn -> if (land) {
                tabBody.orientation = LinearLayout.HORIZONTAL
                // In landscape the board takes a fixed 432dp column, and score and pad share the
                // rest.
                tabBody.addView(camHost, LinearLayout.LayoutParams(dp(ctx, 432), -1))
                tabBody.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                    addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
                }, LinearLayout.LayoutParams(0, -1, 1f))
            } else {
                tabBody.orientation = LinearLayout.VERTICAL
                tabBody.addView(camHost, LinearLayout.LayoutParams(-1, -2))
                tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            }
            else -> {
                tabBody.orientation = LinearLayout.VERTICAL
                tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            }
        }
        // The camera is laid out again after its host has moved.
        pcam?.relayout()
        paintCam()
    }

}
