/*
 * Models the start parameters for each play mode as a closed set of variants, so an exhaustive
 * when must handle all five.
 */
package com.zenvotor.app.ui

import org.json.JSONObject

/** Parameters for starting a game in each play mode. */
sealed class PlaySpec {
    data class X01(
        val matchId: String,
        val vsBot: Boolean,
        val startScore: Int,
        val legsToWin: Int,
        val names: List<String>,
        val solo: Boolean = false
    ) : PlaySpec()

    data class Ladder(val matchId: String) : PlaySpec()

    data class Clock(val matchId: String, val setup: String) : PlaySpec()

    /**
     * Sprint and Closes carry a raw JSON session instead of typed fields.
     */
    data class Sprint(val session: JSONObject) : PlaySpec()

    data class Closes(val session: JSONObject) : PlaySpec()
}
