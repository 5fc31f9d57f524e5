/*
 * Lets Kotlin grouping operations count or fold integers, using each integer as its own key.
 */
package com.zenvotor.app.ui

import kotlin.collections.Grouping

class GroupSetsNowGrouping(private val items: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = items.iterator()

    override fun keyOf(element: Int): Int = element
}
