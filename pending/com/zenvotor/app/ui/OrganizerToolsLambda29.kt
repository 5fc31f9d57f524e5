/*
 * Captures twenty values, including three plain Booleans, four shared IntRef counters, a Ref
 * holder, a ResultFormat, a Pair, two HandSideDraft values, strings, a view and two callbacks. A
 * no-argument invoke forwards them in constructor order to OrganizerToolsKt.lambda29 and returns
 * its result. The Booleans are fixed at construction, while the counters and holder are read at
 * call time.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import com.zenvotor.app.core.HandSideDraft
import com.zenvotor.app.core.ResultFormat
import kotlin.jvm.internal.Ref

class OrganizerToolsLambda29(enabled: Boolean, holder: Ref.ObjectRef<*>?, context: Context?, title: String?, subtitle: String?, countA: Ref.IntRef?, countB: Ref.IntRef?, format: ResultFormat?, countC: Ref.IntRef?, countD: Ref.IntRef?, checked: Boolean, view: TextView?, onDone: (() -> Any?)?, visible: Boolean, label: String?, hint: String?, onRetry: (() -> Any?)?, pair: Pair<*, *>?, draftA: HandSideDraft?, draftB: HandSideDraft?) : Function0<Any?> {
    /**
     * arg0, arg10 and arg13 are plain Booleans copied when this object is built. Flipping the
     * creator's variables afterwards does not change what invoke passes.
     */
    @JvmField
    val arg0: Boolean

    /**
     * The holder is shared with the creator, so its contents at call time, not at construction,
     * reach lambda29.
     */
    @JvmField
    val arg1: Ref.ObjectRef<*>?

    @JvmField
    val arg10: Boolean

    /**
     * Slot 11 is the view and slot 12 the completion callback. Both sit between the Boolean slots
     * 10 and 13, so the parameter order cannot be inferred from types alone.
     */
    @JvmField
    val arg11: TextView?

    @JvmField
    val arg12: (() -> Any?)?

    @JvmField
    val arg13: Boolean

    /**
     * label and hint are both nullable Strings in adjacent slots, so swapping them compiles
     * without error and only changes behaviour.
     */
    @JvmField
    val arg14: String?

    @JvmField
    val arg15: String?

    @JvmField
    val arg16: (() -> Any?)?

    @JvmField
    val arg17: Pair<*, *>?

    @JvmField
    val arg18: HandSideDraft?

    @JvmField
    val arg19: HandSideDraft?

    @JvmField
    val arg2: Context?

    @JvmField
    val arg3: String?

    @JvmField
    val arg4: String?

    @JvmField
    val arg5: Ref.IntRef?

    @JvmField
    val arg6: Ref.IntRef?

    @JvmField
    val arg7: ResultFormat?

    @JvmField
    val arg8: Ref.IntRef?

    @JvmField
    val arg9: Ref.IntRef?

    init {
        this.arg0 = enabled
        this.arg1 = holder
        this.arg2 = context
        this.arg3 = title
        this.arg4 = subtitle
        this.arg5 = countA
        this.arg6 = countB
        this.arg7 = format
        this.arg8 = countC
        this.arg9 = countD
        // checked is the second of the three Booleans; with enabled in slot 0 and visible in slot
        // 13, a misordered Boolean would also compile silently.
        this.arg10 = checked
        this.arg11 = view
        this.arg12 = onDone
        this.arg13 = visible
        this.arg14 = label
        this.arg15 = hint
        this.arg16 = onRetry
        this.arg17 = pair
        this.arg18 = draftA
        this.arg19 = draftB
    }

    override fun invoke(): Any? {
        // Twenty arguments pass in strict numeric order. Any added capture needs a matching
        // parameter in lambda29 at the same position.
        return OrganizerToolsKt.lambda29(this.arg0, this.arg1, this.arg2, this.arg3, this.arg4, this.arg5, this.arg6, this.arg7, this.arg8, this.arg9, this.arg10, this.arg11, this.arg12, this.arg13, this.arg14, this.arg15, this.arg16, this.arg17, this.arg18, this.arg19)
    }
}
