package com.zenvotor.app.ui

/**
 * Nav used for destinations opened from a notification: a push first pops the
 * owner screen when it is on top; everything else goes straight to [nav].
 */
class DoorNav(
    private val nav: Nav,
    private val owner: Screen,
) : Nav {
    override fun push(screen: Screen) {
        // Pops only when the notifications screen is on top. Otherwise the new screen is pushed
        // above whatever is showing.
        if (nav.isTop(owner)) nav.pop()
        nav.push(screen)
    }
    /**
     * Tab switches and all other calls pass straight through without popping.
     */
    override fun go(key: String) { nav.go(key) }
    override fun pop() { nav.pop() }
    override fun setAvatar(url: String?) { nav.setAvatar(url) }
    override fun setUnread(has: Boolean) { nav.setUnread(has) }
    override fun isTop(screen: Screen) = nav.isTop(screen)
    override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) {
        nav.openPractice(mode, startScore, legsToWin, solo)
    }
    override fun unwindTo(match: (Screen) -> Boolean): Screen? = nav.unwindTo(match)
}
