/*
 * Integer mean, minimum and maximum of some values, with how many were counted.
 */
package com.zenvotor.app.core

data class GreyStat(val mean: Int, val min: Int, val max: Int, val counted: Int)
