/*
 * Wraps thirty-two captured values as a no-argument Function0<Unit> whose invoke calls
 * organizerStep101 with them. Three captures are callbacks themselves: `$firstAction`,
 * `$secondAction` and `$action`, which takes a Boolean. The step receives these and may call them.
 * Every Boolean it gets is boxed.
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
 * All three Boolean captures (`$flag`, `$toggle`, `$enabled`) are BooleanRef boxes, so their
 * values are read when invoke runs. `$alpha`, `$beta` and `$gamma` are ObjectRef slots for UiField
 * that may be empty.
 */
class OrganizerToolsLambda101(
    val `$flag`: BooleanRef,
    val `$first`: ObjectRef<TextView?>,
    val `$firstAction`: Function0<Unit>,
    val `$second`: ObjectRef<TextView?>,
    val `$third`: ObjectRef<TextView?>,
    val `$format`: ResultFormat,
    val `$text`: String,
    val `$context`: Context,
    val `$counter`: IntRef,
    val `$index`: IntRef,
    val `$caption`: TextView,
    val `$secondAction`: Function0<Unit>,
    val `$title`: String,
    val `$subtitle`: String,
    val `$wire`: VisitLimitWire,
    val `$toggle`: BooleanRef,
    val `$number`: IntRef,
    val `$pair`: kotlin.Pair<String?, String?>,
    val `$alpha`: ObjectRef<UiField?>,
    val `$beta`: ObjectRef<UiField?>,
    val `$gamma`: ObjectRef<UiField?>,
    val `$rules`: MatchStartRules,
    val `$draft`: HandicapDraft,
    val `$enabled`: BooleanRef,
    val `$delta`: ObjectRef<Any?>,
    val `$epsilon`: ObjectRef<Any?>,
    val `$action`: Function1<Boolean, Unit>,
    val `$fourth`: IntRef,
    val `$view`: TextView,
    val `$zeta`: ObjectRef<Any?>,
    val `$handler`: Handler,
    val `$container`: LinearLayout
) : Function0<Unit> {
    /**
     * Calling invoke twice passes the same box objects both times. Any state the first call left
     * in them carries into the second.
     */
    override fun invoke() = organizerStep101(`$flag`, `$first`, `$firstAction`, `$second`, `$third`, `$format`, `$text`, `$context`, `$counter`, `$index`, `$caption`, `$secondAction`, `$title`, `$subtitle`, `$wire`, `$toggle`, `$number`, `$pair`, `$alpha`, `$beta`, `$gamma`, `$rules`, `$draft`, `$enabled`, `$delta`, `$epsilon`, `$action`, `$fourth`, `$view`, `$zeta`, `$handler`, `$container`)
}
