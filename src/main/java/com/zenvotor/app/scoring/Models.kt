/*
 * Downloads and verifies the autoscoring models. load fetches a JSON manifest, parses it into a
 * tip description and an optional node description, and rejects unsupported input encodings. It
 * then obtains each model's bytes through fetchVerified, which runs one fetch at a time per
 * sha256, tries the files/models cache first, downloads on a miss or a corrupt cache file, and
 * writes verified bytes back via a temporary file. Progress text goes to onStage. alive is checked
 * before each model fetch and is passed to the download, so the caller can stop the work. The tip
 * model is required, while a node model that fails to arrive still yields ModelLoad.Ok with null
 * node bytes.
 */
package com.zenvotor.app.scoring

import android.content.Context
import android.util.Log
import com.zenvotor.app.core.Manifest
import com.zenvotor.app.core.NodeModel
import com.zenvotor.app.core.TipModel
import com.zenvotor.app.net.Http
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

private const val TAG = "zenvotor.models"

/**
 * Загрузка моделей автоскоринга: манифест по URL, затем сами модели с
 * проверкой sha256 и кэшем на диске. Не совпавший sha256 даёт отказ.
 */
object Models {
    /**
     * Maps a sha256 to its lock object; getOrPut creates the entry on first use, so callers
     * loading the same hash share one lock.
     */
    private val fetchLocks = ConcurrentHashMap<String, Any>()

    /** Каталог кэша моделей: внутренний files/models, переживает рестарт,
     *  не трогает общее хранилище, пропадает вместе с приложением. */
    fun cacheDir(ctx: Context): File = File(ctx.filesDir, "models").also { it.mkdirs() }

    /** Байты модели из кэша, если файл есть и его sha256 совпадает; иначе null. */
    fun cachedBytes(ctx: Context, sha256: String): ByteArray? {
        // The file name is the expected hash plus .onnx, the same name fetchVerifiedLocked writes,
        // so a hit is always a file stored under that hash.
        val f = File(cacheDir(ctx), "$sha256.onnx")
        if (!f.exists()) return null
        return try {
            val b = f.readBytes()
            // Compares against lowercase hex from hex(); parse lowercases manifest hashes, but an
            // uppercase sha256 passed here never matches.
            if (hex(sha256Of(b)) == sha256) b else null
        } catch (_: Exception) { null }
    }

    /**
     * Overload that never cancels, because its alive always returns true.
     */
    fun load(
        ctx: Context,
        manifestUrl: String,
        onStage: (String) -> Unit,
    ): ModelLoad = load(ctx, manifestUrl, { true }, onStage)

