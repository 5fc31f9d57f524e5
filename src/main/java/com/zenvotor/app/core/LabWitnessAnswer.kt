package com.zenvotor.app.core

/** Witness answer together with the string it is sent as. */
enum class LabWitnessAnswer(val wire: String) { EMPTY("empty"), OCCUPIED("occupied"), UNKNOWN("unknown") }
