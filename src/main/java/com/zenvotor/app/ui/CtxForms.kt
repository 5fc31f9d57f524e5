package com.zenvotor.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.net.Images

// The same helpers called with the Context (or the view) as the first argument, as many screens
// call them. They live in their own file so their JVM names do not clash with the extensions.

// UiBasics
/** Takes [v] out of its current parent so it can be added again (rebuilt trees reuse views). */
internal fun <T : View> free(v: T): T = v.apply { (parent as? ViewGroup)?.removeView(this) }
internal fun setTextIfChanged(v: TextView, t: CharSequence) = v.setTextIfChanged(t)
internal fun uiFitOneLine(v: TextView, minSp: Float) = v.uiFitOneLine(minSp)
internal fun uiCappedSp(ctx: Context, sp: Float) = ctx.uiCappedSp(sp)
internal fun uiColDp(ctx: Context, dpW: Int) = ctx.uiColDp(dpW)

// UiButtons
internal fun uiPrimary(ctx: Context, text: String, action: () -> Unit) = ctx.uiPrimary(text, action)
internal fun uiSecondary(ctx: Context, text: String, action: () -> Unit) = ctx.uiSecondary(text, action)
internal fun uiAccentSecondary(ctx: Context, text: String, action: () -> Unit) = ctx.uiAccentSecondary(text, action)
internal fun uiDestructive(ctx: Context, text: String, action: () -> Unit) = ctx.uiDestructive(text, action)
internal fun uiTertiary(ctx: Context, text: String, action: () -> Unit) = ctx.uiTertiary(text, action)
internal fun uiTertiaryDanger(ctx: Context, text: String, action: () -> Unit) = ctx.uiTertiaryDanger(text, action)
internal fun dsSecondaryButton(ctx: Context, icon: Int, text: String, enabled: Boolean, action: () -> Unit) =
    ctx.dsSecondaryButton(icon, text, enabled, action)
internal fun uiButtonPair(ctx: Context, a: View, b: View, topDp: Int = 0) = ctx.uiButtonPair(a, b, topDp)

// UiSheets
internal fun uiFormSheet(ctx: Context, title: String, build: (LinearLayout, () -> Unit) -> Unit) = ctx.uiFormSheet(title, build)

// UiFeedback
internal fun uiSnackbar(v: View, text: String, tone: Int = T.TEXT, action: String? = null, onAction: (() -> Unit)? = null) =
    v.uiSnackbar(text, tone, action, onAction)
internal fun uiSkeleton(ctx: Context, h: Int, r: Int = S.R_CARD) = ctx.uiSkeleton(h, r)
internal fun uiSkeletonLine(ctx: Context, frac: Float, height: Int, bottom: Int) = ctx.uiSkeletonLine(frac, height, bottom)
internal fun uiPartEmpty(ctx: Context, icon: Int, title: String, sub: String? = null, ctaTitle: String? = null, onCta: (() -> Unit)? = null) =
    ctx.uiPartEmpty(icon, title, sub, ctaTitle, onCta)
internal fun uiGoneState(ctx: Context, icon: Int, title: String, sub: String?, cta: String, onCta: () -> Unit) =
    ctx.uiGoneState(icon, title, sub, cta, onCta)
internal fun uiErrorState(ctx: Context, title: String = "Couldn't load this", sub: String = "Check the connection and try again.", retry: () -> Unit) =
    ctx.uiErrorState(title, sub, retry)

// UiFaces
internal fun markSquare(ctx: Context, name: String, sizeDp: Int, radiusDp: Int, url: String?) =
    ctx.markSquare(name, sizeDp, radiusDp, url)
internal fun flagBadge(ctx: Context, code: String?, dpPx: Int) = ctx.flagBadge(code, dpPx)
internal fun faceWithFlag(ctx: Context, name: String, sizeDp: Int, url: String?, badge: String?, userId: String? = null) =
    ctx.faceWithFlag(name, sizeDp, url, badge, userId)

// DsKit
internal fun dsGlass(ctx: Context, radius: Int, edgeTop: Int = T.alpha(WHITE, 0.12), edgeBottom: Int = T.alpha(WHITE, 0.05),
                     top: Int = T.SURFACE_TOP, bottom: Int = T.SURFACE_BOTTOM) = ctx.dsGlass(radius, edgeTop, edgeBottom, top, bottom)
internal fun dsIconTile(ctx: Context, res: Int, tint: Int, box: Int, icon: Int) = ctx.dsIconTile(res, tint, box, icon)
internal fun uiSectionHead(ctx: Context, text: String, action: String? = null, onAction: (() -> Unit)? = null) =
    ctx.uiSectionHead(text, action, onAction)
