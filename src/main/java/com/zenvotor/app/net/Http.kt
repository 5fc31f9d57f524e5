package com.zenvotor.app.net

import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPInputStream

/**
 * Header name carrying the session token, shared across this package.
 */
const val SESSION_TOKEN_HEADER = "X-Zenvotor-Session-Token"

/**
 * Private to this file.
 */
private const val TAG = "zenvotor.http"

/**
 * Тонкий слой над [HttpURLConnection]: JSON-запросы, скачивание с прогрессом
 * и multipart-загрузка. Сбои возвращаются кодом, а не исключением.
 */
object Http {
    /** Пара (база API, значение заголовка `X-Zenvotor-Client`). */
    @Volatile
    private var client: Pair<String, String>? = null

    /** Заштамповать заголовок `X-Zenvotor-Client` на запросы, URL которых
     * начинается с [apiBase]. */
    fun stampClient(apiBase: String, header: String) {
        // The base and the header are swapped together as one pair, so a reader never sees a base
        // from one call with a header from another.
        client = apiBase to header
    }

    /**
     * Prefix match against the stamped base. Before stampClient is called, no request gets the
     * header.
     */
    private fun clientFor(url: String): String? =
        client?.takeIf { url.startsWith(it.first) }?.second

    // Таймауты соединения и чтения, мс.
    private const val CONNECT_MS = 10_000
    private const val READ_MS = 20_000
    // Чат ассистента отвечает долго — ему отдельный, больший таймаут чтения.
    private const val ASSISTANT_READ_MS = 90_000

    /**
     * Транспорт не умеет метод запроса; запрос отклоняется до отправки.
     */
    private class UnsupportedMethod(val method: String) : Exception(method)

    /**
     * Выставить поле `method` через рефлексию, идя вверх по иерархии классов,
     * в обход исключения `setRequestMethod` на неподдержанный метод.
     * Нет такого поля ни в одном классе → false.
     */
    private fun forceMethod(conn: HttpURLConnection, method: String): Boolean {
        /**
         * The lookup starts at the runtime class and climbs, because the `method` field may be
         * declared on a superclass (HttpURLConnection) rather than on the concrete connection
         * class.
         */
        var cls: Class<*>? = conn::class.java
        while (cls != null) {
            try {
                val f = cls.getDeclaredField("method")
                f.isAccessible = true
                f.set(conn, method)
                return true
            } catch (e: Throwable) {
                // Throwable is caught so a missing field and denied access both just move on to
                // the superclass.
                cls = cls.superclass
            }
        }
        return false
    }

    /** JSON-запрос. [jsonBody] — тело или null. */
    fun request(
        url: String,
        method: String = "GET",
        token: String? = null,
        jsonBody: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResult {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                try {
                    requestMethod = method
                } catch (e: ProtocolException) {
                    // setRequestMethod не знает метод — пробуем выставить его
                    // напрямую; не вышло — отклоняем запрос.
                    if (!forceMethod(this, method)) throw UnsupportedMethod(method)
                }
                connectTimeout = CONNECT_MS
                // Чату ассистента — длинный таймаут чтения, остальным — обычный.
                readTimeout = if (url.contains("/me/assistant-chat/messages"))
                    ASSISTANT_READ_MS else READ_MS
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Encoding", "gzip")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                // Заголовок клиента — только для запросов к API из stampClient.
                clientFor(url)?.let { setRequestProperty("X-Zenvotor-Client", it) }
                // Applied after the defaults, so an extra header with the same name replaces
                // Accept, Authorization or the client header.
                extraHeaders.forEach { (k, v) -> setRequestProperty(k, v) }
                if (jsonBody != null) {
                    doOutput = true
                    // Set after extraHeaders, so with a body this Content-Type always wins over
                    // one passed in.
                    setRequestProperty("Content-Type", "application/json")
                }
            }
        } catch (u: UnsupportedMethod) {
            // Транспорт не умеет метод: свой код -2, без подключения.
            Log.w("zenvotor.http", "$method $url: транспорт не умеет метод")
            // -2 is reserved for an unsupported method, with no connection made; every other
            // failure uses -1.
            return HttpResult(-2,
                "the app cannot send ${u.method} requests")
        } catch (e: Exception) {
            // MalformedURLException и пр.: код -1 с текстом ошибки.
            Log.w("zenvotor.http", "$method $url: ${e.javaClass.simpleName}: ${e.message}")
            return HttpResult(-1, e.message ?: e.javaClass.simpleName)
        }
        return try {
            if (jsonBody != null) {
                // The body must be written before responseCode, which sends the request.
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; that yields an empty body
            // with the real code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            if (stream == null) {
                HttpResult(code, "")
            } else {
                val raw = conn.contentEncoding
                val input = 
                    if (raw?.contains("gzip", ignoreCase = true) == true) 
                        try { GZIPInputStream(stream) } catch (e: EOFException) { stream }
                    else 
                        stream
                val body = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
                // Only the integer-seconds form of Retry-After parses; an HTTP-date gives null. A
                // blank session token also becomes null.
                HttpResult(
                    code, body,
                    conn.getHeaderField("X-Zenvotor-Session-Token")?.trim()?.takeIf { it.isNotBlank() },
                    conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull(),
                    // ETag берётся только на 2xx
                    if (code in 200..299)
                        conn.getHeaderField("ETag")?.trim()?.takeIf { it.isNotBlank() }
                    else null,
                )
            }
        } catch (e: Exception) {
            // Любой сбой сети/TLS: код -1 с текстом ошибки.
            Log.w("zenvotor.http", "$method $url: ${e.javaClass.simpleName}: ${e.message}")
            HttpResult(-1, e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on every path once the connection object exists, including failures while
            // reading.
            conn.disconnect()
        }
    }

