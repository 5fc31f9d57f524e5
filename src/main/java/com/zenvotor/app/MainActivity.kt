/*
 * Runs the whole app in a single Activity. A Shell holds a stack of Screen objects, and navigate
 * maps string keys to screens, deciding for each whether to replace the stack, swap the top
 * screen, push a new one or unwind to one already open. onCreate wires the Shell callbacks, starts
 * on home, the intro or login depending on stored sign-in state, then handles deep links and
 * push-notification extras. Targets that arrive before sign-in are parked in pending fields, and
 * afterSignIn opens them. Web OAuth keeps a one-time state and a PKCE verifier in a separate
 * preferences file, checked and cleared when the callback arrives. Camera requests defer board and
 * practice starts until the permission result.
 */
package com.zenvotor.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.zenvotor.app.core.AppOpenTarget
import com.zenvotor.app.core.CorePlatform
import com.zenvotor.app.core.appOpenTarget
import com.zenvotor.app.core.clubJoinToken
import com.zenvotor.app.core.deviceNameTidy
import com.zenvotor.app.core.pushNotificationId
import com.zenvotor.app.core.zenvotorClientHeader
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Http
import com.zenvotor.app.net.LobbyPresence
import com.zenvotor.app.net.str
import com.zenvotor.app.platform.JvmCorePlatform
import com.zenvotor.app.ui.AchievementsScreen
import com.zenvotor.app.ui.AssistantScreen
import com.zenvotor.app.ui.ClubsScreen
import com.zenvotor.app.ui.DiagnosticsScreen
import com.zenvotor.app.ui.EventScreen
import com.zenvotor.app.ui.FavoritesScreen
import com.zenvotor.app.ui.FeedScreen
import com.zenvotor.app.ui.FollowingPeopleScreen
import com.zenvotor.app.ui.Fonts
import com.zenvotor.app.ui.FriendsScreen
import com.zenvotor.app.ui.HelpScreen
import com.zenvotor.app.ui.HistoryScreen
import com.zenvotor.app.ui.HomeScreen
import com.zenvotor.app.ui.IntroDoorScreen
import com.zenvotor.app.ui.IntroIntentScreen
import com.zenvotor.app.ui.IntroWelcomeScreen
import com.zenvotor.app.ui.JoinClubScreen
import com.zenvotor.app.ui.LiveScreen
import com.zenvotor.app.ui.LobbyScreen
import com.zenvotor.app.ui.LoginScreen
import com.zenvotor.app.ui.MatchHost
import com.zenvotor.app.ui.Nav
import com.zenvotor.app.ui.NotificationsScreen
import com.zenvotor.app.ui.OfflineEventScreen
import com.zenvotor.app.ui.OnlineTournamentsScreen
import com.zenvotor.app.ui.OrganizerHubCache
import com.zenvotor.app.ui.OrganizerScreen
import com.zenvotor.app.ui.PhotoPick
import com.zenvotor.app.ui.PracticeScreen
import com.zenvotor.app.ui.ProfileScreen
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.SettingsScreen
import com.zenvotor.app.ui.Shell
import com.zenvotor.app.ui.SignUpScreen
import com.zenvotor.app.ui.StatsScreen
import com.zenvotor.app.ui.TournamentsHubScreen
import com.zenvotor.app.ui.TracesScreen
import com.zenvotor.app.ui.WorldDartsScreen
import com.zenvotor.app.ui.planLimitSheet
import com.zenvotor.app.ui.startGoogleSignIn
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

private const val APP_SCHEME = "zenvotor"
private const val OAUTH_PREFS = "zenvotor.oauth"
private const val OAUTH_STATE_KEY = "state"
private const val OAUTH_VERIFIER_KEY = "pkceVerifier"
private const val OAUTH_STATE_AT = "stateAt"
private const val OAUTH_STATE_PREFIX = "and1."

/**
 * Holds the arguments of a practice start while the camera permission dialog is open, so
 * startPracticeBoard can be called with the same values afterwards.
 */
private data class PendingPractice(
    val mode: String,
    val startScore: Int,
    val legsToWin: Int,
    val solo: Boolean,
)

/**
 * Also serves as the Nav that screens receive, so their go, push, pop and unwind calls reach the
 * Shell through this Activity.
 */
class MainActivity : Activity(), Nav {

    private lateinit var shell: Shell

    /**
     * Drawer chip values: the rating is set from the rating response in onMe, and the balance from
     * the profile response in onMeAccount. Both are reset to null on sign-out before the chips are
     * redrawn.
     */
    private var overallRating: Double? = null
    private var balance: Int? = null

