/*
 * Binds fourteen captured values, including four HashMaps keyed by nullable strings, to a
 * Function0<Unit> that calls organizerStep111.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import com.zenvotor.app.core.VisitEditRow
import java.util.HashMap
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The maps are kept as references to the instances passed in. Entries the step adds or removes
 * therefore stay visible to whoever else holds those maps. `$first` and `$second` box callbacks
 * that may be unset.
 */
class OrganizerToolsLambda111(
    val `$flag`: BooleanRef,
    val `$first`: ObjectRef<Function0<Unit>?>,
    val `$alpha`: HashMap<String?, UiField?>,
    val `$beta`: HashMap<String?, VisitEditRow?>,
    val `$toggle`: BooleanRef,
    val `$enabled`: Boolean,
    val `$gamma`: HashMap<String?, String?>,
    val `$delta`: HashMap<String?, Boolean?>,
    val `$second`: ObjectRef<Function0<Unit>?>,
    val `$action`: Function0<Unit>,
    val `$view`: TextView,
    val `$context`: Context,
    val `$text`: String,
    val `$secondAction`: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() = organizerStep111(`$flag`, `$first`, `$alpha`, `$beta`, `$toggle`, `$enabled`, `$gamma`, `$delta`, `$second`, `$action`, `$view`, `$context`, `$text`, `$secondAction`)
}
