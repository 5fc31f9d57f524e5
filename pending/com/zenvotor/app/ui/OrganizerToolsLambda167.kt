/*
 * Stores twelve values (a layout, five Ref boxes, a context, three UiField values, a view and a
 * HashMap) and forwards them in constructor order to OrganizerToolsKt.lambda167 on each
 * no-argument invoke. The Ref boxes and the map are shared with the code that built this object,
 * so changes made to them through either side are visible to both.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda167(layout: LinearLayout?, holderA: Ref.ObjectRef<*>?, context: Context?, fieldA: UiField?, holderB: Ref.ObjectRef<*>?, view: TextView?, holderC: Ref.ObjectRef<*>?, holderD: Ref.ObjectRef<*>?, holderE: Ref.ObjectRef<*>?, fieldB: UiField?, fieldC: UiField?, cache: HashMap<*, *>?) : Function0<Any?> {
    /**
     * The numeric suffix, not the declaration order, fixes each field's slot in the forwarded
     * call, so a new capture must be appended at the next index in both the constructor and
     * invoke.
     */
    @JvmField
    val arg0: LinearLayout?

    @JvmField
    val arg1: Ref.ObjectRef<*>?

    @JvmField
    val arg10: UiField?

    @JvmField
    val arg11: HashMap<*, *>?

    @JvmField
    val arg2: Context?

    @JvmField
    val arg3: UiField?

    @JvmField
    val arg4: Ref.ObjectRef<*>?

    @JvmField
    val arg5: TextView?

    @JvmField
    val arg6: Ref.ObjectRef<*>?

    @JvmField
    val arg7: Ref.ObjectRef<*>?

    @JvmField
    val arg8: Ref.ObjectRef<*>?

    @JvmField
    val arg9: UiField?

    init {
        this.arg0 = layout
        this.arg1 = holderA
        this.arg2 = context
        this.arg3 = fieldA
        this.arg4 = holderB
        this.arg5 = view
        this.arg6 = holderC
        this.arg7 = holderD
        this.arg8 = holderE
        this.arg9 = fieldB
        this.arg10 = fieldC
        this.arg11 = cache
    }

    override fun invoke(): Any? {
        // The return value of lambda167 is passed back unchanged, including null.
        return OrganizerToolsKt.lambda167(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11)
    }
}
