/*
 * Builds a dismissible card that offers a newer app version and keeps it in step with a stored
 * JSON verdict. load first binds the stored verdict. When a check is due, it fetches the latest
 * verdict, stores it with the check time and binds again. bind keeps the parsed offer in `offer`,
 * which both tap handlers read. open sends a view intent for its url, and dismiss records its
 * versionCode, which bind later passes to appUpdateShown.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.BuildConfig
import com.zenvotor.app.Config
import com.zenvotor.app.core.AppUpdateOffer
import com.zenvotor.app.core.appUpdateCheckDue
import com.zenvotor.app.core.appUpdateShown
import com.zenvotor.app.core.appUpdateSubline
import com.zenvotor.app.core.parseAppUpdate
import com.zenvotor.app.net.Api
import org.json.JSONObject

/**
 * Non-blocking upgrade offer.
 *
 * It ONLY shows when the parsed offer passes [appUpdateShown] for this build and
 * the dismissed version. Hidden otherwise.
 *
 * Renders the cached verdict first, refreshes only when [appUpdateCheckDue] says so,
 * and NEVER downloads — tapping opens the offer's external URL.
 *
 * Call [load]; it shows/hides itself.
 */
internal class AppUpdateStrip(private val ctx: Context) {

  val view: View

  private val title: TextView
  private val sub: TextView
  private val update: TextView
  private val close: TextView

  /**
   * The last parsed verdict, or null. It is replaced on every bind, even when the card stays
   * hidden.
   */
  private var offer: AppUpdateOffer? = null

  init {
    title = label(ctx, "", 14f, 0xFFF2F5F9.toInt(), bold = true).apply {
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }
    sub = label(ctx, "", 12f, 0x99FFFFFF.toInt()).apply {
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }

    update = label(ctx, "Update", 13.5f, 0xFF05070B.toInt(), bold = true).apply {
      gravity = Gravity.CENTER
      minHeight = dp(ctx, 36)
      setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6))
      background = rectRipple(
        ctx,
        dpf(ctx, 10),
        GradientDrawable().apply { cornerRadius = dpf(ctx, 10); setColor(0xFF22D3EE.toInt()) },
      )
      isClickable = true
      setOnClickListener { open() }
    }

    close = label(ctx, "✕", 13.5f, 0x99FFFFFF.toInt()).apply {
      gravity = Gravity.CENTER
      contentDescription = "Hide until the next version"
      minWidth = dp(ctx, 36)
      minHeight = dp(ctx, 36)
      isClickable = true
      setOnClickListener { dismiss() }
    }

    view = uiToneCard(ctx, UiCardTone.ACCENT).apply {
      setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10))

      val textCol = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(free(title))
        addView(free(sub))
      }
      addView(
        row(ctx, 0, dp(ctx, 10)).apply {
          gravity = Gravity.CENTER_VERTICAL
          // Width 0 with weight 1 gives the text column only the leftover width, so long titles
          // ellipsize while the Update and close buttons keep their size.
          addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
          addView(free(update), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
          addView(free(close), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        },
      )
      // Taps on the card and on Update both call open; the clickable close button takes its own
      // taps, so dismissing never also opens the URL.
      isClickable = true
      setOnClickListener { open() }
      // Starts hidden until a bind finds an offer to show.
      visibility = View.GONE
    }
  }

  /** Offline-safe: paint any cached verdict immediately, then refresh when a check is due. */
  fun load() {
    // A stored string that is not valid JSON becomes null instead of throwing, and bind then hides
    // the card.
    val cached = Config.appUpdateLatest(ctx)?.let { runCatching { JSONObject(it) }.getOrNull() }
    bind(cached)

    // The time is taken before the request and saved with the reply, so the stored check time is
    // when the check started.
    val now = System.currentTimeMillis()
    if (!appUpdateCheckDue(Config.appUpdateCheckedAt(ctx), now)) return
    // Only an Ok reply with a JSON body replaces the stored verdict and check time; any other
    // result leaves both unchanged.
    Api.call(ctx, "/app/android/latest", "GET", null, false) { r ->
      if (r is Api.Res.Ok) {
        r.json?.let { j ->
          Config.setAppUpdateLatest(ctx, j.toString(), now)
          bind(j)
        }
      }
    }
  }

  private fun bind(json: JSONObject?) {
    val verdict = parseAppUpdate(json)
    offer = verdict

    // Because of the null test here, verdict is non-null whenever shows is true, which the !!
    // below relies on.
    val shows = verdict != null &&
      appUpdateShown(verdict, BuildConfig.VERSION_CODE, Config.appUpdateDismissed(ctx))
    if (shows) {
      title.text = "New version ${verdict!!.versionName}"
      sub.text = appUpdateSubline(verdict)
      view.visibility = View.VISIBLE
    } else {
      view.visibility = View.GONE
    }
  }

  private fun open() {
    val o = offer ?: return
    // Failures from startActivity, such as no activity handling the URL, are swallowed, so the tap
    // then does nothing.
    runCatching {
      ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(o.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }

  private fun dismiss() {
    val o = offer ?: return
    // Only the versionCode is stored, and the card is hidden at once rather than on the next bind.
    Config.setAppUpdateDismissed(ctx, o.versionCode)
    view.visibility = View.GONE
  }
}
