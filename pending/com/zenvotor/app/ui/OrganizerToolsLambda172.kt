/*
 * Captures twelve values and forwards them in constructor order to OrganizerToolsKt.lambda172 when
 * invoked with no arguments. Three Ref boxes and the map are shared with the creator. The count
 * parameter is a plain Int, so it is the only captured value whose content cannot change after
 * construction.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda172(holderA: Ref.ObjectRef<*>?, holderB: Ref.ObjectRef<*>?, fieldA: UiField?, fieldB: UiField?, holderC: Ref.ObjectRef<*>?, cache: HashMap<*, *>?, context: Context?, label: String?, count: Int, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?, view: TextView?) : Function0<Any?> {
    @JvmField
    val arg0: Ref.ObjectRef<*>?

    @JvmField
    val arg1: Ref.ObjectRef<*>?

    @JvmField
    val arg10: (() -> Any?)?

    @JvmField
    val arg11: TextView?

    @JvmField
    val arg2: UiField?

    @JvmField
    val arg3: UiField?

    @JvmField
    val arg4: Ref.ObjectRef<*>?

    @JvmField
    val arg5: HashMap<*, *>?

    @JvmField
    val arg6: Context?

    @JvmField
    val arg7: String?

    @JvmField
    val arg8: Int

    @JvmField
    val arg9: (() -> Any?)?

    init {
        this.arg0 = holderA
        this.arg1 = holderB
        this.arg2 = fieldA
        this.arg3 = fieldB
        this.arg4 = holderC
        this.arg5 = cache
        this.arg6 = context
        this.arg7 = label
        // count is copied into arg8 at construction. A later change to the creator's variable does
        // not reach this object, unlike changes made through the Ref boxes.
        this.arg8 = count
        this.arg9 = onSuccess
        this.arg10 = onFailure
        this.arg11 = view
    }

    override fun invoke(): Any? {
        // Every field is passed on each call, so invoking twice passes the same fixed count but
        // possibly different Ref contents.
        return OrganizerToolsKt.lambda172(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11)
    }
}
