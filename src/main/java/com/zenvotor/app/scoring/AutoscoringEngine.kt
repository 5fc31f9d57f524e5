/*
 * Connects the camera, the ONNX models and EyeBrain, and keeps every asynchronous loop tied to a
 * generation counter so that stop, restart, recalibration or a camera move can end stale loops
 * without joining threads. start launches two branches in parallel: the camera opens on the main
 * thread and starts aiming, while the models load and self-check on a worker HandlerThread. Aiming
 * and watching poll a 32×32 preview snapshot every 150 ms on the main thread; once the view is
 * still and the models are ready, startPlay locks the camera and runs calibration, then a 250 ms
 * read loop, on the worker. The brain pulls frames through the EyeFrames bridge, whose grab blocks
 * the worker until the camera delivers a frame.
 */
package com.zenvotor.app.scoring

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager

import com.zenvotor.app.Config
import com.zenvotor.app.core.EngineEvent
import com.zenvotor.app.core.EyeBrain
import com.zenvotor.app.core.EyeFailContext
import com.zenvotor.app.core.EyeFrames
import com.zenvotor.app.core.EyeHost
import com.zenvotor.app.core.Letterbox
import com.zenvotor.app.core.Steady
import com.zenvotor.app.core.analysisFrameHeight
import com.zenvotor.app.core.analysisFrameWidth
import com.zenvotor.app.core.autoscoreRuntimeTag
import com.zenvotor.app.core.backCameraFrameRotation
import com.zenvotor.app.core.deviceChipLine
import com.zenvotor.app.core.distortionModeName
import com.zenvotor.app.core.gridDiff
import com.zenvotor.app.core.mayStartCalibration
import com.zenvotor.app.core.referenceFingerprint
import com.zenvotor.app.core.runtimeLine
import com.zenvotor.app.core.steadyStep

import java.io.File

/**
 * Связка камера + модели + мозг. Всю логику счёта делает [EyeBrain];
 * здесь только мосты: кадры с камеры, время, встроенные кадры и загрузка моделей.
 */
class AutoscoringEngine(private val ctx: Context) {

    /**
     * Main-thread handler: camera open callbacks, aim and watch ticks, and every listener call run
     * here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val camera = BoardCamera(ctx)
    /**
     * Replaced on each start; emit always posts calls to it on the main thread, never calling it
     * directly.
     */
    private var listener: (EngineEvent) -> Unit = {}

    // --- состояние ---
    @Volatile private var running = false
    @Volatile private var modelsReady = false
    /**
     * Идёт игра: [watchTick] следит, не сдвинулась ли камера.
     */
    @Volatile private var watching = false
    /**
     * Generation token: each loop captures its value and exits once it differs, so incrementing it
     * cancels all loops started earlier without waiting for them.
     */
    @Volatile private var generation = 0

    /**
     * A start requested during teardown, stored here and run on the main thread once the worker
     * has closed everything; stop clears it.
     */
    private var pendingLaunch: (() -> Unit)? = null
    /**
     * Идёт закрытие на рабочем потоке; новый старт ждёт его в [pendingLaunch].
     */
    private var tearingDown = false

    /**
     * Worker thread for model loading, calibration and reading; created in launch and detached in
     * stop before it is quit.
     */
    private var work: HandlerThread? = null
    private var worker: Handler? = null

    // --- наведение ---
    private var aimGrid: IntArray? = null
    /**
     * True while aimTick should keep polling; cleared by startPlay and by a missing aimTexture.
     */
    private var aiming = false
    /**
     * Stillness state from steadyStep; null until the first aim grid after beginAiming, which also
     * makes startPlay refuse.
     */
    private var steady: Steady? = null

    /**
     * Set on the worker by loadModels and closed by closeEverything; letterbox requires it.
     */
    private var inference: Inference? = null

    /**
     * Готовый ARGB-кадр.
     */
    private var argb: IntArray = IntArray(0)
    private var frameBitmap: Bitmap? = null
    @Volatile private var frameW = 0
    @Volatile private var frameH = 0

