package com.zenvotor.app.core

/** Самочувствие перед тренировкой — чек-ин. */
data class CheckIn(val sleep: Int, val energy: Int, val alcohol: Int, val warmedUp: Boolean?)
