/*
 * Runs on-device checks and gathers their output into one report. The checks cover the
 * environment, the camera sizes, a server accuracy counter, a one-frame grey probe, a feed probe,
 * one full tip-model inference and the numeric self-check. Each button goes through claim, which
 * sets busy and greys every registered button. The caller then captures generation, builds a
 * reporter and hands the body to start, which runs it on a lazily started worker thread inside
 * guarded. guarded ends each run with finish. onHide bumps generation, closes the camera and quits
 * the worker. After that, reporters stop painting, and the next abandonIf in a running body throws
 * Abandoned. awaitCamera and grabArgb block the worker with wait/notify under fixed deadlines.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.TextView
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.core.CalibVerdict
import com.zenvotor.app.core.Landmark
import com.zenvotor.app.core.NodeProbe
import com.zenvotor.app.core.NODE_FIT_STEPS
import com.zenvotor.app.core.autoscoreAccuracyLine
import com.zenvotor.app.core.buildCalibration
import com.zenvotor.app.core.backCameraFrameRotation
import com.zenvotor.app.core.analysisFrameWidth
import com.zenvotor.app.core.analysisFrameHeight
import com.zenvotor.app.core.rgbToGray8
import com.zenvotor.app.core.meanLuma
import com.zenvotor.app.core.asciiThumb
import com.zenvotor.app.core.argbToSaturation
import com.zenvotor.app.core.fitRingPlane
import com.zenvotor.app.core.chooseRingCalibration
import com.zenvotor.app.core.projectBoardMmToPx
import com.zenvotor.app.core.scoreTip
import com.zenvotor.app.core.runCoreSelfCheck
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import com.zenvotor.app.scoring.BoardCamera
import com.zenvotor.app.scoring.Inference
import com.zenvotor.app.scoring.ModelLoad
import com.zenvotor.app.scoring.Models
import com.zenvotor.app.scoring.Yuv
import java.nio.ByteBuffer
import org.json.JSONObject
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private const val CAMERA_WAIT_MS = 8_000L

/** A small dimmed body line. */
@JvmName("diagTextOf") internal fun diagText(ctx: Context, text: String) = ctx.diagText(text)
/**
 * The plain function above and this extension would both compile to a static diagText(Context,
 * String) in the file's class. The JvmName on the plain one keeps the two JVM signatures apart.
 */
internal fun Context.diagText(text: String): TextView =
    label(text, 13.5f, 0x99FFFFFF.toInt()).apply {
        setPadding(dp(2), dp(4), dp(2), dp(10))
    }

/**
 * Diagnostics: the environment, the autoscoring accuracy counter, a grey
 * probe of one camera frame, a feed probe, one full inference run and the
 * numeric self-check — all collected into one shareable report.
 */
class DiagnosticsScreen(ctx: Context) : Screen(ctx) {

    // ── state ────────────────────────────────────────────────────────────

    private val out = TextView(ctx)
    /**
     * Each kind of run has its own output panel; claim records which one the current run owns.
     * shareReport copies probeOut, pipelineOut and out into the report.
     */
    private val probeOut = TextView(ctx)
    private val pipelineOut = TextView(ctx)
    private val feedOut = TextView(ctx)

    // The action buttons; all of them are disabled while a run is busy.
    private val buttons = ArrayList<TextView>()
    /**
     * busy is read and written only on the main thread: claim runs from a button tap, and finish
     * posts its release to the main looper.
     */
    private var busy = false

    // The output panel the current run writes to.
    private var owner: TextView? = null

    // Set in onShow, cleared in onHide.
    private var alive = false

    /**
     * Workers post every UI change through this handler, because TextViews may only be touched on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Bumped by onHide. Every run captures it at the start; a run whose
    // generation is no longer current stops posting and is abandoned.
    @Volatile private var generation = 0

    /** Thrown to stop a run whose screen has gone — never reaches the UI. */
    private class Abandoned : Error()

    /** The camera this screen opened; closed in onHide. */
    private var camera: BoardCamera? = null

    /** Preview target for the camera; one pixel, not meant to be seen. */
    private val hidden = TextureView(ctx)

    /** Everything slow runs on this worker thread, off the main thread. */
    private var work: HandlerThread? = null
    private var workHandler: Handler? = null

    /**
     * The worker starts on first use. onHide quits it and clears both fields, so the next run
     * after the screen returns starts a new thread.
     */
    private fun worker(): Handler {
        workHandler?.let { return it }
        val t = HandlerThread("diagnostics").also { it.start() }
        work = t
        return Handler(t.looper).also { workHandler = it }
    }

    // Plane layout of the last converted frame, for the report.
    @Volatile private var lastPlanes: String? = null

    // Scratch buffer for the saturation map, reused between ring fits.
    private var satBuf: FloatArray? = null

    override val holdsHardware = true

    /**
     * Start a run if nothing else is running and the screen is shown.
     * Returns false when the run may not start.
     */
    private fun claim(target: TextView): Boolean {
        if (busy) return false
        if (!alive) {
            target.text = "the screen is paused — reopen it and try again"
            return false
        }
        // owner is kept after the run so that onShow knows which panel to tell that a run is still
        // finishing.
        owner = target
        arm(true)
        return true
    }

    /**
     * Only views passed through button() are toggled. The share button is not registered, so it
     * stays usable during a run.
     */
    private fun arm(on: Boolean) {
        busy = on
        for (b in buttons) {
            b.isEnabled = !on
            b.alpha = if (on) 0.45f else 1f
        }
    }

    /** Post the busy flag's release to the main looper so it queues behind
     *  any result a run posted just before it. */
    private fun finish() {
        main.post { arm(false) }
    }

    /**
     * A per-run reporter. Its lines accumulate in its own builder and every
     * post carries the builder's whole contents. The accumulation is
     * synchronized because lines arrive from more than one thread.
     */
    private fun reporter(target: TextView, gen: Int): (String) -> Unit {
        // Each call appends one line and posts the whole log so far, so the panel's text is
        // replaced rather than appended to. If one post is skipped, the next one still carries
        // every line.
        val sb = StringBuilder()
        return { line ->
            val snap = synchronized(sb) { sb.append(line).append('\n'); sb.toString() }
            // Paint only while this is still the live screen.
            if (gen == generation) main.post { if (gen == generation) target.text = snap }
        }
    }

