package com.zenvotor.app.ui

import org.json.JSONObject

// One replacement candidate: a key, a display name and the request body to send for it.
internal class ReplacePick(val key: String, val name: String, val body: JSONObject)
