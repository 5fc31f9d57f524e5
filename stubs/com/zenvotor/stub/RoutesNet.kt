// Routes of the stand-in backend (see StandInBackend.kt) for the net area of the app: presence in
// the online lobby (one row per present user, with the time of the last beat), and the live
// socket of an event. A signed-in user gets a one-time ticket, and the socket opened with it
// keeps the match ids the app watches and answers its pings.
package com.zenvotor.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal fun StandInBackend.netRoutes() {
    route("POST", "/lobby/presence") {
        val uid = userId ?: return@route unauthorized()
        (find("lobby_presence", uid) ?: insert("lobby_presence", JSONObject().put("id", uid))).put("at", System.currentTimeMillis())
        ok(JSONObject().put("heartbeatMs", 30_000))
    }
    route("DELETE", "/lobby/presence") {
        val uid = userId ?: return@route unauthorized()
        table("lobby_presence").removeAll { it.optString("id") == uid }
        ok()
    }
    route("POST", "/tournaments/{id}/live-subscribe-token") {
        val uid = userId ?: return@route unauthorized()
        val ticket = insert("live_tickets", JSONObject().put("tournamentId", param("id")).put("userId", uid))
        ok(JSONObject().put("ticket", ticket.getString("id")))
    }
    route("GET", "/ws/tournaments/{id}/live") {
        val ticket = find("live_tickets", query["ticket"] ?: "")
        if (ticket == null || ticket.optString("tournamentId") != param("id")) return@route err(403, "bad_ticket", "Ask for a new ticket")
        table("live_tickets").remove(ticket)
        val watch = insert("live_watches", JSONObject().put("tournamentId", param("id")).put("userId", ticket.optString("userId")))
        StandInBackend.Reply(101, "", object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("type")) {
                    "ping" -> webSocket.send("""{"type":"pong"}""")
                    "watch", "subscribe-match" -> synchronized(this@netRoutes) { watch.put(msg.optString("type"), msg.optJSONArray("matchIds")) }
                }
            }
            // Answers the app's close, so the connection ends at once.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@netRoutes) { table("live_watches").remove(watch) }
            }
            override fun onOpen(webSocket: WebSocket, response: Response) {}
        })
    }
}
