/*
 * Fetches one player's night card for a tournament, paints it into a fixed-size bitmap and offers
 * that bitmap for sharing. view() lays out a title and a slot holding a loading label. The
 * Api.nightCard callback then replaces the slot's contents with an error message or, once
 * parseNightCardJson returns a card, calls show(). show() paints the card with drawNightCard,
 * stores the bitmap in a field and wires a Share button to share(). share() writes that stored
 * bitmap to a PNG in the cache and opens a chooser, so it does nothing until show() has run.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvotor.app.core.NightCardData
import com.zenvotor.app.core.nightCardAvg
import com.zenvotor.app.core.nightCardDate
import com.zenvotor.app.core.nightCardDelta
import com.zenvotor.app.core.nightCardFacts
import com.zenvotor.app.core.nightCardShown
import com.zenvotor.app.core.nightCardSpark
import com.zenvotor.app.core.nightCardSubline
import com.zenvotor.app.net.Api
import java.io.File

/**
 * Night review shown as a card. The image is drawn on an offscreen
 * 1080x1920 canvas and shown whole (ImageView FIT_CENTER), so the thing
 * shown on screen is the thing that gets shared.
 * Shares as a PNG through a content URI (cacheDir/share, authority
 * <package>.share).
 */
private const val NC_W = 1080
/**
 * Together with NC_W this gives a 9:16 canvas; every coordinate in drawNightCard is an absolute
 * pixel in this space.
 */
private const val NC_H = 1920
/**
 * This is the left and right margin, so the right edge used for right-aligned text is 1080 - 66 =
 * 1014.
 */
private const val NC_PAD = 66f

