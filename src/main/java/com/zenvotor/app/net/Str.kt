package com.zenvotor.app.net

import org.json.JSONObject

/** [JSONObject.str] in the form most callers write it, the object first. */
fun str(o: JSONObject, key: String): String? = o.str(key)
