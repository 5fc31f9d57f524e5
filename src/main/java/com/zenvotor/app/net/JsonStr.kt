package com.zenvotor.app.net

import org.json.JSONObject

/** [JSONObject.str] called with the object first, as the screens and MainActivity call it. */
fun str(o: JSONObject, key: String): String? = o.str(key)
