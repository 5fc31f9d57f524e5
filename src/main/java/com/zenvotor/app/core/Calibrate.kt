package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

private const val ORIENT_R_MIN_MM = 150.0
private const val ORIENT_R_MAX_MM = 185.0
private const val DBL_RIGHT_DEG   = 81.0
private const val BULL_R_MAX_MM   = 30.0
private const val SELFCHECK_ANG_TOL_DEG = 9.0
/**
 * This threshold is in dst units, which are metres for calibration.
 */
private const val RANSAC_REPROJ_THRESH = 0.01

// Landmark indices into LM_NAMES / CANON_LM.
const val LM_BULL_IDX = 0
const val LM_ORIENT_IDX = 1
const val LM_DBL_RIGHT_IDX = 3

const val LOOKS_LIKE_BOARD_CONF = 0.5
const val NODE_BOX_CONF = 0.1f
const val NODE_INPUT_SIZE = 640
const val NODE_MIN_NODES = 4
const val NODE_PAD = 114

// Reference values for the built-in board self-test frame.
const val SELFTEST_ASSET = "node_probe_640.png"
const val SELFTEST_FINGERPRINT = "9d3693c6"
const val SELFTEST_REF_CONF = 0.978
const val NODE_CONF_GATE = 0.3f
const val SELFTEST_MIN_CONF = 0.90
/**
 * Compared against the median reprojection error in buildCalibration.
 */
const val NODE_REFUSE_RMS_PX = 6.0

// Reference values for the built-in tip self-test pair.
const val TIP_BEFORE_ASSET = "tip_before_960.png"
const val TIP_AFTER_ASSET = "tip_after_960.png"
const val TIP_REF_SIDE = 960
const val TIP_REF_X = 287.451
const val TIP_REF_Y = 911.378
const val TIP_REF_CONF = 0.903
const val TIP_REF_FRAME_W = 1440
const val TIP_REF_FRAME_H = 2560
const val TIP_FINGERPRINT = "4fbb7016"
const val TIP_REF_TOL_PX = 1.0
const val TIP_REF_TOL_CONF = 0.01

val LM_NAMES = arrayOf(
  "BULL", "ORIENT_20",
  "DBL_top_5_20", "DBL_right_13_6", "DBL_bottom_17_3", "DBL_left_8_11",
  "DBL_45", "DBL_135", "DBL_225", "DBL_315",
  "TRB_top", "TRB_right", "TRB_bottom", "TRB_left",
)

// Canonical landmark positions on the board in metres (radius, degrees clockwise from the top)
private val LM_R  = doubleArrayOf(0.0, 0.17, .170,.170,.170,.170,.170,.170,.170,.170, .107,.107,.107,.107)
private val LM_TH = doubleArrayOf(0.0, 0.0, -9.0,81.0,171.0,261.0,45.0,135.0,225.0,315.0,
                                   -9.0,81.0,171.0,261.0)
/**
 * Canonical points use x = r·sin θ and y = r·cos θ, so 0° lies on +y and angles grow toward +x.
 * For DBL_right at 81° and 0.17 m this gives about (0.1679, 0.0266).
 */
val CANON_LM: Array<DoubleArray> = Array(14) { i ->
  val th = LM_TH[i] * PI / 180.0
  doubleArrayOf(LM_R[i] * sin(th), LM_R[i] * cos(th))
}

// Session tiers in order; the first is the healthy one.
val SESSION_TIERS = listOf("built", "ext", "basic", "nofuse", "nofuse1t")

/** ORT error messages that mean the model found nothing rather than that the run failed. */
fun ortSaysNothingFound(message: String?): Boolean {
  if (message == null) return false
  // ORT errors are matched by substring, so any other wording counts as a real run failure.
  return message.contains("indices element out of data bounds") ||
         (message.contains("Gather") && message.contains("[0,-1]"))
}

