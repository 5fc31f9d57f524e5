/*
 * Seeds StandInBackend tables through AppUnderTest, starts MainActivity, walks the screens by
 * visible text, icons and content descriptions, and checks both what is drawn and the rows stored.
 * The backend is seeded before start in most tests, so the first load already sees the data. Two
 * helpers build shared fixtures. eventMatchPlayed stores a completed "Friday Open" match that Ann
 * wins 2-1 and returns the event id and the match id. boardMatchPlayed stores a board match with
 * one leg of 100 and 60. end shuts the app and backend down after each test.
 */
package com.zenvotor.app.ui.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zenvotor.app.MainActivity
import com.zenvotor.app.R
import com.zenvotor.app.topScreen
import com.zenvotor.app.ui.AdvChartView
import com.zenvotor.app.ui.TournamentStatsScreen
import com.zenvotor.app.ui.UiSwitch
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications, traces, people and the assistant, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private var app: AppUnderTest? = null
    @After fun end() { app?.shutdown() }

    @Test fun aPushUrlOpensTheNotificationThenItsCommentedPublication() {
        val a = AppUnderTest("ann").also { app = it }
        val bo = a.player("Bo Bristow")
        val t = a.trace(a.userId!!, "Won the Thursday league")
        // Bo's comment is sent as from another phone, and after it exactly one notification row
        // exists for Ann to open.
        a.send(bo, "POST", "/traces/$t/comments", JSONObject().put("body", "Great finish"))
        val n = a.backend.table("notifications").single()
        a.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("push_url", "/notifications?id=" + n.getString("id")))
        assertTrue(a.texts().toString(), a.waitFor("Great finish"))
        // Opening through push_url must also mark that notification read, seen as readAt no longer
        // null on the stored row.
        assertTrue(a.settle { !n.isNull("readAt") })
        a.go("notifications")
        assertTrue(a.texts().toString(), a.waitFor("comment received"))
    }

    @Test fun theFeedShowsFollowedPublicationsThatTakeACommentAndAReport() {
        val a = AppUnderTest("ann").also { app = it }
        val bo = a.player("Bo Bristow")
        // Ann follows Bo, so his publication may show in her feed; her own publication is stored
        // too.
        a.backend.insert("follows", JSONObject().put("followerId", a.userId).put("userId", bo))
        a.trace(a.userId!!, "My first ton-eighty")
        a.trace(bo, "Won the Thursday league")
        a.start()
        a.go("traces")
        assertTrue(a.texts().toString(), a.waitFor("Won the Thursday league"))
        a.tap("Add a comment")
        a.type("Add a comment", "Great finish")
        a.tap("Send")
        assertTrue(a.settle { a.backend.table("comments").any { it.optString("body") == "Great finish" } })
        assertTrue(a.waitFor("Great finish"))
        // Back leaves the comments before the post's ic_more icon is tapped.
        a.activity.onBackPressed(); a.settle()
        a.tapIcon(R.drawable.ic_more)
        a.tap("Report")
        a.tap("Spam or advertising")
        a.tap("Send report")
        assertTrue(a.texts().toString(), a.waitFor("Report sent"))
        // The picked reason is stored as the report message "reason: spam".
        assertEquals("reason: spam", a.backend.table("reports").single().getString("message"))
        a.go("mytraces")
        assertTrue(a.texts().toString(), a.waitFor("Your publications"))
    }

    @Test fun comparingWithAFriendIsLockedForAnUnpaidPlayer() {
        val a = AppUnderTest("ann").also { app = it }
        a.backend.insert("friendships", JSONObject().put("a", a.userId).put("b", a.player("Bo Bristow")))
        a.start()
        a.go("friends")
        a.tap("Bo Bristow")
        a.tap("Compare with me")
        assertTrue(a.texts().toString(), a.waitFor("See how you stack up"))
        assertTrue(a.shows("Get Premium"))
    }

    @Test fun friendsFollowingAndFavouritesListTheirPlayers() {
        val a = AppUnderTest("ann").also { app = it }
        a.backend.insert("friendships", JSONObject().put("a", a.userId).put("b", a.player("Bo Bristow")))
        a.backend.insert("follows", JSONObject().put("followerId", a.userId).put("userId", a.player("Cy Crafter")))
        a.backend.insert("watches", JSONObject().put("userId", a.userId).put("watchedId", a.player("Dee Dartwell")))
        a.start()
        a.go("friends")
        assertTrue(a.texts().toString(), a.waitFor("Bo Bristow"))
        a.go("following")
        assertTrue(a.texts().toString(), a.waitFor("Cy Crafter"))
        a.go("favourites")
        assertTrue(a.texts().toString(), a.waitFor("Dee Dartwell"))
    }

    @Test fun aFavouritesPageShowsTheStarThatUndoesIt() {
        val a = AppUnderTest("ann").also { app = it }
        val cy = a.player("Cy Crafter")
        a.backend.insert("follows", JSONObject().put("followerId", a.userId).put("userId", cy))
        a.backend.insert("watches", JSONObject().put("userId", a.userId).put("watchedId", cy))
        a.start()
        a.go("following")
        a.tap("Cy Crafter")
        // The star appears only after the profile loads, so the test waits for it. Clicking it
        // must remove the only watches row.
        assertTrue(a.settle { a.views().any { it.contentDescription == "Favorited" && it.isShown } })
        a.views().first { it.contentDescription == "Favorited" && it.isShown }.performClick()
        assertTrue(a.settle { a.backend.table("watches").isEmpty() })
    }

    @Test fun favouritesSortTheirMatchesIntoLiveAndResults() {
        val a = AppUnderTest("ann").also { app = it }
        val dee = a.player("Dee Dartwell")
        a.backend.insert("watches", JSONObject().put("userId", a.userId).put("watchedId", dee))
        fun match(status: String, opponent: String, legs1: Int, legs2: Int) = a.backend.insert("matches", JSONObject().put("status", status)
            .put("player1", JSONObject().put("userId", dee).put("displayName", "Dee Dartwell"))
            .put("player2", JSONObject().put("displayName", opponent)).put("legsP1", legs1).put("legsP2", legs2))
        match("completed", "Eve Ember", 3, 1)
        match("in_progress", "Fay Flight", 1, 0)
        a.start()
        a.go("favourites")
        // One completed and one in_progress match give Live 1 and Results 1 with nothing upcoming.
        assertTrue(a.texts().toString(), a.waitFor("Upcoming 0") && a.shows("Live 1") && a.shows("Results 1"))
        a.tap("Results 1")
        assertTrue(a.texts().toString(), a.waitFor("Eve Ember"))
        // The Results tab lists only the completed match: Eve Ember, with the 3 of the 3-1.
        assertTrue(a.texts().toString(), !a.shows("Fay Flight") && a.shows("3"))
    }

    @Test fun myProfileListsMyEventMatchAndMyTitles() {
        val a = AppUnderTest("ann").also { app = it }
        val t = a.backend.insert("tournaments", JSONObject().put("name", "Friday Open").put("mode", "offline").put("status", "completed")
            .put("completedAt", Instant.now().toString())).getString("id")
        a.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "completed").put("legsP1", 2).put("legsP2", 1)
            .put("player1", JSONObject().put("userId", a.userId).put("displayName", "ann")).put("player2", JSONObject().put("displayName", "Bo Bristow")))
        a.backend.insert("titles", JSONObject().put("userId", a.userId).put("mode", "offline").put("place", 1).put("tournamentId", t))
        a.start()
        a.go("profile")
        assertTrue(a.texts().toString(), a.waitFor("Bo Bristow"))
        // The titles filter is reached by content description; the title row names the tournament
        // it was won in.
        a.views().first { it.contentDescription == "Titles: All" && it.isShown }.performClick()
        assertTrue(a.texts().toString(), a.waitFor("Friday Open"))
    }

    @Test fun aFinishedBotMatchOpensFromHistoryWithItsStats() {
        val a = AppUnderTest("ann").also { app = it }
        fun visit(side: Int, score: Int) = JSONObject().put("side", side).put("score", score).put("darts", 3)
        // Start 141: ann throws 60 and 41, the bot throws 26, and ann is recorded as winner of the
        // leg.
        val m = a.backend.insert("matches", JSONObject().put("mode", "bot").put("userA", a.userId).put("status", "completed")
            .put("startingScore", 141).put("legsP1", 1).put("legsP2", 0).put("completedAt", Instant.now().toString())
            .put("player1", JSONObject().put("participantId", "p1").put("userId", a.userId).put("displayName", "ann"))
            .put("player2", JSONObject().put("participantId", "p2").put("displayName", "Beginner bot"))
            .put("finishedLegs", JSONArray().put(JSONObject().put("winnerSide", 1)
                .put("visits", JSONArray().put(visit(1, 60)).put(visit(2, 26)).put(visit(1, 41))))))
        a.start()
        a.go("history")
        a.tap("Beginner bot")
        assertTrue(a.texts().toString(), a.waitFor("Head to head"))
        // 50.5 is ann's three-dart average: 60 + 41 = 101 over two visits of three darts.
        assertTrue(a.texts().toString(), a.shows("50.5"))
        // Her scoring average is her visit from above 101, her checkout rate one dart at a double that finished; the bot had none.
        assertTrue(a.texts().toString(), a.texts().windowed(3).containsAll(listOf(listOf("60.0", "SCORING", "26.0"), listOf("100.0%", "CHECKOUT RATE", "—"))))
        // Viewing the match must leave its stored status unchanged.
        assertEquals("completed", m.getString("status"))
        // She publishes the result with a caption; it is stored as her shared match result about this match.
        a.tap("Publish to Traces")
        a.type("Say something about this", "Beat the bot")
        a.tap("Publish to Traces", last = true)
        assertTrue(a.texts().toString(), a.waitFor("Published to Traces"))
        val t = a.backend.table("traces").single()
        // The trace gives userId, eventType, matchId and caption in order, then legsWon from the
        // payload, which is 1 for this 1-0 match.
        assertEquals(listOf(a.userId, "match_result_shared", m.getString("id"), "Beat the bot", "1"),
            listOf("userId", "eventType", "matchId", "traceEditorCaption").map { t.optString(it) }
                + t.getJSONObject("traceEditorPayload").getJSONObject("templateData").getJSONObject("score").optString("legsWon"))
    }

    @Test fun aFriendAtTheBoardShowsPlayingNowWhichOpensTheMatchPage() {
        val a = AppUnderTest("ann").also { app = it }
        val bo = a.player("Bo Bristow")
        a.backend.insert("friendships", JSONObject().put("a", a.userId).put("b", bo))
        val t = a.backend.insert("tournaments", JSONObject().put("name", "Friday Open").put("mode", "offline").put("status", "in_session")).getString("id")
        fun entry(u: String, name: String) = a.backend.insert("participants", JSONObject().put("tournamentId", t).put("userId", u).put("participantName", name)).getString("id")
        // Board 3 of an in-session event, 101 start, first to two legs; the match points at
        // participant entries, not users.
        val m = a.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "in_progress").put("boardNumber", 3)
            .put("startingScore", 101).put("legsToWin", 2).put("player1Id", entry(bo, "Bo Bristow")).put("player2Id", entry(a.userId!!, "Ann"))).getString("id")
        // Bo takes the first leg 60, 41 against Ann's 45; in the second Ann throws 20, Bo 50.
        listOf(60, 45, 41, 20, 50).forEach { a.send(bo, "POST", "/matches/$m/visit", JSONObject().put("total", it)) }
        a.start()
        a.go("friends")
        a.tap("Bo Bristow")
        assertTrue(a.texts().toString(), a.waitFor("FRIDAY OPEN · BOARD 3"))
        // Bo averages (60 + 41 + 50) / 3 = 50.3 with 101 − 50 = 51 left; Ann averages (45 + 20) /
        // 2 = 32.5 with 101 − 20 = 81 left.
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("PLAYING NOW", "Ann", "50.3", "51", "32.5", "81")))
        a.tap("FRIDAY OPEN · BOARD 3")
        assertTrue(a.texts().toString(), a.waitFor("Bo Bristow vs Ann"))
        // With three visits or fewer, Bo's first-9 figure equals his average, 50.3. His 41
        // finished the leg he had a chance at.
        assertTrue(a.texts().toString(), a.texts().windowed(3).containsAll(listOf(listOf("50.3", "First 9", "32.5"), listOf("100.0", "Checkout %", "—"))))
    }

    @Test fun historyAndProfileNameTheEventOpponentNewestFirst() {
        val a = AppUnderTest("ann").also { app = it }
        eventMatchPlayed(a, a.player("Bo Bristow"))
        eventMatchPlayed(a, a.player("Cy Crafter"), Instant.now().minusSeconds(86_400L))   // stored last, played the day before
        a.start()
        // Needs Bo's row shown and above Cy's. If Cy is missing, indexOfFirst gives −1 and b < −1
        // fails as well.
        fun newestFirst() = a.texts().let { t -> t.indexOfFirst { it.contains("Bo Bristow") }.let { b -> b >= 0 && b < t.indexOfFirst { it.contains("Cy Crafter") } } }
        a.go("history")
        assertTrue(a.texts().toString(), a.settle { newestFirst() })
        a.go("profile")
        assertTrue(a.texts().toString(), a.settle { a.shows("RECENT MATCHES") && newestFirst() })
    }

    @Test fun theAssistantAnswersAMessage() {
        // The new account has no matches, so the first answer counts 0.
        val a = AppUnderTest("ann").start().also { app = it }
        a.go("assistant")
        a.type("Ask anything", "How is my form?")
        a.views().first { it.contentDescription == "Send" && it.isShown }.performClick()
        assertTrue(a.texts().toString(), a.waitFor("I can see 0 matches"))
        // With "Use my career stats in chat" switched off, the next answer leaves them out.
        a.go("settings")
        a.tap("Assistant")
        // The second shown switch is the career-stats one; the next test shows the first switch is
        // the assistant on/off.
        a.views().filterIsInstance<UiSwitch>().filter { it.isShown }[1].performClick()
        // optBoolean defaults to true, so only an explicit false stored on the user passes.
        assertTrue(a.settle { a.backend.find("users", a.userId!!)!!.optBoolean("competitiveCareerStatsInAssistantEnabled", true) == false })
        a.tap("Open the assistant")
        a.type("Ask anything", "And now?")
        a.views().first { it.contentDescription == "Send" && it.isShown }.performClick()
        assertTrue(a.texts().toString(), a.waitFor("your career stats are switched off for chat"))
        assertEquals(1, a.backend.table("assistantMessages").count { it.optString("body").contains("I can see") })
    }

    @Test fun assistantSettingsSaveTheSwitchAndTurnOnDeepAnalysis() {
        val a = AppUnderTest("ann").start().also { app = it }
        a.go("settings")
        a.tap("Assistant")
        assertTrue(a.texts().toString(), a.waitFor("Deep analysis"))
        a.views().filterIsInstance<UiSwitch>().first { it.isShown }.performClick()
        assertTrue(a.settle { a.backend.find("users", a.userId!!)!!.optBoolean("assistantEnabled", true) == false })
        // The last switch turns on deep analysis; it asks for consent, and agreeing shows the
        // empty check-in list.
        a.views().filterIsInstance<UiSwitch>().last { it.isShown }.performClick()
        a.tap("I agree")
        assertTrue(a.texts().toString(), a.waitFor("No check-ins yet"))
    }

    @Test fun homeShowsMyEventAndTheFinishedMatchThatHistoryLists() {
        val a = boardMatchPlayed()
        val t = a.backend.insert("tournaments", JSONObject().put("name", "Friday Open").put("mode", "offline").put("status", "registration"))
        a.backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("userId", a.userId).put("status", "confirmed"))
        a.start()
        assertTrue(a.texts().toString(), a.waitFor("vs Bo Bristow"))
        // 100 and 60 in six darts is 160 / 6 × 3 = 80.0 per three darts; the score 2 – 1 comes
        // from legsP1 and legsP2.
        assertTrue(a.texts().toString(), a.shows("2 – 1") && a.shows("80.0"))
        assertTrue(a.texts().toString(), a.shows("YOUR EVENT") && a.shows("Friday Open"))
        a.go("history")
        assertTrue(a.texts().toString(), a.waitFor("Avg 80"))
    }

    @Test fun statsShowTheAverageAtTheBoardAndPublishTheRecentFormAndTheCareerCard() {
        val a = boardMatchPlayed().start()
        a.go("stats")
        assertTrue(a.texts().toString(), a.waitFor("80.0") && a.waitFor("6 darts"))
        assertTrue(a.texts().toString(), a.shows("100.0%") && a.shows("Play 9 more legs"))
        fun published(template: String) = a.settle { a.backend.table("traces").any {
            // A trace counts as published when it is Ann's and its payload's templateId matches
            // the template asked for.
            it.optString("userId") == a.userId && it.optJSONObject("traceEditorPayload")?.optString("templateId") == template } }
        a.tapIcon(R.drawable.ic_publish)
        a.tap("Publish to Traces")
        assertTrue(published("recent-form"))
        assertTrue(a.texts().toString(), a.waitFor("Published to Traces"))
        // After switching to All time, the publish icon is taken first in tree order, not last as
        // tapIcon would take it.
        a.tap("All time")
        a.views().first { it is ImageView && it.isShown && shadowOf(it.drawable).createdFromResId == R.drawable.ic_publish }
            .let { v -> generateSequence(v) { it.parent as? View }.first { it.isClickable } }.performClick()
        a.tap("Publish to Traces")
        assertTrue(published("career-kpi-strip"))
        // Her own publication takes a new caption.
        a.tap("Open", last = true)
        a.tapIcon(R.drawable.ic_more)
        a.tap("Edit caption")
        a.type("Say something about this", "Best form of the year")
        a.tap("Save", last = true)
        // The new caption must show as plain text, not only inside the edit field that holds it.
        assertTrue(a.texts().toString(), a.settle { a.views().any { it.isShown && it !is EditText && (it as? TextView)?.text?.toString() == "Best form of the year" } })
        assertEquals(1, a.backend.table("traces").count { it.optString("traceEditorCaption") == "Best form of the year" })
    }

    @Test fun statsTellWhatChangedOverTheLatestMatchesUntilHidden() {
        val a = boardMatchPlayed()
        // The board match is moved 40 days back, so the match stored next is the latest.
        a.backend.table("matches").single().put("completedAt", Instant.now().minusSeconds(40 * 86_400L).toString())
        fun visit(score: Int) = JSONObject().put("side", 1).put("score", score).put("darts", 3)
        a.backend.insert("matches", JSONObject().put("gameMode", "offline_match").put("status", "completed")
            .put("player1", JSONObject().put("userId", a.userId).put("displayName", "ann")).put("legsP1", 1).put("legsP2", 0)
            .put("finishedLegs", JSONArray().put(JSONObject().put("winnerSide", 1).put("visits", JSONArray().put(visit(140)).put(visit(60)))))
            .put("completedAt", Instant.now().toString()))
        a.start()
        a.go("stats")
        // 140 and 60 in six darts average 100.0 against the older 80.0, a rise of 20.0.
        assertTrue(a.texts().toString(), a.waitFor("Your average went up") && a.shows("100.0 vs 80.0"))
        assertTrue(a.texts().toString(), a.shows("\u2191 +20.0 vs"))
        a.tap("Hide")
        assertTrue(a.settle { !a.shows("Your average went up") })
        // Hiding the insight stores one dismissal row.
        assertEquals(1, a.backend.table("insightDismissals").size)
    }

    @Test fun achievementsFilterUnlockedAndLockedAwards() {
        val a = AppUnderTest("ann").also { app = it }
        a.trace(a.userId!!, "My first ton-eighty")
        a.start()
        a.go("achievements")
        a.tap("Unlocked")
        // The stored publication unlocks Publications, while Friends stays locked because Ann has
        // no friendships.
        assertTrue(a.texts().toString(), a.waitFor("Publications") && !a.shows("Friends"))
        a.tap("Locked")
        assertTrue(a.texts().toString(), a.waitFor("Friends") && !a.shows("Publications"))
    }

    @Test fun advancedStatsShowAnUnpaidPlayerTheWayToPremium() {
        val a = AppUnderTest("ann").start().also { app = it }
        a.go("stats")
        a.tap("Advanced")
        // An unpaid player's Get Premium leads to the plan comparison.
        a.tap("Get Premium")
        assertTrue(a.texts().toString(), a.waitFor("What's in Free, Premium"))
    }

    @Test fun statsOpenThePlayersTournamentsAndTheirNumbers() {
        val a = AppUnderTest("ann").also { app = it }
        // premium true opens the stats that unpaid players see locked.
        a.backend.find("users", a.userId!!)!!.put("premium", true)
        val (_, m) = eventMatchPlayed(a, a.player("Bo Bristow"))
        // The organiser entered the 2-1 by hand: no leg was scored.
        a.backend.find("matches", m)!!.apply { remove("finishedLegs") }.put("legs", JSONObject().put("player1", 2).put("player2", 1))
        a.start()
        a.go("stats")
        assertTrue(a.texts().toString(), a.waitFor("Friday Open") && a.shows("Winner"))
        a.tap("All tournaments")
        a.tap("All tournaments")
        a.tap("Friday Open")
        assertTrue(a.texts().toString(), a.settle { a.activity.topScreen() is TournamentStatsScreen } && a.shows("Winner") &&
            a.texts().any { it.startsWith("Offline · Tournament · ") })
        assertTrue(a.texts().toString(), a.shows("1 won") && a.texts().contains("2–1"))   // the legs of the result
    }

    @Test fun comparingWithAFriendAndAnEventMatchsHeadToHead() {
        val a = AppUnderTest("ann").also { app = it }
        a.backend.find("users", a.userId!!)!!.put("premium", true)
        val bo = a.player("Bo Bristow")
        a.backend.insert("friendships", JSONObject().put("a", a.userId).put("b", bo))
        val (t, m) = eventMatchPlayed(a, bo)
        a.backend.insert("notifications", JSONObject().put("userId", a.userId).put("eventType", "match_result").put("readAt", JSONObject.NULL)
            .put("payload", JSONObject().put("tournamentId", t).put("matchId", m).put("tournamentMode", "offline")))
        a.start()
        a.go("friends")
        a.tap("Bo Bristow")
        a.tap("Compare with me")
        assertTrue(a.texts().toString(), a.waitFor("Legs 2 – 1"))
        // Ann's 100 was thrown from above 101, Bo's 45 too; her 60 finished from below.
        assertTrue(a.texts().toString(), a.texts().joinToString(" | ").contains("100.0 | Scoring average | 45.0"))
        // Where the gap is: each gap in its own words (the first 9 once, not the average or the 60+ visits).
        assertEquals(a.texts().toString(), 1, a.texts().count { "first 9 is" in it })
        // While Bo holds the other side, her picker lists no "played most" of him, and a search for him finds nobody else.
        a.views().first { it.contentDescription == "Change ann" && it.isShown }.performClick()
        // With Bo already on the other side, the picker leaves him out, so the search finds
        // nobody.
        assertTrue(a.texts().toString(), !a.shows("YOU PLAYED MOST"))
        a.type("Search by name", "Bo")
        assertTrue(a.texts().toString(), a.waitFor("Nobody found"))
        a.go("notifications")
        a.tap("match result")
        // Meetings 1–0 counts the one event match Ann won against Bo.
        assertTrue(a.texts().toString(), a.waitFor("Meetings") && a.shows("1–0"))
    }

    @Test fun advancedStatsDrawTheTrendOfThePickedMetricAndTheModes() {
        val a = AppUnderTest("ann").also { app = it }
        a.backend.find("users", a.userId!!)!!.put("premium", true)
        val bo = a.player("Bo Bristow")
        // The two matches are eight days apart, so the trend has more than one point.
        eventMatchPlayed(a, bo, Instant.now().minusSeconds(8 * 86_400L))
        eventMatchPlayed(a, bo)
        a.start()
        a.go("stats")
        // Reads the one shown chart's content description, which starts with the metric it draws.
        fun chart() = a.views().filterIsInstance<AdvChartView>().single { it.isShown }.contentDescription.toString()
        assertTrue(a.texts().toString(), a.waitFor("2 / 5") && a.settle { chart().startsWith("3-dart average:") })
        a.tap("Checkout %")
        assertTrue(chart(), chart().startsWith("Checkout %:"))
        // The picked mode's row takes the accent colour.
        a.tap("Friendly")
        assertEquals(0xFF22D3EE.toInt(), a.views().filterIsInstance<TextView>().single { it.isShown && it.text.toString() == "Friendly" }.currentTextColor)
    }

    @Test fun advancedStatsWriteTheAnalysisOfThePeriodAndSetAnnAgainstHerLeague() {
        val a = AppUnderTest("ann").also { app = it }
        a.backend.find("users", a.userId!!)!!.put("premium", true)
        val bo = a.player("Bo Bristow")
        val lg = a.backend.insert("leagues", JSONObject().put("name", "Thursday League")).getString("id")
        val t = a.backend.insert("tournaments", JSONObject().put("name", "League night").put("mode", "offline").put("leagueId", lg)).getString("id")
        fun entry(u: String) = a.backend.insert("participants", JSONObject().put("tournamentId", t).put("userId", u)).getString("id")
        // Sides alternate, starting with first, and the leg goes to whoever threw last: first for
        // an odd count, the other side for an even one. For example, leg(2, 101, 20, 40) gives
        // sides 2, 1, 2 and winner 2.
        fun leg(first: Int, vararg scores: Int) = JSONObject().put("winnerSide", if (scores.size % 2 == 1) first else 3 - first).put("visits",
            JSONArray(scores.mapIndexed { i, sc -> JSONObject().put("side", if (i % 2 == 0) first else 3 - first).put("score", sc).put("darts", 3) }))
        // Five matches of 141 won 2-1: Ann wins the legs she throws first and loses the one Bo throws first.
        repeat(5) { a.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "completed").put("startingScore", 141)
            .put("player1Id", entry(a.userId!!)).put("player2Id", entry(bo)).put("legsP1", 2).put("legsP2", 1)
            .put("finishedLegs", JSONArray().put(leg(1, 101, 45, 40)).put(leg(2, 101, 20, 40)).put(leg(1, 101, 45, 40)))
            .put("completedAt", Instant.now().minusSeconds(3_600L * (5 - it)).toString())) }
        // The matches are dated 3_600 s × (5 − it) back, so the first inserted is five hours old
        // and the last one hour old.
        a.start()
        a.go("stats")
        a.tap("Advanced")
        // Ann opens legs 1 and 3 and wins both; Bo opens leg 2 and wins it.
        assertTrue(a.texts().toString(), a.waitFor("You win 100% of legs on your throw but 0% against it"))
        assertTrue(a.texts().toString(), a.shows("33.3%") && a.shows("Visits under 40") && a.shows("2nd match"))
        // Ann's visits 101, 40, 20, 101 and 40 average 60.4 against Bo's 45, 101, 40 and 45 at
        // 57.75, which puts her first of the two league players.
        assertTrue(a.texts().toString(), a.waitFor("YOU AGAINST THE LEAGUE · THURSDAY LEAGUE") && a.shows("1st of 2 by average"))
    }

    /** Ann's event "Friday Open" at the board, where she beat [bo] 2-1 at [at]; the event's id and the match's. */
    private fun eventMatchPlayed(a: AppUnderTest, bo: String, at: Instant = Instant.now()): Pair<String, String> {
        val t = a.backend.insert("tournaments", JSONObject().put("name", "Friday Open").put("mode", "offline").put("status", "completed")).getString("id")
        // Confirmed entries tie both players to the event; the match points at these ids.
        fun entry(u: String) = a.backend.insert("participants", JSONObject().put("tournamentId", t).put("userId", u).put("status", "confirmed")).getString("id")
        fun visit(side: Int, score: Int) = JSONObject().put("side", side).put("score", score).put("darts", 3)
        // Only one leg is stored despite the 2-1: ann throws 100 and 60, Bo 45, and ann wins it.
        val m = a.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "completed")
            .put("player1Id", entry(a.userId!!)).put("player2Id", entry(bo)).put("legsP1", 2).put("legsP2", 1)
            .put("finishedLegs", JSONArray().put(JSONObject().put("winnerSide", 1).put("visits", JSONArray().put(visit(1, 100)).put(visit(2, 45)).put(visit(1, 60)))))
            .put("completedAt", at.toString()))
        // The event id comes first and the match id second.
        return t to m.getString("id")
    }

    /** Ann, with a match won 2-1 at the board against Bo: one leg of 100 and 60 in six darts. */
    private fun boardMatchPlayed(): AppUnderTest {
        val a = AppUnderTest("ann").also { app = it }
        fun visit(score: Int) = JSONObject().put("side", 1).put("score", score).put("darts", 3)
        // The players are stored inline, not as participant ids, with one leg of 100 and 60 thrown
        // by side 1.
        a.backend.insert("matches", JSONObject().put("gameMode", "offline_match").put("status", "completed")
            .put("player1", JSONObject().put("userId", a.userId).put("displayName", "ann"))
            .put("player2", JSONObject().put("displayName", "Bo Bristow")).put("legsP1", 2).put("legsP2", 1)
            .put("finishedLegs", JSONArray().put(JSONObject().put("winnerSide", 1).put("visits", JSONArray().put(visit(100)).put(visit(60)))))
            .put("completedAt", Instant.now().toString()))
        // The app is returned unstarted, so callers can seed more rows before start.
        return a
    }
}
