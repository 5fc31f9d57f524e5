/*
 * Captures eight values and forwards them in constructor order to OrganizerToolsKt.lambda173 on
 * each no-argument invoke, returning its result. The holder is a shared Ref box, and the other
 * values are held by reference as passed in.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda173(holder: Ref.ObjectRef<*>?, field: UiField?, context: Context?, label: String?, hint: String?, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?, view: TextView?) : Function0<Any?> {
    /**
     * arg0 is the only Ref box here, so it is the only capture designed for the callee and creator
     * to exchange a changing value.
     */
    @JvmField
    val arg0: Ref.ObjectRef<*>?

    @JvmField
    val arg1: UiField?

    @JvmField
    val arg2: Context?

    @JvmField
    val arg3: String?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: (() -> Any?)?

    @JvmField
    val arg6: (() -> Any?)?

    @JvmField
    val arg7: TextView?

    init {
        this.arg0 = holder
        this.arg1 = field
        this.arg2 = context
        this.arg3 = label
        this.arg4 = hint
        this.arg5 = onSuccess
        this.arg6 = onFailure
        this.arg7 = view
    }

    override fun invoke(): Any? {
        // No work happens before the forward, so every effect of invoking comes from lambda173.
        return OrganizerToolsKt.lambda173(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7)
    }
}
