/*
 * Shows the camera preview for board calibration under a painted overlay and a bottom text tag,
 * all driven by one EyeState. Callers push states through apply, which updates the Locked latch,
 * the tag's text and colour, and the overlay's animation clock. On each draw, the inner Overlay
 * reads the outer state, the isCircle shape and the latch. It clips to a circle or rounded square,
 * paints the field, scrim and guides inside that clip, then draws the state ring outside it.
 * Breathing states keep redrawing on a timer; the other states redraw only when apply or
 * setSynthetic invalidates the overlay.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.zenvotor.app.core.SECTORS
import com.zenvotor.app.core.boardSectorCentreCanvasDeg
import com.zenvotor.app.core.ringReadsGreen

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * This is the delay between self-scheduled redraws in the breathing states; 1000 / 50 gives the 20
 * frames per second.
 */
private const val ANIM_STEP_MS = 50L   // ~20 fps for the breathing clocks

/**
 * The calibration camera surface. Hosts the live [texture] (a [TextureView])
 * under a Canvas overlay that draws the state ring, a focus scrim and, when
 * there is no camera feed, a synthetic dartboard, closed by a small state tag
 * at the bottom.
 *
 * Aiming and Calibrating use a circular aperture; the other states a rounded
 * square.
 */
class BoardEyeView(context: Context) : FrameLayout(context) {

    /** The live camera preview. */
    val texture: TextureView = TextureView(context)

    /**
     * The overlay is added after the texture, so it paints above the camera frames.
     */
    private val overlay = Overlay(context)
    private val tag = TextView(context)
    private val tagWrap = FrameLayout(context)

    private var state: EyeState = EyeState.NoCamera
    /**
     * This only has an effect together with NoCamera or NoSignal; onDraw needs both before it
     * paints the synthetic board.
     */
    private var syntheticFeed = true       // synthetic board when there is no camera feed

    /**
     * Latched once Locked has been seen; Aiming, Calibrating and NoCamera clear
     * it. Passed to ringReadsGreen to pick the Reading / Locked hue.
     */
    private var calibratedThisRun = false

    /**
     * This returns the last state given to apply, which starts as NoCamera.
     */
    fun currentState(): EyeState = state

    /**
     * Only the overlay is invalidated, because the tag does not depend on this flag.
     */
    fun setSynthetic(on: Boolean) { syntheticFeed = on; overlay.invalidate() }

    /** Apply a new state: retints, retags and restarts the ticker. */
    fun apply(s: EyeState) {
        // Recompute the latch from the sequence actually seen.
        when (s) {
            is EyeState.Locked -> calibratedThisRun = true
            is EyeState.Aiming, is EyeState.Calibrating, is EyeState.NoCamera -> calibratedThisRun = false
            else -> Unit
        }
        // The latch must already be updated when stateColor runs below, so that a Locked state is
        // coloured from the value it has just set.
        state = s
        tag.text = tagText(s)
        tag.setTextColor(stateColor(s))      // the capsule's text follows the ring
        // Resetting the clock starts every breathing animation at its low opacity when the state
        // changes.
        overlay.restartClock()
        overlay.invalidate()
        // A new tag text can change the tag's width, so layout is requested as well as a redraw.
        requestLayout()
    }

    /**
     * Only Aiming and Calibrating use the circular clip and ring; every other state uses the
     * rounded square.
     */
    private val isCircle: Boolean
        get() = state is EyeState.Calibrating || state is EyeState.Aiming

    /**
     * The when covers each EyeState subtype without an else, so a new subtype forces a decision
     * here. Reading and Locked turn green only when ringReadsGreen returns true for the current
     * latch.
     */
    private fun stateColor(s: EyeState): Int = when (s) {
        is EyeState.Aiming, is EyeState.Calibrating, is EyeState.WaitingClear ->
            0xFFE0A800.toInt()                                         // amber
        is EyeState.Reading ->
            if (ringReadsGreen(true, calibratedThisRun)) 0xFF22C55E.toInt() else 0xFFE0A800.toInt()
        is EyeState.Locked ->
            if (ringReadsGreen(true, calibratedThisRun)) 0xFF22C55E.toInt() else 0xFFE0A800.toInt()
        is EyeState.NotRecognised, is EyeState.NoCamera, is EyeState.NoSignal ->
            0xFFF87171.toInt()                                         // needs attention
    }