    /** @throws Abandoned if the screen went while this run was waiting. */
    private fun abandonIf(gen: Int) { if (gen != generation) throw Abandoned() }

    /**
     * The body runs on the worker, so it may block on the camera or the models without stalling
     * the UI.
     */
    private fun start(log: (String) -> Unit, body: () -> Unit) {
        worker().post { guarded(log, body) }
    }

    /**
     * Run [body] and print any failure into the run's panel instead of
     * letting it kill the worker thread. Always [finish] — a stuck busy
     * flag disables the whole screen.
     */
    private fun guarded(log: (String) -> Unit, body: () -> Unit) {
        // Abandoned ends a run silently. Any other throwable prints its class, message and top six
        // stack frames into the run's own panel.
        try {
            body()
        } catch (e: Abandoned) {
            // The screen is gone; there is nothing to show it to.
        } catch (t: Throwable) {
            try {
                log("")
                log("FAILED: ${t.javaClass.simpleName}: ${t.message}")
                for (el in t.stackTrace.take(6)) log("  at $el")
            } catch (e: Throwable) {
                // Printing the failure failed too; leave it in logcat.
                try {
                    Log.e("zenvotor.diag", "could not print the failure", e)
                } catch (e2: Throwable) {
                    // Even on this last path the busy flag is released before rethrowing. Every
                    // path through guarded therefore calls finish exactly once.
                    finish()
                    throw e2
                }
            }
        }
        // Reached after a normal return, an Abandoned and a failure that was printed.
        finish()
    }

    /**
     * Bring the shared camera up and wait for it to be ready.
     *
     * Returns (camera, frame size), or null after the reason has been
     * logged. Must run on a worker; it posts to the main thread and blocks.
     */
    private fun awaitCamera(log: (String) -> Unit, gen: Int): Pair<BoardCamera, Size>? {
        // The main-thread opener and the waiting worker share a lock object, a done flag and the
        // result.
        val lock = Object()
        var done = false
        var value: Pair<BoardCamera, Size>? = null
        var reason: String? = null

        // Only the first settle counts. A late success after the deadline, or a second callback,
        // cannot overwrite a result the worker has already taken.
        fun settle(v: Pair<BoardCamera, Size>?, why: String?) {
            synchronized(lock) {
                if (done) return  // timeout and completion may race
                value = v; reason = why; done = true
                lock.notifyAll()
            }
        }

        // The camera is created and opened on the main thread. The worker only waits for the
        // outcome.
        main.post {
            // The screen may be gone by now; do not open the camera behind
            // onHide's back.
            if (!alive || gen != generation) {
                settle(null, "the screen is gone"); return@post
            }
            // The camera object is reused across runs and stored in the field, so onHide can close
            // it.
            val c = camera ?: BoardCamera(ctx).also { camera = it }
            if (!c.hasPermission()) {
                settle(null, "camera permission not granted — open the board once and allow it")
                return@post
            }
            val existing = c.frameSize
            // A camera that is already running with a known frame size is handed over at once,
            // without reopening.
            if (c.ready && existing != null) { settle(c to existing, null); return@post }
            c.open(
                hidden,
                {
                    val frame = c.frameSize
                    if (frame == null) settle(null, "camera ready but frame size unknown")
                    else settle(c to frame, null)
                },
                { settle(null, "camera failed: $it") },
            )
        }

        // The wait uses slices of at most 250 ms, so a generation bump from onHide ends the wait
        // within about a quarter second even though nothing notifies the lock. The overall limit
        // is 8 s.
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + 8_000
            while (!done && gen == generation) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // If the thread is interrupted, the wait stops, and the interrupt flag is set
                // again for code further up to see.
                try { lock.wait(left.coerceAtMost(250)) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        }
        // Value and reason are read together under the lock, so they come from the same settle.
        val (v, why) = synchronized(lock) { value to reason }
        v?.let { return it }
        // On any failure the camera is closed and dropped on the main thread, and the next run
        // opens a fresh one.
        main.post { camera?.close(); camera = null }
        // A null reason means the loop ended without a settle: either the deadline passed or the
        // generation changed. In the second case the reporter no longer paints, so the text does
        // not reach the screen.
        log(why ?: "the camera did not answer in 8 s")
        return null
    }

    /** Rotation source of the last probe, read by [buildProbeText]. */
    private var probeSensor = 0