    /**
     * Поворот дисплея в градусах.
     */
    @Volatile private var displayRotationDeg = 0
    /**
     * Never reset, so FirstFrame is emitted once for the life of this engine object.
     */
    private var firstFrameSeen = false
    /**
     * Почему последний кадр не получен.
     */
    private var whyNoFrame: String? = null
    /**
     * Яркостная сетка 32×32 последнего кадра.
     */
    private var peekGrid = IntArray(0)

    /**
     * Stays -1 until the first successful grab.
     */
    private var lastPeekMs = -1L

    /**
     * Timing breakdown of the last successful grab in whole milliseconds, for example "wait 35
     * conv 12 copy 3".
     */
    private var lastGrabBreak = ""

    // ---------- жизненный цикл ----------

    @Volatile var runtimeTag = "unknown"
        private set
    /**
     * Taken from the manifest's tip version once the inference object is created.
     */
    @Volatile var modelVersion = "unknown"
        private set

    // ---------- мосты для мозга ----------

    /** Кадры для мозга: размеры, захват, letterbox и замеры последнего захвата. */
    private val frames = object : EyeFrames {
        override val frameW: Int get() = this@AutoscoringEngine.frameW
        override val frameH: Int get() = this@AutoscoringEngine.frameH
        // Blocks the calling thread until a frame arrives or the wait times out; on false the
        // reason is in noFrameWhy.
        override fun grab(): Boolean = grabFrame() != null
        override var noFrameWhy: String?
            get() = whyNoFrame
            set(v) { whyNoFrame = v }
        override fun argb(): IntArray = argb
        // Throws IllegalStateException when called before models load or before the first
        // successful grab.
        override fun letterbox(lb: Letterbox, pad: Int): IntArray {
            val inf = checkNotNull(inference) { "letterbox without a model" }
            val bmp = checkNotNull(frameBitmap) { "letterbox without a frame" }
            return inf.letterboxPixels(bmp, lb, pad)
        }
        override val lastHalvings: Int get() = inference?.lastHalvings ?: 0
        override val grabBreak: String get() = lastGrabBreak
        override val peekMs: Long get() = lastPeekMs
    }

    /** Хост для мозга: время, лог, события, поколение и данные для отчёта об ошибке. */
    private val host = object : EyeHost {
        override fun nowMs(): Long = System.currentTimeMillis()
        override fun nanoTime(): Long = System.nanoTime()
        override fun log(msg: String) { Log.i("zenvotor.engine", msg) }
        override fun emit(e: EngineEvent) { this@AutoscoringEngine.emit(e) }
        // The brain passes the generation it started with; any stop or generation bump makes this
        // false and ends its loop.
        override fun alive(g: Int): Boolean = running && g == generation
        override fun assetPixels(name: String): IntArray? = this@AutoscoringEngine.assetPixels(name)
        // Device, rotation, YUV range and standard sources, lens distortion, CPU flags, ORT
        // providers and preview size, collected when the brain reports a failure.
        override fun failContext(): EyeFailContext = EyeFailContext(
            "${Build.MANUFACTURER} ${Build.MODEL} · android ${Build.VERSION.RELEASE} · camera2 " +
                "${camera.hardwareLevel} · ${chipLine()}",
            frameRotationCw(),
            "${Yuv.rangeSource} · ${Yuv.standardSource}",
            "\ncam   distortion ${distortionModeName(camera.appliedDistortion)}" +
                "\ncpu   ${cpuFeatures()}\nort   providers ${providerNames()}",
            camera.previewWidth(),
            camera.previewHeight(),
            chipLine(),
        )
    }

    /**
     * Receives only the two bridges; the inference backend is attached later with setInfer and
     * detached in closeEverything.
     */
    private val brain = EyeBrain(host, frames)

    /**
     * A second start while running is ignored; when a teardown is still on the worker, the launch
     * is deferred with this generation captured.
     */
    fun start(texture: TextureView, onEvent: (EngineEvent) -> Unit) {
        if (running) return
        running = true
        listener = onEvent
        modelsReady = false
        val g = ++generation
        if (tearingDown) {
            pendingLaunch = { launch(texture, g) }
            return
        }
        launch(texture, g)
    }

