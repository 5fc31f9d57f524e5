package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View
import com.zenvotor.app.R

/** A club-color swatch: half [fillColor] (top-left) and half [halfColor] (bottom-right), a solid
 * circle when [fillColor] == [halfColor], ringed in the accent when [on], with a small white
 * check on the selected swatch. */
class ClubColorDot(
    ctx: Context,
    private val fillColor: Int,
    private val halfColor: Int,
    private val on: Boolean,
) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val half = Path()
    /**
     * If the drawable cannot load, check is null and only the ring is drawn. mutate() keeps the
     * white tint from reaching other users of the same drawable.
     */
    private val check: Drawable? = runCatching {
        ctx.getDrawable(R.drawable.ic_check)?.mutate()?.also { it.setTint(Color.WHITE) }
    }.getOrNull()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = context.dpf(20)   // 20dp radius of the clipped dot
        clip.reset()
        clip.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        paint.style = Paint.Style.FILL
        // Base: the primary colour fills the whole circle; the secondary overlays the lower-right
        // half.
        paint.color = fillColor
        canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint)
        half.reset()
        // This triangle joins the top-right, bottom-right and bottom-left corners of the bounding
        // square. Inside the circular clip, its diagonal splits the dot into two equal halves.
        half.moveTo(cx + r, cy - r); half.lineTo(cx + r, cy + r); half.lineTo(cx - r, cy + r); half.close()
        paint.color = halfColor
        canvas.drawPath(half, paint)
        // The clip is restored before the ring is drawn. The ring sits at r + 3.5dp, outside the
        // clip, and would otherwise be cut away.
        canvas.restore()
        if (on) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = context.dpf(2.5); paint.color = 0xFFF2F5F9.toInt()
            canvas.drawCircle(cx, cy, r + context.dpf(3.5), paint)
            check?.let {
                // The check is a 20dp square centred on the dot.
                val hs = context.dp(20) / 2
                it.setBounds((cx - hs).toInt(), (cy - hs).toInt(), (cx + hs).toInt(), (cy + hs).toInt())
                it.draw(canvas)
            }
        }
    }
}
