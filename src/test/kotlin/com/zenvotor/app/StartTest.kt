/*
 * Drives MainActivity through the AppUnderTest harness and checks which Screen sits on top of the
 * shell after a first start with sign-up, after every navigation key, after view-intent deep links
 * and after push extras. Each test keeps its harness in app, so the @After hook shuts it down even
 * when an assertion fails midway. The steps tap buttons by their visible text, fill the fields
 * that fields() hands back in screen order, and call settle() so that background answers and
 * screen changes land before the top screen is read through topScreen's reflection on the private
 * shell.
 */
package com.zenvotor.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.zenvotor.app.ui.AchievementsScreen
import com.zenvotor.app.ui.AssistantScreen
import com.zenvotor.app.ui.ClubsScreen
import com.zenvotor.app.ui.DiagnosticsScreen
import com.zenvotor.app.ui.EventScreen
import com.zenvotor.app.ui.FavoritesScreen
import com.zenvotor.app.ui.FeedScreen
import com.zenvotor.app.ui.FollowingPeopleScreen
import com.zenvotor.app.ui.FriendsScreen
import com.zenvotor.app.ui.HelpScreen
import com.zenvotor.app.ui.HistoryScreen
import com.zenvotor.app.ui.HomeScreen
import com.zenvotor.app.ui.JoinClubScreen
import com.zenvotor.app.ui.LobbyScreen
import com.zenvotor.app.ui.LoginScreen
import com.zenvotor.app.ui.MatchHost
import com.zenvotor.app.ui.NotificationsScreen
import com.zenvotor.app.ui.OnlineTournamentsScreen
import com.zenvotor.app.ui.OrganizerScreen
import com.zenvotor.app.ui.PracticeScreen
import com.zenvotor.app.ui.ProfileScreen
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.SettingsScreen
import com.zenvotor.app.ui.SignUpScreen
import com.zenvotor.app.ui.StatsScreen
import com.zenvotor.app.ui.TournamentsHubScreen
import com.zenvotor.app.ui.TracesScreen
import com.zenvotor.app.ui.WorldDartsScreen
import com.zenvotor.app.ui.account.AppUnderTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README), every navigation key, the deep links and the push extras, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This is nullable so end() does nothing when a test fails before start() returns a harness.
     */
    private var app: AppUnderTest? = null
    @After fun end() { app?.shutdown() }

    /**
     * The result is nullable, so a shell with no current screen fails the assertion instead of
     * throwing.
     */
    private fun AppUnderTest.top(): Screen? = activity.topScreen()

    @Test fun aFirstStartWalksTheIntroSignsUpAndLandsOnHome() {
        val a = AppUnderTest(introSeen = false).start().also { app = it }
        a.tap("Get started"); a.tap("Continue"); a.tap("Sign up with email")
        // On the sign-up form fields() yields three inputs, destructured as email, username and
        // password; the sign-in form later yields two.
        val (email, user, pw) = a.fields()
        email.setText("ann@example.com"); user.setText("ann_darts"); pw.setText("password123")
        a.tap("Create account")
        // Because assertTrue wraps settle with a predicate, the test fails if Home never becomes
        // the top screen.
        assertTrue(a.settle { a.top() is HomeScreen })
        assertTrue(a.waitFor("Welcome back"))
    }

    @Test fun everyNavigationKeyOpensItsScreen() {
        val a = AppUnderTest(signedInAs = "ann").start().also { app = it }
        // The camera permission is granted before the loop, so any key whose screen checks it
        // finds it held.
        shadowOf(a.ctx).grantPermissions(Manifest.permission.CAMERA)
        val keys = linkedMapOf("notifications" to NotificationsScreen::class, "settings" to SettingsScreen::class,
            "profile" to ProfileScreen::class, "history" to HistoryScreen::class, "assistant" to AssistantScreen::class,
            "practice" to PracticeScreen::class, "practice.bot" to PracticeScreen::class, "practice.sparring" to PracticeScreen::class,
            "practice.clock" to PracticeScreen::class, "practice.checkout" to PracticeScreen::class, "home" to HomeScreen::class,
            "achievements" to AchievementsScreen::class, "leagues" to TournamentsHubScreen::class, "friends" to FriendsScreen::class,
            "following" to FollowingPeopleScreen::class, "worlddarts" to WorldDartsScreen::class, "lobby" to LobbyScreen::class,
            "mytraces" to TracesScreen::class, "favourites" to FavoritesScreen::class, "tournaments" to OnlineTournamentsScreen::class,
            "traces" to FeedScreen::class, "offline" to ClubsScreen::class, "organize" to OrganizerScreen::class,
            "diagnostics" to DiagnosticsScreen::class, "stats" to StatsScreen::class, "board" to MatchHost::class,
            "help" to HelpScreen::class, "no-such-key" to HomeScreen::class, "login" to LoginScreen::class,
            "signup" to SignUpScreen::class, "signout" to LoginScreen::class)
        for ((key, screen) in keys) {
            // Going home first makes each result depend on the key alone, not on the screen the
            // previous key left.
            a.activity.go("home"); a.settle()
            a.activity.go(key); a.settle()
            // The key is the assertion message, so a failure names the key that opened the wrong
            // screen.
            assertEquals(key, screen, a.top()?.let { it::class })
        }
        // signout, the last key, must leave no session behind.
        assertFalse(Config.signedIn(a.ctx))
    }

    @Test fun linksOpenTheirTargetsAndAnInviteWaitsForTheSignIn() {
        // This test starts signed out, so the invite link first shows LoginScreen; JoinClubScreen
        // after sign-in proves the invite was kept until then.
        val a = AppUnderTest().start().also { app = it }
        a.backend.register("bo@example.com", "password123", "bo")
        // trimEnd('/') keeps exactly one slash between the site base and each path.
        val site = Config.siteBase(a.ctx).trimEnd('/')
        // newIntent hands the running activity an ACTION_VIEW intent, the way a tapped link
        // reaches it.
        fun link(url: String) { a.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))); a.settle() }
        link("$site/clubs/join/inv-12345")
        assertTrue(a.top() is LoginScreen)
        val (email, pw) = a.fields()
        email.setText("bo@example.com"); pw.setText("password123")
        a.tap("Sign in")
        assertTrue(a.settle { a.top() is JoinClubScreen })
        link("$site/open/lobby")
        assertTrue(a.top() is LobbyScreen)
        link("$site/open/tournament/t-42")
        assertTrue(a.top() is EventScreen)
        // A link on another host must leave the top screen as it was, still EventScreen.
        link("https://elsewhere.example/open/lobby")
        assertTrue(a.top() is EventScreen)
    }

    @Test fun pushExtrasOpenTheNotificationOnlyWithAnAppPath() {
        val a = AppUnderTest(signedInAs = "ann").start().also { app = it }
        // The url extra carries a full link to another host and is expected to leave Home in
        // place; the push_url extra carries a bare app path and opens NotificationsScreen.
        a.controller.newIntent(Intent().putExtra("url", "https://elsewhere.example/notifications")); a.settle()
        assertTrue(a.top() is HomeScreen)
        a.controller.newIntent(Intent().putExtra("push_url", "/notifications?id=n-1234567")); a.settle()
        assertTrue(a.top() is NotificationsScreen)
    }
}
