/*
 * Carries a removed flag, three Doubles named for now/bg/empty pairs, and wouldRevertPass.
 */
package com.zenvotor.app.core

class LabRemoval(
    val removed: Boolean,
    val dNowBg: Double,
    val dNowEmpty: Double,
    val dBgEmpty: Double,
    val wouldRevertPass: Boolean,
)
