/*
 * Gives screens plain-function forms of the shared view builders: each wrapper takes the Context
 * (or the view) first and hands every argument, defaults included, to the matching extension, so
 * both call styles build the same view. Nothing is stored here and no call order is required. Most
 * wrappers return the extension's result unchanged. The `label` wrapper adds a `mono` switch on
 * top, and `hrow` is a second name for `row`.
 */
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
/**
 * Forwards to the TextView extension of the same name.
 */
internal fun setTextIfChanged(v: TextView, t: CharSequence) = v.setTextIfChanged(t)
internal fun uiFitOneLine(v: TextView, minSp: Float) = v.uiFitOneLine(minSp)
internal fun uiCappedSp(ctx: Context, sp: Float) = ctx.uiCappedSp(sp)
internal fun uiColDp(ctx: Context, dpW: Int) = ctx.uiColDp(dpW)

// UiButtons
internal fun uiPrimary(ctx: Context, text: String, action: () -> Unit) = ctx.uiPrimary(text, action)
/**
 * The six button wrappers differ only in which extension they call; each passes the text and click
 * action straight through.
 */
internal fun uiSecondary(ctx: Context, text: String, action: () -> Unit) = ctx.uiSecondary(text, action)
internal fun uiAccentSecondary(ctx: Context, text: String, action: () -> Unit) = ctx.uiAccentSecondary(text, action)
internal fun uiDestructive(ctx: Context, text: String, action: () -> Unit) = ctx.uiDestructive(text, action)
internal fun uiTertiary(ctx: Context, text: String, action: () -> Unit) = ctx.uiTertiary(text, action)
internal fun uiTertiaryDanger(ctx: Context, text: String, action: () -> Unit) = ctx.uiTertiaryDanger(text, action)
internal fun dsSecondaryButton(ctx: Context, icon: Int, text: String, enabled: Boolean, action: () -> Unit) =
    ctx.dsSecondaryButton(icon, text, enabled, action)
/**
 * `uiOfferCard` uses this pair with `topDp` 14, putting Decline on the left and the accept button
 * on the right.
 */
internal fun uiButtonPair(ctx: Context, a: View, b: View, topDp: Int = 0) = ctx.uiButtonPair(a, b, topDp)

// UiSheets
internal fun uiFormSheet(ctx: Context, title: String, build: (LinearLayout, () -> Unit) -> Unit) = ctx.uiFormSheet(title, build)

// UiFeedback
internal fun uiSnackbar(v: View, text: String, tone: Int = T.TEXT, action: String? = null, onAction: (() -> Unit)? = null) =
    v.uiSnackbar(text, tone, action, onAction)
/**
 * The corner radius defaults to the card radius, so a skeleton can stand in for a card of the same
 * shape.
 */
internal fun uiSkeleton(ctx: Context, h: Int, r: Int = S.R_CARD) = ctx.uiSkeleton(h, r)
internal fun uiSkeletonLine(ctx: Context, frac: Float, height: Int, bottom: Int) = ctx.uiSkeletonLine(frac, height, bottom)
internal fun uiPartEmpty(ctx: Context, icon: Int, title: String, sub: String? = null, ctaTitle: String? = null, onCta: (() -> Unit)? = null) =
    ctx.uiPartEmpty(icon, title, sub, ctaTitle, onCta)
internal fun uiGoneState(ctx: Context, icon: Int, title: String, sub: String?, cta: String, onCta: () -> Unit) =
    ctx.uiGoneState(icon, title, sub, cta, onCta)
/**
 * The default title and line apply unless a screen passes its own; `retry` has no default and must
 * always be given.
 */
internal fun uiErrorState(ctx: Context, title: String = "Couldn't load this", sub: String = "Check the connection and try again.", retry: () -> Unit) =
    ctx.uiErrorState(title, sub, retry)

// UiFaces
internal fun markSquare(ctx: Context, name: String, sizeDp: Int, radiusDp: Int, url: String?) =
    ctx.markSquare(name, sizeDp, radiusDp, url)
