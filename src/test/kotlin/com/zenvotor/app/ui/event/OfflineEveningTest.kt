package com.zenvotor.app.ui.event

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvotor.app.net.Api
import com.zenvotor.app.ui.club.ClubApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** An offline evening made through its own screens, from MainActivity's "offline" on: the night announced, players seated, the draw started. */
@RunWith(RobolectricTestRunner::class)
class OfflineEveningTest {
    private lateinit var app: ClubApp
    // Home first, as the app leaves the evening: its screens close their event sockets, so no reconnect outlives the test.
    @After fun stop() { app.activity.go("home"); app.settle(); app.shutdown() }

    /** Taps [text] in the sheet or dialog on top. */
    private fun tapInSheet(text: String, fill: String? = null) {
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        fill?.let { app.views(sheet).filterIsInstance<EditText>().first().setText(it) }
        var v: View? = app.views(sheet).last { it is TextView && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); app.settle()
    }

    @Test fun aClubNightIsAnnouncedItsPlayersSeatedAndDrawn() {
        ShadowChoreographer.setPaused(true)
        app = ClubApp("Olga")
        val club = app.club("Darts Haus")
        app.start()
        val night = announce("Friday night", "Round robin")
        assertEquals(listOf(club, "Friday night", "registration"), listOf(night.getString("clubId"), night.getString("name"), night.getString("status")))
        app.tap("Rules")
        tapInSheet("Match format by stage")
        tapInSheet("+")   // the knockout, the last stage, one leg longer
        tapInSheet("Save")
        val cfg = night.getJSONObject("gameConfig")
        assertEquals(cfg.getInt("legs_to_win") + 1, cfg.getJSONObject("stageFormats").getJSONObject("ko").getInt("legsToWin"))
        // Its page tells a player how it runs: the game and the boards.
        app.tap("See as a player")
        assertTrue(app.texts().toString(), app.waitFor("HOW IT RUNS") && app.texts().containsAll(listOf("Game", "501", "Group number")))

        app.tap("Players (0)")
        app.tap("Seat me")
        for (n in listOf("Ann", "Bob")) { app.tap("Player without account"); tapInSheet("Add", n) }
        app.tap("Draw the groups")
        app.tap("Start the event")
        tapInSheet("Start")
        assertEquals("in_session", night.getString("status"))
        assertEquals(3, app.backend.table("matches").count { it.getString("tournamentId") == night.getString("id") })
        assertTrue(app.texts().toString(), app.waitFor("In session · 0 of 3 played") && app.texts().containsAll(listOf("Ann", "Bob", "Olga")))
        // Its matches played from their rows, each won 3–1 by the one first in [order]: no knockout follows, the night closes on its table.
        val order = listOf("Olga", "Ann", "Bob")
        repeat(3) {
            app.tap("Next up")
            app.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().let { (a, b) ->
                val first = order.indexOf(a.hint.toString()) < order.indexOf(b.hint.toString())
                a.setText(if (first) "3" else "1"); b.setText(if (first) "1" else "3") }
            tapInSheet("Save result")
        }
        assertEquals(listOf("completed", 0), listOf(night.getString("status"), app.backend.table("matches").count { it.getString("stage") == "knockout" }))
        assertTrue(app.texts().toString(), app.waitFor("Finished · 3 of 3 played"))
        val shown = app.texts()
        assertTrue(shown.toString(), shown.contains("Standings") && !shown.contains("Bracket") && order.map { shown.indexOf(it) }.let { it == it.sorted() && it[0] >= 0 })
    }

