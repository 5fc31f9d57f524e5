package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.Config
import com.zenvotor.app.net.Api

/**
 * The signed-in user's blocked set, for filtering content client-side.
 */
object TraceBlocks {
    /**
     * Contents are only read or written under synchronized(ids).
     */
    private val ids = HashSet<String>()
    private var loadedFor: String? = null
    private var loading = false

    /** A copy of the user ids you blocked. */
    fun snapshot(): Set<String> = synchronized(ids) { HashSet(ids) }

    /** Add an id the moment a block is created here, so surfaces that render right after do not
     *  wait on a refetch. */
    fun add(id: String) { synchronized(ids) { ids.add(id) } }

    /** Load the set once for the signed-in user, then run [then]. A failed read leaves the set as it
     *  was and is retried on the next call. */
    fun ensure(ctx: Context, then: () -> Unit) {
        val me = Config.userId(ctx)
        if (me == null) { then(); return }
        // While a fetch is in flight, later callers run at once with the current set instead of
        // waiting for it.
        if (loadedFor == me || loading) { then(); return }
        loading = true
        Api.blockedUsers(ctx) { res ->
            loading = false
            val arr = (res as? Api.Res.Ok)?.json?.optJSONArray("blockedUserIds")
            if (arr != null) {
                synchronized(ids) {
                    // The server list replaces the whole set, including ids added through add().
                    ids.clear()
                    for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { ids.add(it) }
                }
                // Marked loaded only on success, so a failed read is retried on the next call.
                loadedFor = me
            }
            // Runs whether or not the read succeeded.
            then()
        }
    }
}
