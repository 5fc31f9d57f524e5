/*
 * Classifies score labels and turns keypad entry into a Dart, returning null for combinations that
 * cannot score.
 */
package com.zenvotor.app.core

/** True for double (incl. bull) values (even). */
fun isDoubleLabel(label: String): Boolean =
    label == "DBULL" || (label.length > 1 && label[0] == 'D' && label[1].isDigit())

/** Manual keypad entry → total (multiplier 1..3; 25 with 2 = DBULL). Null if not scorable. */
fun manualDart(mult: Int, number: Int): Dart? = when {
    number == 0 -> Dart(0, "MISS")
    number == 25 && mult == 1 -> Dart(25, "BULL")
    number == 25 && mult == 2 -> Dart(50, "DBULL")
    // Bull with multiplier 3 has no score, so it gives null.
    number == 25 -> null
    number !in 1..20 -> null
    mult == 1 -> Dart(number, "S$number")
    mult == 2 -> Dart(number * 2, "D$number")
    mult == 3 -> Dart(number * 3, "T$number")
    else -> null
}