/** FNV-1a over the RGB bytes of the pixels, as eight hex digits. */
fun referenceFingerprint(px: IntArray): String {
  // These are the 32-bit FNV offset basis and prime as signed Int. Overflow wraps mod 2^32, which
  // the hash relies on. Per pixel, bytes are fed R, G, B, and the alpha byte never enters.
  var h = -2128831035
  for (p in px) {
    h = (h xor ((p shr 16) and 0xFF)) * 16777619
    h = (h xor ((p shr 8) and 0xFF)) * 16777619
    h = (h xor (p and 0xFF)) * 16777619
  }
  return coreFormat("%08x", h)
}

/**
 * The runtime line for the built-in frame: the decoded fingerprint and each
 * pair's tier. "ok" needs both pairs on the first session tier; a pair with
 * no tier means the runtime is wrong on this device.
 */
fun runtimeLine(fingerprint: String?, board: TierResult?, tip: TierResult?): String {
  if (board == null && tip == null) return ""
  // A null fingerprint falls through and prints as ✗. Only a decoded mismatch voids the
  // comparison.
  if (fingerprint != null && fingerprint != SELFTEST_FINGERPRINT)
    return "runtime ✗ the built-in frame decoded as $fingerprint, not $SELFTEST_FINGERPRINT " +
           "— nothing here can be compared"
  val f = fingerprint ?: "✗"
  fun say(n: String, r: TierResult?): String = when {
    r == null -> "$n:?"
    r.error != null -> "$n:✗"
    r.label == null -> "$n:✗ no tier"
    // A NaN or infinite conf prints the tier label alone.
    r.conf?.isFinite() == true ->
      coreFormat("%s:%s/%.3f%s", n, r.label, r.conf, if (r.ms >= 0) "/${r.ms}ms" else "") +
      (r.alt?.let { " ($it)" } ?: "")
    else -> "$n:${r.label}"
  }
  val b = board; val t = tip
  // "healed" means at least one pair ran on a tier other than "built". A missing label is checked
  // first and outranks it.
  val healed = b?.label != SESSION_TIERS.first() || t?.label != SESSION_TIERS.first()
  val verdict = when {
    b?.label == null || t?.label == null -> " — the runtime is wrong here"
    healed -> " — healed"
    else -> " ok"
  }
  return "runtime $f  ${say("board", b)}  ${say("tip", t)}$verdict"
}

/** The tip self-test's result line against the reference point and confidence. */
fun tipSelfTestLine(t: TipSelfTest?): String {
  if (t == null) return ""
  if (t.error != null) return "tip ✗ ${t.error}"
  val x = t.x; val y = t.y; val c = t.conf
  if (x == null || y == null || c == null)
    return "tip — nothing on the built-in pair (the runtime is wrong here)"
  // Position is checked before confidence, so only the first miss is reported.
  val off = hypot(x - TIP_REF_X, y - TIP_REF_Y)
  val dc = abs(c - TIP_REF_CONF)
  val num = coreFormat("%.1f,%.1f conf %.3f", x, y, c)
  return when {
    off > TIP_REF_TOL_PX ->
      coreFormat("tip %s — off by %.2f px (lab %.1f,%.1f)", num, off, TIP_REF_X, TIP_REF_Y)
    dc > TIP_REF_TOL_CONF ->
      coreFormat("tip %s — conf off by %.3f (lab %.3f)", num, dc, TIP_REF_CONF)
    else -> "tip $num ok"
  }
}

// Device line: the SoC model (else the hardware name), the ABI and the ORT version.
fun deviceChipLine(socModel: String?, hardware: String, ortVersion: String, abi: String): String =
  "soc  ${socModel?.takeIf { it.isNotBlank() && it != "unknown" } ?: hardware.ifBlank { "?" }}" +
  " · $abi · ort $ortVersion"

/**
 * The board model's declared input size against the manifest's; null when
 * they agree or no size was declared.
 */
fun nodeInputMismatch(declared: Int?, manifestSize: Int): String? =
  if (declared == null || declared <= 0 || declared == manifestSize) null
  else "the board model wants ${declared}×${declared}, the manifest says ${manifestSize}×${manifestSize}"

/**
 * Diagnostic read of one pose pass with output [1, N, 48] (box conf at
 * column 4, 14 keypoints as x, y, conf from column 6): the max-conf row
 * decides against [boxConf]. Pure.
 */