    // Куда вернуться «назад» с экрана входа, если на него ушли с другого экрана.
    private var doorReturn: String? = null

    // Текущий матч на доске: переживает уход с вкладки, пока не закончен или не брошен.
    private var match: MatchHost? = null

    private var pendingBoard = false   // ждём ответа на запрос разрешения камеры (онлайн-доска)

    // Практика, отложенная до ответа на запрос разрешения камеры.
    private var pendingPractice: PendingPractice? = null

    // Приглашение в клуб, пришедшее до входа: откроется после входа.
    private var pendingClubToken: String? = null
    /**
     * A link target received while signed out; afterSignIn opens it and clears this field.
     */
    private var pendingOpenTarget: AppOpenTarget? = null
    // Ожидаемый state текущего web-OAuth; после успешной проверки обнуляется.
    private var oauthState: String? = null
    /** Главный экран переиспользуется, пока не сменился пользователь. */
    private var homeKept: HomeScreen? = null
    /**
     * The user id that homeKept was built for, with an empty string when no id is stored.
     */
    private var homeKeptFor: String? = null
    /**
     * The stored home screen is reused only for the same user id, and any other id builds a new
     * one. Example: home kept for "u1", then "u2" signs in, so a fresh HomeScreen is built and
     * remembered for "u2".
     */
    private fun keptHome(): HomeScreen {
        val me = Config.userId(this).orEmpty()
        homeKept?.let { if (homeKeptFor == me) return it }
        return HomeScreen(this) { navigate(it) }.also { homeKept = it; homeKeptFor = me }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Планшет — любая ориентация, телефон — портрет.
        val tablet = resources.configuration.smallestScreenWidthDp >= 600
        // Smallest width of 600dp or more counts as a tablet and may rotate freely; narrower
        // devices are locked to portrait.
        requestedOrientation = if (tablet) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                               else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Installed at the start of onCreate, before the core helpers used below are called.
        CorePlatform.install(JvmCorePlatform)

        Api.dropReleaseOverrides(this)
        // Requests to the backend name this app and device ("app/0.7; android; Google Pixel 7").
        Http.stampClient(Config.apiBase(this),
            zenvotorClientHeader(BuildConfig.VERSION_NAME, "android", deviceNameTidy(Build.MANUFACTURER, Build.MODEL)))

        Fonts.init(this)

        shell = Shell(this)
        // Tab taps pass fromTabBar = true, which makes navigate replace the whole stack instead of
        // pushing onto it.
        shell.onNavigate = { navigate(it) }
        shell.onTab = { navigate(it, fromTabBar = true) }
        shell.onDrawerOpen = { refreshDrawerExtras() }
        // Uses the requesting context when it is an Activity, and otherwise shows the plan-limit
        // sheet on this Activity.
        Api.planRefused = { ctx, e -> (ctx as? Activity ?: this).planLimitSheet(e.reason, e.message) }
        shell.onBack = { onBackPressed() }
        setContentView(shell.root)
        shell.fitSystemBars(this)

        // On API 33 and above, the back dispatcher routes system back to the same onBackPressed
        // logic used on older versions and by the shell's back button.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { onBackPressed() }
        }

