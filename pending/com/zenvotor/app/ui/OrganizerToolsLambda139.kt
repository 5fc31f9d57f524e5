/*
 * Adapts organizerStep139 to a one-argument callback taking a nullable Boolean, supplying five
 * captured values ahead of it.
 */
package com.zenvotor.app.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

class OrganizerToolsLambda139(
    val `$flag`: BooleanRef,
    val `$first`: ObjectRef<Function0<Unit>?>,
    val `$view`: TextView,
    val `$counter`: IntRef,
    val `$callback`: Function2<Boolean, Boolean, Unit>
) : Function1<Boolean?, Unit> {
    /**
     * p1 arrives as Boolean? and is passed on as is, null included.
     */
    override fun invoke(p1: Boolean?) = organizerStep139(`$flag`, `$first`, `$view`, `$counter`, `$callback`, p1)
}
