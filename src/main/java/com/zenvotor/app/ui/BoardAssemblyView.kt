/*
 * Animates a wireframe board whose nodes start on a sphere and move to flat ring positions,
 * redrawing every frame while the view is attached. The init block builds the node list, edge list
 * and matching sphere start points once. Each onDraw computes an eased progress k from the time,
 * blends every node from start to target by k, then rotates and projects it. Edges, travelling
 * pulses and nodes are drawn from the projected points.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Animated wireframe dartboard: nodes fly in from a sphere layout and assemble into the
 * board's ring layout; once assembled, pulses run along the edges.
 */
class BoardAssemblyView(ctx: Context) : View(ctx) {

    private val rings = doubleArrayOf(0.070509977827051, 0.43902439024390244, 0.4745011086474501,
        0.7184035476718403, 0.753880266075388) // board proportions

    /**
     * Node k*5 + r sits on wire k at ring r, and the bull is the last node.
     */
    private val target = ArrayList<DoubleArray>()
    // Edge flag: 0 = radial wire, ring index + 1 = ring, 6 = spoke to the bull
    private val edges = ArrayList<IntArray>()
    private val bull: Int
    private val start: List<DoubleArray>
    /**
     * Read once at construction, so a later settings change does not affect this view.
     */
    private val reduce = reducedMotion(ctx)

    init {
        for (k in 0 until 20) {
            // Wires are a tenth of a turn apart, starting half a step to one side of straight up.
            val ang = -PI / 2 + k * 2 * PI / 20 - PI / 20
            var prev = -1
            for ((r, ring) in rings.withIndex()) {
                target += doubleArrayOf(cos(ang) * ring, sin(ang) * ring, 0.0)
                // Skipping the first ring links each node to the one before it on the same wire,
                // giving 4 edges per wire.
                if (prev >= 0) edges += intArrayOf(target.size - 2, target.size - 1, 0)
                prev = r
            }
        }
        for (r in rings.indices)
            // The index k*5 + r relies on each wire adding exactly 5 nodes in order, and (k + 1) %
            // 20 closes each ring.
            for (k in 0 until 20) edges += intArrayOf(k * 5 + r, (k + 1) % 20 * 5 + r, r + 1)
        target += doubleArrayOf(0.0, 0.0, 0.0)
        bull = target.size - 1
        // Spokes join the innermost node of each wire to the bull at the origin.
        for (k in 0 until 20) edges += intArrayOf(k * 5, bull, 6)
        // One start point per node, bull included, on a sphere of radius 1.3.
        start = fib(target.size, 1.3)
    }

    private class Pulse(val a: Int, val b: Int, var t: Double)
    private val pulses = ArrayList<Pulse>()
    private var t0 = 0L
    private var lastT = 0L
    private var running = false
    private val pEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pGlow = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onAttachedToWindow() {
        // Clearing t0 and lastT restarts the assembly each time the view is attached.
        super.onAttachedToWindow(); running = true; t0 = 0; lastT = 0; postOnAnimation(tick)
    }
    override fun onDetachedFromWindow() { running = false; removeCallbacks(tick); super.onDetachedFromWindow() }
    private val tick = object : Runnable { override fun run() {
        if (!running) return; invalidate(); postOnAnimation(this) } }

    /**
     * Cubic ease-out clamped to 0..1; for example x = 0.5 gives 0.875.
     */
    private fun ease(x: Double) = if (x < 0) 0.0 else if (x > 1) 1.0 else 1 - (1 - x).pow(3)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val now = SystemClock.uptimeMillis()
        // Assembly starts 400 ms after the first frame; until then ease gets a negative input and
        // k stays 0.
        if (t0 == 0L) t0 = now + 400
        // The frame gap is capped at 50 ms so a stall does not make pulses jump.
        val dt = if (lastT == 0L) 16.0 else min(50.0, (now - lastT).toDouble()); lastT = now
        // With reduced motion, k is 1 from the first frame, so the board is drawn already
        // assembled.
        val k = if (reduce) 1.0 else ease(((now - t0) / 2600.0).toDouble())
        val cx = w / 2; val cy = h / 2 + dpf(context, 6); val R = min(w * 0.36f, h * 0.46f)
        val P = 3.2

        // Background glow, brightening as the board assembles.
        pGlow.shader = RadialGradient(cx, cy, R * 1.5f,
            intArrayOf(Color.argb(((0.14 + 0.14 * k) * 255).toInt(), 124, 58, 237), 0x007C3AED),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, pGlow)
        // Rotation unwinds as the board assembles, plus a slow sway unless motion is reduced.
        val sway = if (reduce) 0.0 else sin(now / 4000.0) * 0.12
        // At k = 0 yaw is 1.2 rad and pitch 0.38; at k = 1 only the sway (up to 0.12) and a 0.10
        // pitch remain.
        val yaw = (1 - k) * 1.2 + sway
        val pitch = (1 - k) * 0.28 + 0.10
        val sp = Array(target.size) { i ->
            val t = target[i]; val s = start[i]
            val x0 = s[0] + (t[0] - s[0]) * k; val y0 = s[1] + (t[1] - s[1]) * k; val z0 = s[2] + (t[2] - s[2]) * k
            // yaw (around y) → pitch (around x), then perspective
            val xx = cos(yaw) * x0 + sin(yaw) * z0
            val zr = -x0 * sin(yaw) + z0 * cos(yaw)
            val yy = cos(pitch) * y0 - sin(pitch) * zr
            val zz = y0 * sin(pitch) + zr * cos(pitch)
            // Points nearer the viewer grow: zz = 0 keeps scale 1, while zz = 1 gives 3.2 / 2.2,
            // about 1.45. Start points lie within radius 1.3, so the divisor stays positive.
            val s1 = P / (P - zz)
            doubleArrayOf(cx + xx * R * s1, cy + yy * R * s1, zz)
        }

