/*
 * Six display states that the state field of a DartCell can hold.
 */
package com.zenvotor.app.core

enum class DartCellState {
    EMPTY,
    CURRENT,
    ENTERED,
    HIT,
    MISS,
    BUST,
}
