// Small board-camera models for the stand-in backend (see StandInBackend.kt): no trained model can
// be had here, so the stand-in serves ONNX graphs made in code by a tiny protobuf writer. The tip
// model has the input and output that Inference and EyeInfer read: input "images" [1,3,S,S],
// output "output0" [1,8,A], one candidate per k×k cell of the frame (A = (S/k)²). It reads the
// "diff1" encoding (channel 1 the before frame's luma, channel 2 the after frame's): per pixel the
// change |after − before| (zero in the grey padding, where both are the pad value); each cell's
// confidence is the mean change there, its keypoint the centroid of the change in the cell, and
// its box that keypoint ± k/2. So a dart that appears between two frames is found where it
// landed; a still frame gives nothing.
package com.zenvotor.stub

import java.io.ByteArrayOutputStream

object OnnxModels {
    /** The tip model for input side [size] and cells of [cell] pixels; [gain] scales the mean. */
    fun tip(size: Int, cell: Int = 8, gain: Float = 2f): ByteArray {
        require(size % cell == 0) { "size must be a multiple of cell" }
        val g = size / cell
        val a = g * g
        val k = cell
        // Three k×k convolutions with stride k over the change: sum, x-weighted and y-weighted sum.
        fun kernel(w: (Int, Int) -> Float) = FloatArray(k * k) { i -> w(i % k, i / k) }
        val cellOrigin = { f: (Int, Int) -> Float -> FloatArray(a) { i -> f(i % g, i / g) } }
        val nodes = listOf(
            node("Conv", listOf("images", "w_change"), "d", ints("kernel_shape", 1, 1)),
            node("Abs", listOf("d"), "c"),
            node("Conv", listOf("c", "w_sum"), "s", ints("kernel_shape", k, k), ints("strides", k, k)),
            node("Conv", listOf("c", "w_x"), "sx", ints("kernel_shape", k, k), ints("strides", k, k)),
            node("Conv", listOf("c", "w_y"), "sy", ints("kernel_shape", k, k), ints("strides", k, k)),
            node("Reshape", listOf("s", "shape"), "s1"),
            node("Reshape", listOf("sx", "shape"), "sx1"),
            node("Reshape", listOf("sy", "shape"), "sy1"),
            node("Add", listOf("s1", "eps"), "se"),
            node("Div", listOf("sx1", "se"), "dx"),
            node("Div", listOf("sy1", "se"), "dy"),
            node("Add", listOf("dx", "ox"), "kx"),
            node("Add", listOf("dy", "oy"), "ky"),
            node("Mul", listOf("s1", "norm"), "m"),
            node("Clip", listOf("m", "zero", "one"), "conf"),
            node("Sub", listOf("kx", "half"), "x0"),
            node("Sub", listOf("ky", "half"), "y0"),
            node("Add", listOf("kx", "half"), "x1"),
            node("Add", listOf("ky", "half"), "y1"),
            node("Concat", listOf("x0", "y0", "x1", "y1", "conf", "kx", "ky", "conf"), "output0", int("axis", 1)),
        )
        val inits = listOf(
            floats("w_change", longArrayOf(1, 3, 1, 1), floatArrayOf(0f, -1f, 1f)),
            floats("w_sum", longArrayOf(1, 1, k.toLong(), k.toLong()), kernel { _, _ -> 1f }),
            floats("w_x", longArrayOf(1, 1, k.toLong(), k.toLong()), kernel { x, _ -> x + 0.5f }),
            floats("w_y", longArrayOf(1, 1, k.toLong(), k.toLong()), kernel { _, y -> y + 0.5f }),
            int64s("shape", longArrayOf(3), longArrayOf(1, 1, a.toLong())),
            floats("eps", longArrayOf(), floatArrayOf(1e-6f)),
            floats("ox", longArrayOf(1, 1, a.toLong()), cellOrigin { x, _ -> (x * k).toFloat() }),
            floats("oy", longArrayOf(1, 1, a.toLong()), cellOrigin { _, y -> (y * k).toFloat() }),
            floats("norm", longArrayOf(), floatArrayOf(gain / (k * k))),
            floats("zero", longArrayOf(), floatArrayOf(0f)),
            floats("one", longArrayOf(), floatArrayOf(1f)),
            floats("half", longArrayOf(), floatArrayOf(k / 2f)),
        )
        return model("zenvotor-standin-tip", nodes, inits,
            valueInfo("images", longArrayOf(1, 3, size.toLong(), size.toLong())),
            valueInfo("output0", longArrayOf(1, 8, a.toLong())))
    }

