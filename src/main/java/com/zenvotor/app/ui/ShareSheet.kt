package com.zenvotor.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.SHARE_NETS
import com.zenvotor.app.core.ShareNet
import com.zenvotor.app.core.TraceCard
import com.zenvotor.app.core.TracePublish
import com.zenvotor.app.core.cardForRecipe
import com.zenvotor.app.core.normalizeCaption
import com.zenvotor.app.core.publishedTraceId
import com.zenvotor.app.core.shareFileName
import com.zenvotor.app.core.shareLayoutHeight
import com.zenvotor.app.core.shareText
import com.zenvotor.app.core.traceLink
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str
import java.io.File
import java.io.FileOutputStream

/**
 * Opens the trace sheet to publish [recipe] as a Trace. The trace id is read
 * from the reply (or from an error body that names one) and handed to
 * [onPublished].
 */
fun Context.showShareSheet(
    note: String,
    recipe: TracePublish,
    nav: Nav?,
    send: (String, (Api.Res) -> Unit) -> Unit,
    onPublished: (String) -> Unit,
) {
    val card = cardForRecipe(recipe)
    // On error, the reason and the body's traceId are both passed, so publishedTraceId can accept
    // an error reply that still names a trace.
    showTraceSheet(
        TraceSheet("publish to traces", note, card, null, false, null, "Publish to Traces", "Publishing…", "Published to Traces", null),
        nav,
        send,
        { r ->
            when (r) {
                is Api.Res.Ok -> publishedTraceId(r.json?.let { it.str("traceId") }, null, null)
                is Api.Res.Err -> publishedTraceId(null, r.reason, r.body?.let { it.str("traceId") })
            }
        },
        onPublished,
    )
}

/**
 * The shared publish/share sheet. With an action and [send] it shows a
 * caption field with Cancel and the action button; otherwise it shows the
 * published row. When the sheet has a card, network buttons share the
 * exported card image. [idOf] reads the trace id from the reply and
 * [onDone] receives it.
 */
