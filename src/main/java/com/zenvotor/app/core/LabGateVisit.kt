/*
 * Renders synthetic gray frames of a dartboard with darts, a flying point and a hand band, feeds
 * them one by one to the LabVisit machine on a fake clock, and logs every effect it returns as one
 * quantized text line. Scene builders produce FrameSpec lists, render turns each spec into a
 * LabGray, and runScene drives the machine. runScene answers NeedInference and PrefetchInference
 * with tips taken from the spec and keeps retained frames keyed by timestamp. Each scene must send
 * calibration first, then per frame an optional event, the frame, any inference reply and a
 * periodic Tick. labVisitGate compares the whole log line by line with LabGateVisitExpect.lines.
 */
package com.zenvotor.app.core

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * =====================================================================
 * Гейт W29-LAB2 — ЛАБОРАТОРИЯ ПРОТИВ САМОЙ МАШИНЫ ПОДХОДА ЯДРА.
 * Скрипт кадров прогоняется через LabVisit. Журнал сводится
 * КВАНТОВАННО: для каждого эффекта и события — свой вид и округлённые
 * числа (labFx()/labQ()). Эталон — LabGateVisitExpect.
 * ЕСЛИ машина или порядок шагов поедут, строки разъедутся, и гейт
 * покажет первую разошедшуюся строку.
 * =====================================================================
 */

// Кадр 160x280; в координатах калибровки 720x1260 (в K раз крупнее), центр (CX;CY), PPM пикс/мм.
private const val SW = 160
private const val SH = 280
private const val CX = 360.0
private const val CY = 630.0
private const val PPM = 1.5
/**
 * K links frame and calibration pixels: 160*4.5 = 720 = FW and 280*4.5 = 1260 = FH.
 */
private const val K = 4.5
private const val FW = 720.0
private const val FH = 1260.0

// Дротики сцен: остриё (tx;ty) в пикселях кадра, вектор к хвосту (dx;dy); lo — бледный, рисуется тенью.
private val GA = GDart(90.0, 110.0, 8.0, 14.0)
private val GB = GDart(94.0, 111.0, 7.0, 15.0)
private val GC = GDart(60.0, 150.0, -9.0, 12.0)
private val GD = GDart(100.0, 170.0, 10.0, 10.0)
private val GE = GDart(128.0, 60.0, 6.0, 12.0)
/**
 * GHID is GC moved 4 px right and 2 px down, so it can replace GC as a slightly different dart at
 * almost the same spot.
 */
private val GHID = GDart(64.0, 152.0, -9.0, 12.0)
/**
 * GLOW has GC's exact geometry; only the pale flag differs, so it tests a weak dart rather than a
 * new position.
 */
private val GLOW = GDart(60.0, 150.0, -9.0, 12.0, true)
private val GHIDW = GDart(74.0, 160.0, -9.0, 12.0)
private val GX = GDart(100.0, 100.0, 8.0, 14.0)
/**
 * GXS is GX moved 8 px down and is swapped in for GX under the hand in the restick scene.
 */
private val GXS = GDart(100.0, 108.0, 8.0, 14.0)

/**
 * Scales r.next() by n and floors it, so 0.73 with n = 5 gives 3.
 */
private fun rollBelow(r: LabRng, n: Int): Int = Math.floor(r.next() * n).toInt()
private fun clampB(v: Int): Int = if (v < 0) 0 else if (v > 255) 255 else v

/** Серая доска 160x280: шахматка клетками 20 мм внутри круга 170 мм, снаружи — слабый узор фона. */
private fun boardPixel(sx: Int, sy: Int): Int {
  // Maps a frame pixel to calibration pixels (times K), then to millimetres around (CX;CY). Y is
  // negated so mm Y grows upwards; pixel (80;140) lands on (0;0) mm.
  val mmX = (sx * K - CX) / PPM
  val mmY = -(sy * K - CY) / PPM
  // 28900 = 170 мм в квадрате
  if (mmX * mmX + mmY * mmY > 28900.0) return 45 + (sx + sy * 2) % 7
  val cell = 20.0
  // Checker parity: at (25;-5) mm, floor(1.25) = 1 and floor(-0.25) = -1 give an even sum, so tone
  // 72. The `and 1` also gives parity for negative sums.
  return if (((floor(mmX / cell).toInt() + floor(mmY / cell).toInt()) and 1) == 0) 72 else 188
}

