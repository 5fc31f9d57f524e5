/*
 * Acts as a one-argument function over a nullable VisitLimitWire. It captures a context, a layout,
 * strings, a ResultFormat, a Pair, MatchStartRules and three callbacks. Each call forwards the
 * eleven fields in constructor order, followed by the call-time VisitLimitWire, to
 * OrganizerToolsKt.lambda22. No Ref box is captured, so the object shares nothing mutable beyond
 * the objects whose references it holds.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.ResultFormat
import com.zenvotor.app.core.VisitLimitWire

class OrganizerToolsLambda22(context: Context?, layout: LinearLayout?, onCancel: (() -> Any?)?, title: String?, subtitle: String?, format: ResultFormat?, hint: String?, onRetry: (() -> Any?)?, pair: Pair<*, *>?, rules: MatchStartRules?, onLimit: ((Any?) -> Any?)?) : Function1<VisitLimitWire?, Any?> {
    @JvmField
    val arg0: Context?

    @JvmField
    val arg1: LinearLayout?

    @JvmField
    val arg2: (() -> Any?)?

    @JvmField
    val arg3: String?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: ResultFormat?

    @JvmField
    val arg6: String?

    @JvmField
    val arg7: (() -> Any?)?

    @JvmField
    val arg8: Pair<*, *>?

    @JvmField
    val arg9: MatchStartRules?

    @JvmField
    val arg10: ((Any?) -> Any?)?

    init {
        this.arg0 = context
        this.arg1 = layout
        this.arg2 = onCancel
        this.arg3 = title
        this.arg4 = subtitle
        this.arg5 = format
        this.arg6 = hint
        this.arg7 = onRetry
        this.arg8 = pair
        this.arg9 = rules
        // onLimit takes one argument, unlike the no-argument onCancel and onRetry, so it is stored
        // as a separate function type in slot 10.
        this.arg10 = onLimit
    }

    override fun invoke(p1: VisitLimitWire?): Any? {
        // The VisitLimitWire argument comes after all captured values, so the last parameter of
        // lambda22 is the one that varies per call.
        return OrganizerToolsKt.lambda22(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, p1)
    }
}
