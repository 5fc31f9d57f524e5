/*
 * Captures nineteen values, including a ResultFormat, four shared IntRef counters, a JSONObject,
 * four HandSideDraft values, a view, a Ref holder, a context, two callbacks and several strings. A
 * no-argument invoke forwards all nineteen, in constructor order, to OrganizerToolsKt.lambda182
 * and returns its result. The counters and holder are Ref boxes, so the callee reads their values
 * at call time and any writes it makes are seen by the creator. The JSONObject and drafts are
 * passed as the same references given to the constructor.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import com.zenvotor.app.core.HandSideDraft
import com.zenvotor.app.core.ResultFormat
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class OrganizerToolsLambda182(format: ResultFormat?, counterA: Ref.IntRef?, counterB: Ref.IntRef?, counterC: Ref.IntRef?, counterD: Ref.IntRef?, json: JSONObject?, draftA: HandSideDraft?, draftB: HandSideDraft?, draftC: HandSideDraft?, draftD: HandSideDraft?, view: TextView?, holder: Ref.ObjectRef<*>?, context: Context?, label: String?, hint: String?, onSuccess: (() -> Any?)?, onFailure: (() -> Any?)?, extraA: String?, extraB: String?) : Function0<Any?> {
    /**
     * Fields are declared in string-sorted order (arg0, arg1, arg10 … arg18, arg2 …), but the
     * constructor and invoke both use numeric order, so arg10 is the tenth parameter counted from
     * zero.
     */
    @JvmField
    val arg0: ResultFormat?

    @JvmField
    val arg1: Ref.IntRef?

    @JvmField
    val arg10: TextView?

    @JvmField
    val arg11: Ref.ObjectRef<*>?

    @JvmField
    val arg12: Context?

    @JvmField
    val arg13: String?

    @JvmField
    val arg14: String?

    @JvmField
    val arg15: (() -> Any?)?

    @JvmField
    val arg16: (() -> Any?)?

    @JvmField
    val arg17: String?

    @JvmField
    val arg18: String?

    @JvmField
    val arg2: Ref.IntRef?

    @JvmField
    val arg3: Ref.IntRef?

    @JvmField
    val arg4: Ref.IntRef?

    @JvmField
    val arg5: JSONObject?

    @JvmField
    val arg6: HandSideDraft?

    @JvmField
    val arg7: HandSideDraft?

    @JvmField
    val arg8: HandSideDraft?

    @JvmField
    val arg9: HandSideDraft?

    init {
        this.arg0 = format
        // The four counters are kept in separate IntRef boxes and passed as slots 1 to 4, so
        // swapping two of them here would swap them silently in the callee.
        this.arg1 = counterA
        this.arg2 = counterB
        this.arg3 = counterC
        this.arg4 = counterD
        this.arg5 = json
        // The four drafts occupy slots 6 to 9 in this order, which lambda182 receives
        // positionally.
        this.arg6 = draftA
        this.arg7 = draftB
        this.arg8 = draftC
        this.arg9 = draftD
        this.arg10 = view
        this.arg11 = holder
        this.arg12 = context
        this.arg13 = label
        this.arg14 = hint
        this.arg15 = onSuccess
        this.arg16 = onFailure
        this.arg17 = extraA
        this.arg18 = extraB
    }

    override fun invoke(): Any? {
        // The nineteen arguments must stay in step with lambda182's parameter list, because a
        // mismatch in type fails to compile while a mismatch between same-typed slots does not.
        return OrganizerToolsKt.lambda182(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, this.arg13, this.arg14, this.arg15, this.arg16, this.arg17, this.arg18)
    }
}
