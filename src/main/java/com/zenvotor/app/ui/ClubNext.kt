package com.zenvotor.app.ui

import org.json.JSONObject

/** The club's next fixture and night, with the count of pending invitations. */
internal class ClubNext(
    val fixture: JSONObject?,
    val night: JSONObject?,
    val invitations: Int,
    val nightsJson: JSONObject? = null,
)
