/*
 * Re-renders the lucky loser signup rows as the user types a filter query.
 */
package com.zenvotor.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import com.zenvotor.app.core.LuckyLoserAvailable

class LlSignupTextWatcher(
    private val holder: LinearLayout,
    private val outRows: List<LuckyLoserAvailable>,
    private val playingRows: List<LuckyLoserAvailable>,
    private val withdrewRows: List<LuckyLoserAvailable>,
    private val elimGroup: Map<String, String>,
    private val screen: LiveScreen,
    private val lp: LinearLayout.LayoutParams
) : TextWatcher {
    /**
     * The intermediate change callbacks are left empty because afterTextChanged does all the work.
     */
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
    /**
     * Each edit rebuilds the whole list through llSignupRenderAddRows using the full current text.
     * A null Editable becomes an empty query.
     */
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString() ?: ""
        LiveScreen.llSignupRenderAddRows(holder, outRows, playingRows, withdrewRows, elimGroup, screen, lp, q)
    }
}