        // Edges
        for (e in edges) {
            val a = sp[e[0]]; val b = sp[e[1]]
            // Rings with flags 2 to 5 are drawn thicker and 1.5 times brighter; radial wires, the
            // innermost ring and spokes are not.
            val ring = e[2]; val hub = ring in 2..5
            val depth = (a[2] + b[2]) / 2
            // Before assembly, opacity is scaled to 35 percent; for example, a hub edge at depth 0
            // with k = 1 gets 0.21 * 1.5 = 0.315.
            val op = (((depth + 1) / 2 * 0.22 + 0.1) * (if (hub) 1.5 else 1.0) * (0.65 * k + 0.35)).coerceIn(0.0, 1.0)
            // Double ring (flags 4 and 5) in cyan, everything else violet.
            pEdge.color = if (e[2] == 4 || e[2] == 5)
                Color.argb((op * 255).toInt(), 34, 211, 238)   // cyan
            else Color.argb((op * 255).toInt(), 150, 120, 255) // violet
            pEdge.strokeWidth = dpf(context, if (hub) 1.2f else 0.8f)
            c.drawLine(a[0].toFloat(), a[1].toFloat(), b[0].toFloat(), b[1].toFloat(), pEdge)
        }
        // Pulses (spawn once mostly assembled)
        if (!reduce && k > 0.6 && Math.random() < dt / 120 && pulses.size < 10) {
            // Spawn chance scales with the frame time, about 13 percent for a 16 ms frame, with at
            // most 10 pulses alive.
            val e = edges[(Math.random() * edges.size).toInt()]
            pulses += if (Math.random() < 0.5) Pulse(e[0], e[1], 0.0) else Pulse(e[1], e[0], 0.0)
        }
        // A pulse crosses its edge in about 700 ms and is removed before drawing once it reaches
        // the end.
        for (p in pulses) p.t += dt / 700
        pulses.removeAll { it.t >= 1.0 }
        for (p in pulses) {
            val a = sp[p.a]; val b = sp[p.b]
            val px = (a[0] + (b[0] - a[0]) * p.t).toFloat(); val py = (a[1] + (b[1] - a[1]) * p.t).toFloat()
            pDot.shader = RadialGradient(px, py, dpf(context, 6), 0xF2D6F0FF.toInt(), 0x00D6F0FF, Shader.TileMode.CLAMP)
            c.drawCircle(px, py, dpf(context, 6), pDot); pDot.shader = null
        }
        // Nodes
        for (i in sp.indices) {
            // i % 5 == 4 marks the outermost node on each wire; the bull (index 100) has to be
            // checked separately.
            val p = sp[i]; val bullNode = i == bull; val szNode = bullNode || i % 5 == 4
            pDot.color = if (bullNode) 0xF2FE5C5D.toInt()
                else Color.argb(((((p[2] + 1) * 0.5 / 2 + 0.3) * 255).toInt()), 200, 205, 255)
            c.drawCircle(p[0].toFloat(), p[1].toFloat(), dpf(context, if (szNode) 2.4f else 1.6f), pDot)
        }
        // Bull highlight once fully assembled
        if (k >= 1) {
            pDot.color = 0xE622C55E.toInt()
            c.drawCircle(sp[bull][0].toFloat(), sp[bull][1].toFloat(), dpf(context, 5), pDot)
            pDot.color = 0xFFFE5C5D.toInt()
            c.drawCircle(sp[bull][0].toFloat(), sp[bull][1].toFloat(), dpf(context, 2.4f), pDot)
        }
    }
}

/** The system's "remove animations" setting: animator duration scale 0. */
private fun reducedMotion(ctx: Context): Boolean =
    android.provider.Settings.Global.getFloat(ctx.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/** [n] points spread evenly over a sphere of [radius] (a Fibonacci lattice), as x, y, z. */
private fun fib(n: Int, radius: Double): List<DoubleArray> {
    // The golden angle, in radians, between consecutive lattice points.
    val golden = PI * (3.0 - kotlin.math.sqrt(5.0))
    return List(n) { i ->
        val y = 1.0 - 2.0 * (i + 0.5) / n
        // Radius of the circle of latitude at height y, so each point lies on the sphere.
        val r = kotlin.math.sqrt(1.0 - y * y)
        doubleArrayOf(cos(golden * i) * r * radius, y * radius, sin(golden * i) * r * radius)
    }
}