/** Отрезок толщиной rad, залитый постоянным тоном value. */
private fun drawSeg(px: IntArray, x0: Double, y0: Double, x1: Double, y1: Double, rad: Double, value: Int) {
  val dx = x1 - x0
  val dy = y1 - y0
  val len2 = dx * dx + dy * dy
  // Only pixels inside the segment's box widened by rad and clipped to the frame are visited.
  val xa = maxOf(0, floor(minOf(x0, x1) - rad).toInt())
  val xb = minOf(SW - 1, ceil(maxOf(x0, x1) + rad).toInt())
  val ya = maxOf(0, floor(minOf(y0, y1) - rad).toInt())
  val yb = minOf(SH - 1, ceil(maxOf(y0, y1) + rad).toInt())
  for (y in ya..yb) for (x in xa..xb) {
    // Projects the pixel onto the segment, with t clamped to 0..1 so the distance is to the
    // nearest point, which gives round ends. len2 = 0 turns a zero-length segment into a disc.
    var t = if (len2 == 0.0) 0.0 else ((x - x0) * dx + (y - y0) * dy) / len2
    t = if (t < 0.0) 0.0 else if (t > 1.0) 1.0 else t
    val px2 = x - (x0 + t * dx)
    val py2 = y - (y0 + t * dy)
    // Overwrites the tone, so a later drawing call hides an earlier one.
    if (px2 * px2 + py2 * py2 <= rad * rad) px[y * SW + x] = value
  }
}

/** Отрезок-тень — ОТНОСИТЕЛЬНЫЙ: сдвигает тон на delta с обрезкой 0..255. */
private fun drawSegRel(px: IntArray, x0: Double, y0: Double, x1: Double, y1: Double, rad: Double, delta: Int) {
  val dx = x1 - x0
  val dy = y1 - y0
  val len2 = dx * dx + dy * dy
  val xa = maxOf(0, floor(minOf(x0, x1) - rad).toInt())
  val xb = minOf(SW - 1, ceil(maxOf(x0, x1) + rad).toInt())
  val ya = maxOf(0, floor(minOf(y0, y1) - rad).toInt())
  val yb = minOf(SH - 1, ceil(maxOf(y0, y1) + rad).toInt())
  for (y in ya..yb) for (x in xa..xb) {
    var t = if (len2 == 0.0) 0.0 else ((x - x0) * dx + (y - y0) * dy) / len2
    t = if (t < 0.0) 0.0 else if (t > 1.0) 1.0 else t
    val px2 = x - (x0 + t * dx)
    val py2 = y - (y0 + t * dy)
    if (px2 * px2 + py2 * py2 <= rad * rad) {
      val i = y * SW + x
      // Adds delta to whatever is already there, so the board pattern stays visible under a pale
      // dart; clampB keeps the result in 0..255.
      px[i] = clampB(px[i] + delta)
    }
  }
}

/**
 * Draws the shaft from the tip to the tail, then the flight as a wider segment reaching 35% of the
 * tail vector past the tail. wob moves only the tail sideways. GA: tail (98;124), flight end
 * (100.8;128.9).
 */
private fun drawDart(px: IntArray, d: GDart, wob: Double) {
  val fx = d.tx + d.dx + wob
  val fy = d.ty + d.dy
  if (d.lo) {
    // Pale darts darken by 22 instead of painting a fixed dark shaft (30) and bright flight (235).
    drawSegRel(px, d.tx, d.ty, fx, fy, 1.6, -22)
    drawSegRel(px, fx, fy, fx + d.dx * 0.35, fy + d.dy * 0.35, 3.6, -22)
  } else {
    drawSeg(px, d.tx, d.ty, fx, fy, 1.6, 30)
    drawSeg(px, fx, fy, fx + d.dx * 0.35, fy + d.dy * 0.35, 3.6, 235)
  }
}

/** Рендер кадра: доска, шум от seed, дротики, летящая точка, рука. */
private fun render(s: FrameSpec, seed: Int): LabGray {
  // Noise is seeded from the frame index, so every run makes the same pixels, but two identical
  // specs at different indexes get different noise.
  val r = LabRng(seed + 1000)
  val px = IntArray(SW * SH)
  for (y in 0 until SH) for (x in 0 until SW) {
    // Board tone plus the light offset plus noise in -2..+2, clamped.
    px[y * SW + x] = clampB(boardPixel(x, y) + s.light + rollBelow(r, 5) - 2)
  }
  // wob is matched to darts by index; darts with no entry do not wobble.
  s.darts.forEachIndexed { i, d -> drawDart(px, d, s.wob.getOrElse(i) { 0.0 }) }
  // The flying point is a thick bright segment running 6 px right and 9 px down from (fx;fy).
  s.flying?.let { (fx, fy) -> drawSeg(px, fx, fy, fx + 6, fy + 9, 4.0, 225) }
  // The hand band starts at row 150 and covers columns 20..139, cut off at the last row. It is
  // drawn last, so it covers darts and the flying point.
  if (s.hand > 0) {
    for (y in 150 until minOf(150 + s.hand, SH)) for (x in 20 until 140) {
      px[y * SW + x] = clampB(140 + rollBelow(r, 21))
    }
  }
  return LabGray(px, SW, SH)
}

