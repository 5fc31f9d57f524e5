package com.zenvotor.app.net

import org.json.JSONObject

fun JSONObject.str(key: String): String? {
    val v = opt(key)
    // Null for a missing key, JSONObject.NULL, a blank value or the literal text "null"; numbers
    // and booleans come back as their text.
    return if (v == null || v == JSONObject.NULL) null else v.toString().takeIf { it.isNotBlank() && it != "null" }
}

/** Dot-path navigation through nested JSON objects ("atleta.nombre" = obj["atleta"]["nombre"]).
 *  Null when any step is missing or JSONObject.NULL. */
fun jsonAt(root: JSONObject?, path: String): Any? {
    var cur: Any? = root
    for (key in path.split('.')) {
        val obj = cur as? JSONObject ?: return null
        cur = obj.opt(key)
        if (cur == null || cur == JSONObject.NULL) return null
    }
    return cur
}
