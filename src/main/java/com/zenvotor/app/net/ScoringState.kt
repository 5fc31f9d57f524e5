package com.zenvotor.app.net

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