/**
 * Скрипт основной сцены. Шаг = один кадр.
 * Дротик три кадра летит, пять кадров покачивается и затем застывает.
 */
private fun script(): List<FrameSpec> {
  val out = ArrayList<FrameSpec>()
  // Appends n frames built from their index within the run.
  fun push(n: Int, f: (Int) -> FrameSpec) {
    for (i in 0 until n) out.add(f(i))
  }
  fun still(darts: List<GDart>, hand: Int = 0): FrameSpec = FrameSpec(darts, emptyList(), null, 0, hand)
  // One landing is 44 frames: 3 with a flying point, 5 wobbling, 36 still.
  fun land(base: List<GDart>, nd: GDart, hand: Int = 0) {
    push(3) { k ->
      FrameSpec(base, emptyList(), doubleArrayOf(nd.tx + nd.dx + 30 - k * 10, nd.ty + nd.dy - 40 + k * 12), 0, hand)
    }
    val wob = doubleArrayOf(2.0, -2.0, 1.0, -1.0, 0.0)
    // Zeros for the darts already in place plus one wobble value, so only the newest dart swings
    // 2, -2, 1, -1, 0.
    push(5) { k -> FrameSpec(base + nd, base.map { 0.0 } + wob[k], null, 0, hand) }
    push(36) { still(base + nd, hand) }
  }
  // 40 empty frames first: runScene sends CalibrationEmptyRef at index 40, right after these
  // frames.
  push(40) { still(emptyList()) }
  land(emptyList(), GA)
  land(listOf(GA), GB)
  land(listOf(GA, GB), GC)
  push(10) { still(listOf(GA, GB, GC)) }
  // The fourth FrameSpec argument rises 40..112 over the three darts, then the darts vanish while
  // it falls 110..20.
  push(10) { k -> FrameSpec(listOf(GA, GB, GC), emptyList(), null, 40 + k * 8, 0) }
  push(6) { k -> FrameSpec(emptyList(), emptyList(), null, 110 - k * 18, 0) }
  push(50) { still(emptyList()) }
  // From here every frame of the second visit passes 14 as the last FrameSpec argument; the main
  // script has 444 frames in all.
  push(30) { still(emptyList(), 14) }
  land(emptyList(), GD, 14)
  land(listOf(GD), GE, 14)
  push(12) { still(listOf(GD, GE), 14) }
  push(10) { k -> FrameSpec(listOf(GD, GE), emptyList(), null, 40 + k * 8, 14) }
  push(6) { k -> FrameSpec(emptyList(), emptyList(), null, 110 - k * 18, 14) }
  push(50) { still(emptyList(), 14) }
  return out
}

/** Две точки на дротик: остриё и точка за хвостом с низкой уверенностью. */
private fun tipsFor(s: FrameSpec): List<LabTip> {
  // Order matters to runScene's filters: even indexes are tips and odd indexes are tail points.
  val r = ArrayList<LabTip>()
  s.darts.forEachIndexed { i, d ->
    r.add(LabTip(d.tx * K, d.ty * K, 0.9 - i * 0.05))
    // The second point lies 1.2 times the tail vector from the tip, 20% beyond the tail, with a
    // fixed low confidence.
    r.add(LabTip((d.tx + d.dx * 1.2) * K, (d.ty + d.dy * 1.2) * K, 0.32))
  }
  return r
}

// ======================================================================
// Квантованный журнал эффектов
// ======================================================================

private fun quantArr(a: DoubleArray?): String =
  if (a == null) "null" else a.joinToString(";") { labQ(it) }

/**
 * Each effect kind gets a short tag followed by comma-joined fields, with numbers passed through
 * labQ. prefetchedTips logs -1 for null, so null and an empty list stay apart. The when has no
 * else branch, so every new LabEffect kind needs its own format here.
 */
