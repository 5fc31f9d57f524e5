package com.zenvotor.app.ui

import org.json.JSONArray
import org.json.JSONObject

private const val MY_EVENT_COLLAPSED_KEY = "collapsed.v1"

private const val MY_EVENT_PREFS = "zenvotor.homeEvent"

private const val PATH_SLOTS = 8

/** One JSON node. org.json hands back JSONObject/JSONArray/String/Number/
 *  Boolean/JSONObject.NULL — containers are flattened to Map/List and
 *  JSONObject.NULL becomes null, so callers never see org.json types. */
fun jsonTree(v: Any?): Any? =
    when (v) {
        // Maps JSONObject.NULL to null so a JSON null and a missing value both read as null to
        // callers.
        null, JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { k -> jsonTree(v.opt(k)) }
        is JSONArray -> (0 until v.length()).map { i -> jsonTree(v.opt(i)) }
        else -> v
    }
