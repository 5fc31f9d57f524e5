/*
 * Builds and owns the app chrome around a stack of Screen objects. The constructor creates the top
 * bar, the tab bar and the drawer. It then assembles them as a left rail plus column on tablets,
 * or a column with a floating bar on phones, and layers a scrim and the drawer above. Every
 * navigation call (replace, push, swapTop, pop, unwindTo) edits the stack and ends in show(),
 * which swaps the content view, toggles chrome, rebinds the header callback and highlights the
 * tab. Drawer data lives in fields that each setter updates before paintDrawer rebuilds the
 * drawer. Routes leave through the onNavigate and onTab callbacks that the owner assigns.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images

import java.util.Locale

import kotlin.math.abs

private const val BAR_INSET_TOP = 6   // top inset of the bar
private const val TAB_ON = 0xFF9B6BFF.toInt()    // active tab colour

/**
 * App chrome: top bar, content area that swaps screens, a 5-tab bottom bar
 * (a left rail on tablets) and a left drawer menu. Holds the screen stack.
 */
class Shell(private val ctx: Context) {

    // root is the view the owner attaches. Every other view here is added beneath it during init.
    val root = FrameLayout(ctx)
    // content holds only the top screen's root view. show() empties it and adds the new one.
    private val content = FrameLayout(ctx)
    private val topBar = LinearLayout(ctx)
    private val bottomBar = LinearLayout(ctx)
    // bottomHolder wraps the bar only on phones. On tablets the bar goes straight into the rail
    // row, and this holder is never attached.
    private val bottomHolder = FrameLayout(ctx)
    // The scrim sits above the layout and below the drawer. It dims the page while the drawer is
    // open and feeds its touches to the same swipe handler.
    private val scrim = View(ctx)

    // The drawer hands its touches to the swipe-to-close handler.
    private val drawer: LinearLayout = object : LinearLayout(ctx) {
        // Intercepting lets a leftward drag that starts on a menu row or inside the scroll view be
        // taken over by the swipe handler. Without it, those children would consume the gesture.
        // touch() is passed false, so a tap on the drawer's own empty area does not close it.
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = drawerSwipe.intercept(ev)
        override fun onTouchEvent(ev: MotionEvent): Boolean = drawerSwipe.touch(ev, false)
    }.apply { orientation = LinearLayout.VERTICAL }
    // Only drawerBody scrolls. drawerFoot sits below the scroll view so the sign-out row stays
    // pinned.
    private val drawerScroll = ScrollView(ctx)
    private val drawerBody = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val drawerFoot = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // The right header: the board jump, or a gear wired by the showing screen.
    private val boardTap by lazy {
        // The button is lazy so it is created on first use inside buildTopBar. onNavigate is read
        // at tap time, so a later reassignment still applies.
        glCircleButton(ctx, R.drawable.ic_board, 0xFFF2F5F9.toInt()) { onNavigate("board") }
            .also { it.contentDescription = "Board" }
    }
    private val gearTap by lazy {
        // The top screen's headerGear is read at tap time, so whichever screen is showing handles
        // the tap. Nothing happens with an empty stack or a screen without a gear.
        glCircleButton(ctx, R.drawable.ic_gear, 0xFF22D3EE.toInt()) { stack.lastOrNull()?.headerGear?.invoke() }
            .also { it.contentDescription = "Settings" }
    }

    // The top view: a header row over a hairline.
    private val topBarWrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // These two avatar views outlive every drawer rebuild. paintDrawer detaches and re-parents
    // them each time, so the loaded image and the initial survive repaints.
    private val drawerAvatarShot = ImageView(ctx)
    private val drawerAvatar = TextView(ctx)
    // Called on every open, before the drawer becomes visible. Any drawer setter it triggers
    // repaints again before the slide starts.
    var onDrawerOpen: () -> Unit = {}
    // The last element is the screen on display. Each navigation method changes this list and then
    // calls show().
    private val stack = ArrayList<Screen>()
    private val tablet = isTablet(ctx)
    // The rail width matches the 76 used for the rail in init. It is 0 on phones, so the drawer
    // offsets and margins work for both layouts.
    private val drawerWidthDp = if (tablet) 320 else 282
    private val railDp = if (tablet) 76 else 0

    var onNavigate: (String) -> Unit = {}   // menu routes (history, settings, signout…)
    // The default reads onNavigate when invoked, so assigning only onNavigate also routes the
    // tabs.
    var onTab: (String) -> Unit = { onNavigate(it) } // the 5 bottom-bar tabs

    // Each entry is key, icon and label. The key is what onTab receives and what setCurrentTab
    // compares against a screen's navTab.
    private val tabs = listOf(
        Triple("home", R.drawable.ic_home, "Home"),
        Triple("traces", R.drawable.ic_traces, "Traces"),
        Triple("stats", R.drawable.ic_signal, "Stats"),
        Triple("favourites", R.drawable.ic_star_line, "Favourites"),
        Triple("profile", R.drawable.ic_person, "Profile"),
    )

    private val menuTap by lazy {
        iconTap(ctx, R.drawable.ic_menu, 0xFFF2F5F9.toInt(), 48, 24) { toggleDrawer() }
            .also { it.contentDescription = "Menu" }
    }
    private val backTap by lazy {
        iconTap(ctx, R.drawable.ic_arrow_back, 0xFFF2F5F9.toInt(), 48, 24) { onBack() }
            .apply { visibility = View.GONE }
    }
    // Called by the back button in the header. Its default pops the stack, and an owner can
    // replace it.
    var onBack: () -> Unit = { pop() }

    // This map is filled by buildBottomBar, one entry per tab key. setCurrentTab walks it.
    private val tabCells = HashMap<String, TabCell>()