fun labFx(e: LabEffect): String = when (e) {
  is LabEffect.NeedInference ->
    listOf(
      "need", e.landingId, quantArr(e.tipAnchorNorm), labQ(e.chosenTsMs), labQ(e.beforeFrameTsMs),
      (e.prefetchedTips?.size ?: -1).toString(), e.claimedTips.size.toString(),
    ).joinToString(",")
  is LabEffect.PrefetchInference ->
    listOf("pre", e.pendingKey, quantArr(e.tipAnchorNorm), labQ(e.chosenTsMs), labQ(e.beforeFrameTsMs)).joinToString(",")
  is LabEffect.RetainFrame ->
    listOf("ret", e.role, labQ(e.tsMs)).joinToString(",")
  is LabEffect.SubmitThrow ->
    listOf("sub", e.slotIndex.toString(), e.segment.toString(), e.multiplier.toString(),
      quantArr(doubleArrayOf(e.boardMmX, e.boardMmY)), e.source, e.key).joinToString(",")
  is LabEffect.Hint -> "hint,${e.slotIndex}"
  is LabEffect.VisitAdvanced -> "adv,${e.complete}"
  is LabEffect.ShiftSuspected ->
    listOf("shift", e.source, labQ(e.areaPx), labQ(e.majorPx), labQ(e.tsMs)).joinToString(",")
  is LabEffect.RecalibrationReady -> "recal,${labQ(e.tsMs)}"
  is LabEffect.PauseReleased -> "pauserel,${labQ(e.heldMs)}"
  is LabEffect.CalibDrift -> "drift,${labQ(e.mm)},${e.level}"
  is LabEffect.CalibMaintenanceDue -> "maint,${labQ(e.mm)}"
  is LabEffect.CalibrationLost -> "lost,${labQ(e.mm)}"
  is LabEffect.PointerSuspicionLapsed -> "lapse,${labQ(e.tsMs)}"
  is LabEffect.EmptyRefUpdated ->
    listOf("empty", e.site, labQ(e.guardFrac), labQ(e.tsMs)).joinToString(",")
  is LabEffect.ArrivalMissed ->
    listOf("missed", e.reason, labQ(e.sinceMs)).joinToString(",")
  is LabEffect.BackgroundRelit ->
    listOf("relit", labQ(e.areaFrac), labQ(e.residual), e.relit.toString()).joinToString(",")
  is LabEffect.BackgroundWrong ->
    listOf("bgwrong", labQ(e.areaFrac), e.converging.toString()).joinToString(",")
  is LabEffect.ArrivalRefused ->
    listOf(
      "refused", e.blocker ?: "null", labQ(e.waitMs), labQ(e.motion),
      labQ(e.stillCeiling), labQ(e.areaFrac), e.blobBreaks.toString(),
      e.stillBreaks.toString(), e.hasEmptyRef.toString(), e.boardReadiness,
    ).joinToString(",")
  is LabEffect.SlotGone ->
    listOf("gone", e.slotIndex.toString(), e.kind, labQ(e.goneFrac), e.standing.toString()).joinToString(",")
  is LabEffect.HoldDeferred -> "holddef,${e.standing}"
  is LabEffect.BaseRepaired -> "repair,${e.areaPx}"
  is LabEffect.SlotRevived ->
    listOf("revive", e.slotIndex.toString(), labQ(e.goneFrac)).joinToString(",")
}

/**
 * Copies each gray value into R, G and B with alpha 255, the layout shapePlaneFromRGBA takes here.
 */
private fun grayToRgba(g: LabGray): IntArray {
  val out = IntArray(g.w * g.h * 4)
  for (i in 0 until g.w * g.h) {
    val v = g.data[i]
    out[i * 4] = v; out[i * 4 + 1] = v; out[i * 4 + 2] = v; out[i * 4 + 3] = 255
  }
  return out
}

/**
 * Events not listed, such as frames, are tagged "other".
 */
private fun evName(e: LabEvent): String = when (e) {
  is LabEvent.PlayerCorrection -> "playerCorrection"
  is LabEvent.RollbackSlot -> "rollbackSlot"
  is LabEvent.RecalSuspect -> "recalSuspect"
  is LabEvent.CameraLost -> "cameraLost"
  is LabEvent.CameraResumed -> "cameraResumed"
  is LabEvent.ForceEmptyRefReseed -> "forceEmptyRefReseed"
  is LabEvent.VisitBusted -> "visitBusted"
  else -> "other"
}

// ======================================================================
// Прогон одной сцены через машину подхода
// ======================================================================

/**
 * Lines from the main scene have no prefix; every other scene's lines start with its name and a
 * colon.
 */