fun Context.showTraceSheet(
    spec: TraceSheet,
    nav: Nav?,
    send: ((String, (Api.Res) -> Unit) -> Unit)?,
    idOf: (Api.Res) -> String?,
    onDone: (String) -> Unit,
) {
    val ctx: Context = this
    // The dialog needs an Activity. From any other context the sheet is silently not shown.
    val act = ctx as? Activity ?: return
    val card = spec.card
    var shareId = spec.shareId
    val body = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ctx.dsGlass(20)
        setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 16))
    }
    // Grab handle.
    body.addView(View(ctx).apply { background = flat(dpf(ctx, 2), T.alpha(0xFFFFFFFF.toInt(), 0.24), 0) },
        LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(ctx, 4) })
    body.addView(uiSheetTitle(ctx, spec.heading))
    if (spec.note.isNotBlank()) {
        body.addView(ctx.label(spec.note, 13.5f, 0xFF8A94AD.toInt())
            .apply { setPadding(dp(ctx, 2), 0, dp(ctx, 2), dp(ctx, 12)) })
    }
    val preview = FrameLayout(ctx)
    fun paintPreview() {
        preview.removeAllViews()
        if (card != null) {
            preview.addView(ctx.traceCardView(card, shareId), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        } else {
            val url = spec.photoUrl
            if (!url.isNullOrBlank()) {
                val img = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = ctx.dsGlass(16)
                    clipToOutline = true
                }
                // The photo is requested at the content width less 56 dp.
                val px = contentWidthPx(ctx) - dp(ctx, 56)
                val frame = UiAspectFrame(ctx, 4, 5, 0.5f)
                frame.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                preview.addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                Images.into(img, url, px)
            }
        }
    }
    paintPreview()
    // The preview container is attached only when there is a card or photo to show.
    if (card != null || !(spec.photoUrl.isNullOrBlank())) body.addView(preview, LinearLayout.LayoutParams(-1, -2))
    // Caption up to 280 characters, multi-line so it reads as text.
    val caption = uiInput(ctx, "Say something about this", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
        minLines = 2
        maxLines = 4
        gravity = Gravity.TOP or Gravity.START
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        // This limit matches the 280 passed to normalizeCaption when sending and sharing.
        filters = arrayOf(InputFilter.LengthFilter(280))
    }
    val help = fieldHelp(ctx, "", 0xFFF87171.toInt()).apply { visibility = View.GONE }
    val dialog = Dialog(act)
    var busy = false
    // This stays empty until a publish is started, then holds the normalized caption that was
    // sent.
    var caption280 = ""
    val primary = uiPrimary(ctx, spec.action.orEmpty()) { }
    val row = row(ctx, 0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 12), 0, 0) }
    val shareLabel = dsGroupLabel(ctx, if (spec.action == null) "share" else "also share", 20)
    val nets = row(ctx, 0, dp(ctx, 8))
    // Hint under the network row.
    val notice = ctx.label("", 12f, 0xFF8A94AD.toInt()).apply {
        visibility = View.GONE
        setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 2), 0)
    }

    fun paintBareHint() {
        // The hint only makes sense when a share id exists, because only then is there a link to
        // send with the caption.
        if (shareId != null) {
            notice.text = "X also gets your caption and the link"
            notice.visibility = View.VISIBLE
        }
    }

    fun paintOpenRow(openId: String?): View {
        // With no id the row is shown without its Open affordance.
        val onOpen: (() -> Unit)? = if (openId == null) null else {
            {
                close(ctx, caption, dialog)
                // Open the trace in its context: an organisation, a club, or the user's own feed.
                if (nav != null) {
                    val openContext = spec.openContext
                    nav.push(
                        when (openContext?.first) {
                            "organization" -> FeedScreen(ctx, nav, null, openId, openContext!!.second)
                            "club" -> FeedScreen(ctx, nav, null, openId, clubId = openContext!!.second)
                            else -> FeedScreen(ctx, nav, Config.userId(ctx), openId)
                        },
                    )
                }
            }
        }
        return ctx.publishedRow(spec.doneLabel, onOpen)
    }
    fun settle(id: String) {
        // With keepShareId the card and link keep the spec's id instead of the newly published
        // one.
        if (!spec.keepShareId) shareId = id
        // The card is repainted so it shows the id that is now current.
        paintPreview()
        // Swap the caption and buttons for the published row, in the caption's place.
        val at = body.indexOfChild(caption)
        body.removeView(caption)
        body.removeView(row)
        body.addView(paintOpenRow(id), at, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        // Once published there is no action left, so "also share" becomes "SHARE".
        shareLabel.text = "SHARE"
        paintBareHint()
        onDone(id)
    }

    if (spec.action != null && send != null) {
        body.addView(caption, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        // Cancel closes the sheet unless a publish is in flight.
        val cancel = ctx.label("Cancel", 15f, 0x99FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(ctx, 52)
            setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0)
            background = rectRipple(ctx, dpf(ctx, 999), null)
            isClickable = true
            setOnClickListener { if (!busy) close(ctx, caption, dialog) }
        }
        row.addView(cancel, LinearLayout.LayoutParams(-2, -2))
        row.addView(primary, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(row, LinearLayout.LayoutParams(-1, -2))
    } else {
        body.addView(paintOpenRow(spec.openId), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    }
    body.addView(help, LinearLayout.LayoutParams(-1, -2))
    if (card != null) {
        body.addView(shareLabel)
        for (net in SHARE_NETS) {
            val b = ctx.netButton(net) {
                // Network buttons do nothing while a publish is running.
                if (busy) return@netButton
                // A network the user does not have is not offered as a working target.
                if (!ctx.appInstalled(net.pkg)) {
                    help.text = "${net.label} is not installed on this phone."
                    help.visibility = View.VISIBLE
                    return@netButton
                }
                val file = ctx.exportTraceCard(card, shareId)
                if (file == null) {
                    help.text = "Could not prepare the picture."
                    help.visibility = View.VISIBLE
                    return@netButton
                }
                // The intent carries the exported card and the caption; the
                // user posts from the network's own screen.
                val cap = if (spec.action != null && caption.parent != null) normalizeCaption(caption.text?.toString(), 280) else caption280
                val text = shareText(net, cap, traceLink(Config.siteBase(ctx), shareId))
                if (!ctx.shareImageTo(net, file, text)) {
                    help.text = "${net.label} did not accept the picture."
                    help.visibility = View.VISIBLE
                } else help.visibility = View.GONE
            }
            // An absent network stays but reads quieter.
            if (!ctx.appInstalled(net.pkg)) b.alpha = 0.45f
            nets.addView(b, LinearLayout.LayoutParams(0, dp(ctx, 48), 1f))
        }
        body.addView(nets, LinearLayout.LayoutParams(-1, -2))
        body.addView(notice, LinearLayout.LayoutParams(-1, -2))
        paintBareHint()
    }
    primary.setOnClickListener {
        // This ignores repeat taps while a publish is in flight, and sheets that have no action or
        // sender.
        if (busy || send == null || spec.action == null) return@setOnClickListener
        caption280 = normalizeCaption(caption.text?.toString(), 280)
        busy = true
        primary.alpha = 0.5f
        primary.text = spec.busyLabel
        help.visibility = View.GONE
        // The callback clears busy and restores the button before reading the id, so a failed
        // publish can be retried.
        send(caption280) { r ->
                busy = false
                primary.alpha = 1f
                primary.text = spec.action
                val id = idOf(r)
                // The sheet changes to the published state only when idOf finds an id.
                if (id != null) settle(id)
                else {
                    help.text = when {
                        // This server reason gets its own message. Other errors show the server's
                        // message.
                        r is Api.Res.Err && r.reason == "match_not_terminal" -> "This match is not finished yet."
                        r is Api.Res.Err -> r.message
                        else -> "Done, but the server did not say where."
                    }
                    help.visibility = View.VISIBLE
                }
            }
    }
    // Swipe-down dismissal wraps the scrolling sheet and is blocked while busy.
    val sheetScroll = ScrollView(ctx).apply { isFillViewport = false }
    // The sheet content is padded off the floating card's edges, then scrolls as one if it grows.
    val inset = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 14))
        addView(body, LinearLayout.LayoutParams(-1, -2))
    }
    sheetScroll.addView(inset)
    // Swipe dismissal is refused while busy, matching Cancel.
    val swipe = SwipeDownFrame(ctx, sheetScroll, { !busy }) { close(ctx, caption, dialog) }
    swipe.addView(sheetScroll, FrameLayout.LayoutParams(-1, -2))
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(swipe)
    dialog.setCanceledOnTouchOutside(true)
    dialog.window?.let { w ->
        // Turn the default dialog into a floating sheet at the bottom of the screen.
        w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        w.setLayout(sheetWidthPx(act), WindowManager.LayoutParams.WRAP_CONTENT)
        w.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The window resizes for the keyboard so the caption field stays above it.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    // If show throws, no sheet appears and no error is raised.
    try {
        dialog.show()
    } catch (_: Throwable) {
    }
}

