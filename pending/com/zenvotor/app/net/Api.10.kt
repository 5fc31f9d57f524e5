package com.zenvotor.app.net

import android.content.Context

import com.zenvotor.app.Config

import org.json.JSONObject

object Api {

    /**
     * The cancelOpen key is sent only when true, so false posts an empty object rather than an
     * explicit false.
     */
    fun tournamentCloseNow(ctx: Context, id: String, cancelOpen: Boolean, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/close-now", "POST",
            JSONObject().apply { if (cancelOpen) put("cancelOpen", true) }, then = then)
    }

    fun tournamentPlayerStats(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/player-stats", then = then)
    }
    fun tournamentAggregatedStats(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/aggregated-player-stats", then = then)
    }
    fun stageAggregatedStats(ctx: Context, id: String, stageId: String, then: (Res) -> Unit) {
        // Only stageId is URL-encoded here, because it travels as a query value; id is inserted
        // into the path as given.
        call(ctx, "/tournaments/$id/aggregated-player-stats?stageId=" +
            java.net.URLEncoder.encode(stageId, "UTF-8"), then = then)
    }

    /** Computed seeding ratings. */
    fun eventSeedingRatings(ctx: Context, id: String, then: (Res) -> Unit) {
        call(ctx, "/tournaments/$id/seeding-ratings", then = then)
    }

    /** Start an offline-league event. Group plan optional. */
    fun eventStartOfflineLeague(ctx: Context, id: String, seeding: String, groupPlan: JSONObject? = null, then: (Res) -> Unit) {
        // The groupPlan key is left out entirely when null, so the body then holds only
        // seedingMode.
        call(ctx, "/tournaments/$id/offline-league/start", "POST",
            JSONObject().put("seedingMode", seeding).apply { groupPlan?.let { put("groupPlan", it) } }, then = then)
    }

    /** People search. Optional ?guestsOf= filter. */
    fun searchUsers(ctx: Context, q: String, then: (Res) -> Unit) = searchUsers(ctx, q, null, then)
    fun searchUsers(ctx: Context, q: String, guestsOf: String?, then: (Res) -> Unit) {
        val enc = java.net.URLEncoder.encode(q, "UTF-8")
        // The filter is added only when guestsOf is non-null. The page size is always 20.
        val g = if (guestsOf != null) "&guestsOf=$guestsOf" else ""
        call(ctx, "/users/search?q=$enc&limit=20$g", then = then)
    }

    /** Organization profile. */
    fun brandProfile(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId", then = then)
    }
    fun brandProfileSave(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId", "PATCH", body, then = then)
    }

    /** City autocomplete. */
    fun geoCities(ctx: Context, country: String, q: String, then: (Res) -> Unit) {
        // Both inputs are trimmed first. A blank q adds no q parameter, so "  " yields
        // "/geo/cities?country=DE&limit=8".
        val url = buildString {
            append("/geo/cities?country=").append(java.net.URLEncoder.encode(country.trim(), "UTF-8"))
            if (q.trim().isNotEmpty()) append("&q=").append(java.net.URLEncoder.encode(q.trim(), "UTF-8"))
            append("&limit=8")
        }
        call(ctx, url, then = then)
    }

    /** Deletes the organization. */
    fun brandDelete(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId", "DELETE", then = then)
    }

    /** Brand-logo upload. Multipart to
     *  /organizations/:id/brand-logo (field "logo"). */
    fun brandLogoUpload(ctx: Context, orgId: String, bytes: ByteArray, then: (Res) -> Unit) {
        // The upload goes through Http.uploadMultipart directly rather than call. URL and token
        // are read on the calling thread before the worker starts. As a daemon thread, the upload
        // does not keep the process alive.
        val url = base(ctx) + "/organizations/$orgId/brand-logo"
        val tok = Config.token(ctx)
        Thread { val r = Http.uploadMultipart(url, tok, emptyMap(), "logo", "logo.jpg", "image/jpeg", bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /** Banner/cover upload → /organizations/:id/brand-cover (field "cover"). */
    fun brandCoverUpload(ctx: Context, orgId: String, bytes: ByteArray, then: (Res) -> Unit) {
        val url = base(ctx) + "/organizations/$orgId/brand-cover"
        val tok = Config.token(ctx)
        Thread { val r = Http.uploadMultipart(url, tok, emptyMap(), "cover", "cover.jpg", "image/jpeg", bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /** Remove the banner only. */
    fun brandCoverClear(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // JSONObject.NULL writes an explicit "coverUrl": null. Passing a plain null to put would
        // remove the key instead and send an empty patch.
        call(ctx, "/organizations/$orgId", "PATCH", JSONObject().put("coverUrl", JSONObject.NULL), then = then)
    }

    /** Admin manager. */
    fun brandAdminAdd(ctx: Context, orgId: String, username: String, full: Boolean, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/admins", "POST",
            JSONObject().put("lookup", "username").put("value", username).put("fullBrandRights", full), then = then)
    }
    fun brandAdminRights(ctx: Context, orgId: String, userId: String, full: Boolean, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/admins/$userId", "PATCH", JSONObject().put("fullBrandRights", full), then = then)
    }
    fun brandAdminRemove(ctx: Context, orgId: String, userId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/admins/$userId", "DELETE", then = then)
    }

    /** Verification. */
    fun verificationApply(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/verification/apply", "POST", body, then = then)
    }
    fun myVerifications(ctx: Context, status: String = "all", then: (Res) -> Unit) {
        call(ctx, "/me/verifications?status=$status", then = then)
    }
    /**
     * A blank orgId counts as unset, the same as null, and the whole journal is requested.
     */
    fun myVerificationJournal(ctx: Context, orgId: String?, then: (Res) -> Unit) {
        // Scoped to the given organization when orgId is set.
        call(ctx, "/me/verifications/journal" + (if (orgId.isNullOrBlank()) "" else "?organizationId=$orgId"), then = then)
    }
    fun brandAdmins(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/admins", then = then)
    }

    /** League manager. */
    fun lastSeasonConfig(ctx: Context, leagueId: String, format: String, then: (Res) -> Unit) {
        call(ctx, "/leagues/$leagueId/last-season-config?format=$format", then = then)
    }
    fun createLeague(ctx: Context, orgId: String, body: JSONObject, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/series-leaderboards", "POST", body, then = then)
    }
    fun leagueOverview(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        // This read passes cache = false, as do seasons and standings. The other reads here use
        // call's default.
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/overview", cache = false, then = then)
    }
    /** Events of the league. */
    fun leagueEvents(ctx: Context, leagueId: String, then: (Res) -> Unit) {
        call(ctx, "/leagues/$leagueId/events", then = then)
    }

    /** League seasons, up to [limit]. */
    fun leagueSeasons(ctx: Context, leagueId: String, limit: Int = 20, then: (Res) -> Unit) {
        call(ctx, "/leagues/$leagueId/seasons?limit=$limit", cache = false, then = then)
    }

    /** Generic league standings. */
    fun leagueStandings(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/standings", cache = false, then = then)
    }
    /** Generic aggregated player stats. */
    fun leagueStats(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/aggregated-stats", then = then)
    }

    /** Organization publication feed (cursor-paged). */
    fun orgPublications(ctx: Context, orgId: String, cursor: String? = null, limit: Int = 12, then: (Res) -> Unit) {
        // The first page sends no cursor. Later pages pass back the cursor from the previous
        // response.
        call(ctx, "/organizations/$orgId/publications?limit=$limit" + (cursor?.let { "&cursor=$it" } ?: ""), then = then)
    }

    /** Club publication feed (cursor-paged). */
    fun clubPublications(ctx: Context, clubId: String, cursor: String? = null, limit: Int = 12, then: (Res) -> Unit) {
        call(ctx, "/clubs/$clubId/publications?limit=$limit" + (cursor?.let { "&cursor=$it" } ?: ""), then = then)
    }

    /**
     * Publish a brand photo: multipart to /organizations/:id/traces, or /clubs/:id/traces
     * when [kind] is "club". The caption is sent only when non-empty.
     */
    fun publishBrandPhoto(ctx: Context, orgId: String, caption: String, bytes: ByteArray, mimeType: String, kind: String = "organization", then: (Res) -> Unit) {
        // Any kind other than "club" goes to the organizations route.
        val url = base(ctx) + (if (kind == "club") "/clubs/" else "/organizations/") + orgId + "/traces"
        val tok = Config.token(ctx)
        // A whitespace-only caption is still sent, because only "" is dropped here. repost uses
        // isNotBlank instead.
        val fields = if (caption.isEmpty()) emptyMap<String, String>() else mapOf("caption" to caption)
        // The file name only ever ends in png or jpg, while mimeType is sent unchanged.
        // "image/png" gives photo.png; any other type gives photo.jpg.
        val ext = if (mimeType.contains("png")) "png" else "jpg"
        Thread { val r = Http.uploadMultipart(url, tok, fields, "image", "photo.$ext", mimeType, bytes); deliver(r, then) }.apply { isDaemon = true }.start()
    }

    /**
     * Repost a trace as a feed post, in the current brand's context if one is selected,
     * otherwise as the user [me]. Caption optional.
     */
    fun repost(ctx: Context, traceId: String, me: String, caption: String = "", then: (Res) -> Unit) {
        // With no brand selected the post is made as the user, type "user" with id me. Otherwise
        // brandKind and brandId are used. A blank caption is omitted.
        call(ctx, "/traces/$traceId/repost", "POST", JSONObject()
            .put("publishingContextType", if (Config.brandId(ctx) == null) "user" else Config.brandKind(ctx))
            .put("publishingContextId", Config.brandId(ctx) ?: me)
            .put("kind", "feed_post").apply { if (caption.isNotBlank()) put("caption", caption) }, then = then)
    }

}
