/*
 * Builds a form for a private quick tournament: game settings picked from chip rows and a player
 * picker fed by a roster fetched once and filtered locally. The shared state is `picked`, `pool`,
 * `busy` and `madeId`. Each change goes through `redraw`, which rebuilds `body` and then calls
 * `paintPrimary` to update the pinned button and its hint. Creating runs as a chain of callbacks:
 * create the tournament, open its registration, add and register each picked player in order, then
 * start it and open its event card. `busy` blocks a second tap and the back gesture while that
 * chain runs.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.asKotlinRandom

import org.json.JSONArray
import org.json.JSONObject

// One-screen multi-player quick match: name, format and players.
class CreateTournamentScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {
    override val parentTitle = "leagues & tournaments"
    /**
     * An empty name is not an error; `create` falls back to `defaultName` at send time.
     */
    private val name = eventField(ctx, "", InputType.TYPE_CLASS_TEXT)
    // The created tournament's id once made. From then on [primary] reads "Open tournament".
    private var madeId: String? = null
    private val search = eventField(ctx, "Search players by name or username", InputType.TYPE_CLASS_TEXT)
    private val primary = UiPrimaryButton(ctx, "Create tournament", { onPrimary() }).also { b ->
        // A blocked tap points at the search, where the missing players come from.
        b.setOnBlockedTap {
            search.requestFocus()
        }
    }
    /**
     * Hint shown under the button only while nothing is created and fewer than two players are
     * picked; `paintPrimary` hides it when its text is empty.
     */
    private val need = ctx.label("", 12f, 0x52FFFFFF).apply {
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, ctx.dp(8))
    }
    /**
     * The "cricket" value is not a number, so `create` sends 501 as `starting_score` for it and
     * adds `game_type` "cricket".
     */
    private val score = ChipRow(ctx, listOf(
        Triple("301", "301", null), Triple("501", "501", null),
        Triple("1001", "1001", null), Triple("cricket", "Cricket", null)
    ), "501")
    /**
     * Chips 1 to 5, default 3; the chosen value goes out as `legs_to_win`.
     */
    private val legs = ChipRow(ctx, (1..5).map { Triple(it.toString(), it.toString(), null) }, "3")
    /**
     * `create` maps "off" to `sets_to_win` 0, "bo3" to 2 and "bo5" to 3.
     */
    private val sets = ChipRow(ctx, listOf(
        Triple("off", "Off", null), Triple("bo3", "Best of 3", null), Triple("bo5", "Best of 5", null)
    ), "off", false, 12f)

    /**
     * True from the start of `create` until the chain succeeds or `refuse` runs.
     */
    private var busy = false

    private val picked = ArrayList<JSONObject>()
    /**
     * Stays null until the roster answers. A failed or unrecognised response stores null again, so
     * the skeleton rows stay.
     */
    private var pool: JSONArray? = null
    /**
     * Rebuilt wholesale on every `redraw`. `view` places it inside the scrolling column once.
     */
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    override fun view(): View {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(16), 0, ctx.dp(16), ctx.dp(26))
        }
        col.addView(
            dsPageTitle(
                ctx,
                "Quick tournament",
                "Free · up to 16 players · private. The players you pick see it in their Quick tournaments.",
            )
        )

        col.addView(body, LinearLayout.LayoutParams(-1, -2))

        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { // Redraw on every change so the list filters live.
                // Clearing the field in code after an Add also fires this listener, so `markTyped`
                // is only called while the field has focus.
                if (search.hasFocus()) search.markTyped()
                redraw()
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, n: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
        })

        // Drawn before the roster arrives, so the skeleton rows show until `pool` is set.
        draw()
        // The full roster, fetched once; the search filters it locally.
        // The response is either a list or an object holding "users": take either.
        Api.lobbyUsers(ctx) { res ->
            val users = (res as? Api.Res.Ok)?.let { (it.array ?: it.json?.optJSONArray("users")) }
            pool = users
            redraw()
        }

        // The button bar is pinned to the bottom edge; only the form above scrolls.
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 gives the scroll view whatever space the bar leaves.
        root.addView(screenScroll(ctx, col), LinearLayout.LayoutParams(-1, 0, 1f))
        val bar = uiPinnedBar(ctx)
        bar.addView(free(need), LinearLayout.LayoutParams(-1, -2))
        bar.addView(free(primary), LinearLayout.LayoutParams(-1, -2))
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))
        paintPrimary()
        return root
    }

    private fun onPrimary() {
        val made = madeId
        // Once created, the button opens the tournament.
        if (made != null) nav?.openEventCard(ctx, JSONObject().put("id", made)) else create()
    }

    private fun paintPrimary() {
        val created = madeId != null
        primary.setText(if (created) "Open tournament" else "Create tournament")
        // Not ready with fewer than two players; a tap then goes to the blocked-tap handler set
        // above.
        primary.setReady(created || picked.size >= 2)
        primary.setBusy(busy)
        need.text = if (!created && picked.size < 2) "Add at least 2 players." else ""
        need.visibility = if (need.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Back is swallowed while the create chain runs and is allowed otherwise.
     */
    override fun interceptBack(proceed: () -> Unit): Boolean = busy

    /**
     * `post` runs the rebuild after the current callback returns, so the tapped chip or pill is
     * not torn down inside its own click handler.
     */
    private fun redraw() { body.post { body.rebuildKeepingFocus { body.removeAllViews(); draw() } } }

    private fun draw() {
        val made = madeId
        if (made != null) { drawDone(made); return }

        val game = ctx.stepCard(1, "Game", "Score, legs and sets.")

        game.addView(brFormLabel(ctx, "TOURNAMENT NAME"))
        game.addView(fieldBox(ctx, null, null, name), LinearLayout.LayoutParams(-1, -2))
        game.addView(ctx.label("Optional — defaults to \"${defaultName()}\".", 12f, 0xFF8A94AD.toInt()).apply {
            setPadding(ctx.dp(2), ctx.dp(6), 0, 0)
        })

        val gl = brFormLabel(ctx, "GAME"); gl.setPadding(ctx.dp(2), ctx.dp(16), 0, ctx.dp(8)); game.addView(gl)
        game.addView(free(score), LinearLayout.LayoutParams(-1, -2))

        // The label depends on the sets choice; the `onPick` set below redraws so it updates at
        // once.
        val ll = brFormLabel(ctx, if (sets.value == "off") "LEGS — FIRST TO" else "LEGS PER SET — FIRST TO")
        ll.setPadding(ctx.dp(2), ctx.dp(16), 0, ctx.dp(8)); game.addView(ll)
        game.addView(free(legs), LinearLayout.LayoutParams(-1, -2))

        val ss = brFormLabel(ctx, "SETS")
        ss.setPadding(ctx.dp(2), ctx.dp(16), 0, ctx.dp(8)); game.addView(ss)
        game.addView(free(sets), LinearLayout.LayoutParams(-1, -2))
        sets.onPick = { redraw() }
        body.addView(game, gap(16))

        // For example, with three players picked the title reads "Players (3 / 16)".
        val people = ctx.stepCard(2, "Players (${picked.size} / 16)", "From two to sixteen.")

        // The selection sits above the search it came from.
        for (u in ArrayList(picked)) people.addView(pickedRow(u), LinearLayout.LayoutParams(-1, -2))
        // `maxOf` keeps the divider at least 1 px when half a dp rounds down to 0.
        if (picked.isNotEmpty()) people.addView(rowDivider(ctx), LinearLayout.LayoutParams(-1, maxOf(1, ctx.dp(0.5))).apply {
            topMargin = ctx.dp(8)
        })

        people.addView(fieldBox(ctx, R.drawable.ic_people, null, search), LinearLayout.LayoutParams(-1, -2).apply {
            if (picked.isNotEmpty()) topMargin = ctx.dp(10)
        })

        val list = pool
        if (list == null) {
            for (i in 0 until 3) people.addView(uiSkeleton(ctx, 40, 10), LinearLayout.LayoutParams(-1, ctx.dp(40)).apply { topMargin = ctx.dp(10) })
        } else {
            val cand = candidates()
            // The message is chosen by whether anyone is picked, not by whether a query was typed.
            if (cand.isEmpty()) people.addView(ctx.label(if (picked.isEmpty()) "No players added yet. Search above to add players." else "No matching players.", 14f, 0xFF8A94AD.toInt()).apply {
                setPadding(ctx.dp(2), ctx.dp(12), 0, ctx.dp(4))
            })
            for (u in cand) people.addView(candidateRow(u), LinearLayout.LayoutParams(-1, -2))
        }
        body.addView(people, gap(12))
        paintPrimary()
    }

    private fun drawDone(id: String) {
        body.addView(
            uiMessageCard(
                ctx, UiCardTone.PLAIN, R.drawable.ic_trophy, 0x99FFFFFF.toInt(),
                "Tournament created",
                "${picked.size} players added. The boards are already drawn.",
            ), gap(16)
        )
        paintPrimary()
    }

    private fun gap(dp: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(dp) }

    /**
     * `Locale.US` keeps the date digits ASCII whatever the device locale is.
     */
    private fun defaultName() = "Quick Game · ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}"

    // Pickable players: the pool minus those already added, narrowed by the search, capped at 50.
    private fun candidates(): List<JSONObject> {
        val list = pool ?: return emptyList()
        val q = search.text.toString().trim().lowercase()
        // Picked players without an id add nothing here, so they never hide a pool entry.
        val taken = picked.mapNotNull { it.str("id") }.toHashSet()
        val out = ArrayList<JSONObject>(50)
        for (i in 0 until list.length()) {
            val u = list.optJSONObject(i) ?: continue
            val id = u.str("id") ?: continue
            if (id in taken) continue
            // Case-insensitive substring match on either name; for example, the query "ar" matches
            // the username "darts_ar" even when the display name lacks it.
            if (q.isNotEmpty() && !(u.str("displayName") ?: "").lowercase().contains(q) && !(u.str("username") ?: "").lowercase().contains(q)) continue
            out.add(u)
            // Caps the rows built per redraw at 50, even for a large roster.
            if (out.size >= 50) break
        }
        return out
    }

    /**
     * Falls back to the username, then to "player", when a name field is missing.
     */
    private fun who(u: JSONObject) = u.str("displayName") ?: u.str("username") ?: "player"

    private fun candidateRow(u: JSONObject): View = row(ctx, 0, ctx.dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = ctx.dp(56); setPadding(0, ctx.dp(6), 0, ctx.dp(6))
        addView(ctx.faceWithFlag(who(u), 40, u.str("avatarUrl"), u.str("countryCode")))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.label(who(u), 15f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            u.str("username")?.let { addView(ctx.label("@$it", 12f, 0xFF8A94AD.toInt()).apply { maxLines = 1; setPadding(0, ctx.dp(2), 0, 0) }) }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // At 16 picked, every row shows "Full" instead of an Add pill; the handler checks the
        // limit again before adding.
        addView(if (picked.size >= MAX_PLAYERS) ctx.label("Full", 14f, 0xFF8A94AD.toInt()) else dsOutlinePill(ctx, "Add", 0xFF22D3EE.toInt()) {
            // Clearing the search also fires the text listener, which redraws as well.
            if (picked.size < MAX_PLAYERS) { picked.add(u); search.setText(""); redraw() }
        })
    }

    private fun pickedRow(u: JSONObject): View = row(ctx, 0, ctx.dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = ctx.dp(48); setPadding(0, ctx.dp(4), 0, ctx.dp(4))
        addView(ctx.faceWithFlag(who(u), 32, u.str("avatarUrl"), u.str("countryCode")))
        addView(ctx.label(who(u), 15f, 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
        // The player reappears among the candidates because `candidates` rebuilds the taken ids on
        // each draw.
        addView(uiTertiary(ctx, "Remove") { picked.remove(u); redraw() })
    }

    // Creates the tournament, opens its registration, seats the picked players and starts it.
    private fun create() {
        // Ignores taps while a previous create chain is still running.
        if (busy) return
        if (picked.size < 2) { refuse("Add at least 2 players before creating the tournament."); return }
        if (picked.size > MAX_PLAYERS) { refuse("Quick tournaments allow up to $MAX_PLAYERS players."); return }
        // Redraws so the button shows its busy state before the request goes out.
        busy = true; redraw()
        val cricket = score.value == "cricket"
        val cfg = JSONObject().put("starting_score", score.value.toIntOrNull() ?: 501)
            .put("legs_to_win", legs.value.toIntOrNull() ?: 3)
            .put("sets_to_win", when { cricket -> 0; sets.value == "bo3" -> 2; sets.value == "bo5" -> 3; else -> 0 })
            .put("double_in", false).put("double_out", true)
            .also { if (cricket) it.put("game_type", "cricket") }
        val typed = name.text.toString().trim()
        val finalName = typed.ifEmpty { defaultName() }
        // This local `body` shadows the layout field; `maxPlayers` equals the number picked, so
        // seating fills the bracket exactly.
        val body = JSONObject().put("name", finalName).put("format", "single_elimination").put("mode", "offline")
            .put("offlineTournamentType", "single").put("visibility", "private").put("maxPlayers", picked.size)
            .put("password", String.format(Locale.US, "%04d", (1000..9999).random(SecureRandom().asKotlinRandom())))
            .put("gameConfig", cfg)
        Api.createQuickTournament(ctx, body) { res ->
            val id = (res as? Api.Res.Ok)?.json?.str("id")
            // On failure, `busy` is cleared and the screen redrawn, and the server's error message
            // is shown when there is one.
            if (id == null) { busy = false; redraw(); refuse((res as? Api.Res.Err)?.message ?: "The tournament was not created."); return@createQuickTournament }
            // Open registration, then seat the players.
            Api.eventRegistrationSettings(ctx, id, JSONObject().put("registrationStatus", "open")) {
                if (it !is Api.Res.Ok) { refuse((it as? Api.Res.Err)?.message ?: "The tournament's registration was not opened."); return@eventRegistrationSettings }
                // Seating starts at the first picked player and walks the list in order.
                seat(id, 0)
            }
        }
    }

    // Adds and registers each picked player in turn, then starts the tournament.
    private fun seat(id: String, at: Int) {
        // Once every player is seated, the tournament is started with the "random" argument.
        if (at >= picked.size) {
            Api.eventStartOfflineLeague(ctx, id, "random") {
                if (it !is Api.Res.Ok) { refuse((it as? Api.Res.Err)?.message ?: "The tournament was not started."); return@eventStartOfflineLeague }
                busy = false
                madeId = id
                ctx.windowSnack("Tournament created.")
                // Replace this screen only if it is still on top.
                if (nav != null && nav.isTop(this)) nav.pop()
                // The event card opens whether or not this screen was popped.
                nav?.openEventCard(ctx, JSONObject().put("id", id))
            }
            return
        }
        // A picked player without an id is skipped and seating moves to the next index.
        val u = picked[at]; val uid = u.str("id") ?: return seat(id, at + 1)
        Api.eventAddParticipant(ctx, id, uid) {
            if (it !is Api.Res.Ok) { refuse((it as? Api.Res.Err)?.message ?: "Could not add ${who(u)}."); return@eventAddParticipant }
            // The next player is seated only after the register call answers, so the requests
            // never overlap.
            Api.eventRegisterUser(ctx, id, uid) { seat(id, at + 1) }
        }
    }

    /**
     * Resets only the button and hint, not `body`, then shows the message in red from the button.
     */
    private fun refuse(text: String) {
        busy = false
        paintPrimary()
        primary.uiSnackbar(text, 0xFFF87171.toInt())
    }

    // Most players a quick tournament takes.
    private companion object { const val MAX_PLAYERS = 16 }
}
