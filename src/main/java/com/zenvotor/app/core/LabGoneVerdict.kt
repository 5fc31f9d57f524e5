/*
 * Open base holding a slot verdict, nullable gone fraction and count n.
 */
package com.zenvotor.app.core

open class LabGoneVerdict(val verdict: LabSlotVerdict, val goneFrac: Double?, val n: Int)