    private fun launch(texture: TextureView, g: Int) {
        // The check matters for a deferred launch, which may run after another stop or start has
        // already changed the generation.
        if (!running || g != generation) return
        work = HandlerThread("autoscoring").also { it.start() }
        worker = Handler(work!!.looper)
        // Camera and models start in parallel; aiming can begin before modelsReady, but auto-start
        // waits for both.
        main.post { if (running && g == generation) openCamera(texture, g) }
        worker?.post { loadModels(texture, g) }
    }

    /**
     * Остановка = инвалидация поколения: старые циклы выходят сами. Ресурсы
     * закрываются на рабочем потоке, после чего запускается отложенный старт.
     */
    fun stop() {
        // Nothing to do when not running and no worker exists, so repeated stops are harmless.
        if (!running && worker == null) return
        running = false
        generation++
        pendingLaunch = null
        val wrk = worker
        val hand = work
        worker = null
        work = null
        // No worker means no launch happened; if an earlier teardown is still pending, its final
        // step finds pendingLaunch null and leaves.
        if (wrk == null) {
            if (tearingDown) return
            closeEverything()
            hand?.quitSafely()
            return
        }
        // Closing the camera right away stops frame delivery before the worker reaches
        // closeEverything.
        camera.close()
        tearingDown = true
        // Posted to the worker so closing waits for any calibration or read step already running
        // there, and the looper quits only after that.
        wrk.post {
            closeEverything()
            hand?.quitSafely()
            // Back on the main thread the teardown flag clears and a start requested meanwhile
            // runs exactly once.
            main.post {
                tearingDown = false
                pendingLaunch?.also { pendingLaunch = null }?.invoke()
            }
        }
    }

    /**
     * Used both on the worker after stop and directly when there was no worker; detaching the
     * brain's inference keeps it from using a closed session.
     */
    private fun closeEverything() {
        camera.close()
        frameBitmap?.recycle(); frameBitmap = null
        inference?.close(); inference = null
        brain.setInfer(null)
    }

    // ---------- действия ----------

    /** Сбросить калибровку и откалибровать заново. */
    fun recalibrate() {
        // The generation bump ends the running calibration, read and watch loops even when no
        // worker exists.
        displayRotationDeg = readDisplayRotation()
        applyFrameGeometry()
        val g = ++generation
        val wrk = worker ?: return
        // The old watch loop exits on the new generation, so a fresh one is started with g.
        if (watching) main.postDelayed({ watchTick(g) }, 150)
        wrk.post {
            brain.resetCalibration()
            runCalibrate(g)
        }
    }

    /** Визит закрыт — передаём мозгу. */
    fun visitClosed() { worker?.post { brain.visitClosed() } }

    /** Игрок подтвердил, что доска чиста. */
    fun boardConfirmedClear() { worker?.post { brain.boardConfirmedClear() } }

    // ---------- камера ----------

    /** «Повторить» после отказа камеры — без пересоздания экрана. */
    fun retryCamera(texture: TextureView) {
        // Closes first, then reopens on the main thread under a new generation so callbacks from
        // the failed open are ignored.
        if (!running) return
        camera.close()
        val g = ++generation
        main.post {
            if (!running || g != generation) return@post
            camera.open(texture,
                {
                    // A stale open (the engine stopped or another generation started) closes the
                    // camera instead of starting aiming.
                    if (!running || g != generation) {
                        camera.close(); return@open
                    }
                    camera.frameSize
                    displayRotationDeg = readDisplayRotation()
                    applyFrameGeometry()
                    applyPreview(texture)
                    beginAiming(texture, g)
                },
                { f -> emit(EngineEvent.Failed("camera", cameraFailText(f))) },
            )
        }
    }

    // ---------- внутреннее ----------

    /** Отказ или готовая калибровка останавливают наблюдение; событие уходит [listener] на главном потоке. */
    private fun emit(e: EngineEvent) {
        // Updated on the calling thread before posting, so watchTick stops at its next check even
        // before the listener sees the event.
        if (e is EngineEvent.Failed || e is EngineEvent.Calibrated) watching = false
        main.post { listener(e) }
    }

    /**
     * Начать наведение: камера разблокирована, сетка и покой сброшены.
     */
    private fun beginAiming(texture: TextureView, g: Int) {
        // Unlocks the camera for aiming, the reverse of lockForScoring in startPlay.
        camera.unlockForAiming()
        aimTexture = texture
        aimGrid = null
        steady = null
        aiming = true
        main.post { aimTick(g) }
    }

