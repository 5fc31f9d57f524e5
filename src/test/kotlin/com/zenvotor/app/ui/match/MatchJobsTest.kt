package com.zenvotor.app.ui.match

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.core.EngineEvent
import com.zenvotor.app.scoring.AutoscoringEngine
import com.zenvotor.app.topScreen
import com.zenvotor.app.ui.CreateTournamentScreen
import com.zenvotor.app.ui.LegStatsScreen
import com.zenvotor.app.ui.LiveScreen
import com.zenvotor.app.ui.MatchPageScreen
import com.zenvotor.app.ui.OnlineMatchHost
import com.zenvotor.app.ui.WatchScreen
import com.zenvotor.app.ui.club.ClubApp
import com.zenvotor.stub.StandInBackend
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

/** The match jobs through MainActivity, signed in, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(sdk = [35])
class MatchJobsTest {
    private val app = ClubApp("Anna")
    @After fun stop() = app.shutdown()

    private fun shown() = app.texts()
    /** Taps the last shown view whose text is exactly [text] (overlays come last), or its tappable parent. */
    private fun press(text: String) {
        fun tappable(x: View): View? { var v: View? = x; while (v != null && !v.hasOnClickListeners()) v = v.parent as? View; return v }
        app.views().lastOrNull { it.isShown && (it as? TextView)?.text?.toString() == text && tappable(it) != null }?.let { tappable(it) }
            ?.performClick() ?: error("No \"$text\" to tap in ${shown()}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
    }
    /** The board camera of the screen on top, a device this machine lacks: its reads go in through the engine's own listener. */
    @Suppress("UNCHECKED_CAST")
    private fun camera(): (EngineEvent) -> Unit {
        val top = app.activity.topScreen()!!
        // A practice board keeps its engine in its camera panel.
        val owner = if (top is WatchScreen) (top.javaClass.getDeclaredField("pcam\$delegate").apply { isAccessible = true }.get(top) as Lazy<*>).value!! else top
        val engine = owner.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(owner)
        val listener = AutoscoringEngine::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(engine) as (EngineEvent) -> Unit
        return { e -> listener(e); app.settle() }
    }

    @Test fun aBoardMatchTakesVisitsRefusesABustUndoesAndIsWonByTheCheckout() {
        app.start()
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        app.activity.go("practice.sparring")
        app.tap("301"); app.tap("Start game")
        assertTrue(shown().toString(), shown().any { it.startsWith("LEG 1 · 301 · FIRST TO 1") })
        val camera = camera()
        fun points(l: String) = when (l) { "MISS" -> 0; "DBULL" -> 50; else -> ("SDT".indexOf(l[0]) + 1) * l.drop(1).toInt() }
        fun darts(vararg d: String) = d.forEach { camera(EngineEvent.DartScored(points(it), it, 0.0, 0.0)) }
        camera(EngineEvent.Reading(0))
        // The first dart is picked by hand; it counts here and on the backend, whose read during the visit agrees.
        press("DART 1"); press("TREBLE"); press("20")
        assertTrue(app.settle { app.backend.table("matches").single().optJSONArray("openDarts")?.length() == 1 })
        app.settle(); assertTrue(shown().toString(), shown().contains("241"))
        darts("T20", "T20"); camera(EngineEvent.BoardClear)
        assertTrue(shown().toString(), shown().contains("121"))
        // The guest's first dart is taken back: tap it, remove it.
        darts("S1"); assertTrue(shown().contains("300"))
        press("S1"); press("Remove dart"); assertFalse(shown().contains("300"))
        darts("MISS", "MISS", "MISS"); camera(EngineEvent.BoardClear)
        // 121 - 60 - 60 leaves 1, which no double finishes: the visit is returned.
        darts("T20", "T20"); assertTrue(shown().toString(), shown().containsAll(listOf("Bust", "121")))
        camera(EngineEvent.BoardClear); darts("MISS", "MISS", "MISS"); camera(EngineEvent.BoardClear)
        darts("T20", "S11", "DBULL"); assertTrue(shown().contains("Leg won"))
        camera(EngineEvent.BoardClear)
        assertTrue(shown().toString(), shown().contains("Match won") && shown().any { it.startsWith("Anna takes it 1–0.") })
        // Every dart went to the backend's match too.
        val match = app.backend.table("matches").single()
        assertTrue(match.toString(), app.settle { match.optString("status") == "completed" && match.getInt("legsP1") == 1 })
    }

    @Test fun boardOpensTheMatchBoardOnceTheCameraIsAllowed() {
        app.start()
        app.activity.go("board")
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.settle()
        assertTrue(shown().toString(), shown().containsAll(listOf("Anna", "Guest", "⇄  Switch player")))
    }

    /** Sends [body] to the stand-in as [userId] would, and returns its answer. */
    private fun post(path: String, body: JSONObject = JSONObject(), userId: String = app.userId!!): JSONObject {
        val req = Request.Builder().url(app.backend.baseUrl + path).header("Authorization", "Bearer " + app.backend.session(userId))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test fun legStatsShowAFinishedMatchVisitByVisit() {
        app.start()
        val id = post("/training/match", JSONObject().put("trainingMode", "local_sparring").put("sparringSetup", "human_vs_guest")
            .put("sparringStartingScore", 101).put("sparringLegsToWin", 1)).getString("matchId")
        // Anna 61 (T20 S1 miss), the guest 60, then Anna checks out 40 on D20.
        for ((seg, mul) in listOf(20 to 3, 1 to 1, 0 to 0, 20 to 1, 20 to 1, 20 to 1, 20 to 2))
            post("/matches/$id/throw", JSONObject().put("segment", seg).put("multiplier", mul))
        app.activity.push(LegStatsScreen(app.activity, app.activity, id, 1, 1, "statistics"))
        assertTrue(shown().toString(), app.waitFor("BEST VISIT"))
        assertTrue(shown().toString(), shown().containsAll(listOf("Anna", "Guest", "61", "40", "101")))
    }

    @Test fun theMatchPageAveragesTheWholeMatch() {
        val t = app.backend.insert("tournaments", JSONObject().put("name", "Friday cup").put("status", "in_session")).getString("id")
        val (ann, bob) = listOf("Ann", "Bob").map { app.backend.insert("participants", JSONObject().put("tournamentId", t).put("participantName", it)).getString("id") }
        val m = app.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "in_progress").put("startingScore", 101)
            .put("legsToWin", 2).put("player1Id", ann).put("player2Id", bob)).getString("id")
        // Ann takes the first leg with 61 and 40, Bob scored 60: the next leg has no visit yet.
        for (total in listOf(61, 60, 40)) post("/matches/$m/visit", JSONObject().put("total", total))
        app.start()
        app.activity.push(MatchPageScreen(app.activity, app.activity, t, m))
        assertTrue(app.waitFor("Numbers"))
        assertTrue(shown().toString(), shown().containsAll(listOf("50.5", "60.0", "40 checkout", "LEG 1", "LEG 2")))
    }

    @Test fun aQuickTournamentFindsPlayersToAdd() {
        app.backend.register("ben@example.com", "password123", "Ben")
        app.start()
        app.activity.push(CreateTournamentScreen(app.activity, app.activity))
        assertTrue(shown().toString(), app.waitFor("Ben") && shown().contains("Add"))
        // Made at 301, first to 1, for Anna and Ben: the match drawn for them plays by those rules.
        press("301"); press("1"); press("Add"); press("Add")
        app.tap("Create tournament")
        val drawn = { app.backend.table("matches").singleOrNull() }
        assertTrue(app.settle { drawn() != null })
        assertEquals(listOf("knockout", 301, 1, false), drawn()!!.let { listOf(it.getString("stage"), it.getInt("startingScore"), it.getInt("legsToWin"), it.getBoolean("doubleIn")) })
        // Playoff only: the two meet in the final.
        app.tap("Bracket")
        assertTrue(shown().toString(), shown().containsAll(listOf("FINAL", "Anna", "Ben")))
    }

    @Test fun theLobbyListsWhoIsThereAndJoinsAChallenge() {
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.getString("id")
        app.backend.insert("lobby_presence", JSONObject().put("id", ben))
        app.backend.insert("challenges", JSONObject().put("creatorId", ben).put("creatorName", "Ben").put("status", "open")
            .put("startingScore", 501).put("legsToWin", 2))
        app.start()
        app.activity.go("lobby")
        assertTrue(shown().toString(), app.waitFor("501 · BO3"))
        assertTrue(shown().toString(), app.settle { shown().count { it == "Ben" } == 2 })
        // Ben, there and taking challenges, can be challenged from "Online now".
        app.tap("Challenge")
        assertTrue(shown().toString(), app.waitFor("Invited Ben") && app.backend.table("osg_invites").any { it.optString("receiverId") == ben })
        // Anna's own challenge, posted from the lobby, is listed there at once, and withdrawn from there.
        app.tap("Create challenge"); app.tap("301"); app.tap("Post challenge")
        assertTrue(shown().toString(), app.waitFor("301 · BO") && shown().contains("Withdraw"))
        app.tap("Withdraw")
        assertTrue(shown().toString(), app.settle { shown().none { it.startsWith("301 · BO") } } && app.backend.table("challenges").count { it.optString("status") == "open" } == 1)
        app.tap("Join")
        assertTrue(shown().toString(), app.waitFor("Online match vs Ben"))
    }

    /** An online match of Ben and Anna at [start], first to 1, after the visits [before] (Ben's first, then by turns), open on Anna's board camera. */
    private fun onlineMatch(start: Int, vararg before: Int): Pair<String, (EngineEvent) -> Unit> {
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.getString("id")
        val invite = post("/osg/invites", JSONObject().put("receiverId", app.userId)
            .put("gameSetup", JSONObject().put("startingScore", start).put("legsToWin", 1)), ben).getJSONObject("invite").getString("id")
        post("/osg/invites/$invite/accept"); post("/osg/invites/$invite/prep/continue", userId = ben)
        val matchId = post("/osg/invites/$invite/prep/continue").getJSONObject("invite").getString("matchId")
        before.forEachIndexed { i, total -> post("/matches/$matchId/visit", JSONObject().put("total", total), if (i % 2 == 0) ben else app.userId!!) }
        app.start()
        app.activity.go("lobby")
        assertTrue(shown().toString(), app.waitFor("DART 1"))
        return matchId to camera().also { it(EngineEvent.Reading(0)) }
    }

    @Test fun anOnlineMatchScoresThroughTheBackend() {
        val (matchId, camera) = onlineMatch(501, 60)
        // The board camera reads three trebles.
        repeat(3) { camera(EngineEvent.DartScored(60, "T20", 0.0, 103.0)) }
        assertTrue(app.settle { app.backend.find("matches", matchId)!!.getInt("remainingP2") == 321 })
        assertTrue(shown().toString(), app.waitFor("321"))
    }

    @Test fun anOnlineMatchWonKeepsItsFinalScore() {
        // Ben 60, Anna 180, Ben 60: Anna checks out 121.
        val (_, camera) = onlineMatch(301, 60, 180, 60)
        for ((points, label) in listOf(60 to "T20", 51 to "T17", 10 to "D5")) camera(EngineEvent.DartScored(points, label, 0.0, 103.0))
        assertTrue(shown().toString(), app.waitFor("Match over"))
        // The board stands as the match ended: Anna on 0, Ben on 181.
        assertTrue(shown().toString(), shown().containsAll(listOf("0", "181")) && !shown().contains("301"))
    }

    @Test fun watchScoresAnEventsMatch() {
        val m = scoreEventMatch(JSONObject().put("startingScore", 501))
        press("6"); press("0"); press("Enter")
        assertTrue(app.settle { app.backend.find("matches", m.getString("id"))!!.getInt("remainingP1") == 441 })
        assertTrue(shown().toString(), app.waitFor("441"))
        // The organiser's format sheet steps the legs to win up by one.
        app.tap("Match options"); app.tap("Change format"); app.tap("More"); app.tap("Save")
        assertTrue(app.settle { app.backend.find("matches", m.getString("id"))!!.getInt("legsToWin") == 3 })
        // Once the event is over, its match keeps its format, and the organiser's sheet says why.
        app.backend.find("tournaments", m.getString("tournamentId"))!!.put("status", "completed")
        app.tap("Match options"); app.tap("Change format"); app.tap("Save")
        assertTrue(shown().toString(), app.waitFor("The event is over."))
    }

    /** An event's match of Ann and Bob as [fields] set it, opened on the scorer's watch screen at its pad. */
    private fun scoreEventMatch(fields: JSONObject): JSONObject {
        val t = app.backend.insert("tournaments", JSONObject().put("name", "Friday cup").put("status", "in_session").put("organizerId", app.userId))
        val (ann, bob) = listOf("Ann", "Bob").map { app.backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("participantName", it)) }
        val m = app.backend.insert("matches", fields.put("tournamentId", t.getString("id")).put("status", "in_progress")
            .put("player1Id", ann.getString("id")).put("player2Id", bob.getString("id")).put("legsToWin", 2))
        app.start()
        app.activity.push(WatchScreen(app.activity, app.activity, t.getString("id"), m.getString("id"), "Round 1", "Friday cup", true))
        // Robolectric leaves the window hidden; the board reads only while its window shows.
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        assertTrue(shown().toString(), app.waitFor("Enter a visit"))
        app.tap("Enter a visit")
        return m
    }

    @Test fun aVisitScoredFirstOnAnotherDeviceRollsBackTheOneEnteredHere() {
        val m = scoreEventMatch(JSONObject().put("startingScore", 501))
        // Another device enters Ann's visit while this pad is open on it.
        post("/matches/${m.getString("id")}/visit", JSONObject().put("total", 100))
        press("6"); press("0"); press("Enter")
        assertTrue(shown().toString(), app.waitFor("Visit 60 was not saved: The score changed on another device. Check it and enter the visit again."))
        assertTrue(app.backend.find("matches", m.getString("id"))!!.getJSONArray("visits").length() == 1)
        // Leaving the board frees its emptied outbox, which is held app-wide by match id.
        app.activity.pop(); app.settle()
    }

    @Test fun beforeADoubleInLegOpensAVisitNoOpeningCanScoreIsRefused() {
        scoreEventMatch(JSONObject().put("startingScore", 501).put("inMode", "double"))
        // 171 takes three darts that score, but an opening double (at most the bull) and two trebles make 170 at most.
        press("1"); press("7"); press("1")
        assertTrue(shown().toString(), app.waitFor("Three darts can't score that"))
        // Enter takes no tap.
        assertFalse(app.views().any { (it as? TextView)?.text?.toString() == "Enter" && it.hasOnClickListeners() })
    }

    @Test fun aPerDartFinishOnASingleBustsInDoubleOut() {
        val m = scoreEventMatch(JSONObject().put("startingScore", 40))
        // The pad's switch keeps the mode on the match.
        press("Per dart")
        assertTrue(app.settle { app.backend.find("matches", m.getString("id"))!!.optString("player1InputMode") == "per_dart" })
        press("20"); press("20")
        assertTrue(shown().toString(), app.waitFor("Bust — the visit scores 0."))
        press("Confirm visit")
        assertTrue(app.settle { app.backend.find("matches", m.getString("id"))!!.getJSONArray("visits").length() == 1 })
        assertTrue(app.backend.find("matches", m.getString("id"))!!.getInt("remainingP1") == 40)
    }

    @Test fun aPerDartVisitKeepsItsAcceptedDartsWhenASendFails() {
        val m = scoreEventMatch(JSONObject().put("startingScore", 501))
        press("Per dart")
        // The stand-in fails the second dart's first send: the first dart stays recorded, the other two are sent again.
        @Suppress("UNCHECKED_CAST")
        val routes = StandInBackend::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(app.backend) as List<StandInBackend.Route>
        val throwDart = routes.last { it.method == "POST" && it.parts == listOf("matches", "{id}", "throw") }.handler
        var sent = 0
        app.backend.route("POST", "/matches/{id}/throw") { if (++sent == 2) app.backend.err(500, "internal", "Try again") else throwDart() }
        press("20"); press("20"); press("20"); press("Confirm visit")
        assertTrue(app.settle { sent == 2 }); app.settle()
        press("Confirm visit")
        assertTrue(app.settle { app.backend.find("matches", m.getString("id"))!!.getInt("remainingP1") == 441 })
    }

    @RoboConfig(qualifiers = "w1280dp-h800dp-land")
    @Test fun onATabletTheMatchBodyStandsBelowItsHeader() {
        val t = app.backend.insert("tournaments", JSONObject().put("name", "Friday cup").put("status", "in_session").put("organizerId", app.userId))
        val (ann, bob) = listOf("Ann", "Bob").map { app.backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("participantName", it)) }
        val m = app.backend.insert("matches", JSONObject().put("tournamentId", t.getString("id")).put("status", "in_progress")
            .put("player1Id", ann.getString("id")).put("player2Id", bob.getString("id")).put("startingScore", 501).put("legsToWin", 2))
        app.start()
        app.activity.push(WatchScreen(app.activity, app.activity, t.getString("id"), m.getString("id"), "Round 1", "Friday cup", true))
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        assertTrue(shown().toString(), app.waitFor("Undo last visit"))
        val body = app.views().filter { (it as? TextView)?.text?.toString() in setOf("Ann", "Enter") }
        assertTrue(body.size == 2 && body.all { it.width > 0 })
    }

    @RoboConfig(qualifiers = "w1280dp-h800dp-land")
    @Test fun aTabletBoardMatchTurnsToPortraitAndBack() {
        app.start()
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        app.activity.go("practice.sparring")
        app.tap("301"); app.tap("Start game")
        for (q in listOf("+port", "+land")) { RuntimeEnvironment.setQualifiers(q); app.controller.configurationChange(); app.settle() }
        assertTrue(shown().toString(), shown().any { it.startsWith("LEG 1 · 301 · FIRST TO 1") })
    }

    @Test fun aBotMatchIsPlayedAgainstTheBotOfTheLevelPicked() {
        app.start()
        app.activity.go("practice.bot")
        press("Pro"); press("Best of 3")
        assertTrue(shown().toString(), shown().contains("Level 5 (Pro)"))
        app.tap("Start game")
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        assertTrue(shown().toString(), app.waitFor("Enter a visit") && shown().contains("Level 5 — Pro"))
        app.tap("Enter a visit"); press("6"); press("0"); press("Enter")
        // The bot answers with its own visit.
        val match = app.backend.table("matches").single()
        assertTrue(match.toString(), app.settle { match.getInt("remainingP1") == 441 && match.getInt("remainingP2") < 501 } && match.getInt("legsToWin") == 2)
        // The round under way opens the keypad for the second visit.
        assertTrue(shown().toString(), app.settle { shown().contains("2") })
        press("2"); press("4"); press("5"); press("Enter")
        assertTrue(match.toString(), app.settle { match.getInt("remainingP1") == 396 })
    }

    @Test fun aroundTheClockIsRecordedDartByDart() {
        app.start()
        app.activity.go("practice.clock")
        app.tap("Start game"); press("S"); press("MISS")
        val game = { app.backend.table("matches").singleOrNull { it.optString("mode") == "around_clock" } }
        assertTrue(game().toString(), app.settle { game()?.getInt("darts") == 2 && game()?.getInt("target") == 2 })
        // The rest of the round thrown while the stand-in holds its answers, then "Play again" at once: every dart
        // reaches the finished game's match, and the new game records on a match of its own.
        synchronized(app.backend) { repeat(19) { press("S") }; press("BULL"); press("Play again") }
        val games = { app.backend.table("matches").filter { it.optString("mode") == "around_clock" } }
        assertTrue(games().toString(), app.settle { games().size == 2 && games()[0].getInt("darts") == 22 && games()[0].optString("status") == "completed" })
        press("S")
        assertTrue(games().toString(), app.settle { games()[1].getInt("darts") == 1 } && shown().any { it.startsWith("Target 2 · dart 2 of 3") })
        // A dart the server refuses stays unsent and goes out ahead of the next one.
        Config.setApiBase(app.ctx, app.backend.baseUrl + "/gone"); press("MISS"); app.settle()
        Config.setApiBase(app.ctx, app.backend.baseUrl); press("MISS")
        assertTrue(games().toString(), app.settle { games()[1].getInt("darts") == 3 })
    }

    @Test fun aBotMatchTakesAVisitFromTheCamera() {
        app.start()
        app.activity.go("practice.bot")
        app.tap("Start game")
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        assertTrue(shown().toString(), app.waitFor("Use the camera"))
        app.tap("Use the camera")
        val match = app.backend.table("matches").single()
        // The leg's stats over the match and back: the camera reads again.
        app.activity.push(LegStatsScreen(app.activity, app.activity, match.getString("id"), 1, 1, "statistics")); app.settle()
        app.activity.pop(); app.settle()
        val camera = camera()
        repeat(3) { camera(EngineEvent.DartScored(60, "T20", 0.0, 103.0)) }
        camera(EngineEvent.BoardClear)
        assertTrue(match.toString(), app.settle { match.getInt("remainingP1") == 321 })
    }

    // The call waits for 20 s without a touch; BoardCall is instrumented so that it reads Robolectric's clock.
    @RoboConfig(instrumentedPackages = ["com.zenvotor.app.ui.BoardCall"])
    @Test fun aBoardDeviceIsCalledToTheMatchOnItsBoard() {
        val t = app.backend.insert("tournaments", JSONObject().put("name", "Friday cup").put("status", "in_session").put("boardCount", 4)).getString("id")
        val (ann, bob) = listOf("Ann", "Bob").map { app.backend.insert("participants", JSONObject().put("tournamentId", t).put("participantName", it)).getString("id") }
        val m = app.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "pending").put("round", 1).put("boardNumber", 2)
            .put("player1Id", ann).put("player2Id", bob)).getString("id")
        // The board PIN opened the event on this device.
        Config.setBoardSession(app.ctx, t, "Friday cup", app.backend.insert("board_sessions", JSONObject().put("token", "board-tok").put("eventId", t)).getString("token"))
        app.start()
        app.activity.push(LiveScreen(app.activity, app.activity, t, "Friday cup", "sign in"))
        assertTrue(shown().toString(), app.waitFor("Which board is this?"))
        app.type("Board number", "2"); app.tap("Save")
        // Left alone for 20 s, the board pops its call.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(30) }
        assertTrue(shown().toString(), app.waitFor("Let's play!") && shown().containsAll(listOf("Board 2", "Ann vs Bob")))
        app.tap("Start")
        // The called match opens on the scoring board.
        assertTrue(shown().toString(), app.settle { shown().containsAll(listOf("BOARD", "Reading the board…")) })
        assertTrue(app.backend.seen.any { it.path == "/matches/$m" })
    }
}
