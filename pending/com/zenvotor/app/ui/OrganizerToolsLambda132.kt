/*
 * Turns ten captured values into a no-argument callback that calls organizerStep132.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import com.zenvotor.app.core.MatchStartRules
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * `$enabled` is a plain Boolean fixed at construction, while `$flag` is a BooleanRef whose current
 * value the step sees. `$callback` takes two nullable strings, the same element types as the pairs
 * boxed in `$first` and `$second`.
 */
class OrganizerToolsLambda132(
    val `$first`: ObjectRef<Pair<String?, String?>?>,
    val `$rules`: MatchStartRules,
    val `$flag`: BooleanRef,
    val `$enabled`: Boolean,
    val `$action`: Function0<Unit>,
    val `$second`: ObjectRef<Pair<String?, String?>?>,
    val `$context`: Context,
    val `$text`: String,
    val `$callback`: Function2<String?, String?, Unit>,
    val `$view`: TextView
) : Function0<Unit> {
    override fun invoke() = organizerStep132(`$first`, `$rules`, `$flag`, `$enabled`, `$action`, `$second`, `$context`, `$text`, `$callback`, `$view`)
}
