/*
 * A scrollable stat table view that paints a sticky player column, a sticky column header and
 * horizontally panning value cells on one Canvas. setData stores the rows, the sort and the
 * current user id, then measures column widths into colX, colW and contentW. It requests a new
 * layout when the row count changes, because onMeasure derives the height from that count. Touches
 * go through a GestureDetector that locks each drag to one axis and moves the sx and sy offsets
 * within maxX and maxY; flings run on an OverScroller that computeScroll drains. onDraw paints in
 * three passes from those offsets, and taps map back through the same offsets to a row callback or
 * a sort key.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import com.zenvotor.app.core.EventStatRow
import com.zenvotor.app.core.StatColumn
import com.zenvotor.app.core.StatSort
import com.zenvotor.app.core.formatStat
import com.zenvotor.app.core.isMyStatRow
import com.zenvotor.app.core.statScrollRange
import com.zenvotor.app.core.statTableHeight
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Spreadsheet-style stat table, drawn on one Canvas.
 * Player column sticks to the left; the *content* pans horizontally like a sheet.
 * A pan commits to a single axis per gesture (table, not diagonal canvas). Tapping
 * a player reports its row; tapping a column header sorts.
 */
class StatsTableView(
    ctx: Context,
    private val columns: List<StatColumn>,
    /** Header tap: selects a sort metric. */
    private val onSort: (String) -> Unit,
) : View(ctx) {
    /**
     * Called when the player column is tapped, with the row under the finger; while null, such
     * taps return false.
     */
    var onName: ((EventStatRow) -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * Converts dp to pixels; for example, 44 dp at density 2.0 gives 88 px.
     */
    private fun px(dp: Double) = (dp * density).toFloat()
    private val headerH get() = px(40.0)
    private val rowH get() = px(44.0)
    private val nameW get() = px(138.0)
    private val pad get() = px(12.0)

    private var rows: List<EventStatRow> = emptyList()
    private var sort: StatSort? = null
    private var me: String? = null
    /**
     * colX holds each column's left edge within the scrolling content, where 0 is the player
     * panel's right edge, and colW holds its width; both are filled by measureColumns in parallel
     * with columns, and contentW is their sum.
     */
    private var colX = FloatArray(0)
    private var colW = FloatArray(0)
    private var contentW = 0f

    /**
     * "tnum" asks for tabular figures, so digits share one width and right-aligned numbers line
     * up.
     */
    private val cell = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * resources.displayMetrics.scaledDensity; typeface = Fonts.regular
        fontFeatureSettings = "tnum" }
    private val cellBold = TextPaint(cell).apply { typeface = Fonts.strong }
    private val head = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10.5f * resources.displayMetrics.scaledDensity; typeface = Fonts.strong
        letterSpacing = 0.06f }
    private val name = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * resources.displayMetrics.scaledDensity; typeface = Fonts.regular }
    private val nameBold = TextPaint(name).apply { typeface = Fonts.strong }
    private val index = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10.5f * resources.displayMetrics.scaledDensity; fontFeatureSettings = "tnum"
        typeface = Fonts.strong }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * onDraw briefly changes this colour for the header divider and then sets it back.
     */
    private val line = Paint().apply { color = T.alpha(0xFFFFFFFF.toInt(), 0.07); strokeWidth = max(1f, density * 0.7f) }
    private val shade = Paint()
    /**
     * DST_OUT erases the destination where the source is opaque, so a gradient from transparent to
     * opaque fades the cells out toward the right edge, inside the layer only.
     */
    private val fade = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
    private val arrow = Path()

    // Pan state: 0 = undecided for the current gesture, 1 = horizontal, 2 = vertical.
    private var sx = 0f
    /**
     * sx and sy are pixel offsets into the content, kept within 0..maxX() and 0..maxY().
     */
    private var sy = 0f
    private var axis = 0

    private val scroller = OverScroller(ctx)
    /**
     * Set when the finger lands during a running fling, so that the tap only stops the scroll and
     * neither sorts nor selects.
     */
    private var tapStoppedFling = false
    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Must be read before forceFinished, which marks the scroller finished.
            tapStoppedFling = !scroller.isFinished
            scroller.forceFinished(true)
            axis = 0
            // We may scroll this sheet — keep the parent from stealing a drag.
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Ties go horizontal (dx 5, dy -5 picks 1), and the axis stays fixed until the next
            // onDown resets it.
            if (axis == 0) axis = if (abs(dx) >= abs(dy)) 1 else 2
            if (axis == 1) {
                // dx is positive when the finger moves left, so adding it moves the content
                // forward.
                sx = (sx + dx).coerceIn(0f, maxX())
            } else {
                val next = sy + dy
                // At the vertical rail, hand the gesture back to the parent.
                if (next < 0f || next > maxY()) {
                    // The overshoot is clamped to the rail, and handing back the gesture lets the
                    // parent intercept the next move events.
                    sy = next.coerceIn(0f, maxY()); parent?.requestDisallowInterceptTouchEvent(false)
                } else sy = next
            }
            invalidate()
            return true
        }

        // A released fling coasts on the axis the finger committed to.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // Velocities are negated because the offsets grow opposite to the finger's motion;
            // only the committed axis moves, and with axis 0 both velocities are zero.
            scroller.fling(sx.toInt(), sy.toInt(),
                if (axis == 1) -vx.toInt() else 0, if (axis == 2) -vy.toInt() else 0,
                0, maxX().toInt(), 0, maxY().toInt())
            // Starts the frames in which computeScroll reads the scroller.
            postInvalidateOnAnimation()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (tapStoppedFling) return true
            if (e.y > headerH && e.x < nameW) {
                val callback = onName ?: return false
                // For example, with headerH 80, rowH 88, sy 100 and e.y 200, (200 - 80 + 100) / 88
                // = 2.5 gives row 2; a tap below the last row gets null and returns false.
                val row = rows.getOrNull(((e.y - headerH + sy) / rowH).toInt())
                    ?: return false
                callback(row)
                return true
            }
            // Only the header strip right of the player panel reaches the column lookup, so body
            // cells and the corner return false.
            if (e.y > headerH || e.x < nameW) return false
            // Turns the screen x into a content x so it can be compared with colX.
            val cx = e.x - nameW + sx
            for (i in columns.indices) {
                if (cx >= colX[i] && cx < colX[i] + colW[i]) { onSort(columns[i].key); return true }
            }
            return false
        }
    })

    /**
     * With long press off, a slow hold still yields scrolls and taps, because the detector stops
     * handling moves after a long press.
     */
    init { gestures.setIsLongpressEnabled(false) }

    /** Swap the displayed data; column widths re-measure to fit their numbers. */
    fun setData(rows: List<EventStatRow>, sort: StatSort?, myUserId: String?) {
        // Compared before the assignment below replaces this.rows.
        val heightChanged = rows.size != this.rows.size
        this.rows = rows; this.sort = sort; me = myUserId
        measureColumns()
        if (heightChanged) requestLayout() // height depends on the row count
        // Clamps after measuring, because maxX and maxY depend on contentW and the row count;
        // fewer rows can shrink maxY below the current sy.
        clampScroll(); invalidate()
    }

    private fun measureColumns() {
        var x = 0f
        colX = FloatArray(columns.size)
        colW = FloatArray(columns.size)
        columns.forEachIndexed { i, c ->
            var w = head.measureText(c.label) + px(ARROW_W + ARROW_GAP)
            rows.forEach {
                // Measured with the bold paint, which active-column and own-row cells use.
                w = max(w, cellBold.measureText(formatStat(it.values[c.key], c.format)))
            }
            // For example, a label of 30 px plus 22 px of chevron room and a widest value of 40 px
            // gives 52 + 24 padding = 76 px, with 48 dp as the floor.
            w = max(w + pad * 2, px(48.0))
            colX[i] = x; colW[i] = w; x += w
        }
        contentW = x
    }

    // Height follows the row count.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is whatever the parent offers; the height is statTableHeight for the row
        // count, in dp, plus 1 px.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            px(statTableHeight(rows.size)).toInt() + 1,
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size changes maxX and maxY, so the offsets are pulled back in range.
        clampScroll()
    }

    /**
     * The horizontal limit comes from the content width and the area right of the player panel;
     * the vertical one comes from the total row height and the area below the header.
     */
    private fun maxX() = statScrollRange((contentW).toDouble(), (width - nameW).toDouble()).toFloat()
    private fun maxY() = statScrollRange((rowH * rows.size).toDouble(), (height - headerH).toDouble()).toFloat()
    private fun clampScroll() { sx = sx.coerceIn(0f, maxX()); sy = sy.coerceIn(0f, maxY()) }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestures.onTouchEvent(event)
        // Releases the claim that onDown made, so the parent can intercept again on the next
        // gesture.
        if (event.actionMasked == MotionEvent.ACTION_UP
            || event.actionMasked == MotionEvent.ACTION_CANCEL) parent?.requestDisallowInterceptTouchEvent(false)
        return handled || super.onTouchEvent(event)
    }

    override fun computeScroll() {
        // True while a fling runs; each step is clamped again in case the size changed mid-fling.
        if (scroller.computeScrollOffset()) {
            sx = scroller.currX.toFloat().coerceIn(0f, maxX())
            sy = scroller.currY.toFloat().coerceIn(0f, maxY())
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        val activeKey = sort?.key
        // Only visible rows are drawn; for example, with sy 100, rowH 88, H 500 and headerH 80,
        // first is 1 and last is (520 / 88 = 5) + 1 = 6, so a partly shown row is included. With
        // no rows, last is -1 and the loops do nothing.
        val first = max(0, (sy / rowH).toInt())
        val last = min(rows.size - 1, ((sy + H - headerH) / rowH).toInt() + 1)

        // 1) Full-width row highlights and rules.
        canvas.save(); canvas.clipRect(0f, headerH, W, H)
        for (i in first..last) {
            val y = headerH + i * rowH - sy
            // The highlight spans the full width and is painted first, so later passes draw text
            // over it.
            if (isMyStatRow(rows[i].userId, me)) {
                fill.color = T.alpha(0xFF22D3EE.toInt(), 0.10); canvas.drawRect(0f, y, W, y + rowH, fill)
            }
            canvas.drawLine(0f, y + rowH, W, y + rowH, line) // row rule spans the player panel too
        }
        canvas.restore()

        // 2) Horizontally-panning non-player cells and header, in one layer so the edge fade can cut them.
        val saveLayer = canvas.saveLayer(nameW, 0f, W, H, null)
        canvas.save(); canvas.clipRect(nameW, headerH, W, H)
        for (i in first..last) {
            val row = rows[i]
            val y = headerH + i * rowH - sy
            val isMe = isMyStatRow(row.userId, me)
            for (c in columns.indices) {
                val x = nameW + colX[c] - sx
                // Skips columns lying wholly outside the visible strip.
                if (x > W || x + colW[c] < nameW) continue
                val text = formatStat(row.values[columns[c].key], columns[c].format)
                val active = columns[c].key == activeKey
                val p = if (active || isMe) cellBold else cell
                // Colour precedence: own row, then the active column, then a missing value, then
                // the default.
                p.color = when {
                    isMe -> 0xFF22D3EE.toInt()
                    active -> 0xFFF2F5F9.toInt()
                    row.values[columns[c].key] == null -> 0x52FFFFFF
                    else -> T.alpha(0xFFFFFFFF.toInt(), 0.82)
                }
                // Right-aligns the value, one pad in from the column's right edge.
                canvas.drawText(text, x + colW[c] - pad - p.measureText(text), baseline(y, rowH, p), p)
            }
        }
        canvas.restore()

        canvas.save(); canvas.clipRect(nameW, 0f, W, headerH)
        for (c in columns.indices) { // sticky header, same content pan
            val x = nameW + colX[c] - sx
            if (x > W || x + colW[c] < nameW) continue
            val active = columns[c].key == activeKey
            head.color = if (active) 0xFF22D3EE.toInt() else 0xFF8A94AD.toInt()
            val right = x + colW[c] - pad
            // Sorted column keeps room for an up/down chevron; right edges align.
            val textRight = if (active) right - px(ARROW_W + ARROW_GAP) else right
            canvas.drawText(columns[c].label, textRight - head.measureText(columns[c].label), baseline(0f, headerH, head), head)
            if (active) {
                val w = px(ARROW_W); val h = w * 0.62f; val tx = right - w; val cy = headerH / 2f
                arrow.reset()
                // desc points down; otherwise (asc or no sort) up.
                if (sort?.desc == true) { arrow.moveTo(tx, cy - h / 2); arrow.lineTo(tx + w, cy - h / 2); arrow.lineTo(tx + w / 2, cy + h / 2) }
                else { arrow.moveTo(tx, cy + h / 2); arrow.lineTo(tx + w, cy + h / 2); arrow.lineTo(tx + w / 2, cy - h / 2) }
                arrow.close()
                fill.color = 0xFF22D3EE.toInt(); canvas.drawPath(arrow, fill)
            }
        }
        canvas.restore()
        // Fades only while more content lies to the right; 0.5 px absorbs float error.
        if (sx < maxX() - 0.5f) { // scrollable hint: fade the right edge
            fade.shader = LinearGradient(W - px(28.0), 0f, W, 0f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(W - px(28.0), 0f, W, H, fade)
        }
        // Pops the layer and composites the faded cells onto the canvas.
        canvas.restoreToCount(saveLayer)

        // 3) Sticky player panel drawn over the already-painted scrolling cells.
        canvas.save(); canvas.clipRect(0f, headerH, nameW, H)
        for (i in first..last) { // body rows
            val row = rows[i]
            val y = headerH + i * rowH - sy
            val isMe = isMyStatRow(row.userId, me)
            if (isMe) {
                fill.color = 0xFF22D3EE.toInt()
                // A 3 dp accent bar, inset 8 dp from the top and bottom of the row.
                canvas.drawRect(0f, y + px(8.0), px(3.0), y + rowH - px(8.0), fill)
            }
            index.color = if (isMe) T.alpha(0xFF22D3EE.toInt(), 0.80) else 0x52FFFFFF
            val numText = "${i + 1}"
            canvas.drawText(numText, pad, baseline(y, rowH, index), index)
            // Names start past a rank column that is at least 20 dp wide, or the width of "99"
            // plus 6 dp, so names line up for two-digit ranks.
            val nameStart = pad + max(px(20.0), index.measureText("99") + px(6.0))
            val nameText = row.name
            val nameX = nameStart
            val np = if (isMe) nameBold else name
            np.color = if (isMe) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()
            // Leaves an 8 dp margin before the panel edge.
            val lines = nameLines(nameText, np, nameW - nameX - px(8.0))
            if (lines.size == 1) {
                canvas.drawText(lines[0], nameX, baseline(y, rowH, np), np)
            } else { // wrap onto two lines instead of one truncated line
                val fm = np.fontMetrics
                val lead = (fm.descent - fm.ascent) * 0.92f
                // Centres two lines of height lead in the row; top is the first baseline.
                val top = y + (rowH - lead * 2) / 2f - fm.ascent
                canvas.drawText(lines[0], nameX, top, np)
                canvas.drawText(lines[1], nameX, top + lead, np)
            }
        }
        canvas.restore()

        if (sx > 0f) { // pinned shadow marks horizontal scroll, not vertical rows
            shade.shader = LinearGradient(nameW, 0f, nameW + px(10.0), 0f,
                T.alpha(0xFF000000.toInt(), 0.35), 0x00000000, Shader.TileMode.CLAMP)
            canvas.drawRect(nameW, 0f, nameW + px(10.0), H, shade)
        }
        head.color = 0xFF8A94AD.toInt()
        // Drawn outside any clip, in the corner above the panel.
        canvas.drawText("PLAYER", pad, baseline(0f, headerH, head), head) // sticky corner
        // Header/body divider, then restore the row rule colour.
        line.color = T.alpha(0xFFFFFFFF.toInt(), 0.10); canvas.drawLine(0f, headerH, W, headerH, line)
        line.color = T.alpha(0xFFFFFFFF.toInt(), 0.07)
    }

    /** Split a long name into two lines at a space (trim overflow with an ellipsis). */
    private fun nameLines(full: String, p: TextPaint, room: Float): List<String> {
        // A name that fits is returned unchanged as one line.
        if (p.measureText(full) <= room) return listOf(full)
        val parts = full.trim().split(Regex("\\s+"))
        // A single word cannot wrap, so it is ellipsized onto one line.
        if (parts.size < 2) return listOf(TextUtils.ellipsize(full, p, room, TextUtils.TruncateAt.END).toString())
        var first = parts[0]
        var i = 1
        // Packs words greedily; for "Ana Maria Lopez", if "Ana Maria" fits but all three words do
        // not, first is "Ana Maria" and rest is "Lopez".
        while (i < parts.size && p.measureText("$first ${parts[i]}") <= room) { first += " ${parts[i]}"; i++ }
        val rest = parts.subList(i, parts.size).joinToString(" ")
        // Needed when even the first word alone is wider than room.
        if (p.measureText(first) > room) first = TextUtils.ellipsize(first, p, room, TextUtils.TruncateAt.END).toString()
        val restLine = TextUtils.ellipsize(rest, p, room, TextUtils.TruncateAt.END).toString()
        // rest is empty when every word fit after trimming, for example when only surrounding
        // spaces made the full string too wide.
        return if (rest.isEmpty()) listOf(first) else listOf(first, restLine)
    }

    private fun baseline(top: Float, h: Float, p: Paint): Float {
        // Centres the glyphs in the band by offsetting the midpoint by half of ascent plus
        // descent, where ascent is negative.
        val fm = p.fontMetrics; return top + h / 2 - (fm.ascent + fm.descent) / 2
    }

    // Sort chevron width and its gap to the header label, in dp.
    private companion object {
        const val ARROW_W = 7.0
        const val ARROW_GAP = 4.0
    }
}
