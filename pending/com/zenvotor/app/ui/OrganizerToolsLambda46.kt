/*
 * Wraps sixteen captured values as a Runnable. Its run forwards them in constructor order to
 * OrganizerToolsKt.lambda46 and keeps no result. It captures both a plain Int count and a shared
 * IntRef, along with a context, two strings, a HashMap, four ObjectRef holders, a layout, a view
 * and three UiField values. Because run takes no arguments and returns nothing, the captured
 * values are its only input and any effect must come through the objects and boxes it passes on.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda46(count: Int, countRef: Ref.IntRef?, context: Context?, title: String?, subtitle: String?, cache: HashMap<*, *>?, holderA: Ref.ObjectRef<*>?, layout: LinearLayout?, fieldA: UiField?, holderB: Ref.ObjectRef<*>?, view: TextView?, holderC: Ref.ObjectRef<*>?, holderD: Ref.ObjectRef<*>?, holderE: Ref.ObjectRef<*>?, fieldB: UiField?, fieldC: UiField?) : Runnable {
    /**
     * arg0 is fixed at construction, while arg1 is a live box. The callee therefore receives both
     * the count as it was when this object was built and the counter's current value; for example,
     * 3 and 5 if the counter was advanced twice since then.
     */
    @JvmField
    val arg0: Int

    /**
     * The same IntRef instance may be held by other closures, so a change through any of them
     * shows up here.
     */
    @JvmField
    val arg1: Ref.IntRef?

    @JvmField
    val arg10: TextView?

    @JvmField
    val arg11: Ref.ObjectRef<*>?

    @JvmField
    val arg12: Ref.ObjectRef<*>?

    @JvmField
    val arg13: Ref.ObjectRef<*>?

    @JvmField
    val arg14: UiField?

    @JvmField
    val arg15: UiField?

    @JvmField
    val arg2: Context?

    @JvmField
    val arg3: String?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: HashMap<*, *>?

    @JvmField
    val arg6: Ref.ObjectRef<*>?

    @JvmField
    val arg7: LinearLayout?

    @JvmField
    val arg8: UiField?

    @JvmField
    val arg9: Ref.ObjectRef<*>?

    init {
        this.arg0 = count
        this.arg1 = countRef
        this.arg2 = context
        this.arg3 = title
        this.arg4 = subtitle
        this.arg5 = cache
        this.arg6 = holderA
        this.arg7 = layout
        this.arg8 = fieldA
        this.arg9 = holderB
        this.arg10 = view
        this.arg11 = holderC
        this.arg12 = holderD
        this.arg13 = holderE
        this.arg14 = fieldB
        this.arg15 = fieldC
    }

    override fun run() {
        // run has no return value, so nothing lambda46 might return is kept.
        OrganizerToolsKt.lambda46(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, this.arg13, this.arg14, this.arg15)
    }
}