    /**
     * Aiming's text depends on its still flag, so the tag changes once the board is held still.
     */
    private fun tagText(s: EyeState): String = when (s) {
        is EyeState.Aiming ->
            if (s.still) "HOLD STILL \u2014 CALIBRATION STARTS BY ITSELF" else "FIT THE BOARD IN THE CIRCLE"
        is EyeState.Reading -> "READING THE BOARD"
        is EyeState.Calibrating -> "CALIBRATING"
        is EyeState.WaitingClear -> "VISIT CLOSED \u2014 WAITING FOR A CLEAR BOARD"
        is EyeState.NotRecognised -> "BOARD NOT RECOGNISED"
        is EyeState.NoCamera -> "AUTOSCORING UNAVAILABLE"
        is EyeState.NoSignal -> "NO SIGNAL"
        is EyeState.Locked -> "BOARD MODEL LOCKED"
    }

    /**
     * Children are added in order texture, overlay, tag wrapper, and that order is their stacking
     * from bottom to top.
     */
    init {
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The bottom state tag capsule.
        tag.setTextColor(0xFFF2F5F9.toInt())
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
        tag.letterSpacing = 0.14f
        tag.typeface = Fonts.strong
        tag.setIncludeFontPadding(false)
        val padH = context.dp(9); val padV = context.dp(5)
        tag.setPadding(padH, padV, padH, padV)
        // The tag's fill is near-black at 92% opacity, so it stays readable over a bright camera
        // frame.
        tag.background = flat(context.dpf(999), T.alpha(0xFF05070B.toInt(), 0.92), 0x1AFFFFFF)
        // The tag wraps its text and sits centred inside a full-width wrapper pinned to the
        // bottom, so it stays horizontally centred whatever its length.
        tagWrap.addView(tag, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(tagWrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        setWillNotDraw(false)
        // The tag text is only set inside apply, so this call fills in the initial tag even though
        // state already starts as NoCamera.
        apply(EyeState.NoCamera)
    }

    // =====================================================================
    // The Canvas overlay: everything that is painted rather than is a View.
    // =====================================================================

    private inner class Overlay(ctx: Context) : View(ctx) {
        /**
         * The paints, paths and rect are reused by every draw helper. Each helper sets the shader,
         * pathEffect, width and cap it relies on, and clears the shader or pathEffect it changed.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Fonts.strong
        }
        private val clip = Path()
        private val wedge = Path()
        private val r = RectF()
        /**
         * This is the time origin for breathe, reset by restartClock on every apply.
         */
        private var t0 = System.nanoTime()

        fun restartClock() { t0 = System.nanoTime() }
        private fun elapsed(): Double = (System.nanoTime() - t0) / 1e9

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Before the first layout, the size is zero, so nothing is drawn.
            if (w <= 0 || h <= 0) return
            // All geometry is scaled from the shorter side and centred, so on a 600 by 400 view
            // the tile is 400 square, centred at (300, 200).
            val side = minOf(w, h)
            val cx = w / 2f; val cy = h / 2f

            // ---- the aperture clip ----
            clip.reset()
            if (isCircle) clip.addCircle(cx, cy, side / 2f, Path.Direction.CW)
            else {
                r.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f)
                clip.addRoundRect(r, side * 0.084f, side * 0.084f, Path.Direction.CW)
            }
            // The save count is kept so that restoreToCount can drop exactly this clip before the
            // ring is drawn.
            val save = canvas.save()
            canvas.clipPath(clip)

            // ---- the field behind the ring ----
            val noFeed = state is EyeState.NoCamera || state is EyeState.NoSignal
            if (syntheticFeed && noFeed) drawSyntheticBoard(canvas, cx, cy, side)
            // The vignette is drawn in every state, over the camera frame or over the synthetic
            // board.
            drawVignette(canvas, cx, cy, side)

            // ---- the focus scrim ----
            val scrim = when (state) {
                is EyeState.NotRecognised, is EyeState.NoCamera, is EyeState.NoSignal -> 0.66
                else -> 0.0
            }
            // The three attention states dim the tile to 66% dark; the others are left undimmed.
            if (scrim > 0) {
                fill.shader = null
                // A previous helper may have left a gradient on the shared fill, so the shader is
                // cleared before the flat colour is set.
                fill.color = T.alpha(0xFF05070B.toInt(), scrim)
                canvas.drawRect(0f, 0f, w, h, fill)
            }

            // ---- the model over NOT RECOGNISED ----
            if (state is EyeState.NotRecognised) drawRingModel(canvas, cx, cy, side, 0xFF22C55E.toInt(), 0.55)

            // ---- Aiming's guide circle, dashed until the board is still ----
            if (state is EyeState.Aiming) {
                val still = (state as EyeState.Aiming).still
                stroke.shader = null
                stroke.color = T.alpha(0xFFE0A800.toInt(), if (still) 0.95 else 0.7)
                stroke.strokeWidth = context.dpf(if (still) 3f else 2f)
                stroke.pathEffect = if (still) null
                else DashPathEffect(floatArrayOf(context.dpf(7f), context.dpf(7f)), 0f)
                // The guide's radius of 0.40 of the side equals the synthetic board's face radius,
                // so a board that fills the guide matches the model geometry.
                canvas.drawCircle(cx, cy, side * 0.40f, stroke)
                // The dash effect is cleared again because the state ring reuses the same stroke
                // paint.
                stroke.pathEffect = null
            }

            // The ring is drawn after the restore, so it is not clipped by the aperture.
            canvas.restoreToCount(save)   // the state ring draws over the whole tile
            drawStateRing(canvas, cx, cy, side)

            // Self-scheduling only continues while onDraw keeps running in a breathing state, so
            // after a switch to a non-breathing state the loop stops.
            if (needsClock()) postInvalidateDelayed(ANIM_STEP_MS)
        }

        private fun needsClock(): Boolean = when (state) {
            is EyeState.WaitingClear, is EyeState.NotRecognised,
            is EyeState.NoCamera, is EyeState.NoSignal -> true   // breathing rings
            else -> false
        }

        /**
         * This gives a raised cosine over each period, going from lo at phase 0 up to hi at
         * mid-period and back. For example, with period 2.1, lo 0.62 and hi 1.0, 1.05 s after
         * restartClock the phase is 0.5 and the value is 1.0.
         */
        private fun breathe(period: Double, lo: Double, hi: Double): Double {
            val phase = (elapsed() % period) / period
            return lo + (hi - lo) * ((1 - cos(phase * 2 * Math.PI)) / 2)
        }

        // ---- the synthetic dartboard, drawn when there is no camera feed ----

        private fun drawSyntheticBoard(canvas: Canvas, cx: Float, cy: Float, side: Float) {
            val faceR = side * 0.40f
            // A flat plate.
            fill.shader = null
            fill.color = 0xFF0B0E14.toInt()
            canvas.drawRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, fill)
            // Twenty alternating wedges, each with its double and treble band.
            for (s in 0 until 20) {
                // Canvas angles run clockwise from the three o'clock direction, so wedge 0 spans
                // -99 to -81 degrees, centred on straight up.
                val start = (-99f + s * 18f)
                val dark = s % 2 == 0
                fill.color = if (dark) 0xFF171A20.toInt() else 0xFFE7DFCB.toInt()
                wedgeTo(canvas, cx, cy, 0f, faceR, start, 18f, fill)
                stroke.color = if (dark) 0xFF1F8B4C.toInt() else 0xFFB33A2B.toInt()
                // The band helper sets the stroke width and cap itself, but it draws in the stroke
                // colour set just above.
                band(canvas, cx, cy, faceR * 0.90f, faceR * 1.00f, start, 18f)
                band(canvas, cx, cy, faceR * 0.55f, faceR * 0.62f, start, 18f)
            }
            // Outer bull and bull.
            fill.color = 0xFF1F8B4C.toInt(); canvas.drawCircle(cx, cy, faceR * 0.075f, fill)
            fill.color = 0xFFB33A2B.toInt(); canvas.drawCircle(cx, cy, faceR * 0.032f, fill)
            // The sector numbers around the face.
            text.color = T.alpha(0xFFFFFFFF.toInt(), 0.42)
            text.textSize = side * 0.04f
            for (s in 0 until 20) {
                val a = Math.toRadians(boardSectorCentreCanvasDeg(s).toDouble())
                val tx = cx + (faceR * 1.10f) * cos(a).toFloat()
                // drawText places text on its baseline, so shifting it down by 0.36 of the text
                // size brings the glyph centre near the computed point.
                val ty = cy + (faceR * 1.10f) * sin(a).toFloat() + text.textSize * 0.36f
                canvas.drawText(SECTORS[s].toString(), tx, ty, text)
            }
        }

