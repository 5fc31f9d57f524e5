package com.zenvotor.app.core

/** Score of one set: home and away, either possibly unknown. */
data class WdSetScore(val set: Int, val home: Int?, val away: Int?)
