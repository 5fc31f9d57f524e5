package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R

/** A small icon and a line of meta text, as under a list row's title. */
internal fun Context.dsMeta(icon: Int, text: String): LinearLayout = row(0, dp(4)).apply {
    addView(icon(icon, T.TEXT3, 13), LinearLayout.LayoutParams(dp(13), dp(13)))
    addView(label(text, TY.META, T.TEXT2).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
}

/** A rounded status pill in [color], with an optional leading icon. */
internal fun Context.dsStatusPill(icon: Int?, text: String, color: Int): TextView = label(text, TY.CHIP, color, true).apply {
    letterSpacing = 0.06f; gravity = Gravity.CENTER_VERTICAL; maxLines = 1
    setPadding(dp(9), dp(4), dp(10), dp(4))
    background = flat(dpf(999), T.alpha(color, 0.12), T.alpha(color, 0.4), maxOf(1, dp(1)))
    if (icon != null) {
        val d = resources.getDrawable(icon, theme).mutate().apply { setTint(color); setBounds(0, 0, dp(12), dp(12)) }
        setCompoundDrawablesRelative(d, null, null, null); compoundDrawablePadding = dp(5)
    }
}

/** A role or kind tag in [color]. */
internal fun Context.dsRoleChip(text: String, color: Int): TextView = caption(text, color, TY.CHIP).apply {
    maxLines = 1
    setPadding(dp(8), dp(3), dp(8), dp(3))
    background = flat(dpf(6), T.alpha(color, 0.12), 0, 0)
}

/**
 * A list row: [leading] (icon tile, face, logo), [title] over [sub], a line of [meta] views, a
 * [chip] at the end and a chevron when it opens something.
 */
internal fun Context.dsListRow(
    leading: View, title: CharSequence, sub: String? = null, meta: List<View>? = null, chip: View? = null,
    onClick: (() -> Unit)? = null,
): LinearLayout = row(0, dp(12)).apply {
    minimumHeight = dp(64)
    setPadding(dp(14), dp(10), dp(14), dp(10))
    addView(free(leading))
    val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    texts.addView(label("", TY.BODY_L, T.TEXT, true).apply { text = title; maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
    if (!sub.isNullOrEmpty()) texts.addView(label(sub, TY.BODY_S, T.TEXT2).apply { maxLines = 3; setPadding(0, dp(2), 0, 0) })
    if (!meta.isNullOrEmpty()) texts.addView(UiFlowRow(context, dp(10), dp(2)).apply { meta.forEach { addView(free(it)) } },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
    addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
    if (chip != null) addView(free(chip))
    if (onClick != null) {
        if (chip == null) addView(icon(R.drawable.ic_chevron_right, T.TEXT3, 16), LinearLayout.LayoutParams(dp(16), dp(16)))
        background = rectRipple(dpf(S.R_CARD), null)
        isClickable = true; setOnClickListener { onClick() }
    }
}

/** One or more rows on a card. */
internal fun Context.dsRowCard(vararg rows: View): LinearLayout = uiSettingCard(rows.toList())
internal fun Context.dsRowCard(rows: List<View>): LinearLayout = uiSettingCard(rows)

/** A fact line: a tinted icon and the text beside it. */
internal fun Context.dsFactRow(icon: Int, text: String, tint: Int): LinearLayout = row(0, dp(10)).apply {
    setPadding(dp(14), dp(10), dp(14), dp(10))
    addView(icon(icon, tint, 18), LinearLayout.LayoutParams(dp(18), dp(18)))
    addView(label(text, TY.BODY, T.TEXT), LinearLayout.LayoutParams(0, -2, 1f))
}

/** A well of numbers with their captions under them, in equal columns. */
internal fun Context.dsNumbersWell(items: List<Pair<String, String>>): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false
    background = flat(dpf(S.R_WELL), T.WELL, T.STROKE_SUBTLE, maxOf(1, dp(1)))
    setPadding(dp(8), dp(12), dp(8), dp(12))
    for ((value, cap) in items) addView(column(0, dp(4)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(number(value, TY.SCORE_M, T.TEXT).apply { gravity = Gravity.CENTER; maxLines = 1 })
        addView(caption(cap, T.TEXT3).apply { gravity = Gravity.CENTER; maxLines = 2 })
    }, LinearLayout.LayoutParams(0, -2, 1f))
}

/** A page head over art: the title and a line on a darkened picture. */
internal fun Context.dsHeroHeader(title: String, sub: String?, art: Int?): FrameLayout = FrameLayout(this).apply {
    minimumHeight = dp(150)
    clipToOutline = true
    background = flat(dpf(S.R_CARD), T.CARD, T.EDGE, maxOf(1, dp(1)))
    if (art != null) addView(ImageView(context).apply { setImageResource(art); scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.55f },
        FrameLayout.LayoutParams(-1, -1))
    addView(View(context).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, T.alpha(T.BG, 0.85)))
    }, FrameLayout.LayoutParams(-1, -1))
    addView(column(0, dp(4)).apply {
        setPadding(dp(18), dp(18), dp(18), dp(18))
        addView(label(title, 26f, T.TEXT, true))
        if (!sub.isNullOrEmpty()) addView(label(sub, TY.BODY, T.TEXT2))
    }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
}

/** A quiet caption over a group of fields, [top] dp below what is above. */
internal fun Context.dsGroupLabel(text: String, top: Int = 0): TextView =
    caption(text, T.TEXT2).apply { setPadding(dp(2), dp(top), dp(2), dp(S.TIGHT)) }

/** A card that says there is nothing here yet. */
internal fun Context.dsEmptyCard(icon: Int, title: String, sub: String?): LinearLayout = column(0, dp(8)).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    background = dsGlass(S.R_CARD)
    setPadding(dp(20), dp(24), dp(20), dp(24))
    addView(dsIconTile(icon, T.TEXT2, 48, 24))
    addView(label(title, TY.TITLE_M, T.TEXT, true).apply { gravity = Gravity.CENTER })
    if (!sub.isNullOrEmpty()) addView(label(sub, TY.BODY_S, T.TEXT2).apply { gravity = Gravity.CENTER })
}

