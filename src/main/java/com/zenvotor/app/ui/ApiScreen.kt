package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf

import org.json.JSONArray

/**
 * A screen that loads one API answer and shows it. This base handles the frame around every such screen: the loading
 * line, sign-in on a 401, a quiet no-access state on 403/404, an error state with a retry on anything else.
 * A screen supplies its request in load, and its rows in fill.
 *
 * fill reports by its return value: null means the answer was empty, which shows emptyText (and emptyArt, if any);
 * "" hides the status line; any other string replaces the note on the status line.
 *
 * reload is public so an action can refresh the screen it is already showing; pull to refresh uses it.
 */
abstract class ApiScreen(
    ctx: Context,
    private val heading: String,
    /** What the status line says when fill reports an empty answer. */
    private val emptyText: String,
    protected val nav: Nav? = null,
    /** Art drawn under the status line when fill reports an empty answer. */
    private val emptyArt: Int? = null,
) : Screen(ctx) {

    protected val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val status = label(ctx, "Loading…", 12f, 0x52FFFFFF)
    private val signIn = uiPrimary(ctx, "Sign in") { nav?.go("login") }
    private var pull: PullRefresh? = null
    private var generation = 0
    private var lastOk: Api.Res.Ok? = null
    private var reloading = false

    /** When the screen last loaded, and whether it has loaded at all. */
    private var loadedAt = 0L
    private var loadedOnce = false

    // The signature of the last answer that was built into the screen; an in-place refresh with the same one is skipped.
    private var lastSig: String? = null

    override fun view(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The title leads; a subtitle or hero art switches to the hero header.
        if (heading.isNotBlank()) {
            val title = heading.replaceFirstChar { it.uppercase() }
            if (subtitle == null && heroArt == null) {
                col.addView(uiScreenTitle(ctx, title))
            } else {
                col.addView(
                    dsHeroHeader(ctx, title, subtitle, heroArt),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                )
            }
        }
        header(col)
        status.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 2), 0)
        // A screen that reports its own state turns the status line off.
        if (showsStatus) col.addView(free(status))
        signIn.visibility = View.GONE
        col.addView(signIn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        col.addView(content)
        footer(col)
        val scroll = screenScroll(ctx, col)
        // Dragging the scroll hides the keyboard and clears focus from a focused EditText.
        if (hideKeyboardOnDrag) scroll.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_MOVE) {
                (ctx as? Activity)?.currentFocus
                    ?.takeIf { it is EditText }
                    ?.let {
                        (ctx as Activity).getSystemService(Context.INPUT_METHOD_SERVICE)
                            .let { im -> im as? InputMethodManager }
                            ?.hideSoftInputFromWindow(v.windowToken, 0)
                        it.clearFocus()
                    }
            }
            // Returning false leaves the drag to the scroll view, so scrolling still works.
            false
        }
        // Every screen is a scroll, so pull to refresh wraps it here.
        val p = PullRefresh(ctx, scroll)
        p.onRefresh = { reload() }
        pull = p
        return p.also { Perf.tagScreen(it, perfName) }
    }

    /** The screen's name for performance tagging: its class name, or "ApiScreen" when that is empty. */
    protected val perfName : String get() = javaClass.simpleName.ifEmpty { "ApiScreen" }

    protected open val subtitle: String? = null

    protected open val heroArt: Int? = null

    protected open val hideKeyboardOnDrag = false

    /** Whether the status line is shown. A screen that reports its own state sets this false. */
    protected open val showsStatus = true

    /** Load on first show, or again once the last load is older than ninety seconds. */
    override fun onShow() {
        // For example, a load at t and a show at t + 100 000 ms is stale. A show at t + 60 000 ms
        // is not.
        val stale = System.currentTimeMillis() - loadedAt > 90_000L
        if (!loadedOnce || stale) reload()
    }

    /** The body of the no-access state shown on 403/404. */
    protected open val noAccessBody: String = "It may have been removed, or it isn't open to you."

    /** Show a snackbar over this screen's content. */
    protected fun snack(text: String, color: Int = 0xFFF2F5F9.toInt(), action: String? = null, onAction: (() -> Unit)? = null) {
        uiSnackbar(content, text, color, action, onAction)
    }

    /** Force the next show to refresh. */
    fun markStale() { loadedAt = 0L }

    /** Reload without clearing the screen; only a successful answer from the latest request is shown, and one whose
     * signature matches the last shown answer is skipped. */
    protected fun refreshInPlace() {
        // Before the first reload there is nothing to refresh in place, and no generation to
        // compare against.
        if (!loadedOnce || reloading) return // not yet shown: the first onShow loads it; a reload in flight will draw
        val g = ++generation
        load { result ->
            if (g != generation || result !is Api.Res.Ok) return@load
            // Only a successful answer from the latest request reaches this point. An error during
            // an in-place refresh leaves the shown rows as they are and does not move loadedAt.
            loadedAt = System.currentTimeMillis()
            val sig = refreshSignature(result)
            // A null signature always rebuilds. lastSig is written in handle, so a matching
            // signature means this exact answer is already on screen.
            if (sig == null || sig != lastSig) {
                Perf.rebuild(ctx, perfName, "auto")
                handle(result)
            }
        }
    }

    /** The signature `refreshInPlace` compares an answer against; null means every answer rebuilds. */
    protected open fun refreshSignature(ok: Api.Res.Ok): String? = ok.raw
    private val autoHandler = Handler(Looper.getMainLooper())
    private var autoEvery = 0L
    private var autoWhen: () -> Boolean = { true }
    private val autoTick = object : Runnable {
        override fun run() {
            // stopAutoRefresh sets this to zero, which ends a tick that was already posted.
            if (autoEvery <= 0) return
            if (content.windowVisibility == View.VISIBLE && content.isShown && autoWhen())
                refreshInPlace()
            // This re-posts even while hidden, so refreshing resumes once the screen is visible
            // again. Only autoEvery at zero or below ends the loop.
            autoHandler.postDelayed(this, autoEvery)
        }
    }

    /** Refresh in place every `everyMs` while the screen is visible and `onlyWhen` holds. */
    protected fun autoRefresh(everyMs: Long, onlyWhen: () -> Boolean = { true }) {
        autoEvery = everyMs; autoWhen = onlyWhen
        // Removing the pending tick first keeps a second call from running two loops at once.
        autoHandler.removeCallbacks(autoTick); autoHandler.postDelayed(autoTick, everyMs)
    }
    protected fun stopAutoRefresh() { autoEvery = 0L; autoHandler.removeCallbacks(autoTick) }

    // A layout change can change the width the cards can use; screens that need it refill from the last answer.
    protected open val refillOnLayoutChange = false
    override fun onLayoutChanged(visible: Boolean) {
        // Before the first successful answer there is nothing to refill from.
        val ok = lastOk ?: return
        if (refillOnLayoutChange) handle(ok)
    }

    /** Clear the screen, show the loading state and load again; only the latest request's answer is shown. */
    fun reload() {
        // Setting this marks the screen as loaded, which refreshInPlace checks before it runs.
        loadedOnce = true
        reloading = true
        val g = ++generation
        status.text = "Loading…"
        status.visibility = View.VISIBLE
        status.setTextColor(0x52FFFFFF)
        signIn.visibility = View.GONE
        // The old rows go before the loading placeholder is added, so the two never show together.
        content.removeAllViews()
        loading(content)
        load { r ->
            loadedAt = System.currentTimeMillis()
            pull?.done()
            // The counter lets only the latest reload build the screen. An older answer that lands
            // late still stamps loadedAt and stops the pull spinner, but it is never drawn.
            if (g == generation) {
                reloading = false
                Perf.rebuild(ctx, perfName, "load")
                handle(r)
            }
        }
    }

    /** A titled section added to `into`, with `reserve` filling its placeholder until [fillDeferred] fills it. */
    protected fun deferred(into: LinearLayout, title: String, reserve: (LinearLayout) -> Unit): LinearLayout {
        val holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        holder.addView(uiSectionHead(ctx, title.replaceFirstChar { it.uppercase() }))
        reserve(holder)
        into.addView(holder, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return holder
    }

    protected fun reserveOneLine(holder: LinearLayout) {
        holder.addView(label(ctx, "Loading…", 12f, 0x52FFFFFF))
    }

    /** Replace everything under the section head with `body`; when it shows nothing, show `emptyNote` instead. */
    protected fun fillDeferred(holder: LinearLayout, body: (LinearLayout) -> Boolean, emptyNote: String) {
        // Child 0 is the section head added by deferred, so only the reserve or an earlier body is
        // removed.
        while (holder.childCount > 1) holder.removeViewAt(1)
        if (!body(holder)) holder.addView(label(ctx, emptyNote, 12f, 0x52FFFFFF))
    }

    /**
     * A screen doing its own async work captures this number and checks it with isCurrent before
     * drawing, as reload does.
     */
    protected fun generationNow(): Int = generation

    protected fun isCurrent(g: Int): Boolean = g == generation

    /** Lets a screen show its own state for an error (other than 401); returns true when it did. */
    protected open fun failed(into: LinearLayout, err: Api.Res.Err): Boolean = false

    protected open fun header(into: LinearLayout) {}

    protected open fun footer(into: LinearLayout) {}

    /** Placeholder content shown while a reload is in flight. */
    protected open fun loading(into: LinearLayout) {}

    /** Start the request and call `then` with the result. */
    protected abstract fun load(then: (Api.Res) -> Unit)

    /** Render the answer into `into`: null for an empty answer, "" to hide the status line, or a note to show. */
    protected abstract fun fill(into: LinearLayout, ok: Api.Res.Ok): String?

    /** One array from the answer: a bare array body is it, an object carries it under the first of [keys] that is an
     *  array. null when none is. */
    protected fun Api.Res.Ok.arrayOf(vararg keys: String): JSONArray? = when {
        // A bare array body wins, and the keys are not consulted.
        array != null -> array
        else -> json?.let { o -> keys.firstNotNullOfOrNull { o.optJSONArray(it) } }
    }

    private fun handle(r: Api.Res) {
        // Anything a previous fill left behind goes first.
        content.removeAllViews()
        when (r) {
            is Api.Res.Err -> {
                // Clearing the signature after an error makes the next in-place refresh rebuild,
                // even if its answer matches the one shown before the error.
                lastSig = null
                lastOk = null
                // A screen may show its own state for the error; then the status line is hidden.
                if (r.code != 401 && failed(content, r)) {
                    status.visibility = View.GONE
                    return
                }
                status.text = r.message
                status.visibility = View.VISIBLE
                status.setTextColor(if (r.code != 401) 0xFFF87171.toInt() else 0xFFE0A800.toInt())
                if (r.code == 401) {
                    status.text = "Sign in to see this."; status.visibility = View.VISIBLE; signIn.visibility = View.VISIBLE
                } else if (r.code != 403 && r.code != 404) {
                    // Any other failure gets the error state with a retry, and the message under it for server codes.
                    status.visibility = View.GONE
                    content.addView(uiErrorState(ctx) { reload() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    // A code of zero or below gets only the error state, with no message line
                    // under it.
                    if (r.code > 0) content.addView(
                        label(ctx, r.message, 13.5f, 0x52FFFFFF).apply { gravity = Gravity.CENTER; setPadding(dp(ctx, 16), 0, dp(ctx, 16), dp(ctx, 8)) },
                    )
                } else {
                    // 403/404: a quiet no-access state.
                    status.visibility = View.GONE
                    content.addView(
                        uiEmptyState(ctx, R.drawable.ic_lock, "This isn't open to you", noAccessBody),
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                    )
                }
            }
            is Api.Res.Ok -> {
              // This is kept for onLayoutChanged. It is set before fill runs, so an answer whose
              // fill throws is still the one a layout change refills from.
              lastOk = r
              // A signature that throws counts as none.
              lastSig = runCatching { refreshSignature(r) }.getOrNull()
              // A fill that throws rolls back its half-built rows and offers a retry.
              val shortfall = try { fill(content, r) } catch (t: Throwable) {
                content.removeAllViews(); status.setTextColor(0xFFE0A800.toInt())
                status.text = "This screen could not draw that answer."
                status.visibility = View.VISIBLE
                content.addView(uiSecondary(ctx, "Retry") { reload() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
                return
              }
              uiRelaxBaselines(content)
              // A null result shows emptyText, "" hides the line, and any other string is shown as
              // the note.
              status.setTextColor(0x52FFFFFF); status.text = shortfall ?: emptyText; status.visibility = if (shortfall == "") View.GONE else View.VISIBLE
              // An empty answer gets its art.
              if (shortfall == null && emptyArt != null)
                content.addView(ctx.emptyArt(emptyArt), LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 148)).apply { topMargin = dp(ctx, 10) })
            }
        }
    }
}