    /**
     * One frame into [argb]. Returns the conversion time in ms, or null if
     * no frame arrived within 3 s or the conversion failed.
     */
    private fun grabArgb(cam: BoardCamera, argb: IntArray, rotationCw: Int): Long? {
        // The frame callback and this waiting thread share a lock object, the done flag, the
        // conversion result and its time in ms.
        val lock = Object()
        var done = false
        var converted = false
        var convMs = 0L
        // false means the camera did not accept the request, so no waiting is done.
        val took = cam.requestFrame { img ->
            // Convert inside the callback, and record the plane layout for
            // the report.
            val t0 = System.nanoTime()
            // The plane description is best effort. If reading the planes throws, only the report
            // line is lost and the conversion still runs.
            val saved = try {
                val p = img.planes
                "${img.width}×${img.height} · y ${p[0].rowStride}/${p[0].pixelStride} · u ${p[1].rowStride}/${p[1].pixelStride} · v ${p[2].rowStride}/${p[2].pixelStride}"
            } catch (e: Throwable) { null }
            lastPlanes = saved
            // The conversion happens inside the callback, so argb is filled before done is
            // signalled.
            converted = Yuv.toArgb(img, argb, rotationCw)
            convMs = (System.nanoTime() - t0) / 1_000_000
            synchronized(lock) {
                done = true
                lock.notifyAll()
            }
        }
        // With no request accepted there is nothing to wait for.
        if (!took) return null
        // Bounded — a feed that has stopped must not hang a diagnostic.
        synchronized(lock) {
            // The wait is capped at 3 s.
            val deadline = System.currentTimeMillis() + 3_000
            while (!done) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                try { lock.wait(left) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        }
        // A timed-out grab leaves a frame request pending; clear it.
        if (!done) { cam.cancelPendingFrame(); return null }
        // A frame that arrived but failed conversion gives null, the same result as a timeout.
        return if (converted) convMs else null
    }

    // ── the report ────────────────────────────────────────────────────────

    /**
     * Write the report to logcat in chunks of about 3000 characters, so no
     * single message gets too long.
     */
    private fun logReport(tag: String, body: String) {
        // Lines are never split. A line starts a new chunk when adding it to the current one would
        // pass 3000 characters; for example, 2,990 characters already packed plus a 20-character
        // line sends the 2,990 first. Any logging failure is swallowed.
        try {
            Log.i("zenvotor.report", "===== $tag =====")
            var packed = StringBuilder()
            for (line in body.split('\n')) {
                if (packed.length + line.length > 3000) {
                    Log.i("zenvotor.report", packed.toString()); packed = StringBuilder()
                }
                packed.append(line).append('\n')
            }
            if (packed.isNotEmpty()) Log.i("zenvotor.report", packed.toString())
            Log.i("zenvotor.report", "===== end of $tag =====")
        } catch (e: Throwable) {}
    }

    /**
     * Filled by view() and reused by shareReport, so the shared environment matches what is on
     * screen.
     */
    private var envText = ""
    /** How the last share attempt went, spelled out. */
    private val shareNote = ctx.label("", 13.5f, 0x52FFFFFF).apply {
        setPadding(ctx.dp(2), ctx.dp(10), ctx.dp(2), ctx.dp(10))
    }

    private fun shareReport() {
        // The report holds the environment, the grey probe, one inference and the self-check, in
        // that order. The feed probe's panel is not part of it.
        val report = buildString {
            append("Zenvotor diagnostics\n\n── environment ──\n")
            append(envText)
            append("\n\n── grey probe ──\n").append(probeOut.text)
            append("\n\n── one inference ──\n").append(pipelineOut.text)
            append("\n\n── numeric self-check ──\n")
            // An empty or blank self-check panel is reported as "not run yet".
            append(out.text?.takeIf { it.isNotBlank() } ?: "not run yet")
        }
        logReport("full report", report)

        // Counts as copied when a ClipboardManager exists and setting the clip did not throw.
        val clipOk = try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("Zenvotor diagnostics", report))
            cm != null
        } catch (e: Throwable) { false }
        val shared = try {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Zenvotor diagnostics")
                .putExtra(Intent.EXTRA_TEXT, report)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity. A
            // failure to start, for example when no app accepts the intent, lands in the catch and
            // counts as not shared.
            ctx.startActivity(Intent.createChooser(intent, "Send the report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Throwable) { false }
        // Each of the four outcomes, copied and shared, only copied, only shared or neither, gets
        // its own note.
        shareNote.text = when {
            clipOk && shared -> "Copied to the clipboard, and the share sheet is open."
            clipOk -> "Copied to the clipboard — nothing on this phone offered to share text."
            shared -> "The share sheet is open."
            else -> "Could not copy or share — select the text above by hand."
        }
        shareNote.setTextColor(if (clipOk || shared) 0xFF86EFAC.toInt() else 0xFFF87171.toInt())
    }

    private fun mono(text: String): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(0x99FFFFFF.toInt())
        textSize = 12f
        typeface = Typeface.MONOSPACE
        setTextIsSelectable(true)
    }

    /** Register [b] as an action button, so it is disabled while busy. */
    private fun button(b: TextView): TextView {
        buttons.add(b)
        return b
    }

    // ── environment ───────────────────────────────────────────────────────

    private fun environmentText(): String {
        // Keys are padded to 20 characters, so the values line up in the monospace panel.
        val sb = StringBuilder()
        fun row(k: String, v: String) = sb.append(k.padEnd(20)).append(v).append('\n')
        row("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        row("android", Build.VERSION.RELEASE)
        row("abi", Build.SUPPORTED_ABIS.joinToString(","))
        row("cores", Runtime.getRuntime().availableProcessors().toString())
        row("ort threads", Runtime.getRuntime().availableProcessors().toString())
        row("heap limit", "${Runtime.getRuntime().maxMemory() / 1024 / 1024} MB")
        sb.append('\n')
        row("api", Config.apiBase(ctx))
        row("site", Config.siteBase(ctx))
        val manifest = Config.manifestUrl(ctx)
        row("manifest", if (manifest.isBlank()) "(not set)" else manifest)
        row("google client id", if (Config.googleClientId(ctx).isNotBlank()) "set" else "(not set)")
        // A signed-in user with no stored name shows as "yes".
        row("signed in", if (Config.signedIn(ctx)) Config.userName(ctx) ?: "yes" else "no")
        return sb.append('\n').append(cameraText()).toString()
    }

    /**
     * Surface rotation constants are mapped to degrees. Any failure, or a missing window service
     * or display, reads as 0.
     */
    private fun displayRotationDeg(): Int = try {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        when (wm?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    } catch (e: Throwable) { 0 }

    /**
     * Only back-facing cameras are described. For each one, sizes come from the YUV_420_888 output
     * list, and a size "passes" when its short side is at least 1000.
     */
    private fun cameraText(): String {
        val sb = StringBuilder()
        fun row(k: String, v: String) = sb.append(k.padEnd(20)).append(v).append('\n')
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (cm == null) {
            row("camera", "no camera service")
            return sb.toString()
        }
        row("min short side", "1000 (hard floor; 1440 preferred — see pickAnalysisSize)")
        row("window rotation", "${displayRotationDeg()}°")
        try {
            for (id in cm.cameraIdList) {
                // A camera whose characteristics cannot be read is skipped instead of ending the
                // listing.
                val ch = try { cm.getCameraCharacteristics(id) } catch (e: Throwable) { continue }
                val facing = when (ch.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    else -> "other"
                }
                if (facing != "back") continue
                val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val yuv = map?.getOutputSizes(ImageFormat.YUV_420_888)
                val orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: -1
                row("camera $id", "back, sensor orientation $orientation°")
                if (yuv != null) {
                    val passing = yuv.filter { min(it.width, it.height) >= 1000 }
                    row("  yuv sizes", "${yuv.size} total, ${passing.size} pass the floor")
                    // The smallest passing size by area is the one reported as the choice. With
                    // none passing, the row says so.
                    val choose = passing.minByOrNull { it.width.toLong() * it.height }
                    row("  would choose", choose?.let { "${it.width}×${it.height}" } ?: "NONE — autoscoring refuses")
                    val biggest = yuv.maxByOrNull { it.width.toLong() * it.height }
                    row("  biggest", biggest?.let { "${it.width}×${it.height}" } ?: "—")
                    val listed = passing.sortedBy { it.width.toLong() * it.height }.take(8).joinToString(", ") {
                        // The aspect is long side over short side; for example, 1920×1080 prints
                        // as 1.78.
                        String.format(Locale.ROOT, "${it.width}×${it.height} (%.2f)",
                            max(it.width, it.height).toDouble() / min(it.width, it.height))
                    }
                    if (listed.isNotEmpty()) row("  passing", listed)
                    if (choose != null) {
                        val aspect = max(choose.width, choose.height).toDouble() / min(choose.width, choose.height)
                        // Integer arithmetic: 1920×1080 gives 1080 × 640 / 1920 = 360.
                        val shortIn640 = min(choose.width, choose.height) * 640 / max(choose.width, choose.height)
                        row("  aspect", String.format(Locale.ROOT, "%.2f", aspect))
                        row("  short side in 640", "$shortIn640 px — the board is no bigger than this")
                    }
                }
                val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                val physical = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                val active = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                if (focal != null && focal.isNotEmpty() && physical != null) {
                    val f = focal[0]
                    // The horizontal field of view is 2·atan(sensor width / 2 / f), using the
                    // first listed focal length. For example, a 6.4 mm wide sensor at 4.8 mm gives
                    // 2·atan(0.667) ≈ 67.4°.
                    val fov = Math.toDegrees(atan(physical.width / 2.0 / f)) * 2.0
                    row("  focal / sensor", String.format(Locale.ROOT, "%.2f mm on %.2f×%.2f mm",
                        f, physical.width, physical.height))
                    row("  horizontal fov", String.format(Locale.ROOT, "%.1f°", fov))
                }
                if (active != null) row("  active array", "${active.width()}×${active.height()}")
                val preview = map?.getOutputSizes(SurfaceTexture::class.java)
                if (preview != null) {
                    row("  preview sizes", "${preview.size}: " + preview.joinToString(" ") { "${it.width}x${it.height}" })
                }
            }
        } catch (e: Throwable) {
            // Rows written before the failure stay in the text, and this line is added after them.
            row("camera", "enumeration failed: ${e.message}")
        }
        return sb.toString()
    }

    // ── the grey probe ────────────────────────────────────────────────────

    private fun probeFrame() {
        // The main-thread part claims the panel and captures the generation. The camera wait and
        // the frame grab run on the worker.
        if (!claim(probeOut)) return
        val gen = generation
        val log = reporter(probeOut, gen)
        log("opening camera…")
        start(log) {
            val (cam, size) = awaitCamera(log, gen) ?: return@start
            abandonIf(gen)
            // Stored so buildProbeText, which runs after the grab, can print the same rotation.
            probeSensor = cam.sensorOrientation
            // The rotation and the analysis frame size both come from the sensor orientation and
            // the current display rotation. argb is sized w × h to match the turned frame.
            val rot = backCameraFrameRotation(cam.sensorOrientation, displayRotationDeg())
            val w = analysisFrameWidth(size.width, size.height, cam.sensorOrientation, displayRotationDeg())
            val h = analysisFrameHeight(size.width, size.height, cam.sensorOrientation, displayRotationDeg())
            log("taking a frame at ${w}×${h} (sensor ${size.width}×${size.height}, turned ${rot}° cw)…")
            val argb = IntArray(w * h)
            val ms = grabArgb(cam, argb, rot)
            abandonIf(gen)
            if (ms == null) log("no frame within 3 s — the camera did not deliver")
            else log(buildProbeText(w, h, argb, ms))
        }
    }

    /**
     * Samples are taken at index row·w + col. For example, w = 1080 and h = 1920 put the centre at
     * 960·1080 + 540 = 1,037,340. Indices outside the array are skipped.
     */
    private fun buildProbeText(w: Int, h: Int, argb: IntArray, convMs: Long): String {
        val sb = StringBuilder()
        fun row(k: String, v: String) = sb.append(k.padEnd(20)).append(v).append('\n')
        row("frame", "${w}×${h}")
        row("turned", "${backCameraFrameRotation(probeSensor, displayRotationDeg())}° cw")
        row("yuv→rgb", "$convMs ms")
        // The four other points sit at the quarter positions of each axis. Integer division rounds
        // each of them down.
        val points = listOf(
            "centre" to (h / 2 * w + w / 2),
            "upper-left q" to (h / 4 * w + w / 4),
            "upper-right q" to (h / 4 * w + w * 3 / 4),
            "lower-left q" to (h * 3 / 4 * w + w / 4),
            "lower-right q" to (h * 3 / 4 * w + w * 3 / 4),
        )
        for ((name, idx) in points) {
            if (idx >= 0 && idx < argb.size) {
                val p = argb[idx]
                val r = p shr 16 and 0xff
                val g = p shr 8 and 0xff
                val b = p and 0xff
                row("  $name", "rgb($r,$g,$b) → grey ${rgbToGray8(r, g, b)}")
            }
        }
        // Mean grey over a sparse sample of the frame.
        var sum = 0L
        var n = 0
        // Every 997th pixel is sampled, starting at 0. A 1080×1920 frame of 2,073,600 pixels gives
        // 2,080 samples.
        for (i in argb.indices step 997) {
            val p = argb[i]
            sum += rgbToGray8(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff)
            n++
        }
        // Integer division, so the mean grey is truncated. An empty array prints no mean.
        if (n > 0) row("mean grey", "${sum / n} over $n samples")
        return sb.toString()
    }

    // ── the feed probe ────────────────────────────────────────────────────

    private fun probeFeed() {
        if (!claim(feedOut)) return
        val gen = generation
        val log = reporter(feedOut, gen)
        // Unlike the other probes, this one does not use the worker. The Api callback delivers the
        // answer, and finish is called from it.
        log("GET /me/following-activity?limit=3 …")
        // This runs on the callback, not the worker. finish is called from inside the callback
        // whatever the generation; only the answer's lines are for the screen still current.
        Api.feed(ctx, 3, null) { r ->
            if (gen == generation) {
                // A non-Ok result is printed through its own toString.
                if (r is Api.Res.Ok) log(describeFeed(r.json))
                else log("the feed did not answer: $r")
            }
            finish()
        }
    }

    /**
     * A null answer, a missing items array and an empty one each return a single explanatory line.
     * Otherwise each object row prints its author, event, media list, poster, ratio and repost
     * fields.
     */
    private fun describeFeed(j: JSONObject?): String {
        if (j == null) return "empty answer"
        val items = j.optJSONArray("items") ?: return "no `items` in the answer"
        if (items.length() == 0) return "the feed is empty — nothing to say about rows"
        val sb = StringBuilder()
        // Entries that are not objects are skipped, but numbering follows the array index, so a
        // skipped entry leaves a gap in the row numbers.
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            val author = row.optJSONObject("author")
            val media = row.optJSONArray("media")
            // The author name falls back from displayName to name to a dash; a missing kind prints
            // "?".
            sb.append("row ").append(i + 1).append("\n  author   ")
            sb.append(author?.str("displayName") ?: author?.str("name") ?: "—").append("  (")
                .append(author?.str("kind") ?: "?").append(")\n  event    ")
            sb.append(row.str("eventType") ?: "—").append("\n  media    ")
            sb.append(media?.length() ?: 0)
            if (media != null && media.length() > 0) {
                for (k in 0 until media.length()) {
                    val m = media.optJSONObject(k) ?: continue
                    sb.append("\n    [").append(k).append("] ").append(m.str("kind") ?: "?")
                        .append(" ready=").append(m.str("readyState") ?: "—")
                        .append(" url=").append(if (m.str("url") != null) "yes" else "NO")
                }
            }
            sb.append("\n  poster   ")
            sb.append(row.str("posterUrl") ?: "NULL").append("\n  ratio    ")
            // org.json's isNull is true both for a missing key and for an explicit null, so either
            // case prints NULL.
            sb.append(if (row.isNull("posterAspectRatio")) "NULL" else row.opt("posterAspectRatio").toString())
                .append("\n  repost   ")
            // A repost counts only when the key exists and is not null.
            sb.append(if (row.has("repostOf") && !row.isNull("repostOf")) "YES — content is inside repostOf" else "no")
                .append("\n\n")
        }
        return sb.toString()
    }

    // ── one inference ─────────────────────────────────────────────────────

    private fun runPipeline() {
        // The stages run in order: manifest URL, model load, Inference.create, camera, then
        // pipelineBody. Any stage can stop the run with a STOP line.
        if (!claim(pipelineOut)) return
        val gen = generation
        val log = reporter(pipelineOut, gen)
        log("loading models…")
        start(log) {
            abandonIf(gen)
            val url = Config.manifestUrl(ctx)
            if (url.isBlank()) {
                log("STOP: manifest URL is not set — Camera & settings")
                return@start
            }
            // The progress callback checks the generation, so a hidden screen raises Abandoned
            // during the loader's progress reports.
            val load = Models.load(ctx, url) { st ->
                abandonIf(gen)
                log(st)
            }
            if (load is ModelLoad.Failed) {
                log("STOP at ${load.stage}: ${load.reason}")
                return@start
            }
            val ok = load as ModelLoad.Ok
            log("manifest ok — model ${ok.manifest.tip.version}, encoding ${ok.manifest.tip.encoding}")
            log("board model: " + if (ok.nodeBytes != null) "present" else "ABSENT — calibration impossible")
            abandonIf(gen)
            val warnings = ArrayList<String>()
            // Warnings are collected during create and printed after it returns, so they appear in
            // the panel before the STOP line.
            val inf = Inference.create(ok.manifest, ok.tipBytes, ok.nodeBytes) { warnings.add(it) }
            for (line in warnings) log("  ! $line")
            if (inf == null) {
                log("STOP: the models did not start" + if (warnings.isEmpty()) "" else " — see the line above")
                return@start
            }
            // A null declared size prints as "dynamic". The manifest figure falls back to 640 when
            // the manifest has no node input size.
            val declared = inf.declaredNodeInputSize() ?: "dynamic"
            log("board model input: declared $declared, manifest ${ok.manifest.node?.inputSize ?: 640}")
            try {
                log("ORT up, ${Runtime.getRuntime().availableProcessors()} threads")
                abandonIf(gen)
                val (cam, size) = awaitCamera(log, gen) ?: return@start
                abandonIf(gen)
                val rot = backCameraFrameRotation(cam.sensorOrientation, displayRotationDeg())
                val w = analysisFrameWidth(size.width, size.height, cam.sensorOrientation, displayRotationDeg())
                val h = analysisFrameHeight(size.width, size.height, cam.sensorOrientation, displayRotationDeg())
                log("camera ${size.width}×${size.height}, sensor ${cam.sensorOrientation}°, frame turned ${rot}° cw → model sees ${w}×${h}")
                pipelineBody(inf, cam, w, h, rot, log, gen)
            } finally {
                inf.close()
            }
        }
    }

    /**
     * argb is one shared buffer. grab refills it each time, so the board-model steps work on the
     * empty frame's pixels, and only the later second grab replaces them.
     */
    private fun pipelineBody(
        inf: Inference, cam: BoardCamera, w: Int, h: Int, rotCw: Int,
        log: (String) -> Unit, gen: Int,
    ) {
        val argb = IntArray(w * h)
        // The tip letterbox is computed once and used for both frames and for the tip pass, so the
        // two inputs line up.
        val lb = inf.tipLetterbox(w, h)
        log(String.format(Locale.ROOT, "letterbox scale %.4f, pad %d/%d, %d×%d",
            lb.scale, lb.padx, lb.pady, lb.nw, lb.nh))
        log("")
        log("taking the EMPTY-board frame — keep the board clear")

        // One frame, letterboxed for the tip model.
        fun grab(): IntArray? {
            // The bitmap exists only to feed letterboxPixels, and it is recycled right after.
            if (grabArgb(cam, argb, rotCw) == null) return null
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.setPixels(argb, 0, w, 0, 0, w, h)
            val px = inf.letterboxPixels(bmp, lb, inf.padValue)
            bmp.recycle()
            return px
        }

        // Without an empty frame there is nothing to compare the thrown frame with, so the run
        // stops.
        val empty = grab() ?: run { log("STOP: no frame from the camera"); return }
        log("empty frame taken")
        abandonIf(gen)

        // The board-model diagnostics run only when a node model was loaded. Otherwise the run
        // goes straight to the countdown.
        if (inf.hasNodeModel) {
            val nodeLb = inf.nodeLetterbox(w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.setPixels(argb, 0, w, 0, 0, w, h)
            val nodePx = inf.letterboxPixels(bmp, nodeLb, inf.nodePad())
            bmp.recycle()
            log(String.format(Locale.ROOT, "node letterbox scale %.4f, pad %d/%d, %d×%d",
                nodeLb.scale, nodeLb.padx, nodeLb.pady, nodeLb.nw, nodeLb.nh))
            // reduction is the larger of the two frame-to-input ratios; lastHalvings is read from
            // the letterboxing just above. For example, 1080×1920 into 360×640 gives 3.00×, and
            // with 1 halving 3.00 / 2 = 1.50× is left.
            val reduction = max(w.toDouble() / nodeLb.nw, h.toDouble() / nodeLb.nh)
            log(String.format(Locale.ROOT, "reduction %.2f× in %d halvings, %.2f× left for the draw",
                reduction, inf.lastHalvings, reduction / (1 shl inf.lastHalvings)))
            lastPlanes?.let { log("frame planes: $it") }
            cam.lastCapture?.let { log("capture result: $it") }
            log("model input: mean luma ${meanLuma(nodePx)}/255")
            for (line in asciiThumb(nodePx, nodeLb.size)) log(line)

            // Try the fit steps in order until the board model finds the board.
            val t0 = System.nanoTime()
            var probe: NodeProbe? = null
            var found: List<Landmark>? = null
            var fit = 0.0
            // Each step builds its own letterbox and bitmap from the same argb. probe keeps the
            // last non-null probe result, and the first step that yields landmarks ends the loop.
            for (step in NODE_FIT_STEPS) {
                val stepLb = inf.nodeLetterbox(w, h, step)
                val stepBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                stepBmp.setPixels(argb, 0, w, 0, 0, w, h)
                val stepPx = inf.letterboxPixels(stepBmp, stepLb, inf.nodePad())
                stepBmp.recycle()
                val pair = inf.landmarksProbed(stepPx, stepLb)
                val best = pair.second?.bestConf
                val what = if (pair.first != null) {
                    String.format(Locale.ROOT, "14 nodes, best box %.3f", best ?: Float.NaN)
                } else {
                    pair.second?.say() ?: "the run did not happen"
                }
                log(String.format(Locale.ROOT, "  fit %.2f → %s (frame %d×%d, pad %d)",
                    step, what, stepLb.nw, stepLb.nh, stepLb.padx))
                val second = pair.second
                if (second != null) probe = second
                if (pair.first != null) {
                    found = pair.first
                    fit = step
                    break
                }
            }
            // fit is set only when a step finds the board, so this line is printed only when a
            // step with a positive value found it.
            if (fit > 0.0) {
                log(String.format(Locale.ROOT, "zoom-out at which the board was found: %.2f", fit))
            }
            // The time covers every step tried, including building the bitmaps.
            val ms = (System.nanoTime() - t0) / 1_000_000
            val marks = found
            if (marks != null) {
                // Sorted descending, so the first entry is the best confidence; an empty list
                // prints 0.
                val confs = marks.map { it.conf }.sortedDescending()
                log(String.format(Locale.ROOT, "board model: 14 nodes in $ms ms, best conf %.3f",
                    confs.firstOrNull() ?: 0f))
                // Only an accepted calibration goes on to the ring fit, using the homography it
                // produced.
                when (val verdict = buildCalibration(marks)) {
                    is CalibVerdict.Accepted -> {
                        log(String.format(Locale.ROOT, "calibration ACCEPTED — rms %.2f px over %d nodes",
                            verdict.rmsPx, verdict.nNodes))
                        ringFitProbe(log, verdict.h, argb, w, h)
                    }
                    is CalibVerdict.Refused -> log("calibration refused: ${verdict.reason}")
                }
            } else {
                // The explanation prefers the last probe's own account, then the run error the
                // inference recorded, then "did not run".
                val runError = inf.lastRunError
                val why = probe?.say()
                    ?: if (runError != null) "the run itself failed — $runError" else "the model did not run at all"
                log("board model: NO BOARD ($ms ms) — $why")
                val p = probe
                if (p != null) {
                    log(String.format(Locale.ROOT, "  rows ${p.rows}×${p.width}, gate %.2f", p.gate))
                }
            }
        }

        abandonIf(gen)
        // The countdown gives three one-second waits and checks the generation after each, so
        // leaving the screen ends the run within about a second.
        for (i in 3 downTo 1) {
            log("throw a dart — $i…")
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // An interrupt ends the run quietly, after setting the flag again.
                Thread.currentThread().interrupt()
                return
            }
            abandonIf(gen)
        }
        // The second grab refills the same argb buffer with the frame that should now show the
        // dart.
        val thrown = grab() ?: run { log("STOP: no second frame"); return }
        log("second frame taken, running the model")
        abandonIf(gen)
        // Both letterboxed frames are passed with the same letterbox as the empty one. A null
        // result means the forward pass failed.
        val res = inf.tips(thrown, empty, lb)
            ?: run { log("STOP: the forward pass failed — see logcat tag zenvotor.infer"); return }
        log("")
        log(String.format(Locale.ROOT, "tensor %d ms · run %d ms · parse %d ms", res.tensorMs, res.runMs, res.parseMs))
        log("tips: ${res.tips.size} (suppressed ${res.droppedByNms})")
        // Tips are numbered from 1 in the order the result lists them.
        for ((k, tip) in res.tips.withIndex()) {
            log(String.format(Locale.ROOT, "  %d  x %.1f  y %.1f  conf %.3f", k + 1, tip.x, tip.y, tip.conf))
        }
        if (res.tips.isEmpty()) {
            log("no tip found — either nothing changed on the board, or the grey")
            log("matrix is off (see the grey probe above)")
        }
    }

    // ── the numeric core ──────────────────────────────────────────────────

    private fun runChecks() {
        // The self-check reads four assets; each is null when it cannot be read, and
        // runCoreSelfCheck receives whatever was found.
        if (!claim(out)) return
        val gen = generation
        val log = reporter(out, gen)
        log("running…")
        start(log) {
            val rawHead = asset("rawhead.fixture.txt")?.let { String(it, Charsets.UTF_8) }
            val calibCorpus = asset("calib.corpus.txt")?.let { String(it, Charsets.UTF_8) }
            val golden = asset("golden_output_f32.bin")?.let { bytes ->
                FloatArray(bytes.size / 4).also {
                    // The bytes are decoded as little-endian 32-bit floats, and trailing bytes
                    // that do not make a whole float are ignored; for example, 10 bytes give 2
                    // floats.
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it)
                }
            }
            // The timer starts after the first three assets are read, so the reported time
            // includes reading the ring corpus and the checks themselves.
            val t0 = System.nanoTime()
            val ringCorpus = asset("ringfit.corpus.txt")?.let { String(it, Charsets.UTF_8) }
            val report = runCoreSelfCheck(rawHead, calibCorpus, golden, ringCorpus)
            val ms = (System.nanoTime() - t0) / 1_000_000
            val text = report.render() + "\n\nrun took $ms ms"
            // The report goes to logcat before the generation check, so it is logged even if the
            // screen has gone.
            logReport("self-check", text)
            abandonIf(gen)
            // This bypasses the reporter: the panel is replaced by the whole rendered report, and
            // its colour depends on whether any check failed.
            main.post {
                if (gen == generation) {
                    out.text = text
                    out.setTextColor(if (report.failed == 0) 0xFF86EFAC.toInt() else 0xFFF87171.toInt())
                }
            }
        }
    }

    /**
     * Fit the ring plane on [argb] and compare how sample points on the
     * double ring score under the node calibration and under the one the
     * ring fit would choose.
     */
    private fun ringFitProbe(log: (String) -> Unit, nodeH: DoubleArray, argb: IntArray, w: Int, h: Int) {
        // If argb holds fewer than w·h pixels, the probe returns without output.
        val n = w * h
        if (argb.size < n) return
        val t0 = System.nanoTime()
        // The saturation buffer is reused while the frame size stays the same and replaced when it
        // changes. onHide drops it.
        val current = satBuf
        if (current == null || current.size != n) satBuf = FloatArray(n)
        val sat = satBuf ?: return
        argbToSaturation(argb, w, h, sat)
        val satMs = (System.nanoTime() - t0) / 1_000_000
        val t1 = System.nanoTime()
        // A crash in the fit is reported in the panel, and the comparison below is skipped.
        val fit = try {
            fitRingPlane(sat, w, h, nodeH)
        } catch (e: Throwable) {
            log("ring fit crashed: ${e.javaClass.simpleName}: ${e.message}")
            return
        }
        log("ring fit: saturation $satMs ms, fit ${(System.nanoTime() - t1) / 1_000_000} ms")
        log("  verdict ${if (fit.ok) "ACCEPTED" else "refused"} · clean ${fit.nCleanAz}/20 double, ${fit.nCleanTrebleAz}/20 treble")
        // A NaN ring spread means there are no figures to print, so the whole line is skipped.
        if (!fit.dblStdMm.isNaN()) {
            log(String.format(Locale.ROOT, "  double-outer std %.3f mm · treble %.3f mm · reproj %.3f px",
                fit.dblStdMm, fit.trebleStdMm, fit.reprojPx))
        }
        val affine = fit.affine
        if (affine != null) {
            log(String.format(Locale.ROOT, "  affine: rotation %.3f° · e %.5f at %.2f° ",
                affine.thetaRotDeg, affine.e, affine.axisDeg))
            log(String.format(Locale.ROOT, "  after affine: double %.3f mm · treble %.3f mm",
                affine.dblStdMmAfter, affine.trebleStdMmAfter))
        }
        if (fit.reason.isNotBlank()) log("  reason: ${fit.reason}")
        // chooseRingCalibration decides which homography and affine scoring would use, and why.
        val apply = chooseRingCalibration(nodeH, fit)
        log("  scoring would use: ${apply.why}")
        // There are eight azimuths at 45° steps and two radii, 104.5 and 106.5 mm, giving sixteen
        // points.
        for (az in doubleArrayOf(0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0)) {
            for (r in doubleArrayOf(104.5, 106.5)) {
                val rad = Math.PI * az / 180.0
                // Board coordinates are x = r·sin(az) and y = r·cos(az). az 0 gives (0, r), and az
                // 90 at r 104.5 gives (104.5, 0). Points are projected with the chosen
                // calibration.
                val px = projectBoardMmToPx(r * sin(rad), r * cos(rad), apply.h, 0.0, null, apply.aff)
                val node = scoreTip(px[0], px[1], nodeH, 0.0)
                val ring = scoreTip(px[0], px[1], apply.h, 0.0, null, apply.aff)
                // Each projected pixel is scored under the node homography and under the chosen
                // calibration; ≠ marks a point where the two labels disagree.
                val mark = if (node.label == ring.label) "  " else "≠ "
                log(String.format(Locale.ROOT, "  %s%.0f° r%.1f: node %s  →  ring %s",
                    mark, az, r, node.label, ring.label))
            }
        }
    }

    /** The bytes of an asset, or null if it cannot be read. */
    private fun asset(name: String): ByteArray? = try {
        // Any failure to open or read the asset, including a missing asset, gives null.
        ctx.assets.open(name).use { it.readBytes() }
    } catch (e: Throwable) { null }

    /**
     * Builds the whole column each time it is called. That recomputes envText and, when signed in,
     * asks the server for the accuracy counter again.
     */
    override fun view(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The 1×1 TextureView is the preview surface awaitCamera hands to the camera. It has to be
        // in the layout for the camera to draw into it.
        col.addView(hidden, LinearLayout.LayoutParams(1, 1))  // camera host, not UI

        // ── environment ───────────────────────────────────────────────────
        col.addView(ctx.uiSectionHead("environment"))
        // envText is filled once when the column is built and reused by shareReport.
        envText = environmentText()
        col.addView(mono(envText))

        // ── the accuracy counter ──────────────────────────────────────────
        col.addView(ctx.uiSectionHead("autoscoring accuracy — darts the camera got right"))
        val accY = mono(if (Config.signedIn(ctx)) "loading…" else "sign in to see the counter")
        col.addView(accY)
        if (Config.signedIn(ctx)) {
            // The answer is written straight into accY without a generation check.
            Api.autoscoreAccuracy(ctx) { r ->
                val json = (r as? Api.Res.Ok)?.json
                accY.text = if (json == null) {
                    "could not load: ${(r as? Api.Res.Err)?.message ?: "no answer"}"
                } else {
                    val lines = ArrayList<String>()
                    // The headline counter passes null for eye, platform and runtime. The group
                    // lines below pass those three fields from each group.
                    lines.add(autoscoreAccuracyLine(json.optInt("detected"), json.optInt("total"), null, null, null))
                    // Per configuration, at most four groups.
                    json.optJSONArray("groups")?.let { gs ->
                        for (i in 0 until minOf(gs.length(), 4)) {
                            // Entries that are not objects are skipped, but they still count
                            // toward the four-group limit.
                            val g = gs.optJSONObject(i) ?: continue
                            lines += "  " + autoscoreAccuracyLine(g.optInt("detected"), g.optInt("total"),
                                g.optString("eye"), g.optString("platform"),
                                g.optString("runtime")) + " · model ${g.optString("modelVersion")}"
                        }
                    }
                    lines.joinToString("\n")
                }
            }
        }

        // ── the grey probe ────────────────────────────────────────────────
        col.addView(ctx.uiSectionHead("grey probe — the one unverified link"))
        col.addView(diagText(ctx,
            "YUV→RGB is the only step in the pipeline with no reference: the web never does it, the " +
                "browser hands over RGB already. A wrong matrix does not break the picture — it shifts " +
                "grey by a few levels and quietly costs accuracy. Take one frame here, open the same " +
                "board in the browser with ?diag, compare. More than 2–3 levels apart means the matrix " +
                "is wrong."))
        probeOut.setTextColor(0x99FFFFFF.toInt())
        probeOut.textSize = 12f
        probeOut.typeface = Typeface.MONOSPACE
        probeOut.setTextIsSelectable(true)
        probeOut.text = "not taken yet"
        col.addView(probeOut)
        // Wrapping the button in button() registers it, so claim greys it out while any run is
        // busy.
        col.addView(button(ctx.uiSecondary("Take one frame") { probeFrame() }).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) }
        })

        // ── the feed probe ────────────────────────────────────────────────
        col.addView(ctx.uiSectionHead("feed probe — what a row actually carries"))
        col.addView(diagText(ctx,
            "Prints the raw fields of the first three feed rows: media, poster, repost. These four " +
                "decide what the card draws — everything else is layout."))
        feedOut.setTextColor(0x99FFFFFF.toInt())
        feedOut.textSize = 12f
        feedOut.typeface = Typeface.MONOSPACE
        feedOut.setTextIsSelectable(true)
        feedOut.text = "not taken yet"
        col.addView(feedOut)
        col.addView(button(ctx.uiSecondary("Probe the feed") { probeFeed() }).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) }
        })

        // ── one pass through the whole pipeline ───────────────────────────
        col.addView(ctx.uiSectionHead("one inference — the whole pipeline, once"))
        col.addView(diagText(ctx,
            "Loads the models, takes an empty-board frame, gives you three seconds to throw, takes a " +
                "second frame, and runs the tip model on the difference. This tests the ENTIRE " +
                "recognition path — camera, YUV, letterbox, tensor, ORT, parse — with no calibration, " +
                "no game and no board eye in the way. If this works, everything left is layout."))
        pipelineOut.setTextColor(0x99FFFFFF.toInt()); pipelineOut.textSize = 12f
        pipelineOut.typeface = Typeface.MONOSPACE; pipelineOut.setTextIsSelectable(true)
        pipelineOut.text = "not run yet"
        col.addView(pipelineOut)
        col.addView(button(ctx.uiSecondary("Run one inference") { runPipeline() }).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) }
        })

        // ── the numeric core ──────────────────────────────────────────────
        col.addView(ctx.uiSectionHead("numeric self-check on this device"))
        col.addView(diagText(ctx,
            "The same checks that were run against the live web in the cloud, executed here on arm64. " +
                "A difference between the two runs is itself a finding."))
        col.addView(button(ctx.uiPrimary("Run self-check") { runChecks() }).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) }
        })
        out.setTextColor(0x99FFFFFF.toInt())
        out.textSize = 10.5f
        out.typeface = Typeface.MONOSPACE
        out.setTextIsSelectable(true)
        out.setPadding(0, ctx.dp(12), 0, 0)
        out.text = ""
        col.addView(out)

        // Copy to the clipboard and open the share sheet.
        col.addView(ctx.uiSecondary("Copy & share the report") { shareReport() }.apply {
            // This button is not passed through button(), so it stays enabled during a run, and
            // shareReport copies whatever the panels hold at that moment.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) }
        })
        col.addView(free(shareNote))

        // The column is placed in a scroll container, since the panels can grow far past one
        // screen.
        return screenScroll(ctx, col)
    }

    override fun onShow() {
        // busy can still be set from a run abandoned by onHide, because finish releases it only
        // when guarded returns. The owning panel, or probeOut if none is recorded, says so.
        alive = true
        // A run abandoned while the screen was hidden may still be finishing.
        if (busy) (owner ?: probeOut).text =
            "a previous run is still finishing — one moment"
    }

    /**
     * Clearing alive and bumping generation come first, so queued posts, camera waits and
     * reporters stop before the slower cleanup runs.
     */
    override fun onHide() {
        // Cut the output first; the cleanup below can be late.
        alive = false
        // Every captured generation is now stale: reporters stop painting, awaitCamera stops
        // waiting, and the next abandonIf throws.
        generation++
        camera?.close()
        camera = null
        satBuf = null
        // quitSafely lets the current body run on until it returns or reaches an abandonIf. Its
        // finish posts to the main looper, not this thread, so busy is still released.
        work?.quitSafely()
        work = null
        workHandler = null
    }
}
