package com.zenvotor.app.net

import org.json.JSONArray
import org.json.JSONObject

/** The result of an HTTP call: status code, raw body, and response headers
 *  (session rotation, rate-limit hint, cache ETag). */
class HttpResult(
    val code: Int,
    val body: String,
    val sessionToken: String? = null,
    val retryAfterSec: Int? = null,
    val etag: String? = null,
    val notModified: Boolean = false,
) {
    /**
     * Only 2xx counts, so a notModified 304 is not ok.
     */
    val ok: Boolean get() = code in 200..299

    /**
     * A blank body or malformed JSON gives null rather than throwing.
     */
    fun json(): JSONObject? = runCatching { if (body.isBlank()) null else JSONObject(body) }.getOrNull()

    fun jsonArray(): JSONArray? = runCatching { if (body.isBlank()) null else JSONArray(body) }.getOrNull()

    /** True for a soft-limit 503: HTTP 503 with "server_busy" in the body. */
    val serverBusy: Boolean get() = code == 503 && body.contains("server_busy")
}
