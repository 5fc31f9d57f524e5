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

/** Short tag for the detection runtime: unknown, error, none, or the tier's label. */
fun autoscoreRuntimeTag(tip: TierResult?): String = when {
    tip == null -> "unknown"
    tip.error != null -> "error"
    tip.label == null -> "none"
    else -> tip.label
}

fun autoscoreAccuracyLine(
    rightFirstTime: Int,
    total: Int,
    eye: String?,
    platform: String?,
    runtime: String?
): String {
    // This guard keeps a zero or negative total from reaching the division below.
    if (total <= 0) return "Autoscoring accuracy — no camera darts yet"
    // Long math keeps rightFirstTime * 1000 from overflowing an Int, and the division truncates:
    // 293 of 318 gives 293000 / 318 = 921 tenths, which prints "92.1".
    val tenths = rightFirstTime * 1000L / total
    // Null and blank tags are dropped, so with none left the line carries no empty parentheses.
    val tags = listOfNotNull(eye, platform, runtime).filter { it.isNotBlank() }
    // Under 100 darts the line adds a caveat, even when every dart was right.
    val caveat = if (total < 100) " · few darts yet" else ""
    val withCommas = tags.joinToString(", ")
    val tagSuffix = if (tags.isEmpty()) "" else " ($withCommas)"
    return "Autoscoring accuracy — ${tenths / 10}.${tenths % 10} % of $total darts$tagSuffix$caveat"
}

/** § 128 (W29-ACC1). */
fun autoscoreTallyGate(r: CheckReport) {
    r.section("128. Счётчик точности автоскоринга (W29-ACC1)")

    // Ten visits of camera darts; four of them get a human edit: one dart corrected twice over
    // the run, one removed, one added by hand.
    val t = AutoscoreTally()
    val out = ArrayList<AutoscoreDart>()
    for (n in 0 until 10) {
        t.camera("T20")
        t.camera("S5")
        // On visit 6 the camera reads two darts, and humanSet at index 2 supplies the third, so
        // the run still totals 30 darts.
        if (n != 6) t.camera("S1")  // n 6: the camera drops this dart — the human adds it
        when (n) {
            2 -> t.humanSet(1, "S20")
            4 -> t.humanSet(0, "D20")
            6 -> t.humanSet(2, "S1")
            8 -> t.humanRemove(2)
        }
        out.addAll(t.closeVisit())
    }
    // associateWith gives every kind a key, so a kind with no darts maps to 0 rather than null.
    val byKind = AutoscoreKind.values().associateWith { k -> out.count { it.kind == k } }
    r.ok(
        "30 дротиков: верно 26, две поправки, один лишний, один пропущенный",
        byKind[AutoscoreKind.DETECTED] == 26 &&
            byKind[AutoscoreKind.CORRECTED] == 2 &&
            byKind[AutoscoreKind.REMOVED] == 1 &&
            byKind[AutoscoreKind.ADDED] == 1,
        byKind.entries.joinToString { "${it.key.wire}=${it.value}" }
    )
    r.ok(
        "строка конца матча",
        t.matchLine() == "Camera read 26 of 30 right",
        t.matchLine() ?: "null"
    )

    // A corrected dart keeps the camera's reading beside the final one.
    val fix = out.first { it.kind == AutoscoreKind.CORRECTED }
    r.ok(
        "поправка несёт, что сказала камера и что стало",
        fix.cameraSegment == 5 && fix.cameraMultiplier == 1 && fix.segment == 20 && fix.multiplier == 1
    )
    val gone = out.first { it.kind == AutoscoreKind.REMOVED }
    r.ok("убранный — камерное значение и пустое итоговое", gone.cameraSegment == 1 && gone.segment == null)

    // T19 set to S7 and back to T19 stays detected; a dart added and then removed is not counted;
    // a camera miss reads 0/0.
    val t2 = AutoscoreTally()
    // A dart set away and back to its camera reading counts as detected, and a dart added then
    // removed yields no entry.
    t2.camera("T19"); t2.humanSet(0, "S7"); t2.humanSet(0, "T19"); t2.humanSet(1, "D16"); t2.humanRemove(1)
    t2.camera("MISS")
    val o2 = t2.closeVisit()
    r.ok(
        "поправка обратно в то же — detected; дописанный и убранный не считается; промах — 0/0",
        o2.size == 2 &&
            o2[0].kind == AutoscoreKind.DETECTED &&
            o2[1].kind == AutoscoreKind.DETECTED && o2[1].segment == 0 && o2[1].multiplier == 0,
        o2.joinToString { it.kind.wire }
    )
    // A fresh tally closes an empty visit and has no match line.
    r.ok(
        "пустой подход ничего не шлёт",
        AutoscoreTally().closeVisit().isEmpty() && AutoscoreTally().matchLine() == null
    )

    // 293 of 318 truncates to 92.1 %.
    r.ok(
        "строка точности",
        autoscoreAccuracyLine(293, 318, "lab", "ios", "ane") ==
            "Autoscoring accuracy — 92.1 % of 318 darts (lab, ios, ane)" &&
            autoscoreAccuracyLine(9, 10, "classic", null, null) ==
            "Autoscoring accuracy — 90.0 % of 10 darts (classic) · few darts yet",
        autoscoreAccuracyLine(293, 318, "lab", "ios", "ane")
    )
}