fun probePoseLandmarks(out: FloatArray, dims: IntArray, boxConf: Float = NODE_BOX_CONF): NodeProbe {
  val n = if (dims.size > 1) dims[1] else 0
  val cols = if (dims.size > 2) dims[2] else 0
  // 48 columns = 4 box values, conf at 4, one more column, then 14 keypoints × (x, y, conf) from
  // column 6.
  if (cols != 48) return NodeProbe(NodeRefuse.OUTPUT_SHAPE, Float.NaN, n, cols, boxConf)
  if (n <= 0) return NodeProbe(NodeRefuse.NO_ROWS, Float.NaN, n, cols, boxConf)
  var bestConf = Float.NEGATIVE_INFINITY
  for (r in 0 until n) { val c = out[r * cols + 4]; if (c > bestConf) bestConf = c }
  if (bestConf < boxConf)
    return NodeProbe(NodeRefuse.CONF_BELOW_GATE, bestConf, n, cols, boxConf)
  return NodeProbe(null, bestConf, n, cols, boxConf)
}

/**
 * Pick the best row of one pose pass, mapped back into original-frame
 * Landmarks via [lb]. Null when the shape is wrong, there are no rows or the
 * best row is below the conf gate.
 */
fun parsePoseLandmarks(out: FloatArray, dims: IntArray, lb: Letterbox,
  boxConf: Float = NODE_BOX_CONF): List<Landmark>? {
  val n = if (dims.size > 1) dims[1] else 0
  val cols = if (dims.size > 2) dims[2] else 0
  if (cols != 48) return null
  var best = -1; var bestConf = Float.NEGATIVE_INFINITY
  // The strict > makes the first row win ties, and best stays -1 when there are no rows.
  for (r in 0 until n) { val c = out[r * cols + 4]; if (c > bestConf) { bestConf = c; best = r } }
  if (best < 0 || bestConf < boxConf) return null
  val base = best * cols
  return (0 until 14).map { k ->
    val p = base + 6 + k * 3
    // This undoes the letterbox by removing the pad and then the scale. For example, with padx 80
    // and scale 0.5, x 400 maps to 640.
    Landmark((out[p] - lb.padx) / lb.scale, (out[p + 1] - lb.pady) / lb.scale, out[p + 2])
  }
}

// ── 3 × 3 linear algebra ──────────────────────────────────────────────────────

private fun matmul3(a: DoubleArray, b: DoubleArray): DoubleArray {
  val c = DoubleArray(9)
  for (i in 0..2) for (j in 0..2) {
    c[i*3+j] = a[i*3]*b[j] + a[i*3+1]*b[3+j] + a[i*3+2]*b[6+j]
  }
  return c
}

private fun applyHomog(h: DoubleArray, x: Double, y: Double): DoubleArray {
  val w = h[6]*x + h[7]*y + h[8]
  return doubleArrayOf((h[0]*x + h[1]*y + h[2]) / w, (h[3]*x + h[4]*y + h[5]) / w)
}

// ── normalization ─────────────────────────────────────────────────────────────

private fun normalizePts(pts: Array<DoubleArray>): Norm {
  val cx = pts.sumOf { it[0] } / pts.size
  val cy = pts.sumOf { it[1] } / pts.size
  val meanDist = pts.sumOf { hypot(it[0] - cx, it[1] - cy) } / pts.size
  // This scales so the mean distance from the centroid is √2. When all points coincide, scale 1
  // avoids dividing by zero.
  val s = if (meanDist > 0) sqrt(2.0) / meanDist else 1.0
  val t = doubleArrayOf(s, 0.0, -s*cx, 0.0, s, -s*cy, 0.0, 0.0, 1.0)
  val normed = Array(pts.size) { i -> doubleArrayOf(s*(pts[i][0]-cx), s*(pts[i][1]-cy)) }
  return Norm(t, normed)
}

// ── Jacobi symmetric eigensolver → smallest eigenvector ───────────────────────