    /**
     * Превью, с которого наведение и наблюдение снимают сетку 32×32.
     */
    private var aimTexture: TextureView? = null

    /**
     * Polls every 150 ms on the main thread; getBitmap(32, 32) scales the preview down to 1024
     * ARGB pixels for the diff.
     */
    private fun aimTick(g: Int) {
        if (!running || g != generation || !aiming) return
        val tex = aimTexture ?: run { aiming = false; return }
        var grid: IntArray? = null
        try {
            tex.getBitmap(32, 32)?.let { b ->
                grid = IntArray(1024)
                b.getPixels(grid, 0, 32, 0, 0, 32, 32)
                b.recycle()
            }
        } catch (_: Throwable) {}
        grid?.let {
            val last = steady
            // The first tick compares against a null aimGrid; steadyStep then decides whether the
            // view counts as still.
            val diff = gridDiff(aimGrid, it)
            val next = steadyStep(last, diff)
            steady = next
            aimGrid = it
            emit(EngineEvent.Aiming(next.still, next.lastDiff, next.hits, modelsReady))
            // Кадр устоялся и модели готовы — старт без нажатия
            if (mayStartCalibration(next, modelsReady)) { startPlay(); return }
        }
        main.postDelayed({ aimTick(g) }, 150)
    }

    /**
     * Во время игры следит, не сдвинулась ли камера: большой скачок сетки
     * возвращает к наведению.
     */
    private fun watchTick(g: Int) {
        // Stops when aiming resumed, watching was cleared by a Failed or Calibrated event, or the
        // generation changed.
        if (!running || g != generation || aiming || !watching) return
        val tex = aimTexture ?: return
        var grid: IntArray? = null
        try {
            tex.getBitmap(32, 32)?.let { b ->
                grid = IntArray(1024)
                b.getPixels(grid, 0, 32, 0, 0, 32, 32)
                b.recycle()
            }
        } catch (_: Throwable) {}
        grid?.let {
            val diff = gridDiff(aimGrid, it)
            aimGrid = it
            // A jump above 12.0 counts as a camera move: for example a diff of 15.3 emits AimLost,
            // while 8.0 only replaces the reference grid.
            if (diff > 12.0) {
                emit(EngineEvent.AimLost(diff))
                // Новое поколение: циклы калибровки и чтения бросков выходят
                beginAiming(tex, generation + 1)
                generation += 1
                return
            }
        }
        main.postDelayed({ watchTick(g) }, 150)
    }

    /**
     * Запускает калибровку и игру, если кадр спокоен и модели готовы.
     * true — старт принят.
     */
    fun startPlay(): Boolean {
        // Callable from the UI as a manual start; false when no still step has been recorded or
        // the models are not ready.
        val s = steady
        if (s == null || !s.still || !modelsReady) return false
        aiming = false
        emit(EngineEvent.Starting)
        // The new generation ends the aim tick and any older watch or calibration loops.
        val g = ++generation
        displayRotationDeg = readDisplayRotation()
        applyFrameGeometry()
        camera.lockForScoring()
        watching = true
        // Calibration waits 500 ms after the camera lock so exposure and focus can settle before
        // the first frame is used.
        worker?.postDelayed({ runCalibrate(g) }, SETTLE_AFTER_LOCK_MS)
        main.postDelayed({ watchTick(g) }, 150)
        return true
    }

    /**
     * Кадр сейчас спокоен (по последнему шагу наведения).
     */
    fun frameIsStill(): Boolean = steady?.still == true

    // ---------- модели → мозг ----------

