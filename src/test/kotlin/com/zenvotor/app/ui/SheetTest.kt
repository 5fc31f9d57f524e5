/*
 * Opens the country sheet from a BrandPlaceLinks card, filters it by typing, and picks a country.
 * It then checks that the sheet closes, the patch carries that country's code and the change
 * callback ran once.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvotor.app.tree
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SheetTest {
    private fun all(v: View): List<View> = v.tree()
    /**
     * Finds the first TextView with exactly that text, climbs to its nearest clickable ancestor,
     * clicks it and runs the main looper so the click's effects land.
     */
    private fun tapText(root: View, text: String) {
        // first() throws if no such text is shown, failing the test.
        var v: View? = all(root).first { it is TextView && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theCountrySheetOpensFiltersAndAnswersWithThePickedCountry() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var changes = 0
        val place = BrandPlaceLinks(activity, { changes++ })
        tapText(place.whereCard(), "Pick a country")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val sheet = dialog.window!!.decorView
        all(sheet).filterIsInstance<EditText>().single().setText("pola")
        // The filter leaves only the matching country.
        assertNull(all(sheet).firstOrNull { it is TextView && it.text.toString() == "France" })
        tapText(sheet, "Poland")
        assertFalse(dialog.isShowing)
        // placePatch writes the picked code into the object it is given.
        assertEquals("PL", place.placePatch(JSONObject()).getString("countryCode"))
        assertEquals(1, changes)
    }
}
