/*
 * Holds one run's results: nullable scored entries, a board-clear value, named counts and a call
 * total.
 */
package com.zenvotor.app.core

internal class HRun(val scored: List<String?>, val boardClear: Int, val counts: Map<String, Int>, val calls: Int)