/**
 * Hides the keyboard, then dismisses the sheet; either step may fail quietly.
 */
private fun close(ctx: Context, caption: EditText, dialog: Dialog) {
    // The keyboard is hidden first, while the caption still has the dialog's window token.
    // Dismissing first would leave a stale token.
    try {
        ((ctx as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(caption.windowToken, 0)
    } catch (_: Throwable) {
    }
    try {
        dialog.dismiss()
    } catch (_: Throwable) {
    }
}

/**
 * The published confirmation row: a ring-check, the confirmation, and, when
 * [onOpen] is given, an Open affordance.
 */
fun Context.publishedRow(text: String = "Published to Traces", onOpen: (() -> Unit)?): View {
    val ctx: Context = this
    return row(ctx, 0, dp(ctx, 12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = rectRipple(ctx, dpf(ctx, 14), homeWell(ctx, 14))
        setPadding(dp(ctx, 14), 0, dp(ctx, 12), 0)
        minimumHeight = dp(ctx, 52)
        // The confirmation mark: a ring with a check.
        addView(FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(ctx, 1.5), 0x99FFFFFF.toInt())
            }
            addView(icon(ctx, R.drawable.ic_check, 0xFFF2F5F9.toInt(), 14), FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
        // Fit the sentence rather than truncating it.
        addView(ctx.label(text, 14f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 13.5f) }, LinearLayout.LayoutParams(0, -2, 1f))
        if (onOpen != null) {
            addView(row(ctx, 0, dp(ctx, 4)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ctx.label("Open", 13.5f, 0xFF22D3EE.toInt(), true))
                addView(
                    icon(ctx, R.drawable.ic_chevron_right, 0xFF22D3EE.toInt(), 14),
                    LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)),
                )
            })
            isClickable = true
            setOnClickListener { onOpen() }
        }
    }
}

