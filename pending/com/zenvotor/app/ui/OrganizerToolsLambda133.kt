/*
 * Packs fifteen captured values, among them a VisitEditRow, three strings and three Function0
 * callbacks, into a no-argument callback that calls organizerStep133.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.VisitEditRow
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * `$holder` is an ObjectRef of Any?, so it can hold any object or null, and code reading it must
 * check the type itself. `$flag` is the only other box, and every other field stays fixed once
 * built.
 */
class OrganizerToolsLambda133(
    val `$field`: UiField,
    val `$view`: TextView,
    val `$holder`: ObjectRef<Any?>,
    val `$context`: Context,
    val `$title`: String,
    val `$subtitle`: String,
    val `$row`: VisitEditRow,
    val `$flag`: BooleanRef,
    val `$action`: Function0<Unit>,
    val `$container`: LinearLayout,
    val `$textA`: String,
    val `$textB`: String,
    val `$textC`: String,
    val `$firstAction`: Function0<Unit>,
    val `$secondAction`: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() = organizerStep133(`$field`, `$view`, `$holder`, `$context`, `$title`, `$subtitle`, `$row`, `$flag`, `$action`, `$container`, `$textA`, `$textB`, `$textC`, `$firstAction`, `$secondAction`)
}
