package com.zenvotor.app.scoring

import android.content.Context
import android.graphics.Bitmap
import com.zenvotor.app.Config
import com.zenvotor.app.core.HFrames
import com.zenvotor.app.core.HWorld
import com.zenvotor.app.core.hScript
import com.zenvotor.stub.OnnxModels
import com.zenvotor.stub.StandInBackend
import com.zenvotor.stub.publishTipModel
import java.io.File
import java.util.Base64
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoringTest {
    private val backend = StandInBackend().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.shutdown()

    /**
     * Points the manifest URL at the backend's manifest and returns what Models.load gives, with a
     * no-op callback.
     */
    private fun load(): ModelLoad {
        Config.setManifestUrl(ctx, "${backend.baseUrl}/models/manifest.json")
        return Models.load(ctx, Config.manifestUrl(ctx)) {}
    }

    @Test fun aModelWhoseSha256DiffersIsRefused() {
        val model = OnnxModels.tip(320)
        backend.publishTipModel(model, 320)
        // The served file no longer matches the manifest's hash.
        val file = backend.table("modelFiles").single()
        // Dropping the last byte makes the served file's SHA-256 differ from the manifest's.
        file.put("data", Base64.getEncoder().encodeToString(model.copyOf(model.size - 1)))
        val r = load()
        assertTrue(r is ModelLoad.Failed)
        assertEquals("model", (r as ModelLoad.Failed).stage)
        assertTrue(backend.seen.any { it.path == "/models/" + file.getString("id") })
        // Nothing is kept in the cache under the expected hash's name.
        assertFalse(File(Models.cacheDir(ctx), backend.table("models").single().getString("sha256") + ".onnx").exists())
    }

    @Test fun aDartThatLandsIsFoundWhereItLanded() {
        backend.publishTipModel(OnnxModels.tip(320), 320)
        val ok = load() as ModelLoad.Ok
        assertNotNull(Models.cachedBytes(ctx, ok.manifest.tip.sha256))
        val inf = Inference.create(ok.manifest, ok.tipBytes, ok.nodeBytes)!!
        // The project's scripted board: 40 empty frames, then a dart lands at (300, 560).
        val frames = HFrames(HWorld(hScript()))
        val lb = inf.tipLetterbox(frames.frameW, frames.frameH)
        // Grabs one frame and returns it as letterboxed pixels, padded with the model's pad value.
        fun next(): IntArray {
            frames.grab()
            val bmp = Bitmap.createBitmap(frames.argb(), frames.frameW, frames.frameH, Bitmap.Config.ARGB_8888)
            return inf.letterboxPixels(bmp, lb, inf.padValue)
        }
        // 39 grabs plus the one inside next() make the 40th frame, the last empty one.
        repeat(39) { frames.grab() }
        val empty = next()
        // Eighteen more grabs, so landed is the 59th frame and still the 60th.
        repeat(3 + 5 + 10) { frames.grab() }
        val landed = next()
        val still = next()
        val hit = inf.tips(landed, empty, lb)!!.tips.first()
        // On the dart: between its tip and the end of its flight.
        val along = ((hit.x - 300) * 36 + (hit.y - 560) * 63) / (36.0 * 36 + 63 * 63)
        assertTrue("found at (${hit.x}, ${hit.y})", along in -0.2..1.5 &&
            hypot(hit.x - 300 - along * 36, hit.y - 560 - along * 63) < 25)
        assertTrue(inf.tips(still, landed, lb)!!.tips.isEmpty())
        inf.close()
    }
}
