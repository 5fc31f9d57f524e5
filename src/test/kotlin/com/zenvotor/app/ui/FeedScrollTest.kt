package com.zenvotor.app.ui

import android.os.SystemClock
import android.view.ViewGroup
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.ListView
import com.zenvotor.app.ui.club.ClubApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed as it scrolls: more publications page in near the end, and a carousel snaps to the nearest slide. */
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

    @Test fun aCarouselLeftBetweenSlidesSnapsToTheNearest() {
        app = ClubApp()
        val media = JSONArray((0..2).map { JSONObject().put("kind", "image").put("position", it).put("url", "${app.backend.baseUrl}/img/$it.png") })
        app.backend.insert("traces", JSONObject().put("userId", app.userId).put("kind", "publication").put("media", media)
            .put("createdAt", "2026-01-10T18:00:00Z"))
        app.start()
        app.activity.go("traces")
        assertTrue(app.texts().toString(), app.waitFor("1/3"))
        val pager = app.views().filterIsInstance<HorizontalScrollView>().single { it.isShown && it.width > 0 }
        val slide = (pager.getChildAt(0) as ViewGroup).getChildAt(0).width
        // The finger lifts with the strip six tenths into the second slide: it settles on the third.
        pager.scrollTo(slide + slide * 6 / 10, 0)
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
        assertTrue(app.texts().toString(), app.waitFor("3/3"))
    }
}