    // ── ONNX protobuf (onnx.proto field numbers) ─────────────────────────────────────────

    private fun model(name: String, nodes: List<ByteArray>, inits: List<ByteArray>, input: ByteArray, output: ByteArray) =
        Pb().varint(1, 8)                                   // ir_version
            .bytes(2, name.toByteArray())                   // producer_name
            .bytes(7, Pb().apply {                          // graph
                nodes.forEach { bytes(1, it) }
                bytes(2, name.toByteArray())
                inits.forEach { bytes(5, it) }
                bytes(11, input); bytes(12, output)
            }.done())
            .bytes(8, Pb().varint(2, 13).done())            // opset_import: default domain, 13
            .done()

    private fun node(op: String, inputs: List<String>, output: String, vararg attrs: ByteArray) = Pb().apply {
        inputs.forEach { bytes(1, it.toByteArray()) }
        bytes(2, output.toByteArray())
        bytes(3, "${op}_$output".toByteArray())
        bytes(4, op.toByteArray())
        attrs.forEach { bytes(5, it) }
    }.done()

    private fun ints(name: String, vararg v: Int) = Pb().bytes(1, name.toByteArray())
        .packed(8, v.map { it.toLong() }).varint(20, 7).done()      // ints, type INTS

    private fun int(name: String, v: Int) = Pb().bytes(1, name.toByteArray())
        .varint(3, v.toLong()).varint(20, 2).done()                  // i, type INT

    private fun floats(name: String, dims: LongArray, data: FloatArray) = Pb().apply {
        dims.forEach { varint(1, it) }
        varint(2, 1)                                                 // FLOAT
        bytes(8, name.toByteArray())
        bytes(9, ByteArray(data.size * 4).also { b ->                // raw_data, little-endian
            data.forEachIndexed { i, f -> val bits = f.toRawBits(); for (j in 0..3) b[i * 4 + j] = (bits shr (8 * j)).toByte() }
        })
    }.done()

    private fun int64s(name: String, dims: LongArray, data: LongArray) = Pb().apply {
        dims.forEach { varint(1, it) }
        varint(2, 7)                                                 // INT64
        packed(7, data.toList())
        bytes(8, name.toByteArray())
    }.done()

    private fun valueInfo(name: String, shape: LongArray) = Pb().bytes(1, name.toByteArray())
        .bytes(2, Pb().bytes(1, Pb().varint(1, 1)                    // tensor_type: FLOAT
            .bytes(2, Pb().apply { shape.forEach { d -> bytes(1, Pb().varint(1, d).done()) } }.done())
            .done()).done())
        .done()

    /** Protobuf wire format: varints (type 0) and length-delimited fields (type 2). */
    private class Pb {
        private val out = ByteArrayOutputStream()
        private fun raw(v: Long) {
            var x = v
            while (x and 0x7fL.inv() != 0L) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
            out.write(x.toInt())
        }
        fun varint(field: Int, v: Long) = apply { raw((field shl 3).toLong()); raw(v) }
        fun bytes(field: Int, b: ByteArray) = apply { raw((field shl 3 or 2).toLong()); raw(b.size.toLong()); out.write(b) }
        fun packed(field: Int, v: List<Long>) = bytes(field, Pb().apply { v.forEach { raw(it) } }.done())
        fun done(): ByteArray = out.toByteArray()
    }
}
