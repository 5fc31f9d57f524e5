/*
 * Lets Kotlin grouping operations such as eachCount tally how often each integer in the iterable
 * occurs.
 */
package com.zenvotor.app.ui

import kotlin.collections.Grouping

/**
 * Groups integer values by themselves.
 */
class AboutTabGrouping(private val items: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = items.iterator()

    override fun keyOf(element: Int): Int = element
}
