/*
 * Shows a square-tile grid of publications, either for a brand or for the signed-in user's
 * timeline, inside the ApiScreen load and fill cycle. The scope is worked out again on every call
 * through ctxId, ctxName and ctxKind. These prefer the asContext passed in and otherwise read the
 * brand saved in Config, so switching the brand pill and calling reload() changes the request, the
 * titles and where taps go. load picks one of four requests, fill turns the returned "items" array
 * into rows of tiles, and tile picks each tile's picture or statistic overlay and its tap target.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Outline
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.TraceCard
import com.zenvotor.app.core.traceCardFrom
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.JsonObjView
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The publications timeline as a tile grid (3, 4 or 6 across); tapping a tile opens FeedScreen at it.
 *
 * Two lenses over one timeline:
 *  · default — the signed-in user's "mytraces": their own publications + the players
 *    they follow.
 *  · brand — an [asContext] or the current brand: that brand's publications, with
 *    "Publish a photo" above the grid.
 */
class TracesScreen(
    ctx: Context,
    nav: Nav,
    private val asContext: PostingAs? = null,
) : ApiScreen(ctx, "traces", "Nothing published yet", nav) {

    /**
     * Signed-in user id, set in fill; tiles whose JSON has no "userId" use it as the feed owner
     * when tapped.
     */
    private var ownerId: String? = null

    /**
     * Column count and tile side in fill depend on current width, tablet check and orientation, so
     * a layout change must rebuild the grid.
     */
    override val refillOnLayoutChange: Boolean get() = true

    override val parentTitle: String? = if (asContext != null) "club" else null

    /**
     * A getter, so it is read again each time and follows brand switches made with the pill.
     */
    override val subtitle: String get() = if (ctxId() != null) "Publications from ${ctxName() ?: "this brand"}." else "Publications from you and the players you follow."
    override val heroArt: Int = TRACES_HERO_ART

    /**
     * asContext wins over the Config brand; null from here means the user timeline mode everywhere
     * below.
     */
    private fun ctxId(): String? = asContext?.id ?: Config.brandId(ctx)
    private fun ctxName(): String? = asContext?.name ?: Config.brandName(ctx)
    private fun ctxKind(): String? = asContext?.kind ?: Config.brandKind(ctx)
    /**
     * A club chooses clubPublications in load and a club-scoped FeedScreen on tap; any other brand
     * kind uses the organization paths.
     */
    private fun ctxIsClub(): Boolean = ctxId() != null && ctxKind() == "club"

    // Feedback line for the photo picker / upload.
    private val photoNote: TextView by lazy {
        // Built once and re-added by each paintPublishPhoto after removeAllViews, so this one red
        // TextView survives repaints and stays hidden until tellPhoto.
        ctx.label("", 12f, 0xFFF87171.toInt()).apply {
            visibility = View.GONE
            setPadding(ctx.dp(4), ctx.dp(8), 0, 0)
        }
    }

    /**
     * Shared container: header places it once, and paintPublishPhoto clears and refills it in
     * place, so the card keeps its spot in the header.
     */
    private val publishPhoto: LinearLayout by lazy {
        LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    }

    /**
     * With asContext only the notice and publish card are added, and the early return skips the
     * tabs and brand pill.
     */
    override fun header(into: LinearLayout) {
        val brand = asContext
        if (brand != null) {
            into.addView(
                ctx.label("Publishing as ${brand.name}. Your Posting as choice stays as it was.",
                    13.5f, 0xFF8A94AD.toInt()).apply {
                    setPadding(ctx.dp(2), ctx.dp(8), 0, 0)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            into.addView(
                publishPhoto,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) },
            )
            // Painted now so the card matches the scope before the first load finishes.
            paintPublishPhoto()
            return
        }
        // Tabs are only added when a Nav is present.
        nav?.let {
            into.addView(
                tracesTabs(ctx, it, "mytraces"),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) },
            )
        }
        // Posting identity chip; switching it reloads the grid.
        into.addView(
            brandPill(ctx) { reload() },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(12) },
        )
        into.addView(
            publishPhoto,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) },
        )
        paintPublishPhoto()
    }

    // "Publish a photo" card for the current brand surface, with its feedback line beneath.
    private fun paintPublishPhoto() {
        // Without a brand the whole block, feedback line included, is hidden.
        val brand = ctxId()
        publishPhoto.removeAllViews()
        if (brand == null) {
            publishPhoto.visibility = View.GONE
            return
        }
        publishPhoto.visibility = View.VISIBLE
        publishPhoto.addView(
            dsActionCard(
                ctx, R.drawable.ic_camera, "Publish a photo",
                "With a caption, from ${ctxName() ?: "your brand"}.",
            ) { pickBrandPhoto(brand) },
            LinearLayout.LayoutParams(-1, -2),
        )
        // Each repaint clears any earlier picker or upload message.
        photoNote.visibility = View.GONE
        publishPhoto.addView(
            photoNote,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(10) },
        )
    }

    private fun tellPhoto(text: String) {
        photoNote.text = text
        photoNote.visibility = View.VISIBLE
    }

    /**
     * Steps: pick, prepare at 1080, caption sheet, publishBrandPhoto, then reload() to show the
     * new post. A non-Activity context or a cancelled pick (null uri) does nothing; the kind falls
     * back to "organization".
     */
    private fun pickBrandPhoto(orgId: String) {
        val activity = ctx as? Activity ?: return
        val started = PhotoPick.open(activity) { uri ->
            if (uri == null) return@open
            PhotoPick.prepare(ctx, uri, 1080) { bytes, why ->
                if (bytes == null) {
                    tellPhoto(why ?: "Could not read that photo.")
                    return@prepare
                }
                showPublishSheet(
                    ctx,
                    "Photo \u00b7 ${ctxName() ?: "brand"}",
                    { caption, then ->
                        Api.publishBrandPhoto(ctx, orgId, caption, bytes, "image/jpeg", ctxKind() ?: "organization", then)
                    },
                    { reload() },
                )
            }
        }
        // open returning false means no picker could start.
        if (!started) tellPhoto("No app on this phone can pick a photo.")
    }

    /**
     * Checks in order: club brand, then any other brand (both limit 24), then the stored user id,
     * then the id from Api.me, and last a 401 error result.
     */
    override fun load(then: (Api.Res) -> Unit) {
        // Repainted on each load because the brand may have changed through the pill since header
        // ran.
        paintPublishPhoto()
        val id = ctxId()
        if (id != null && ctxIsClub()) {
            Api.clubPublications(ctx, id, limit = 24, then = then)
            return
        }
        if (id != null) {
            Api.orgPublications(ctx, id, limit = 24, then = then)
            return
        }
        // mytraces: own publications + the players you follow.
        Config.userId(ctx)?.takeIf { it.isNotBlank() }?.let {
            // A blank stored id counts as absent and falls through to Api.me.
            Api.userTraces(ctx, it, then = then); return
        }
        Api.me(ctx) { me ->
            me?.let { str(it, "userId") }?.takeIf { it.isNotBlank() }?.let {
                Api.userTraces(ctx, it, then = then); return@me
            }
            // Reached when me returns nothing or has no non-blank "userId".
            then(Api.Res.Err(401, "Sign in to see your publications"))
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // No "items" array returns null and adds nothing; an empty array adds the empty state and
        // returns "".
        val items = ok.json?.optJSONArray("items") ?: return null
        val brandScope = ctxId() != null
        if (items.length() == 0) {
            into.addView(
                ctx.uiPartEmpty(
                    R.drawable.ic_traces,
                    "Nothing published yet",
                    if (brandScope) "Publish a photo above — it shows up here."
                    else "Publish a result from a finished match or your statistics — it shows up here.",
                ),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) },
            )
            return ""
        }
        ownerId = Config.userId(ctx)
        // Without "total" the count falls back to the item count, and the head gets null instead
        // of a number. Example: 24 items with total 60 shows 60 and later the "Showing the latest
        // 24" note.
        val total = ok.json?.optInt("total", items.length()) ?: items.length()
        val totalKnown = ok.json?.has("total") == true
        into.addView(dsCountHead(
            ctx,
            if (brandScope) ctxName() ?: "Brand publications" else "Your publications",
            total.takeIf { totalKnown },
            if (brandScope) 24 else 18,
        ))

        // Traces tile grid: 6-across on a landscape tablet, 4 portrait, 3 on a phone.
        val cols = when { !isTablet(ctx) -> 3; isLandscape(ctx) -> 6; else -> 4 }
        val gap = ctx.dp(6)
        // Example at density 2 on a 1080 px content width with 3 columns: gap 12, so (1080 − 64 −
        // 24) / 3 = 330 px per square tile.
        val side = (contentWidthPx(ctx) - ctx.dp(32) - gap * (cols - 1)) / cols
        var row: LinearLayout? = null
        // Rows break on the raw index: a new horizontal row starts at each multiple of cols, the
        // first row has no top margin, and every tile after a row's first gets a left gap.
        for (i in 0 until items.length()) {
            val t = items.optJSONObject(i) ?: continue
            if (i % cols == 0) {
                row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                into.addView(
                    row,
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (i == 0) 0 else gap },
                )
            }
            row?.addView(
                tile(t, side),
                LinearLayout.LayoutParams(side, side).apply { if (i % cols != 0) leftMargin = gap },
            )
        }
        // The note appears only when the server reports more than it sent.
        if (total > items.length()) {
            into.addView(
                ctx.label("Showing the latest ${items.length()} — open one to scroll all.",
                    13.5f, 0xFF8A94AD.toInt()).apply {
                    setPadding(ctx.dp(2), ctx.dp(12), 0, 0)
                },
            )
        }
        return ""
    }

    /** One publication tile — the image cell; tapping opens FeedScreen focused on it. */
    private fun tile(t: JSONObject, size: Int): View {
        // The outline provider plus clipToOutline round the corners of the image and every overlay
        // at 12 dp.
        val tile = FrameLayout(ctx).apply {
            background = homeWell(ctx, 12)
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, v.context.dpf(12))
                }
            }
            clipToOutline = true
        }
        val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        tile.addView(img, FrameLayout.LayoutParams(-1, -1))

        // A hydrated repost shows the reposted trace's media.
        val repostOf = t.optJSONObject("repostOf")
        // "tombstone" marks a deleted repost and adds the "Removed" overlay; "hydrated" takes the
        // nested "trace" as source; otherwise the post itself is the source.
        val deleted = repostOf?.let { str(it, "kind") } == "tombstone"
        val source = (if (repostOf?.let { str(it, "kind") } == "hydrated") repostOf.optJSONObject("trace") else null) ?: t
        val media = orderedTraceMedia(source.optJSONArray("media")).firstOrNull()
        // A trace card is only built when there is no media.
        val card: TraceCard? = if (media == null) {
            source.optJSONObject("traceEditorPayload")?.let { traceCardFrom(JsonObjView(it)) }
        } else null
        // Thumbnail: a video's posterUrl, other media's url, the source's posterUrl when there is
        // neither media nor card, and null when the card's statistic is shown.
        val thumb = if (media == null) {
            if (card != null) null else str(source, "posterUrl")
        } else if (str(media, "kind") == "video") str(media, "posterUrl") else str(media, "url")
        Images.into(img, thumb, size)

        if (deleted) {
            val pill = caption(ctx, "Removed", 0xFF8A94AD.toInt(), 10.5f).apply { gravity = Gravity.CENTER }
            tile.addView(pill, FrameLayout.LayoutParams(-1, -1))
        }

        // Tiles without media show the trace card's headline statistic over a backdrop.
        if (media == null && card != null) {
            val stats = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(ctx.dp(8), ctx.dp(8), ctx.dp(8), ctx.dp(8))
            }
            val hero = number(ctx, card.hero, 19f, 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            stats.addView(hero)
            if (card.heroLabel.isNotBlank()) {
                stats.addView(
                    caption(ctx, card.heroLabel, 0xFF8A94AD.toInt(), 10.5f).apply {
                        gravity = Gravity.CENTER
                        uiFitOneLine(this, 10.5f)
                        setPadding(0, ctx.dp(4), 0, 0)
                    },
                )
            }
            // Each add at index 0 goes underneath, so from the bottom up: PhotoFill backdrop, 55%
            // dark scrim, stats, then the image (given a null thumbnail here) and any Removed
            // pill.
            tile.addView(stats, 0, FrameLayout.LayoutParams(-1, -1))
            tile.addView(
                View(ctx).apply { setBackgroundColor(T.alpha(0xFF05070B.toInt(), 0.55)) },
                0,
                FrameLayout.LayoutParams(-1, -1),
            )
            tile.addView(
                PhotoFill(ctx, tileBackdropFor(source.optString("id")), 0f, 0f),
                0,
                FrameLayout.LayoutParams(-1, -1),
            )
        }

        // Tap target: no listener for a blank id; a club-scoped or brand feed when a brand is set;
        // otherwise the post's "userId", then ownerId, and no listener if both are blank.
        val postId = t.optString("id")
        val brand = ctxId()
        when {
            postId.isBlank() -> Unit
            brand != null && ctxIsClub() -> tile.setOnClickListener {
                nav?.let { n -> n.push(FeedScreen(ctx, n, null, postId, clubId = brand)) }
            }
            brand != null -> tile.setOnClickListener {
                nav?.let { n -> n.push(FeedScreen(ctx, n, null, postId, brand)) }
            }
            else -> (str(t, "userId") ?: ownerId)?.takeIf { it.isNotBlank() }?.let { uid ->
                tile.setOnClickListener {
                    nav?.let { n -> n.push(FeedScreen(ctx, n, uid, postId)) }
                }
            }
        }
        return tile
    }
}