    private fun loadModels(texture: TextureView, g: Int) {
        // Runs on the worker; Models.load gets the alive check so it can stop downloading once the
        // generation changes.
        if (!running || g != generation) return
        val url = Config.manifestUrl(ctx)
        if (url.isBlank()) {
            emit(EngineEvent.Failed("manifest",
                "Autoscoring is not configured — set the model manifest URL in Camera & settings"))
            return
        }
        val alive = { running && g == generation }
        when (val r = Models.load(ctx, url, alive) { emit(EngineEvent.Stage(it)) }) {
            is ModelLoad.Failed -> if (alive()) emit(EngineEvent.Failed(r.stage, r.reason))
            is ModelLoad.Ok -> {
                if (!alive()) return
                val err = mutableListOf<String>()
                // Creation errors are collected into err, and the first one is reported if create
                // returns null.
                val inf = Inference.create(r.manifest, r.tipBytes, r.nodeBytes) { err += it }
                if (inf == null) {
                    emit(EngineEvent.Failed("ort", err.firstOrNull() ?: "ONNX Runtime did not start"))
                    return
                }
                inference = inf
                modelVersion = r.manifest.tip.version
                brain.setInfer(inf.eye)
                emit(EngineEvent.Stage("Checking the runtime…"))
                // The runtime self-check runs before the board-model checks, so runtimeReport and
                // runtimeTag are set even if loading then fails.
                healSessions(inf, r.tipBytes, r.nodeBytes)
                // A missing board model fails with the node load error, or a text saying whether
                // the manifest lacked it or the download was rejected; a present model with a load
                // error also fails, and only otherwise do models become ready.
                if (!inf.hasNodeModel) {
                    emit(EngineEvent.Failed("manifest",
                        inf.nodeLoadError ?: if (r.manifest.node == null)
                            "The manifest carries no board model — calibration is impossible"
                        else
                            "The board model did not download, or its sha256 did not match the manifest"))
                    return
                } else inf.nodeLoadError?.let {
                    emit(EngineEvent.Failed("manifest", it)); return
                }
                // Makes aimTick start play by itself at its next still step.
                modelsReady = true
                emit(EngineEvent.Stage("Ready"))
            }
        }
    }

    // ---------- экстрактор ----------

    private fun openCamera(texture: TextureView, g: Int) {
        // The success callback runs the same geometry, preview and aiming steps as retryCamera.
        camera.open(texture, {
            if (!running || g != generation) {
                camera.close(); return@open
            }
            camera.frameSize
            displayRotationDeg = readDisplayRotation()
            applyFrameGeometry()
            applyPreview(texture)
            beginAiming(texture, g)
        }, { f -> emit(EngineEvent.Failed("camera", cameraFailText(f))) },
        )
    }

    /** Доворот превью по текущему повороту дисплея, когда у текстуры уже есть размер. */
    private fun applyPreview(texture: TextureView) {
        // Deferred with texture.post so width and height are read when the posted task runs, with
        // the rotation read again at that moment.
        texture.post {
            displayRotationDeg = readDisplayRotation()
            camera.applyPreviewTransform(texture, texture.width, texture.height, displayRotationDeg)
        }
    }