        // Не вошёл: интро при первом запуске, иначе экран входа.
        if (Config.signedIn(this)) {
            // Токен мог протухнуть: если /me не ответил и сессии больше нет — на вход.
            Api.me(this) { r ->
                if (r == null && !Config.signedIn(this))
                    // This runs only when /me gave no result and the stored session has meanwhile
                    // been cleared. The home screen opened below is then replaced by login, and
                    // onMe still runs to reset the header name.
                    shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") },
                        { id, ev -> openBoardEvening(id, ev) }))
                onMe(r)
            }
            // Home is opened first so that restoreTop pushes any saved event screen on top of it,
            // and back then returns to home.
            navigate("home"); restoreTop(savedInstanceState)
        } else if (!Config.introSeen(this)) {
            openIntro()
        } else {
            shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") },
                { id, ev -> openBoardEvening(id, ev) }))
        }
        // Запуск из списка недавних несёт старый Intent: ссылку и пуш повторно не обрабатываем.
        val fromHistory = (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        if (!fromHistory) handleLink(intent)
        if (Config.signedIn(this)) {
            com.zenvotor.app.push.Push.register(this)
            com.zenvotor.app.push.Push.askPermissionOnce(this)
        }
        if (!fromHistory) handlePush(intent)
    }

    /** Сохраняем верхний экран события (live/offline), чтобы вернуть его после пересоздания. */
    override fun onSaveInstanceState(outState: Bundle) {
        // Only a live or offline event screen with a non-blank event id is saved. For any other
        // top screen the bundle stays empty, and restoreTop does nothing.
        super.onSaveInstanceState(outState)
        val top = shell.current() ?: return
        val kind = when (top) {
            is LiveScreen -> "live"
            is OfflineEventScreen -> "offline"
            else -> return
        }
        val tid = top.boardEventId?.takeIf { it.isNotBlank() } ?: return
        outState.putString(RESTORE_KIND, kind)
        outState.putString(RESTORE_ID, tid)
    }

    /**
     * Rebuilds the screen with an empty name and "home" as its return label. A failure is logged
     * instead of thrown so startup still finishes.
     */
    private fun restoreTop(saved: Bundle?) {
        val id = saved?.getString(RESTORE_ID)?.takeIf { it.isNotBlank() } ?: return
        try {
            when (saved.getString(RESTORE_KIND)) {
                "live" -> push(LiveScreen(this, this, id, "", "home"))
                "offline" -> push(OfflineEventScreen(this, this, id, "", "home"))
            }
        } catch (t: Throwable) {
            Log.w("zenvotor", "restore top screen: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun handlePush(intent: Intent?) {
        if (intent == null) return
        // Both extra names are accepted. Only app-relative paths starting with "/" are handled,
        // and anything else is ignored.
        val url = intent.getStringExtra("push_url")
            ?: intent.getStringExtra("url") ?: return
        if (!url.startsWith("/")) return
        // The notification id comes from the extras if present, and otherwise pushNotificationId
        // derives it from the path.
        val nid = intent.getStringExtra("push_notification_id")
            ?: intent.getStringExtra("notificationId")
            ?: pushNotificationId(url)
        // The extras are removed before the sign-in check, so the same intent is not acted on
        // again later, even when it was dropped here for being signed out.
        intent.removeExtra("push_url")
        intent.removeExtra("push_notification_id")
        intent.removeExtra("url")
        intent.removeExtra("notificationId")
        if (!Config.signedIn(this)) return
        val t = nid
        // With no id the notifications list opens; with an id, a NotificationsScreen for that
        // notification is pushed.
        if (t == null) navigate("notifications")
        else shell.push(NotificationsScreen(this, this, t))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent and consumeIntent work on the new intent. No
        // launched-from-history check is applied here, unlike in onCreate.
        if (intent != null) setIntent(intent)
        handlePush(intent)
        handleLink(intent)
    }

    /** Deep link: схема zenvotor:// (только хост auth) или ссылка на хост сайта. */
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val isAppScheme = uri.scheme == "zenvotor"
        val path = if (isAppScheme) "/" + (uri.host.orEmpty()) + (uri.path.orEmpty())
                   else (uri.path.orEmpty())

        // Из сети принимаем только наш хост.
        val host = uri.host.orEmpty()
        val ourHost = Uri.parse(Config.siteBase(this)).host.orEmpty()
        // App-scheme links are accepted only with host "auth", and web links only when their host
        // equals the host of siteBase.
        if (isAppScheme) { if (host != "auth") return } else if (host != ourHost) return

        // OAuth callback (Google/Facebook): код меняем на токен через /auth/<provider>.
        val oauthProvider = when {
            path.startsWith("/auth/google/callback") -> "google"
            path.startsWith("/auth/facebook/callback") -> "facebook"
            else -> null
        }
        val oauthCode = uri.getQueryParameter("code")
        // An app-scheme OAuth callback that carries no code is consumed and dropped without any
        // request.
        if (isAppScheme && oauthProvider != null && oauthCode.isNullOrBlank()) { consumeIntent(); return }
        if (oauthProvider != null && !oauthCode.isNullOrBlank()) {
            // Ожидаемый state: из памяти или из настроек, если ему не больше 15 минут.
            var savedState: String? = oauthState ?: run {
                getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE).getString("state", null)?.takeIf {
                    getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE)
                        .getLong("stateAt", 0L) > System.currentTimeMillis() - 15 * 60_000L
                }
            }
            val gotState = uri.getQueryParameter("state")
            // A missing or mismatched state consumes the link and ends handling, with no token
            // exchange.
            if (savedState == null || gotState == null || gotState != savedState) {
                consumeIntent(); return
            }
            oauthState = null       // одноразово: повторно тот же code уже не обменять
            // The verifier is read before the next edit clears it. Removing state, time and
            // verifier means a replayed callback fails the state check above.
            val pkceVerifier = getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE)
                .getString("pkceVerifier", null)
            getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE).edit()
                .remove("state").remove("stateAt").remove("pkceVerifier").apply()
            consumeIntent()
            // The callback URL is rebuilt from siteBase and sent as redirectUri together with the
            // code.
            val cbUrl = Config.siteBase(this) + "/auth/" + oauthProvider + "/callback"
            val exch = JSONObject().put("code", oauthCode!!).put("redirectUri", cbUrl)
            // The PKCE verifier is added only for Google, and only when one was stored by
            // newPkceChallenge.
            if (oauthProvider == "google" && pkceVerifier != null) exch.put("codeVerifier", pkceVerifier)
            // An Ok response without JSON or without a token returns silently. A failed exchange
            // shows the login screen only when no session is stored.
            Api.call(this, "/auth/$oauthProvider", "POST", exch, false) { r ->
                if (r is Api.Res.Ok) {
                    val j = r.json ?: return@call
                    val tok = str(j, "token") ?: return@call
                    Config.signIn(this, tok, str(j, "userId"), null)
                    afterSignIn()
                } else if (!Config.signedIn(this)) {
                    shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") },
                        { id, ev -> openBoardEvening(id, ev) }))
                }
            }
            return
        }

        // Приглашение в клуб: без входа запоминаем токен до входа.
        val club = clubJoinToken(path, uri.fragment)
        // When signed in, home is opened first so the join screen sits on top of it. When signed
        // out, the token waits for afterSignIn.
        if (club != null) {
            consumeIntent()
            if (Config.signedIn(this)) { navigate("home"); push(JoinClubScreen(this, this, club)) }
            else pendingClubToken = club
            return
        }
        val openTarget = appOpenTarget(path)
        if (openTarget != null) {
            consumeIntent()
            if (Config.signedIn(this)) openAppTarget(openTarget)
            else pendingOpenTarget = openTarget
            return
        }
        // Any other link on the site host is consumed. Home opens only if /me reports an
        // authenticated session.
        consumeIntent()
        Api.me(this) { j -> if (j != null && j.optBoolean("authenticated", false)) { onMe(j); navigate("home") } }
    }
    /** Заменить текущий intent, чтобы обработанная ссылка не обрабатывалась повторно. */
    private fun consumeIntent() {
        // The handled intent is replaced with a bare MAIN intent, and any failure here is ignored.
        try { setIntent(Intent(Intent.ACTION_MAIN)) } catch (_: Throwable) {}
    }

    /** Новый одноразовый state для web-OAuth: в памяти и в настройках вместе со временем создания. */
    fun newOauthState(): String {
        // The state is kept both in the field and in preferences with its creation time.
        // handleLink can therefore check it even if the Activity is recreated during the browser
        // step, as long as it returns within 15 minutes.
        val s = "and1.${UUID.randomUUID()}"
        oauthState = s
        getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE).edit()
            .putString("state", s).putLong("stateAt", System.currentTimeMillis()).apply()
        return s
    }

    /** PKCE: verifier сохраняется в настройках, возвращается challenge (SHA-256, base64url). */
    fun newPkceChallenge(): String {
        // 48 random bytes encode to a 64-character base64url verifier without padding.
        val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(
            bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Each call overwrites the stored verifier, so only the challenge from the latest call can
        // complete the code exchange.
        getSharedPreferences("zenvotor.oauth", Context.MODE_PRIVATE).edit()
            .putString("pkceVerifier", verifier).apply()
        // The challenge is the SHA-256 of the verifier's ASCII bytes; its 32 bytes encode to 43
        // base64url characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(
            digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * For a single tournament, the list is opened first and the event pushed over it, so back
     * returns to the list.
     */
    private fun openAppTarget(target: AppOpenTarget) {
        when (target) {
            AppOpenTarget.Practice -> navigate("practice")
            AppOpenTarget.Lobby -> navigate("lobby")
            AppOpenTarget.Tournaments -> navigate("tournaments")
            is AppOpenTarget.Tournament -> {
                navigate("tournaments")
                push(EventScreen(this, this, target.id, "Tournament"))
            }
        }
    }

    /** Интро: приветствие → выбор интересов → дверь (вход через Google, регистрация, вход, продолжить). */
    private fun openIntro() {
        val toLogin: () -> Unit = { navigate("login") }
        // The three steps refer to each other (the door goes back to intent choice, intent choice
        // goes back to welcome), so they are declared first and assigned afterwards.
        lateinit var showDoor: () -> Unit
        lateinit var showIntent: () -> Unit
        lateinit var showWelcome: () -> Unit
        // Reaching the door marks the intro as seen, so the next launch goes to login even if the
        // user leaves here without choosing.
        showDoor = { Config.setIntroSeen(this)
            shell.replace(IntroDoorScreen(this,
                { startGoogleSignIn(this) { msg -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show() } },
                { navigate("signup") },
                toLogin,
                { navigate("home") },
                showIntent) )
        }
        showIntent = { shell.replace(IntroIntentScreen(this, { picked -> Config.setIntents(this, picked); showDoor() }, showWelcome )) }
        showWelcome = { shell.replace(IntroWelcomeScreen(this, { showIntent() }, toLogin )) }
        showWelcome()
    }

    /**
     * Home opens before the pending club invite or link target is pushed, so that screen lands on
     * top of home. Each pending field is cleared before use, so a second call does not open it
     * again.
     */
    private fun afterSignIn() {
        Config.setIntroSeen(this)
        Api.me(this) { j -> onMe(j) }
        navigate("home")
        com.zenvotor.app.push.Push.register(this)
        com.zenvotor.app.push.Push.askPermissionOnce(this)
        pendingClubToken?.let { pendingClubToken = null; push(JoinClubScreen(this, this, it)) }
        pendingOpenTarget?.let { pendingOpenTarget = null; openAppTarget(it) }
    }

    /** Ответ /me: имя в шапке, затем рейтинг, профиль и непрочитанные уведомления. */
    private fun onMe(j: JSONObject?) {
        // The header name comes from the /me username, or the stored name when /me gave none. The
        // balance is passed as null here and filled in later by onMeAccount.
        shell.setAccount(j?.let { str(it, "username") } ?: Config.userName(this), null)
        if (!Config.signedIn(this)) return
        OrganizerHubCache.menuShown(this) { shell.setDrawerOrganizer(it) }
        Config.userId(this)?.let { uid -> Api.rating(this, uid) { r ->
            if (r is Api.Res.Ok) { val ov = r.json
                val online = ov?.optJSONObject("online")
                // Сначала сводный рейтинг, затем онлайн, затем офлайн.
                overallRating = (ov?.optJSONObject("overall")?.opt("ovr") as? Number)?.toDouble()
                    ?: (online?.opt("ovr") as? Number)?.toDouble()
                    ?: (ov?.optJSONObject("offline")?.opt("ovr") as? Number)?.toDouble()
                refreshDrawerChips()
            } } }
        Api.myProfile(this) { r -> if (r is Api.Res.Ok) { val p = r.json
            onMeAccount(p?.let { str(it, "displayName") }, r)
            shell.setAvatar(p?.let { str(it, "avatarUrl") })
        } }
        // The unread badge is set from whether unreadCount is above zero, and a missing count
        // counts as zero.
        Api.notifications(this, 1) { r -> if (r is Api.Res.Ok)
            shell.setUnread((r.json?.optInt("unreadCount", 0) ?: 0) > 0) }
    }

    private fun onMeAccount(userName: String?, r: Api.Res) {
        if (r is Api.Res.Ok) {
            val prof = r.json
            // A balance missing from the profile, or not a number, becomes null, and the drawer
            // chip is then shown without a value.
            val bal = (prof?.opt("balance") as? Number)?.toInt()
            shell.setAccount(userName, bal)
            balance = bal
            refreshDrawerChips()
        }
    }

    /** Рейтинг и баланс в шапке бокового меню. */
    private fun refreshDrawerChips() {
        // Math.rint rounds halves to the even neighbour: 1498.5 shows as 1498 and 1499.5 as 1500.
        shell.setDrawerStats(overallRating?.let { Math.rint(it).toInt() }, balance)
    }

    /** При открытии меню: входящие заявки в друзья, премиум и пункт организатора. */
    private fun refreshDrawerExtras() {
        // The two requests answer independently, and each fills its own half of the drawer extras,
        // passing null for the other half.
        if (!Config.signedIn(this)) return
        Api.friendRequestsIncoming(this) { r -> if (r is Api.Res.Ok)
            shell.setDrawerExtras(null, r.array?.length() ?: 0) }
        Api.myPlan(this) { r -> if (r is Api.Res.Ok)
            shell.setDrawerExtras(r.json?.optBoolean("playerPremium", false) ?: false, null) }
        OrganizerHubCache.menuShown(this) { shell.setDrawerOrganizer(it) }
    }

    // ── Навигация ──────────────────────────────────────────────────────────────

    override fun go(key: String) = navigate(key)

    /**
     * A blank event name is shown as "Event", and "sign in" is passed as the return label.
     */
    private fun openBoardEvening(eventId: String, eventName: String) =
        shell.push(LiveScreen(this, this, eventId, eventName.ifBlank { "Event" }, "sign in"))

    override fun push(screen: Screen) = shell.push(screen)
    override fun pop() { shell.pop() }
    /**
     * This compares identity, so a different instance of the same screen type does not count as
     * top.
     */
    override fun isTop(screen: Screen) = shell.current() === screen
    override fun unwindTo(match: (Screen) -> Boolean) = shell.unwindTo(match)
    override fun setUnread(has: Boolean) = shell.setUnread(has)
    override fun setAvatar(url: String?) = shell.setAvatar(url)

    /** Открыть раздел по ключу; неизвестный ключ ведёт на главную. */
    private fun navigate(key: String, fromTabBar: Boolean = false) {
        // Эти разделы доступны и без входа.
        val openAnyway = key == "settings" || key == "diagnostics" || key == "home" || key == "help" || key == "login" || key == "signup"
        // doorReturn is set only when some screen was already showing. Back from login then goes
        // home instead of leaving the app.
        if (!openAnyway && !Config.signedIn(this)) {
            if (shell.current() != null) doorReturn = "home"
            shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") }, { id, ev -> openBoardEvening(id, ev) } ))
            return
        }
        // "mytraces" and "following" count as the traces section, so they highlight the traces
        // tab.
        val section = when (key) { "mytraces", "following" -> "traces"; else -> key }
        // Only the five tab sections get their own tab highlight; other keys inherit one in
        // navigateOpen.
        val tab = if (section in setOf("home", "traces", "stats", "favourites", "profile")) section else null
        // Tab taps and these root keys replace the whole stack instead of pushing onto it.
        val pushes = fromTabBar || key == "home" || key == "login" || key == "signup" || key == "signout"
        val stack = shell.current()
        // Раздел уже есть в стеке под другим разделом — возвращаемся к нему, а не открываем заново.
        if (!pushes && stack != null && stack.navKey != key && shell.stackKeys().contains(key)
            && !sameSection(stack.navKey, key)) {
            // Example: the stack is home, friends, profile, and the drawer opens "friends", so the
            // stack unwinds back to the existing FriendsScreen instead of stacking a second one.
            // Friends and following skip this step and are swapped in navigateOpen.
            shell.unwindTo { it.navKey == key }
            return
        }
        when (key) {
            "notifications" -> {
                // This case is pushed directly rather than through navigateOpen, so the screen
                // gets no navKey, and it is not pushed again if it is already on top.
                if (shell.current() !is NotificationsScreen)
                    shell.push(NotificationsScreen(this, this))
            }
            "settings" -> navigateOpen(key, tab, pushes, SettingsScreen(this, this,
                {},
                {
                    // This callback clears the shown account and drawer values and returns to
                    // login without a back target.
                    shell.clearAccount(); balance = null; overallRating = null; refreshDrawerChips()
                    doorReturn = null
                    shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") }, { id, ev -> openBoardEvening(id, ev) } ))
                } ))
            "signout" -> {
                // Stored session data is cleared before the on-screen account, so a later refresh
                // finds no session.
                Config.signOut(this)
                shell.clearAccount(); balance = null; overallRating = null; refreshDrawerChips()
                doorReturn = null
                shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") }, { id, ev -> openBoardEvening(id, ev) } ))
            }
            "profile" -> navigateOpen(key, tab, pushes, ProfileScreen(this, this))
            "history" -> navigateOpen(key, tab, pushes, HistoryScreen(this, this))
            "signup" -> {
                shell.replace(SignUpScreen(this, { afterSignIn() }, { navigate("login") } )) }
            "assistant" -> navigateOpen(key, tab, pushes, AssistantScreen(this, this))
            "practice" -> navigateOpen(key, tab, pushes, PracticeScreen(this, this))
            "home" -> { navigateOpen(key, tab, pushes, keptHome()) }
            "achievements" -> navigateOpen(key, tab, pushes, AchievementsScreen(this, this))
            "leagues" -> navigateOpen(key, tab, pushes, TournamentsHubScreen(this, this))
            "friends" -> navigateOpen(key, tab, pushes, FriendsScreen(this, this))
            "following" -> navigateOpen(key, tab, pushes, FollowingPeopleScreen(this, this))
            "worlddarts" -> navigateOpen(key, tab, pushes, WorldDartsScreen(this, this))
            "lobby" -> navigateOpen(key, tab, pushes, LobbyScreen(this, this))
            "mytraces" -> navigateOpen(key, tab, pushes, TracesScreen(this, this))
            "favourites" -> navigateOpen(key, tab, pushes, FavoritesScreen(this, this))
            "tournaments" -> navigateOpen(key, tab, pushes, OnlineTournamentsScreen(this, this))
            "traces" -> navigateOpen(key, tab, pushes, FeedScreen(this, this))
            "practice.bot" -> navigateOpen(key, tab, pushes, PracticeScreen(this, this, "bot"))
            "practice.sparring" -> navigateOpen(key, tab, pushes, PracticeScreen(this, this, "sparring"))
            "practice.clock" -> navigateOpen(key, tab, pushes, PracticeScreen(this, this, "clock"))
            "practice.checkout" -> navigateOpen(key, tab, pushes, PracticeScreen(this, this, "checkout"))
            "offline" -> navigateOpen(key, tab, pushes, ClubsScreen(this, this))
            "organize" -> navigateOpen(key, tab, pushes, OrganizerScreen(this, this))
            "diagnostics" -> navigateOpen(key, tab, pushes, DiagnosticsScreen(this))
            "login" -> {
                val top = shell.current()
                // doorReturn is set only when leaving a non-auth screen, so switching between
                // login and signup keeps the earlier value.
                if (top != null && top !is LoginScreen && top !is SignUpScreen) doorReturn = "home"
                shell.replace(LoginScreen(this, { afterSignIn() }, { navigate("signup") }, { id, ev -> openBoardEvening(id, ev) } )) }
            "stats" -> { navigateOpen(key, tab, pushes, StatsScreen(this, this)) }
            "board" -> openBoard()
            "help" -> navigateOpen(key, tab, pushes, HelpScreen(this, this))
            else -> navigate("home", fromTabBar = true)
        }
    }

    /** Показать экран раздела: с вкладки или для корневых ключей — заменить весь стек,
     *  в том же разделе — подменить верхний экран, иначе — положить поверх. */
    private fun navigateOpen(key: String, tab: String?, pushes: Boolean, screen: Screen) {
        // navKey is set before the top screen is compared, so later unwinds and same-section
        // checks can find this screen.
        screen.navKey = key
        val top = shell.current()
        // Экран без своей вкладки наследует подсветку вкладки текущего.
        screen.navTab = tab ?: if (pushes) null else top?.navTab
        // Example: with "traces" on top, opening "mytraces" swaps the top screen because both are
        // in the same section, while opening "history" pushes a new screen.
        if (pushes || top == null) shell.replace(screen)
        else if (top.navKey != key && !sameSection(top.navKey, key)) shell.push(screen)
        else shell.swapTop(screen)
    }

    /** Два разных ключа одного раздела (лента и свои трассы, друзья и подписки). */
    private fun sameSection(a: String?, b: String?): Boolean =
        a != null && b != null && a != b &&
            listOf(setOf("traces", "mytraces"), setOf("friends", "following")).any { a in it && b in it }


    /** Доска онлайн-матча; без разрешения камеры сначала запрашиваем его. */
    private fun openBoard() {
        // The flag tells onRequestPermissionsResult to open the online board once the dialog is
        // answered.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingBoard = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        showMatch()
    }

    /** Доска практики; без разрешения камеры запуск откладывается до ответа на запрос. */
    private fun openPracticeBoard(mode: String, startScore: Int, legs: Int, solo: Boolean) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPractice = PendingPractice(mode, startScore, legs, solo)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        startPracticeBoard(mode, startScore, legs, solo)
    }

    private fun startPracticeBoard(mode: String, startScore: Int, legs: Int, solo: Boolean) {
        // Solo practice has one player, the signed-in name or "You"; otherwise "Guest" is added as
        // the second player.
        val who = Config.userName(this) ?: "You"
        val players = if (solo) listOf(who) else listOf(who, "Guest")
        // Any current match, finished or not, is abandoned before the practice match replaces it.
        match?.abandon()
        val host = MatchHost(this, players, !solo, mode, startScore, legs)
        match = host
        shell.push(host)
        shell.setCurrentTab("board")
        keepScreenOn(true)
    }

    override fun openPractice(mode: String, startScore: Int, legsToWin: Int, solo: Boolean) =
        openPracticeBoard(mode, startScore, legsToWin, solo)

    private fun showMatch() {
        // Незаконченный матч показываем снова, иначе бросаем его и начинаем новый.
        var k = match
        // Example: the previous match is finished, so k becomes null, that match is abandoned, and
        // a new two-player match is created and pushed.
        if (k != null && (k.finished || k.abandoned)) k = null
        if (k == null) match?.abandon()
        if (k != null) shell.push(k)
        else {
            val who = Config.userName(this) ?: "You"
            val host = MatchHost(this, listOf(who, "Guest"), true)
            match = host
            shell.push(host)
        }
        shell.setCurrentTab("board")
        keepScreenOn(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both deferred starts share REQ_CAMERA. A pending practice is started first and returns,
        // so a pendingBoard flag stays set until a later camera result.
        if (requestCode != REQ_CAMERA) return
        pendingPractice?.let {
            pendingPractice = null
            startPracticeBoard(it.mode, it.startScore, it.legsToWin, it.solo)
            return
        }
        if (pendingBoard) { pendingBoard = false; showMatch() }
    }

    // ── Жизненный цикл ─────────────────────────────────────────────────────────

    override fun onResume() {
        // Keep-screen-on is restored only when the top screen counts as play in ScreenAwake.
        // onShow is called again only for full-screen or hardware-holding screens.
        super.onResume(); ScreenAwake.backgrounding = false; keepScreenOn(ScreenAwake.playing(shell.current()))
        shell.current()?.let { if (it.fullScreen || it.holdsHardware) it.onShow() }
        LobbyPresence.setBackground(false)
    }
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); shell.orientationChanged() }
    override fun onPause() {
        super.onPause()
        val top = shell.current()
        ScreenAwake.backgrounding = true
        // Экраны с камерой и матч освобождают оборудование в фоне.
        if (top != null && (top.holdsHardware || top is MatchHost)) top.onHide()
        LobbyPresence.setBackground(true)
        keepScreenOn(false)
    }

    override fun onDestroy() {
        ScreenAwake.backgrounding = false
        // The top screen is hidden so it can release what it holds before the Activity goes away.
        shell.current()?.onHide()
        PhotoPick.forget()
        super.onDestroy()
    }

    /** Результат выбора фото доставляется в [PhotoPick]. */
    @Deprecated("startActivityForResult — единственный путь без androidx.activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // PhotoPick.deliver returns true when it consumed the result; any other result goes on to
        // the default handling.
        if (PhotoPick.deliver(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets or clears the same window flag as ScreenAwake.set, on this Activity's own window.
     */
    private fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Назад: закрыть меню, дать экрану перехватить, с регистрации — на вход,
     *  со входа — туда, откуда пришли, иначе снять экран; с корня — на главную. */
    override fun onBackPressed() {
        if (shell.isDrawerOpen()) { shell.closeDrawer(); return }
        val kv = shell.current()
        // The top screen may take over back. It gets a closure that drops keep-screen-on and pops
        // the screen, or finishes the Activity when nothing can be popped.
        if (kv != null && kv.interceptBack { keepScreenOn(false); if (!shell.pop()) finish() }) return

        if (shell.current() is SignUpScreen) {
            navigate("login")
            return
        }
        if (shell.current() is LoginScreen && doorReturn != null) {
            // The return key is cleared before navigating, so the next back from login follows the
            // normal path.
            val back = doorReturn!!
            doorReturn = null
            navigate(back)
            return
        }

        keepScreenOn(false)
        if (!shell.pop()) {
            val home = shell.current()
            // From a signed-in root other than home, back goes to home. From home, or while signed
            // out, back falls through to the system and leaves the Activity.
            if (home?.navKey != null && home.navKey != "home" && Config.signedIn(this)) {
                navigate("home", fromTabBar = true)
                return
            }
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * One request code serves both camera requests; pendingPractice and pendingBoard tell them
         * apart.
         */
        private const val REQ_CAMERA = 4201
        // Ключи сохранения верхнего экрана события.
        private const val RESTORE_KIND = "zenvotor.top.kind"
        private const val RESTORE_ID = "zenvotor.top.id"
    }
}
