/*
 * Tests Shell, the view that holds a stack of screens, a drawer and tabs, on a Robolectric
 * activity, and tests the time parser parseIso. The stack test drives Shell through a Nav object.
 * Its push, pop, setUnread and setAvatar forward to the shell, while go records keys into the same
 * list that onNavigate fills.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import com.zenvotor.app.tree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private fun all(v: View): List<View> = v.tree()
    private fun tap(root: View, description: String) {
        // Picks the first view in tree order that has the description and is both shown and
        // clickable, so hidden copies of a label are skipped. Idling the main looper then runs
        // whatever the click posted.
        all(root).first { it.contentDescription == description && it.isShown && it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theStackAndTheDrawerWorkAsTheActivityDrivesThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shell = Shell(activity)
        val routes = ArrayList<String>()
        shell.onNavigate = { routes += it }
        activity.setContentView(shell.root)
        val nav = object : Nav {
            override fun go(key: String) { routes += key }
            override fun push(screen: Screen) = shell.push(screen)
            override fun pop() { shell.pop() }
            override fun setUnread(has: Boolean) = shell.setUnread(has)
            override fun setAvatar(url: String?) = shell.setAvatar(url)
            override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {}
        }
        fun screen(key: String, tab: String? = null) = PracticePlayScreen(activity, nav).apply { navKey = key; navTab = tab }
        val home = HelpScreen(activity, nav).apply { navKey = "help"; navTab = "home" }
        shell.replace(home)
        assertSame(home, shell.current())
        // With only the root on the stack, pop refuses and returns false.
        assertFalse(shell.pop())

        // A pushed screen takes the tab below it and shows a back arrow that pops it.
        val a = screen("a")
        nav.push(a)
        // The pushed screen had no tab of its own, so it takes "home" from the help screen under
        // it.
        assertEquals("home", a.navTab)
        // Only the top screen stays attached: the covered screen's root view has no parent until
        // it is on top again.
        assertNull(home.rootView().parent)
        tap(shell.root, "Back to Practice")
        assertSame(home, shell.current())
        assertTrue(home.rootView().parent != null)

        nav.push(screen("a")); nav.push(screen("b")); nav.push(screen("c"))
        // swapTop replaces the top "c" with "d" and leaves the rest, so the stack reads help, a,
        // b, d.
        shell.swapTop(screen("d"))
        assertEquals(listOf("help", "a", "b", "d"), shell.stackKeys())
        // unwindTo pops down to the screen the predicate matches and returns it; a key found
        // nowhere gives null.
        assertEquals("a", shell.unwindTo { it.navKey == "a" }?.navKey)
        assertEquals(listOf("help", "a"), shell.stackKeys())
        assertNull(shell.unwindTo { it.navKey == "gone" })
        shell.replace(screen("stats", "stats"))
        // replace drops the whole stack and keeps only the new screen.
        assertEquals(listOf("stats"), shell.stackKeys())

        // The drawer opens, routes a row and closes; the scrim closes it too; a tab routes.
        shell.openDrawer()
        assertTrue(shell.isDrawerOpen())
        all(shell.root).first { it is android.widget.LinearLayout && it.contentDescription == "Settings" }.performClick()
        assertFalse(shell.isDrawerOpen())
        shell.toggleDrawer()
        assertTrue(shell.isDrawerOpen())
        shell.toggleDrawer()
        assertFalse(shell.isDrawerOpen())
        tap(shell.root, "Favourites")
        // "settings" comes from the drawer row through onNavigate and "favourites" from the tab;
        // toggling the drawer adds nothing.
        assertEquals(listOf("settings", "favourites"), routes)
    }

    @Test fun aServerTimeWithANegativeOffsetIsRead() {
        // 18:00 at an offset of minus five hours is 23:00 UTC, so the offset has to be applied,
        // not dropped.
        assertEquals(java.time.Instant.parse("2026-01-10T23:00:00Z").toEpochMilli(), parseIso("2026-01-10T18:00:00-05:00"))
    }
}