    /**
     * Поворот дисплея в градусах; при ошибке — 0.
     */
    private fun readDisplayRotation(): Int = try {
        // Any rotation value other than 90, 180 or 270, a missing window service or a thrown error
        // gives 0.
        when ((ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    } catch (_: Throwable) { 0 }

    /**
     * Поворот кадра задней камеры по часовой с учётом сенсора и дисплея.
     */
    private fun frameRotationCw(): Int =
        backCameraFrameRotation(camera.sensorOrientation, displayRotationDeg)

    /** Размер кадра анализа по кадру камеры и поворотам. */
    private fun applyFrameGeometry() {
        // Without a frame size both sides become 0, so the analysis size follows from the helpers
        // with zero input; grabFrame refuses while either side is 0 or less.
        val fs = camera.frameSize
        val fsW = fs?.width ?: 0
        val fsH = fs?.height ?: 0
        frameW = analysisFrameWidth(fsW, fsH, camera.sensorOrientation, displayRotationDeg)
        frameH = analysisFrameHeight(fsW, fsH, camera.sensorOrientation, displayRotationDeg)
    }

    /**
     * Телефон повернули: пересчитать геометрию и превью; старая калибровка
     * больше не подходит.
     */
    fun displayRotated(texture: TextureView) {
        // Only a real change in display rotation does any work, so repeated layout callbacks cost
        // nothing.
        val before = displayRotationDeg
        displayRotationDeg = readDisplayRotation()
        if (displayRotationDeg == before) return
        applyFrameGeometry()
        camera.applyPreviewTransform(texture, texture.width, texture.height, displayRotationDeg)
        // До калибровки сбрасывать нечего
        if (!brain.hasCalibration()) return
        val g = ++generation
        val wrk = worker ?: return
        wrk.post {
            brain.resetCalibration()
            // If another generation bump came between post and run, the stale Failed message is
            // skipped.
            if (g != generation) return@post
            emit(EngineEvent.Failed("calibration",
                "The phone was turned, so the old calibration no longer describes this view. Press Calibrate."))
        }
    }

    private fun cameraFailText(f: CameraFail): String = f.toString()

    // ---------- мозг: мосты ----------

    private fun runCalibrate(g: Int) {
        // After a successful calibration, reading repeats every 250 ms on the worker for as long
        // as readTurn returns true.
        if (brain.calibrate(g)) worker?.postDelayed({ readLoop(g) }, 250)
    }

    private fun readLoop(g: Int) {
        if (brain.readTurn(g)) worker?.postDelayed({ readLoop(g) }, 250)
    }

    /** Кадр → [argb] и [frameBitmap]; null — кадра нет, причина в [whyNoFrame]. */
    private fun grabFrame(): Bitmap? {
        // Runs on the worker and blocks it for up to FRAME_WAIT_MS; the result is stored in argb
        // and frameBitmap for the brain.
        if (frameW <= 0 || frameH <= 0) return null
        // The buffer only grows: a 1280×720 analysis frame needs 921600 ints and is reused for
        // equal or smaller sizes.
        if (argb.size < frameW * frameH) argb = IntArray(frameW * frameH)
        val lock = Object()
        var armed = false
        var ok = false
        val t0 = System.currentTimeMillis()
        var tWait = 0L; var tConv = 0L; var tPeek = 0L
        val tReq = System.nanoTime()
        // The callback converts the YUV image into argb with the current clockwise rotation,
        // builds the 32×32 luma grid, then sets armed under the lock and wakes the waiting thread.
        val rc = camera.requestFrame { img ->
            tWait = System.nanoTime() - tReq
            val tConvStart = System.nanoTime()
            ok = Yuv.toArgb(img, argb, frameRotationCw(), Yuv.fullRangeOf(img), Yuv.bt709Of(img))
            tConv = System.nanoTime() - tConvStart
            val tPeekStart = System.nanoTime()
            if (peekGrid.size != 1024) peekGrid = IntArray(1024)
            Yuv.lumaGrid(img, 32, peekGrid)
            tPeek = System.nanoTime() - tPeekStart
            synchronized(lock) { armed = true; lock.notifyAll() }
        }
        // The camera refused the request, so no callback will come and there is nothing to wait
        // for.
        if (!rc) {
            whyNoFrame = camera.lastRequestRefuse ?: "the camera refused the request without a reason"
            return null
        }
        synchronized(lock) {
            // The remaining time is recomputed on each wakeup, so spurious wakeups cannot stretch
            // the total wait past the deadline.
            val deadline = System.currentTimeMillis() + FRAME_WAIT_MS
            while (!armed) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // Interruption returns null at once without recording a reason.
                try { lock.wait(left) } catch (_: InterruptedException) { return null }
            }
        }
        // A timeout, or a frame that arrived but failed conversion, both end here, with different
        // reasons.
        if (!armed || !ok) {
            whyNoFrame = if (!armed) {
                val waited = System.currentTimeMillis() - t0
                "no frame in $waited ms (waited 4000)"
            } else camera.lastFrameError?.let { "the frame arrived but conversion threw — $it" }
                ?: "the camera buffer was not YUV_420_888 or was shorter than ${frameW}×${frameH}"
            // Снять висящий запрос кадра
            camera.cancelPendingFrame()
            // An empty buffer makes the next grab reallocate instead of reusing half-written
            // pixels.
            argb = IntArray(0)
            Log.w("zenvotor.engine", "кадр не пришёл за две секунды")
            return null
        }
        var bmp = frameBitmap
        // The bitmap is reused while the analysis size stays the same and replaced after rotation
        // or a change in frame size.
        if (bmp == null || bmp.width != frameW || bmp.height != frameH) {
            bmp?.recycle()
            bmp = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
            frameBitmap = bmp
        }
        val tCopyStart = System.nanoTime()
        bmp.setPixels(argb, 0, frameW, 0, 0, frameW, frameH)
        val tCopy = System.nanoTime() - tCopyStart
        val ms = 1_000_000L
        // Nanosecond timings are divided by 1_000_000, so 35_400_000 ns reads as 35.
        lastGrabBreak = "wait ${tWait / ms} conv ${tConv / ms} copy ${tCopy / ms}"
        lastPeekMs = tPeek / ms
        if (!firstFrameSeen) { firstFrameSeen = true; emit(EngineEvent.FirstFrame) }
        return bmp
    }

    /**
     * Проверяет сессии на встроенных эталонных кадрах (только если их отпечатки
     * совпали) и записывает строку рантайма для мозга.
     */
    private fun healSessions(inf: Inference, tipBytes: ByteArray, nodeBytes: ByteArray?) {
        // Runs on the worker during model loading; the reference images come from app assets.
        val probe = assetPixels("node_probe_640.png")
        val reference = probe?.let(::referenceFingerprint)
        // The probe goes to heal only when its fingerprint equals the expected constant; otherwise
        // null is passed.
        val gateProbe = probe?.takeIf { reference == "9d3693c6" }
        val gateBefore = assetPixels("tip_before_960.png")
        val gateAfter = assetPixels("tip_after_960.png")
        // The two gate images are fingerprinted together as one concatenated array and are used
        // only as a pair.
        val gateReference = gateBefore != null && gateAfter != null &&
            referenceFingerprint(gateBefore + gateAfter) == "4fbb7016"
        val (node, tip) = inf.heal(
            tipBytes, nodeBytes, gateProbe,
            if (gateReference) gateBefore else null,
            if (gateReference) gateAfter else null,
        ) { emit(EngineEvent.Stage(it)) }
        // The runtime line stored in the brain combines the probe fingerprint with both session
        // results.
        brain.runtimeReport = runtimeLine(reference, node, tip)
        runtimeTag = autoscoreRuntimeTag(tip)
        Log.i("zenvotor.engine", "рантайм: ${brain.runtimeReport}")
    }

    /**
     * Строка устройства: SoC, железо, версия ORT, ABI.
     */
    private fun chipLine(): String = deviceChipLine(
        socModel = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
        hardware = Build.HARDWARE.orEmpty(),
        ortVersion = runCatching { ai.onnxruntime.OrtEnvironment.getEnvironment().version }
            .getOrDefault("?"),
        abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "?",
    )

    /**
     * Флаги CPU из /proc/cpuinfo.
     */
    private fun cpuFeatures(): String = try {
        // The first line starting with "Features" gives the flags after its colon; a missing line
        // gives "not reported" and a read error gives "unreadable".
        File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("Features") }
            ?.substringAfter(':')?.trim() ?: "not reported"
    } catch (_: Throwable) { "unreadable" }

    /**
     * Null when the asset is missing, cannot be decoded or throws; the bitmap is recycled once its
     * pixels are copied out.
     */
    private fun assetPixels(name: String): IntArray? = try {
        ctx.assets.open(name).use { stream ->
            BitmapFactory.decodeStream(stream)?.let { bmp ->
                val px = IntArray(bmp.width * bmp.height)
                bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                bmp.recycle()
                px
            }
        }
    } catch (e: Throwable) {
        Log.e("zenvotor.engine", "встроенный кадр не прочитался: ${e.message}")
        null
    }

    /**
     * Доступные провайдеры ORT через запятую; при ошибке — "?".
     */
    private fun providerNames(): String = try {
        // Any failure to query ONNX Runtime, including a missing native library, gives "?".
        ai.onnxruntime.OrtEnvironment.getAvailableProviders()
            .joinToString(",") { it.name }
    } catch (_: Throwable) { "?" }

}

private const val TAG = "zenvotor.engine"
/**
 * Longest time grabFrame waits for the camera callback.
 */
private const val FRAME_WAIT_MS = 4000L
/**
 * Delay between lockForScoring and the first calibration step.
 */
private const val SETTLE_AFTER_LOCK_MS = 500L
