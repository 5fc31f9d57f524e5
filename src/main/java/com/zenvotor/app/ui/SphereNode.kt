/*
 * Holds five immutable values and has no behaviour of its own.
 */
package com.zenvotor.app.ui

class SphereNode(val name: String, val blurb: String, val color: Int, val icon: Int, val tier: Int)
