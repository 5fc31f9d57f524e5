package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.BullFit
import com.zenvotor.app.core.bullOffAlreadyDecided
import com.zenvotor.app.core.bullOffRefusalText
import com.zenvotor.app.core.bullRemainingText
import com.zenvotor.app.core.bullVisitsText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

class WatchScreen(
    ctx: Context,
    nav: Nav,
    private val matchId: String,
    private val enterMine: () -> Unit,
    private val online: Boolean,
) : Screen(ctx, nav) {
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Bull-off state for the current leg.
    private var bullPending = false
    private var bullLegId: String? = null
    private var bullBusy = false
    private var bullNote: String? = null
    // Visit limit shown on the bull cards, when known.
    private var bullLimit: Int? = null

    private fun bullStripWords(
        p: JSONObject?,
        remaining: Int,
        alignEnd: Boolean,
    ): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (alignEnd) Gravity.END else Gravity.START
        }
        // Joins the horizontal side with vertical centring, because the name row has a fixed 18 dp
        // height.
        val centre = (if (alignEnd) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        // Falls back to "player" when there is no player object or no display name.
        val name = p?.let { str(it, "displayName") } ?: "player"
        row.addView(
            fitName(name, 13.5f).apply { gravity = centre },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 18),
            ),
        )
        row.addView(
            number(ctx, bullRemainingText(remaining), 12.0f, 0xFF8A94AD.toInt()).apply {
                gravity = if (alignEnd) Gravity.END else Gravity.START
                setPadding(0, dp(ctx, 3), 0, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        return row
    }

    private fun bullStripPart(sb: SpannableStringBuilder, text: String, color: Int) {
        val s = sb.length
        sb.append(text)
        // The span starts at the length before the append, so it colours only the newly added
        // text.
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, 0)
    }

    /** Single-line name that shrinks to fit. */
    private fun fitName(name: String, maxSp: Float): TextView =
        ctx.label(name, maxSp, 0xFFF2F5F9.toInt(), true).also {
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.gravity = Gravity.CENTER_VERTICAL
            autoSize(it, minSp = 10.5f, maxSp = maxSp)
        }

    /** Uniform autosizing between the two sizes, in pixels. */
    private fun autoSize(t: TextView, minSp: Float, maxSp: Float) {
        val d = ctx.resources.displayMetrics.scaledDensity
        // The step is half an sp in pixels, never below 1 px. At scaledDensity 3.0, 10.5–13.5 sp
        // becomes 32–41 px with a 2 px step.
        t.setAutoSizeTextTypeUniformWithConfiguration(
            Math.round(minSp * d), Math.round(maxSp * d),
            Math.max(1, Math.round(0.5f * d)),
            TypedValue.COMPLEX_UNIT_PX,
        )
    }

    /** Avatar with its country flag inside a coloured ring. */
    private fun ringFace(name: String, f: WatchFace?, ring: Int, sizeDp: Double): View {
        val frame = FrameLayout(ctx)
        frame.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(ctx, 2), ring)
        }
        val pad = dp(ctx, 3)
        frame.setPadding(pad, pad, pad, pad)
        frame.layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        // The avatar is 6 dp smaller than the ring, which matches the 3 dp padding on each side.
        // For example, 40 gives 34. toInt truncates fractional sizes.
        val inner = (sizeDp - 6).toInt()
        frame.addView(
            ctx.faceWithFlag(name, inner, f?.avatarUrl, f?.countryCode),
            FrameLayout.LayoutParams(dp(ctx, inner), dp(ctx, inner)),
        )
        return frame
    }

    // ---- Bull-off leg -------------------------------------------------------

    private var stamp: String? = null
    private var sheet: ScrollView? = null
    private var bullRemeasured = false

    /** Sheet height in dp minus its chrome; before layout it asks for one redraw and falls back to 540. */
    private fun sheetAvailableDp(): Double {
        val h = sheet?.height ?: 0
        // Converts the sheet's pixel height to dp and takes off 34 dp of chrome. For example, 1620
        // px at density 3.0 gives 540 − 34 = 506 dp.
        if (h > 0) return (h.toDouble() / ctx.resources.displayMetrics.density) - 34.0
        // Before the first layout the height is 0. The flag limits this to a single posted redraw,
        // which then runs with the real height, and only if the bull-off is still pending.
        if (!bullRemeasured) {
            bullRemeasured = true
            body.post { if (bullPending) redraw() }
        }
        // Fallback used only until the sheet has a measured height.
        return 540.0
    }

    private fun bullPanel(
        m: JSONObject,
        p1: JSONObject?,
        p2: JSONObject?,
        p1Face: WatchFace?,
        p2Face: WatchFace?,
        fit: BullFit,
    ): View {
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = ctx.dsGlass(18, 0xB3C88410.toInt(), T.alpha(0xB3C88410.toInt(), 0.35))
            setPadding(dp(ctx, 12.0), dp(ctx, 16.0), dp(ctx, 12.0), dp(ctx, 14.0))
        }

        // "Visit limit reached" banner
        panel.addView(
            ctx.hrow(0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER
                background = flat(dpf(ctx, 999), T.alpha(0xFFE0A800.toInt(), 0.07), T.alpha(0xFFE0A800.toInt(), 0.6), dp(ctx, 1.2))
                setPadding(dp(ctx, 16), 0, dp(ctx, 18), 0)
                minimumHeight = dp(ctx, 30.0)
                addView(icon(ctx, R.drawable.ic_clock, 0xFFE0A800.toInt(), 15))
                addView(ctx.label("VISIT LIMIT REACHED", 12.0f, 0xFFE0A800.toInt(), true).apply {
                    letterSpacing = 0.14f
                })
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 30.0)),
        )

        // Duel graphic, sized by the fit, when it has room.
        if (fit.target > 0.0) {
            val duel = BullDuelView(ctx, 0xFF22D3EE.toInt(), 0xFF7EABFF.toInt())
            panel.addView(
                duel,
                LinearLayout.LayoutParams(-1, dp(ctx, fit.target)).apply {
                    topMargin = dp(ctx, 10.0)
                },
            )
        }

        // Headline with "BULL" highlighted
        val hl = SpannableStringBuilder("THE BULL DECIDES THIS LEG")
        // Indices 4 until 8 cover exactly "BULL" in the headline. They must move if the text
        // changes.
        hl.setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), 4, 8, 0)
        panel.addView(
            ctx.label("", 21.0f, 0xFFF2F5F9.toInt(), true).apply {
                text = hl
                letterSpacing = 0.06f
                gravity = Gravity.CENTER
                maxLines = 1
                setIncludeFontPadding(false)
                autoSize(this, minSp = 14.0f, maxSp = 21.0f)
            },
            LinearLayout.LayoutParams(-1, dp(ctx, 24.591)).apply { topMargin = dp(ctx, 10.0) },
        )
        if (fit.showSub) {
            panel.addView(
                ctx.label(
                    "Both players used all their visits.\nOne dart each — the closest to the centre wins.",
                    13.5f, 0xFFAEBBDD.toInt(),
                ).apply {
                    gravity = Gravity.CENTER
                    setIncludeFontPadding(false)
                    setLineSpacing(dp(ctx, 2).toFloat(), 1.0f)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6.0) },
            )
        }

        // Side-by-side player cards around a "VS" divider.
        val dv = bullVisitsPlayed()
        panel.addView(
            ctx.hrow(0, 0).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    bullCard(p1, p1Face, dv.first, 0xFF22D3EE.toInt(), 0xFF22D3EE.toInt(), side = 1),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.08)) },
                        LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 24)))
                    addView(ctx.label("VS", 13.5f, 0xFF8EA0BF.toInt(), true).apply {
                        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
                    })
                    addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.08)) },
                        LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 24)))
                }, LinearLayout.LayoutParams(dp(ctx, 30.0), -2))
                addView(
                    bullCard(p2, p2Face, dv.second, 0xFF6D8FF0.toInt(), 0xFFA9C4FF.toInt(), side = 2),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14.0) },
        )
        // Neither branch adds buttons. bullCard shows "CLOSER" only to a scorer once the leg id is
        // known.
        if (!mayScore) {
            panel.addView(
                ctx.label("Waiting for the scorer to record the bull.", 12.0f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        } else if (bullLegId == null) {
            panel.addView(
                ctx.label("Reading the leg…", 12.0f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
        // Shown once, then cleared, so later redraws don't repeat the message.
        bullNote?.let { tellOnce(it); bullNote = null }
        return panel
    }

    private fun bullCard(
        p: JSONObject?, pFace: WatchFace?, played: Int, ring: Int, ink: Int, side: Int,
    ): View {
        val name = p?.let { str(it, "displayName") } ?: "player"
        val pid = p?.let { str(it, "participantId") }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(14, T.alpha(ring, 0.85), T.alpha(ring, 0.4))
            setPadding(dp(ctx, 10.0), dp(ctx, 10.0), dp(ctx, 10.0), dp(ctx, 10.0))
            addView(
                ctx.hrow(0, dp(ctx, 8)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ringFace(name, pFace, ring, 40.0))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            fitName(name, 13.5f),
                            LinearLayout.LayoutParams(-1, dp(ctx, 18)),
                        )
                        addView(
                            number(ctx, bullVisitsText(played, bullLimit), 12.0f, 0x99FFFFFF.toInt()).apply {
                                setPadding(0, dp(ctx, 3), 0, 0)
                            },
                        )
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            // Copies to locals so the smart cast to non-null holds, and the click handler keeps
            // the leg and player ids from this draw even if the fields change later.
            val legId = bullLegId
            val pidV = pid
            if (mayScore && legId != null && pidV != null) {
                addView(
                    ctx.hrow(0, dp(ctx, 8)).apply {
                        gravity = Gravity.CENTER
                        background = flat(dpf(ctx, 12), T.alpha(ring, 0.14), T.alpha(ring, 0.9), dp(ctx, 1.4))
                        minimumHeight = dp(ctx, 42.0)
                        isClickable = true
                        setOnClickListener { resolveBull(legId, pidV) }
                        addView(DartGlyph(ctx, ink), LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
                        // Shows "…" while a resolution request is in flight.
                        addView(ctx.label(if (bullBusy) "…" else "CLOSER", 14.0f, ink, true).apply {
                            letterSpacing = 0.14f
                        })
                    },
                    LinearLayout.LayoutParams(-1, dp(ctx, 42.0)).apply { topMargin = dp(ctx, 10.0) },
                )
            }
        }
    }

    /** Visits played by side 1 and side 2, counted from the leg's sides. */
    private fun bullVisitsPlayed(): Pair<Int, Int> {
        val a = legSides()
        // Only side values 1 and 2 are counted, so [1, 2, 1, 2, 1] gives 3 to 2.
        return a.count { it == 1 } to a.count { it == 2 }
    }

    private fun resolveBull(legId: String, winnerId: String) {
        // Drops repeated taps while a request is pending, so only one resolution is sent at a
        // time.
        if (bullBusy) return
        // Redraws first so the cards show the busy label before the call returns.
        bullBusy = true; bullNote = null; redraw()
        val mid = matchId
        Api.matchBullOffResolution(ctx, mid, legId, winnerId) { r ->
            bullBusy = false
            when (r) {
                is Api.Res.Ok -> clearBull()
                is Api.Res.Err -> {
                    val blob = r.body
                    val code = if (blob != null) str(blob, "code") else null
                    // A leg that is already decided counts as done, so the panel clears instead of
                    // showing an error.
                    if (bullOffAlreadyDecided(r.code, code)) clearBull()
                    else { bullNote = bullOffRefusalText(r.code, code); redraw() }
                }
            }
        }
    }

    private fun clearBull() {
        bullPending = false; bullLegId = null; bullNote = null
        stamp = ""
        redraw()
        restartPulse()
    }

    // ---- Deciding leg: first thrower -----------------------------------------

    // Leg last asked about, so the same leg isn't asked twice.
    private var decidingAskedFor: String? = null

    /**
     * Offline scoring only: when the deciding leg's starter is still pending, asks once per leg
     * who was closer to the bull and saves that player as the first thrower.
     */
    private fun maybeAskDecidingBull(m: JSONObject, playing: Boolean) {
        if (!playing || !mayScore || online || bullPending) return
        if (!m.optBoolean("currentLegStarterPending", false)) return
        val legKey = legKeyOf(m)
        // Marked before the sheet opens, so repeated polls for the same leg don't reopen it.
        if (decidingAskedFor == legKey) return
        decidingAskedFor = legKey

        val p1 = m.optJSONObject("player1"); val p2 = m.optJSONObject("player2")
        // If either participant id is missing, this returns with the leg already marked, so that
        // leg is not asked about again.
        val id1 = p1?.let { str(it, "participantId") } ?: return
        val id2 = p2?.let { str(it, "participantId") } ?: return
        val name1 = p1.let { str(it, "displayName") } ?: "Player 1"
        val name2 = p2.let { str(it, "displayName") } ?: "Player 2"
        val bullOffOn = liveRules(m).bullOffChoice
        uiFormSheet(ctx, "Deciding leg — bull-off") { panel, close ->
            // Closes the sheet and saves who throws first.
            fun startWith(starterId: String, method: String) {
                close()
                Api.matchSetLegStarter(ctx, matchId, starterId, method) { r ->
                    if (r !is Api.Res.Ok) {
                        // Forget the leg so the next poll can ask again.
                        decidingAskedFor = null
                        val starterName = if (starterId == id1) name1 else name2
                        tellOnce("Couldn't save $starterName as first thrower")
                    }
                }
            }

            panel.addView(
                ctx.label("One dart each at the bull. Who is closer?", 14.0f,
                    0x99FFFFFF.toInt()).apply { setPadding(0, 0, 0, dp(ctx, 12)) },
                LinearLayout.LayoutParams(-1, -2),
            )
            panel.addView(
                uiPrimary(ctx, "Closer to bull: $name1") {
                    // The saved method depends on the live rules, not on which button was pressed.
                    startWith(id1, if (bullOffOn) "closest_bull" else "chainscore")
                }, LinearLayout.LayoutParams(-1, -2),
            )
            panel.addView(
                uiPrimary(ctx, "Closer to bull: $name2") {
                    startWith(id2, if (bullOffOn) "closest_bull" else "chainscore")
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) },
            )
            // Closes without saving. The leg stays marked, so the question isn't asked again for
            // it.
            panel.addView(
                uiSecondary(ctx, "Keep the order") { close() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) },
            )
        }
    }

}