/**
 * The result can be null, and `uiFilterPill` adds it only through `?.let`.
 */
internal fun flagBadge(ctx: Context, code: String?, dpPx: Int) = ctx.flagBadge(code, dpPx)
internal fun faceWithFlag(ctx: Context, name: String, sizeDp: Int, url: String?, badge: String?, userId: String? = null) =
    ctx.faceWithFlag(name, sizeDp, url, badge, userId)

// DsKit
internal fun dsGlass(ctx: Context, radius: Int, edgeTop: Int = T.alpha(WHITE, 0.12), edgeBottom: Int = T.alpha(WHITE, 0.05),
                     top: Int = T.SURFACE_TOP, bottom: Int = T.SURFACE_BOTTOM) = ctx.dsGlass(radius, edgeTop, edgeBottom, top, bottom)
/**
 * The tile's corner radius is `box * 0.3` dp, so a 36 dp tile, as in setting rows, gets 10.8 dp
 * corners, and its icon is centred at `icon` dp.
 */
internal fun dsIconTile(ctx: Context, res: Int, tint: Int, box: Int, icon: Int) = ctx.dsIconTile(res, tint, box, icon)
/**
 * The action word appears only when both `action` and `onAction` are non-null; otherwise a padded
 * bold label is returned on its own.
 */
internal fun uiSectionHead(ctx: Context, text: String, action: String? = null, onAction: (() -> Unit)? = null) =
    ctx.uiSectionHead(text, action, onAction)
internal fun dsCountHead(ctx: Context, title: String, count: Int?, topDp: Int = S.SECTION) = ctx.dsCountHead(title, count, topDp)
/**
 * With `onBack` set, a 40 dp back arrow labelled "Back" comes before the texts; `sub` is skipped
 * when null or empty.
 */
internal fun dsPageTitle(ctx: Context, title: String, sub: String? = null, onBack: (() -> Unit)? = null) = ctx.dsPageTitle(title, sub, onBack)
/**
 * A null `trailing` falls back to the plain page title. Otherwise `trailing` is detached from any
 * old parent and pushed down 10 dp to line up with the title.
 */
internal fun dsPageTitleWith(ctx: Context, title: String, sub: String?, trailing: View?) = ctx.dsPageTitleWith(title, sub, trailing)
/**
 * Between neighbouring rows it puts a hairline at least 1 px high, inset 14 dp on each side; 3
 * rows get 2 lines and one row gets none. Each row is detached from any old parent first.
 */
internal fun uiSettingCard(ctx: Context, rows: List<View>) = ctx.uiSettingCard(rows)
/**
 * PLAIN uses the default white rim, while ACCENT and WAITING rim the glass in cyan or amber,
 * fading from 0.55 to 0.2 alpha.
 */
internal fun uiToneCard(ctx: Context, tone: UiCardTone) = ctx.uiToneCard(tone)
/**
 * `required` appends " *" to the text; `top` is in dp.
 */
internal fun uiCaption(ctx: Context, text: String, required: Boolean = false, top: Int = 0) = ctx.uiCaption(text, required, top)
/**
 * The bar is opaque in the page background colour and lifted 4 dp so it stays visible over
 * scrolling content.
 */
internal fun uiPinnedBar(ctx: Context) = ctx.uiPinnedBar()
internal fun uiStatusChip(ctx: Context, text: String, tone: ChipTone) = ctx.uiStatusChip(text, tone)
internal fun fieldGlass(ctx: Context, border: Int) = ctx.fieldGlass(border)
internal fun dsOutlinePill(ctx: Context, text: String, color: Int, action: () -> Unit) = ctx.dsOutlinePill(text, color, action)

// Theme
internal fun dp(ctx: Context, v: Number) = ctx.dp(v)
/**
 * Same conversion as `dp`, but returning a Float for radii and strokes.
 */
