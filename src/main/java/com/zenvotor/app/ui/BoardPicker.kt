package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import com.zenvotor.app.core.StoredDeviceBoard
import com.zenvotor.app.core.boardPickError
import com.zenvotor.app.core.deviceBoardSuggestion
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

// The board a device runs for an event: remembered per event, picked once, and the "Let's play!" card
// the board call pops ([BoardCall]).

private fun boardPrefs(ctx: Context) = ctx.getSharedPreferences("zenvotor.boards", Context.MODE_PRIVATE)

/** Every board this device has run, newest last. */
internal fun storedDeviceBoards(ctx: Context): List<StoredDeviceBoard> {
    val a = runCatching { JSONArray(boardPrefs(ctx).getString("deviceBoards", "[]")) }.getOrDefault(JSONArray())
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
        StoredDeviceBoard(it.optString("eventId"), it.optInt("boardNumber"), it.optLong("at"), it.str("venueKey"))
    }
}

/** Remembers that this device runs board [board] of [eventId], so a later event at the venue can suggest it. */
internal fun rememberDeviceBoard(ctx: Context, eventId: String, board: Int, venueKey: String?) {
    val kept = storedDeviceBoards(ctx).filter { it.eventId != eventId } + StoredDeviceBoard(eventId, board, System.currentTimeMillis(), venueKey)
    val a = JSONArray(kept.map { JSONObject().put("eventId", it.eventId).put("boardNumber", it.boardNumber).put("at", it.at).put("venueKey", it.venueKey ?: JSONObject.NULL) })
    boardPrefs(ctx).edit().putString("deviceBoards", a.toString()).apply()
}

/** Asks which board this device runs for [eventId]; [state] is the event's device-board answer. */
internal fun openBoardPicker(ctx: Context, eventId: String, state: JSONObject, onPicked: () -> Unit) {
    val count = state.takeUnless { it.isNull("boardCount") }?.optInt("boardCount")?.takeIf { it > 0 }
    val takenArr = state.optJSONArray("takenBoards")
    val taken = (0 until (takenArr?.length() ?: 0)).map { takenArr!!.optInt(it) }.toSet()
    val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    val suggested = deviceBoardSuggestion(storedDeviceBoards(ctx), eventId, state.str("venueKey"),
        System.currentTimeMillis(), today.timeInMillis, count, taken)
    uiFormSheet(ctx, "Which board is this?") { panel, close ->
        panel.addView(ctx.label(if (count != null) "This event has boards 1\u2013$count." else "Enter the number on the board.", 13f, 0x99FFFFFF.toInt()))
        val field = ctx.uiInput("Board number", InputType.TYPE_CLASS_NUMBER).apply { suggested?.let { setText("$it") } }
        panel.addView(field, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        val error = ctx.label("", 13f, 0xFFF87171.toInt())
        panel.addView(error)
        panel.addView(uiPrimary(ctx, "Save") {
            val n = field.text.toString().trim().toIntOrNull()
            if (n == null || n !in 1..(count ?: 99)) { error.text = boardPickError("board_out_of_range", count); return@uiPrimary }
            Api.setDeviceBoard(ctx, eventId, n) { r ->
                when (r) {
                    is Api.Res.Ok -> {
                        rememberDeviceBoard(ctx, eventId, n, state.str("venueKey"))
                        BoardCall.deviceBoardOf[eventId] = n
                        close(); onPicked()
                    }
                    is Api.Res.Err -> error.text = boardPickError(if (r.code <= 0) "network_error" else r.reason, count)
                }
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
    }
}

/**
 * The "Let's play!" card: the board, who plays (both players of a match, or every player of a tie
 * leg) and the stage. Start goes to the match, Not now dismisses; [onShowCard] gets the handle that
 * closes the card from outside.
 */
internal fun Context.openLetsPlay(
    board: Int?,
    p1: String?,
    p2: String?,
    stage: String?,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
    legPlayers: List<String> = emptyList(),
    onShowCard: (() -> Unit) -> Unit,
) {
    uiFormSheet(this, "Let's play!") { panel, close ->
        onShowCard(close)
        board?.let { panel.addView(number("Board $it", 28f)) }
        val who = legPlayers.takeIf { it.size > 2 }?.joinToString(", ") ?: listOfNotNull(p1, p2).joinToString(" vs ")
        listOf(who, stage.orEmpty()).filter { it.isNotBlank() }.forEach {
            panel.addView(label(it, 14f, 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
        panel.addView(uiPrimary(this, "Start") { close(); onStart() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        panel.addView(uiSecondary(this, "Not now") { close(); onDismiss() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
}
