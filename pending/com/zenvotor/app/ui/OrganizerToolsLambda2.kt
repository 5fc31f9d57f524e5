/*
 * Acts as a one-argument function over a nullable Int. It forwards three shared Ref boxes, a list
 * and a view, followed by the call-time Int, to OrganizerToolsKt.lambda2.
 */
package com.zenvotor.app.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda2(holderA: Ref.ObjectRef<*>?, items: List<*>?, holderB: Ref.ObjectRef<*>?, view: TextView?, holderC: Ref.ObjectRef<*>?) : Function1<Int?, Any?> {
    @JvmField
    val arg0: Ref.ObjectRef<*>?

    @JvmField
    val arg1: List<*>?

    @JvmField
    val arg2: Ref.ObjectRef<*>?

    @JvmField
    val arg3: TextView?

    @JvmField
    val arg4: Ref.ObjectRef<*>?

    init {
        this.arg0 = holderA
        // The list is kept by reference, so changes made to it elsewhere before a call are what
        // the callee sees.
        this.arg1 = items
        this.arg2 = holderB
        this.arg3 = view
        this.arg4 = holderC
    }

    override fun invoke(p1: Int?): Any? {
        // p1 may be null and is passed as-is in the last position.
        return OrganizerToolsKt.lambda2(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, p1)
    }
}
