/*
 * Asks the feed screen for its next page as scrolling nears the end of the real rows.
 */
package com.zenvotor.app.ui

import android.widget.AbsListView
import android.widget.ListView

class ListScrollListener(
    private val listView: ListView,
    private val screen: FeedScreen,
) : AbsListView.OnScrollListener {
    override fun onScrollStateChanged(v: AbsListView, s: Int) {}
    override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
        // Trigger on real content count, not adapter's headers/footers.
        val content = total - listView.headerViewsCount - listView.footerViewsCount
        if (content <= 0) return
        // With 14 list items and 5 visible, this triggers once first plus visible reaches 9.
        if (first + visible >= total - visible) screen.loadMore(true)
    }
}