private fun runScene(sc: GScene, out: MutableList<String>) {
  val lp = if (sc.name == "main") "" else "${sc.name}:"
  /**
   * The machine reads time only through the { now } lambda, so now must be set before each send.
   */
  var now = 0.0
  fun jn(d: Double): String = LabVisit.jsNum(d)
  val machine = LabVisit({ now }, LabVisitConfig.production(true, sc.hold))
  /**
   * This matrix puts board mm at pixel x = 1.5*mm + 360 and y = -1.5*mm + 630, the same mapping
   * boardPixel inverts.
   */
  val calib = LabCalib(doubleArrayOf(1.5, 0.0, 360.0, 0.0, -1.5, 630.0, 0.0, 0.0, 1.0), 0.0, 720.0, 1260.0)
  fun logEffs(eff: List<LabEffect>, tag: String) {
    for (e in eff) out.add(lp + jn(now) + ":" + tag + ":" + labFx(e))
  }

  // Серые кадры, которые машина попросила удержать, — по метке времени, пока они живы в машине.
  val grayByTs = LinkedHashMap<Double, LabGray>()
  /**
   * The first frame retained at a timestamp is kept. Every call then drops frames whose timestamps
   * the machine no longer lists as live. Calls with g = null only drop.
   */
  fun keepRetained(eff: List<LabEffect>, g: LabGray?) {
    for (e in eff) {
      if (e is LabEffect.RetainFrame && g != null && !grayByTs.containsKey(e.tsMs)) {
        grayByTs[e.tsMs] = g
      }
    }
    val live = machine.liveFrameTsMs().toHashSet()
    for (k in grayByTs.keys.toList()) if (k !in live) grayByTs.remove(k)
  }

  /**
   * Calibration goes in before any frame, so the first frame is already placed on the board.
   */
  logEffs(machine.send(LabEvent.CalibrationChanged(calib)), "cal")
  for ((i, fs) in sc.frames.withIndex()) {
    // Frames are 50 ms apart from 1000 ms: frame 0 at 1000, frame 40 at 3000.
    now = 1000.0 + i * 50
    // Sent before frame 40 and not passed to keepRetained, so no frame is stored for it.
    if (i == 40) logEffs(machine.send(LabEvent.CalibrationEmptyRef), "cer")
    // A scene's event goes in at the same time as the frame after it.
    sc.before?.invoke(i)?.let { ev ->
      val eff = machine.send(ev)
      logEffs(eff, "ev-" + evName(ev))
      keepRetained(eff, null)
    }
    val g = render(fs, i)
    val eff = machine.send(LabEvent.Frame(g, "f", now))
    logEffs(eff, "f")
    keepRetained(eff, g)
    // Only the first inference request per frame is answered.
    val ni = eff.firstOrNull { it is LabEffect.NeedInference || it is LabEffect.PrefetchInference }
    if (ni != null) {
      // The reply arrives 7 ms after the frame, and the tick below is later still.
      now += 7
      val m = sc.mode?.invoke(i) ?: "normal"
      var tips = tipsFor(fs)
      // Keeps only the odd indexes, so the reply has tail points and no tips.
      if (m == "noNeedle") tips = tips.filterIndexed { idx, _ -> idx % 2 == 1 }
      // Sends the first dart's tip together with the last dart's tail point.
      if (m == "dupA" && fs.darts.size >= 2) tips = listOf(tips[0], tips[tips.size - 1])
      if (m == "blindHid" || m == "blindX") {
        val target = if (m == "blindHid") GHIDW else GX
        val hidden = fs.darts.indexOfFirst { it === target }
        // Keeps the tips and drops the target dart's tip. With darts [GA, GHIDW], hidden = 1 and
        // only index 0 stays. If the target is absent, hidden = -1 and every tip stays. Matching
        // is by identity (===).
        tips = tips.filterIndexed { idx, _ -> idx % 2 == 0 && idx != hidden * 2 }
      }
      if (ni is LabEffect.PrefetchInference) {
        logEffs(machine.send(LabEvent.PrefetchResult(ni.pendingKey, tips, FW, FH)), "pr")
      } else if (ni is LabEffect.NeedInference) {
        // Tips the machine already prefetched take priority over fresh ones.
        val fedTips = ni.prefetchedTips ?: tips
        val maskRaw = ni.maskProvider?.invoke()?.maskRaw
        // Each tip is rescaled from 720x1260 to the mask's size before measuring its distance to
        // the mask, with 40 passed as the last argument.
        val proj = maskRaw?.let { raw -> fedTips.map { LabPx.nearestMaskDistPx(raw, it.x * raw.w / FW, it.y * raw.h / FH, 40.0) } }
        val bts = ni.beforeFrameTsMs
        // A shape plane is built only in shape scenes and only while the before frame is still
        // retained; 0.2222222222222222 equals 1/K.
        val plane = if (sc.shape && bts != null) {
          val beforeG = grayByTs[bts]
          if (beforeG != null) LabPx.shapePlaneFromRGBA(grayToRgba(g), grayToRgba(beforeG), SW, SH, 0.0, 0.0, 0.2222222222222222) else null
        } else null
        // Logs whether the before frame was still held, which shows whether pruning happened too
        // early.
        if (sc.shape && bts != null) out.add(lp + jn(now) + ":shape:" + (if (grayByTs.containsKey(bts)) "yes" else "no"))
        val irEff = machine.send(LabEvent.InferenceResult(ni.landingId, fedTips, FW, FH, proj, plane))
        logEffs(irEff, "ir")
        keepRetained(irEff, null)
        // Dumps every slot after each inference result: index, status, reason, value as segment x
        // multiplier, and dupNearMm.
        out.add(lp + jn(now) + ":slots:" + machine.slots().joinToString(" ") { s ->
          "${s.index}/${s.status.js}/${s.reason ?: "-"}/${s.value?.let { "${it.segment}x${it.multiplier}" } ?: "-"}/${labQ(s.dupNearMm)}"
        })
      }
    }
    // A Tick every 25th frame, 3 ms after the frame (or after the reply); frame 0 ticks at 1003.
    if (i % 25 == 0) {
      now += 3
      logEffs(machine.send(LabEvent.Tick), "tick")
    }
  }
  /**
   * Final summary per scene; scenes other than main also log readiness and pending board clear.
   */
  out.add(
    lp + "end:slots:" + machine.slots().joinToString(" ") { s -> "${s.index}/${s.status.js}/${s.reason ?: "-"}" } +
      ":visit=" + machine.visitIndex() + ":live=" + machine.liveFrameTsMs().size +
      (if (lp.isNotEmpty()) ":ready=" + machine.boardReadiness() + ":hold=" +
        machine.boardClearPending() else ""),
  )
}