internal fun dsCountHead(ctx: Context, title: String, count: Int?, topDp: Int = S.SECTION) = ctx.dsCountHead(title, count, topDp)
internal fun dsPageTitle(ctx: Context, title: String, sub: String? = null, onBack: (() -> Unit)? = null) = ctx.dsPageTitle(title, sub, onBack)
internal fun dsPageTitleWith(ctx: Context, title: String, sub: String?, trailing: View?) = ctx.dsPageTitleWith(title, sub, trailing)
internal fun uiSettingCard(ctx: Context, rows: List<View>) = ctx.uiSettingCard(rows)
internal fun uiToneCard(ctx: Context, tone: UiCardTone) = ctx.uiToneCard(tone)
internal fun uiCaption(ctx: Context, text: String, required: Boolean = false, top: Int = 0) = ctx.uiCaption(text, required, top)
internal fun uiPinnedBar(ctx: Context) = ctx.uiPinnedBar()
internal fun uiStatusChip(ctx: Context, text: String, tone: ChipTone) = ctx.uiStatusChip(text, tone)
internal fun fieldGlass(ctx: Context, border: Int) = ctx.fieldGlass(border)
internal fun dsOutlinePill(ctx: Context, text: String, color: Int, action: () -> Unit) = ctx.dsOutlinePill(text, color, action)

// Theme
internal fun dp(ctx: Context, v: Number) = ctx.dp(v)
internal fun dpf(ctx: Context, v: Number) = ctx.dpf(v)
internal fun isTablet(ctx: Context) = ctx.isTablet()
internal fun isLandscape(ctx: Context) = ctx.isLandscape()
internal fun contentWidthPx(ctx: Context) = ctx.contentWidthPx()
internal fun sheetWidthPx(ctx: Context) = ctx.sheetWidthPx()
internal fun tabletSplit(ctx: Context) = ctx.tabletSplit()
internal fun bubbleMaxPx(ctx: Context) = ctx.bubbleMaxPx()
internal fun caption(ctx: Context, text: String, color: Int = 0x52FFFFFF, sizeSp: Float = 10.5f) = ctx.caption(text, color, sizeSp)
internal fun label(ctx: Context, text: String, sizeSp: Float = 14f, color: Int = 0xFFF2F5F9.toInt(), bold: Boolean = false, mono: Boolean = false) =
    ctx.label(text, sizeSp, color, bold).apply { if (mono) typeface = Fonts.digits(if (bold) 1 else 0) }
internal fun number(ctx: Context, text: String, sizeSp: Float, color: Int = 0xFFF2F5F9.toInt()) = ctx.number(text, sizeSp, color)
internal fun column(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.column(padPx, gapPx)
internal fun row(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.row(padPx, gapPx)

// Icons
fun roundRipple(ctx: Context) = ctx.roundRipple()
fun rectRipple(ctx: Context, radiusPx: Float, content: Drawable?) = ctx.rectRipple(radiusPx, content)
fun icon(ctx: Context, res: Int, color: Int = 0xFFF2F5F9.toInt(), sizeDp: Int = 22) = ctx.icon(res, color, sizeDp)
fun iconTap(ctx: Context, res: Int, color: Int = 0xFFF2F5F9.toInt(), targetDp: Int = 40, sizeDp: Int = 22, onTap: () -> Unit) =
    ctx.iconTap(res, color, targetDp, sizeDp, onTap)
fun hairline(ctx: Context, color: Int = T.alpha(Color.WHITE, 0.07)) = ctx.hairline(color)

// Sheets and rows
internal fun uiSettingRow(
    ctx: Context, icon: Int?, title: String, sub: String? = null, value: String? = null, trailing: View? = null,
    chevron: Boolean = true, tone: Int = 0, onClick: (() -> Unit)? = null, last: Boolean = false,
) = ctx.uiSettingRow(icon, title, sub, value, trailing, chevron, tone, onClick, last)
internal fun uiConfirmSheet(
    ctx: Context, title: String, body: String, confirm: String, cancel: String, red: Boolean = true,
    onCancel: (() -> Unit)? = null, onConfirm: () -> Unit,
) = ctx.uiConfirmSheet(title, body, confirm, cancel, red, onCancel, onConfirm)
internal fun uiChoiceSheet(
    ctx: Context, title: String, search: String, options: List<UiSheetOption>, note: String?,
    action: Pair<String, () -> Unit>? = null, onPick: (UiSheetOption) -> Unit,
) = ctx.uiChoiceSheet(title, search, options, note, action, onPick)
