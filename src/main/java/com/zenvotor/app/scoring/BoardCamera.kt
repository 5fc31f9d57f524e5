/*
 * Opens a back camera through Camera2 and streams it to two outputs at once: a preview Surface
 * built from a TextureView's SurfaceTexture, and a YUV ImageReader at the analysis size. Control
 * runs open → openLocked → openCamera → configure → applyRepeating, and only then sets ready and
 * calls onReady. If the SurfaceTexture is not there yet, openLocked waits for it and starts over.
 * requestFrame parks a one-shot callback in pendingFrame, and the reader listener consumes it on
 * the camera thread. lockForScoring and unlockForAiming reissue the repeating request. close tears
 * everything down, and the closed flag makes late open callbacks release what they hold.
 */
package com.zenvotor.app.scoring

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.zenvotor.app.core.SizeChoice
import com.zenvotor.app.core.pickAnalysisSize
import com.zenvotor.app.core.previewFit
import com.zenvotor.app.core.sizeScore
import java.util.Locale

/**
 * Обёртка над Camera2 для оценки: превью идёт в SurfaceTexture из TextureView,
 * кадры для анализа — в YUV [ImageReader]. Колбэки камеры выполняются
 * на собственном HandlerThread.
 *
 * [requestFrame] возвращает false, пока сессия или ридер не готовы.
 * [close] можно вызывать как во время открытия, так и в любой последующий момент.
 */
class BoardCamera(private val ctx: Context) {

    /**
     * Camera thread and its handler: all camera, session, reader and timeout callbacks run here;
     * they are replaced on each openLocked pass and nulled by close or by the surface-arrival
     * restart.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private var session: CameraCaptureSession? = null

    @Volatile private var busy = false          // камера открывается или уже открыта
    @Volatile private var closed = false        // close() вызван; поздние колбэки открытия освобождают за собой
    /**
     * One-shot slot: the reader listener reads and clears it, so each accepted requestFrame yields
     * at most one Image, and a second requestFrame before delivery replaces the first callback.
     */
    @Volatile private var pendingFrame: ((Image) -> Unit)? = null
    // Поверхность превью, созданная из SurfaceTexture; освобождается в close().
    private var previewSurface: android.view.Surface? = null
    // true после lockForScoring(); учитывается в applyRepeating() и при настройке новой сессии.
    @Volatile private var lockedForScoring = false
    /**
     * Set only in onConfigured after the repeating request starts, cleared by close; requestFrame
     * refuses while it is false.
     */
    @Volatile var ready = false
        private set
    // Поворот сенсора, градусы; читается при открытии камеры.
    var sensorOrientation: Int = 90

    // Возможности камеры, прочитанные при открытии.
    private var stabModes = IntArray(0)
    /**
     * Empty arrays make pickMode return null, so applyRepeating leaves that key at the template
     * value.
     */
    private var distortionModes = IntArray(0)
    private var edgeModes = IntArray(0)
    private var nrModes = IntArray(0)

    // want, если поддерживается; иначе fallback, если поддерживается; иначе null.
    private fun pickMode(available: IntArray, want: Int, fallback: Int): Int? = when {
        // Example: available [0, 1], want 1 → 1; available [0], want 1, fallback -1 → null.
        // Callers always pass -1 as fallback, so they effectively get the wanted mode or nothing.
        want in available -> want
        fallback in available -> fallback
        else -> null
    }
    // Применённый режим коррекции дисторсии; -1 — не задавался.
    @Volatile var appliedDistortion: Int = -1
        private set
    /**
     * Readable name of INFO_SUPPORTED_HARDWARE_LEVEL for diagnostics; any value not listed in
     * openLocked becomes "unknown".
     */
    @Volatile var hardwareLevel: String = "unknown"
        private set

    // Размер буфера превью; используется в applyPreviewTransform().
    private var previewW = 1280
    /**
     * These defaults serve applyPreviewTransform until openLocked stores the size passed to
     * setDefaultBufferSize.
     */
    private var previewH = 720

    fun previewWidth(): Int = previewW

    fun previewHeight(): Int = previewH

    // Сводка последнего результата захвата — для диагностики.
    @Volatile var lastCapture: String? = null
        private set

    // Почему requestFrame() вернул false.
    @Volatile var lastRequestRefuse: String? = null
        private set

    // Последнее исключение из обработчика кадра.
    @Volatile var lastFrameError: String? = null

