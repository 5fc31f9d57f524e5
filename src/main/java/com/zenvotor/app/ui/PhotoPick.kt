package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import com.zenvotor.app.core.PhotoTurn
import com.zenvotor.app.core.photoSampleSize
import com.zenvotor.app.core.photoTurnFor
import java.io.ByteArrayOutputStream

/**
 * Image picker for photos (e.g. the avatar). Results come back asynchronously via [deliver].
 *
 * On API 33+ the system photo picker ([MediaStore.ACTION_PICK_IMAGES]) is tried first; otherwise,
 * or when it is missing, a chooser over [Intent.ACTION_GET_CONTENT] for images is shown.
 *
 * If the Activity result arrives after [forget], the photo is kept as an orphan (scoped to its
 * purpose) for a later [takeOrphan], instead of being thrown away.
 *
 * [prepare] downsamples, bakes the EXIF rotation, scales the short side down to at most the
 * requested side and emits JPEG bytes on a worker thread — never the main thread.
 */
object PhotoPick {
  private const val TAG = "zenvotor.photo"
  const val REQUEST = 7301
  private const val SIDE = 512
  private const val QUALITY = 90
  private const val ORPHAN_TTL_MS = 120_000L

  const val FOR_AVATAR = "avatar"

  private var pending: ((Uri?) -> Unit)? = null
  private var pendingPurpose: String? = null
  private var orphan: Uri? = null
  private var orphanPurpose: String? = null
  private var orphanAt = 0L
  private val main = Handler(Looper.getMainLooper())

  /**
   * Launch the image picker. Returns false only when no picker could be started.
   */
  fun open(activity: Activity, purpose: String? = null, then: (Uri?) -> Unit): Boolean {
    // A second open replaces the earlier callback, which will then never run.
    pending = then
    pendingPurpose = purpose
    if (Build.VERSION.SDK_INT >= 33) {
      val photos = Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
      try {
        activity.startActivityForResult(photos, REQUEST)
        return true
      } catch (t: Throwable) {
        Log.w(TAG, "no photo picker: ${t.javaClass.simpleName}")
      }
    }
    // Android 12 and earlier, or no photo picker: the generic content chooser for images.
    val fallback = Intent(Intent.ACTION_GET_CONTENT).apply {
      type = "image/*"
      addCategory(Intent.CATEGORY_OPENABLE)
    }
    return try {
      activity.startActivityForResult(
        Intent.createChooser(fallback, "Choose a photo"), REQUEST
      )
      true
    } catch (t: Throwable) {
      pending = null
      Log.w(TAG, "no picker: ${t.javaClass.simpleName}")
      false
    }
  }

  /** Route a picker result. True when [requestCode] was the picker's. */
  fun deliver(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != REQUEST) return false
    // Cancelled or failed picks arrive as null and still reach the callback.
    val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
    // Cleared before the callback runs, so a callback that calls open again keeps its new pending
    // callback.
    val cb = pending
    pending = null
    if (cb != null) {
      cb(uri)
    } else if (uri != null) {
      // Host released before the result landed — keep it, don't lose the photo.
      orphan = uri
      // Read before pendingPurpose is cleared below; a newer orphan replaces any older one.
      orphanPurpose = pendingPurpose
      orphanAt = SystemClock.elapsedRealtime()
    }
    pendingPurpose = null
    return true
  }

  /** The parked photo for [purpose], if any (consumed; stale entries self-expire). */
  fun takeOrphan(purpose: String): Uri? {
    val u = orphan ?: return null
    if (orphanPurpose != purpose) return null
    orphan = null
    orphanPurpose = null
    // The entry is cleared before the age check, so an entry older than 120 s is dropped, not
    // kept.
    if (SystemClock.elapsedRealtime() - orphanAt > ORPHAN_TTL_MS) return null
    return u
  }

  /** The host released; a later result is staged instead of delivered. */
  fun forget() { pending = null }

  /**
   * Decode (bounded), bake rotation, scale the short side down to [side], encode JPEG — on a
   * worker thread. [then] runs on the MAIN thread with the bytes or an error message.
   */
  fun prepare(ctx: Context, uri: Uri, side: Int = SIDE, then: (ByteArray?, String?) -> Unit) {
    // Only the application context reaches the worker, so it cannot hold the Activity.
    val appCtx = ctx.applicationContext
    Thread {
      var bytes: ByteArray? = null
      // Stays set unless bytes came back, covering a null result and any non-OOM throwable.
      var problem: String? = "Could not read that photo."
      try {
        bytes = read(appCtx, uri, side)
        if (bytes != null) problem = null
      } catch (oom: OutOfMemoryError) {
        problem = "That photo is too large for this phone to open."
      } catch (t: Throwable) {
        Log.w(TAG, "prepare: ${t.javaClass.simpleName}: ${t.message}")
      }
      val result = bytes
      val msg = problem
      // then runs exactly once, on the main thread, on success or failure.
      main.post { then(result, msg) }
    }.apply { isDaemon = true }.start()
  }

  /** Decode bounded → EXIF upright → scale down → JPEG bytes (null on failure). */
  private fun read(ctx: Context, uri: Uri, side: Int): ByteArray? {
    // 1. Bounds only.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the size is filled in; the stream is consumed, so the next step
    // opens it again.
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // 2. Downsample via photoSampleSize and decode a software bitmap (ARGB_8888).
    val sample = photoSampleSize(bounds.outWidth, bounds.outHeight, side)
    val reqOpts = BitmapFactory.Options().apply {
      inSampleSize = sample
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val raw = ctx.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, reqOpts)
    } ?: return null

    // 3. Bake EXIF orientation and scale the short side down to [side] with one matrix,
    //    only when anything has to change.
    val turn = orientationOf(ctx, uri)
    val minSide = minOf(raw.width, raw.height)
    // Scale only ever shrinks. Example: a 1000x750 decode with side 512 gives 512/750 ≈ 0.683,
    // about 683x512.
    val scale = if (minSide > side) side.toFloat() / minSide else 1f
    var baked = raw
    if (turn.degrees != 0 || turn.mirror || scale < 1f) {
      val m = Matrix()
      // Post-operations apply in call order: scale first, then mirror, then rotate; reordering
      // changes the result for mirrored orientations.
      if (scale < 1f) m.postScale(scale, scale)
      if (turn.mirror) m.postScale(-1f, 1f)
      if (turn.degrees != 0) m.postRotate(turn.degrees.toFloat())
      val turned = try {
        Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
      } catch (oom: OutOfMemoryError) {
        // Free the decoded bitmap before rethrowing so prepare can report the size error.
        raw.recycle(); throw oom
      }
      // createBitmap may hand back raw itself; recycling it then would destroy the bitmap about to
      // be compressed.
      if (turned !== raw) { raw.recycle(); baked = turned }
    }

    val out = ByteArrayOutputStream(96 * 1024)
    val ok = baked.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
    baked.recycle()
    return if (ok) out.toByteArray() else null
  }

  /** EXIF orientation read from the content stream; normal when it can't be read. */
  private fun orientationOf(ctx: Context, uri: Uri): PhotoTurn = try {
    ctx.contentResolver.openInputStream(uri)?.use { photoTurnFor(ExifInterface(it).getAttributeInt(
      ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) }
      ?: photoTurnFor(ExifInterface.ORIENTATION_NORMAL)
  } catch (_: Throwable) { photoTurnFor(ExifInterface.ORIENTATION_NORMAL) }
}
