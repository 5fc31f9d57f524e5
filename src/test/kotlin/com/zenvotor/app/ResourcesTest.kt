/*
 * Checks under Robolectric that the packaged resources answer to the ids of the generated R: a
 * font's entry name, a loadable font and bitmap, a string and a color.
 */
package com.zenvotor.app

import android.graphics.BitmapFactory
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun packagedResourcesAnswerTheIdsOfTheGivenR() {
        val r = ctx.resources
        assertEquals("inter_bold", r.getResourceEntryName(R.font.inter_bold))
        assertNotNull(r.getFont(R.font.inter_regular))
        assertNotNull(BitmapFactory.decodeResource(r, R.drawable.ic_venue))
        assertEquals("zenvotor-local", r.getString(R.string.project_id))
        // getColor returns a signed Int, so the ARGB literal goes through toInt() before it is
        // compared.
        assertEquals(0xFF2EC27E.toInt(), r.getColor(R.color.brand_green, null))
    }
}
