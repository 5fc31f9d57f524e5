package com.zenvotor.app.core

/** A match on the form rail: its average and whether it was won. */
data class FormPoint(val avg: Double, val won: Boolean)
