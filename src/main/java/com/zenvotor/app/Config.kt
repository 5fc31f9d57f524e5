/*
 * Reads and writes the app's settings and session values in one private SharedPreferences file,
 * and each getter returns a default when its key is absent. Getters and setters come in pairs per
 * key, and every setter commits with apply(). A later read in the same process sees the new value
 * at once, while the disk write runs in the background. The account token, user fields, posting
 * brand, board session, game defaults, intro choices and update-check cache all share this one
 * file. signOut must run its teardown calls before it removes the token, because the server
 * sign-out is gated on signedIn.
 */
package com.zenvotor.app

import android.content.Context
import android.content.SharedPreferences

import com.zenvotor.app.net.Api
import com.zenvotor.app.push.Push
import com.zenvotor.app.ui.forgetMyBoardPins

/** App settings and session state, kept in SharedPreferences. */
object Config {
    val DEFAULT_SITE = "https://app.example"
    val DEFAULT_API  = "https://api.app.example"
    // Google OAuth client ID; empty unless overridden in settings.
    const val DEFAULT_GOOGLE_CLIENT_ID = ""
    const val BRAND_VERIFICATION_ENABLED = false
    // Remote model manifest.
    const val DEFAULT_MANIFEST = "https://assets.example/models/manifest.json"
    const val RUD_ENABLED = false

    /**
     * Every key below lives in this one file, so renaming it would leave all stored settings
     * behind and every getter would fall back to its default.
     */
    private const val PREFS = "zenvotor"
    private const val K_API = "apiBase"
    private const val K_SITE = "siteBase"
    private const val K_MANIFEST = "manifestUrl"
    private const val K_GOOGLE = "googleClientId"
    private const val K_TOKEN = "token"
    private const val K_USER_ID = "userId"
    private const val K_USER_NAME = "userName"
    private const val K_BRAND_ID = "brandId"
    private const val K_BRAND_NAME = "brandName"
    private const val K_BRAND_KIND = "brandKind"

    /**
     * Android caches the SharedPreferences instance per file name within a process, so calling
     * this on every access does not reopen the file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * getString already returns the default when the key is missing; the elvis fallback only turns
     * the nullable platform return into a non-null String.
     */
    fun apiBase(ctx: Context) = prefs(ctx).getString(K_API, DEFAULT_API) ?: DEFAULT_API
    fun siteBase(ctx: Context) = prefs(ctx).getString(K_SITE, DEFAULT_SITE) ?: DEFAULT_SITE
    fun manifestUrl(ctx: Context) =
        prefs(ctx).getString(K_MANIFEST, DEFAULT_MANIFEST) ?: DEFAULT_MANIFEST

    fun setApiBase(ctx: Context, v: String) =
        prefs(ctx).edit().putString(K_API, v.trimEnd(*charArrayOf())).apply()
    fun setSiteBase(ctx: Context, v: String) =
        prefs(ctx).edit().putString(K_SITE, v.trimEnd(*charArrayOf())).apply()
    fun setManifestUrl(ctx: Context, v: String) =
        prefs(ctx).edit().putString(K_MANIFEST, v.trim()).apply()

