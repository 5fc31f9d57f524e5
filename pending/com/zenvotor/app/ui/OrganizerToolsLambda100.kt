/*
 * Adapts organizerStep100 to a two-argument function taking a Boolean and an Int, so it can be
 * passed wherever a Function2 is expected. Twenty-seven captured values are stored at construction
 * and go ahead of the two call arguments on every invoke.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.ResultFormat
import com.zenvotor.app.core.VisitLimitWire
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * BooleanRef, IntRef and ObjectRef are boxes, not values. Through them the step can change flags,
 * counters and view slots. A later call, or any other holder of the same box, sees the new
 * contents. `$eta` boxes a nullable array of TextView and Int pairs, and the box itself may hold
 * null.
 */
class OrganizerToolsLambda100(
    val `$flag`: BooleanRef,
    val `$first`: IntRef,
    val `$second`: IntRef,
    val `$alpha`: ObjectRef<LinearLayout?>,
    val `$beta`: ObjectRef<TextView?>,
    val `$gamma`: ObjectRef<TextView?>,
    val `$delta`: TextView,
    val `$epsilon`: ObjectRef<TextView?>,
    val `$toggle`: BooleanRef,
    val `$format`: ResultFormat,
    val `$handler`: Handler,
    val `$third`: IntRef,
    val `$fourth`: IntRef,
    val `$caption`: TextView,
    val `$pair`: kotlin.Pair<String?, String?>,
    val `$zeta`: ObjectRef<LinearLayout?>,
    val `$eta`: ObjectRef<Array<kotlin.Pair<TextView?, Int?>>?>,
    val `$theta`: ObjectRef<TextView?>,
    val `$rules`: MatchStartRules,
    val `$draft`: HandicapDraft,
    val `$iota`: ObjectRef<Any?>,
    val `$kappa`: ObjectRef<Any?>,
    val `$wire`: VisitLimitWire,
    val `$context`: Context,
    val `$text`: String,
    val `$label`: String,
    val `$container`: LinearLayout
) : Function2<Boolean, Int, Any?> {
    /**
     * p1 and p2 come last, after all captured fields. The Any? result is whatever organizerStep100
     * returns.
     */
    override fun invoke(p1: Boolean, p2: Int) = organizerStep100(`$flag`, `$first`, `$second`, `$alpha`, `$beta`, `$gamma`, `$delta`, `$epsilon`, `$toggle`, `$format`, `$handler`, `$third`, `$fourth`, `$caption`, `$pair`, `$zeta`, `$eta`, `$theta`, `$rules`, `$draft`, `$iota`, `$kappa`, `$wire`, `$context`, `$text`, `$label`, `$container`, p1, p2)
}
