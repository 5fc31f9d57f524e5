package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.Config
import com.zenvotor.app.core.OrgHub
import com.zenvotor.app.core.orgMenuCached
import com.zenvotor.app.core.parseOrganizerHub
import com.zenvotor.app.net.Api

/**
 * Caches whether the user may organize, together with the session token it was fetched for and
 * when, so the organizer menu needn't refetch it each time.
 */
object OrganizerHubCache {
    private var token: String? = null
    private var canOrganize: Boolean? = null
    private var rememberedAt = 0L

    /** Record a hub fetch. */
    fun remember(ctx: Context, hub: OrgHub?) {
        // The token is stored with the answer and passed to orgMenuCached with the current token.
        token = Config.token(ctx)
        // A missing hub is remembered as false, not as unknown.
        canOrganize = hub?.canOrganize == true
        rememberedAt = System.currentTimeMillis()
    }

    /** Whether the organizer menu entry is shown. The cache decision is the pure [orgMenuCached]. */
    fun menuShown(ctx: Context, then: (Boolean) -> Unit) {
        // With no session token the menu is hidden and no request is made.
        val t = Config.token(ctx) ?: return then(false)
        val hit = orgMenuCached(token, canOrganize, rememberedAt, t, System.currentTimeMillis())
        if (hit != null) return then(hit)
        Api.meOrganizer(ctx) { r ->
            if (r !is Api.Res.Ok) return@meOrganizer then(false)
            val hub = r.json?.let { parseOrganizerHub(jsonTree(it)) }
            remember(ctx, hub)
            then(hub?.canOrganize == true)
        }
    }
}