/**
 * One network's share button: its glyph, plus its name except for X.
 */
private fun Context.netButton(net: ShareNet, onTap: () -> Unit): View {
    val ctx: Context = this
    return row(ctx, 0, dp(ctx, 8)).apply {
        gravity = Gravity.CENTER
        // A 999 dp radius rounds any button height into a pill.
        var rpx = dpf(ctx, 999)
        background = rectRipple(
            ctx, rpx,
            LiquidGlass(rpx, maxOf(1f, dpf(ctx, 0.75f))),
        )
        isClickable = true
        contentDescription = net.label
        setOnClickListener { onTap() }
        val glyph = when (net) {
            ShareNet.FACEBOOK -> R.drawable.ic_share_facebook
            ShareNet.INSTAGRAM -> R.drawable.ic_share_instagram
            ShareNet.X -> R.drawable.ic_share_x
        }
        addView(ImageView(ctx).apply {
            setImageResource(glyph)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
        // X shows only its glyph.
        if (net != ShareNet.X) {
            addView(ctx.label(net.label, 13.5f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1 })
        }
    }
}

/**
 * Exports the trace card to a PNG in the share cache folder, rendered onto a
 * 1200x628 bitmap. Returns null on any failure.
 */
fun Context.exportTraceCard(card: TraceCard, id: String?): File? {
    val ctx: Context = this
    // Any exception while laying out, drawing or writing yields null. The share button then
    // reports that the picture could not be prepared.
    return runCatching {
        val w = dp(ctx, 460)
        val h = shareLayoutHeight(w)
        val v = ctx.traceCardView(card, id, true)
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        // Scale the laid-out card onto the full export surface.
        val bmp = Bitmap.createBitmap(1200, 628, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(0xFF05070B.toInt())
        // This scales the laid-out card to the fixed 1200x628 surface, for example 1200/920 ≈ 1.30
        // across when 460 dp is 920 px. The two axes scale equally only when h/w matches 628/1200.
        canvas.scale(1200f / w, 628f / h)
        v.draw(canvas)
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val name = shareFileName(id, System.currentTimeMillis())
        // Keep only the newest export in the folder.
        dir.listFiles()?.forEach { if (it.name != name) it.delete() }
        val file = File(dir, name)
        FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // The bitmap is only needed until it is compressed. The stream is already closed by use.
        bmp.recycle()
        file
    }.getOrNull()
}

fun Context.appInstalled(pkg: String): Boolean =
    try {
        // Any exception here, not only a missing package, counts as not installed.
        packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: Throwable) {
        false
    }

/**
 * Sends the exported image (and [text], when given) straight to [net]'s app
 * through the app's share content authority. False when the app refuses it.
 */
fun Context.shareImageTo(net: ShareNet, file: File, text: String?): Boolean {
    // The URI carries only the file name under the package's ".share" authority. It must name a
    // file that exportTraceCard wrote into cacheDir/share.
    val uri = Uri.parse("content://" + packageName + ".share/" + file.name)
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "image/png"
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
    // The read-grant flag applies to URIs in the clip data, so the stream URI is also put there.
    // Without it the receiving app could get the URI but not read the file.
    intent.clipData = ClipData.newRawUri(null, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Starting an activity from a non-Activity context needs a new task.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only this network's app can receive the intent. If that app is missing, startActivity throws
    // and the method returns false.
    intent.setPackage(net.pkg)
    return try {
        startActivity(intent)
        true
    } catch (_: Throwable) {
        false
    }
}

/**
 * The share action: a 32 dp rounded well holding the publish glyph, in a
 * 44 dp cell; the caller supplies the tap.
 */
fun Context.shareAnchor(onTap: () -> Unit): FrameLayout {
    val ctx: Context = this
    val well = FrameLayout(ctx).apply {
        background = homeWell(ctx, 10)
        addView(icon(ctx, R.drawable.ic_publish, 0xFFF2F5F9.toInt(), 16), FrameLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16), Gravity.CENTER))
    }
    return FrameLayout(ctx).apply {
        addView(well, FrameLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32), Gravity.CENTER))
        isClickable = true
        contentDescription = "Publish to Traces"
        setOnClickListener { onTap() }
    }.apply { layoutParams = LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)) }
}
