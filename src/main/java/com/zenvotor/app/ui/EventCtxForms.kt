package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

// The grouped-list builders in the context-first form most callers write them in; each
// hands on to the extension of the same name.

fun glTitle(ctx: Context, text: String): View = ctx.glTitle(text)
fun glSectionHead(ctx: Context, text: String): View = ctx.glSectionHead(text)
fun glFoot(ctx: Context, text: String): View = ctx.glFoot(text)
fun glGroup(ctx: Context, rows: List<View>, inset: Int = 56): LinearLayout = ctx.glGroup(rows, inset)
fun glIcon(ctx: Context, iconRes: Int, fill: Int, tint: Int = 0xFFFFFFFF.toInt()): View = ctx.glIcon(iconRes, fill, tint)
fun glChevron(ctx: Context): View = ctx.glChevron()
fun glKpiRow(ctx: Context, tiles: List<View>): LinearLayout = ctx.glKpiRow(tiles)
fun glSegment(ctx: Context, options: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout = ctx.glSegment(options, selected, onPick)
fun glCircleButton(ctx: Context, iconRes: Int, tint: Int = 0xFFF2F5F9.toInt(), sizeDp: Int = 40, onTap: () -> Unit): FrameLayout =
    ctx.glCircleButton(iconRes, tint, sizeDp, onTap)
fun glSkeletonGroup(ctx: Context, rows: Int, rowDp: Int = 50): View = ctx.glSkeletonGroup(rows, rowDp)
fun glEmpty(ctx: Context, line: String, action: String? = null, onAction: (() -> Unit)? = null): View = ctx.glEmpty(line, action, onAction)
fun glMatchRow(
    ctx: Context, p1: String, p2: String, s1: String?, s2: String?, status: String?, live: Boolean = false, winner: Int = 0,
    left1: View? = null, left2: View? = null, onTap: (() -> Unit)? = null,
): LinearLayout = ctx.glMatchRow(p1, p2, s1, s2, status, live, winner, left1, left2, onTap)
fun glRow(
    ctx: Context, iconRes: Int?, iconFill: Int, title: String, sub: String? = null, value: String? = null,
    valueColor: Int = 0x99FFFFFF.toInt(), dot: Boolean = false, right: View? = null, chevron: Boolean = true,
    danger: Boolean = false, tint: Int? = null, action: View? = null, trailing: View? = null, destructive: Boolean = false,
    onClick: (() -> Unit)? = null, onTap: (() -> Unit)? = null,
): LinearLayout = ctx.glRow(iconRes, iconFill, title, sub, value, valueColor, dot, right, chevron, danger, tint, action, trailing, destructive, onClick, onTap)
fun uiHaptic(v: View, kind: Haptic) = v.uiHaptic(kind)

