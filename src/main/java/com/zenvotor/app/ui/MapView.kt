/*
 * Draws places that have coordinates as dots projected into the view, over a grid, and shows a
 * card for the selected place. set stores the places and calls rebuild, and onSizeChanged calls it
 * again, because rebuild turns coordinates into pixel positions for the current width and height.
 * onDraw only reads what rebuild produced, the dots list and the two grid arrays, together with
 * selectedKey. Touch handling records where a press starts, treats a release within the touch slop
 * as a tap, and tap changes selectedKey or calls onOpen.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zenvotor.app.core.MapPlace
import com.zenvotor.app.core.boundsOf
import com.zenvotor.app.core.gridLines
import com.zenvotor.app.core.makeProjection
import com.zenvotor.app.core.mapEventsWord
import com.zenvotor.app.core.mapPlaceTarget
import com.zenvotor.app.core.mapPlayersWord
import com.zenvotor.app.core.pickLabelled
import com.zenvotor.app.core.placeWhere
import com.zenvotor.app.core.placesWithCoords
import com.zenvotor.app.core.pointRadius
import kotlin.math.hypot

/**
 * Map of places drawn as projected dots over a light grid, with a few labels and a card for
 * the selected place. Tapping a dot selects it; tapping the selected one again opens it.
 */
class MapView(ctx: Context) : View(ctx) {
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    /**
     * Converts dp to pixels, for example 16 dp at density 2.0 gives 32 px; text sizes use
     * scaledDensity instead.
     */
    private fun px(dp: Float) = dp * density

    /**
     * When null, onMeasure makes the height 320/360 of the width.
     */
    var fixedHeightDp: Int? = null
    /**
     * Called only from tap, when the already selected dot is tapped again and mapPlaceTarget
     * accepts its href.
     */
    var onOpen: ((MapPlace) -> Unit)? = null
    var emptyText: String = "Points appear when the place directory gets coordinates."

    private var places: List<MapPlace> = emptyList()
    private var maxLabels: Int = 5
    // Selection is by key, not identity, so a refresh that re-created the same places does not drop it.
    private var selectedKey: String? = null

    /**
     * A place with its screen position and radius in pixels, fixed by rebuild for one view size.
     */
    private class Dot(
        val place: MapPlace,
        val x: Float,
        val y: Float,
        val r: Float,
        val labelled: Boolean,
    )

    /**
     * Kept sorted by descending radius; empty before layout or when boundsOf gives null.
     */
    private var dots: List<Dot> = emptyList()
    /**
     * Pixel positions of the horizontal grid lines; gridX holds the vertical ones.
     */
    private var gridY: FloatArray = FloatArray(0)
    private var gridX: FloatArray = FloatArray(0)

