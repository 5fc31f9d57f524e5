/*
 * Builds the plan widgets shared across the app, all drawn with the same labels, icons and glass
 * helpers. Every tappable path here, whether the badge, the usage line or the limit sheet's
 * primary button, ends in organizerPackageSheet, which lists PLAN_ORGANIZER_ITEMS as held.
 * planCheckRow and planTeamNote are also used by PlanScreen's cards, so a change to either alters
 * both the screen and the sheets.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.PLAN_ORGANIZER_ITEMS
import com.zenvotor.app.core.PlanPart
import com.zenvotor.app.core.planLimitTitle

/**
 * The Organizer package badge, [sizeDp] square. Tapping it opens the package
 * sheet.
 */
fun organizerBadge(ctx: Context, sizeDp: Int = 16): View = OrganizerBadgeView(ctx).apply {
    // The params are LinearLayout params, so the badge expects a LinearLayout parent; by default
    // it is a 16dp square.
    layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
    // The listener uses the view's own context at tap time.
    isClickable = true; setOnClickListener { organizerPackageSheet(context) }
}

/** The plan line: "Free plan · limits as plain words", each full limit rendered
 *  in the warm color. With organizer=true it shows the badge and "Organizer
 *  package" instead. Taps through to the package sheet. */
fun planUsageLine(ctx: Context, organizer: Boolean, parts: List<PlanPart>): View {
    return row(ctx, 0, dp(ctx, 8)).apply {
        // The 48dp minimum height keeps the row a comfortable touch target even when its text is a
        // single short line.
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 48)
        background = rectRipple(ctx, dpf(ctx, 12), dsGlass(ctx, 12))
        setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        // The whole row is clickable, and both branches, the organizer one included, open the
        // package sheet.
        isClickable = true; setOnClickListener { organizerPackageSheet(ctx) }
        if (organizer) {
            addView(OrganizerBadgeView(ctx), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
            addView(label(ctx, "Organizer package", 14f, -854535).apply { typeface = MEDIUM },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        } else {
            // With an empty parts list, the line reads just "Free plan".
            val sb = SpannableStringBuilder("Free plan")
            for (p in parts) {
                sb.append("  ·  ")
                // The start index s is recorded before the text is appended, so the span covers
                // only this part's text and not the separator. For example, with parts A (full)
                // and B (not full), the line reads "Free plan  ·  A  ·  B" and only "A" is
                // colored.
                val s = sb.length; sb.append(p.text)
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended after it
                // on later loop passes.
                if (p.full) sb.setSpan(ForegroundColorSpan(-210097), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            addView(TextView(ctx).apply { text = sb; setTextColor(-1711276033); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // The trailing chevron is added in both branches.
        addView(icon(ctx, R.drawable.ic_chevron_right, 1392508927, 16),
            LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
    }
}

/**
 * The sheet shown when a plan limit is hit: the title for [code], the server's
 * [message] as the body under an outlined warm "!", and "See what's included",
 * which leads to the package sheet.
 */
/** The same, called on the context, as MainActivity calls it when the backend refuses for the plan. */
@JvmName("planLimitSheetOn") fun Context.planLimitSheet(code: String?, message: String) = planLimitSheet(this, code, message)

fun planLimitSheet(ctx: Context, code: String?, message: String) {
    // code may be null and goes to planLimitTitle as is. The message is shown exactly as given.
    uiFormSheet(ctx, planLimitTitle(code)) { panel, close ->
        // Outlined warm "!" in a circle.
        val crop = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(T.alpha(-210097, 0.12))
                // maxOf(1, …) keeps the stroke at least one pixel wide when the dp conversion
                // rounds down to zero.
                setStroke(maxOf(1, dp(ctx, 1.5)), T.alpha(-210097, 0.6))
            }
            addView(label(ctx, "!", 19f, -210097, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // The circle is a fixed 52dp square centered in the panel.
        panel.addView(crop, LinearLayout.LayoutParams(dp(ctx, 52), dp(ctx, 52)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(ctx, 8)
        })
        panel.addView(label(ctx, message, 14f, -1711276033).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
        // close() runs first, so the limit sheet is dismissed before the package sheet opens.
        panel.addView(uiPrimary(ctx, "See what's included") { close(); organizerPackageSheet(ctx) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 24) })
        panel.addView(uiSecondary(ctx, "Not now") { close() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
    }
}

/**
 * The Organizer package sheet: an info-only sheet fed by the shared
 * PLAN_ORGANIZER_ITEMS list, the same one the Plan screen shows.
 * planLimitSheet leads here.
 */
fun organizerPackageSheet(ctx: Context) {
    uiFormSheet(ctx, "Organizer package") { panel, close ->
        panel.addView(row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(OrganizerBadgeView(ctx), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
            addView(label(ctx, "Everything you need to run your tournaments, leagues and club nights.",
                14f, -1711276033), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        // Every item is drawn as held whatever the user's plan, because this sheet only describes
        // the package.
        for (it in PLAN_ORGANIZER_ITEMS) {
            panel.addView(planCheckRow(ctx, it, on = true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        }
        panel.addView(planTeamNote(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16) })
        panel.addView(uiSecondary(ctx, "Got it") { close() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
    }
}

// One capability line: held → a circled ✓, not held → a muted lock.
fun planCheckRow(ctx: Context, text: String, on: Boolean): View = row(ctx, 0, dp(ctx, 10)).apply {
    gravity = Gravity.CENTER_VERTICAL
    if (on) addView(FrameLayout(ctx).apply {
        background = GradientDrawable().apply {
            // The oval has a stroke and no fill, so the check sits in an outlined circle.
            shape = GradientDrawable.OVAL; setStroke(maxOf(1, dp(ctx, 1.5)), -1711276033)
        }
        addView(icon(ctx, R.drawable.ic_check, -1711276033, 12), FrameLayout.LayoutParams(dp(ctx, 12), dp(ctx, 12), Gravity.CENTER))
    }, LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
    else addView(icon(ctx, R.drawable.ic_lock, 1392508927, 18), LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 18)))
    // The label color also changes when the item is not held, matching the dimmed lock.
    addView(label(ctx, text, 13.5f, if (on) -854535 else -1711276033),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
}

// The transparency note under a plan table: nothing to buy in the app, the team
// switches plans on — an info icon and a muted line.
fun planTeamNote(ctx: Context): View = row(ctx, 0, dp(ctx, 10)).apply {
    gravity = Gravity.CENTER_VERTICAL
    // It uses the homeWell background with 12 passed, rather than the glass used by the cards, so
    // the note reads as a separate panel.
    background = homeWell(ctx, 12)
    setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
    addView(icon(ctx, R.drawable.ic_info, -1711276033, 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
    addView(label(ctx, "Premium and the Organizer package are turned on by the Flightline team for now. " +
        "There is nothing to buy in the app.", 13.5f, -1711276033),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
}
