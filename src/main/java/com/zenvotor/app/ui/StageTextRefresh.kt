/*
 * A no-argument callback that refreshes a stage TextView through LiveScreen.refreshStageText. The
 * IntRef and ObjectRef fields are mutable holders, so each call reads the values current at call
 * time rather than those at construction.
 */
package com.zenvotor.app.ui

import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class StageTextRefresh(
    val screen: LiveScreen,
    val event: JSONObject,
    val backUrl: String,
    val liveNum: Int,
    val live: List<Any?>,
    val addCallsign: Ref.IntRef,
    val lastNum: Int,
    val playerLL: Ref.IntRef,
    val lives: Int,
    val sig: Ref.ObjectRef<String>,
    val set: () -> Unit,
    val pinValue: Int?,
    val outState: Ref.IntRef,
    val thisStage: TextView
) : Function0<Unit> {
    override fun invoke(): Unit = screen.refreshStageText(event, backUrl, liveNum, live, addCallsign, lastNum, playerLL, lives, sig, set, pinValue, outState, thisStage)
}
