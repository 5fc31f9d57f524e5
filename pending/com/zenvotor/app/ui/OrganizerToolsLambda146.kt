/*
 * Captures eight values and, when invoked with no arguments, forwards them in constructor order to
 * OrganizerToolsKt.lambda146 and returns its result. The holder is a shared Ref box, so the callee
 * receives whatever it holds at call time.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda146(first: UiField?, second: UiField?, holder: Ref.ObjectRef<*>?, context: Context?, label: String?, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?, view: TextView?) : Function0<Any?> {
    @JvmField
    val arg0: UiField?

    @JvmField
    val arg1: UiField?

    @JvmField
    val arg2: Ref.ObjectRef<*>?

    @JvmField
    val arg3: Context?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: (() -> Any?)?

    @JvmField
    val arg6: (() -> Any?)?

    @JvmField
    val arg7: TextView?

    init {
        this.arg0 = first
        this.arg1 = second
        this.arg2 = holder
        this.arg3 = context
        this.arg4 = label
        this.arg5 = onSuccess
        this.arg6 = onFailure
        this.arg7 = view
    }

    override fun invoke(): Any? {
        // Nullable fields are passed through untouched, with no null check here, so a missing
        // context, view or callback reaches the callee as null.
        return OrganizerToolsKt.lambda146(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7)
    }
}
