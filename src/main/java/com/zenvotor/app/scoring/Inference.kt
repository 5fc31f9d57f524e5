/*
 * Wraps ONNX Runtime sessions for a required tip model and an optional board model, and supplies
 * the engine-dependent half of inference to EyeInfer, which calls back into runTip and runNode
 * through EyeNet. create builds both sessions without throwing. heal rebuilds sessions along a
 * ladder of optimization tiers until a reference run passes; for the tip model it then races an
 * XNNPACK session and several thread counts, keeping whichever wins. tipSession and nodeSession
 * are mutable shared state: every probe and run reads the current session, so healing swaps
 * sessions in and out and closes the ones it abandons. letterboxPixels prepares frames on a canvas
 * bitmap reused across calls, and close releases bitmaps and sessions.
 */
package com.zenvotor.app.scoring

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log

import com.zenvotor.app.core.EyeInfer
import com.zenvotor.app.core.EyeNet
import com.zenvotor.app.core.EyeRaw
import com.zenvotor.app.core.Landmark
import com.zenvotor.app.core.Letterbox
import com.zenvotor.app.core.Manifest
import com.zenvotor.app.core.NodeProbe
import com.zenvotor.app.core.ReferenceProbe
import com.zenvotor.app.core.TierResult
import com.zenvotor.app.core.TipResult
import com.zenvotor.app.core.TipSelfTest
import com.zenvotor.app.core.altWinsRace
import com.zenvotor.app.core.halvingsBeforeLetterbox
import com.zenvotor.app.core.nodeInputMismatch
import com.zenvotor.app.core.ortSaysNothingFound
import com.zenvotor.app.core.threadCandidates
import com.zenvotor.app.core.tipSelfTestIsRight

import java.nio.FloatBuffer

/**
 * Дополняет [EyeInfer] (всё то, что считается без движка) части, которым нужен
 * движок: загрузка сессий, гонки ступеней и движков, запуск графа.
 */
