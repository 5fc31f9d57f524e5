package com.zenvotor.app.net

import org.json.JSONObject

/**
 * Estado de puntuación de un evento, tal como lo construye [parseScoringState] a partir del JSON
 * con rev / status / winnerId / score / currentLeg / head.
 */
data class ScoringState(
    val rev: Long,
    val status: String?,
    val winnerId: String?,
    val startingScore: Int?,
    val legsToWin: Int?,
    val sparringSetup: String?,
    val scoringOrigin: String?,
    val players: List<SsPlayer>,
    val legsP1: Int,                        // marcador de piernas (player1/2)
    val legsP2: Int,
    val legNumber: Int?,                    // pierna actual (currentLeg.legNumber)
    val legStatus: String?,
    val startingPlayerId: String?,          // quién abre la pierna actual
    val remaining: Map<String, Int>,        // participantId -> restante en la pierna actual
    val visits: List<SsVisit>,              // visitas de la pierna actual
    val head: SsHead?,                      // head.visitId/playerId/dartCount activos (puede ser null)
    val throwerId: String?,
    val awaitingBoardClear: Boolean,
) {
    /**
     * Any status other than exactly "completed", including null or an unknown value, counts as not
     * completed.
     */
    val completed: Boolean get() = status == "completed"

    /** 0/1 según el lado del jugador (side 1|2); null si no está o es un dummy. */
    fun sideOf(participantId: String?): Int? =
        players.firstOrNull { it.participantId == participantId && !it.isDummy }?.side?.minus(1)
}

/** Convierte el JSON de estado de puntuación en [ScoringState]; null si falta o no trae "rev". */
fun parseScoringState(j: JSONObject?): ScoringState? {
    // "rev" is the only required key. Without it the whole state is dropped instead of being
    // filled with defaults.
    if (j == null || !j.has("rev")) return null
    val players = buildList {
        val arr = j.optJSONArray("players") ?: return@buildList
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val pid = o.optStr("participantId") ?: continue
            // A missing side defaults to array position + 1. For example, the second entry gets
            // side 2, and sideOf returns 1 for it.
            add(SsPlayer(pid, o.optInt("side", i + 1), o.optBoolean("isDummy", false)))
        }
    }
    val score = j.optJSONObject("score")
    // This is true only when "score" exists and carries usesSets=true.
    val usesSets = score?.optBoolean("usesSets", false) == true
    // Con sets se usa legsInSet; si no viene, se cae a legs.
    val legBlock = (if (usesSets) score?.optJSONObject("legsInSet") else null) ?: score?.optJSONObject("legs")
    val cur = j.optJSONObject("currentLeg")
    val remaining = buildMap {
        val arr = cur?.optJSONArray("remaining") ?: return@buildMap
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val pid = o.optStr("participantId") ?: continue
            // Duplicate participantIds keep the last entry. A missing "remaining" value reads as
            // 0.
            put(pid, o.optInt("remaining"))
        }
    }
    val visits = buildList {
        val arr = cur?.optJSONArray("visits") ?: return@buildList
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val slots = ArrayList<SsDart?>(3)
            val slotsArr = o.optJSONArray("slots")
            for (j2 in 0..2) {
                // Each visit always has exactly three slots. Missing positions stay null, so each
                // list index matches its slot position.
                val s = slotsArr?.optJSONObject(j2) ?: run { slots.add(null); continue }
                slots.add(SsDart(s.optInt("slotIndex", j2), s.optInt("segment"), s.optInt("multiplier"), s.optInt("score")))
            }
            // When dartCount is absent, it is the number of non-null slots. For example, slots [d,
            // d, null] give 2.
            add(
                SsVisit(
                    id = o.optStr("id") ?: "",
                    turnIndex = o.optInt("turnIndex"),
                    playerId = o.optStr("playerId"),
                    bust = o.optBoolean("bust", false),
                    remaining = o.optIntOrNull("remaining"),
                    dartCount = o.optInt("dartCount", slots.count { it != null }),
                    slots = slots,
                    startValue = o.optIntOrNull("startValue"),
                )
            )
        }
    }
    // A head without legId is treated as no head at all.
    val head = j.optJSONObject("head")?.let {
        SsHead(
            legId = it.optStr("legId") ?: return@let null,
            visitId = it.optStr("visitId"),
            visitIndex = it.optInt("visitIndex"),
            playerId = it.optStr("playerId"),
            dartCount = it.optInt("dartCount"),
        )
    }
    return ScoringState(
        rev = j.optLong("rev"),
        status = j.optStr("status"),
        winnerId = j.optStr("winnerId"),
        startingScore = j.optIntOrNull("startingScore"),
        legsToWin = j.optIntOrNull("legsToWin"),
        sparringSetup = j.optStr("sparringSetup"),
        scoringOrigin = j.optStr("scoringOrigin"),
        players = players,
        legsP1 = legBlock?.optInt("player1", 0) ?: 0,
        legsP2 = legBlock?.optInt("player2", 0) ?: 0,
        legNumber = cur?.optIntOrNull("legNumber"),
        legStatus = cur?.optStr("status"),
        startingPlayerId = cur?.optStr("startingPlayerId"),
        remaining = remaining,
        visits = visits,
        head = head,
        throwerId = j.optStr("throwerId"),
        awaitingBoardClear = j.optBoolean("awaitingBoardClear", false),
    )
}

/**
 * JSON null, a missing key, and blank text all become null, so the literal "null" never reaches
 * callers.
 */
private fun JSONObject.optStr(k: String): String? = if (isNull(k)) null else optString(k, "").ifBlank { null }
/**
 * Returns null rather than 0 when the key is absent or JSON null, so "unset" stays distinct from
 * zero.
 */
private fun JSONObject.optIntOrNull(k: String): Int? = if (has(k) && !isNull(k)) optInt(k) else null