    @Test fun aPlayoffOnlyNightIsDrawnIntoItsBracketUnderTheNightsRules() {
        ShadowChoreographer.setPaused(true)
        app = ClubApp("Olga")
        app.club("Darts Haus")
        app.start()
        // The wizard's first to 2, and double in.
        val night = announce("Cup night", "Playoff only", "Change", "Double in")
        app.tap("Players (0)")
        app.tap("Seat me")
        for (n in listOf("Ann", "Bob")) { app.tap("Player without account"); tapInSheet("Add", n) }
        app.tap("Draw the bracket")
        app.tap("Start the event")
        tapInSheet("Start")
        // No groups: three players make a semi-final and a bye, the semi-final under the night's first to 2 and double in.
        val ms = app.backend.table("matches").filter { it.getString("tournamentId") == night.getString("id") }
        assertEquals(listOf("knockout", "knockout"), ms.map { it.getString("stage") })
        val semi = ms.single { !it.optBoolean("bye") }
        assertEquals(listOf(2, true), listOf(semi.getInt("legsToWin"), semi.getBoolean("doubleIn")))
        app.tap("Bracket")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("SEMI-FINAL", "FINAL", "waiting")))
    }

    /** A club night [name] announced through the wizard (opened from the offline hub, else by tapping [from]), [play] picked on its Play step; the night in the store. */
    private fun announce(name: String, vararg play: String, from: String? = null): JSONObject {
        if (from == null) { app.activity.go("offline"); app.tap("Announce a club night") } else app.tap(from)
        app.type("e.g. First round", name)
        app.tap("Next · Play")
        for (step in play.toList() + listOf("Next · Entry", "Next · Points", "Next · Review", "Create night")) app.tap(step)
        return app.backend.table("tournaments").single()
    }

    @Test fun anAnnouncedNightShowsOnItsClubPageAndASecondThatMonthIsRefused() {
        ShadowChoreographer.setPaused(true)
        app = ClubApp("Olga")
        app.club("Darts Haus")
        app.start()
        val night = announce("Friday night", "Round robin")
        app.activity.go("offline")
        assertTrue(app.texts().toString(), app.waitFor("NEXT NIGHT") && app.texts().contains("Friday night") && !app.texts().contains("No club night announced yet"))
        app.tap("Darts Haus")
        assertTrue(app.texts().toString(), app.waitFor("Active 1") && app.texts().containsAll(listOf("History 0", "Friday night")))
        // The free plan has one night a month: a second is refused with the plan's sheet.
        assertEquals(night, announce("Saturday night", "Round robin", from = "New club night"))
        assertTrue(app.texts().toString(), app.waitFor("Night limit reached"))
    }

    /** A doubles round robin announced by Olga, seated with her and [names], its players paired for the draw. */
    private fun doublesNight(names: List<String>): JSONObject {
        ShadowChoreographer.setPaused(true)
        app = ClubApp("Olga")
        app.club("Darts Haus")
        val players = names.map { app.backend.register("${it.lowercase()}@example.org", "password1", it)!!.getString("id") }
        app.start()
        val night = announce("Doubles night", "Doubles", "Round robin")
        assertTrue(night.toString(), night.getJSONObject("gameConfig").getBoolean("pairs"))
        app.tap("Players (0)")
        app.tap("Seat me")
        players.forEach { Api.eventAddParticipant(app.activity, night.getString("id"), it) {} }
        app.settle()
        app.tap("Draw the groups")
        app.tap("Pair the rest")
        return night
    }

    @Test fun aDoublesNightPairsItsPlayersBeforeTheDraw() {
        doublesNight(listOf("Ann", "Bob", "Cy"))
        assertEquals(2, app.backend.table("pairs").size)
        assertTrue(app.texts().toString(), app.waitFor("Ann / Bob") && app.texts().contains("Olga / Cy"))
    }

    @Test fun aDoublesEveningUnderWaySwapsAPairsPlayerForOneWithoutAPartner() {
        val night = doublesNight(listOf("Ann", "Bob", "Cy", "Di", "Ed"))
        app.tap("Start the event")
        tapInSheet("Start")
        val flo = app.backend.register("flo@example.org", "password1", "Flo")!!.getString("id")
        Api.eventAddParticipant(app.activity, night.getString("id"), flo) {}
        app.activity.pop(); app.settle()   // from the evening's live screen back to its page
        app.tap("Settings")
        app.tap("Pairs")
        tapInSheet("Di")    // of Ann / Di
        tapInSheet("Flo")
        app.tap("Pairs")   // the sheet closed on the swap; open again
        assertTrue(app.texts().toString(), app.texts().contains("Ann / Flo") && !app.texts().contains("Ann / Di"))
    }
}
