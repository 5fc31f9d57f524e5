package com.zenvotor.app.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingDeque

/**
 * Image loader: bounded memory LRU → disk-under-cacheDir → fetch.
 */
object Images {

    /** Staggered back-off for missing lazy posters; once these are used up the
     *  URL is negative-cached. */
    private val POSTER_RETRY_DELAYS_MS = longArrayOf(5_000L, 12_000L, 25_000L)

    /**
     * Plain substring match, so any URL containing "/poster.png" gets the retry schedule.
     */
    private fun isLazyPoster(url: String): Boolean = url.contains("/poster.png")

    private val memory: LruCache<String, Bitmap> = run {
        // Budget is in bytes because sizeOf returns byteCount. It is a fifth of max heap, clamped
        // to 6–64 MiB: a 256 MiB heap gives about 51 MiB, and a 512 MiB heap is capped at 64 MiB.
        val cap = (Runtime.getRuntime().maxMemory() / 5).coerceIn(6L shl 20, 64L shl 20).toInt()
        object : LruCache<String, Bitmap>(cap) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }

    private val main = Handler(Looper.getMainLooper())

    private val queue = LinkedBlockingDeque<Runnable>()
    private val locks = HashMap<String, Any>()
    private val inFlight = HashMap<String, Int>() // url → loads holding or awaiting its lock

    @Synchronized
    private fun lockFor(url: String): Any {
        // Prune when it grows so URLs no longer in flight can't accumulate forever.
        if (locks.size > 512) locks.keys.retainAll(inFlight.keys)
        inFlight[url] = (inFlight[url] ?: 0) + 1
        return locks.getOrPut(url) { Any() }
    }

    @Synchronized
    private fun releaseLock(url: String) {
        val n = (inFlight[url] ?: 1) - 1
        if (n <= 0) inFlight.remove(url) else inFlight[url] = n
    }

    /** Short-lived negative cache: a URL that just failed is not fetched again
     *  until the quiet period has passed. */
    private val FAIL_QUIET_MS = 60_000L
    private val failed = HashMap<String, Long>() // url → last failure ms

    @Synchronized
    private fun recentlyFailed(url: String): Boolean {
        val t = failed[url] ?: return false
        if (System.currentTimeMillis() - t > FAIL_QUIET_MS) { failed.remove(url); return false }
        return true
    }

    @Synchronized
    private fun markFailed(url: String) {
        if (failed.size > 256) failed.clear()
        failed[url] = System.currentTimeMillis()
    }

    private class Req(
        val key: String,
        val url: String,
        val target: Int,
        @Volatile var alive: Boolean = true,
    ) {
        /** Number of lazy-poster retries used so far; any retry downloads with
         *  the patient timeouts. */
        @Volatile var tries: Int = 0
    }

    // Three daemon workers draining the load queue.
    init {
        repeat(3) { i ->
            Thread({
                while (true) {
                    // runCatching keeps a throwing job from killing its worker; only
                    // InterruptedException ends the thread.
                    runCatching { queue.takeFirst().run() }
                        .onFailure { if (it is InterruptedException) return@Thread }
                }
            }, "img-$i").apply { isDaemon = true; start() }
        }
    }

    private val pending = java.util.WeakHashMap<ImageView, Req>()

    /** Main-thread only. Re-binding the same row to the same url is a no-op. */
    fun into(
        view: ImageView,
        url: String?,
        widthPx: Int,
        onMissing: (() -> Unit)? = null,
        onLoaded: (() -> Unit)? = null,
    ) {
        // Width is part of the key, so one URL drawn at two widths is cached as two bitmaps, e.g.
        // "u@360" and "u@720".
        val key = if (url.isNullOrBlank()) null else "$url@${if (widthPx > 0) widthPx else view.resources.displayMetrics.widthPixels}"
        val existing = pending[view]
        if (key != null && existing != null && existing.key == key && existing.alive) return
        // Cancels the view's previous request so its late result can't land on a recycled row.
        pending.remove(view)?.alive = false
        if (url.isNullOrBlank()) {
            view.setImageBitmap(null)
            onMissing?.invoke()
            return
        }
        val target = if (widthPx > 0) widthPx else view.resources.displayMetrics.widthPixels
        val key2 = "$url@$target"
        memory.get(key2)?.let {
            view.setImageBitmap(it)
            onLoaded?.invoke()
            return
        }
        // Clear first so a recycled view doesn't keep showing the previous row's image while this
        // one loads.
        view.setImageBitmap(null)
        // Negative-cached failure: fail instantly, before it can wedge the queue.
        if (recentlyFailed(url)) { onMissing?.invoke(); return }
        val req = Req(key2, url, target)
        // Completion checks identity against this entry; a rebind replaces it and silently orphans
        // the old job.
        pending[view] = req
        val appCtx = view.context.applicationContext
        // addFirst = whatever is on screen jumps the queue, so a re-render never
        // leaves visible posters blank behind an off-screen backlog.
        queue.addFirst(job(appCtx, view, req, onMissing, onLoaded))
    }

