package com.zenvotor.app.net

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Acceso **directo** a la API de SofaScore desde la app, con User-Agent de iPhone.
 * Ante **403/429** deja de llamar a la red durante [REFUSAL_PAUSE_MS].
 */
object SofascoreDirect {
    /**
     * 180,000 ms is 3 minutes.
     */
    private const val REFUSAL_PAUSE_MS = 180_000L

    /**
     * pausedCode is written before pausedUntil, so a thread that sees the new deadline also sees
     * the matching code.
     */
    @Volatile private var pausedUntil = 0L
    @Volatile private var pausedCode = 0

    /** Where [get] sends its requests: the SofaScore API unless set (runs and tests point it at a
     *  stand-in on this machine). */
    @Volatile var base: String = BFF

    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Devuelve el cuerpo de texto (JSON) de [base] + [path], o un
     * [Result.failure] con [HttpFail] si está en pausa o la respuesta no es 2xx.
     * Es bloqueante; llamar solo desde un hilo de IO.
     */
    fun get(path: String): Result<String> {
        // While paused, every call fails at once with the last refusal code and makes no request.
        if (System.currentTimeMillis() < pausedUntil) return Result.failure(HttpFail(pausedCode))
        return try {
            val req = Request.Builder()
                .url("$base$path")
                .header("User-Agent", USER_AGENT)
                .build()
            val body = client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: ""
                if (!r.isSuccessful) {
                    // Only 403 and 429 start a pause. Other non-2xx codes fail just this call.
                    if (r.code == 403 || r.code == 429) {
                        pausedCode = r.code
                        pausedUntil = System.currentTimeMillis() + REFUSAL_PAUSE_MS
                    }
                    throw HttpFail(r.code)
                }
                text
            }
            Result.success(body)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    class HttpFail(val code: Int) : Exception("HTTP $code")

    private const val BFF = "https://www.sofascore.com/api/v1"

    private const val USER_AGENT: String = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
}
