package com.zenvotor.app.scoring

import android.content.Context
import com.zenvotor.app.Config
import com.zenvotor.stub.OnnxModels
import com.zenvotor.stub.StandInBackend
import com.zenvotor.stub.publishTipModel
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScoringTest {
    private val backend = StandInBackend().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.shutdown()

    private fun load(): ModelLoad {
        Config.setManifestUrl(ctx, "${backend.baseUrl}/models/manifest.json")
        return Models.load(ctx, Config.manifestUrl(ctx)) {}
    }

    @Test fun aModelWhoseSha256DiffersIsRefused() {
        val model = OnnxModels.tip(320)
        backend.publishTipModel(model, 320)
        // The served file no longer matches the manifest's hash.
        val file = backend.table("modelFiles").single()
        file.put("data", Base64.getEncoder().encodeToString(model.copyOf(model.size - 1)))
        val r = load()
        assertTrue(r is ModelLoad.Failed)
        assertEquals("model", (r as ModelLoad.Failed).stage)
        assertTrue(backend.seen.any { it.path == "/models/" + file.getString("id") })
        assertFalse(File(Models.cacheDir(ctx), backend.table("models").single().getString("sha256") + ".onnx").exists())
    }
}
