/*
 * Holds twenty-two values for a deferred call to organizerStep123 through the Runnable interface.
 * It carries three ObjectRef slots for pairs (`$first`, `$second`, `$third`) and five for
 * callbacks (`$fourth` through `$eighth`), and each slot may hold null.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.ResultFormat
import com.zenvotor.app.core.VisitLimitWire
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * `$index` is a plain Int that stays at its construction value. `$counter` is an IntRef, so it
 * reflects any change made to the box before run is called.
 */
class OrganizerToolsLambda123(
    val `$context`: Context,
    val `$title`: String,
    val `$subtitle`: String,
    val `$format`: ResultFormat,
    val `$wire`: VisitLimitWire,
    val `$first`: ObjectRef<Pair<String?, String?>?>,
    val `$pair`: kotlin.Pair<String?, String?>,
    val `$second`: ObjectRef<Pair<String?, String?>?>,
    val `$third`: ObjectRef<Pair<String?, VisitLimitWire?>?>,
    val `$rules`: MatchStartRules,
    val `$draft`: HandicapDraft,
    val `$toggle`: BooleanRef,
    val `$fourth`: ObjectRef<Function1<Ranking?, Unit>?>,
    val `$fifth`: ObjectRef<Function1<String?, Unit>?>,
    val `$index`: Int,
    val `$counter`: IntRef,
    val `$container`: LinearLayout,
    val `$sixth`: ObjectRef<Function0<Unit>?>,
    val `$seventh`: ObjectRef<Function1<Boolean?, Unit>?>,
    val `$enabled`: Boolean,
    val `$eighth`: ObjectRef<Function1<Boolean?, Unit>?>,
    val `$view`: TextView
) : Runnable {
    /**
     * Because run has no result, organizerStep123 must return Unit. Anything it produces has to go
     * into the boxes, views or callbacks it was given.
     */
    override fun run() = organizerStep123(`$context`, `$title`, `$subtitle`, `$format`, `$wire`, `$first`, `$pair`, `$second`, `$third`, `$rules`, `$draft`, `$toggle`, `$fourth`, `$fifth`, `$index`, `$counter`, `$container`, `$sixth`, `$seventh`, `$enabled`, `$eighth`, `$view`)
}
