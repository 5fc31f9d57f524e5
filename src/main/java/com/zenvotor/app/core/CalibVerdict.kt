package com.zenvotor.app.core

/** Решение о калибровке: принята или отклонена. */
sealed class CalibVerdict {
    data class Accepted(val h: DoubleArray, val phi: Double, val rmsPx: Double, val nNodes: Int) : CalibVerdict() {
        // Сравнение только по ссылке: h — массив.
        override fun equals(other: Any?) = this === other
        /**
         * Identity hash matches identity equals, so verdicts with equal contents still hash
         * differently.
         */
        override fun hashCode() = System.identityHashCode(this)
    }
    data class Refused(val reason: CalibRefuse, val rmsPx: Double? = null, val nodes: Int? = null) : CalibVerdict()
}
