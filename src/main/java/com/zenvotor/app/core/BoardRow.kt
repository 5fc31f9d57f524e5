package com.zenvotor.app.core

/** One board row: id + number. */
data class BoardRow(val id: String, val boardNumber: Int)
