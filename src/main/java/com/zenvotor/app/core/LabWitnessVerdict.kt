/*
 * Names the three verdicts a lab witness result can carry.
 */
package com.zenvotor.app.core

enum class LabWitnessVerdict { EMPTY, OCCUPIED, SCENE_CHANGED }
