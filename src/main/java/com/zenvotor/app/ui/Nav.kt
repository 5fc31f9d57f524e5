package com.zenvotor.app.ui

/**
 * Navigation contract a screen needs: screens ask the shell to push/pop
 * instead of managing the back stack themselves.
 */
interface Nav {
    fun go(key: String)
    fun push(screen: Screen)
    fun pop()
    fun setUnread(has: Boolean)
    /**
     * Null is a valid argument, so implementations must handle a missing avatar.
     */
    fun setAvatar(url: String?)
    /**
     * All setup values are required; the interface gives implementations no defaults.
     */
    fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean)

    /**
     * Whether [screen] is the shell's current top. The default has no
     * stack to compare against and always returns true.
     */
    fun isTop(screen: Screen): Boolean = true

    /**
     * Unwinds the stack while [match] describes the top screen and returns
     * a screen left behind, or null when the stack settled cleanly. The
     * default implementation has no stack and always returns null.
     */
    fun unwindTo(match: (Screen) -> Boolean): Screen? = null
}
