/*
 * Runs end-to-end checks on offline league evenings, their groups, brackets, lucky losers, boards,
 * tie legs and board PINs, and on seasons and challenges, all under Robolectric against the
 * `backend` that `EventHost` provides. Most tests first build an evening with `drawnEvening`,
 * which makes `Api` calls as the signed-in organiser. They then move it on with
 * `Api.matchEditResult` or `app.send` visits and open a screen. Some screens are pushed on the
 * host's `nav` and read through `rootView()` with `tap` and `texts`; others are opened in a full
 * app from `AppUnderTest`. Assertions check both the shown texts and the rows in `backend.table`,
 * so each backend call is followed by `idle()` or a `settle`/`waitFor` before anything is read.
 * The backend rows, and the signed-in user and API base held in `Config`, are the state shared by
 * the helpers and the app.
 */
package com.zenvotor.app.ui.event

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.EditText
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.topScreen
import com.zenvotor.app.ui.CreateChallengeScreen
import com.zenvotor.app.ui.LaurelMarkView
import com.zenvotor.app.ui.LegStatsScreen
import com.zenvotor.app.ui.LiveScreen
import com.zenvotor.app.ui.LoginScreen
import com.zenvotor.app.ui.OfflineEventScreen
import com.zenvotor.app.ui.ProtocolScreen
import com.zenvotor.app.ui.SeasonScreen
import com.zenvotor.app.ui.TieLegScreen
import com.zenvotor.app.ui.WatchScreen
import com.zenvotor.app.ui.account.AppUnderTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The event jobs run through the screens as the app's shell shows them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class EventJobsTest : EventHost() {
    /** The app started on [backend], with the evening [id]'s LiveScreen on top. */
    private fun liveApp(id: String) = AppUnderTest(backend = backend).start().also { it.activity.push(LiveScreen(it.activity, it.activity, id, "Friday night", "home")) }

    /** The app started on the evening [id]'s page, its settings opened through the gear. */
    private fun eveningSettings(id: String) = AppUnderTest(backend = backend).start().also { app ->
        app.activity.push(OfflineEventScreen(app.activity, app.activity, id, "Friday night", "home"))
        // The gear is tapped only once the page shows the evening's title, so the settings open on
        // a loaded page rather than an empty one.
        assertTrue(app.waitFor("Friday night"))
        // The gear is found by its drawable resource, not by a label.
        app.tapIcon(R.drawable.ic_gear)
    }

    /** Plays the evening's next [n] open matches, each won 3–1 by the first side. */
    private fun playOpenMatches(id: String, n: Int) = repeat(n) {
        // The backend is queried again on each pass, so a match drawn from the previous result,
        // such as a final, is played in turn. Table order decides which open match comes first.
        // `first` throws if fewer than `n` open matches remain.
        val open = backend.table("matches").first { it.optString("tournamentId") == id && it.optString("status") != "completed" }
        // Scores are 3 and 1 for the first and second side. The two nulls and the empty callback
        // leave the other arguments unused here.
        Api.matchEditResult(activity, id, open.getString("id"), 3, 1, null, null) {}
        // The next pass reads the tables only after this result has been handled.
        idle()
    }

    /** An offline evening of two players (or those [names]), drawn by the organiser through the app's own calls after [terms]. */
    private fun drawnEvening(names: List<String> = listOf("Ann", "Bob"), terms: (String) -> Unit = {}): String {
        // Every later `Api` call goes to the backend's URL, so this must come before any of them.
        Config.setApiBase(activity, backend.baseUrl)
        // Each name becomes a lowercase e-mail address, so names must differ. `!!` stops the test
        // if a registration returns null.
        val players = names.map { backend.register("${it.lowercase()}@example.org", "password1", it)!!.getString("id") }
        // Olga is signed in before the tournament is created, so she is the one whose calls create
        // and draw it.
        signIn("Olga")
        var id = ""
        // The callback casts to `Api.Res.Ok` and sets `id`. `id` is read only after the `idle()`
        // below, once the callback has run.
        Api.createTournament(activity, JSONObject().put("name", "Friday night").put("mode", "offline")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        // Participants are added in the order of `names`. A single `idle()` after `terms` settles
        // all of these calls.
        players.forEach { Api.eventAddParticipant(activity, id, it) {} }
        // `terms` runs once the players are in and before the draw, so group settings or stage
        // formats it sets shape the draw.
        terms(id)
        idle()
        // The draw is started with the `"ordered"` argument.
        Api.eventStartOfflineLeague(activity, id, "ordered") {}
        idle()
        return id
    }

    @Test fun aResultEnteredOnTheBoardsMovesTheStandingsAndDrawsTheFinal() {
        val id = drawnEvening()
        // The screen is pushed straight onto the host's `nav` rather than through a started app,
        // so its views are read through `rootView()`.
        val live = LiveScreen(activity, nav, id, "Friday night", "organize")
        nav.push(live); idle()
        val root = live.rootView()
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("Friday night", "Ann", "Bob")))
        tap(root, "Share")
        // Share starts a chooser. The intent it wraps is read back from `EXTRA_INTENT` to check
        // the text that was shared.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must carry the evening's tournament path with an `fb` query parameter.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/tournaments/$id?fb="))
        tap(root, "Ann")
        // Tapping a player's row opens a dialog. The latest dialog's decor view holds the result
        // form.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val legs = all(sheet).filterIsInstance<EditText>()
        // The first two edit fields are the two sides' legs: 3–1 to the first side.
        legs[0].setText("3"); legs[1].setText("1")
        tap(sheet, "Save result")
        tap(root, "Standings")
        val table = texts(root)
        // Ann's index must be at least 0 and below Bob's, so she is shown and ranked above him.
        assertTrue(table.toString(), table.indexOf("Ann") in 0 until table.indexOf("Bob"))
        tap(root, "Show the grid")
        // The grid view shows the group's header cells and the 3-1 score. Its toggle now reads
        // "Show the table".
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("NAME", "GROUP A", "3-1", "Show the table")))
        tap(root, "Bracket")
        assertTrue(texts(root).toString(), texts(root).contains("Final"))
        // Two players give one group match, and its result draws one final: two matches in all.
        assertEquals(2, backend.table("matches").count { it.optString("tournamentId") == id })
    }

    @Test fun theBracketTakesThePlacesPerGroupTheDrawStates() {
        // Four players, groups of two, one through from each: two groups, so a two-player bracket.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy", "Dee")) { Api.eventGroupSettings(activity, it, JSONObject().put("desiredGroupSize", 2).put("advancePerGroup", 1)) {} }
        val live = LiveScreen(activity, nav, id, "Friday night", "organize")
        nav.push(live); idle()
        val root = live.rootView()
        // Two groups of two: a match each.
        assertTrue(texts(root).toString(), texts(root).contains("In session · 0 of 2 played"))
        // Each of the two group matches is won 3–1 by its first side, which fills the bracket.
        backend.table("matches").filter { it.optString("tournamentId") == id }.forEach { m ->
            Api.matchEditResult(activity, id, m.getString("id"), 3, 1, null, null) {} }
        idle()
        // One from each group of two: the winners meet in the final.
        assertEquals(1, backend.table("matches").count { it.optString("tournamentId") == id && it.optString("stage") == "knockout" })
    }

    @Test fun theBracketShowsTheRoundsToComeWithTheWinnersMovedOn() {
        // Eight players in groups of two give four groups and four group matches.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy", "Dee", "Eve", "Fay", "Gus", "Hal")) {
            Api.eventGroupSettings(activity, it, JSONObject().put("desiredGroupSize", 2).put("advancePerGroup", 1)) {} }
        // Plays at most four matches of the given stage in table order, with an `idle()` after
        // each so the next result meets the state the last one left.
        fun play(stage: String) = backend.table("matches").filter { it.optString("tournamentId") == id && it.optString("stage") == stage }.take(4).forEach { m ->
            Api.matchEditResult(activity, id, m.getString("id"), 3, 1, null, null) {}; idle() }
        play("group")
        // Four group winners meet in two semi-finals; the first is played, its winner waits in the final.
        val semi = backend.table("matches").first { it.optString("tournamentId") == id && it.optString("stage") == "knockout" }
        Api.matchEditResult(activity, id, semi.getString("id"), 3, 1, null, null) {}; idle()
        val live = LiveScreen(activity, nav, id, "Friday night", "organize")
        nav.push(live); idle()
        tap(live.rootView(), "Bracket")
        val shown = texts(live.rootView())
        // Exactly one "waiting" label is expected: the final's slot for the unplayed semi-final's
        // winner.
        assertEquals(shown.toString(), 1, shown.count { it == "waiting" })
        // The played semi's first side won 3–1. Their name then appears twice: once in the semi
        // and once in the final they moved on to.
        assertEquals(shown.toString(), 2, shown.count { it == semi.getJSONObject("player1").getString("displayName") })
    }

    @Test fun theFinalPlayedTheOrganiserClosesTheEveningUnderItsPodium() {
        val id = drawnEvening()
        // The group match, then the final drawn from it, each won 3–1 by the first side.
        playOpenMatches(id, 2)
        // Two players, both matches played: the evening should offer to close, with no Live tab
        // left.
        val app = liveApp(id)
        assertTrue(app.texts().toString(), app.waitFor("Close the evening"))
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Standings", "Bracket", "Results")) && !app.texts().contains("Live"))
        // Two laurel marks are expected while the evening is still open.
        assertEquals(2, app.views().count { it is LaurelMarkView })
        app.tap("Close the evening")
        // Closing is read from the backend's single tournament row right after the tap.
        assertEquals("completed", backend.table("tournaments").single().getString("status"))
        // After closing, the close button goes and at least one laurel mark stays.
        assertTrue(app.settle { !app.shows("Close the evening") } && app.views().any { it is LaurelMarkView })
        app.tap("Results")
        // Ann won the group match and the final, each 3–1: 3 + 3 = 6 legs won.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("1st · Ann · Champion", "2nd · Bob · Runner-up", "Most legs won · Ann · 6")))
        // A result corrected afterwards reopens the closed evening once the organiser agrees.
        app.views().last { it is android.widget.TextView && it.isShown && it.text.toString() == "Ann" }.let { v -> generateSequence(v) { it.parent as? android.view.View }.first { it.hasOnClickListeners() }.performClick() }
        app.settle()
        // 1–3 turns the final around, so Bob now wins it.
        app.fields().let { it[0].setText("1"); it[1].setText("3") }
        app.tap("Save result")
        // Saving a result on a closed evening asks first. Agreeing reopens it, and the status
        // check below confirms that.
        app.tap("Reopen and save")
        assertEquals("in_session", backend.table("tournaments").single().getString("status"))
        app.tap("Standings")
        assertTrue(app.texts().toString(), app.waitFor("Close the evening"))
    }

    @Test fun aShorterStageFormatAsksAboutTheMatchSetByHandAndTheOneUnderWay() {
        // Three players make one group of three, and its stage format is set to first to 3 before
        // the draw.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy")) { Api.patchStageFormats(activity, it, JSONObject().put("groups", JSONObject().put("legsToWin", 3)), null, null) {} }
        // Three players give three round-robin matches. They are taken in table order as the one
        // to be played live, the one set by hand, and one more.
        val (live, byHand, other) = backend.table("matches").filter { it.optString("tournamentId") == id }
        // The match set by hand is given first to 4, so it differs from its stage's format.
        Api.matchChangeFormat(activity, id, byHand.getString("id"), 4, null, false) {}; idle()
        val app = AppUnderTest(backend = backend).start()
        // The first side wins two legs and throws the first visit of the third, first to 3.
        listOf(180, 0, 180, 0, 141, 0, 180, 0, 180, 0, 141, 60).forEach { app.send(Config.userId(activity)!!, "POST", "/matches/${live.getString("id")}/visit", JSONObject().put("total", it)) }
        app.activity.push(OfflineEventScreen(app.activity, app.activity, id, "Friday night", "home"))
        assertTrue(app.waitFor("Friday night"))
        app.tapIcon(R.drawable.ic_gear)
        app.tap("Match format by stage")
        // The minus lowers the groups stage, the first listed, from first to 3 to first to 2.
        app.tap("−")   // the groups, the first stage, first to 2
        app.tap("Save")
        // The new format is applied to matches already drawn as well, including the one set by
        // hand.
        app.tap("Apply to them too")
        assertTrue(app.texts().toString(), app.waitFor("A match is in progress"))
        // The interrupt choice is labelled with the live match's first side. At 2:0 under first to
        // 2, it ends the match as theirs.
        app.tap("Interrupt now — ${live.getJSONObject("player1").getString("displayName")} wins 2:0")
        app.tap("Apply")
        // The rows fetched before the taps are read again here. The check holds only if the table
        // returns the same row objects the backend updates.
        assertEquals(listOf("completed", live.getString("player1Id"), 2), listOf(live.getString("status"), live.optString("winnerId"), live.getInt("legsToWin")))
        // The match set by hand at 4 and the unplayed one both end at first to 2.
        assertEquals(listOf(2, 2), listOf(byHand.getInt("legsToWin"), other.getInt("legsToWin")))
    }

    @Test fun theOrganiserGivesAGroupItsBoardAndStartsItsMatchThere() {
        // No board count is set: the group's number is its board.
        val id = drawnEvening()
        val app = liveApp(id)
        assertTrue(app.waitFor("Ann"))
        app.tap("Standings")
        app.tap("Group settings")
        // Board 2 and first to 4 are typed into the group's settings form, which is found by the
        // fields' hints.
        app.type("Board", "2")
        app.fields().first { it.hint == "First to (legs)" }.setText("4")
        app.tap("Save")
        // Two players make one group, so its single row must carry both values.
        assertEquals(listOf(2, 4), backend.table("groups").single().let { listOf(it.optInt("boardNumber"), it.optInt("legsToWin")) })
        app.tap("Live")
        app.tap("Ann")
        // Starting on the group's board gives the match the board's id, built from the event id
        // and the number.
        app.tap("Start on its board")
        val m = backend.table("matches").single { it.optString("tournamentId") == id }
        assertEquals(listOf("$id-board2", 2), listOf(m.optString("boardId"), m.optInt("boardNumber")))
        // The match records when it was opened on the board.
        assertTrue(m.has("openedOnBoardAt"))
        // Under way: the row is live on its board, no longer next up.
        assertTrue(app.texts().toString(), app.settle { app.texts().containsAll(listOf("LIVE", "Board 2")) })
    }

    @Test fun theOrganiserDeletesAGroupWhoseMatchesHaveNotBegun() {
        // Four players in groups of two: two groups, one match each.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy", "Dee")) { Api.eventGroupSettings(activity, it, JSONObject().put("desiredGroupSize", 2).put("advancePerGroup", 1)) {} }
        val app = liveApp(id)
        assertTrue(app.waitFor("Ann"))
        app.tap("Standings")
        app.tap("Group settings")
        // The match of the group whose settings are open has not begun, so that group can be
        // deleted.
        app.tap("Delete this group")
        val left = backend.table("groups").map { it.getString("id") }
        assertEquals(1, left.size)
        // One group id remains. The event's match list, mapped to group ids, must equal that
        // one-id list, so exactly one match is left and it is in the surviving group.
        assertEquals(left, backend.table("matches").filter { it.optString("tournamentId") == id }.map { it.optString("groupId") })
    }

    @Test fun aGroupsMatchesAreLaidOutSoNobodyPlaysThreeInARow() {
        val names = listOf("Ann", "Bob", "Cy", "Dee")
        // No group settings, so all four players fall in one group: 4 × 3 / 2 = 6 matches.
        val id = drawnEvening(names)
        val app = liveApp(id)
        assertTrue(app.waitFor("Ann"))
        // Shown texts that are player names are paired in display order, one pair per match row.
        // This assumes the names appear nowhere else on the tab.
        val rows = app.texts().filter { it in names }.chunked(2)
        assertEquals(6, rows.size)
        // For every three rows in a row, no player is in all three.
        rows.windowed(3).forEach { (a, b, c) -> assertTrue(rows.toString(), a.none { it in b && it in c }) }
    }

    @Test fun aPlayerOutOfTheDrawSignsUpForTheLuckyLoserFromHome() {
        // Three players make one group of three. Two go on to the final and Cy is out.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        // Each group match won 3–1 by its first side: Ann and Bob go through, Cy is out.
        backend.table("matches").filter { it.optString("tournamentId") == id }.forEach { Api.matchEditResult(activity, id, it.getString("id"), 3, 1, null, null) {} }
        idle()
        // The lucky loser is opened and announced through a plain POST, as the organiser signed in
        // by `drawnEvening`.
        Api.call(activity, "/tournaments/$id/lucky-losers", "POST", JSONObject().put("announce", true)) {}
        idle()
        val cy = backend.table("users").first { it.optString("displayName") == "Cy" }.getString("id")
        // Cy is signed in with a backend session before the app starts, so the app opens as Cy and
        // shows the sign-up offer.
        Config.signIn(activity, backend.session(cy), cy, "Cy")
        val app = AppUnderTest(backend = backend).start()
        assertTrue(app.texts().toString(), app.waitFor("SIGN-UP OPEN"))
        // "No thanks" from a player never signed up is answered as done: no error, nobody in.
        app.tap("No thanks")
        assertTrue(app.texts().toString(), !app.shows("Couldn't save that") && backend.table("luckyLosers").isEmpty())
        app.tap("Join")
        // Only Cy is entered for this event's lucky loser.
        assertEquals(listOf(cy), backend.table("luckyLosers").filter { it.optString("tournamentId") == id }.map { it.optString("userId") })
        assertTrue(app.texts().toString(), app.waitFor("YOU'RE IN"))
        // The organiser adds Bob and draws: Cy's tab of the evening shows his match.
        val olga = backend.table("users").first { it.optString("displayName") == "Olga" }.getString("id")
        val bob = backend.table("participants").first { it.optString("tournamentId") == id && it.optString("participantName") == "Bob" }.getString("id")
        // Bob still has the final to play, so the add is sent with `confirmBusy` set.
        app.send(olga, "POST", "/tournaments/$id/lucky-loser/admin/add", JSONObject().put("participantId", bob).put("confirmBusy", true))
        app.send(olga, "POST", "/tournaments/$id/lucky-loser/start", JSONObject())
        app.activity.push(LiveScreen(app.activity, app.activity, id, "Friday night", "home"))
        app.tap("Lucky loser")
        // Cy's tab shows the drawn pairing with Bob.
        assertTrue(app.texts().toString(), app.waitFor("Your match: Cy – Bob"))
        // A second lucky loser opens: Ann, still in the final, signs up to play it once knocked out.
        app.send(olga, "POST", "/tournaments/$id/lucky-losers", JSONObject().put("announce", true))
        val ann = backend.table("users").first { it.optString("displayName") == "Ann" }.getString("id")
        // Ann is signed in and a second app is started for her. Cy's app stays as it was.
        Config.signIn(activity, backend.session(ann), ann, "Ann")
        val annApp = AppUnderTest(backend = backend).start()
        annApp.activity.push(LiveScreen(annApp.activity, annApp.activity, id, "Friday night", "home"))
        annApp.tap("Lucky loser")
        annApp.tap("Join if I'm out")
        assertTrue(annApp.texts().toString(), annApp.waitFor("Signed up · you play it if you're knocked out"))
        // Ann's only entry belongs to the second lucky loser line, numbered 2.
        assertEquals(listOf(2), backend.table("luckyLosers").filter { it.optString("userId") == ann }.map { it.getInt("no") })
    }

    @Test fun theOrganiserOpensALuckyLoserAddsItsPlayersAndDrawsIt() {
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        // Every group match is won 3–1 by its first side, as in the test above: Ann and Bob reach
        // the final and Cy is out.
        backend.table("matches").filter { it.optString("tournamentId") == id }.forEach { Api.matchEditResult(activity, id, it.getString("id"), 3, 1, null, null) {} }
        idle()
        val app = liveApp(id)
        assertTrue(app.waitFor("Lucky loser"))
        app.tap("Lucky loser")
        app.tap("Open a lucky loser")
        // A line opened by mistake is deleted before its draw, then opened anew; its entry fee is typed as the organiser writes it.
        app.tap("Delete lucky loser 1")
        // The line table is empty after the delete.
        assertTrue(backend.table("ll_lines").isEmpty())
        app.tap("Open a lucky loser")
        // The fee is typed with a comma: "12,50" is stored as 1250 minor units.
        app.type("Entry fee", "12,50")
        app.tap("Set the entry fee")
        assertEquals(1250, backend.table("ll_lines").single().getInt("feeMinor"))
        app.tap("Cy — Group A · out of the groups")
        // Cy's name is followed directly by "IN" once he is entered.
        assertTrue(app.texts().toString(), app.settle { app.texts().windowed(2).contains(listOf("Cy", "IN")) })
        // Bob is still in the final: added once the organiser confirms.
        app.tap("Bob — still playing")
        // Bob is still playing, so adding him needs this confirmation.
        app.tap("Add anyway")
        // Dan comes from outside the event, by his first and last name.
        app.type("Add a player", "Dan Guest")
        app.tap("Add Dan Guest as a guest")
        assertTrue(app.texts().toString(), app.settle { app.texts().windowed(2).contains(listOf("Dan Guest", "IN")) })
        // Its semi-finals a leg longer than the group stage's: the drawn matches are played to it.
        app.tap("+1 leg")
        assertTrue(app.texts().toString(), app.waitFor("Semi-final · First to 2 — Set by you"))
        app.tap("Draw the lucky loser")
        val drawn = backend.table("matches").filter { it.optString("stage") == "lucky_loser" }
        // Both drawn matches take the semi-finals' first to 2 rather than the group stage's
        // length.
        assertEquals(listOf(2, 2), drawn.map { it.getInt("legsToWin") })
        // Three entrants give one match, Cy–Bob, and one side alone, Dan Guest. `mapNotNull` drops
        // the missing side's name.
        assertEquals(listOf(setOf("Cy", "Bob"), setOf("Dan Guest")), drawn.map { m -> listOf("player1", "player2").mapNotNull { m.optJSONObject(it)?.getString("displayName") }.toSet() })
        assertTrue(app.texts().toString(), app.waitFor("LUCKY LOSER 1 · LIVE"))
        // A second line, opened once the first is drawn, takes its own players: Cy again, and a guest.
        app.tap("Open a lucky loser")
        app.tap("Cy — Group A · out of the groups")
        app.tap("Add anyway")
        app.type("Add a player", "Eve Guest")
        app.tap("Add Eve Guest as a guest")
        // The second line is numbered 2 and must end with two entries: Cy and Eve Guest.
        assertTrue(backend.table("luckyLosers").toString(), app.settle { backend.table("luckyLosers").count { it.optInt("no") == 2 } == 2 })
    }

    @Test fun theOrganiserTurnsDownTheLuckyLoserForALateArrivalAndSeatsTheNext() {
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        // Dee and Eve get accounts but are not in the event; they arrive late through the players
        // search.
        listOf("Dee", "Eve").forEach { backend.register("${it.lowercase()}@example.org", "password1", it) }
        val app = AppUnderTest(backend = backend).start()
        app.activity.push(OfflineEventScreen(app.activity, app.activity, id, "Friday night", "home"))
        // The players list is labelled with the count of the three drawn players.
        app.tap("Players (3)")
        app.type("Search for a player", "Dee")
        assertTrue(app.texts().toString(), app.waitFor("@Dee"))
        // `last = true` taps the last "Add" shown, the one on the search result.
        app.tap("Add", last = true)
        // The group stage ends on the boards while the organiser picks Dee's group: the playoff is drawn, so Dee is pointed to a lucky loser.
        assertTrue(app.texts().toString(), app.waitFor("Put Dee in a group"))
        // Three players give three group matches. Playing them all ends the group stage while
        // Dee's group dialog is still open.
        playOpenMatches(id, 3)
        app.tap("Group A", last = true)
        // The lucky loser offer made for Dee is turned down.
        app.tap("Not now")
        // With the offer turned down, the next late arrival is still seated.
        app.type("Search for a player", "Eve")
        assertTrue(app.texts().toString(), app.waitFor("@Eve"))
        app.tap("Add", last = true)
        // Eve is still added and seated after the turned-down offer.
        assertTrue(app.texts().toString(), app.waitFor("Eve is at the board."))
        assertTrue(backend.table("participants").any { it.optString("tournamentId") == id && it.optString("participantName") == "Eve" })
    }

    @Test fun theOrganiserMovesAMatchBetweenBoardsAndGivesAWalkover() {
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        // The board count of 2 is set straight on the backend's tournament row.
        backend.table("tournaments").single().put("boardCount", 2)
        // The Ann–Bob and Bob–Cy matches are each found by the set of their two players' names.
        val (m, other) = listOf(setOf("Ann", "Bob"), setOf("Bob", "Cy")).map { p -> backend.table("matches").single { it.optString("tournamentId") == id && (1..2).map { s -> it.optJSONObject("player$s")?.optString("displayName") }.toSet() == p } }
        // Bob and Cy play on board 1.
        Api.matchAssignBoardNumber(activity, id, other.getString("id"), 1) {}; idle()
        // Bob–Cy is opened on board 1 so that board is in use when Ann's match is moved there.
        Api.matchOpenOnBoard(activity, id, other.getString("id")) {}; idle()
        val app = liveApp(id)
        assertTrue(app.waitFor("Ann"))
        // Ann's match goes to board 2, then to board 1, then its board is cleared with an empty
        // field. Each step checks the stored board and the label shown.
        for ((to, shows) in listOf("2" to "Board 2", "1" to "Board 1", "" to "Ann")) {
            app.tap("Ann")
            app.fields().first { it.hint == "Board" }.setText(to)
            app.tap("Move to this board")
            // Board 1 is in use: the organiser is asked and swaps the two matches' boards.
            if (to == "1") app.tap("Swap", last = true)
            // A null board number is compared as the empty string that cleared it.
            assertEquals(to, if (m.isNull("boardNumber")) "" else m.getInt("boardNumber").toString())
            assertTrue(app.texts().toString(), app.waitFor(shows))
        }
        app.tap("Ann")
        app.tap("Walkover to Bob")
        val bob = backend.table("participants").single { it.optString("participantName") == "Bob" }.getString("id")
        // Ann's match is won by Bob's participant id as a walkover.
        assertEquals(listOf("completed", bob), listOf(m.getString("status"), m.getString("winnerId")))
        // The earlier swap left Bob–Cy on board 2.
        assertEquals(2, other.getInt("boardNumber"))
        // The protocol counts the board played on, the walkover and Ann, who never showed.
        app.activity.push(ProtocolScreen(app.activity, app.activity, id, "Friday night"))
        assertTrue(app.waitFor("Boards used"))
        val p = app.texts()
        // The protocol puts the boards count just after its label, and the walkover and no-show
        // counts just before theirs. Each must be 1.
        assertEquals(p.toString(), listOf("1", "1", "1"), listOf(p[p.indexOf("Boards used") + 1], p[p.indexOf("WALKOVERS") - 1], p[p.indexOf("NO-SHOWS") - 1]))
        assertTrue(p.toString(), p.contains("walkover"))
    }

    @Test fun aResultFromAnotherDeviceReloadsTheStandingsOnTheNextPulse() {
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        val app = liveApp(id)
        assertTrue(app.waitFor("Ann"))
        // Robolectric's window manager never tells the window it is shown, as Android does; the pulse reads only for a shown window.
        app.activity.window.decorView.parent.let { it.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(it, true) }
        app.tap("Standings")
        // Before any result, Ann is shown above Bob.
        assertTrue(app.texts().let { it.indexOf("Ann") < it.indexOf("Bob") })
        // Bob beats Ann; the evening's other matches are still to play.
        fun name(m: JSONObject, side: Int) = m.optJSONObject("player$side")?.optString("displayName")
        val m = backend.table("matches").first { it.optString("tournamentId") == id && setOf(name(it, 1), name(it, 2)) == setOf("Ann", "Bob") }
        val bobFirst = name(m, 1) == "Bob"
        // The score is oriented so that Bob wins 3–1 whichever side he is on.
        Api.matchEditResult(activity, id, m.getString("id"), if (bobFirst) 3 else 1, if (bobFirst) 1 else 3, null, null) {}
        assertTrue(app.settle { m.optString("status") == "completed" })
        // The main looper's clock moves on five seconds so posts delayed within that time run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // The snapshot holds a result the last load did not: the screen loads again, Bob tops the table.
        assertTrue(app.texts().toString(), app.settle { app.texts().let { it.indexOf("Bob") in 0 until it.indexOf("Ann") } })
    }

    @Test fun theOrganiserTakesBackAKnockoutResult() {
        val id = drawnEvening()
        playOpenMatches(id, 2)
        val app = liveApp(id)
        assertTrue(app.waitFor("Bracket"))
        app.tap("Bracket")
        app.tap("Ann")
        app.tap("Reset this match")
        // The single knockout match, the final, goes back to pending.
        assertEquals("pending", backend.table("matches").single { it.optString("stage") == "knockout" }.getString("status"))
        // With the final open again, the Live tab returns and the close button goes.
        assertTrue(app.texts().toString(), app.waitFor("Live") && !app.shows("Close the evening"))
    }

    @Test fun aThreeWayTieOpensItsGoldenLegFromTheGroup() {
        val id = drawnEvening(listOf("Ann", "Bob", "Cy"))
        // Ann beats Bob, Cy beats Ann, Bob beats Cy, each 3–1: all on two points and level legs.
        backend.table("matches").filter { it.optString("tournamentId") == id }.forEachIndexed { i, m ->
            Api.matchEditResult(activity, id, m.getString("id"), if (i == 1) 1 else 3, if (i == 1) 3 else 1, null, null) {}
        }
        idle()
        // The three-way tie holds back the knockout draw.
        assertTrue(backend.table("matches").none { it.optString("stage") == "knockout" })
        val app = liveApp(id)
        // Every group match is played, yet the golden leg is up next on the live tab.
        assertTrue(app.texts().toString(), app.waitFor("3 players tied on points and legs: one leg, everyone throws in turn — the finishing order decides their places.") && !app.shows("Every match is played."))
        app.tap("Standings")
        assertTrue(app.texts().toString(), app.waitFor("3 players tied on points and legs: one leg, everyone throws in turn — the finishing order decides their places."))
        app.tap("3 players tied on points and legs: one leg, everyone throws in turn — the finishing order decides their places.")
        // Tapping the tie notice opens the tie leg screen.
        assertTrue(app.settle { app.activity.topScreen() is TieLegScreen })
        // Bull-up Cy, Ann, Bob. Cy checks out 170 (only a third dart can finish it, so nothing is asked); Ann's 60 is
        // taken back, she leaves 40 and is asked which dart checked it out: Bob is third.
        listOf("Cy", "Ann", "Bob").forEach { app.tap(it) }
        app.tap("Start the leg")
        fun visit(score: String, then: String) {
            // Each digit of the score, then Enter, is clicked on the shown, clickable key that
            // carries that text.
            for (k in score.map { "$it" } + "Enter") app.views().first { it is TextView && it.isShown && it.isClickable && it.text.toString() == k }.performClick()
            assertTrue(app.texts().toString(), app.waitFor(then))
        }
        visit("170", "ANN THROWS")
        visit("60", "Last: 60")
        app.tap("Undo last visit")
        // The undo asks for confirmation, and the last matching "Undo" button gives it.
        app.tap("Undo", last = true)
        assertTrue(app.texts().toString(), app.waitFor("ANN THROWS"))
        visit("130", "BOB THROWS")
        visit("60", "ANN THROWS")
        visit("40", "Which dart finished it?")
        app.tap("Second dart")
        assertTrue(app.texts().toString(), app.waitFor("Final order"))
        // The last entry in the tie leg's log records the dart chosen, the second.
        assertEquals(2, backend.table("tie_legs").single().getJSONArray("log").let { it.getJSONObject(it.length() - 1).getInt("checkoutDart") })
        app.tap("←")
        app.tap("Bracket")
        assertTrue(app.texts().toString(), app.waitFor("Final") && app.shows("Cy") && app.shows("Ann"))
        val final = backend.table("matches").single { it.optString("tournamentId") == id && it.optString("stage") == "knockout" }
        // The first two in the finishing order, Cy and Ann, are the final's two sides.
        assertEquals(setOf("Cy", "Ann"), setOf(final.getJSONObject("player1").optString("displayName"), final.getJSONObject("player2").optString("displayName")))
    }

    @Test fun theBoardEveningOpensFromItsPinOnTheLoginScreen() {
        val id = drawnEvening()
        var pin = ""
        // The PIN comes from the board PIN call's callback and is read after `idle()`.
        Api.boardPin(activity, id) { r -> pin = (r as Api.Res.Ok).json!!.getString("pin") }
        idle()
        // Signing out makes the started app open on the login screen.
        Config.signOut(activity)
        val app = AppUnderTest(backend = backend).start()
        assertTrue(app.activity.topScreen() is LoginScreen)
        app.tap("Enter the board PIN")
        app.type("PIN", pin)
        app.tap("Open the boards")
        assertTrue(app.settle { app.activity.topScreen() is LiveScreen })
        // The live screen opened by the PIN is bound to this evening.
        assertEquals(id, (app.activity.topScreen() as LiveScreen).boardEventId)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Friday night", "Ann", "Bob")) && app.texts().any { it.startsWith("In session") })
    }

    @Test fun theOrganisersPhoneBecomesABoardOfTheEveningWithItsPin() {
        val id = drawnEvening()
        var pin = ""
        Api.boardPin(activity, id) { r -> pin = (r as Api.Res.Ok).json!!.getString("pin") }
        idle()
        val app = liveApp(id)
        app.tap("Run the boards on this device")
        app.type("PIN", pin)
        app.tap("Open the boards")
        // `Config` records that this device now runs the evening's boards.
        assertTrue(Config.runsBoardsOf(app.activity, id))
        assertTrue(app.texts().toString(), app.settle { !app.shows("Run the boards on this device") })
        // With no board count, the number the device runs (as its board picker sends it) is a board of the evening.
        Api.setDeviceBoard(app.activity, id, 3) {}
        app.tap("Ann")
        app.fields().first { it.hint == "Board" }.setText("3")
        app.tap("Move to this board")
        // With no board count set, board 3 is accepted as the match's board.
        assertEquals(3, backend.table("matches").single { it.optString("tournamentId") == id }.optInt("boardNumber"))
    }

    @Test fun theOrganiserDecidesAnUnevenPlayoffsByeFromTheGroupsSoFar() {
        // Three groups of two, one through each: a bracket of four with one bye, Ann's once she leads.
        val id = drawnEvening(listOf("Ann", "Bob", "Cy", "Dee", "Eve", "Fay")) { Api.eventGroupSettings(activity, it, JSONObject().put("desiredGroupSize", 2).put("advancePerGroup", 1)) {} }
        // Only one group match is played, and it goes to Ann, so she leads when byes are decided.
        playOpenMatches(id, 1)
        val app = eveningSettings(id)
        assertTrue(app.texts().toString(), app.waitFor("1 bye · decided by group results"))
        app.tap("Decide byes now")
        // The last "Decide" button confirms the dialog.
        app.tap("Decide", last = true)
        val ann = backend.table("participants").single { it.optString("participantName") == "Ann" }.getString("id")
        // The playoff byes are stored as a JSON array holding only Ann's participant id.
        assertEquals("[\"$ann\"]", backend.table("tournaments").single().getJSONArray("playoffByes").toString())
        assertTrue(app.texts().toString(), app.waitFor("Byes decided"))
        // The groups played out, the bracket seats Ann's bye and the other two group winners meet.
        playOpenMatches(id, 2)
        val ko = backend.table("matches").filter { it.optString("stage") == "knockout" }
        // Every bye match in the knockout stage is won by Ann.
        assertEquals(listOf(ann), ko.filter { it.optBoolean("bye") }.map { it.getString("winnerId") })
        // Exactly one knockout match is not a bye and has a second player: the other two group
        // winners.
        assertEquals(1, ko.count { !it.optBoolean("bye") && !it.isNull("player2Id") })
    }

    @Test fun theOrganiserEndsTheEventFromItsSettingsCancellingTheMatchNotPlayed() {
        val id = drawnEvening()
        val app = eveningSettings(id)
        assertTrue(app.texts().toString(), app.waitFor("End event"))
        app.tap("End event")
        // The confirmation lists the unplayed Ann–Bob group match.
        assertTrue(app.texts().toString(), app.waitFor("End the event now?") && app.shows("• Ann – Bob · Group A"))
        app.tap("Cancel them and end")
        assertTrue(app.texts().toString(), app.waitFor("The event is closed."))
        assertEquals("completed", backend.table("tournaments").single().getString("status"))
        // The evening's one match is cancelled, not played.
        assertEquals("cancelled", backend.table("matches").single { it.optString("tournamentId") == id }.getString("status"))
    }

    @Test fun theEventOnTopComesBackWhenTheActivityIsRecreated() {
        val id = drawnEvening()
        val app = AppUnderTest(backend = backend).start()
        app.activity.push(LiveScreen(app.activity, app.activity, id, "Friday night", "home")); app.settle()
        // The controller's saved state is written into a bundle, which `start` then restarts the
        // app from.
        val saved = Bundle().also { app.controller.saveInstanceState(it) }
        app.start(saved = saved)
        // The restored top screen is a live screen for the same evening.
        assertEquals(id, (app.activity.topScreen() as LiveScreen).boardEventId)
        assertTrue(app.texts().toString(), app.waitFor("Ann") && app.texts().contains("Bob"))
    }

    @Test fun theBoardScoresTheCalledMatchAndItsLegStatsNameEachThrower() {
        val id = drawnEvening()
        val m = backend.table("matches").first { it.optString("tournamentId") == id }
        val app = AppUnderTest(backend = backend).start()
        // As the board's call opens it.
        app.activity.push(WatchScreen(app.activity, app.activity, id, m.getString("id"), "Board", "Friday night"))
        // Visibility is sent through the view root directly here; the other test reaches the same
        // call by reflection.
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        app.tap("Enter a visit")
        // For each key, the last shown text with that label is found and its nearest clickable
        // ancestor is clicked. The text is dumped if the key is missing.
        listOf("6", "0", "Enter").forEach { k -> app.views().lastOrNull { it.isShown && (it as? TextView)?.text?.toString() == k }.let { v ->
            generateSequence(v ?: error(app.texts().toString())) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick(); app.settle() } }
        // A visit of 60 from 501 leaves 441 for the first side.
        assertTrue(app.settle { m.optInt("remainingP1") == 441 })
        // The rest of the leg, from the other board's phone.
        listOf(100, 180, 100, 180, 100, 81).forEach { app.send(Config.userId(activity)!!, "POST", "/matches/${m.getString("id")}/visit", JSONObject().put("total", it)) }
        app.activity.push(LegStatsScreen(app.activity, app.activity, m.getString("id"), 1, 1, "statistics"))
        // The leg stats screen for the match's first leg is labelled offline and lists the 180 and
        // 81 visits.
        assertTrue(app.texts().toString(), app.waitFor("Offline") && app.texts().containsAll(listOf("180", "81")))
        // The match ended on the board keeps its legs, and the evening moves on to its final.
        app.activity.push(LiveScreen(app.activity, app.activity, id, "Friday night", "home"))
        app.tap("Results")
        // The results tab counts one result and shows it as 1–0.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("RESULTS · 1", "1", "0")))
        app.tap("Bracket")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("FINAL", "Ann", "Bob")))
    }

    @Test fun aSeasonShowsItsFixturesAndTable() {
        Config.setApiBase(activity, backend.baseUrl)
        signIn("Olga")
        // A season row is inserted straight into the backend as active, with version 0.
        val season = backend.insert("seasons", JSONObject().put("name", "Spring league").put("status", "ACTIVE").put("version", 0))
        val sid = season.getString("id")
        listOf("Ann", "Bob", "Cy").forEach { n ->
            val u = backend.register("${n.lowercase()}@example.org", "password1", n)!!
            // Each participant row carries a nested user with a username, which the table and
            // fixtures show.
            backend.insert("season_participants", JSONObject().put("seasonId", sid).put("userId", u.getString("id"))
                .put("user", JSONObject().put("username", n)))
        }
        // The schedule is generated with 0 as its last argument.
        Api.seasonGenerateSchedule(activity, sid, 0) {}
        idle()
        val m = backend.table("season_matches").first()
        // Only the first fixture gets a result, 3–0 to its first player.
        Api.seasonMatchResult(activity, sid, m.getString("id"), JSONObject().put("player1Legs", 3).put("player2Legs", 0)) {}
        idle()
        val screen = SeasonScreen(activity, nav, sid, "Spring league")
        nav.push(screen); idle()
        val root = screen.rootView()
        tap(root, "Matches")
        // Three players make three fixtures, one a round with a bye each, so rounds 1 to 3 are
        // listed alongside the 3–0 result.
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("Round 1", "Round 3", "3–0")))
        tap(root, "Table")
        val table = texts(root)
        // The winner's line reads one win, no losses, and legs 3:0.
        assertTrue(table.toString(), table.containsAll(listOf("Ann", "Bob", "Cy", "1–0 · legs 3:0")))
    }

    @Test fun aSeasonsOrganiserTrimsTheRosterDrawsTheScheduleAndCallsOffAMatch() {
        val me = signIn("Olga")
        val org = backend.insert("orgs", JSONObject().put("name", "Darts Co")).getString("id")
        // Olga is made creator of the org that owns the league, which lets her manage the season.
        backend.insert("orgAdmins", JSONObject().put("orgId", org).put("userId", me).put("role", "creator"))
        val league = backend.insert("leagues", JSONObject().put("orgId", org).put("name", "Spring league")).getString("id")
        val sid = backend.insert("seasons", JSONObject().put("leagueId", league).put("name", "Spring").put("status", "ENROLLMENT").put("version", 0)).getString("id")
        listOf("Ann", "Bob", "Cy", "Dee").forEach { n ->
            backend.insert("season_participants", JSONObject().put("seasonId", sid).put("userId", backend.register("${n.lowercase()}@example.org", "password1", n)!!.getString("id"))
                .put("user", JSONObject().put("username", n)))
        }
        val screen = SeasonScreen(activity, nav, sid, "Spring")
        nav.push(screen); idle()
        val root = screen.rootView()
        fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView
        // The first "Remove" is Ann's, the first participant inserted. The sheet's own "Remove"
        // confirms it.
        tap(root, "Players"); tap(root, "Remove"); tap(sheet(), "Remove")
        assertEquals(listOf("Bob", "Cy", "Dee"), backend.table("season_participants").map { it.getJSONObject("user").getString("username") })
        // Ann is found by name and enrolled again.
        all(root).filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == "Find a player by name" }.setText("an"); idle()
        tap(root, "Search"); tap(root, "Enrol")
        // Enrolling again adds Ann at the end of the participants table.
        assertEquals(listOf("Bob", "Cy", "Dee", "Ann"), backend.table("season_participants").map { it.getJSONObject("user").getString("username") })
        // The drawn schedule closes enrolment.
        tap(root, "Run it")
        all(root).last { it.isShown && (it as? TextView)?.text?.toString() == "Draw the schedule" }.let { v ->
            generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
        idle(); tap(sheet(), "Draw the schedule")
        // Drawing moves the season to SCHEDULED and offers to start the event.
        assertTrue(texts(root).toString(), backend.find("seasons", sid)!!.getString("status") == "SCHEDULED" && texts(root).contains("Start the event"))
        tap(root, "Matches")
        all(root).first { it.isShown && it.contentDescription == "More actions" }.performClick(); idle()
        // `sheet()` fetches the latest dialog each time, so the second tap acts on the
        // confirmation opened by the first.
        tap(sheet(), "Cancel the match"); tap(sheet(), "Cancel the match")
        assertEquals(1, backend.table("season_matches").count { it.optString("status") == "CANCELLED" })
    }

    @Test fun theOrganiserFindsAPlayerByHisUsernameAndAddsHim() {
        Config.setApiBase(activity, backend.baseUrl)
        // The display name is put on the row `register` returned, so the search below must match
        // the username and show this name.
        val bo = backend.register("bo@example.org", "password1", "bobby180")!!.put("displayName", "Bo Bristow").getString("id")
        signIn("Olga")
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Friday night").put("mode", "offline")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        val app = AppUnderTest(backend = backend).start()
        app.activity.push(OfflineEventScreen(app.activity, app.activity, id, "Friday night", "home"))
        // The label counts no players, as none has been added yet.
        app.tap("Players (0)")
        app.type("Search for a player", "bobby")
        assertTrue(app.texts().toString(), app.waitFor("Bo Bristow") && app.shows("@bobby180"))
        app.tap("Add", last = true)
        // The participant row must link the event to Bo's user id.
        assertTrue(app.settle { backend.table("participants").any { it.optString("tournamentId") == id && it.optString("userId") == bo } })
    }

    @Test fun aPlayerSignsUpForADoublesNightWithAPartnerWithoutAnAccount() {
        signIn("Olga")
        var id = ""
        // The event is created as a doubles night through the `pairs` flag of its game config.
        Api.createTournament(activity, JSONObject().put("name", "Doubles night").put("mode", "offline").put("gameConfig", JSONObject().put("pairs", true))) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        // Ann signs in after the organiser creates the event, so she signs up as a player.
        signIn("Ann")
        val app = AppUnderTest(backend = backend).start()
        app.activity.push(OfflineEventScreen(app.activity, app.activity, id, "Doubles night", "home"))
        app.tap("Sign up")
        app.tap("We are a pair")
        // The partner's kind switched to a guest, back and to a guest again: the name fields are there each time.
        listOf("No account", "On Zenvotor", "No account").forEach { app.tap(it) }
        app.type("First name", "Dan")
        // The sign-up button names the guest partner once a first name is typed.
        assertTrue(app.texts().toString(), app.waitFor("Sign up with Dan"))
    }

    @Test fun aChallengeIsPostedFromItsScreen() {
        Config.setApiBase(activity, backend.baseUrl)
        val me = signIn("Ann")
        val screen = CreateChallengeScreen(activity, nav)
        nav.push(screen); idle()
        tap(screen.rootView(), "Post challenge")
        // Exactly one challenge is posted, created by the signed-in user and left open.
        val posted = backend.table("challenges").single()
        assertEquals(me, posted.getString("creatorId"))
        assertEquals("open", posted.getString("status"))
        // After posting, the host's `gone` list must hold only "lobby".
        assertEquals(listOf("lobby"), gone)
    }
}