        private fun wedgeTo(canvas: Canvas, cx: Float, cy: Float, rIn: Float, rOut: Float,
                            startDeg: Float, sweepDeg: Float, p: Paint) {
            wedge.reset()
            r.set(cx - rOut, cy - rOut, cx + rOut, cy + rOut)
            // A zero inner radius gives a pie slice from the centre. Otherwise, the path runs
            // along the outer arc, then back along the inner arc in the reverse direction, and
            // closes into an annular sector.
            if (rIn <= 0) {
                wedge.moveTo(cx, cy)
                wedge.arcTo(r, startDeg, sweepDeg)
                wedge.close()
            } else {
                wedge.arcTo(r, startDeg, sweepDeg)
                r.set(cx - rIn, cy - rIn, cx + rIn, cy + rIn)
                wedge.arcTo(r, startDeg + sweepDeg, -sweepDeg)
                wedge.close()
            }
            canvas.drawPath(wedge, p)
        }

        private fun band(canvas: Canvas, cx: Float, cy: Float, rIn: Float, rOut: Float,
                         startDeg: Float, sweepDeg: Float) {
            // A stroke of width rOut - rIn along the mid radius covers exactly the annulus between
            // the two radii, and the butt cap keeps the ends on the wedge edges.
            val mid = (rIn + rOut) / 2f
            stroke.strokeWidth = rOut - rIn
            stroke.strokeCap = Paint.Cap.BUTT
            stroke.pathEffect = null
            r.set(cx - mid, cy - mid, cx + mid, cy + mid)
            canvas.drawArc(r, startDeg, sweepDeg, false, stroke)
        }