    private val sheet = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF05070B.toInt() }
    private val grid = Paint().apply { color = T.alpha(0xFFF2F5F9.toInt(), 0.06); strokeWidth = 1f }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = T.alpha(0xFFF2F5F9.toInt(), 0.10)
        style = Paint.Style.STROKE
        strokeWidth = maxOf(1f, px(0.75f))
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val core = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.alpha(0xFF05070B.toInt(), 0.85) }
    private val labelFill = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2F5F9.toInt()
        typeface = Fonts.semibold
        textSize = 10.5f * scaledDensity
        textAlign = Paint.Align.CENTER
    }
    /**
     * Copies the label paint's font, size and alignment, then strokes in the background colour so
     * it outlines the name drawn over it.
     */
    private val labelHalo = TextPaint(labelFill).apply {
        color = 0xFF05070B.toInt()
        style = Paint.Style.STROKE
        strokeWidth = px(3f)
        strokeJoin = Paint.Join.ROUND
    }
    private val tipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B1018.toInt() }
    private val tipEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = T.alpha(0xFFF2F5F9.toInt(), 0.14)
        style = Paint.Style.STROKE
        strokeWidth = maxOf(1f, px(0.75f))
    }
    private val tipName = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2F5F9.toInt()
        typeface = Fonts.strong
        textSize = 12.5f * scaledDensity
    }
    private val tipMuted = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt()
        typeface = Fonts.regular
        textSize = 12.5f * scaledDensity
    }
    private val tipLine = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF22D3EE.toInt()
        typeface = Fonts.semibold
        textSize = 12.5f * scaledDensity
        fontFeatureSettings = "tnum"
    }
    private val tipHint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x52FFFFFF
        typeface = Fonts.regular
        textSize = 10.5f * scaledDensity
    }
    private val emptyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt()
        typeface = Fonts.regular
        textSize = 13.5f * scaledDensity
    }

    private val clip = Path()
    /**
     * Shared by onDraw and drawTip, and each overwrites it before use.
     */
    private val rect = RectF()
    private var downX = 0f
    private var downY = 0f
    /**
     * The platform's touch slop in pixels; a release farther than this from the press is not a
     * tap.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()

    init { contentDescription = "Map of places where Zenvotor is played" }

    fun set(places: List<MapPlace>, maxLabels: Int = 5) {
        this.places = places
        this.maxLabels = maxLabels
        // A selection that no longer exists has nothing left to point at.
        if (selectedKey != null && places.none { it.key == selectedKey }) selectedKey = null
        // Before the first layout, rebuild leaves dots empty and onSizeChanged fills them later.
        rebuild()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no fixed height, a width of 1080 px gives 1080 × 320 / 360 = 960 px.
        val height = fixedHeightDp?.let { px(it.toFloat()) } ?: (width * 320f / 360f)
        setMeasuredDimension(width, Math.round(height))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = rebuild()

    private fun rebuild() {
        val w = width
        val h = height
        if (w <= 0 || h <= 0) { dots = emptyList(); return }
        val located = placesWithCoords(places)
        val bounds = boundsOf(located)
        if (bounds == null) { dots = emptyList(); gridX = FloatArray(0); gridY = FloatArray(0); return }
        // The projection maps longitude to x and latitude to y inside the w by h box.
        val m = makeProjection(bounds, w.toDouble(), h.toDouble())
        val lines = gridLines(bounds)
        gridY = FloatArray(lines.lats.size) { m.y(lines.lats[it]).toFloat() }
        gridX = FloatArray(lines.lngs.size) { m.x(lines.lngs[it]).toFloat() }
        // Holds the keys of the places to label, chosen by pickLabelled with the limit from set.
        val picked = pickLabelled(located, maxLabels)
        dots = located.map { p ->
            Dot(
                place = p.place,
                x = m.x(p.lng).toFloat(),
                y = m.y(p.lat).toFloat(),
                r = px((pointRadius(p.place.events) * 0.85).toFloat()),
                labelled = picked.contains(p.place.key),
            )
        }.sortedByDescending { it.r } // big first so small ones are drawn on top of them
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val corner = px(16f)

        rect.set(0f, 0f, w, h)
        clip.reset()
        clip.addRoundRect(rect, corner, corner, Path.Direction.CW)
        canvas.save()
        // The rounded clip keeps grid lines and glows from spilling past the corners.
        canvas.clipPath(clip)
        canvas.drawRoundRect(rect, corner, corner, sheet)
        for (y in gridY) canvas.drawLine(0f, y, w, y, grid)
        for (x in gridX) canvas.drawLine(x, 0f, x, h, grid)

        if (dots.isEmpty()) {
            // No points: show the empty text centred in the map.
            val layout = StaticLayout.Builder
                .obtain(emptyText, 0, emptyText.length, emptyPaint, maxOf(1, (w - px(36f)).toInt()))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1.2f)
                .build()
            canvas.save()
            canvas.translate(px(18f), (h - layout.height) / 2f)
            layout.draw(canvas)
            canvas.restore()
            // The second restore undoes the clip save, so the frame is drawn unclipped.
            canvas.restore()
            // Inset by half a pixel so the stroke lies inside the view.
            rect.set(0.5f, 0.5f, w - 0.5f, h - 0.5f)
            canvas.drawRoundRect(rect, corner, corner, frame)
            return
        }

        // Soft radial glow under each dot.
        for (d in dots) {
            val pin = if (d.place.key == selectedKey) 0xFF22D3EE.toInt() else 0xFF9B6BFF.toInt()
            // The glow reaches 2.6 times the dot radius, for example 44.2 px around a 17 px dot.
            val glow = d.r * 2.6f
            fill.shader = RadialGradient(
                d.x, d.y, glow,
                intArrayOf(T.alpha(pin, 0.5), T.alpha(pin, 0.22), T.alpha(pin, 0.0)),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(d.x, d.y, glow, fill)
        }
        // Cleared so the solid dots below draw with the plain colour.
        fill.shader = null
        for (d in dots) {
            val selected = d.place.key == selectedKey
            fill.color = if (selected) 0xFF22D3EE.toInt() else 0xFF9B6BFF.toInt()
            // The selected dot grows by 1.5 dp.
            val r = if (selected) d.r + px(1.5f) else d.r
            canvas.drawCircle(d.x, d.y, r, fill)
            // The dark centre is 32% of the radius, but never less than 1.2 dp.
            canvas.drawCircle(d.x, d.y, maxOf(px(1.2f), d.r * 0.32f), core)
        }

        // Halo-stroked names so they read over the wash, without a panel of their own.
        val labelH = labelFill.textSize
        for (d in dots) {
            if (!d.labelled) continue
            val half = labelFill.measureText(d.place.name) / 2f
            // Keeps the label's half width 6 dp inside both edges; at w 1000, half 50 and 12 px
            // margins, cx stays between 62 and 938.
            val cx = minOf(w - px(6f) - half, maxOf(px(6f) + half, d.x))
            // The baseline sits 4 dp above the dot, but never closer than one text height plus 4
            // dp to the top.
            val cy = maxOf(px(4f) + labelH, d.y - d.r - px(4f))
            // The halo is drawn before the fill so the fill lies on top.
            canvas.drawText(d.place.name, cx, cy, labelHalo)
            canvas.drawText(d.place.name, cx, cy, labelFill)
        }

        // Drawn after the labels so the card covers them.
        dots.firstOrNull { it.place.key == selectedKey }?.let { drawTip(canvas, it, w, h) }

        // Removes the clip before the frame is drawn.
        canvas.restore()
        rect.set(0.5f, 0.5f, w - 0.5f, h - 0.5f)
        canvas.drawRoundRect(rect, corner, corner, frame)
    }

    /** One card for the selected place, kept inside the map however it is anchored. */
    private fun drawTip(canvas: Canvas, d: Dot, w: Float, h: Float) {
        val p = d.place
        val where = placeWhere(p.city, p.countryCode)
        val stat = if (p.events > 0) "${mapEventsWord(p.events)} · ${mapPlayersWord(p.players)}" else "No nights yet"
        val link = if (mapPlaceTarget(p.href) != null) "Tap again to open" else null

        val padX = px(12f)
        val padY = px(10f)
        val rows = buildList {
            add(p.name to tipName)
            if (where.isNotEmpty()) add(where to tipMuted)
            add(stat to tipLine)
            if (link != null) add(link to tipHint)
        }
        // The card fits the widest row, and each row takes 1.3 times its text size in height.
        val textW = rows.maxOf { (s, paint) -> paint.measureText(s) }
        val textH = rows.fold(0f) { acc, (_, paint) -> acc + paint.textSize * 1.3f }
        // Capped to leave 4 dp at each side; longer rows are ellipsized when drawn.
        val cardW = minOf(w - px(8f), textW + padX * 2)
        val cardH = textH + px(4f) + padY * 2

        // A dot in the right 28% gets the card to its left, one in the left 28% gets it to its
        // right, and others are centred. Because cardW is at most w − 8 dp, the coerceIn range is
        // never empty.
        val cx = when {
            d.x / w > 0.72f -> d.x - cardW
            d.x / w < 0.28f -> d.x
            else -> d.x - cardW / 2f
        }.coerceIn(px(4f), w - px(4f) - cardW)
        // The card goes 14 dp above the dot, and flips below it when it would pass the top margin,
        // capped at the bottom margin.
        var top = d.y - d.r - px(14f) - cardH
        if (top < px(4f)) top = (d.y + d.r + px(14f)).coerceAtMost(h - px(4f) - cardH)

        rect.set(cx, top, cx + cardW, top + cardH)
        val r = px(12f)
        canvas.drawRoundRect(rect, r, r, tipBg)
        canvas.drawRoundRect(rect, r, r, tipEdge)

        var y = top + padY
        rows.forEachIndexed { i, (s, paint) ->
            val shown = TextUtils.ellipsize(s, paint, cardW - padX * 2, TextUtils.TruncateAt.END).toString()
            // drawText takes a baseline, so y moves down by the text size before each row.
            y += paint.textSize
            // The "Tap again" footnote sits a little apart.
            if (i == rows.size - 1 && link != null) y += px(2f)
            canvas.drawText(shown, cx + padX, y, paint)
            y += paint.textSize * 0.3f
            // An extra 2 dp separates the name and place rows from the stat row.
            if ((i == 1 && where.isNotEmpty()) || (i == 0 && where.isEmpty())) y += px(2f)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Returning true on the press is what brings the matching ACTION_UP to this view.
            downX = e.x; downY = e.y; true
        }
        MotionEvent.ACTION_UP -> {
            // A drag that started here is somebody's scroll, not a selection.
            if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > slop) false
            else { tap(e.x, e.y); performClick(); true }
        }
        else -> super.onTouchEvent(e)
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    private fun tap(x: Float, y: Float) {
        // The nearest dot within reach wins; on a tie the earlier, larger dot is kept because the
        // comparison is strict.
        var best: Dot? = null
        var bestDist = Float.MAX_VALUE
        for (d in dots) {
            val dist = hypot((x - d.x).toDouble(), (y - d.y).toDouble()).toFloat()
            // At density 2, a 8 px dot reaches max(20, 28) = 28 px.
            val reach = maxOf(d.r + px(6f), px(14f)) // a fingertip is bigger than a marker
            if (dist <= reach && dist < bestDist) { best = d; bestDist = dist }
        }
        when {
            // A tap away from every dot clears the selection.
            best == null -> selectedKey = null
            // Tapping the place that is already named opens it; tapping another names it.
            best.place.key == selectedKey && mapPlaceTarget(best.place.href) != null -> {
                onOpen?.invoke(best.place)
                // Returning skips invalidate, since the selection did not change.
                return
            }
            else -> selectedKey = best.place.key
        }
        invalidate()
    }
}
