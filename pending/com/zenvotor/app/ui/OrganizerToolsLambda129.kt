/*
 * Accepts a nullable VisitLimitWire and passes it to organizerStep129 after fourteen captured
 * values. None of the captures is a Ref box, so each field keeps pointing at the object it got at
 * construction. Only the state inside those objects can differ between calls.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.VisitLimitWire
import org.json.JSONObject

class OrganizerToolsLambda129(
    val `$context`: Context,
    val `$container`: LinearLayout,
    val `$firstAction`: Function0<Unit>,
    val `$title`: String,
    val `$subtitle`: String,
    val `$json`: JSONObject,
    val `$key`: String,
    val `$secondAction`: Function0<Unit>,
    val `$pairA`: kotlin.Pair<String?, String?>,
    val `$pairB`: kotlin.Pair<String?, String?>,
    val `$rulesA`: MatchStartRules,
    val `$rulesB`: MatchStartRules,
    val `$draft`: HandicapDraft,
    val `$action`: Function1<Draft?, Unit>
) : Function1<VisitLimitWire?, Unit> {
    /**
     * p1 is passed on as it arrives, so the step receives null unchanged.
     */
    override fun invoke(p1: VisitLimitWire?) = organizerStep129(`$context`, `$container`, `$firstAction`, `$title`, `$subtitle`, `$json`, `$key`, `$secondAction`, `$pairA`, `$pairB`, `$rulesA`, `$rulesB`, `$draft`, `$action`, p1)
}
