/*
 * Acts as a one-argument function over a nullable Api.Res. It captures a layout, a context,
 * strings, two callbacks, a one-argument limit callback, a Pair, MatchStartRules, a shared
 * BooleanRef flag and two shared ObjectRef holders. Each call forwards the thirteen fields,
 * followed by the call-time Api.Res, to OrganizerToolsKt.lambda33. The flag and holders are boxes,
 * so a value lambda33 writes into them persists for the creator and for any later call.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.net.Api
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda33(layout: LinearLayout?, context: Context?, title: String?, holderA: Ref.ObjectRef<*>?, subtitle: String?, onCancel: (() -> Any?)?, hint: String?, onRetry: (() -> Any?)?, pair: Pair<*, *>?, rules: MatchStartRules?, onLimit: ((Any?) -> Any?)?, flag: Ref.BooleanRef?, holderB: Ref.ObjectRef<*>?) : Function1<Api.Res?, Any?> {
    @JvmField
    val arg0: LinearLayout?

    @JvmField
    val arg1: Context?

    @JvmField
    val arg10: ((Any?) -> Any?)?

    @JvmField
    val arg11: Ref.BooleanRef?

    @JvmField
    val arg12: Ref.ObjectRef<*>?

    @JvmField
    val arg2: String?

    @JvmField
    val arg3: Ref.ObjectRef<*>?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: (() -> Any?)?

    @JvmField
    val arg6: String?

    @JvmField
    val arg7: (() -> Any?)?

    @JvmField
    val arg8: Pair<*, *>?

    @JvmField
    val arg9: MatchStartRules?

    init {
        this.arg0 = layout
        this.arg1 = context
        this.arg2 = title
        this.arg3 = holderA
        this.arg4 = subtitle
        this.arg5 = onCancel
        this.arg6 = hint
        this.arg7 = onRetry
        this.arg8 = pair
        this.arg9 = rules
        this.arg10 = onLimit
        // The flag is a BooleanRef, so setting it inside one call is observable by the creator and
        // by any other holder of the same box.
        this.arg11 = flag
        this.arg12 = holderB
    }

    override fun invoke(p1: Api.Res?): Any? {
        // A null Api.Res is forwarded as null in the last position, and any null handling happens
        // in lambda33.
        return OrganizerToolsKt.lambda33(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, p1)
    }
}
