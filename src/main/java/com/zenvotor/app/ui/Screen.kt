package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import com.zenvotor.app.Config

/**
 * One full-screen surface. Each screen builds ONE view tree into [ctx], which the host attaches
 * into its content slot; the tree is cached by [rootView].
 *
 * Screens with special needs override the knobs:
 * [holdsHardware], [hidesBottomBar], [headerBack], [headerGear].
 */
abstract class Screen(val ctx: Context) {

    /**
     * Holds the first tree built by view(). Knob changes made after that do not rebuild it.
     */
    private var cached: View? = null
    open val boardEventId: String? = null

    /** Cached tree: [view] is built once and reused on every later call. */
    fun rootView(): View = cached ?: view().also { cached = it }

    /** Orientation the cached tree was built for. */
    internal var builtForOrientation: Int = 0

    /** Navigation tab this screen belongs to; null until set. */
    var navTab: String? = null
    /** Navigation key of this open; null until set. */
    var navKey: String? = null

    // --- header knobs ---------------------------------------------------------------------------
    /** Title shown in the header. */
    open val parentTitle: String?
        get() = null
    /** Whether the header shows a back control. */
    open val headerBack: Boolean = true
    /** Optional settings gear control in the header rail. */
    open val headerGear: (() -> Unit)?
        get() = null
    /** True while hardware plumbing is bound to this screen. */
    open val holdsHardware: Boolean
        get() = false

    /** The screen fills the whole viewport. */
    open val fullScreen: Boolean
        get() = false

    /** The tab bar is hidden on a board-only device. */
    open val hidesBottomBar: Boolean
        get() = boardOnlyDevice()

    /** Board-only = not signed in, but a board session exists on this device. */
    protected fun boardOnlyDevice(): Boolean = !Config.signedIn(ctx) && Config.boardSession(ctx) != null

    // --- lifecycle ------------------------------------------------------------------------------
    /** Build this screen's content. Cached by [rootView] after the first call. */
    abstract fun view(): View

    /** The page just became visible. */
    open fun onShow() {}

    /** The page was hidden. */
    open fun onHide() {}

    /** The display was rotated while this screen was kept. */
    open fun onDisplayRotated() {}

    /** This open is leaving the stack for good — release listeners/context refs. */
    open fun onRemoved() {}

    /** Host callback for header refreshes. */
    private var headerListener: (() -> Unit)? = null

    /**
     * Only one listener is held, so a later bind replaces the earlier one. Passing null detaches
     * the host, and headerChanged does nothing until a listener is bound again.
     */
    fun bindHeader(l: (() -> Unit)?) { headerListener = l }

    /**
     * System-back interception seam. Returns true when the screen consumed the back press;
     * by default it does not.
     */
    open fun interceptBack(proceed: () -> Unit): Boolean = false

    /**
     * No-op by default. Screens that react to layout visibility override it.
     */
    open fun onLayoutChanged(visible: Boolean) {}

    /** The single header-refresh seam — routes through [headerListener] to the host. */
    protected fun headerChanged() { headerListener?.invoke() }
}