private fun smallestEigenvector(mIn: Array<DoubleArray>): DoubleArray {
  val n = mIn.size
  val a = Array(n) { mIn[it].copyOf() }
  val v = Array(n) { i -> DoubleArray(n) { j -> if (i == j) 1.0 else 0.0 } }
  repeat(100) {
    var offSq = 0.0
    for (p in 0 until n) for (q in p+1 until n) offSq += a[p][q] * a[p][q]
    if (offSq < 1e-30) return@repeat
    for (p in 0 until n) for (q in p+1 until n) {
      if (abs(a[p][q]) < 1e-300) continue
      val tau = (a[q][q] - a[p][p]) / (2 * a[p][q])
      val sign = if (tau == 0.0 || tau.isNaN()) 1.0 else tau.sign
      // Taking the smaller root of t² + 2τt − 1 = 0 keeps the rotation within 45°, which is the
      // numerically stable choice.
      val tv = sign / (abs(tau) + sqrt(tau * tau + 1))
      val c = 1 / sqrt(tv * tv + 1)
      val s = tv * c
      for (k in 0 until n) {
        val akp = a[k][p]; val akq = a[k][q]
        a[k][p] = c*akp - s*akq; a[k][q] = s*akp + c*akq
      }
      for (k in 0 until n) {
        val apk = a[p][k]; val aqk = a[q][k]
        a[p][k] = c*apk - s*aqk; a[q][k] = s*apk + c*aqk
      }
      for (k in 0 until n) {
        val vkp = v[k][p]; val vkq = v[k][q]
        v[k][p] = c*vkp - s*vkq; v[k][q] = s*vkp + c*vkq
      }
    }
  }
  var minIdx = 0
  // After the sweeps the diagonal holds the eigenvalues, and column minIdx of v is the matching
  // eigenvector.
  for (i in 1 until n) if (a[i][i] < a[minIdx][minIdx]) minIdx = i
  return DoubleArray(n) { v[it][minIdx] }
}

// ── homography: DLT + Gauss-Newton ───────────────────────────────────────────

/**
 * Solve H (maps src→dst, both [x,y]) via normalized DLT. Null with fewer
 * than 4 pairs, mismatched sizes or a degenerate result.
 */
fun solveHomographyDLT(src: Array<DoubleArray>, dst: Array<DoubleArray>): DoubleArray? {
  if (src.size < 4 || src.size != dst.size) return null
  val ns = normalizePts(src)
  val nd = normalizePts(dst)
  val rows = mutableListOf<DoubleArray>()
  for (k in src.indices) {
    val x = ns.pts[k][0]; val y = ns.pts[k][1]
    val u = nd.pts[k][0]; val v = nd.pts[k][1]
    // Each pair gives two rows from u·(h7·x + h8·y + h9) = h1·x + h2·y + h3, and the same for v.
    rows.add(doubleArrayOf(-x, -y, -1.0, 0.0, 0.0, 0.0, u*x, u*y, u))
    rows.add(doubleArrayOf(0.0, 0.0, 0.0, -x, -y, -1.0, v*x, v*y, v))
  }
  val ata = Array(9) { DoubleArray(9) }
  for (row in rows) for (i in 0..8) for (j in 0..8) ata[i][j] += row[i] * row[j]
  // The eigenvector of AᵀA with the smallest eigenvalue minimises |A·h| under |h| = 1.
  val h = smallestEigenvector(ata)
  // This undoes the normalisation: H = Td⁻¹ · Hn · Ts.
  val hn = matmul3(invert3x3(nd.t), matmul3(h, ns.t))
  val hv = DoubleArray(9) { hn[it] / hn[8] }
  if (hn[8].isInfinite() || hn[8].isNaN() || hn[8] == 0.0) return null
  return hv
}

private fun solveLinear(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
  val n = b.size
  val m = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }
  for (col in 0 until n) {
    var pivot = col
    for (i in col + 1 until n) if (abs(m[i][col]) > abs(m[pivot][col])) pivot = i
    // A pivot near zero means JᵀJ is singular, and the caller then stops iterating.
    if (abs(m[pivot][col]) < 1e-15) return null
    val t = m[col]; m[col] = m[pivot]; m[pivot] = t
    for (i in 0 until n) {
      if (i == col) continue
      val f = m[i][col] / m[col][col]
      for (j in col..n) m[i][j] -= m[col][j] * f
    }
  }
  return DoubleArray(n) { m[it][n] / m[it][it] }
}