// -------- сцена trouble: два подхода, поверх них события игрока, камеры и сброса ----------
private fun trouble(): List<FrameSpec> {
  val out = ArrayList<FrameSpec>()
  fun push(n: Int, f: (Int) -> FrameSpec) {
    for (i in 0 until n) out.add(f(i))
  }
  fun still(darts: List<GDart>): FrameSpec = FrameSpec(darts, emptyList(), null, 0, 0)
  // sett sets how many still frames follow the landing; the first dart gets 60, so GB lands on
  // frames 108..151.
  fun land(base: List<GDart>, nd: GDart, sett: Int = 36) {
    push(3) { k ->
      FrameSpec(base, emptyList(), doubleArrayOf(nd.tx + nd.dx + 30 - k * 10, nd.ty + nd.dy - 40 + k * 12), 0, 0)
    }
    val wob = doubleArrayOf(2.0, -2.0, 1.0, -1.0, 0.0)
    push(5) { k -> FrameSpec(base + nd, base.map { 0.0 } + wob[k], null, 0, 0) }
    push(sett) { still(base + nd) }
  }
  push(40) { still(emptyList()) }
  // With sett = 60 this script has 442 frames; the events at 160..340 and the mode ranges in
  // labVisitScene follow its timing.
  land(emptyList(), GA, sett = 60)
  land(listOf(GA), GB)
  land(listOf(GA, GB), GC)
  push(20) { still(listOf(GA, GB, GC)) }
  push(10) { k -> FrameSpec(listOf(GA, GB, GC), emptyList(), null, 40 + k * 8, 0) }
  push(6) { k -> FrameSpec(emptyList(), emptyList(), null, 110 - k * 18, 0) }
  push(60) { still(emptyList()) }
  land(emptyList(), GD)
  push(20) { still(listOf(GD)) }
  push(10) { k -> FrameSpec(listOf(GD), emptyList(), null, 40 + k * 8, 0) }
  push(6) { k -> FrameSpec(emptyList(), emptyList(), null, 110 - k * 18, 0) }
  push(70) { still(emptyList()) }
  return out
}

