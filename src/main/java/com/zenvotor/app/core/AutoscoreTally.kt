package com.zenvotor.app.core

// Tracks the camera's reads against the darts the player finally kept, and counts
// per visit how each dart ended up.
class AutoscoreTally {
    var detected = 0
        private set
    var corrected = 0
        private set
    var removed = 0
        private set
    var added = 0
        private set

    val total: Int get() = detected + corrected + removed + added

    private class Entry(val camera: IntArray?, var human: IntArray?)
    private val entries = ArrayList<Entry>()
    // Slots the player deleted that the camera had read; reported as removed.
    private val gone = ArrayList<Entry>()

    private fun labelToDart(label: String): IntArray = LabV.scoreToDart(label)

    fun camera(label: String) {
        val d = labelToDart(label)
        /**
         * The human value starts as a copy of the camera read, so an untouched slot closes as
         * DETECTED.
         */
        entries.add(Entry(d, d.copyOf()))
    }

    fun humanSet(slot: Int, label: String) {
        if (slot < 0) return
        val d = labelToDart(label)
        // Any slot at or past the end appends. Slot 7 with two entries lands at index 2.
        if (slot < entries.size) entries[slot].human = d else entries.add(Entry(null, d))
    }

    fun humanRemove(slot: Int) {
        if (slot !in entries.indices) return
        // Later slots shift down by one, so callers' slot numbers must follow the removal.
        val e = entries.removeAt(slot)
        // Hand-added darts leave no trace when removed.
        if (e.camera != null) gone.add(e)
    }

    fun pending(): Boolean = entries.isNotEmpty() || gone.isNotEmpty()

    fun closeVisit(): List<AutoscoreDart> {
        val out = ArrayList<AutoscoreDart>()
        for (e in entries) {
            val c = e.camera
            val h = e.human
            val kind = when {
                c == null -> AutoscoreKind.ADDED
                // Only segment and multiplier are compared.
                h != null && h[0] == c[0] && h[1] == c[1] -> AutoscoreKind.DETECTED
                else -> AutoscoreKind.CORRECTED
            }
            out.add(AutoscoreDart(kind, c?.get(0), c?.get(1), h?.get(0), h?.get(1)))
        }
        for (e in gone) {
            val c = e.camera ?: continue
            out.add(AutoscoreDart(AutoscoreKind.REMOVED, c[0], c[1], null, null))
        }
        // Counters accumulate across visits. The lists are cleared below so the next visit starts
        // empty.
        for (d in out) when (d.kind) {
            AutoscoreKind.DETECTED -> detected++
            AutoscoreKind.CORRECTED -> corrected++
            AutoscoreKind.REMOVED -> removed++
            AutoscoreKind.ADDED -> added++
        }
        entries.clear()
        gone.clear()
        return out
    }

    fun matchLine(): String? {
        if (detected + corrected + removed + added == 0) return null
        // For example, 8 detected and 2 corrected gives "Camera read 8 of 10 right".
        return "Camera read $detected of $total right"
    }
}