    private fun job(
        appCtx: android.content.Context,
        view: ImageView,
        req: Req,
        onMissing: (() -> Unit)?,
        onLoaded: (() -> Unit)?,
    ): Runnable = Runnable {
        if (!req.alive) return@Runnable
        val bmp = load(appCtx, req)
        if (bmp == null) {
            // Lazy poster miss: retry after each back-off delay in turn; once they
            // are used up, negative-cache the URL and report it missing.
            if (!req.alive) return@Runnable
            // Delays 5s, 12s, then 25s: three retries, four attempts in all, before the URL is
            // negative-cached.
            if (isLazyPoster(req.url) && req.tries < POSTER_RETRY_DELAYS_MS.size) {
                val delay = POSTER_RETRY_DELAYS_MS[req.tries]
                req.tries++
                main.postDelayed({
                    // addLast keeps retries behind fresh on-screen loads. The view may have been
                    // rebound during the delay, hence the identity check.
                    if (req.alive && pending[view] === req) queue.addLast(job(appCtx, view, req, onMissing, onLoaded))
                }, delay)
                return@Runnable
            }
            markFailed(req.url)
            // onMissing fires only if the view still belongs to this request.
            main.post { if (pending[view] === req) { pending.remove(view); onMissing?.invoke() } }
            return@Runnable
        }
        // Cached even if cancelled, so a later bind of the same key hits memory.
        memory.put(req.key, bmp)
        if (!req.alive) return@Runnable
        main.post {
            if (pending[view] === req) {
                pending.remove(view)
                view.setImageBitmap(bmp)
                onLoaded?.invoke()
            }
        }
    }

    /** Drop a view's claim (and kill any queued load for it). No-op if never loaded. */
    fun forget(view: ImageView) { pending.remove(view)?.alive = false }

    /**
     * Per-URL lock: concurrent loads of one URL download once, and later ones find the disk file.
     * Disk is keyed by URL alone, so all widths share it.
     */
    private fun load(ctx: android.content.Context, req: Req): Bitmap? = try { synchronized(lockFor(req.url)) {
        memory.get(req.key)?.let { return it }
        if (!req.alive) return@synchronized null
        val file = diskFile(ctx, req.url)
        if (file.exists() && file.length() > 0L) {
            // Touching mtime makes trimDisk's oldest-first eviction behave as least-recently-used.
            file.setLastModified(System.currentTimeMillis())
            val b = decode(file, req.target)
            // Unreadable = half-written/corrupt: delete so it can't stay wedged.
            if (b == null) file.delete() else return b
        }
        if (!req.alive) return@synchronized null
        // Any retry (tries > 0) uses the longer timeouts.
        if (download(req.url, file, patient = req.tries > 0)) {
            trimDisk(ctx)
            return if (req.alive) decode(file, req.target) else null
        }
        null
    } } finally { releaseLock(req.url) }

    private fun decode(file: File, targetWidth: Int): Bitmap? = try {
        // First pass reads only the bounds; no pixels are allocated.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, o)
        val srcW = o.outWidth
        if (srcW <= 0) null
        else {
            // Power-of-2 sample (fast, big memory win) + a gentle post-scale that
            // lands near the drawn width.
            val sample = sampleFor(srcW, targetWidth)
            val sampledW = srcW / sample
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // Scale down only when the sampled width still exceeds the target. For example, a
                // sampled 1000 px with a 900 px target decodes at 900 via the density ratio.
                if (sampledW in (targetWidth + 1)..Int.MAX_VALUE && targetWidth > 0) {
                    inScaled = true
                    inDensity = sampledW
                    inTargetDensity = targetWidth
                }
            }
            BitmapFactory.decodeFile(file.absolutePath, opts)
        }
    } catch (_: Throwable) { null }

    /** Largest power-of-2 sample that still leaves >= targetWidth px. */
    internal fun sampleFor(sourceWidth: Int, targetWidth: Int): Int {
        if (sourceWidth <= 0 || targetWidth <= 0) return 1
        var sample = 1
        // Source 4000, target 900: 2000 ≥ 900 and 1000 ≥ 900, but 500 < 900, so the sample is 4.
        while (sourceWidth / (sample * 2) >= targetWidth) sample *= 2
        return sample
    }

    private fun download(url: String, into: File, patient: Boolean = false): Boolean {
        // Write to a uniquely named part file, then rename it into place.
        val part = File(into.absolutePath + "." + UUID.randomUUID().toString().take(8) + ".part")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Patient mode (retries) allows longer connect/read timeouts.
                connectTimeout = if (patient) 10_000 else 6_000
                readTimeout = if (patient) 25_000 else 8_000
                instanceFollowRedirects = true
            }
            if (conn.responseCode !in 200..299) return false
            into.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(16 * 1024)
                    // read returns -1 at end of stream; 0 is treated as the end too.
                    while (true) { val n = input.read(buf); if (n <= 0) break; out.write(buf, 0, n) }
                }
            }
            if (into.exists()) into.delete()
            // Result is renameTo's success; a failed rename reports failure.
            part.renameTo(into)
        } catch (_: Throwable) {
            false
        } finally {
            // After a successful rename this is a no-op; otherwise it removes the leftover part
            // file.
            part.delete()
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun dir(ctx: android.content.Context): File = File(ctx.cacheDir, "img").apply { mkdirs() }

    private fun diskFile(ctx: android.content.Context, url: String): File {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val hex = StringBuilder(40)
        for (b in md.digest(url.toByteArray())) {
            hex.append(java.lang.String.format("%02x", b))
        }
        // Name is the first 32 hex chars (128 bits) of the URL's SHA-256.
        return File(dir(ctx), hex.substring(0, 32))
    }

    private const val DISK_CAP_BYTES = 48L shl 20
    private val diskLock = Object()

    // Serialized so parallel downloaders can't each trim a different file set.
    private fun trimDisk(ctx: android.content.Context): Unit = synchronized(diskLock) {
        try {
            val files = dir(ctx).listFiles() ?: return
            var total = 0L
            for (f in files) total += f.length()
            if (total <= DISK_CAP_BYTES) return
            // Oldest mtime first, i.e. least recently used.
            files.sortBy { it.lastModified() }
            for (f in files) {
                if (total <= DISK_CAP_BYTES) break
                val len = f.length()
                // Subtract only what was actually deleted so the running total stays accurate.
                if (f.delete()) total -= len
            }
        } catch (_: Throwable) { }
    }
}