// -------- сцены доски: частичная и полная выемка, отскок, скрытый и бледный дротик ----------
private fun boardScene(kind: String): List<FrameSpec> {
  val out = ArrayList<FrameSpec>()
  fun push(n: Int, f: (Int) -> FrameSpec) {
    for (i in 0 until n) out.add(f(i))
  }
  fun still(darts: List<GDart>): FrameSpec = FrameSpec(darts, emptyList(), null, 0, 0)
  fun land(base: List<GDart>, nd: GDart) {
    push(3) { k ->
      FrameSpec(base, emptyList(), doubleArrayOf(nd.tx + nd.dx + 30 - k * 10, nd.ty + nd.dy - 40 + k * 12), 0, 0)
    }
    val wob = doubleArrayOf(2.0, -2.0, 1.0, -1.0, 0.0)
    push(5) { k -> FrameSpec(base + nd, base.map { 0.0 } + wob[k], null, 0, 0) }
    push(36) { still(base + nd) }
  }
  // Рука входит в кадр над from и уходит, оставляя to.
  fun hand(from: List<GDart>, to: List<GDart>) {
    // The hand takes 10 frames to come in over from and 6 frames to leave, showing to.
    push(10) { k -> FrameSpec(from, emptyList(), null, 40 + k * 8, 0) }
    push(6) { k -> FrameSpec(to, emptyList(), null, 110 - k * 18, 0) }
  }
  push(40) { still(emptyList()) }
  when (kind) {
    "partial" -> {
      land(emptyList(), GA)
      land(listOf(GA), GB)
      land(listOf(GA, GB), GC)
      push(10) { still(listOf(GA, GB, GC)) }
      // Only GC is pulled out, so two darts remain for 40 frames before the rest go.
      hand(listOf(GA, GB, GC), listOf(GA, GB))
      push(40) { still(listOf(GA, GB)) }
      hand(listOf(GA, GB), emptyList())
      push(40) { still(emptyList()) }
    }
    "hidden" -> {
      land(emptyList(), GA)
      land(listOf(GA), GC)
      push(10) { still(listOf(GA, GC)) }
      // GC comes back as GHID, slightly moved, while the hand covers the board.
      hand(listOf(GA, GC), listOf(GA, GHID))
      push(50) { still(listOf(GA, GHID)) }
      hand(listOf(GA, GHID), emptyList())
      push(40) { still(emptyList()) }
    }
    "bounce" -> {
      land(emptyList(), GA)
      land(listOf(GA), GB)
      land(listOf(GA, GB), GC)
      push(10) { still(listOf(GA, GB, GC)) }
      // GC vanishes between two still frames with no hand, as if it bounced out.
      push(40) { still(listOf(GA, GB)) }
      hand(listOf(GA, GB), emptyList())
      push(40) { still(emptyList()) }
    }
    else -> {
      land(emptyList(), GA)
      // The second dart is pale and drawn only as a shadow.
      land(listOf(GA), GLOW)
      push(10) { still(listOf(GA, GLOW)) }
      hand(listOf(GA, GLOW), emptyList())
      push(40) { still(emptyList()) }
    }
  }
  return out
}

// -------- сцены раскрытия: скрытый дротик ждёт, не виден, переткнут, вдавлен ----------
private fun revealScene(kind: String): List<FrameSpec> {
  val out = ArrayList<FrameSpec>()
  fun push(n: Int, f: (Int) -> FrameSpec) {
    for (i in 0 until n) out.add(f(i))
  }
  fun still(darts: List<GDart>): FrameSpec = FrameSpec(darts, emptyList(), null, 0, 0)
  fun land(base: List<GDart>, nd: GDart) {
    push(3) { k ->
      FrameSpec(base, emptyList(), doubleArrayOf(nd.tx + nd.dx + 30 - k * 10, nd.ty + nd.dy - 40 + k * 12), 0, 0)
    }
    val wob = doubleArrayOf(2.0, -2.0, 1.0, -1.0, 0.0)
    push(5) { k -> FrameSpec(base + nd, base.map { 0.0 } + wob[k], null, 0, 0) }
    push(36) { still(base + nd) }
  }
  // Рука входит в кадр над from и уходит, оставляя to.
  fun hand(from: List<GDart>, to: List<GDart>) {
    push(10) { k -> FrameSpec(from, emptyList(), null, 40 + k * 8, 0) }
    push(6) { k -> FrameSpec(to, emptyList(), null, 110 - k * 18, 0) }
  }
  push(40) { still(emptyList()) }
  when (kind) {
    "reveal-unseen" -> {
      land(emptyList(), GA)
      land(listOf(GA), GC)
      push(10) { still(listOf(GA, GC)) }
      // After the hand, GA is gone and only GHID, near GC's old spot, is left.
      hand(listOf(GA, GC), listOf(GHID))
      push(50) { still(listOf(GHID)) }
      hand(listOf(GHID), emptyList())
      push(40) { still(emptyList()) }
    }
    "restick" -> {
      land(emptyList(), GA)
      land(listOf(GA), GC)
      land(listOf(GA, GC), GX)
      push(10) { still(listOf(GA, GC, GX)) }
      // The hand comes in halfway over GX, then GX is replaced by GXS (starting at frame 187)
      // while the hand keeps coming in.
      push(5) { k -> FrameSpec(listOf(GA, GC, GX), emptyList(), null, 40 + k * 8, 0) }
      push(5) { k -> FrameSpec(listOf(GA, GC, GXS), emptyList(), null, 80 + k * 8, 0) }
      push(6) { k -> FrameSpec(listOf(GA, GC, GXS), emptyList(), null, 110 - k * 18, 0) }
      push(50) { still(listOf(GA, GC, GXS)) }
      hand(listOf(GA, GC, GXS), emptyList())
      push(40) { still(emptyList()) }
    }
    "reveal-wait" -> {
      land(emptyList(), GA)
      land(listOf(GA), GHIDW)
      land(listOf(GA, GHIDW), GC)
      push(10) { still(listOf(GA, GHIDW, GC)) }
      // GC is taken out, and GHIDW, whose tip the scene withholds before frame 192, stays.
      hand(listOf(GA, GHIDW, GC), listOf(GA, GHIDW))
      push(40) { still(listOf(GA, GHIDW)) }
      hand(listOf(GA, GHIDW), emptyList())
      push(40) { still(emptyList()) }
    }
    else -> {
      land(emptyList(), GA)
      land(listOf(GA), GB)
      land(listOf(GA, GB), GC)
      push(10) { still(listOf(GA, GB, GC)) }
      // GC is missing for 8 frames, then shows up again at the same place.
      push(8) { still(listOf(GA, GB)) }
      push(40) { still(listOf(GA, GB, GC)) }
      hand(listOf(GA, GB, GC), emptyList())
      push(40) { still(emptyList()) }
    }
  }
  return out
}