    // pill is null on tablets, where the active tab is shown by tint alone.
    private class TabCell(val root: View, val pill: View?, val icon: ImageView, val label: TextView)

    // Menu routes (stable keys).
    private class MenuItem(val key: String, val title: String, val icon: Int, val needsAccount: Boolean)

    // Groups are drawn in this order. The first group (index 0) is where organizeItem is
    // prepended.
    private val menuGroups: List<Pair<String, List<MenuItem>>> = listOf(
        "GAME & COMMUNITY" to listOf(
            MenuItem("history", "History", R.drawable.ic_clock, true),
            MenuItem("friends", "Friends", R.drawable.ic_people, true),
            MenuItem("offline", "Clubs", R.drawable.ic_people, true),
            MenuItem("achievements", "Achievements", R.drawable.ic_crown, true),
            MenuItem("leagues", "Leagues & brands", R.drawable.ic_trophy, true),
            MenuItem("worlddarts", "World Darts", R.drawable.ic_trophy, true),
        ),
        "ASSISTANCE" to listOf(
            MenuItem("assistant", "Assistant", R.drawable.ic_sparkle, true),
            MenuItem("help", "Help", R.drawable.ic_help, false),
        ),
        "PREFERENCES" to listOf(
            MenuItem("settings", "Settings", R.drawable.ic_gear, false),
        ),
    )

    // Shown first in the first group for organizers only.
    private val organizeItem = MenuItem("organize", "Organize", R.drawable.ic_target, true)

    // This is the last URL requested. setAvatar compares against it to skip repeats, and it is
    // cleared on a load failure so the same URL can be retried.
    private var avatarUrl: String? = null
    private lateinit var bell: FrameLayout
    private lateinit var bellDot: View
    // Starts null, so a first setCurrentTab(null) returns early and leaves every tab in its built,
    // inactive look.
    private var currentTab: String? = null
    private var drawerOpen = false

    // Drawer model. Each drawer setter writes these fields and then paintDrawer rebuilds the views
    // from them. No view holds the state.
    private var drawerNameText: String? = null
    private var drawerRating: Int? = null
    private var drawerRud: Int? = null
    private var drawerSignedIn = false
    private var drawerPremium = false
    private var drawerFriendRequests = 0
    private var drawerOrganizer = false