    /**
     * Assigned only after the MIN_SHORT_SIDE check passes and not cleared by close.
     */
    @Volatile var frameSize: Size? = null   // размер кадра для анализа, если камера выбрана
        private set

    /**
     * Runtime check, repeated at the start of every openLocked pass, including the restart after
     * the surface arrives.
     */
    fun hasPermission(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Открыть камеру и настроить сессию. [texture] — TextureView для превью.
     * При неудаче закрывает камеру и вызывает [onFail].
     */
    fun open(
        texture: TextureView,
        onReady: () -> Unit,
        onFail: (CameraFail) -> Unit,
    ) {
        // A second open while busy is refused outright; busy stays set until close, which every
        // failure path reaches through the wrapper below.
        if (busy) {
            Log.w("zenvotor.camera", "повторный open при занятой камере — отказ")
            onFail(CameraFail.Error("the camera is already open on this screen")); return
        }
        busy = true
        // Each failure inside openLocked first runs close(), which frees the thread, reader,
        // surface and device and clears busy, and only then reaches the caller's onFail.
        openLocked(texture, onReady) { fail -> close(); onFail(fail) }
    }

    private fun openLocked(
        texture: TextureView,
        onReady: () -> Unit,
        onFail: (CameraFail) -> Unit,
    ) {
        if (!hasPermission()) { onFail(CameraFail.NoPermission); return }

        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: run { onFail(CameraFail.NoCamera); return }
        // The Size here is the analysis size chosen by pickCamera, not the preview size;
        // SENSOR_ORIENTATION falls back to 90 if it cannot be read.
        val (camId, size) = pickCamera(mgr) ?: run { onFail(CameraFail.NoCamera); return }
        sensorOrientation = runCatching {
            mgr.getCameraCharacteristics(camId).get(CameraCharacteristics.SENSOR_ORIENTATION)
        }.getOrNull() ?: 90

        // Поддерживаемые режимы обработки и уровень железа этой камеры.
        runCatching {
            // All characteristics are read in one block; if it throws, edge and noise-reduction
            // modes are emptied, while fields assigned before the throw keep their new values.
            val cc = mgr.getCameraCharacteristics(camId)
            edgeModes = cc.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES) ?: intArrayOf()
            stabModes = cc.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: intArrayOf()
            // Distortion modes exist only from API 28, and their read has its own runCatching, so
            // a failure there just yields an empty array.
            distortionModes = if (android.os.Build.VERSION.SDK_INT >= 28) {
                runCatching { cc.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES) }
                    .getOrNull() ?: intArrayOf()
            } else intArrayOf()
            nrModes = cc.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES) ?: intArrayOf()
            hardwareLevel = when (cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
                else -> "unknown"
            }
        }.onFailure {
            edgeModes = intArrayOf()
            nrModes = intArrayOf()
        }

        // Example: 1280×960 has short side 960 < 1000 and fails with TooSmall; 1920×1080 passes.
        if (minOf(size.width, size.height) < MIN_SHORT_SIDE) {
            onFail(CameraFail.TooSmall(size)); return
        }

        // Set before the surface check, so it is already valid while the open waits for the
        // TextureView.
        frameSize = size
        // Reset so a reopen after close works; the wait timeout, surface listener and onOpened all
        // test this flag.
        closed = false

        val t = HandlerThread("board-camera").also { it.start() }.also { thread = it }
        val h = Handler(t.looper).also { handler = it }
        // Up to three YUV buffers; each frame must be closed promptly or the reader stalls.
        val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3)
            .also { reader = it }

        // Кадр отдаётся только ожидающему обработчику из requestFrame(); иначе сразу закрывается.
        r.setOnImageAvailableListener({ ir ->
            val img = runCatching { ir.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            // acquireLatestImage drops older queued frames. The callback gets the newest one and
            // must copy what it needs, because the Image is closed in finally once the callback
            // returns.
            val cb = pendingFrame
            pendingFrame = null
            if (cb == null) img.close()
            else try { cb(img) }
            catch (t: Throwable) {   // ошибка обработчика не должна уронить поток камеры
                // The message is kept for diagnostics and the frame is dropped; the pending slot
                // was already cleared, so the caller has to request again.
                lastFrameError = "${t.javaClass.simpleName}: ${t.message}"
                Log.w("zenvotor.camera", "перевод кадра бросил: $lastFrameError")
            } finally { img.close() }
        }, h)

        // Поверхность ещё не готова: ждём её и начинаем открытие заново; через 5 с сдаёмся.
        val surfaceTexture = texture.surfaceTexture
        // No surface yet: this pass installs a listener and a timeout and returns without opening
        // the camera, leaving its thread and reader alive until the restart or the timeout.
        if (surfaceTexture == null) {
            texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h2: Int) {
                    texture.surfaceTextureListener = null
                    // close() ran during the wait; runCatching tolerates closing a reader close()
                    // may already have closed, and onFail goes through the open() wrapper, which
                    // calls close() once more.
                    if (closed) {
                        Log.w("zenvotor.camera", "поверхность появилась, но камера уже закрыта — освобождаем")
                        thread?.quitSafely(); thread = null; handler = null
                        runCatching { r.close() }; reader = null
                        busy = false
                        onFail(CameraFail.Error("the camera was closed while it was opening"))
                        return
                    }
                    handler?.removeCallbacksAndMessages(null)   // снимает таймаут ожидания
                    // This pass's thread and reader are thrown away; the recursive openLocked
                    // builds fresh ones now that the SurfaceTexture exists.
                    thread?.quitSafely(); thread = null; handler = null
                    runCatching { r.close() }; reader = null
                    openLocked(texture, onReady, onFail)
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h2: Int) {}
                // Returning true lets the TextureView release its SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
            // Runs on the camera thread after SURFACE_WAIT_MS unless the surface listener removed
            // it first or close() has already run.
            h.postDelayed({
                if (!closed && !ready) {
                    texture.surfaceTextureListener = null
                    Log.w("zenvotor.camera", "поверхность предпросмотра не появилась за 5000 мс")
                    close(); onFail(CameraFail.Error("the preview surface never arrived"))
                }
            }, SURFACE_WAIT_MS)
            return
        }

        // Размер буфера превью; без списка размеров — 1280×720 в ориентации кадра.
        val previewSize = pickPreviewSize(mgr, camId, size)
        // Example: with no size list, a landscape frame 1920×1080 gives 1280×720 and a portrait
        // 1080×1920 gives 720×1280.
        val pw = previewSize?.width ?: if (size.width >= size.height) 1280 else 720
        val ph = previewSize?.height ?: if (size.width >= size.height) 720 else 1280
        previewW = pw; previewH = ph
        if (previewSize == null) Log.w("zenvotor.camera", "список размеров предпросмотра недоступен — беру ${pw}×$ph наугад")
        // The buffer size is set before the Surface wraps the texture, so the preview stream is
        // produced at pw×ph.
        surfaceTexture.setDefaultBufferSize(pw, ph)
        val surface = android.view.Surface(surfaceTexture)
        previewSurface = surface

        try {
            // StateCallback methods are delivered on the camera handler h.
            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    if (closed) {   // close() успел раньше — устройство сразу освобождаем
                        runCatching { cam.close() }; return
                    }
                    device = cam
                    // device is stored before configure, so close() can release it if session
                    // setup fails.
                    configure(cam, surface, r, h, onReady, onFail)
                }
                override fun onDisconnected(cam: CameraDevice) {
                    Log.w("zenvotor.camera", "камера отключилась")
                    // Disconnect or error can also arrive after onReady; the caller's onFail then
                    // fires on an already running camera.
                    close(); onFail(CameraFail.Error("the camera disconnected"))
                }
                override fun onError(cam: CameraDevice, error: Int) {
                    Log.e("zenvotor.camera", "ошибка камеры $error")
                    close(); onFail(CameraFail.Error("camera error $error"))
                }
            }, h)
        } catch (e: CameraAccessException) {
            // Synchronous failures of openCamera; the thread and reader from this pass are freed
            // by the wrapper's close().
            onFail(CameraFail.Error("no access to the camera: ${e.message}"))
        } catch (e: SecurityException) {
            onFail(CameraFail.NoPermission)
        }
    }

    /**
     * Both outputs go into one session, because every repeating request built by applyRepeating
     * targets both surfaces.
     */
    private fun configure(
        cam: CameraDevice,
        surface: Surface,
        r: ImageReader,
        h: Handler,
        onReady: () -> Unit,
        onFail: (CameraFail) -> Unit,
    ) {
        try {
            @Suppress("DEPRECATION")
            cam.createCaptureSession(
                listOf(surface, r.surface),
                object : CameraCaptureSession.StateCallback() {
                    // session is stored first, and lockedForScoring is read here, so a lock
                    // requested before configuration still takes effect.
                    override fun onConfigured(s: CameraCaptureSession) {
                        session = s
                        if (!applyRepeating(cam, s, surface, r.surface, h, lockedForScoring)) {
                            onFail(CameraFail.Error("the preview did not start")); return
                        }
                        ready = true
                        onReady()
                    }
                    // No session is stored here; onFail triggers close() through the open()
                    // wrapper.
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        onFail(CameraFail.Error("the camera session could not be configured"))
                    }
                },
                h,
            )
        } catch (e: Throwable) {
            // Catches every Throwable, for example from a device closed in between.
            onFail(CameraFail.Error("camera session: ${e.message}"))
        }
    }

    /** Запросить один кадр. false — кадра не будет; причина в lastRequestRefuse. */
    fun requestFrame(onFrame: (Image) -> Unit): Boolean {
        // Checks run in order and the first missing piece is the reported reason; true means the
        // callback was stored, not that a frame is guaranteed, and delivery happens on the camera
        // thread.
        lastRequestRefuse = null
        if (session == null)    { lastRequestRefuse = "no capture session"; return false }
        if (device == null)     { lastRequestRefuse = "camera device is closed"; return false }
        if (reader == null)     { lastRequestRefuse = "no image reader"; return false }
        if (handler == null)    { lastRequestRefuse = "no camera thread"; return false }
        if (!ready)             { lastRequestRefuse = "session not configured yet"; return false }
        pendingFrame = onFrame
        return true
    }

    /** Отменить ожидающий запрос кадра. */
    fun cancelPendingFrame() { pendingFrame = null }

    /**
     * Размер потока превью: с тем же соотношением сторон, что и кадр анализа (допуск 2 %),
     * самый большой с длинной стороной не больше 1280; если таких нет — ближайший к 1280
     * по длинной стороне; если подходящих по форме нет вовсе — самый маленький.
     * null — если список размеров недоступен или пуст.
     */
    private fun pickPreviewSize(mgr: CameraManager, camId: String, frame: Size): Size? {
        // Example: frame 1920×1080 has aspect 1.778 and tolerance 0.036; 1280×720 matches and
        // 1440×1080 (1.333) does not. Among matches with long side ≤ 1280, the largest area wins.
        val sizes = runCatching {
            mgr.getCameraCharacteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceTexture::class.java)
        }.getOrElse { Log.w("zenvotor.camera", "размеры предпросмотра не читаются: ${it.message}"); null } ?: return null
        if (sizes.isEmpty()) return null
        // Long side divided by short side, so portrait and landscape sizes compare equally.
        val frameAspect = maxOf(frame.width, frame.height).toDouble() / minOf(frame.width, frame.height)
        fun aspect(s: Size) = maxOf(s.width, s.height).toDouble() / minOf(s.width, s.height)
        fun maxSide(s: Size) = maxOf(s.width, s.height)
        val sameAspect = sizes.filter { kotlin.math.abs(aspect(it) - frameAspect) <= frameAspect * 0.02 }
        val capped = sameAspect.filter { maxSide(it) <= 1280 }
        val chosen = when {
            // Area is computed in Long so width*height cannot overflow Int.
            capped.isNotEmpty() -> capped.maxBy { it.width.toLong() * it.height }
            // Example: only 1920×1080 and 3840×2160 match; distances to 1280 are 640 and 2560, so
            // 1920×1080 is chosen.
            sameAspect.isNotEmpty() -> sameAspect.minBy { kotlin.math.abs(maxSide(it) - 1280) }
            else -> sizes.minBy { it.width.toLong() * it.height }
        }
        Log.i("zenvotor.camera", "предпросмотр ${chosen.width}×${chosen.height} " +
            "из ${sizes.size} поддерживаемых")
        return chosen
    }

    /** Поддерживаемые размеры потока SurfaceTexture выбранной камеры — для диагностики. */
    fun previewSizesText(): String {
        return runCatching {
            val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return "camera service unavailable"
            // Uses the same pickCamera choice as open, so it lists sizes for the camera open would
            // use.
            val camId = pickCamera(mgr)?.first ?: return "no back camera"
            val map = mgr.getCameraCharacteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return "no stream map"
            val sizes = map.getOutputSizes(SurfaceTexture::class.java)
            sizes?.joinToString(" ") { "${it.width}x${it.height}" } ?: "none"
        }.getOrElse { "unreadable: ${it.javaClass.simpleName}" }
    }

    // Сводка каждого результата захвата: состояние AE, AWB, экспозиция, ISO, режимы обработки, кроп.
    private val captureNotes: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Called on the camera thread for every repeating-request result and overwrites the
        // previous summary; if building the string throws, lastCapture becomes null.
        override fun onCaptureCompleted(s: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            lastCapture = runCatching {
                val ae = result.get(CaptureResult.CONTROL_AE_STATE)
                val awb = result.get(CaptureResult.CONTROL_AWB_STATE)
                val exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
                val edge = result.get(CaptureResult.EDGE_MODE)
                val nr = result.get(CaptureResult.NOISE_REDUCTION_MODE)
                val tonemap = result.get(CaptureResult.TONEMAP_MODE)
                val crop = result.get(CaptureResult.SCALER_CROP_REGION)
                listOf(
                    "ae ${aeStateName(ae)}",
                    "awb ${awb ?: "-"}",
                    if (exp != null) "%.1f ms".format(Locale.ROOT, exp / 1e6) else "exp -",
                    "iso ${iso ?: "-"}",
                    "edge ${edge ?: "-"}",
                    "nr ${nr ?: "-"}",
                    "tonemap ${tonemap ?: "-"}",
                ).joinToString(" · ") + (crop?.let { " · crop ${it.width()}×${it.height()}" } ?: "")
            }.getOrNull()
        }
    }

    /**
     * Unlisted states are shown as their raw number.
     */
    private fun aeStateName(v: Int?): String = when (v) {
        null -> "-"
        CaptureResult.CONTROL_AE_STATE_INACTIVE -> "INACTIVE"
        CaptureResult.CONTROL_AE_STATE_SEARCHING -> "SEARCHING"
        CaptureResult.CONTROL_AE_STATE_CONVERGED -> "CONVERGED"
        CaptureResult.CONTROL_AE_STATE_LOCKED -> "LOCKED"
        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> "FLASH_REQUIRED"
        CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> "PRECAPTURE"
        else -> "$v"
    }

    /**
     * Задняя камера с лучшей оценкой размера кадра для анализа; если ни одна не дала
     * подходящего размера — задняя камера с самым большим YUV-кадром. null — камер нет.
     */
    private fun pickCamera(mgr: CameraManager): Pair<String, Size>? {
        val ids = try {
            mgr.cameraIdList
        } catch (e: Throwable) {
            Log.e("zenvotor.camera", "список камер недоступен: ${e.message}")
            return null
        }
        // The lowest score wins, so the search starts at Double.MAX_VALUE.
        var bestScore = Double.MAX_VALUE
        var best: Pair<String, Size>? = null
        var largest: Pair<String, Size>? = null
        for (id in ids) {
            try {
                val cc = mgr.getCameraCharacteristics(id)
                if (cc.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_BACK) continue
                val map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                val sizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: continue
                // LEGACY и LIMITED получают меньший предел.
                val level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // The same limit goes to both pickAnalysisSize and sizeScore, so scores from
                // different hardware levels are computed under different limits.
                val limit = if (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ||
                    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) 2.5 else 8.0
                // The largest YUV size is tracked across all back cameras, including those for
                // which pickAnalysisSize returns null; on equal area the first one seen is kept.
                for (sz in sizes) {
                    val prev = largest?.second
                    if (prev == null || sz.width.toLong() * sz.height > prev.width.toLong() * prev.height) {
                        largest = id to sz
                    }
                }
                val choice = pickAnalysisSize(sizes.map { SizeChoice(it.width, it.height) }, limit) ?: continue
                val score = sizeScore(choice, limit)
                // Ties keep the earlier camera, and a NaN score never replaces the current best.
                if (!(score < bestScore)) continue
                best = id to Size(choice.width, choice.height)
                bestScore = score
            } catch (e: Throwable) {
                // A camera whose characteristics throw is skipped, and the loop goes on with the
                // rest.
                Log.w("zenvotor.camera", "камера $id пропущена: ${e.message}")
            }
        }
        // best is null only if no back camera produced an analysis size; null overall means no
        // usable back camera or an unreadable id list.
        return best ?: largest
    }

    /** Подогнать превью под размеры вью с учётом поворота дисплея. */
    fun applyPreviewTransform(texture: TextureView, viewW: Int, viewH: Int, displayRotationDeg: Int) {
        // A null fit leaves the TextureView's current transform unchanged.
        val fit = previewFit(viewW, viewH, previewW, previewH, displayRotationDeg) ?: return
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewW.toFloat(), viewH.toFloat())
        val cx = viewRect.centerX()
        val cy = viewRect.centerY()
        // A buffer-sized rectangle is centred on the view centre before the view is mapped onto
        // it; scale and rotation then pivot on that same centre.
        val bufRect = RectF(0f, 0f, fit.rectW.toFloat(), fit.rectH.toFloat())
        bufRect.offset(cx - bufRect.centerX(), cy - bufRect.centerY())
        matrix.setRectToRect(viewRect, bufRect, Matrix.ScaleToFit.FILL)
        matrix.postScale(fit.scale.toFloat(), fit.scale.toFloat(), cx, cy)
        if (fit.rotateDeg != 0.0) {
            matrix.postRotate(fit.rotateDeg.toFloat(), cx, cy)
        }
        texture.setTransform(matrix)
    }

    /**
     * Поставить повторяющийся запрос: непрерывный автофокус, стабилизация выключена,
     * быстрая коррекция дисторсии; при [locked] — ещё быстрые резкость и шумодав
     * и фиксация AE/AWB. false — запрос не встал.
     */
    private fun applyRepeating(dev: CameraDevice, s: CameraCaptureSession, preview: Surface, analysis: Surface,
                               h: Handler, locked: Boolean): Boolean {
        // Every call builds a new request from TEMPLATE_PREVIEW, and setRepeatingRequest replaces
        // the previous one, so keys omitted here return to template values.
        return try {
            val builder = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(preview)
            builder.addTarget(analysis)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            // Stabilization is switched off only when OFF is listed as supported.
            pickMode(stabModes, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF, -1)?.let {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, it)
            }
            if (Build.VERSION.SDK_INT >= 28) {
                // appliedDistortion records only the last successful set; if FAST is unsupported
                // it keeps its previous value.
                pickMode(distortionModes, CameraMetadata.DISTORTION_CORRECTION_MODE_FAST, -1)?.let {
                    builder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, it)
                    appliedDistortion = it
                }
            }
            // Only the locked request sets edge, noise-reduction and the AE/AWB locks; the
            // unlocked request leaves them at template values.
            if (locked) {
                pickMode(edgeModes, CameraMetadata.EDGE_MODE_FAST, -1)?.let {
                    builder.set(CaptureRequest.EDGE_MODE, it)
                }
                pickMode(nrModes, CameraMetadata.NOISE_REDUCTION_MODE_FAST, -1)?.let {
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, it)
                }
                builder.set(CaptureRequest.CONTROL_AE_LOCK, true)
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, true)
            }
            // captureNotes receives every result of this request on the camera handler.
            s.setRepeatingRequest(builder.build(), captureNotes, h)
            true
        } catch (e: Throwable) {
            Log.w("zenvotor.camera", "повторяющийся запрос не встал: ${e.message}")
            false
        }
    }

    /** Зафиксировать настройки захвата для оценки. false — сессия не готова или запрос не встал. */
    fun lockForScoring(): Boolean {
        // The flag is set before the readiness checks, so if the session is not configured yet,
        // onConfigured applies the lock later.
        lockedForScoring = true
        val dev = device ?: return false
        val s = session ?: return false
        val ps = previewSurface ?: return false
        val r = reader ?: return false
        val h = handler ?: return false
        return applyRepeating(dev, s, ps, r.surface, h, true)
    }

    /** Снять фиксацию настроек захвата. */
    fun unlockForAiming() {
        // As in lockForScoring, the flag is cleared first so that a session configured later
        // starts unlocked.
        lockedForScoring = false
        val dev = device ?: return
        val s = session ?: return
        val ps = previewSurface ?: return
        val r = reader ?: return
        val h = handler ?: return
        applyRepeating(dev, s, ps, r.surface, h, false)
    }

    /**
     * Idempotent: flags are cleared first so in-flight callbacks see closed, each release is
     * wrapped in runCatching, and quitSafely lets already queued camera messages finish.
     */
    fun close() {
        closed = true
        busy = false
        ready = false
        pendingFrame = null
        runCatching { session?.close() }
        runCatching { device?.close() }
        runCatching { reader?.close() }
        runCatching { previewSurface?.release() }
        session = null; device = null; reader = null; previewSurface = null
        thread?.quitSafely(); thread = null; handler = null
    }
}

/** Минимальная короткая сторона кадра камеры. */
internal const val MIN_SHORT_SIDE = 1000

/**
 * How long openLocked waits for the SurfaceTexture before failing the open.
 */
private const val SURFACE_WAIT_MS = 5000L

private const val TAG = "zenvotor.camera"