/** Gauss-Newton on the 8 free homography params (h33 = 1). */
fun refineHomographyGN(h0: DoubleArray, src: Array<DoubleArray>, dst: Array<DoubleArray>,
  iters: Int = 12): DoubleArray {
  // h33 is fixed at 1, leaving 8 unknowns.
  var h = DoubleArray(8) { h0[it] / h0[8] }
  for (step in 0 until iters) {
    val jtj = Array(8) { DoubleArray(8) }
    val jtr = DoubleArray(8)
    for (k in src.indices) {
      val x = src[k][0]; val y = src[k][1]
      val wS = h[6] * x + h[7] * y + 1.0
      val u = (h[0] * x + h[1] * y + h[2]) / wS
      val v = (h[3] * x + h[4] * y + h[5]) / wS
      val wx = x / wS; val wy = y / wS; val wInv = 1.0 / wS
      // Each entry is the derivative of u = (h0·x + h1·y + h2)/w with respect to one h term. For
      // h6 it is −u·x/w.
      val jx = doubleArrayOf(wx, wy, wInv, 0.0, 0.0, 0.0, -u * x / wS, -u * y / wS)
      val jy = doubleArrayOf(0.0, 0.0, 0.0, wx, wy, wInv, -v * x / wS, -v * y / wS)
      val eu = u - dst[k][0]; val ev = v - dst[k][1]
      for (i in 0..7) {
        jtr[i] += jx[i] * eu + jy[i] * ev
        for (j in 0..7) jtj[i][j] += jx[i] * jx[j] + jy[i] * jy[j]
      }
    }
    // This solves JᵀJ·δ = −Jᵀr, the Gauss-Newton step.
    val negR = DoubleArray(8) { -jtr[it] }
    val delta = solveLinear(jtj, negR) ?: break
    for (i in 0..7) h[i] += delta[i]
    var sq = 0.0; for (d in delta) sq += d * d
    // Iteration stops once the step norm drops below 1e-12.
    if (sq < 1e-24) break
  }
  return doubleArrayOf(h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0)
}

// ── RANSAC ────────────────────────────────────────────────────────────────────

/** Refit the homography to the inlier subset: DLT, then Gauss-Newton. */
private fun refitInliers(
  n: Int,
  src: Array<DoubleArray>,
  dst: Array<DoubleArray>,
  mask: BooleanArray,
): DoubleArray? {
  val ss = ArrayList<DoubleArray>(n)
  val dd = ArrayList<DoubleArray>(n)
  for (k in 0 until n) if (mask[k]) { ss.add(src[k]); dd.add(dst[k]) }
  val s = Array(ss.size) { ss[it] }; val d = Array(dd.size) { dd[it] }
  val h = solveHomographyDLT(s, d) ?: return null
  return refineHomographyGN(h, s, d)
}

private fun countInliers(
  n: Int,
  src: Array<DoubleArray>,
  dst: Array<DoubleArray>,
  threshSq: Double,
  h: DoubleArray,
): BooleanArray {
  val inCount = BooleanArray(n)
  for (k in 0 until n) {
    val proj = applyHomog(h, src[k][0], src[k][1])
    val du = proj[0] - dst[k][0]; val dv = proj[1] - dst[k][1]
    inCount[k] = du*du + dv*dv <= threshSq
  }
  return inCount
}

/**
 * RANSAC over 4-point DLT samples. Returns [HomographyFit] with the best
 * inlier mask, or null when fewer than 4 inliers survive.
 *
 * With exactly 4 input points, skip RANSAC and do one direct
 * DLT + GN — no sampling needed when src.size == 4.
 */
