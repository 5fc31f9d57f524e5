package com.zenvotor.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.Shell
import org.robolectric.shadows.ShadowDialog

// The view walking the test harnesses share.

/** This view and every view below it, parents first. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The activity's window and the sheets (dialogs) shown over it, sheets last. */
fun Activity.windows(): List<View> =
    listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

/** The screen on top of MainActivity's shell. */
fun MainActivity.topScreen(): Screen? =
    (MainActivity::class.java.getDeclaredField("shell").apply { isAccessible = true }.get(this) as Shell).current()
