package com.zenvotor.app.ui.event

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.net.Api
import com.zenvotor.app.ui.EventScreen
import com.zenvotor.app.ui.Nav
import com.zenvotor.app.ui.OnlineTournamentsScreen
import com.zenvotor.app.ui.OrganizerScreen
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.Shell
import com.zenvotor.app.ui.TournamentsHubScreen
import com.zenvotor.stub.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tournaments, leagues and organise jobs, through their screens as the shell shows them. */
@RunWith(RobolectricTestRunner::class)
class EventHubsTest {
    private val backend = StandInBackend().start()
    @After fun stop() = backend.shutdown()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val shell = Shell(activity).also { activity.setContentView(it.root) }
    private val nav = object : Nav {
        override fun go(key: String) {}
        override fun push(screen: Screen) = shell.push(screen)
        override fun pop() { shell.pop() }
        override fun setUnread(has: Boolean) = shell.setUnread(has)
        override fun setAvatar(url: String?) = shell.setAvatar(url)
        override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {}
    }

    private fun idle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View) = all(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
    private fun tap(root: View, text: String) {
        var v: View? = all(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } ?: error("No \"$text\" among ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); idle()
    }
    private fun signIn(name: String): String {
        Config.setApiBase(activity, backend.baseUrl)
        val u = backend.register("${name.lowercase()}@example.org", "password1", name)!!
        Config.signIn(activity, backend.session(u.getString("id")), u.getString("id"), name)
        return u.getString("id")
    }

    @Test fun anOnlineTournamentIsCreatedListedAndJoined() {
        signIn("Olga")
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Sunday online").put("mode", "online")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        val me = signIn("Ann")
        val list = OnlineTournamentsScreen(activity, nav)
        nav.push(list); idle()
        assertTrue(texts(list.rootView()).toString(), texts(list.rootView()).contains("Sunday online"))
        tap(list.rootView(), "Sunday online")
        val event = shell.current() as EventScreen
        tap(event.rootView(), "Register")
        assertEquals(me, backend.table("participants").single { it.optString("tournamentId") == id }.getString("userId"))
    }

    @Test fun theLeaguesHubListsYourEventsAndTheWaysToPlay() {
        val me = signIn("Ann")
        val t = backend.insert("tournaments", JSONObject().put("name", "Club night").put("mode", "offline").put("status", "registration"))
        backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("userId", me).put("participantName", "Ann"))
        val hub = TournamentsHubScreen(activity, nav)
        nav.push(hub); idle()
        val shown = texts(hub.rootView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Club night", "Online tournaments", "Post a challenge")))
        tap(hub.rootView(), "Online tournaments")
        assertTrue(shell.current() is OnlineTournamentsScreen)
    }

    @Test fun theOrganiserHubShowsTheEventsRunAndOpensOne() {
        signIn("Olga")
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Friday night").put("mode", "offline")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        val hub = OrganizerScreen(activity, nav)
        nav.push(hub); idle()
        val shown = texts(hub.rootView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Friday night", "New online tournament")))
        tap(hub.rootView(), "Friday night")
        assertTrue(shell.current()!!.javaClass.simpleName, shell.current()!!.javaClass.simpleName == "OfflineEventScreen")
        assertTrue(id.isNotEmpty())
    }
}