    // The builders must run before the layout code below, because that code attaches the bars and
    // the drawer they create. buildDrawer also finishes with a first paint.
    init {
        root.setBackgroundColor(0xFF05070B.toInt())
        buildTopBar()
        buildBottomBar()
        buildDrawer()
        // Wallet pushes amounts here. The drawer repaints only when the value differs, so repeated
        // equal values cost nothing.
        Wallet.listen { rud ->
            if (drawerRud != rud) {
                drawerRud = rud
                paintDrawer()
            }
        }
        // Tablet layout: the bar, 76 wide, forms a full-height rail left of a column with the top
        // bar over the content. Content has weight 1 so it fills the height the header leaves.
        if (tablet) {
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(bottomBar, LinearLayout.LayoutParams(dp(ctx, 76), -1))
            val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            column.addView(topBarWrap, LinearLayout.LayoutParams(-1, -2))
            column.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            row.addView(column, LinearLayout.LayoutParams(0, -1, 1f))
            root.addView(row, FrameLayout.LayoutParams(-1, -1))
        } else {
            // Phone layout: top bar, content, then the 70-tall floating bar inside bottomHolder,
            // padded 16 at the sides and 10 below.
            val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            column.addView(topBarWrap, LinearLayout.LayoutParams(-1, -2))
            column.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            bottomHolder.setBackgroundColor(0xFF05070B.toInt())
            bottomHolder.setPadding(dp(ctx, 16), 0, dp(ctx, 16), dp(ctx, 10))
            bottomHolder.addView(bottomBar, FrameLayout.LayoutParams(-1, dp(ctx, 70)))
            column.addView(bottomHolder, LinearLayout.LayoutParams(-1, -2))
            root.addView(column, FrameLayout.LayoutParams(-1, -1))
        }
        // The scrim and drawer are added after the layout, so they draw above it, with the drawer
        // topmost. Both start GONE.
        scrim.setBackgroundColor(0xB3000000.toInt())
        scrim.visibility = View.GONE
        scrim.setOnClickListener { closeDrawer() }
        // While the drawer is open this listener returns true, so the scrim's click listener is
        // not reached by normal dispatch. A plain tap closes the drawer through DrawerSwipe
        // calling scrim.performClick instead.
        scrim.setOnTouchListener { _, event -> drawerSwipe.touch(event!!, true) }
        // The rail margin keeps the tablet rail uncovered and tappable while the drawer is open.
        root.addView(scrim, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = dp(ctx, railDp) })
        drawerScroll.isVerticalScrollBarEnabled = false
        drawerScroll.addView(drawerBody, FrameLayout.LayoutParams(-1, -2))
        drawer.setBackgroundColor(0xFF0B1018.toInt())
        drawer.visibility = View.GONE
        // The drawer opens beside the rail (railDp is 0 on phones).
        root.addView(drawer, FrameLayout.LayoutParams(dp(ctx, drawerWidthDp), -1).apply { leftMargin = dp(ctx, railDp) })
    }

    // This is only used from touch callbacks, which fire after construction has finished. So it is
    // initialised by the time any of them runs, even though it is declared after init.
    private val drawerSwipe = DrawerSwipe()

    // Draws edge to edge on API 30+, padding the content by the system bars and the keyboard.
    fun fitSystemBars(activity: Activity) {
        // Below API 30 this returns without changes. setDecorFitsSystemWindows and
        // WindowInsets.Type used here need API 30.
        if (Build.VERSION.SDK_INT < 30) return
        val view = activity.findViewById<View>(android.R.id.content) ?: return
        activity.window.setDecorFitsSystemWindows(false)
        view.setBackgroundColor(0xFF05070B.toInt())
        view.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            // The bottom padding is the larger of the bar and keyboard insets. With a 48
            // navigation bar and a 300 keyboard the bottom becomes 300, keeping content above the
            // keyboard. With the keyboard closed it becomes 48.
            v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            // Returning CONSUMED stops the insets reaching child views, so nothing below pads for
            // the bars a second time.
            WindowInsets.CONSUMED
        }
        // Asks for a fresh insets pass so the listener runs now rather than on the next layout
        // change.
        view.requestApplyInsets()
    }

    private fun buildTopBar() {
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(dp(ctx, 8), 0, dp(ctx, 12), 0)
        topBar.setBackgroundColor(0xFF05070B.toInt())
        // Menu and back share the leading slot. show() makes menu visible only at the stack root
        // and either shows or hides back for pushed screens.
        topBar.addView(menuTap, LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        topBar.addView(backTap, LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        val logo = ImageView(ctx).apply {
            setImageResource(R.drawable.zenvotor_logo); scaleType = ImageView.ScaleType.FIT_START
            adjustViewBounds = false; contentDescription = "Zenvotor"
        }
        // The logo has width 0 and weight 1, so it takes all remaining width and pushes the header
        // buttons to the right edge.
        topBar.addView(logo, LinearLayout.LayoutParams(0, dp(ctx, 24), 1f).apply { leftMargin = dp(ctx, 4) })
        topBar.addView(boardTap, headerSlot())
        // The gear starts hidden. paintHeader shows exactly one of board and gear for each screen.
        gearTap.visibility = View.GONE
        topBar.addView(gearTap, headerSlot())
        topBar.addView(glCircleButton(ctx, R.drawable.ic_sparkle, 0xFFF2F5F9.toInt()) { onNavigate("assistant") }
            .also { it.contentDescription = "Ask Zenvotor" }, headerSlot())
        // Notification bell with an unread dot.
        bell = glCircleButton(ctx, R.drawable.ic_bell, 0xFFF2F5F9.toInt()) { onNavigate("notifications") }
            .also { it.contentDescription = "Notifications" }
        // The dot has a stroke in the bar's background colour, so it reads as cut out where it
        // overlaps the bell icon.
        bellDot = View(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0xFF9B6BFF.toInt()); setStroke(dp(ctx, 2), 0xFF05070B.toInt())
            }
            visibility = View.GONE
        }
        // The dot is centred on the bell and then moved 15 right and 15 up by the margins, which
        // puts it near the bell's top-right.
        bell.addView(bellDot, FrameLayout.LayoutParams(dp(ctx, 9), dp(ctx, 9), Gravity.CENTER).apply {
            leftMargin = dp(ctx, 15); bottomMargin = dp(ctx, 15)
        })
        topBar.addView(bell, headerSlot())
        // The bar is 56 tall and the hairline sits directly under it.
        topBarWrap.addView(topBar, LinearLayout.LayoutParams(-1, dp(ctx, 56)))
        topBarWrap.addView(hairline(ctx))
    }

    // Returns a new params object on each call, 40 square with an 8 gap on the left, one for each
    // header button.
    private fun headerSlot(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)).apply { leftMargin = dp(ctx, 8) }

    // Circular-clipped remote avatar, hidden until an image is set.
    private fun roundShot(view: ImageView): ImageView = view.apply {
        // With clipToOutline and the oval outline, the cropped image is clipped to a circle
        // matching the view's current size. It stays GONE until setAvatar has a URL.
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setOval(0, 0, v.width, v.height)
            }
        }
    }

    // The amount goes to Wallet, whose listener then updates drawerRud and repaints if it changed.
    // A null name leaves the drawer untouched.
    fun setAccount(name: String?, rud: Int?) {
        if (rud != null) Wallet.set(rud)
        if (name != null) {
            // Only the first character after trimming is used, uppercased with the root locale.
            // For example "  ann" gives "A". A blank name gives an empty initial.
            drawerAvatar.text = name.trim().take(1).uppercase(Locale.ROOT)
            drawerNameText = name
            drawerSignedIn = true
            paintDrawer()
        }
    }

    // Resets every drawer field to the signed-out defaults and paints once. It then drops the
    // avatar image and hides the bell dot.
    fun clearAccount() {
        Wallet.clear()
        drawerAvatar.text = "\u2014"
        drawerNameText = null
        drawerSignedIn = false
        drawerRating = null
        drawerRud = null
        drawerPremium = false
        drawerFriendRequests = 0
        drawerOrganizer = false
        paintDrawer()
        setAvatar(null)
        setUnread(false)
    }

    fun setAvatar(url: String?) {
        // Repeating the current URL, including null after null, returns immediately, so callers
        // may call this freely.
        if (url == avatarUrl) return
        avatarUrl = url
        for (view in listOf(drawerAvatarShot)) {
            if (url == null) {
                Images.forget(view)
                view.setImageDrawable(null)
                view.visibility = View.GONE
                continue
            }
            view.visibility = View.VISIBLE
            // The size is the view's layout width when it is positive, otherwise 56. Once
            // paintDrawer has attached the shot with 48-wide params, 48 is used.
            val size = (view.layoutParams?.width ?: 0).takeIf { it > 0 } ?: dp(ctx, 56)
            // On failure the url is forgotten so a later call can retry.
            Images.into(view, url, size, {
                view.visibility = View.GONE
                avatarUrl = null
            }, {
                view.visibility = View.VISIBLE
            })
        }
    }

    // Unlike setDrawerExtras, null here is stored, so passing null clears a rating or amount.
    fun setDrawerStats(rating: Int?, rud: Int?) {
        drawerRating = rating
        drawerRud = rud
        paintDrawer()
    }

    // Repaints only on an actual change.
    fun setDrawerOrganizer(on: Boolean) {
        if (drawerOrganizer == on) return
        drawerOrganizer = on
        paintDrawer()
    }

    // A null argument keeps the current value. The drawer repaints even when nothing changed.
    fun setDrawerExtras(premium: Boolean?, friendRequests: Int?) {
        if (premium != null) drawerPremium = premium
        if (friendRequests != null) drawerFriendRequests = friendRequests
        paintDrawer()
    }

    // The bell dot is the only thing this touches. The drawer content is unaffected.
    fun setUnread(has: Boolean) {
        bellDot.visibility = if (has) View.VISIBLE else View.GONE
    }

    private fun buildBottomBar() {
        // On tablets the tabs become a vertical left rail; phones get a floating pill.
        bottomBar.orientation = if (tablet) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Rail cells are centred across the rail's width. Bar cells are centred vertically in the
        // 70-tall pill.
        bottomBar.gravity = if (tablet) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        if (tablet) {
            bottomBar.setBackgroundColor(0xFF05070B.toInt())
            bottomBar.setPadding(0, dp(ctx, 10), 0, dp(ctx, 10))
        } else {
            // On phones the bar gets a rounded glass background with a shadow. There is no bottom
            // padding because bottomHolder supplies the gap below.
            bottomBar.background = LiquidGlass(dpf(ctx, 35), dpf(ctx, 1f).coerceAtLeast(1f),
                T.alpha(GL.CARD2, 0.92), shadow = true, elevation = dpf(ctx, 6))
            bottomBar.setPadding(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), 0)
        }
        // Each tab gets an icon and a label. The label is sized and coloured differently for the
        // rail and the bar.
        for ((key, iconRes, name) in tabs) {
            val ic = icon(ctx, iconRes, 0x99FFFFFF.toInt(), if (tablet) 21 else 24)
            val lb = if (tablet) caption(ctx, name, 0x52FFFFFF, 10f) else label(ctx, name, 11f, 0x99FFFFFF.toInt()).apply { typeface = Fonts.medium }
            lb.setPadding(dp(ctx, 2), dp(ctx, if (tablet) 5 else 4), dp(ctx, 2), 0); lb.gravity = Gravity.CENTER
            uiFitOneLine(lb, 6.5f) // keep the label on one line within the slot
            if (tablet) {
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    background = rectRipple(ctx, dpf(ctx, 12), null)
                    setOnClickListener { onTab(key) }
                }
                cell.addView(ic); cell.addView(lb, LinearLayout.LayoutParams(-1, -2))
                tabCells[key] = TabCell(cell, null, ic, lb)
                bottomBar.addView(cell, LinearLayout.LayoutParams(-1, 0, 1f)) // equal height fills the rail
            } else {
                // Highlight pill behind the tab, faded in on the active cell.
                val pill = View(ctx).apply {
                    // A corner radius of 999 exceeds half of any realistic height, which turns the
                    // rectangle into a full pill.
                    background = GradientDrawable().apply { cornerRadius = dpf(ctx, 999)
                        setColor(T.alpha(0xFF9B6BFF.toInt(), 0.18)) }
                    // The pill starts transparent. setCurrentTab fades it in on the active cell.
                    alpha = 0f
                }
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    addView(ic); addView(lb, LinearLayout.LayoutParams(-1, -2))
                }
                val cellHost = FrameLayout(ctx).apply {
                    foreground = rectRipple(ctx, dpf(ctx, 26), null)
                    isClickable = true; isFocusable = true   // for TalkBack
                    contentDescription = name
                    setOnClickListener { onTab(key) }
                }
                // The pill is inset 3 at the sides and 6 top and bottom, so it reads as a
                // highlight inside the cell rather than filling it.
                cellHost.addView(pill, FrameLayout.LayoutParams(-1, -1).apply { setMargins(dp(ctx, 3), dp(ctx, 6), dp(ctx, 3), dp(ctx, 6)) })
                cellHost.addView(cell, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
                tabCells[key] = TabCell(cellHost, pill, ic, lb)
                // Width 0 with weight 1 gives the five tabs equal widths across the bar.
                bottomBar.addView(cellHost, LinearLayout.LayoutParams(0, -1, 1f))
            }
        }
    }

    // Repaints the tabs for the active key (icon + label tint, weight, pill).
    fun setCurrentTab(key: String?) {
        if (currentTab == key) return
        currentTab = key
        // Every cell is repainted, so the previously active tab is reset in the same pass.
        for ((k, cell) in tabCells) {
            val on = k == key
            cell.icon.setColorFilter(if (on) 0xFF9B6BFF.toInt() else 0x99FFFFFF.toInt())
            cell.label.setTextColor(if (on) 0xFFF2F5F9.toInt() else if (tablet) 0x52FFFFFF else 0x99FFFFFF.toInt())
            if (!tablet) cell.label.typeface = if (on) Fonts.semibold else Fonts.medium
            cell.pill?.let {
                // Cancelling first means a quick second switch starts a new fade from the current
                // alpha, not after the old one.
                it.animate().cancel()
                it.animate().alpha(if (on) 1f else 0f).setDuration(180).start()
            }
        }
    }

    // Builds the parts that never change: the header, the divider, the scroll area and the footer
    // slot. paintDrawer fills the scroll body and footer each time.
    private fun buildDrawer() {
        val hp = dp(ctx, 24)
        // Header: logo + close button.
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(hp, 0, dp(ctx, 12), 0) }
        top.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.zenvotor_logo); adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_START
            contentDescription = "Zenvotor"
        }, LinearLayout.LayoutParams(0, dp(ctx, 26), 1f))
        top.addView(iconTap(ctx, R.drawable.ic_close, 0xFF8B94A7.toInt(), 48, 22) { closeDrawer() }.also { it.contentDescription = "Close menu" })
        drawer.addView(top, LinearLayout.LayoutParams(-1, dp(ctx, 72)))
        drawer.addView(divider(), LinearLayout.LayoutParams(-1, dp(ctx, 1)))

        // Scrollable middle (user card + the menu groups); sign-out stays pinned below.
        drawer.addView(drawerScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // The scroll view above has weight 1, so it takes the space between header and footer and
        // the footer stays at the bottom.
        drawer.addView(drawerFoot, LinearLayout.LayoutParams(-1, -2))

        // The dash placeholder stays until setAccount supplies a name. clearAccount puts it back.
        drawerAvatar.text = "\u2014"; drawerAvatar.setTextColor(0xFFF2F5F9.toInt()); drawerAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        drawerAvatar.gravity = Gravity.CENTER; drawerAvatar.typeface = Fonts.strong
        drawerAvatar.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF12161F.toInt()); setStroke(dp(ctx, 1), 0xFF1B2230.toInt()) }
        roundShot(drawerAvatarShot)
        paintDrawer()
    }

    private fun divider(): View = View(ctx).apply { setBackgroundColor(0xFF1B2230.toInt()) }

    // For example, a top screen keyed "following" highlights the Friends row. An empty stack gives
    // null and no row is highlighted.
    private fun drawerCurrentKey(): String? {
        val k = stack.lastOrNull()?.navKey
        return if (k == "following") "friends" else k  // "following" highlights Friends
    }

    // Rebuilds the user card, the menu groups and the footer from the drawer fields. It is called
    // after every state change and on every open, so nothing here needs incremental updating.
    private fun paintDrawer() {
        val hp = dp(ctx, 24)
        drawerBody.removeAllViews(); drawerFoot.removeAllViews()

        // User card (opens the profile screen when signed in).
        val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(hp, dp(ctx, 16), hp, dp(ctx, 16)) }
        // The user row holds the avatar well, the text column, and a chevron when signed in.
        val user = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Avatar well: the initial (or the remote shot, set asynchronously).
        val well = FrameLayout(ctx)
        (drawerAvatar.parent as? ViewGroup)?.removeView(drawerAvatar)
        (drawerAvatarShot.parent as? ViewGroup)?.removeView(drawerAvatarShot)
        // The persistent avatar views were detached just above, because addView rejects a child
        // that still has a parent. When signed out they stay detached and a person icon is drawn
        // instead.
        if (drawerSignedIn) {
            // The avatar is inset from the well's ring.
            well.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dp(ctx, 2), 0xFF22D3EE.toInt()) }
            // The image is added after the initial, so when loaded it covers the letter.
            well.addView(drawerAvatar, FrameLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48), Gravity.CENTER))
            well.addView(drawerAvatarShot, FrameLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48), Gravity.CENTER))
        } else {
            well.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dp(ctx, 1), 0xFF8B94A7.toInt()) }
            well.addView(icon(ctx, R.drawable.ic_person, 0xFF8B94A7.toInt(), 28), FrameLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28), Gravity.CENTER))
        }
        user.addView(well, LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)))
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // A long username shrinks to fit one line instead of wrapping.
        val nameView = TextView(ctx).apply {
            text = if (drawerSignedIn) (drawerNameText ?: "") else "Not signed in"; setTextColor(0xFFF2F5F9.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f); typeface = MEDIUM
            uiFitOneLine(this, 13f)
        }
        texts.addView(nameView)
        // Signed in with rating 1520 gives "Rating 1520". Signed in with no rating gives null and
        // no subtitle line. Signed out gives the prompt.
        val sub = when { drawerSignedIn -> drawerRating?.let { "Rating $it" }; else -> "Unlock full experience" }
        if (sub != null) texts.addView(label(ctx, sub, 14f, 0xFF8B94A7.toInt()).apply { uiFitOneLine(this, 11f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 2) })
        // The amount chip appears only when an amount is known and the user is signed in.
        drawerRud?.let { rud -> if (drawerSignedIn) {
            val chip = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6))
                background = flat(dpf(ctx, 10), 0, 0xFF1B2230.toInt())
                addView(icon(ctx, R.drawable.ic_coins, 0xFFF2F5F9.toInt(), 16), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
                addView(label(ctx, "$rud RUD", 13.5f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 8) })
            }
            texts.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
        } }
        user.addView(texts, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 14) })
        if (drawerSignedIn) user.addView(icon(ctx, R.drawable.ic_chevron_right, 0xFF8B94A7.toInt(), 20), LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
        card.addView(user)
        // When signed in, the whole user row opens the profile. When signed out, the row is inert
        // and a Sign in button is added under it.
        if (drawerSignedIn) {
            user.isClickable = true
            user.background = rectRipple(ctx, dpf(ctx, 12), null)
            user.contentDescription = "Your profile"
            user.setOnClickListener { closeDrawer(); onNavigate("profile") }
        } else {
            card.addView(uiPrimary(ctx, "Sign in") { closeDrawer(); onNavigate("login") }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        }
        drawerBody.addView(card, LinearLayout.LayoutParams(-1, -2))

        // Grouped menu: hairline + tracked gray header + rows per group.
        val current = drawerCurrentKey()
        // Organizers who are signed in get Organize at the top of the first group only.
        menuGroups.forEachIndexed { i, (title, rawItems) ->
            var items = rawItems
            if (i == 0 && drawerOrganizer && drawerSignedIn) {
                items = listOf(organizeItem) + items
            }
            drawerBody.addView(divider(), LinearLayout.LayoutParams(-1, dp(ctx, 1)).apply { leftMargin = hp; rightMargin = hp })
            drawerBody.addView(label(ctx, title, 10.5f, 0xFF8B94A7.toInt()).apply { typeface = Fonts.semibold; letterSpacing = 0.14f; gravity = Gravity.CENTER_VERTICAL; setPadding(hp, 0, hp, 0) },
                LinearLayout.LayoutParams(-1, dp(ctx, 24)).apply { topMargin = dp(ctx, 12) })
            // Each row is 56 tall, and the row whose key matches the current screen's key is
            // highlighted.
            for (item in items) drawerBody.addView(menuRow(item, current == item.key), LinearLayout.LayoutParams(-1, dp(ctx, 56)))
            drawerBody.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 12))) // 12 group rhythm
        }

        // Pinned sign-out — only for signed-in users.
        if (drawerSignedIn) {
        // The footer was emptied at the start of this method, so signing out removes this block on
        // the next paint.
        drawerFoot.addView(divider(), LinearLayout.LayoutParams(-1, dp(ctx, 1)))
        val signOut = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(hp, 0, hp, 0)
            background = rectRipple(ctx, 0f, null)
            isClickable = true; setOnClickListener { closeDrawer(); onNavigate("signout") }
        }
        signOut.addView(icon(ctx, R.drawable.ic_sign_out, 0xFFFF4757.toInt(), 24), LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
        signOut.addView(label(ctx, "Sign out", 16f, 0xFFFF4757.toInt()), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 16) })
        drawerFoot.addView(signOut, LinearLayout.LayoutParams(-1, dp(ctx, 56)).apply { bottomMargin = dp(ctx, 8) })
        }
    }

    // One menu row: leading tinted icon · 16sp label · badge/lock/chevron; the
    // current route gets a faint tinted fill + a 3dp leading pill.
    private fun menuRow(item: MenuItem, current: Boolean): View {
        // A locked row still closes the drawer and navigates on tap. Only the lock icon and the
        // spoken description change.
        val locked = item.needsAccount && !drawerSignedIn
        val wrap = FrameLayout(ctx).apply { setPadding(dp(ctx, 12), dp(ctx, 2), dp(ctx, 12), dp(ctx, 2)) }
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
            // The current-route fill rides inside the press ripple.
            background = rectRipple(ctx, dpf(ctx, 12), if (current) flat(dpf(ctx, 12), T.alpha(0xFF22D3EE.toInt(), 0.08), T.alpha(0xFF22D3EE.toInt(), 0.22)) else null)
            isClickable = true; contentDescription = if (locked) "${item.title}, sign in to open" else item.title
            setOnClickListener { closeDrawer(); onNavigate(item.key) }
        }
        row.addView(icon(ctx, item.icon, if (current) 0xFF22D3EE.toInt() else 0xFF8B94A7.toInt(), 24), LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)))
        row.addView(label(ctx, item.title, 16f, 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 16) })
        // Only one trailing item can appear: a lock first, else the friend-request count, else the
        // Premium chip on Assistant.
        if (locked) row.addView(icon(ctx, R.drawable.ic_lock, 0xFF8B94A7.toInt(), 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
        else if (item.key == "friends" && drawerFriendRequests > 0) {
            // Unread friend-request badge.
            val n = if (drawerFriendRequests > 99) "99+" else drawerFriendRequests.toString()
            // A count of 150 shows "99+", and 7 shows "7". A count of zero shows no badge.
            row.addView(TextView(ctx).apply {
                text = n; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); typeface = Fonts.strong; gravity = Gravity.CENTER
                minWidth = dp(ctx, 22); setPadding(dp(ctx, 6), 0, dp(ctx, 6), 0)
                background = flat(dpf(ctx, 11), 0xFFFF4757.toInt(), 0); contentDescription = "$n friend requests"
            }, LinearLayout.LayoutParams(-2, dp(ctx, 22)))
        } else if (item.key == "assistant" && drawerPremium)
            row.addView(label(ctx, "Premium", 12f, 0xFFC4B5FD.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0)
                background = flat(dpf(ctx, 11), T.alpha(0xFFC4B5FD.toInt(), 0.16), T.alpha(0xFFC4B5FD.toInt(), 0.50))
            }, LinearLayout.LayoutParams(-2, dp(ctx, 22)))
        // The current row also gets a chevron, placed after any badge.
        if (current) row.addView(icon(ctx, R.drawable.ic_chevron_right, 0xFFF2F5F9.toInt(), 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)).apply { leftMargin = dp(ctx, 8) })
        wrap.addView(row, FrameLayout.LayoutParams(-1, -1))
        // The leading bar overlays the row's padding area, 12 in from the wrap's edge.
        if (current) { // 3dp leading pill
            wrap.addView(View(ctx).apply {
                background = flat(dpf(ctx, 2), 0xFF22D3EE.toInt(), 0)
            }, FrameLayout.LayoutParams(dp(ctx, 3), dp(ctx, 28), Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = dp(ctx, 12) })
        }
        return wrap
    }

    fun toggleDrawer() = if (drawerOpen) closeDrawer() else openDrawer()

    // Even when the drawer is already open, calling this repaints, scrolls back to the top, calls
    // onDrawerOpen and slides in again from off-screen.
    fun openDrawer() {
        // Rebuild + rewind before the drawer goes visible.
        paintDrawer(); drawerScroll.scrollTo(0, 0)
        onDrawerOpen()
        drawerOpen = true
        scrim.alpha = 1f; scrim.visibility = View.VISIBLE
        drawer.visibility = View.VISIBLE
        // The drawer slides in from behind the rail (railDp is 0 on phones).
        drawer.translationX = -dp(ctx, drawerWidthDp + railDp).toFloat()
        drawer.animate().translationX(0f).setDuration(180).start()
    }

    fun closeDrawer() {
        // Does nothing when the drawer is already closed, so back handling can call it safely.
        if (!drawerOpen) return
        drawerOpen = false
        // The scrim hides at once. The drawer stays VISIBLE until its slide ends and only then
        // goes GONE.
        scrim.visibility = View.GONE
        drawer.animate().translationX(-dp(ctx, drawerWidthDp + railDp).toFloat()).setDuration(150)
            .withEndAction { drawer.visibility = View.GONE }.start()
    }

    fun isDrawerOpen() = drawerOpen

    fun replace(screen: Screen) {
        // Every old screen receives onHide and then onRemoved, including ones already hidden under
        // the top, before the list is emptied.
        for (s in stack) { s.onHide(); s.onRemoved() }
        stack.clear()
        stack.add(screen)
        show(screen)
    }

    // A pushed screen without its own tab inherits the tab of the screen below.
    fun push(screen: Screen) {
        // A pushed screen without its own tab takes the tab of the screen below. For example, a
        // detail screen pushed over Stats keeps the Stats tab lit.
        if (screen.navTab == null) screen.navTab = stack.lastOrNull()?.navTab
        // Only the outgoing top is hidden. It stays in the stack so pop can show it again.
        stack.lastOrNull()?.onHide()
        stack.add(screen)
        show(screen)
    }

    // Replaces the top screen; with an empty stack this is a plain replace.
    fun swapTop(screen: Screen) {
        // The tab comes from the replaced screen if it had one, otherwise from the screen now
        // beneath.
        val old = stack.removeLastOrNull() ?: return replace(screen)
        old.onHide(); old.onRemoved()
        if (screen.navTab == null) screen.navTab = old.navTab ?: stack.lastOrNull()?.navTab
        stack.add(screen)
        show(screen)
    }

    fun stackKeys(): List<String?> = stack.map { it.navKey }

    // Finds the topmost screen that matches. If none matches it returns null and leaves the stack
    // alone. If the top matches it is returned without a re-show. For example, with [a, b, c, d]
    // and b matching, d and then c are hidden and removed, b is shown and returned.
    fun unwindTo(match: (Screen) -> Boolean): Screen? {
        val idx = stack.indexOfLast { match(it) }
        if (idx < 0) return null
        if (idx == stack.lastIndex) return stack[idx]
        while (stack.lastIndex > idx) { val s = stack.removeAt(stack.lastIndex); s.onHide(); s.onRemoved() }
        show(stack[idx])
        return stack[idx]
    }

    // False when already at the stack root.
    fun pop(): Boolean {
        // At the root (one screen or none) nothing is removed and false is returned, so the caller
        // can treat back as unhandled.
        if (stack.size <= 1) return false
        val old = stack.removeAt(stack.lastIndex)
        old.onHide(); old.onRemoved()
        show(stack.last())
        return true
    }

    private fun show(screen: Screen) {
        content.removeAllViews()
        // The rail offset is published only on tablets, and only for screens that keep the rail
        // visible. Otherwise it is 0.
        ContentArea.railPx = if (tablet && !screen.fullScreen && !screen.hidesBottomBar) dp(ctx, railDp) else 0
        // A screen's root view may still be attached from an earlier show, so it is detached
        // before being added here.
        val v = screen.rootView()
        (v.parent as? ViewGroup)?.removeView(v)
        content.addView(v, FrameLayout.LayoutParams(-1, -1))
        val atRoot = stack.size <= 1
        // The menu button shows at the root; pushed screens get the back button instead.
        menuTap.visibility = if (atRoot) View.VISIBLE else View.GONE
        // On a pushed screen with headerBack false, back is INVISIBLE rather than GONE, so its 48
        // slot still holds the logo in place.
        backTap.visibility = when {
            atRoot -> View.GONE
            screen.headerBack -> View.VISIBLE
            else -> View.INVISIBLE
        }
        backTap.contentDescription = screen.parentTitle?.let { "Back to $it" } ?: "Back"

        // Full-bleed screens hide the whole top/bottom chrome.
        val full = screen.fullScreen
        topBarWrap.visibility = if (full) View.GONE else View.VISIBLE
        bottomBar.visibility = if (full || screen.hidesBottomBar) View.GONE else View.VISIBLE
        // bottomHolder follows the bar so that on phones its padded strip disappears too.
        bottomHolder.visibility = bottomBar.visibility
        paintHeader(screen)
        // Only the visible screen may repaint the shared header.
        for (s in stack) s.bindHeader(null)
        // All screens are unbound first, and the callback checks identity, so only the screen
        // currently on top can repaint the header.
        screen.bindHeader { if (stack.lastOrNull() === screen) paintHeader(screen) }
        setCurrentTab(screen.navTab)
        // The showing screen's board event id, possibly null, is passed to Api on every show.
        Api.setBoardEvent(screen.boardEventId)
        // A screen built for another orientation gets one re-layout before it shows.
        val o = ctx.resources.configuration.orientation
        // builtForOrientation is 0 until a screen's first show. For example, a screen first shown
        // in portrait and returned to in landscape gets onLayoutChanged(false) before onShow.
        if (screen.builtForOrientation != 0 && screen.builtForOrientation != o)
            screen.onLayoutChanged(false)
        screen.builtForOrientation = o
        // onShow runs last, after the chrome, header and tab are settled.
        screen.onShow()
    }

    fun current(): Screen? = stack.lastOrNull()

    // The top screen re-lays itself out only when the orientation truly changed.
    fun orientationChanged() {
        // onDisplayRotated fires on every call. A relayout follows only when the orientation value
        // differs, so a turn that keeps the same orientation triggers only onDisplayRotated.
        val top = stack.lastOrNull() ?: return
        top.onDisplayRotated()
        val o = ctx.resources.configuration.orientation
        if (top.builtForOrientation != o) {
            top.builtForOrientation = o
            top.onLayoutChanged(true)
        }
    }

    private fun paintHeader(screen: Screen) {
        // A screen wiring a gear gets the gear in place of the board button.
        val wired = screen.headerGear != null
        // Board and gear share one slot. Exactly one of them is visible for each screen.
        boardTap.visibility = if (wired) View.GONE else View.VISIBLE
        gearTap.visibility = if (wired) View.VISIBLE else View.GONE
    }

    // Swipe-left-to-close for the open drawer, tracked in raw screen coordinates.
    private inner class DrawerSwipe {
        /**
         * Tracks one gesture at a time. Down resets the state, moves decide whether the gesture is
         * a leftward drag, the drawer then follows the finger, and up or cancel either settles it
         * or treats it as a tap. Raw screen coordinates are used because the drawer moves under
         * the finger, which would shift view-local x values.
         */
        private var decided = false
        private var downX = 0f
        private var downY = 0f
        private var dragging = false
        private var tracker: VelocityTracker? = null
        private val cfg = ViewConfiguration.get(ctx)
        private val slop = cfg.scaledTouchSlop
        /**
         * Compared with velocity measured per 1000 ms, so this threshold is per second.
         */
        private val flingPx = dp(ctx, 600).toFloat()

        /**
         * This is the translation that puts the drawer fully off-screen, including the rail
         * offset.
         */
        private fun hidden(): Float = dp(ctx, drawerWidthDp + railDp).toFloat()

        private fun track(ev: MotionEvent) {
            // The copy carries raw coordinates so the tracker measures screen-space velocity. The
            // caller's event is left untouched and the copy is recycled.
            val event = MotionEvent.obtain(ev)
            event.setLocation(ev.rawX, ev.rawY)
            val t = tracker ?: VelocityTracker.obtain().also { tracker = it }
            t.addMovement(event)
            event.recycle()
        }

        private fun down(ev: MotionEvent) {
            // A new gesture starts clean: the undecided state and a fresh tracker.
            downX = ev.rawX
            downY = ev.rawY
            decided = false
            dragging = false
            tracker?.recycle()
            tracker = null
            track(ev)
        }

        // Once past the touch slop, a mostly-leftward move becomes a drag.
        private fun decide(ev: MotionEvent) {
            if (decided) return
            val dx = ev.rawX - downX
            val dy = ev.rawY - downY
            // While the finger stays within the slop on both axes, the gesture is neither a drag
            // nor a rejected drag.
            if (abs(dx) <= slop && abs(dy) <= slop) return
            decided = true
            // With slop 8, dx -20 and dy 5 becomes a drag. dx +20, or a mostly vertical move, is
            // decided as not a drag, and the rest of that gesture is left to the children.
            dragging = dx < 0f && abs(dx) > abs(dy)
            if (dragging) {
                drawer.animate().cancel()
                // Any running slide is cancelled. downX is rebased here so the drawer does not
                // jump by the slop distance. The parent is told not to steal the gesture.
                downX = ev.rawX
                drawer.parent?.requestDisallowInterceptTouchEvent(true)
            }
        }

        private fun follow(ev: MotionEvent) {
            // Clamped so the drawer can neither move right past fully open nor further left than
            // fully hidden.
            val x = (ev.rawX - downX).coerceIn(-hidden(), 0f)
            drawer.translationX = x
            // The scrim fades with the drag. On a phone, x at -141 gives -141/282 + 1 = 0.5 alpha.
            scrim.alpha = (x / dp(ctx, drawerWidthDp) + 1f).coerceIn(0f, 1f)
        }

        // Closes past a third of the width or on a left fling; otherwise snaps back open.
        private fun release() {
            val t = tracker
            t?.computeCurrentVelocity(1000)
            val vx = t?.xVelocity ?: 0f
            t?.recycle()
            tracker = null
            // On a phone the closing threshold is 282/3 = 94 to the left. A leftward fling faster
            // than the threshold closes the drawer even after a short drag.
            if (drawer.translationX < -dp(ctx, drawerWidthDp) / 3f || vx < -flingPx) {
                closeDrawer()
            } else {
                drawer.animate().translationX(0f).setDuration(160).start()
                // Snapping back restores both the drawer position and the full scrim.
                scrim.animate().alpha(1f).setDuration(160).start()
            }
        }

        fun intercept(ev: MotionEvent): Boolean {
            // When the drawer is closed, no touches are intercepted.
            if (!drawerOpen) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> down(ev)
                MotionEvent.ACTION_MOVE -> { track(ev); decide(ev) }
                // Once intercepted, the gesture's later events go to onTouchEvent. Here, an up or
                // cancel without a drag only drops the tracker.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!dragging) {
                    tracker?.recycle()
                    tracker = null
                }
            }
            return dragging
        }

        fun touch(ev: MotionEvent, tapCloses: Boolean): Boolean {
            // This returns true for every event while the drawer is open, so the view keeps
            // receiving the rest of the gesture.
            if (!drawerOpen) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> down(ev)
                MotionEvent.ACTION_MOVE -> {
                    track(ev)
                    decide(ev)
                    if (dragging) follow(ev)
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        release()
                    } else {
                        tracker?.recycle()
                        tracker = null
                        // tapCloses is true only for the scrim, so an undecided tap there closes
                        // the drawer through its click listener.
                        if (tapCloses && !decided) scrim.performClick()
                    }
                    dragging = false
                    decided = false
                }
                // A cancelled drag still settles through release, closing or snapping back, so the
                // drawer is never left half-open.
                MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        release()
                    } else {
                        tracker?.recycle()
                        tracker = null
                    }
                    dragging = false
                    decided = false
                }
            }
            return true
        }
    }
}