/** A padded card; [active] rims it in the accent colour. */
internal fun Context.dsCard(active: Boolean, radius: Int): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(S.CARD), dp(S.CARD), dp(S.CARD), dp(S.CARD))
    background = if (active) dsGlass(radius, T.alpha(DS.VIOLET, 0.6), T.alpha(DS.CYAN, 0.3)) else dsGlass(radius)
}

/** A tappable card that starts something: icon tile, title, line, and an arrow. */
internal fun Context.dsActionCard(icon: Int, title: String, sub: String, onTap: () -> Unit): LinearLayout =
    dsListRow(dsIconTile(icon, DS.VIOLET, 44, 22), title, sub, onClick = onTap).apply {
        background = rectRipple(dpf(S.R_CARD), dsGlass(S.R_CARD))
    }

/** A filter pill: optional icon, the current value, and a caret; tapping it changes the filter. */
internal fun Context.dsFilterPill(icon: Int?, text: String, onTap: () -> Unit): LinearLayout = row(0, dp(6)).apply {
    minimumHeight = dp(S.H_PILL); setPadding(dp(12), 0, dp(10), 0)
    background = rectRipple(dpf(999), flat(dpf(999), T.alpha(WHITE, 0.05), T.alpha(WHITE, 0.14), maxOf(1, dp(1))))
    if (icon != null) addView(icon(icon, T.TEXT2, 15), LinearLayout.LayoutParams(dp(15), dp(15)))
    addView(label(text, TY.BODY_S, T.TEXT).apply { maxLines = 1 })
    addView(icon(R.drawable.ic_chevron_down, T.TEXT3, 14), LinearLayout.LayoutParams(dp(14), dp(14)))
    contentDescription = text
    isClickable = true; setOnClickListener { onTap() }
}

/** One choice in a group: a pill that shows whether it is [selected]. */
internal fun Context.dsChoice(text: String, selected: Boolean, onTap: () -> Unit): TextView =
    label(text, TY.BODY, if (selected) T.TEXT else T.TEXT2, selected).apply {
        gravity = Gravity.CENTER_VERTICAL; minHeight = dp(44); setPadding(dp(14), dp(8), dp(14), dp(8))
        background = rectRipple(dpf(S.R_CONTROL), ceChoiceFill(context, selected, S.R_CONTROL))
        isClickable = true; isSelected = selected
        setOnClickListener { onTap() }
    }