internal fun dpf(ctx: Context, v: Number) = ctx.dpf(v)
internal fun isTablet(ctx: Context) = ctx.isTablet()
internal fun isLandscape(ctx: Context) = ctx.isLandscape()
internal fun contentWidthPx(ctx: Context) = ctx.contentWidthPx()
internal fun sheetWidthPx(ctx: Context) = ctx.sheetWidthPx()
internal fun tabletSplit(ctx: Context) = ctx.tabletSplit()
internal fun bubbleMaxPx(ctx: Context) = ctx.bubbleMaxPx()
internal fun caption(ctx: Context, text: String, color: Int = 0x52FFFFFF, sizeSp: Float = 10.5f) = ctx.caption(text, color, sizeSp)
/**
 * `mono` replaces the typeface after `ctx.label` runs, so it overrides whatever typeface `label`
 * chose; `bold` still picks the argument passed to `Fonts.digits` (1 when bold, 0 otherwise).
 */
internal fun label(ctx: Context, text: String, sizeSp: Float = 14f, color: Int = 0xFFF2F5F9.toInt(), bold: Boolean = false, mono: Boolean = false) =
    ctx.label(text, sizeSp, color, bold).apply { if (mono) typeface = Fonts.digits(if (bold) 1 else 0) }
internal fun number(ctx: Context, text: String, sizeSp: Float, color: Int = 0xFFF2F5F9.toInt()) = ctx.number(text, sizeSp, color)
internal fun column(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.column(padPx, gapPx)
internal fun row(ctx: Context, padPx: Int = 0, gap: Int = 0) = ctx.row(padPx, gap)

// Icons
fun roundRipple(ctx: Context) = ctx.roundRipple()
fun rectRipple(ctx: Context, radiusPx: Float, content: Drawable?) = ctx.rectRipple(radiusPx, content)
fun icon(ctx: Context, res: Int, color: Int = 0xFFF2F5F9.toInt(), sizeDp: Int = 22) = ctx.icon(res, color, sizeDp)
/**
 * The tap target defaults to 40 dp around a 22 dp icon, so the touch area is larger than the
 * glyph.
 */
fun iconTap(ctx: Context, res: Int, color: Int = 0xFFF2F5F9.toInt(), targetDp: Int = 40, sizeDp: Int = 22, onTap: () -> Unit) =
    ctx.iconTap(res, color, targetDp, sizeDp, onTap)
fun hairline(ctx: Context, color: Int = T.alpha(Color.WHITE, 0.07)) = ctx.hairline(color)

// Sheets and rows
internal fun uiSettingRow(
    ctx: Context, icon: Int?, title: String, sub: String? = null, value: String? = null, trailing: View? = null,
    chevron: Boolean = true, tone: Int = 0, onClick: (() -> Unit)? = null,
) = ctx.uiSettingRow(icon, title, sub, value, trailing, chevron, tone, onClick)
internal fun uiConfirmSheet(
    ctx: Context, title: String, body: String, confirm: String, cancel: String, red: Boolean = true,
    onCancel: (() -> Unit)? = null, onConfirm: () -> Unit,
) = ctx.uiConfirmSheet(title, body, confirm, cancel, red, onCancel, onConfirm)
internal fun uiChoiceSheet(
    ctx: Context, title: String, search: String, options: List<UiSheetOption>, note: String?,
    action: Pair<String, () -> Unit>? = null, onPick: (UiSheetOption) -> Unit,
) = ctx.uiChoiceSheet(title, search, options, note, action, onPick)

// DsRows
internal fun dsMeta(ctx: Context, icon: Int, text: String) = ctx.dsMeta(icon, text)
/**
 * When `icon` is given, the drawable is mutated before tinting, so the tint stays on this pill's
 * copy. It is drawn at 12 dp before the text.
 */
internal fun dsStatusPill(ctx: Context, icon: Int?, text: String, color: Int) = ctx.dsStatusPill(icon, text, color)
internal fun dsRoleChip(ctx: Context, text: String, color: Int) = ctx.dsRoleChip(text, color)
/**
 * `leading` and `chip` are detached before being added. A chevron appears only when `onClick` is
 * set and there is no `chip`. `sub` is capped at 3 lines and the title at 2.
 */
internal fun dsListRow(
    ctx: Context, leading: View, title: CharSequence, sub: String? = null, meta: List<View>? = null, chip: View? = null,
    onClick: (() -> Unit)? = null,
) = ctx.dsListRow(leading, title, sub, meta, chip, onClick)
/**
 * The vararg form turns its rows into a list; both overloads build the same hairline-split card as
 * `uiSettingCard`.
 */
internal fun dsRowCard(ctx: Context, vararg rows: View) = ctx.dsRowCard(rows.toList())
internal fun dsRowCard(ctx: Context, rows: List<View>) = ctx.dsRowCard(rows)
internal fun dsFactRow(ctx: Context, icon: Int, text: String, tint: Int) = ctx.dsFactRow(icon, text, tint)
/**
 * Each pair is (value, caption). Every pair gets a column of equal weight, so four items share the
 * width in quarters.
 */
internal fun dsNumbersWell(ctx: Context, items: List<Pair<String, String>>) = ctx.dsNumbersWell(items)
/**
 * The art is drawn at 0.55 alpha under a gradient from clear to 85% page background, and the text
 * column sits at the bottom.
 */
internal fun dsHeroHeader(ctx: Context, title: String, sub: String?, art: Int?) = ctx.dsHeroHeader(title, sub, art)
internal fun dsGroupLabel(ctx: Context, text: String, top: Int = 0) = ctx.dsGroupLabel(text, top)
internal fun dsEmptyCard(ctx: Context, icon: Int, title: String, sub: String?) = ctx.dsEmptyCard(icon, title, sub)
/**
 * An active card gets a violet-to-cyan rim; an inactive one gets the default glass.
 */
internal fun dsCard(ctx: Context, active: Boolean, radius: Int) = ctx.dsCard(active, radius)
/**
 * Builds a list row with a 44 dp violet tile, which shows a chevron because no chip is passed,
 * then swaps the row's plain ripple for a ripple over card glass.
 */
internal fun dsActionCard(ctx: Context, icon: Int, title: String, sub: String, onTap: () -> Unit) = ctx.dsActionCard(icon, title, sub, onTap)
internal fun dsFilterPill(ctx: Context, icon: Int?, text: String, onTap: () -> Unit) = ctx.dsFilterPill(icon, text, onTap)
internal fun dsChoice(ctx: Context, text: String, selected: Boolean, onTap: () -> Unit) = ctx.dsChoice(text, selected, onTap)
/**
 * Keeps the view's own type. When attached, it sets the left and right margins to minus the
 * gutter, but only if the layout params support margins.
 */
internal fun <V : View> dsBleed(v: V): V = v.dsBleed()
/**
 * A tap on the already selected tab does nothing, so `onPick` fires only on a change.
 */
internal fun dsSegTabs(ctx: Context, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) =
    ctx.dsSegTabs(options, selected, onPick)
/**
 * `onAction` is passed on only when `action` is non-null, which leaves a plain head otherwise.
 */
internal fun dsSectionHead(ctx: Context, title: String, action: String?, onAction: () -> Unit) = ctx.dsSectionHead(title, action, onAction)
/**
 * The 20 dp minimum size and 10 dp radius make single characters round; longer text stretches into
 * a pill.
 */
internal fun uiBadge(ctx: Context, text: String, color: Int = T.ERROR) = ctx.uiBadge(text, color)
internal fun uiKicker(ctx: Context, text: String, color: Int = T.TEXT2) = ctx.uiKicker(text, color)
internal fun uiMessageCard(ctx: Context, tone: UiCardTone, icon: Int, tint: Int, title: String, body: String?) =
    ctx.uiMessageCard(tone, icon, tint, title, body)
/**
 * When `decides` is false, the buttons are replaced by a waiting line, so neither `onNo` nor
 * `onYes` can run.
 */
internal fun uiOfferCard(ctx: Context, icon: Int, title: String, body: String, decides: Boolean, yes: String, onNo: () -> Unit, onYes: () -> Unit) =
    ctx.uiOfferCard(icon, title, body, decides, yes, onNo, onYes)
/**
 * A disabled row is drawn at half alpha and is not clickable, and its listener also checks
 * `enabled`.
 */
internal fun uiRadioRow(ctx: Context, title: String, hint: String?, selected: Boolean, enabled: Boolean, onTap: () -> Unit) =
    ctx.uiRadioRow(title, hint, selected, enabled, onTap)
/**
 * `maxLines` of 0 means no limit and no ellipsis; lines are spaced at 1.3 times.
 */
internal fun uiAbout(ctx: Context, text: String, size: Float = TY.BODY, maxLines: Int = 0, color: Int = T.TEXT2) =
    ctx.uiAbout(text, size, maxLines, color)
/**
 * Each sheet row closes the sheet before running its action. A name is shown red when it exactly
 * matches an entry in `destructive`.
 */
internal fun uiOverflow(ctx: Context, actions: List<Pair<String, () -> Unit>>, destructive: Set<String> = emptySet()) = ctx.uiOverflow(actions, destructive)
/**
 * Labels are keyed by index as strings; for example ["Day", "Week"] with index 1 selects key "1",
 * and tapping Day calls `onPick(0)`.
 */
internal fun uiSegment(ctx: Context, labels: List<String>, index: Int, onPick: (Int) -> Unit) = ctx.uiSegment(labels, index, onPick)
/**
 * The clear cross appears only while `active` and `onTap` is non-null. The pill stays clickable
 * even when `onTapPill` is null, in which case a tap does nothing.
 */
internal fun uiFilterPill(ctx: Context, text: String, flag: String?, active: Boolean, arrow: Boolean, onTap: (() -> Unit)?, onTapPill: (() -> Unit)?) =
    ctx.uiFilterPill(text, flag, active, arrow, onTap, onTapPill)
internal fun uiQuietChip(ctx: Context, text: String) = ctx.uiQuietChip(text)
internal fun uiOutlineChip(ctx: Context, text: String, color: Int, icon: Int?) = ctx.uiOutlineChip(text, color, icon)
/**
 * The field is single-line unless `type` includes TYPE_TEXT_FLAG_MULTI_LINE.
 */
internal fun uiInput(ctx: Context, hint: String, type: Int = android.text.InputType.TYPE_CLASS_TEXT) = ctx.uiInput(hint, type)
/**
 * The clear cross appears only when `onClear` is given, the field is enabled and a value is set.
 * With a null value the placeholder is shown in the dimmer text colour.
 */
internal fun uiDateField(ctx: Context, value: String?, enabled: Boolean, onTap: () -> Unit, onClear: (() -> Unit)? = null, placeholder: String = "Pick a date") =
    ctx.uiDateField(value, enabled, onTap, onClear, placeholder)
/**
 * Same as `row`; only the parameter is named `gapPx`.
 */
internal fun hrow(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.row(padPx, gapPx)
internal fun tabletGrid(ctx: Context, into: LinearLayout, views: List<View>, per: Int, gapDp: Int = 8, firstTopDp: Int = 0) =
    ctx.tabletGrid(into, views, per, gapDp, firstTopDp)
internal fun tabletCols(ctx: Context, into: LinearLayout, leftWeight: Float = 1f, rightWeight: Float = 1f, gapDp: Int = 24, topDp: Int = 0,
                        alsoPortrait: Boolean = false) = ctx.tabletCols(into, leftWeight, rightWeight, gapDp, topDp, alsoPortrait)

// Screens
fun screenScroll(ctx: Context, body: LinearLayout) = ctx.screenScroll(body)
fun card(ctx: Context) = ctx.card()
fun listCard(ctx: Context) = ctx.listCard()
fun rowDivider(ctx: Context) = ctx.rowDivider()
fun stateDot(ctx: Context, color: Int) = ctx.stateDot(color)
fun note(ctx: Context, text: String, color: Int = 0x52FFFFFF) = ctx.note(text, color)