    /**
     * Скачивание файла потоком с отчётом о прогрессе ([onProgress] получает байты
     * и общий размер, `-1` если размер неизвестен). Возвращает null при любой
     * проблеме.
     */
    fun download(
        url: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): ByteArray? = download(url, alive = { true }, onProgress = onProgress)

    /**
     * То же скачивание, но прерываемое: [alive] опрашивается перед каждым
     * чтением до 64 КБ. false ⇒ null, а не усечённые байты.
     */
    fun download(
        url: String,
        alive: () -> Boolean,
        onProgress: (done: Long, total: Long) -> Unit,
    ): ByteArray? {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_MS
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
        } catch (e: Exception) {
            Log.w("zenvotor.http", "download $url: ${e.javaClass.simpleName}: ${e.message}")
            return null
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w("zenvotor.http", "download $url -> $code")
                null
            } else {
                val total = conn.contentLengthLong
                val out = ByteArrayOutputStream(
                    if (total > 0L) total.toInt() else 1 shl 20,
                )
                val buf = ByteArray(64 * 1024)
                var done = 0L
                var aborted = false
                conn.inputStream.use { ins ->
                    while (true) {
                        // Checked before every read, so a cancel takes effect after at most one
                        // more 64 KB chunk. The caller then gets null, never partial bytes.
                        if (!alive()) { aborted = true; break }
                        val n = ins.read(buf)
                        // read returns -1 at end of stream; 0 is also treated as the end.
                        if (n <= 0) break
                        out.write(buf, 0, n); done += n
                        onProgress(done, total)
                    }
                }
                if (aborted) {
                    Log.i("zenvotor.http", "download $url: cancelled")
                    null
                } else out.toByteArray()
            }
        } catch (e: Exception) {
            Log.w("zenvotor.http", "download $url: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * multipart-загрузка одного файла в поле `file` ([fileName]/[contentType]).
     * [token] опционален.
     */
    fun upload(
        url: String,
        token: String?,
        fileName: String,
        contentType: String,
        bytes: ByteArray,
    ): HttpResult = uploadMultipart(url, token, emptyMap(), "file", fileName, contentType, bytes)

    /**
     * multipart-загрузка с текстовыми полями [fields] рядом с файлом в поле
     * [fileField]; [upload] — её частный случай.
     *
     * Потоковая отправка: `setFixedLengthStreamingMode(длина)` пишет тело прямо
     * в сокет, не собирая весь multipart в памяти. Длина считается точно.
     */
    fun uploadMultipart(
        url: String,
        token: String?,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray,
    ): HttpResult {
        // The 12-char prefix plus 32 hex digits from a dash-free UUID gives a 44-char boundary. It
        // is random per call, so it is unlikely to occur inside the file bytes.
        val boundary = "----zenvotor" + UUID.randomUUID().toString().replace("-", "")
        // Части: текстовые поля, заголовок файла, сами байты, закрывающая граница —
        // всё с CRLF.
        val fieldBlocks = java.lang.StringBuilder()
        for ((name, value) in fields) {
            fieldBlocks.append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n")
                .append(value).append("\r\n")
        }
        // Text fields go before the file part; the file part's headers end with the blank line
        // that precedes the raw bytes.
        val head = fieldBlocks.toString().toByteArray(Charsets.UTF_8) +
            (
                "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$fileField\"; filename=\"${fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")}\"\r\n" +
                "Content-Type: $contentType\r\n\r\n"
            ).toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_MS
                readTimeout = 60_000
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                clientFor(url)?.let { setRequestProperty("X-Zenvotor-Client", it) }
                // Точная длина тела — включить потоковый режим (без буферизации).
                setFixedLengthStreamingMode(head.size + bytes.size + tail.size)
            }
        } catch (e: Exception) {
            Log.w("zenvotor.http", "upload $url: ${e.javaClass.simpleName}: ${e.message}")
            return HttpResult(-1, e.message ?: e.javaClass.simpleName)
        }
        return try {
            conn.outputStream.use { out ->
                out.write(head)
                out.write(bytes)
                out.write(tail)
                out.flush()
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            if (stream == null) HttpResult(code, "")
            else {
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
                HttpResult(code, body)
            }
        } catch (e: Exception) {
            Log.w("zenvotor.http", "upload $url: ${e.javaClass.simpleName}: ${e.message}")
            HttpResult(-1, e.message ?: e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }
}
