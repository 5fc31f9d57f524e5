/*
 * Captures seven values and forwards them in constructor order to OrganizerToolsKt.lambda188 when
 * invoked without arguments. The holder is a shared Ref box, and the rest are held by reference.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda188(holder: Ref.ObjectRef<*>?, field: UiField?, context: Context?, label: String?, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?, view: TextView?) : Function0<Any?> {
    /**
     * Only arg0 can carry a value that changes between construction and invocation through this
     * object's own type.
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
    val arg4: (() -> Any?)?

    @JvmField
    val arg5: (() -> Any?)?

    @JvmField
    val arg6: TextView?

    init {
        this.arg0 = holder
        this.arg1 = field
        this.arg2 = context
        this.arg3 = label
        this.arg4 = onSuccess
        this.arg5 = onFailure
        this.arg6 = view
    }

    override fun invoke(): Any? {
        // The result is returned unchanged, so null from lambda188 is returned as null.
        return OrganizerToolsKt.lambda188(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6)
    }
}