fun findHomographyRansac(
  src: Array<DoubleArray>,
  dst: Array<DoubleArray>,
  thresh: Double = RANSAC_REPROJ_THRESH,
  maxIters: Int = 2000,
  seed: Int = 0x2545F491,
): HomographyFit? {
  val n = src.size
  if (n < 4 || dst.size != n) return null
  // dst is in metres, so the default 0.01 threshold means 10 mm on the board.
  val threshSq = thresh * thresh

  // Special case: exactly 4 points — direct fit, no sampling needed
  if (n == 4) {
    val h = solveHomographyDLT(src, dst) ?: return null
    val h2 = refineHomographyGN(h, src, dst)
    return HomographyFit(h2, BooleanArray(n) { true })
  }

  // A fixed seed makes the sampling, and so the calibration, repeatable for the same input.
  val rng = Mulberry32(seed)
  var bestMask: BooleanArray? = null
  var bestCount = 0
  var iter = 0

  while (iter < maxIters) {
    val idx = mutableSetOf<Int>()
    // Collecting into a set keeps the four sample indices distinct.
    while (idx.size < 4) idx.add(floor(rng.next() * n).toInt())
    val sampleIdx = idx.toIntArray()
    val sSample = Array(4) { src[sampleIdx[it]] }
    val dSample = Array(4) { dst[sampleIdx[it]] }
    val h = solveHomographyDLT(sSample, dSample)
    if (h != null) {
      val mask = countInliers(n, src, dst, threshSq, h)
      val count = mask.count { it }
      // The strict > keeps the earliest mask among ties, and the search stops once every point
      // agrees.
      if (count > bestCount) {
        bestCount = count; bestMask = mask
        if (bestCount == n) break
      }
    }
    iter++
  }

  if (bestMask == null || bestCount < 4) return null
  // The final homography is refit on all inliers, not on the four-point sample that found them.
  val hRefit = refitInliers(n, src, dst, bestMask!!) ?: return null
  return HomographyFit(hRefit, bestMask!!)
}

// ── Calibration ───────────────────────────────────────────────────────────────