        private fun drawVignette(canvas: Canvas, cx: Float, cy: Float, side: Float) {
            // The gradient stays transparent out to 62% of the half side and then darkens to 78%
            // black at the edge. CLAMP extends that edge colour into the tile's corners beyond the
            // radius.
            fill.shader = RadialGradient(cx, cy, side / 2f,
                intArrayOf(0x00000000, 0x00000000, T.alpha(0xFF000000.toInt(), 0.78)),
                floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
            canvas.drawRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, fill)
            fill.shader = null
            // A faint 5.5% blue-grey tint is then laid over the whole tile.
            fill.color = T.alpha(0xFF5A82AA.toInt(), 0.055)
            canvas.drawRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, fill)
        }

        private fun drawRingModel(canvas: Canvas, cx: Float, cy: Float, side: Float,
                                  tint: Int, opacity: Double) {
            val faceR = side * 0.40f
            stroke.color = T.alpha(tint, opacity)
            stroke.strokeWidth = side * 0.0075f
            stroke.pathEffect = null
            stroke.strokeCap = Paint.Cap.BUTT
            // These fractions are the same radii that the synthetic board uses for its outer and
            // inner bands.
            for (f in floatArrayOf(1.0f, 0.9f, 0.62f, 0.55f)) canvas.drawCircle(cx, cy, faceR * f, stroke)
            val bullR = faceR * 0.075f
            canvas.drawCircle(cx, cy, bullR, stroke)
            // 20 spokes on the sector boundaries
            for (k in 0 until 20) {
                // This expression equals -99 + k * 18, which is the same boundary angle the
                // synthetic wedges start from. The spokes run from the outer-bull radius out to
                // the face.
                val a = Math.toRadians((-9f + k * 18f - 90f).toDouble())
                canvas.drawLine(cx + bullR * cos(a).toFloat(), cy + bullR * sin(a).toFloat(),
                    cx + faceR * cos(a).toFloat(), cy + faceR * sin(a).toFloat(), stroke)
            }
        }

        private fun drawStateRing(canvas: Canvas, cx: Float, cy: Float, side: Float) {
            val lw = side * 0.022f
            // The stroke is centred on its path, so the ring covers rad plus or minus lw / 2. For
            // side 500, lw is 11 and rad is 239, so the ring spans 233.5 to 244.5, inside the tile
            // edge at 250.
            val rad = side / 2f - lw
            stroke.strokeWidth = lw
            stroke.strokeCap = Paint.Cap.BUTT
            stroke.pathEffect = null
            r.set(cx - rad, cy - rad, cx + rad, cy + rad)

            fun ringPath() {
                if (isCircle) canvas.drawCircle(cx, cy, rad, stroke)
                else {
                    // The rect is set again because the shared r must hold the ring bounds for the
                    // drawArc calls that follow ringPath.
                    r.set(cx - rad, cy - rad, cx + rad, cy + rad)
                    canvas.drawRoundRect(r, rad * 0.18f, rad * 0.18f, stroke)
                }
            }

            when (val s = state) {
                is EyeState.Aiming -> {
                    // Faint track plus a progress arc from the top.
                    stroke.color = T.alpha(0xFFE0A800.toInt(), 0.22); ringPath()
                    // The progress arc starts at the top and sweeps clockwise; a progress of 0.25
                    // gives 90 degrees, and values outside 0 to 1 are clamped.
                    val p = s.progress.coerceIn(0f, 1f)
                    if (p > 0f) {
                        stroke.color = 0xFFE0A800.toInt()
                        canvas.drawArc(r, -90f, 360f * p, false, stroke)
                    }
                }
                is EyeState.Reading, is EyeState.Locked -> {
                    // Solid: green only once this run has locked, amber otherwise.
                    stroke.color = if (ringReadsGreen(true, calibratedThisRun))
                        0xFF22C55E.toInt() else 0xFFE0A800.toInt()
                    ringPath()
                }
                is EyeState.Calibrating -> {
                    // Track with an arc growing clockwise one fifth per frame,
                    // split by five gap marks.
                    stroke.color = T.alpha(0xFFE0A800.toInt(), 0.22); ringPath()
                    // Each frame adds 72 degrees, so frame 3 sweeps 216 degrees, and frames past 5
                    // stay at a full circle.
                    val n = s.frame.coerceIn(0, 5)
                    if (n > 0) {
                        stroke.color = 0xFFE0A800.toInt()
                        canvas.drawArc(r, -90f, 360f * n / 5f, false, stroke)
                    }
                    // The gap marks are painted in the page's dark colour over the track at every
                    // fifth of the circle.
                    stroke.color = 0xFF05070B.toInt()
                    val tick = 0.008f * side
                    val prev = stroke.strokeWidth
                    stroke.strokeWidth = lw
                    for (k in 0 until 5) {
                        val a = -90f + k * 72f
                        // The chord tick / rad becomes an angle in degrees, and each mark spans
                        // twice that angle, centred on its angle. With side 500, tick is 4 and rad
                        // is 239, so each mark is about 1.9 degrees wide.
                        canvas.drawArc(r, a - (tick / rad) * (180f / PI.toFloat()),
                            (2 * tick / rad) * (180f / PI.toFloat()), false, stroke)
                    }
                    stroke.strokeWidth = prev
                }
                is EyeState.WaitingClear -> {
                    // Breathing amber ring — waiting, not dead.
                    stroke.color = T.alpha(0xFFE0A800.toInt(), breathe(2.1, 0.62, 1.0)); ringPath()
                }
                is EyeState.NotRecognised, is EyeState.NoCamera, is EyeState.NoSignal -> {
                    // Breathing dashed ring in the attention colour.
                    val perimeter = if (isCircle) (rad * (2 * PI)).toFloat() else 8 * rad
                    // The opacity breathes between 0.45 and 1.0 over 1.6 s, faster than the 2.1 s
                    // amber breathing of WaitingClear.
                    stroke.color = T.alpha(0xFFF87171.toInt(), breathe(1.6, 0.45, 1.0))
                    // The dash and gap are taken from the perimeter, so about 9.5 dash cycles fit
                    // around the ring at any size. These states are not circle states, so the
                    // square estimate of 8 * rad is the one applied.
                    stroke.pathEffect = DashPathEffect(
                        floatArrayOf(perimeter * 0.055f, perimeter * 0.05f), 0f)
                    ringPath()
                    stroke.pathEffect = null
                }
            }
        }
    }
}