    /** Этапы и проценты загрузки уходят в [onStage]; [alive] позволяет
     *  прервать загрузку. */
    fun load(
        ctx: Context,
        manifestUrl: String,
        alive: () -> Boolean,
        onStage: (String) -> Unit,
    ): ModelLoad {
        if (manifestUrl.isBlank())
            return ModelLoad.Failed("manifest",
                "the model manifest URL is not set \u2014 Camera & settings")
        onStage("Fetching manifest\u2026")
        // load waits for this result, so it blocks the calling thread for the whole manifest fetch
        // and both downloads.
        val mr = Http.request(manifestUrl)
        if (!mr.ok) return ModelLoad.Failed(
            "manifest",
            "HTTP ${mr.code}",
        )

        val json = mr.json() ?: return ModelLoad.Failed("manifest",
            "the manifest is not JSON")
        val manifest = try {
            parse(json)
        } catch (e: Exception) {
            return ModelLoad.Failed("manifest",
                "could not read the manifest: ${e.message}")
        }

        // Only "diff1" and "rgb" pass; parse supplies "rgb" when the manifest has no
        // inputEncoding.
        if (manifest.tip.encoding != "diff1" && manifest.tip.encoding != "rgb")
            return ModelLoad.Failed("encoding",
                "the manifest asks for input encoding \"${manifest.tip.encoding}\"" +
                ", which this build cannot do");

        onStage("Loading model\u2026")
        val tipBytes = fetchVerified(ctx, manifest.tip.modelUrl, manifest.tip.sha256, alive, onStage)
            ?: return ModelLoad.Failed("model",
                "the tip model did not download, or its sha256 did not match");
        // Модель доски необязательна: если она не скачалась, load всё равно успешен.
        val node = manifest.node?.let { n ->
            onStage("Loading board model\u2026")
            // Cancelling between the tip and node fetches reports Failed instead of Ok without a
            // node model.
            if (!alive()) return ModelLoad.Failed("model", "cancelled")
            fetchVerified(ctx, n.modelUrl, n.sha256, alive, onStage)
                ?: run {
                    Log.w(TAG,
                        "\u043c\u043e\u0434\u0435\u043b\u044c \u043a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u043a\u0438 \u043d\u0435 " +
                        "\u0441\u043a\u0430\u0447\u0430\u043b\u0430\u0441\u044c \u2014 \u0430\u0432\u0442\u043e\u0441\u043a\u043e\u0440\u0438\u043d\u0433 " +
                        "\u0431\u0443\u0434\u0435\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
                    null
                }
        }

        return ModelLoad.Ok(manifest, tipBytes, node)
    }

    /**
     * Tip fields sit at the top level of the manifest. A missing required key makes getString
     * throw, and load turns that into a "manifest" failure. Defaults: inputSize 960, confThresh
     * 0.25, padValue 114.
     */
    private fun parse(j: JSONObject): Manifest = Manifest(
        tip = TipModel(
            version = j.getString("version"),
            modelUrl = j.getString("modelUrl"),
            sha256 = j.getString("sha256").lowercase(),
            inputSize = j.optInt("inputSize", 960),
            confThresh = j.optDouble("confThresh", 0.25).toFloat(),
            padValue = j.optInt("padValue", 114),
            encoding = j.optString("inputEncoding", "rgb"),
        ),
        node = j.optJSONObject("node")?.let {
            // Node defaults differ from tip: inputSize 640, boxConfThresh 0.1.
            NodeModel(
                version = it.getString("version"),
                modelUrl = it.getString("modelUrl"),
                sha256 = it.getString("sha256").lowercase(),
                inputSize = it.optInt("inputSize", 640),
                boxConfThresh = it.optDouble("boxConfThresh", 0.1).toFloat(),
                padValue = it.optInt("padValue", 114),
            )
        },
    )

    /** Кэш → сеть → запись в кэш → вернуть байты, если sha256 совпал, null в
     *  любом расхождении: повреждённый кэш стирается и скачивается заново. */
    private fun fetchVerified(
        ctx: Context,
        url: String,
        sha256: String,
        alive: () -> Boolean,
        onStage: (String) -> Unit,
    ): ByteArray? {
        // Замок по sha256: разные модели грузятся параллельно,
        // одна и та же модель — только последовательно.
        val lock = fetchLocks.getOrPut(sha256) { Any() }
        return synchronized(lock) {
            // alive is checked after taking the lock because this thread may have waited out
            // another load of the same model.
            if (!alive()) null else fetchVerifiedLocked(ctx, url, sha256, alive, onStage)
        }
    }

    private fun fetchVerifiedLocked(
        ctx: Context,
        url: String,
        sha256: String,
        alive: () -> Boolean,
        onStage: (String) -> Unit,
    ): ByteArray? {
        val cache = File(cacheDir(ctx), "$sha256.onnx")
        if (cache.exists()) {
            val cached = try {
                cache.readBytes()
            } catch (_: Exception) {
                null
            }
            // A readable file with a matching hash skips the network; otherwise the file is
            // deleted and downloaded again.
            if (cached != null && hex(sha256Of(cached)) == sha256) return cached
            cache.delete()  // повреждён, перезагружаем
        }
        // With a known total, d=5 of t=20 reports 25%; with t<=0, 3,500,000 bytes reports 3 MB,
        // since integer division drops the fraction.
        val bytes = Http.download(url, alive) { d, t ->
            if (t > 0) onStage("Loading model\u2026 " +
                "${d * 100 / t}%")
            else onStage("Loading model\u2026 " +
                "${d / 1024 / 1024} MB")
        } ?: return null
        val got = hex(sha256Of(bytes))
        // A mismatched download returns null before any write, so it never enters the cache.
        if (got != sha256) {
            Log.w(TAG, "sha256 не сошлась: ждали $sha256, получили $got")
            return null
        }
        try {
            // Пишем во временный файл и переименовываем, чтобы в кэше не остался обрывок.
            val tmp = File(cache.parentFile, cache.name + ".tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, the old cache file is removed and the rename is retried; if
            // that fails too, the temp file is deleted. Cache errors are only logged, and the
            // verified bytes are still returned.
            if (!tmp.renameTo(cache)) {
                cache.delete()
                if (!tmp.renameTo(cache)) tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "не удалось положить в кэш: ${e.message}")
        }
        return bytes
    }

    private fun sha256Of(b: ByteArray) = MessageDigest
        .getInstance("SHA-256").digest(b)

    private fun hex(b: ByteArray): String = buildString(b.size * 2) {
        for (x in b) {
            // The byte is masked to 0–255 so negative bytes index correctly; 0xAB yields "ab",
            // high nibble first.
            val v = x.toInt() and 0xff
            append("0123456789abcdef"[v ushr 4])
            append("0123456789abcdef"[v and 0xf])
        }
    }
}
