package com.zenvotor.app.ui

import android.content.Context
import org.json.JSONObject

/**
 * The screen for an online match. Its info line carries the invite's OSG settings where given:
 * starting score, legs to win, and "S-OUT" when double-out is explicitly off.
 */
fun onlineMatchScreen(ctx: Context, nav: Nav, matchId: String, opponent: String, invite: JSONObject?): Screen {
    // Missing, zero or negative values are treated as unset and left out of the info line.
    val pts = invite?.optInt("osgStartingScore", 0)?.takeIf { it > 0 }
    val legs = invite?.optInt("osgLegsToWin", 0)?.takeIf { it > 0 }
    // This is null when the key is absent or JSON null, so only an explicit false adds "S-OUT". An
    // example line is "ONLINE · 501 · FIRST TO 3 · S-OUT".
    val doubleOut = invite?.takeIf { !it.isNull("osgDoubleOut") && it.has("osgDoubleOut") }
        ?.optBoolean("osgDoubleOut")
    val info = listOfNotNull("ONLINE", pts?.toString(), legs?.let { "FIRST TO $it" },
        if (doubleOut == false) "S-OUT" else null).joinToString(" · ")
    OnlineMatchOpened.matchId = matchId
    return OnlineMatchHost(ctx, nav, matchId, opponent, info).also { it.inviteDoubleOut = doubleOut }
}