class Inference private constructor(
    private val env: OrtEnvironment,
    private var tipSession: OrtSession,
    private var nodeSession: OrtSession?,
    override val manifest: Manifest,
) : EyeNet {

    companion object Companion {
        /**
         * Поднимает сессии обеих моделей и не бросает: отказ — это null или
         * node=null, и причина выезжает в [onNote].
         */
        fun create(
            manifest: Manifest,
            tipBytes: ByteArray,
            nodeBytes: ByteArray?,
            onNote: (String) -> Unit = {},
        ): Inference? {
            // If the shared environment cannot be obtained, creation ends with null, because
            // neither session can be built without it.
            val env = try { OrtEnvironment.getEnvironment() } catch (t: Throwable) {
                onNote("ONNX Runtime did not start: ${t.javaClass.simpleName}: ${t.message}")
                return null
            }
            // The logical core count becomes the intra-op thread count for both initial sessions;
            // healing later retries with other counts.
            val cores = Runtime.getRuntime().availableProcessors()

            val tip = try {
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(cores) }
                // use closes the options once the session is built, whether or not creation
                // throws.
                opts.use { env.createSession(tipBytes, it) }
            } catch (t: Throwable) {
                onNote("the tip model did not load: ${t.javaClass.simpleName}: ${t.message}")
                Log.e("zenvotor.infer", "модель наконечников не поднялась: ${t.message}")
                return null
            }

            var nodeErr: String? = null
            // A missing or failing board model does not abort creation: node stays null, so
            // hasNodeModel reports false, and the reason is kept in nodeErr.
            val node = if (nodeBytes == null) null else try {
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(cores) }
                opts.use { env.createSession(nodeBytes, it) }
            } catch (t: Throwable) {
                val msg = "the board model did not load: ${t.javaClass.simpleName}: ${t.message}"
                nodeErr = msg
                onNote(msg)
                Log.e("zenvotor.infer", "модель калибровки не поднялась: ${t.message}")
                null
            }

            Log.i("zenvotor.infer", "сессии подняты, ядер $cores, модель ${manifest.tip.version}")
            val inf = Inference(env, tip, node, manifest)
            // nodeLoadError is assigned after construction because the constructor does not take
            // it; a size mismatch found next overwrites it.
            inf.nodeLoadError = nodeErr
            // Вход узловой модели сверяется с размером из манифеста.
            val problem = nodeInputMismatch(inf.declaredNodeInputSize(), manifest.node?.inputSize ?: 640)
            // When the manifest has no node section, the expected size falls back to 640. A
            // reported mismatch only replaces nodeLoadError and goes to onNote; the node session
            // stays open and hasNodeModel still reports true.
            if (problem != null) {
                inf.nodeLoadError = problem
                onNote(problem)
                Log.e("zenvotor.infer", "вход узловой модели не сходится с манифестом: $problem")
            }
            return inf
        }
    }

    /** Ступень исцеления: число потоков и уровень оптимизации графа. */
    private class Tier(val label: String, val threads: Int, val opt: OrtSession.SessionOptions.OptLevel)

    /**
     * Holds the last downscaled copy of a frame from letterboxPixels; it lives until the next call
     * replaces it or close recycles it.
     */
    private var halfBitmap: Bitmap? = null

    /** Сколько раз кадр уменьшали вдвое в прошлом [letterboxPixels]; 0 — ни разу. */
    @Volatile var lastHalvings = 0
        private set

    /** Диагностика прошлого прогона движка; null / false — ошибки не было. */
    @Volatile override var lastRunError: String? = null
    @Volatile override var lastRunFoundNothing: Boolean = false

    /** Почему узловая модель не поднялась или не сходится с манифестом; null — всё в порядке. */
    var nodeLoadError: String? = null
        internal set

    /**
     * Reusable square target for letterboxing; it is rebuilt only when the letterbox size changes,
     * and lbCanvas draws into this same bitmap.
     */
    private var lbCanvasBitmap: Bitmap? = null
    private var lbCanvas: Canvas? = null

    /** Логика прогона без движка — в [EyeInfer]; запуск графа ей даёт этот класс. */
    val eye: EyeInfer = EyeInfer(this) { System.nanoTime() }

    /**
     * runOrt sets both diagnostics on failure but does not clear them on success, so callers reset
     * them here before a run they want to judge.
     */
    fun clearRunError() {
        lastRunError = null; lastRunFoundNothing = false
    }

    /**
     * Reads the height of the first input from the model's own tensor info, assuming NCHW layout:
     * shape [1, 3, 640, 640] gives 640. No session, rank below four, a dynamic or non-positive
     * height such as -1, or any runtime exception gives null.
     */
    fun declaredNodeInputSize(): Int? {
        val s = nodeSession ?: return null
        return try {
            val name = s.inputNames.toList().firstOrNull() ?: return null
            val tinfo = s.inputInfo[name]?.info as? TensorInfo ?: return null
            val shape = tinfo.shape
            if (shape.size < 4) null else shape[2].takeIf { it > 0 }?.toInt()
        } catch (t: Throwable) { null }
    }

    fun tipConfThresh(): Float = eye.tipConfThresh()
    /**
     * Same reading as declaredNodeInputSize, against whichever tip session is currently in place.
     */
    override fun declaredTipInputSize(): Int? {
        return try {
            val name = tipSession.inputNames.toList().firstOrNull() ?: return null
            val tinfo = tipSession.inputInfo[name]?.info as? TensorInfo ?: return null
            val shape = tinfo.shape
            if (shape.size < 4) null else shape[2].takeIf { it > 0 }?.toInt()
        } catch (t: Throwable) { null }
    }
    val tipInputSize: Int get() = manifest.tip.inputSize
    val padValue: Int get() = eye.padValue
    val needsBefore: Boolean get() = eye.needsBefore
    override val hasNodeModel: Boolean get() = nodeSession != null
    val version: String get() = manifest.tip.version

    /** Имена входа и выхода — из самой модели, не из манифеста. */
    private val tipIn get() = tipSession.inputNames.first()
    private val tipOut get() = tipSession.outputNames.first()
    private val nodeIn get() = nodeSession?.inputNames?.firstOrNull()
    private val nodeOut get() = nodeSession?.outputNames?.firstOrNull()

    /**
     * Вписывает кадр в квадрат [lb] с полями серого [pad] и возвращает пиксели
     * этого квадрата.
     */
    fun letterboxPixels(src: Bitmap, lb: Letterbox, pad: Int): IntArray {
        // When lb.size differs, the old canvas bitmap is recycled and a new bitmap and canvas are
        // built together, so the two never point at different targets.
        var canvasBmp = lbCanvasBitmap
        if (canvasBmp == null || canvasBmp.width != lb.size || canvasBmp.height != lb.size) {
            canvasBmp?.recycle()
            canvasBmp = Bitmap.createBitmap(lb.size, lb.size, Bitmap.Config.ARGB_8888)
            lbCanvasBitmap = canvasBmp
            lbCanvas = Canvas(canvasBmp)
        }
        val canvas = lbCanvas ?: Canvas(canvasBmp)
        // Filling the whole square with the pad gray also wipes the previous frame, so the reused
        // canvas needs no separate clear.
        canvas.drawColor(Color.rgb(pad, pad, pad))
        // Сначала кадр уменьшается вдвое столько раз, сколько велит
        // [halvingsBeforeLetterbox], затем один раз вписывается в поле.
        val k = halvingsBeforeLetterbox(src.width, src.height, lb.nw, lb.nh)
        // lastHalvings records k as requested, before the loop runs; the loop can stop earlier if
        // a side would reach zero.
        lastHalvings = k
        var half: Bitmap? = null
        var cur = src
        var halvings = 0
        // Each pass halves both sides by integer shift with filtered scaling: a 1920x1080 frame
        // with k = 2 becomes 960x540, then 480x270. Intermediate copies are recycled once the next
        // one exists, and the loop never recycles src, because half is still null on the first
        // pass.
        while (halvings < k) {
            val tw = cur.width shr 1
            val th = cur.height shr 1
            if (tw < 1 || th < 1) break
            cur = Bitmap.createScaledBitmap(cur, tw, th, true)
            if (half != null && half !== cur) half.recycle()
            half = cur
            halvings++
        }
        // Исходник целиком — в прямоугольник поля.
        canvas.drawBitmap(cur, Rect(0, 0, cur.width, cur.height), Rect(lb.padx, lb.pady, lb.padx + lb.nw, lb.pady + lb.nh), paint)
        // getPixels fills a row-major ARGB array of size*size ints, using lb.size as the stride.
        val px = IntArray(lb.size * lb.size)
        canvasBmp.getPixels(px, 0, lb.size, 0, 0, lb.size, lb.size)
        // Прошлый уменьшенный битмап освобождаем, последний держим до следующего прогона.
        halfBitmap?.takeIf { it !== half }?.recycle()
        halfBitmap = half
        return px
    }

    /**
     * Anti-aliasing and bitmap filtering make drawBitmap sample smoothly when it scales the frame
     * into the letterbox area.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun tipLetterbox(w: Int, h: Int): Letterbox = eye.tipLetterbox(w, h)

    /**
     * Thin delegate to EyeInfer; conf defaults to 0.03 here and is passed through unchanged.
     */
    fun tips(afterPx: IntArray, beforePx: IntArray?, lb: Letterbox,
             conf: Float = 0.03f, kptRadiusPx: Double? = null): TipResult? = eye.tips(afterPx, beforePx, lb, conf, kptRadiusPx)

    fun landmarks(framePx: IntArray, lb: Letterbox): List<Landmark>? = eye.landmarks(framePx, lb)

    fun landmarksProbed(framePx: IntArray, lb: Letterbox): Pair<List<Landmark>?, NodeProbe?> =
        eye.landmarksProbed(framePx, lb)

    fun probeReference(px: IntArray): ReferenceProbe = eye.probeReference(px)

    fun probeTipReference(afterPx: IntArray, beforePx: IntArray): TipSelfTest =
        eye.probeTipReference(afterPx, beforePx)

    /** Ступени от полной оптимизации графа к отключённой, последняя — в один поток. */
    private fun tiers(cores: Int): List<Tier> = listOf(
        Tier("built", cores, OrtSession.SessionOptions.OptLevel.ALL_OPT),
        Tier("ext", cores, OrtSession.SessionOptions.OptLevel.EXTENDED_OPT),
        Tier("basic", cores, OrtSession.SessionOptions.OptLevel.BASIC_OPT),
        Tier("nofuse", cores, OrtSession.SessionOptions.OptLevel.NO_OPT),
        Tier("nofuse1t", 1, OrtSession.SessionOptions.OptLevel.NO_OPT),
    )

    /**
     * Builds a fresh session with the tier's thread count and optimization level; the options are
     * closed after creation, and any failure propagates to the caller.
     */
    private fun sessionAt(bytes: ByteArray, t: Tier): OrtSession {
        return OrtSession.SessionOptions().use { opts ->
            opts.setIntraOpNumThreads(t.threads); opts.setOptimizationLevel(t.opt)
            env.createSession(bytes, opts)
        }
    }

    /**
     * Исцеление обеих моделей: ступени [tiers] перебираются, пока контрольный
     * прогон не сойдётся. null — модель не проверялась (нет контрольных кадров).
     */
    fun heal(
        tipBytes: ByteArray,
        nodeBytes: ByteArray?,
        boardPx: IntArray?,
        tipBefore: IntArray?,
        tipAfter: IntArray?,
        onNote: (String) -> Unit = {},
    ): Pair<TierResult?, TierResult?> {
        // Board and tip are healed independently and in that order; a missing reference frame
        // leaves its side of the pair null instead of failing.
        val cores = Runtime.getRuntime().availableProcessors()
        val boardR = if (boardPx != null) healBoard(nodeBytes, boardPx, cores, onNote) else null
        val tipR = if (tipBefore != null && tipAfter != null) healTip(tipBytes, tipBefore, tipAfter, cores, onNote) else null
        return boardR to tipR
    }

    /** Ступень узловой модели принимается, когда уверенность на контрольном кадре не ниже 0.9. */
    private fun healBoard(nodeBytes: ByteArray?, px: IntArray, cores: Int,
                          onNote: (String) -> Unit): TierResult {
        // Without a session there is nothing to probe, so the load or mismatch reason is returned
        // as the error.
        if (nodeSession == null) return TierResult(null, null, nodeLoadError ?: "the board model session is not up")
        var err: String? = null
        // Tier 0 probes the session already in place. Each later tier builds a new session first
        // and closes the old one only after that succeeds, so a failed build leaves the previous
        // session serving. If every tier fails, the last one built stays in place and the last
        // error is returned.
        for ((i, t) in tiers(cores).withIndex()) {
            if (i > 0) {
                // Without bytes no tier past the first can be built, so the loop stops here
                // instead of repeating the tier-0 result.
                if (nodeBytes == null) return TierResult(null, null, "the board model bytes are not at hand")
                val ns = try { sessionAt(nodeBytes, t) } catch (x: Throwable) {
                    err = "session ${x.javaClass.simpleName}: ${x.message}"; continue
                }
                try { nodeSession?.close() } catch (x: Throwable) {}
                nodeSession = ns
                onNote("board model: trying ${t.label}")
            }
            val t0 = System.nanoTime(); val r = probeReference(px)
            val ms = (System.nanoTime() - t0) / 1_000_000
            val cq = r.probe?.bestConf?.toDouble()
            // NaN or infinite confidence never passes: 0.93 is accepted at the current tier, while
            // 0.85 or NaN moves on with the probe's error remembered.
            if (cq != null && cq.isFinite() && cq >= 0.9) {
                Log.i("zenvotor.infer", "узловая модель поднята на ступени ${t.label}, уверенность $cq, $ms мс")
                return TierResult(t.label, cq, null, ms)
            }
            err = r.error
        }
        return TierResult(null, null, err)
    }

    private fun tipIsRight(r: TipSelfTest): Boolean = tipSelfTestIsRight(r)

    /** Сессия-кандидат, её контрольный прогон и его время. */
    private class TipTry(val session: OrtSession, val result: TipSelfTest, val ms: Long)

    /**
     * Одна попытка на заданных опциях; текущая сессия после неё возвращается на
     * место. null — сессия не поднялась или прогон упал.
     */
    private fun tipWith(
        bytes: ByteArray, before: IntArray, after: IntArray,
        configure: (OrtSession.SessionOptions) -> Unit,
    ): TipTry? {
        // probeTipReference reaches the model through EyeInfer and runTip, which reads tipSession,
        // so the candidate must be swapped in for the probe and swapped back afterwards.
        val candidate = try {
            OrtSession.SessionOptions().use { opts ->
                configure(opts)
                env.createSession(bytes, opts)
            }
        } catch (t: Throwable) {
            Log.w("zenvotor.infer", "альтернативная сессия наконечников не поднялась: ${t.message}")
            return null
        }
        val current = tipSession
        tipSession = candidate
        val tt = try {
            val t0 = System.nanoTime()
            val r = probeTipReference(after, before)
            // On success the candidate stays open and passes to the caller, which must either
            // adopt it as tipSession or close it.
            TipTry(candidate, r, (System.nanoTime() - t0) / 1_000_000)
        } catch (t: Throwable) {
            // A throwing probe closes the candidate and restores the current session before
            // returning null.
            try { candidate.close() } catch (x: Throwable) {}
            tipSession = current
            return null
        }
        tipSession = current
        return tt
    }

    /** Гонка XNNPACK против уже поднятой сессии; победитель становится текущей сессией. */
    private fun raceXnnpack(
        bytes: ByteArray, before: IntArray, after: IntArray,
        cores: Int, mlas: TierResult,
    ): TierResult {
        // The XNNPACK provider gets the core count as its thread option; if the candidate cannot
        // be built or probed, the existing result is kept with a note in alt.
        val tt = tipWith(bytes, before, after) {
            it.addXnnpack(mapOf("intra_op_num_threads" to cores.toString()))
        } ?: return mlas.copy(alt = "xnn did not load")
        val right = tipIsRight(tt.result)
        // altWinsRace weighs both timings and whether the candidate's output was right; a loss
        // closes the candidate and notes either its time or that it was wrong.
        if (!altWinsRace(mlas.ms, tt.ms, right)) {
            return dropXnnpack(tt, mlas, if (right) "xnn ${tt.ms}ms" else "xnn wrong")
        }
        // The winner replaces tipSession and the displaced session is closed, so it does not stay
        // open alongside the new one.
        val old = tipSession
        tipSession = tt.session
        try { old.close() } catch (t: Throwable) {}
        Log.i("zenvotor.infer", "наконечники переехали на XNNPACK: ${tt.ms} мс против ${mlas.ms}")
        return TierResult("xnn", tt.result.conf, null, tt.ms, "mlas ${mlas.ms}ms")
    }

    private fun dropXnnpack(tt: TipTry, mlas: TierResult, note: String): TierResult {
        try { tt.session.close() } catch (t: Throwable) {}
        return mlas.copy(alt = note)
    }

    /** Гонка числа потоков: каждый кандидат, кроме первого, против лучшего на сейчас. */
    private fun raceThreads(
        bytes: ByteArray, before: IntArray, after: IntArray,
        cores: Int, xnn: Boolean, opt: OrtSession.SessionOptions.OptLevel,
        best: TierResult,
    ): TierResult {
        // threadCandidates(cores).drop(1) skips the first candidate; each remaining count races
        // the best result so far, not the tier's original one.
        var out = best
        var alt = best.alt
        for (n in threadCandidates(cores).drop(1)) {
            // With XNNPACK the thread count goes only to the provider option; otherwise it is set
            // on the session together with the accepted tier's optimization level.
            val tt = tipWith(bytes, before, after) { o ->
                if (xnn) o.addXnnpack(mapOf("intra_op_num_threads" to n.toString()))
                else {
                    o.setIntraOpNumThreads(n); o.setOptimizationLevel(opt)
                }
            } ?: continue
            val right = tipIsRight(tt.result)
            if (!altWinsRace(out.ms, tt.ms, right)) {
                try {
                    tt.session.close()
                } catch (t: Throwable) {
                }
                // A right but slower candidate overwrites alt with its own count and time, so alt
                // reports the last runner-up seen.
                if (right) alt = "${n}t ${tt.ms}ms"
                continue
            }
            val old = tipSession
            tipSession = tt.session
            try {
                old.close()
            } catch (t: Throwable) {
            }
            Log.i("zenvotor.infer", "наконечники переехали на $n потоков: ${tt.ms} мс против ${out.ms}")
            alt = "${out.label ?: "?"} ${out.ms}ms"
            // Labels accumulate across wins: a tier labelled built that switches to 2 and then 4
            // threads ends as built/2t/4t, with alt naming the result it beat.
            out = TierResult("${out.label}/${n}t", tt.result.conf, null, tt.ms, alt)
        }
        return out.copy(alt = alt)
    }

    private fun healTip(bytes: ByteArray, before: IntArray, after: IntArray,
                        cores: Int, onNote: (String) -> Unit): TierResult {
        var err: String? = null
        // Same tier ladder as healBoard, but acceptance is judged by tipSelfTestIsRight instead of
        // a confidence floor.
        for ((i, t) in tiers(cores).withIndex()) {
            if (i > 0) {
                val ts = try { sessionAt(bytes, t) } catch (x: Throwable) {
                    err = "session ${x.javaClass.simpleName}: ${x.message}"; continue
                }
                try { tipSession.close() } catch (x: Throwable) {}
                tipSession = ts
                onNote("tip model: trying ${t.label}")
            }
            val t0 = System.nanoTime(); val r = probeTipReference(after, before)
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (tipIsRight(r)) {
                Log.i("zenvotor.infer", "модель наконечников поднята на ступени ${t.label}, $ms мс")
                // Only a tier that already passes goes on to the engine race and then the thread
                // race, so every replacement session is measured against a baseline known to be
                // right.
                val engine = raceXnnpack(bytes, before, after, cores,
                    TierResult(t.label, r.conf, null, ms))
                // The thread race needs to know whether XNNPACK won, because that decides how its
                // candidate sessions are configured.
                val xnn = engine.label?.startsWith("xnn") == true
                return raceThreads(bytes, before, after, cores, xnn, t.opt, engine)
            }
            err = r.error
        }
        return TierResult(null, null, err)
    }

    fun nodeLetterbox(w: Int, h: Int, fit: Double = 1.0): Letterbox = eye.nodeLetterbox(w, h, fit)

    fun nodePad(): Int = eye.nodePad()

    override fun runTip(chw: FloatArray, size: Int): EyeRaw? = runOrt(tipSession, tipIn, tipOut, chw, size)

    /**
     * Each missing piece records its own error and clears lastRunFoundNothing, since none of these
     * is an empty detection.
     */
    override fun runNode(chw: FloatArray, size: Int): EyeRaw? {
        val s = nodeSession ?: run { lastRunError = "the board model session is not up"; lastRunFoundNothing = false; return null }
        val inName = nodeIn ?: run { lastRunError = "the board model declares no input name"; lastRunFoundNothing = false; return null }
        val outName = nodeOut ?: run { lastRunError = "the board model declares no output name"; lastRunFoundNothing = false; return null }
        return runOrt(s, inName, outName, chw, size)
    }

    // Прогон графа не бросает: ошибка уходит в [lastRunError], а результат — null.
    private fun runOrt(session: OrtSession, inName: String, outName: String, chw: FloatArray, size: Int): EyeRaw? {
        // The input is a batch of one with three channels at size by size, so chw must hold
        // exactly 3*size*size floats; FloatBuffer.wrap shares the array instead of copying it.
        // Only the first output is read, and use closes both the input tensor and the result set.
        val n = size.toLong()
        return try {
            OnnxTensor.createTensor(env, FloatBuffer.wrap(chw), longArrayOf(1L, 3L, n, n)).use { input ->
                session.run(mapOf(inName to input)).use { res ->
                    val value = res.get(0)
                    // A failure reading the output shape leaves shape null but still returns the
                    // values.
                    val shape = try {
                        (value as? OnnxTensor)?.info?.shape?.map { it.toInt() }?.toIntArray()
                    } catch (t: Throwable) { null }
                    EyeRaw(flatten(value.value), shape)
                }
            }
        } catch (t: Throwable) {
            lastRunError = "${t.javaClass.simpleName}: ${t.message}"
            // Whether the failure counts as an empty detection is decided from the runtime's
            // message alone.
            lastRunFoundNothing = ortSaysNothingFound(t.message)
            Log.e("zenvotor.infer", "прогон не удался: $lastRunError")
            null
        }
    }

    /** Выход модели любой вложенности — в плоский массив. */
    private fun flatten(v: Any?): FloatArray {
        // Walks the same tree twice: the first pass counts floats so the output is allocated once,
        // and the second copies them depth-first, keeping row-major order. Two FloatArray(3) rows
        // give six floats; any element other than a float, a float array or an array adds nothing.
        var count = 0
        fun countIn(o: Any?) {
            when (o) {
                is FloatArray -> count += o.size
                is Array<*> -> for (x in o) countIn(x)
                is Float -> count++
            }
        }
        countIn(v)
        val out = FloatArray(count)
        var at = 0
        fun fill(o: Any?) {
            when (o) {
                is FloatArray -> {
                    System.arraycopy(o, 0, out, at, o.size)
                    at += o.size
                }
                is Array<*> -> for (x in o) fill(x)
                is Float -> out[at++] = o
            }
        }
        fill(v)
        return out
    }

    fun close() {
        // Releases both cached bitmaps and both sessions, swallowing close errors; the shared
        // OrtEnvironment is left open.
        lbCanvasBitmap?.recycle(); lbCanvasBitmap = null; lbCanvas = null
        halfBitmap?.recycle(); halfBitmap = null
        try { tipSession.close() } catch (_: Throwable) {}
        try { nodeSession?.close() } catch (_: Throwable) {}
    }
}

private const val TAG = "zenvotor.infer"
