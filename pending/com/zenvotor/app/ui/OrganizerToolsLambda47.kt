/*
 * Acts as a one-argument function over a nullable Api.Res and captures fourteen values. These are
 * a plain Int and a shared IntRef, a HashMap, four ObjectRef holders, a layout, a context, a view
 * and three UiField values. Each call forwards the captures in constructor order, followed by the
 * call-time Api.Res, to OrganizerToolsKt.lambda47 and returns its result. Unlike
 * OrganizerToolsLambda46, it has no title or subtitle strings and receives its input as an
 * argument rather than running bare.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.net.Api
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda47(count: Int, countRef: Ref.IntRef?, cache: HashMap<*, *>?, holderA: Ref.ObjectRef<*>?, layout: LinearLayout?, context: Context?, fieldA: UiField?, holderB: Ref.ObjectRef<*>?, view: TextView?, holderC: Ref.ObjectRef<*>?, holderD: Ref.ObjectRef<*>?, holderE: Ref.ObjectRef<*>?, fieldB: UiField?, fieldC: UiField?) : Function1<Api.Res?, Any?> {
    /**
     * The Int is copied once, so every call passes the same value in slot 0 regardless of later
     * changes to the creator's variable.
     */
    @JvmField
    val arg0: Int

    /**
     * The IntRef is shared, so slot 1 reflects the counter's contents at the moment of each call.
     */
    @JvmField
    val arg1: Ref.IntRef?

    @JvmField
    val arg10: Ref.ObjectRef<*>?

    @JvmField
    val arg11: Ref.ObjectRef<*>?

    @JvmField
    val arg12: UiField?

    @JvmField
    val arg13: UiField?

    @JvmField
    val arg2: HashMap<*, *>?

    @JvmField
    val arg3: Ref.ObjectRef<*>?

    @JvmField
    val arg4: LinearLayout?

    @JvmField
    val arg5: Context?

    @JvmField
    val arg6: UiField?

    @JvmField
    val arg7: Ref.ObjectRef<*>?

    @JvmField
    val arg8: TextView?

    @JvmField
    val arg9: Ref.ObjectRef<*>?

    init {
        this.arg0 = count
        this.arg1 = countRef
        this.arg2 = cache
        this.arg3 = holderA
        this.arg4 = layout
        this.arg5 = context
        this.arg6 = fieldA
        this.arg7 = holderB
        this.arg8 = view
        this.arg9 = holderC
        this.arg10 = holderD
        this.arg11 = holderE
        this.arg12 = fieldB
        this.arg13 = fieldC
    }

    override fun invoke(p1: Api.Res?): Any? {
        // The Api.Res comes last, after the fourteen captures, so a caller supplies only that
        // value.
        return OrganizerToolsKt.lambda47(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, this.arg13, p1)
    }
}