/** Прогоняет все сцены и возвращает квантованный журнал построчно. */
fun labVisitScene(): List<String> {
  val out = ArrayList<String>()
  // The main scene goes first and has no line prefix, so the expected lines depend on this order.
  runScene(GScene("main", script()), out)

  val troubleSch = trouble()
  runScene(
    GScene(
      "trouble", troubleSch,
      before = { i ->
        when (i) {
          // Index 160 falls during GC's landing (152..195). Later events come after the third
          // dart, in the empty gap (240, 246, 270) and during GD's stillness (340).
          160 -> LabEvent.PlayerCorrection(
            1, LabDartValue(20, 3, 0.0, 0.0),
          )
          200 -> LabEvent.RollbackSlot(0, "0:0")
          205 -> LabEvent.RecalSuspect
          240 -> LabEvent.CameraLost
          246 -> LabEvent.CameraResumed
          270 -> LabEvent.ForceEmptyRefReseed
          340 -> LabEvent.VisitBusted
          else -> null
        }
      },
      mode = { i -> if (i in 40..69) "noNeedle" else if (i in 108..151) "dupA" else "normal" },
      shape = true,
    ),
    out,
  )

  // The same script as main, with hold turned on in the config and shape planes on.
  runScene(GScene(name = "hold", frames = script(), hold = true, shape = true), out)

  for (sc in listOf("partial", "bounce", "hidden", "lowc"))
    runScene(GScene(sc, boardScene(sc)), out)

  runScene(
    GScene(
      "reveal-wait", revealScene("reveal-wait"),
      mode = { i -> if (i < 192) "blindHid" else "normal" },
    ),
    out,
  )
  runScene(GScene("reveal-unseen", revealScene("reveal-unseen")), out)
  runScene(
    GScene(
      "restick", revealScene("restick"),
      mode = { i -> if (i < 187) "blindX" else "normal" },
    ),
    out,
  )
  runScene(GScene("pushback", revealScene("pushback")), out)
  return out
}

fun labVisitGate(r: CheckReport) {
  r.section("126. Лаборатория в ядре: машина подхода против TypeScript (W29-LAB2)")
  val jvm = labVisitScene()
  val exp = LabGateVisitExpect.lines

  // 1) Обязательное условие: сколько строк — столько и в эталоне.
  r.ok("строк столько же, сколько у лаборатории", jvm.size == exp.size,
    "${jvm.size} против ${exp.size}")

  // 2) Главное: совпадение каждой строки. Первое расхождение —
  //    прямой адрес, где поехала машина подхода.
  var diverge = -1
  // Only the shared prefix is scanned; if one list is just longer, diverge stays -1 and only the
  // count check fails.
  for (i in 0 until min(jvm.size, exp.size)) {
    if (jvm[i] != exp[i]) {
      diverge = i
      break
    }
  }
  val tooltip = if (diverge >= 0) {
    "первое расхождение, строка $diverge: ядро «${jvm[diverge]}» · лаборатория «${exp[diverge]}»"
  } else {
    ""
  }
  // Passes only with no differing line and equal lengths.
  r.ok(
    "все строки совпали",
    diverge < 0 && jvm.size == exp.size,
    tooltip,
  )

  // 3) Эталон должен покрывать броски, переходы хода, свет и особые события.
  r.ok(
    "на сценах есть броски, переходы хода и свет",
    exp.count { ":sub," in it } >= 5 &&
      exp.any { ":adv," in it } &&
      exp.any { ":relit," in it },
    "бросков ${exp.count { ":sub," in it }}",
  )

  // Looks for substrings of the expected lines: a flight-shaped result, a ",human," field, and a
  // pointer shift logged for the recalSuspect event.
  r.ok(
    "на сценах есть оперение, правка игрока и указатель",
    exp.any { "flight-shaped" in it } &&
      exp.any { ",human," in it } &&
      exp.any { "ev-recalSuspect:shift,pointer" in it },
  )
}