/** Lets a strip run under the page gutter to the screen edges. */
internal fun <V : View> V.dsBleed(): V = apply {
    (this as? ViewGroup)?.clipToPadding = false
    val g = context.dp(S.GUTTER)
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { if (it.leftMargin != -g) { it.leftMargin = -g; it.rightMargin = -g; v.layoutParams = it } }
        }
        override fun onViewDetachedFromWindow(v: View) {}
    })
}

/** Segmented tabs: one of [options] (key to label) is [selected]; a tap on another picks it. */
internal fun Context.dsSegTabs(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        background = flat(dpf(999), T.WELL, T.STROKE_SUBTLE, maxOf(1, dp(1)))
        setPadding(dp(3), dp(3), dp(3), dp(3))
        for ((key, text) in options) {
            val on = key == selected
            addView(label(text, TY.BODY_S, if (on) T.TEXT else T.TEXT2, on).apply {
                gravity = Gravity.CENTER; minHeight = dp(S.H_TABS_2 - 6); maxLines = 1
                background = if (on) rectRipple(dpf(999), SelectedGlass(dpf(999), dpf(1))) else rectRipple(dpf(999), null)
                isSelected = on; isClickable = true
                setOnClickListener { if (!on) onPick(key) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

/** A section head with an optional action word on the right. */
internal fun Context.dsSectionHead(title: String, action: String?, onAction: () -> Unit): View =
    uiSectionHead(title, action, if (action != null) onAction else null)

/** A round count or word badge in [color]. */
internal fun Context.uiBadge(text: String, color: Int = T.ERROR): TextView = label(text, TY.CHIP, WHITE, true).apply {
    gravity = Gravity.CENTER; minWidth = dp(20); minHeight = dp(20); maxLines = 1
    setPadding(dp(6), dp(2), dp(6), dp(2))
    background = flat(dpf(10), color, 0, 0)
}

/** An uppercase line above a title. */
internal fun Context.uiKicker(text: String, color: Int = T.TEXT2): TextView =
    caption(text, color, TY.CAPTION).apply { setPadding(dp(2), 0, dp(2), dp(6)) }

/** A card with an icon, a title and an optional line, in one of the card tones. */
internal fun Context.uiMessageCard(tone: UiCardTone, icon: Int, tint: Int, title: String, body: String?): LinearLayout =
    uiToneCard(tone).apply {
        addView(row(0, dp(12)).apply {
            gravity = Gravity.TOP
            addView(icon(icon, tint, 20), LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(column(0, dp(4)).apply {
                addView(label(title, TY.BODY_L, T.TEXT, true))
                if (!body.isNullOrEmpty()) addView(label(body, TY.BODY_S, T.TEXT2))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }

/**
 * An offer to answer: icon, title and body; when this user [decides], [yes] runs [onYes] and
 * Decline runs [onNo], otherwise it says the answer is awaited.
 */
internal fun Context.uiOfferCard(
    icon: Int, title: String, body: String, decides: Boolean, yes: String, onNo: () -> Unit, onYes: () -> Unit,
): View = uiMessageCard(UiCardTone.ACCENT, icon, DS.CYAN, title, body).apply {
    if (decides) addView(uiButtonPair(uiSecondary("Decline", onNo), uiAccentSecondary(yes, onYes), 14))
    else addView(label("Waiting for the captain to answer.", TY.META, T.TEXT3).apply { setPadding(0, dp(12), 0, 0) })
}

/** A radio row: title, hint and a round mark that shows when it is [selected]. */
internal fun Context.uiRadioRow(title: String, hint: String?, selected: Boolean, enabled: Boolean, onTap: () -> Unit): LinearLayout =
    row(0, dp(12)).apply {
        minimumHeight = dp(S.MENU_ROW); setPadding(dp(12), dp(10), dp(12), dp(10))
        background = rectRipple(dpf(S.R_CONTROL), ceChoiceFill(context, selected, S.R_CONTROL))
        addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(2), if (selected) DS.VIOLET else T.TEXT3)
                setColor(if (selected) T.alpha(DS.VIOLET, 0.5) else 0)
            }
        }, LinearLayout.LayoutParams(dp(18), dp(18)))
        addView(column(0, dp(2)).apply {
            addView(label(title, TY.BODY_L, T.TEXT, selected))
            if (!hint.isNullOrEmpty()) addView(label(hint, TY.META, T.TEXT2))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        isSelected = selected; isEnabled = enabled; isClickable = enabled; alpha = if (enabled) 1f else 0.5f
        setOnClickListener { if (enabled) onTap() }
    }

/** A block of about-text, clipped to [maxLines] when given (0 for no limit). */
internal fun Context.uiAbout(text: String, size: Float = TY.BODY, maxLines: Int = 0, color: Int = T.TEXT2): TextView =
    label(text, size, color).apply {
        setLineSpacing(0f, 1.3f)
        if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
    }

/** A "more" button that opens the [actions] in a sheet; those in [destructive] show red. */
internal fun Context.uiOverflow(actions: List<Pair<String, () -> Unit>>, destructive: Set<String> = emptySet()): FrameLayout =
    iconTap(R.drawable.ic_more, T.TEXT2, 40, 20) {
        uiFormSheet("") { panel, close ->
            panel.addView(uiSettingCard(actions.map { (name, act) ->
                uiSettingRow(null, name, chevron = false, tone = if (name in destructive) T.RED else 0, onClick = { close(); act() })
            }))
        }
    }.also { it.contentDescription = "More actions" }

/** A segmented control of [labels]; [index] is on, a tap on another reports its index. */
internal fun Context.uiSegment(labels: List<String>, index: Int, onPick: (Int) -> Unit): LinearLayout =
    dsSegTabs(labels.mapIndexed { i, l -> i.toString() to l }, index.toString()) { onPick(it.toInt()) }

/**
 * A filter pill: [text] (with the [flag] when given), filled when [active]. [arrow] adds a caret;
 * [onTap] clears the filter through a small cross while active; a tap on the pill runs [onTapPill].
 */
internal fun Context.uiFilterPill(
    text: String, flag: String?, active: Boolean, arrow: Boolean, onTap: (() -> Unit)?, onTapPill: (() -> Unit)?,
): LinearLayout = row(0, dp(6)).apply {
    minimumHeight = dp(S.H_PILL); setPadding(dp(12), 0, dp(8), 0)
    val c = if (active) DS.CYAN else T.TEXT2
    background = rectRipple(dpf(999), flat(dpf(999), if (active) T.alpha(DS.CYAN, 0.1) else T.alpha(WHITE, 0.04), T.alpha(c, 0.4), maxOf(1, dp(1))))
    flagBadge(flag, 14)?.let { addView(it) }
    addView(label(text, TY.BODY_S, if (active) T.TEXT else T.TEXT2).apply { maxLines = 1 })
    if (arrow) addView(icon(R.drawable.ic_chevron_down, T.TEXT3, 14), LinearLayout.LayoutParams(dp(14), dp(14)))
    if (active && onTap != null) addView(iconTap(R.drawable.ic_close, T.TEXT2, 28, 14) { onTap() }.also { it.contentDescription = "Clear" },
        LinearLayout.LayoutParams(dp(28), dp(28)))
    isClickable = true; setOnClickListener { onTapPill?.invoke() }
}

/** A quiet grey chip. */
internal fun Context.uiQuietChip(text: String): TextView = caption(text, T.TEXT2, TY.CHIP).apply {
    maxLines = 1; setPadding(dp(8), dp(4), dp(8), dp(4))
    background = flat(dpf(999), T.alpha(WHITE, 0.06), 0, 0)
}

/** An outlined chip in [color] with an optional leading icon. */
internal fun Context.uiOutlineChip(text: String, color: Int, icon: Int?): LinearLayout = row(0, dp(5)).apply {
    setPadding(dp(9), dp(4), dp(10), dp(4))
    background = flat(dpf(999), 0, T.alpha(color, 0.5), maxOf(1, dp(1)))
    if (icon != null) addView(icon(icon, color, 12), LinearLayout.LayoutParams(dp(12), dp(12)))
    addView(label(text, TY.META, color).apply { maxLines = 1 })
}

/** A text input in the field well; [type] is an InputType. */
internal fun Context.uiInput(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText = EditText(this).apply {
    this.hint = hint; inputType = type
    setTextColor(T.TEXT); setHintTextColor(T.TEXT3); setTextSize(TypedValue.COMPLEX_UNIT_SP, TY.BODY_L)
    background = fieldGlass(T.alpha(WHITE, 0.08))
    minHeight = dp(48); setPadding(dp(14), dp(12), dp(14), dp(12))
    if (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0) setSingleLine()
}

/** A date shown as a field ([value] null: none yet): a tap runs [onTap]; a cross runs [onClear]. */
internal fun Context.uiDateField(value: String?, enabled: Boolean, onTap: () -> Unit, onClear: (() -> Unit)? = null, placeholder: String = "Pick a date"): LinearLayout =
    row(0, dp(8)).apply {
        minimumHeight = dp(48); setPadding(dp(14), 0, dp(6), 0)
        background = rectRipple(dpf(S.R_CONTROL), fieldGlass(T.alpha(WHITE, 0.08)))
        addView(icon(R.drawable.ic_calendar, T.TEXT2, 18), LinearLayout.LayoutParams(dp(18), dp(18)))
        addView(label(value ?: placeholder, TY.BODY_L, if (value != null) T.TEXT else T.TEXT3), LinearLayout.LayoutParams(0, -2, 1f))
        if (onClear != null && enabled && value != null) addView(iconTap(R.drawable.ic_close, T.TEXT2, 36, 16) { onClear() }.also { it.contentDescription = "Clear date" },
            LinearLayout.LayoutParams(dp(36), dp(36)))
        isEnabled = enabled; alpha = if (enabled) 1f else 0.5f
        isClickable = enabled; contentDescription = value ?: placeholder
        setOnClickListener { if (enabled) onTap() }
    }

/** The plain title of a screen. */
internal fun uiScreenTitle(ctx: Context, text: String): TextView =
    ctx.label(text, 26f, T.TEXT, true).apply { setPadding(ctx.dp(2), ctx.dp(8), ctx.dp(2), ctx.dp(16)) }

/** Tabs drawn in the grouped-list type: the labels a size up. */
internal fun glTabText(tabs: UiTopTabs): UiTopTabs = tabs.apply {
    fun walk(v: View) {
        if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_SP, TY.BODY_L)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
}

/** Grouped-list text. */
internal fun glT(ctx: Context, text: String, sizeSp: Float, color: Int): TextView = ctx.label(text, sizeSp, color)

/** Grouped-list number. */
internal fun glNum(ctx: Context, text: String, sizeSp: Float, color: Int): TextView = ctx.number(text, sizeSp, color)

/** A round step button with a [sign] on it. */
internal fun stepButton(ctx: Context, sign: String, onTap: () -> Unit): TextView = ctx.label(sign, 20f, T.TEXT, true).apply {
    gravity = Gravity.CENTER
    background = ctx.rectRipple(ctx.dpf(999), flat(ctx.dpf(999), GL.CARD2, GL.SEP, maxOf(1, ctx.dp(1))))
    layoutParams = LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40))
    contentDescription = if (sign == "+") "More" else "Less"
    isClickable = true; setOnClickListener { onTap() }
}

/** The gold ring of a paid event. */
internal class GlRing(ctx: Context) : View(ctx) {
    private val ring = paint(T.alpha(0xFFFCCB4F.toInt(), 0.9f.toDouble()), ctx.dpf(3))
    private val glow = paint(T.alpha(0xFFFCCB4F.toInt(), 0.15))
    private val box = RectF()
    private var paid = 0
    private var expected = 0
    /** The share of entries paid: the ring fills that far, clockwise from the top. */
    fun set(paid: Int, expected: Int) { this.paid = paid; this.expected = expected; invalidate() }
    override fun onDraw(canvas: Canvas) {
        val s = ring.strokeWidth
        box.set(s, s, width - s, height - s)
        canvas.drawOval(box, glow)
        if (expected > 0) canvas.drawArc(box, -90f, 360f * paid.coerceIn(0, expected) / expected, false, ring)
        else canvas.drawOval(box, ring)
    }
}

/** The red dot of a live chip. */
internal class GlLiveDot(ctx: Context) : View(ctx) {
    private val dot = paint(GL.LIVE)
    init { layoutParams = LinearLayout.LayoutParams(ctx.dp(7), ctx.dp(7)) }
    override fun onDraw(canvas: Canvas) = canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, dot)
}

