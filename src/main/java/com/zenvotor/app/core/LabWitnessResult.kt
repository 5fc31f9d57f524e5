package com.zenvotor.app.core

/** Verdict together with its diagnostic detail. */
class LabWitnessResult(val verdict: LabWitnessVerdict, val detail: LabWitnessDetail)