    /**
     * A stored value that is blank, for example whitespace that setGoogleClientId trimmed down,
     * counts as unset and falls back to the default.
     */
    fun googleClientId(ctx: Context) =
        prefs(ctx).getString(K_GOOGLE, null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_GOOGLE_CLIENT_ID
    fun setGoogleClientId(ctx: Context, v: String) =
        prefs(ctx).edit().putString(K_GOOGLE, v.trim()).apply()

    // --- Account identity (empty when not signed in) ---
    fun token(ctx: Context) = prefs(ctx).getString(K_TOKEN, null)?.takeIf { it.isNotBlank() }
    /**
     * Unlike token, userId and userName have no blank check, so a stored empty string comes back
     * as it is rather than as null.
     */
    fun userId(ctx: Context) = prefs(ctx).getString(K_USER_ID, null)
    fun userName(ctx: Context) = prefs(ctx).getString(K_USER_NAME, null)
    /**
     * The three keys are written in one edit. With the Android editor, a null userId or userName
     * clears that key, so the previous account's name does not survive a sign-in that supplies
     * none.
     */
    fun signIn(ctx: Context, token: String, userId: String?, userName: String?) =
        prefs(ctx).edit()
            .putString(K_TOKEN, token).putString(K_USER_ID, userId).putString(K_USER_NAME, userName)
            .apply()
    fun signOut(ctx: Context) {
        // Forget push registration and board pins, and sign out on the server while
        // the token is still stored; then clear the local identity and brand.
        Push.forget(ctx)
        forgetMyBoardPins()
        // This check must come before the edit below. Once K_TOKEN is removed, signedIn is false
        // and the server sign-out would be skipped.
        if (signedIn(ctx)) Api.signOutHere(ctx)
        prefs(ctx).edit()
            .remove(K_TOKEN).remove(K_USER_ID).remove(K_USER_NAME)
            .remove(K_BRAND_ID).remove(K_BRAND_NAME).remove(K_BRAND_KIND)
            .apply()
    }

    // --- Posting brand ---
    fun brandId(ctx: Context) = prefs(ctx).getString(K_BRAND_ID, null)?.takeIf { it.isNotBlank() }
    fun brandName(ctx: Context) = prefs(ctx).getString(K_BRAND_NAME, null)?.takeIf { it.isNotBlank() }
    /**
     * A null id clears id, name and kind together, whatever name and kind are passed. Otherwise
     * all three are written, and a null name clears only the name. Example: setBrand(ctx, "b1",
     * null, KIND_CLUB) leaves brandId "b1", no brandName, and postingAsClub true.
     */
    fun setBrand(ctx: Context, id: String?, name: String?, kind: String = KIND_ORGANIZATION) =
        prefs(ctx).edit().apply {
            if (id == null) remove(K_BRAND_ID).remove(K_BRAND_NAME).remove(K_BRAND_KIND)
            else putString(K_BRAND_ID, id).putString(K_BRAND_NAME, name).putString(K_BRAND_KIND, kind)
        }.apply()

    /**
     * A brand stored without a kind reads back as an organization, so postingAsClub stays false
     * for it.
     */
    fun brandKind(ctx: Context) = prefs(ctx).getString(K_BRAND_KIND, null)?.takeIf { it.isNotBlank() }
        ?: KIND_ORGANIZATION
    const val KIND_ORGANIZATION = "organization"
    const val KIND_CLUB = "club"
    /** True only when a brand is set and it is a club. */
    fun postingAsClub(ctx: Context) = brandId(ctx) != null && brandKind(ctx) == KIND_CLUB

    /**
     * This only checks that a non-blank token is stored. It does not ask the server whether the
     * token is still valid.
     */
    fun signedIn(ctx: Context) = token(ctx) != null

    // --- Board session: the event this device runs boards for ---
    data class BoardSession(val eventId: String, val eventName: String, val token: String)

    /**
     * A session exists only when both the event id and the token are non-blank, while a missing
     * event name becomes an empty string. The literal keys here must match those used in
     * setBoardSession and clearBoardSession.
     */
    fun boardSession(ctx: Context): BoardSession? {
        val id = prefs(ctx).getString("boardEvent", null)?.takeIf { it.isNotBlank() } ?: return null
        val token = prefs(ctx).getString("boardToken", null)?.takeIf { it.isNotBlank() } ?: return null
        return BoardSession(id, prefs(ctx).getString("boardEventName", null) ?: "", token)
    }

    /** True when this device runs boards for [eventId]. */
    fun runsBoardsOf(ctx: Context, eventId: String?): Boolean {
        // A null event id never matches, even though the device may be running a board session for
        // some event.
        if (eventId == null) return false
        return boardSession(ctx)?.eventId == eventId
    }

    fun setBoardSession(ctx: Context, eventId: String, eventName: String, token: String) =
        prefs(ctx).edit()
            .putString("boardEvent", eventId)
            .putString("boardEventName", eventName)
            .putString("boardToken", token)
            .apply()

    fun clearBoardSession(ctx: Context) =
        prefs(ctx).edit()
            .remove("boardEvent").remove("boardEventName").remove("boardToken")
            .apply()

    // 501 default; only 301, 501 and 1001 are stored.
    fun startingScore(ctx: Context) = prefs(ctx).getInt("game_start", 501)

    /**
     * Any value other than the three allowed ones is stored as 501; for example, 701 is saved as
     * 501.
     */
    fun setStartingScore(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("game_start", if (v == 301 || v == 501 || v == 1001) v else 501).apply()

    // Game length = first to N legs. 3 default.
    fun legsToWin(ctx: Context) = prefs(ctx).getInt("game_legs", 3)

    /**
     * Out-of-range input is clamped rather than rejected: 0 is stored as 1 and 30 is stored as 21.
     */
    fun setLegsToWin(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("game_legs", v.coerceIn(1, 21)).apply()

    // --- First-run intro ---
    fun introSeen(ctx: Context) = prefs(ctx).getBoolean("intro_seen", false)
    fun setIntroSeen(ctx: Context) = prefs(ctx).edit().putBoolean("intro_seen", true).apply()
    // Selected intents, stored as a sorted comma-separated set.
    fun intents(ctx: Context): Set<String> =
        prefs(ctx).getString("intro_intents", "")!!
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    /**
     * Sorting makes equal sets produce the same string. intents() splits on commas when reading,
     * so a value that contains a comma comes back as separate entries.
     */
    fun setIntents(ctx: Context, v: Set<String>) =
        prefs(ctx).edit().putString("intro_intents", v.sorted().joinToString(",")).apply()

    // --- Home: whether news was shown last time ---
    fun homeHadNews(ctx: Context) = prefs(ctx).getBoolean("home_had_news", false)
    fun setHomeHadNews(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("home_had_news", v).apply()

    // --- Practice mode: manual score input ---
    fun practiceManual(ctx: Context) = prefs(ctx).getBoolean("practice_manual_input", false)
    fun setPracticeManual(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("practice_manual_input", v).apply()

    // --- App update check: last check time, cached result and dismissed version ---
    fun appUpdateCheckedAt(ctx: Context) = prefs(ctx).getLong("app_update_checked_at", 0L)
    fun appUpdateLatest(ctx: Context): String? = prefs(ctx).getString("app_update_latest", null)
    /**
     * The cached JSON and its check time are written in one edit so they stay in step.
     */
    fun setAppUpdateLatest(ctx: Context, json: String, at: Long) =
        prefs(ctx).edit().putString("app_update_latest", json).putLong("app_update_checked_at", at).apply()
    /**
     * Returns 0 when no version has been dismissed.
     */
    fun appUpdateDismissed(ctx: Context) = prefs(ctx).getInt("app_update_dismissed_code", 0)
    fun setAppUpdateDismissed(ctx: Context, versionCode: Int) =
        prefs(ctx).edit().putInt("app_update_dismissed_code", versionCode).apply()
}
