/*
 * Builds the Plan screen: view() stacks a hero header above a list container and starts load(),
 * which fills that container once Api.myPlan calls back. The response decides which of the Free,
 * Premium and Organizer cards count as current and which show their items as held. load() and
 * planCard share the glowUsed flag, so only the first current card gets the selected glass
 * background. A failed request replaces the list with an error state whose retry calls load()
 * again.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.PLAN_FREE_ITEMS
import com.zenvotor.app.core.PLAN_ORGANIZER_ITEMS
import com.zenvotor.app.core.PLAN_PREMIUM_ITEMS
import com.zenvotor.app.net.Api

// ── Your plan ── what's in Free, Premium and the Organizer package. Plans are
// turned on by the team; there is nothing to buy in the app.
class PlanScreen(ctx: Context, private val nav: Nav) : Screen(ctx) {
    override val parentTitle = "settings"
    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // "Your plan" glows on exactly one card; reset on every load.
    private var glowUsed = false

    /**
     * Every call starts a fresh load() before returning the scroll wrapper, so the plan data is
     * fetched again whenever the view is built.
     */
    override fun view(): View {
        val v = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        v.addView(dsHeroHeader(ctx, "Plan", "What's in Free, Premium and the Organizer package.", R.drawable.home_achievements),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        v.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        load(); return screenScroll(ctx, v)
    }

    private fun load() {
        // The skeleton stays as a placeholder until the callback clears the list.
        list.removeAllViews(); list.addView(uiSkeleton(ctx, 320))
        Api.myPlan(ctx) { r ->
            list.removeAllViews(); glowUsed = false
            // Any result that is not Api.Res.Ok shows the error state, and return@myPlan ends the
            // callback without adding any cards.
            val j = (r as? Api.Res.Ok)?.json ?: run {
                list.addView(uiErrorState(ctx, "Couldn't load your plan", "Please check your connection and try again.") { load() }); return@myPlan
            }
            val premium = j.optBoolean("playerPremium", false)
            val org = j.optJSONObject("organizer")
            // Organizer counts only when the "organizer" object exists and its "active" flag is
            // true; a missing object yields null, which fails the == true check.
            val organizer = org?.optBoolean("active", false) == true
            // Free is current only when neither paid plan is active, and it is always held, so its
            // items never show locks.
            list.addView(planCard(R.drawable.ic_person, "Free", "Play, track your progress and follow friends.",
                PLAN_FREE_ITEMS, current = !premium && !organizer, held = true, badge = false))
            list.addView(planCard(R.drawable.ic_star, "Premium", "For players: analysis of your game.",
                PLAN_PREMIUM_ITEMS, current = premium, held = premium, badge = false), gap())
            // If both premium and organizer are true, both cards are current and both show the
            // "Your plan" pill, but only Premium glows because it is added first.
            list.addView(planCard(null, "Organizer package", "For brands and clubs: run as many events as you need.",
                PLAN_ORGANIZER_ITEMS, current = organizer, held = organizer, badge = true), gap())
            // The transparency note: the team turns plans on for now.
            list.addView(planTeamNote(ctx), gap())
        }
    }

    /**
     * gap() returns new params on each call. The Free card is added without one, so it sits
     * directly under the list's top.
     */
    private fun gap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(ctx, 10) }

    // One plan as a glass card: icon or badge, title and an optional "Your plan"
    // pill, the promise line, and the included items as check rows (locked when
    // the plan isn't held).
    private fun planCard(icon: Int?, title: String, sub: String, items: List<String>,
                         current: Boolean, held: Boolean, badge: Boolean): View {
        val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Only one plan card wears the "Your plan" glow — the first match.
        val glow = current && !glowUsed
        if (glow) glowUsed = true
        card.background = if (glow) SelectedGlass(dpf(ctx, 18), dpf(ctx, 1.2f)) else dsGlass(ctx, 18)
        card.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))

        val head = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL }
        if (badge) head.addView(OrganizerBadgeView(ctx), LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)).apply {
            leftMargin = dp(ctx, 8); rightMargin = dp(ctx, 8)
        })
        else if (icon != null) head.addView(dsIconTile(ctx, icon,
            if (title == "Premium") -210097 else -6591489, 44, 22),
            LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
        // The title takes the remaining width with weight 1f, which pushes the pill to the row's
        // end.
        head.addView(label(ctx, title, 16f, -854535, true).also { uiFitOneLine(it, 14f) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The pill follows current rather than glow, so it can appear on more than one card.
        if (current) head.addView(dsStatusPill(ctx, R.drawable.ic_check, "Your plan", -6591489))
        card.addView(head)

        card.addView(label(ctx, sub, 13.5f, -7695187),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(ctx, 10) })
        // The first item sits 12dp below the promise line and later items 8dp apart; held is
        // passed as planCheckRow's on flag.
        items.forEachIndexed { i, it ->
            card.addView(planCheckRow(ctx, it, held), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(ctx, if (i == 0) 12 else 8) })
        }
        return card
    }
}
