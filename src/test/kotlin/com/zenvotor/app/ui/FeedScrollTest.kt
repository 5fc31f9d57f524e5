package com.zenvotor.app.ui

import android.widget.ListView
import com.zenvotor.app.ui.club.ClubApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed pages in more publications as the list is scrolled towards its end. */
@RunWith(RobolectricTestRunner::class)
class FeedScrollTest {
    private lateinit var app: ClubApp

    @After fun stop() = app.shutdown()

    @Test fun scrollingToTheEndLoadsTheNextPage() {
        app = ClubApp()
        for (i in 1..30) app.backend.insert("traces", JSONObject().put("userId", app.userId).put("kind", "publication")
            .put("traceEditorCaption", "Trace $i").put("createdAt", "2026-01-10T18:00:00Z"))
        app.start()
        app.activity.go("traces")
        assertTrue(app.texts().toString(), app.waitFor("Trace 30"))
        val list = app.views().filterIsInstance<ListView>().single { it.isShown && it.adapter?.count ?: 0 > 2 }
        val rows = { list.adapter.count - list.headerViewsCount - list.footerViewsCount }
        assertEquals(12, rows())
        // Scrolled to the last row, the feed asks the stand-in for the page after it.
        list.setSelection(list.adapter.count - 1 - list.footerViewsCount)
        assertTrue(app.settle { rows() > 12 })
        assertEquals(24, rows())
    }
}
