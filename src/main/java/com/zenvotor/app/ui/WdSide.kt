package com.zenvotor.app.ui

// One side of a match: player id, name, photo, flag, score and point.
class WdSide(val id: Long?, val name: String?, val photoUrl: String?, val flagCode: String?, val score: Int?, val point: String?)