private fun angNear(theta: Double, target: Double, tol: Double = SELFCHECK_ANG_TOL_DEG): Boolean {
  // Kotlin's % keeps the sign of the dividend, so 360 is added before the second %. This wraps the
  // difference into [-180, 180), e.g. θ 355 against 0 gives -5.
  val d = ((theta - target + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
  return abs(d) <= tol
}

// A landmark on the board as [radius mm, degrees clockwise from the top].
private fun nodeMm(h: DoubleArray, p: Landmark): DoubleArray {
  val s = scoreTip(p.x, p.y, h, 0.0)
  val r = hypot(s.boardMmX, s.boardMmY)
  // atan2(x, y), with arguments swapped from the usual order, measures clockwise from +y, matching
  // how CANON_LM places its angles.
  var theta = atan2(s.boardMmX, s.boardMmY) * 180.0 / PI % 360.0
  if (theta < 0) theta += 360.0
  return doubleArrayOf(r, theta)
}

// The distortion-correction mode in words.
fun distortionModeName(mode: Int): String = when (mode) {
  0 -> "off"
  1 -> "fast"
  2 -> "high quality"
  else -> "not set"
}

/** Warning for a calibration where not every ring azimuth was clean. */
fun dirtyAzimuthWarning(clean: Int, need: Int): String =
  "calibrated, but $clean/$need ring azimuths were clean — if the score looks " +
          "wrong, clear the board and calibrate again"

// One plain sentence naming the failed check, followed by whichever receipt
// fields are known (a field is null when that check never ran).
fun calibRefuseSay(reason: CalibRefuse, rmsPx: Double?, boxConf: Double?, nodes: Int?): String {
  val receipt = buildList {
    if (boxConf != null && !boxConf.isInfinite() && !boxConf.isNaN()) add(coreFormat("conf %.2f", boxConf))
    if (rmsPx != null && !rmsPx.isInfinite() && !rmsPx.isNaN()) add(coreFormat("rms %.1f px", rmsPx))
    if (nodes != null) add("$nodes/14 points")
  }.joinToString(" · ")
  val tail = if (receipt.isEmpty()) "" else " ($receipt)"
  // A confidence below 0.50 replaces every reason except NO_BOARD. NaN and infinite values are
  // dropped from both the receipt and this test.
  val lowCertainty = boxConf != null && !boxConf.isInfinite() && !boxConf.isNaN() && boxConf < 0.50
  if (lowCertainty && reason != CalibRefuse.NO_BOARD)
    return "this does not look like a board — the model was barely sure of it$tail"
  return when (reason) {
    CalibRefuse.NO_BOARD ->
      "no board in the frame"
    CalibRefuse.TOO_FEW_NODES ->
      "too few points of the board came through — it is small in the frame, dark, or partly out" +
      " of shot"
    CalibRefuse.HOMOGRAPHY_FAILED ->
      "the points that came through do not add up to a board"
    CalibRefuse.ORIENT_NOT_CONFIDENT ->
      "the 20-at-the-top marker was not recognised — the top of the board is dark, cut off, or" +
      " the board is turned"
    CalibRefuse.SELF_CHECK_FAILED ->
      "the board was found, but its points land in the wrong places — a very steep angle, or" +
      " something across the board"
    CalibRefuse.RMS_ABOVE_6PX ->
      coreFormat("the board was found, but the fit is off by %.1f px where %.0f is the limit — square the",
        rmsPx ?: Double.NaN, NODE_REFUSE_RMS_PX) + " phone to the board and come closer"
  } + tail
}

/**
 * Build a calibration from 14 keypoint detections: RANSAC → projective fit,
 * the orientation/composition self-check, then a refusal when the median
 * reprojection error is above 6 px. Null or incomplete [landmarks] refuse
 * with NO_BOARD.
 */
fun buildCalibration(landmarks: List<Landmark>?, seed: Int = 0x2545F491): CalibVerdict {
  // Exactly 14 landmarks are required, since their indices must line up with CANON_LM.
  if (landmarks == null || landmarks.size != 14)
    return CalibVerdict.Refused(CalibRefuse.NO_BOARD)
  // Nodes at or above the confidence gate; with too few, the most confident
  // four (ties included).
  val confs = FloatArray(14) { landmarks[it].conf }
  var kept = (0 until 14).filter { confs[it] >= NODE_CONF_GATE }
  if (kept.size < 4) {
    // The ascending sort of 14 values puts the 4th-highest at index 10. Values tied with it are
    // all kept, so more than four nodes can survive.
    val cut = confs.sortedArray()[10]   // 4th-highest conf
    kept = (0 until 14).filter { confs[it] >= cut }
  }
  if (kept.size < 4)
    return CalibVerdict.Refused(CalibRefuse.TOO_FEW_NODES, null, kept.size)

  val src = Array(kept.size) { i -> doubleArrayOf(landmarks[kept[i]].x.toDouble(), landmarks[kept[i]].y.toDouble()) }
  val dst = Array(kept.size) { i -> CANON_LM[kept[i]] }
  val fit = findHomographyRansac(src, dst, seed = seed)
    ?: return CalibVerdict.Refused(CalibRefuse.HOMOGRAPHY_FAILED, null, kept.size)

  // Board millimetres → image pixels.
  val hMm = matmul3(invert3x3(fit.h), doubleArrayOf(0.001,0.0,0.0, 0.0,0.001,0.0, 0.0,0.0,1.0))
  val residuals = DoubleArray(kept.size)
  for (i in kept.indices) {
    val proj = applyHomog(hMm, CANON_LM[kept[i]][0] * 1000.0, CANON_LM[kept[i]][1] * 1000.0)
    residuals[i] = hypot(proj[0] - src[i][0], proj[1] - src[i][1])
  }
  val sorted = residuals.sortedArray()
  val mid = sorted.size shr 1
  // With an even count the two middle residuals are averaged. For example, [1, 2, 3, 9] px gives
  // 2.5, so one bad node cannot drive the verdict.
  val medPx = if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid-1] + sorted[mid]) / 2.0

  // The 20-at-the-top node must clear the confidence gate.
  if (confs[1] < NODE_CONF_GATE)
    return CalibVerdict.Refused(CalibRefuse.ORIENT_NOT_CONFIDENT, medPx, kept.size)

  val orient = nodeMm(hMm, landmarks[1])
  // The 20 node must land within SELFCHECK_ANG_TOL_DEG of the top and at a radius of 150–185 mm,
  // around its canonical 170 mm.
  val canOrientFail = !(angNear(orient[1], 0.0) && orient[0] in ORIENT_R_MIN_MM..ORIENT_R_MAX_MM)
  // The double-right and bull checks only run for nodes that cleared the gate. A low-confidence
  // node can never fail the self-check on its own.
  val dblFail = if (confs[3] >= NODE_CONF_GATE)
    canOrientFail || !angNear(nodeMm(hMm, landmarks[3])[1], DBL_RIGHT_DEG) else canOrientFail
  val failed = if (confs[0] >= NODE_CONF_GATE)
    // Written as !(r <= 30) so that a NaN radius fails instead of passing.
    dblFail || !(nodeMm(hMm, landmarks[0])[0] <= BULL_R_MAX_MM) else dblFail
  if (failed)
    return CalibVerdict.Refused(CalibRefuse.SELF_CHECK_FAILED, medPx, kept.size)

  // Accepted iff medPx ≤ NODE_REFUSE_RMS_PX.
  if (medPx > NODE_REFUSE_RMS_PX)
    return CalibVerdict.Refused(CalibRefuse.RMS_ABOVE_6PX, medPx, kept.size)

  return CalibVerdict.Accepted(hMm, 0.0, medPx, kept.size)
}

