package com.zenvotor.app.ui

import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

private const val SEARCH_MIN = 2

private const val SEARCH_LIMIT = 8

private const val SEARCH_DEBOUNCE_MS = 250L

private const val COLOR_A = -0x3b4a03

private const val COLOR_B = -0xdd2c12

/**
 * Missing, JSON null and non-numeric values all give null, so a gap in a series stays a gap
 * instead of becoming zero.
 */
private fun cmpNum(o: JSONObject?, key: String): Double? =

    if (o == null || !o.has(key) || o.isNull(key)) null else o.optDouble(key).takeUnless { it.isNaN() }



/**
 * No id means no player. The name falls back from displayName to username to "Player".
 */
private fun cmpPlayer(o: JSONObject?, idKey: String = "userId"): CmpPlayer? {

    o ?: return null

    val id = str(o, idKey) ?: return null

    return CmpPlayer(

        id, displayName = str(o, "displayName") ?: str(o, "username") ?: "Player",

        avatarUrl = str(o, "avatarUrl"), countryCode = str(o, "countryCode"),

    )

}



/**
 * A side with no player is dropped. Missing sample fields count as zero or false. The series keeps
 * one entry per item, with null where the average is absent.
 */
private fun cmpSide(o: JSONObject?): CmpSide? {

    val player = cmpPlayer(o?.optJSONObject("player")) ?: return null

    val sample = o?.optJSONObject("sample")

    val series = o?.optJSONArray("series") ?: JSONArray()

    return CmpSide(

        player, o?.optJSONObject("metrics"),

        matches = sample?.optInt("matches", 0) ?: 0,

        legs = sample?.optInt("legs", 0) ?: 0,

        enough = sample?.optBoolean("enough", false) ?: false,

        series = List(series.length()) { cmpNum(series.optJSONObject(it), "average") },

    )

}



private fun cmpResult(j: JSONObject?): CmpResult? {

    j ?: return null

    // If either side fails to parse, the whole result is null.
    val a = cmpSide(j.optJSONObject("a")) ?: return null

    val b = cmpSide(j.optJSONObject("b")) ?: return null

    val gaps = j.optJSONArray("gaps") ?: JSONArray()

    // An absent or null h2h means there is no head-to-head record.
    val h = if (j.isNull("h2h")) null else j.optJSONObject("h2h")

    return CmpResult(

        a, b, leaders = j.optJSONObject("leaders"),

        gaps = List(gaps.length()) { i ->

            val g = gaps.optJSONObject(i) ?: return@List null

            // A gap missing any of key, leader, a or b is skipped. It does not fail the result.
            CmpGap(str(g, "key") ?: return@List null, str(g, "leader") ?: return@List null,

                cmpNum(g, "a") ?: return@List null, cmpNum(g, "b") ?: return@List null)

        }.filterNotNull(),

        h2h = h?.let { CmpH2h(it.optInt("matches", 0), it.optInt("aWon", 0), it.optInt("bWon", 0),

            it.optInt("aLegs", 0), it.optInt("bLegs", 0), str(it, "lastPlayedAt")) },

    )

}
