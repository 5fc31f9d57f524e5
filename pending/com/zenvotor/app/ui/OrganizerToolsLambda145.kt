/*
 * Bundles twelve values captured at construction into a no-argument function whose invoke passes
 * them, in constructor order, to OrganizerToolsKt.lambda145 and returns whatever that call
 * returns. The flag, state and result parameters are shared Ref boxes, so a write made through
 * them by the creator or by the callee is seen by both. The strings, map, view and callbacks are
 * held by reference exactly as given.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda145(flag: Ref.BooleanRef?, state: Ref.ObjectRef<*>?, label: String?, result: Ref.ObjectRef<*>?, context: Context?, text: String?, values: Map<*, *>?, view: TextView?, title: String?, message: String?, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?) : Function0<Any?> {
    /**
     * Fields are declared out of numeric order, but argN always holds the constructor parameter at
     * zero-based position N, and invoke depends on that position.
     */
    @JvmField
    val arg0: Ref.BooleanRef?

    @JvmField
    val arg1: Ref.ObjectRef<*>?

    @JvmField
    val arg10: (() -> Any?)?

    @JvmField
    val arg11: (() -> Any?)?

    @JvmField
    val arg2: String?

    @JvmField
    val arg3: Ref.ObjectRef<*>?

    @JvmField
    val arg4: Context?

    @JvmField
    val arg5: String?

    @JvmField
    val arg6: Map<*, *>?

    @JvmField
    val arg7: TextView?

    @JvmField
    val arg8: String?

    @JvmField
    val arg9: String?

    init {
        this.arg0 = flag
        this.arg1 = state
        this.arg2 = label
        this.arg3 = result
        this.arg4 = context
        this.arg5 = text
        this.arg6 = values
        this.arg7 = view
        this.arg8 = title
        this.arg9 = message
        this.arg10 = onSuccess
        this.arg11 = onFailure
    }

    override fun invoke(): Any? {
        // Fields are read on every call, so repeated invocations see the current contents of the
        // Ref boxes, not a snapshot.
        return OrganizerToolsKt.lambda145(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11)
    }
}