// ── the detector-input report ─────────────────────────────────────────────────

/** Grey mean/min/max over the content (non-pad) region of a letterboxed frame. */
fun greyStatOf(px: IntArray, lb: Letterbox): GreyStat {
  val x0 = lb.padx; val y0 = lb.pady; val x1 = lb.padx + lb.nw; val y1 = lb.pady + lb.nh
  var sum = 0L; var mn = 255; var mx = 0; var n = 0
  // Pixels outside the square are skipped, so a letterbox larger than its frame is clipped.
  for (y in y0 until y1) if (y in 0 until lb.size)
    for (x in x0 until x1) if (x in 0 until lb.size) {
      val p = px[y * lb.size + x]
      val g = rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
      sum += g; if (g < mn) mn = g; if (g > mx) mx = g; n++
    }
  // Integer division floors the mean, and an empty region gives all zeros.
  return if (n == 0) GreyStat(0, 0, 0, 0) else GreyStat((sum / n).toInt(), mn, mx, n)
}

// The copyable failure report: the frame, what reached the model, one line
// per fit step tried, the run error, the verdict and the thumbnail lines.
fun calibFailDetail(
  device: String,
  frameW: Int, frameH: Int, rotationDeg: Int, halvings: Int, padValue: Int,
  grey: GreyStat?, greyRange: String = "", attempts: List<FitAttempt>,
  ortError: String?, verdict: String, framesSeen: Int, framesAsked: Int,
  thumb: List<String> = emptyList(),
  selfTest: String = "",
): String = buildString {
  append("calibration failed — what the board model saw\n\n")
  append("device    $device\n")
  append("frame     ${frameW}×${frameH} · rotated $rotationDeg° · halvings $halvings\n")
  append("frames    $framesSeen of $framesAsked reached the model\n")
  append("pad       $padValue\n")
  append(if (grey == null)
    "grey      not measured — no frame reached the model\n"
  else
    "grey      mean ${grey.mean} · min ${grey.min} · max ${grey.max} (${grey.counted} px, pad excluded)\n"
  )
  if (greyRange.isNotEmpty()) append("range     $greyRange\n")
  append("\n")
  if (attempts.isEmpty()) append("no fit step was tried at all\n") else attempts.forEach {
    val lb = it.lb
    append(coreFormat("fit %.2f → %d×%d in %d, pad %d/%d → %s\n",
      it.fit, lb.nw, lb.nh, lb.size, lb.padx, lb.pady, it.say)
    )
  }
  append("\n")
  append("ort       ${ortError ?: "no run error"}\n")
  if (selfTest.isNotEmpty()) append("$selfTest\n")
  append("verdict   $verdict\n")
  if (thumb.isNotEmpty()) {
    append("\nwhat went into the model (first fit step):\n")
    thumb.forEach { append(it).append('\n') }
  }
}

// ── the race rule ─────────────────────────────────────────────────────────────

/**
 * The alternative pass is adopted only when it is the right one and finished
 * before the base pass; a negative time counts as not finished.
 */
fun altWinsRace(baseMs: Long, altMs: Long, altIsRight: Boolean): Boolean =
  altIsRight && baseMs >= 0 && altMs in 0 until baseMs
