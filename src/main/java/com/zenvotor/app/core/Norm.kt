/*
 * Pairs one double array with an array of double arrays, visible only within this module.
 */
package com.zenvotor.app.core

internal class Norm(val t: DoubleArray, val pts: Array<DoubleArray>)
