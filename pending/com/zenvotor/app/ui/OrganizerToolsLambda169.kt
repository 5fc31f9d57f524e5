/*
 * Holds fifteen captured values and acts as a one-argument function taking a nullable String. Each
 * call forwards the fifteen fields, in constructor order, followed by the runtime string as the
 * sixteenth argument to OrganizerToolsKt.lambda169. The counter is a shared IntRef and holderA
 * through holderE are shared ObjectRef boxes, so the callee sees their current contents. The
 * handler, layout, view, UiField values and map are held by reference as given.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda169(counter: Ref.IntRef?, holderA: Ref.ObjectRef<*>?, holderB: Ref.ObjectRef<*>?, handler: Handler?, layout: LinearLayout?, context: Context?, fieldA: UiField?, view: TextView?, holderC: Ref.ObjectRef<*>?, holderD: Ref.ObjectRef<*>?, holderE: Ref.ObjectRef<*>?, fieldB: UiField?, fieldC: UiField?, cache: HashMap<*, *>?, name: String?) : Function1<String?, Any?> {
    /**
     * arg0 is an IntRef rather than an Int, so increments made anywhere through this box remain
     * visible to every holder of the same box.
     */
    @JvmField
    val arg0: Ref.IntRef?

    @JvmField
    val arg1: Ref.ObjectRef<*>?

    @JvmField
    val arg10: Ref.ObjectRef<*>?

    @JvmField
    val arg11: UiField?

    @JvmField
    val arg12: UiField?

    @JvmField
    val arg13: HashMap<*, *>?

    @JvmField
    val arg14: String?

    @JvmField
    val arg2: Ref.ObjectRef<*>?

    @JvmField
    val arg3: Handler?

    @JvmField
    val arg4: LinearLayout?

    @JvmField
    val arg5: Context?

    @JvmField
    val arg6: UiField?

    @JvmField
    val arg7: TextView?

    @JvmField
    val arg8: Ref.ObjectRef<*>?

    @JvmField
    val arg9: Ref.ObjectRef<*>?

    init {
        this.arg0 = counter
        this.arg1 = holderA
        this.arg2 = holderB
        this.arg3 = handler
        this.arg4 = layout
        this.arg5 = context
        this.arg6 = fieldA
        this.arg7 = view
        this.arg8 = holderC
        this.arg9 = holderD
        this.arg10 = holderE
        this.arg11 = fieldB
        this.arg12 = fieldC
        this.arg13 = cache
        this.arg14 = name
    }

    override fun invoke(p1: String?): Any? {
        // p1 is appended after arg14. The captured values come first and the call-time string
        // comes last, so a caller supplies only that one string.
        return OrganizerToolsKt.lambda169(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, this.arg13, this.arg14, p1)
    }
}