class NightCardScreen(
    ctx: Context, private val nav: Nav, private val tournamentId: String,
) : Screen(ctx) {

    override val parentTitle = "event"

    private var card: NightCardData? = null
    /**
     * This is set only by show(); share() reads it and returns early while it is null.
     */
    private var bitmap: Bitmap? = null
    private val body = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(32))
    }

    override fun view(): View {
        body.addView(ctx.label("Your night card", 16f, 0xFFF2F5F9.toInt(), true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val slot = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        body.addView(slot, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ctx.dp(12) })
        // This placeholder lives in slot and is removed by removeAllViews as soon as the request
        // answers.
        slot.addView(ctx.label("Loading…", 13.5f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(0, ctx.dp(40), 0, 0)
        })

        Api.nightCard(ctx, tournamentId) { r ->
            slot.removeAllViews()
            when (r) {
                is Api.Res.Ok -> {
                    // A success with no JSON and a JSON that fails to parse both end in the same
                    // generic message.
                    val c = r.json?.let { parseNightCardJson(it) }
                    if (c == null) {
                        slot.addView(ctx.label(
                            "Couldn't load the card. Try again in a moment.", 13.5f, 0x99FFFFFF.toInt()
                        ).apply { gravity = Gravity.CENTER })
                    } else {
                        card = c
                        show(slot, c)
                    }
                }
                is Api.Res.Err -> {
                    // Only a 404 gets the "no counted matches" wording; every other error code
                    // gets the retry message.
                    val msg = if (r.code == 404)
                        "No night card here — you have no counted matches in this event."
                    else "Couldn't load the card. Try again in a moment."
                    slot.addView(ctx.label(msg, 13.5f, 0x99FFFFFF.toInt()).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ctx.dp(40), 0, 0)
                    })
                }
            }
        }
        return screenScroll(ctx, body)
    }

    /** Show the painted card plus the share button. */
    private fun show(slot: LinearLayout, c: NightCardData) {
        val bmp = drawNightCard(c)
        bitmap = bmp
        val iv = ImageView(ctx).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true          // keep the 9:16 aspect inside WRAP_CONTENT
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The description reuses the same subline text that drawNightCard paints, so screen
            // readers hear what the image shows.
            contentDescription = "Night card · ${c.playerName} · ${
                nightCardSubline(c.placeLabel, c.placeOf, c.eventName)}"
            // Rounded 28dp corners.
            clipToOutline = true
            // The outline is rebuilt from the view's current size, and the 28dp radius is
            // converted to pixels through dpf.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val w = view.width
                    val h = view.height
                    val r = ctx.dpf(28)
                    outline.setRoundRect(0, 0, w, h, r)
                }
            }
        }
        slot.addView(iv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // At most one hint is shown, and not-ready takes priority; the note about place appears
        // only for a ready card with no placeLabel.
        if (!c.ready) {
            slot.addView(ctx.label(
                "You still have matches to play — the card fills in as you go.",
                13.5f, 0xFFFCCB4F.toInt()
            ).apply { gravity = Gravity.CENTER; setPadding(0, ctx.dp(12), 0, 0) })
        } else if (c.placeLabel == null) {
            slot.addView(ctx.label(
                "Your place appears when the event is closed.", 13.5f, 0x99FFFFFF.toInt()
            ).apply { gravity = Gravity.CENTER; setPadding(0, ctx.dp(12), 0, 0) })
        }
        // The button passes c only for the file name; the pixels shared come from the bitmap
        // field.
        slot.addView(uiPrimary(ctx, "Share") { share(c) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ctx.dp(16) })
    }

    /** Save the bitmap as a PNG and hand it to the system share sheet via
     *  a content URI. */
    private fun share(c: NightCardData) {
        val bmp = bitmap ?: return
        try {
            val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
            // The file name keeps the first 8 characters of the tournament id, and a shorter id is
            // used whole.
            val name = "zenvotor-night-${c.tournamentId.take(8)}.png"
            // Keep the directory tidy — only the current card is cached.
            dir.listFiles()?.forEach { if (it.name != name) it.delete() }
            val file = File(dir, name)
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The URI is built by hand from the package name, so its path is only the file name
            // inside the share directory.
            val uri = Uri.parse("content://${ctx.packageName}.share/$name")
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Read-grant flags cover URIs in an intent's data and ClipData, so the stream URI
                // is also put into ClipData.
                clipData = ClipData.newRawUri(null, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "Share your night card")
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
        } catch (e: Throwable) {
            windowSnack(ctx, "Couldn't share the card from this phone.", 0xFFF87171.toInt())
        }
    }

    // -------- the painted card --------------------------------------

    private fun Canvas.text(s: String, x: Float, y: Float, size: Float, color: Int, strong: Boolean = true,
                            align: Paint.Align = Paint.Align.LEFT, spacing: Float = 0f): Paint {
        // A fresh Paint is made on each call, and y is the text baseline. strong selects
        // Fonts.strong; otherwise the normal-weight digits face is used.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (strong) Fonts.strong else Fonts.digits(Typeface.NORMAL)
            textAlign = align
            letterSpacing = spacing
        }
        drawText(s, x, y, p)
        return p
    }

    /** Ellipsize to [max] chars with a Unicode ellipsis. */
    private fun clip(s: String, max: Int): String =
        if (s.length > max) s.take(max - 1).trimEnd() + "…" else s

    /**
     * This paints the card top to bottom at fixed y positions: brand row, name, hero average,
     * sparkline, match rows, fact pills and footer.
     */
    private fun drawNightCard(c: NightCardData): Bitmap {
        val bmp = Bitmap.createBitmap(NC_W, NC_H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val W = NC_W.toFloat(); val H = NC_H.toFloat(); val pad = NC_PAD
        val right = W - pad

        // background
        cv.drawRect(0f, 0f, W, H, Paint().apply {
            // The vertical gradient runs over the full 1920px height, from the lighter top colour
            // to the darker bottom colour.
            shader = LinearGradient(0f, 0f, 0f, H,
                0xFF0B1020.toInt(), 0xFF05070B.toInt(), Shader.TileMode.CLAMP)
        })

        // brand lockup
        var y = 70f
        val logo = RectF(pad, y, pad + 66f, y + 66f)
        cv.drawRoundRect(logo, 18f, 18f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Setting color resets alpha to that of the color value, so alpha must be set after it
            // here.
            color = 0xFF9B6BFF.toInt(); alpha = 216
        })
        cv.text(clip(c.hostName ?: "Zenvotor", 26), pad + 88f, y + 44f, 36f, 0x99FFFFFF.toInt())
        cv.text(nightCardDate(c.atIso), right, y + 44f, 32f, 0x99FFFFFF.toInt(),
            align = Paint.Align.RIGHT, spacing = 0.2f)
        // After this y is 182, which puts the name baseline at 262 and the subline baseline at
        // 330.
        y += 66f + 46f

        // player name + subline
        cv.text(clip(c.playerName, 20), pad, y + 80f, 80f, 0xFFF2F5F9.toInt())
        cv.text(clip(nightCardSubline(c.placeLabel, c.placeOf, c.eventName), 40),
            pad, y + 148f, 38f, 0x99FFFFFF.toInt(), strong = false)

        // hero average
        val avgStr = nightCardAvg(c.average)
        val heroY = 600f
        cv.drawText(avgStr, pad, heroY, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 250f
            typeface = Fonts.strong
            letterSpacing = -0.024f
            // measureText runs inside apply after textSize, typeface and letterSpacing are set, so
            // the five-stop gradient spans exactly the width of the digits, however many there
            // are.
            shader = LinearGradient(pad, 0f, pad + measureText(avgStr), 0f,
                intArrayOf(0xFFF031FC.toInt(), 0xFF9225F3.toInt(), 0xFF5D24FB.toInt(),
                    0xFF2774FD.toInt(), 0xFF1FD6FD.toInt()),
                null, Shader.TileMode.CLAMP)
        })

        // caption and delta, right aligned with the digits
        cv.text("3-DART AVG", right, heroY - 80f, 30f, 0xFF8A94AD.toInt(),
            align = Paint.Align.RIGHT, spacing = 0.2f)
        // A null result draws no delta; otherwise first is the text and second picks green over
        // red.
        val delta = nightCardDelta(c.average, c.usualAverage)
        if (delta != null) {
            cv.text(delta.first, right, heroY - 20f, 42f,
                if (delta.second) 0xFF22C55E.toInt() else 0xFFF87171.toInt(), align = Paint.Align.RIGHT)
        }

        // sparkline with the usual-average dashed reference line
        val sw = W - pad * 2
        val sTop = 740f
        val sh = 210f
        // The points and tick come back in box-local coordinates and are shifted by pad and sTop
        // when drawn.
        val (pts, tickY) = nightCardSpark(c.matches.map { it.average }, c.usualAverage, sw.toDouble(), sh.toDouble())
        tickY?.let {
            cv.drawLine(pad, it.toFloat() + sTop, sw + pad, it.toFloat() + sTop,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0x2EFFFFFF
                    strokeWidth = 3f
                    pathEffect = DashPathEffect(floatArrayOf(9f, 12f), 0f)
                })
        }
        // A line needs at least two points; with only one point, only the end dot below is drawn.
        if (pts.size > 1) {
            val path = Path()
            pts.forEachIndexed { i, (px, py) ->
                val x = px.toFloat() + pad
                val yy = sTop + py.toFloat()
                if (i == 0) path.moveTo(x, yy) else path.lineTo(x, yy)
            }
            // The fill copies the stroke path and closes it along the box bottom at y 950, so the
            // gradient fades under the curve.
            val fill = Path(path)
            fill.lineTo(pts.last().first.toFloat() + pad, sTop + sh)
            fill.lineTo(pts.first().first.toFloat() + pad, sTop + sh)
            fill.close()
            cv.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, sTop, 0f, sTop + sh,
                    0x599B6BFF, 0x009B6BFF, Shader.TileMode.CLAMP)
            })
            cv.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 9f
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                shader = LinearGradient(pad, 0f, pad + sw, 0f,
                    0xFF9B6BFF.toInt(), 0xFF22D3EE.toInt(), Shader.TileMode.CLAMP)
            })
        }
        // The dot marks the last point even when there is only one.
        pts.lastOrNull()?.let { (px, py) ->
            cv.drawCircle(px.toFloat() + pad, sTop + py.toFloat(), 14f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22D3EE.toInt() })
        }

        // match panel
        y = 1002f
        val shown = nightCardShown(c.matches, 5)
        cv.text("MATCH 1", pad, y, 28f, 0x52FFFFFF, spacing = 0.1f)
        c.usualAverage?.let {
            cv.text("- - usual ${nightCardAvg(it)}", W / 2f, y, 28f,
                0x52FFFFFF, align = Paint.Align.CENTER, spacing = 0.1f)
        }
        // The right header shows the stage of the last shown match, uppercased and clipped, or
        // nothing when no match is shown.
        cv.text(clip((shown.lastOrNull()?.stage ?: "").uppercase(), 16), right, y, 28f,
            0x52FFFFFF, align = Paint.Align.RIGHT, spacing = 0.1f)
        // The divider sits at 1040, and the rows hang from it.
        y += 38f
        cv.drawLine(pad, y, right, y, Paint().apply { color = 0x1AFFFFFF; strokeWidth = 3f })

        for ((i, m) in shown.withIndex()) {
            // Each row is 118px tall. Row 0 has its opponent baseline at 1096, its stage at 1136,
            // its score right-aligned at x 824 and its average at the right edge.
            val my = y + i * 118f
            cv.text(clip(m.opponent ?: "Opponent", 22), pad, my + 56f, 42f,
                0xFFF2F5F9.toInt(), strong = false)
            cv.text(clip(m.stage ?: "", 26), pad, my + 96f, 30f, 0xFF8A94AD.toInt())
            cv.text("${m.legsWon}–${m.legsLost}", 824f, my + 72f, 48f,
                if (m.won) 0xFF22C55E.toInt() else 0xFFF87171.toInt(), align = Paint.Align.RIGHT)
            cv.text(nightCardAvg(m.average), right, my + 72f, 40f,
                0x99FFFFFF.toInt(), align = Paint.Align.RIGHT)
            cv.drawLine(pad, my + 118f, right, my + 118f, Paint().apply {
                color = 0x1AFFFFFF; strokeWidth = 3f
            })
        }
        // With five rows this gives 1040 + 590 + 40 = 1670 as the pills' top edge.
        y += shown.size * 118f + 40f

        // fact pills
        var px = pad
        // Pills are laid left to right on one line, each as wide as its text plus 32px on each
        // side, with 22px gaps. For example, a 200px label gives a 264px pill, and the next pill
        // starts 286px further right.
        for ((label, gold) in nightCardFacts(c.highestCheckout, c.count180, c.bestLegDarts)) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 34f; typeface = Fonts.strong
                color = if (gold) 0xFFFCCB4F.toInt() else 0xFFF2F5F9.toInt(); textAlign = Paint.Align.CENTER
            }
            val tw = p.measureText(label) + 64f
            val r = RectF(px, y, px + tw, y + 84f)
            // A 42px corner radius on an 84px-high rect makes both ends full semicircles.
            cv.drawRoundRect(r, 42f, 42f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 3f
                color = if (gold) 0x73FCCB4F else 0x1AFFFFFF
            })
            cv.drawText(label, px + tw / 2f, y + 54f, p)
            px += tw + 22f
        }

        // footer: brand + match and leg record
        y = 1850f
        cv.text("ZENVOTOR", pad, y, 32f, 0x99FFFFFF.toInt(), spacing = 0.44f)
        cv.text("${c.matchesWon}–${c.matchesLost} · ${c.legsWon}–${c.legsLost} LEGS",
            right, y, 30f, 0x52FFFFFF, align = Paint.Align.RIGHT, spacing = 0.16f)
        return bmp
    }
}
