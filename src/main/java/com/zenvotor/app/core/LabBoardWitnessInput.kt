package com.zenvotor.app.core

/**
 * Input pixel del board-truth oracle ([LabBoardWitness]).
 *
 * [now]/[empty]: immagini corrente e di riferimento vuoto.
 * [footprint]: stima dell'impronta, null se assente.
 */
class LabBoardWitnessInput(
    val now: LabGray,
    val empty: LabGray,
    val residualFrac: Double,
    val residualCentroidNorm: DoubleArray?,
    val goneMasks: List<LabGray>,
    val emptyMatchFrac: Double,
    val witnessCeilFrac: Double,
    val footprint: Double?,
)
