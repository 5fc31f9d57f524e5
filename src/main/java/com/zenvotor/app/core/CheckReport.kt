/*
 * Collects check results in call order and renders them as a text report. section() marks a
 * heading at the current line count, ok() appends results, and render() places each heading before
 * the lines added after it, then ends with a pass or fail total.
 */
package com.zenvotor.app.core

/** Отчёт проверки — сбор и рендер. */
class CheckReport {
    val lines = ArrayList<CheckLine>()
    var sections = ArrayList<Pair<String, Int>>() // title → lines.size ДО секции

    fun section(title: String) { sections.add(title to lines.size) }

    fun ok(name: String, cond: Boolean, detail: String = "") {
        lines.add(CheckLine(name, cond, detail))
    }

    val failed: Int get() = lines.count { !it.ok }
    val total: Int get() = lines.size

    fun render(): String {
        val out = StringBuilder()
        var i = 0
        for ((title, end) in sections) {
            while (i < end) { appendLine(out, lines[i]); i++ }
            out.append('\n').append(title).append('\n')
        }
        while (i < lines.size) { appendLine(out, lines[i]); i++ }
        out.append('\n').append(if (failed == 0) "ИТОГ: сошлось всё. Проверок: $total"
            else "ИТОГ: ПРОВАЛЕНО $failed из $total")
        return out.toString()
    }

    private fun appendLine(sb: StringBuilder, l: CheckLine) {
        sb.append(if (l.ok) "  ok   " else "  FAIL ").append(l.name)
        if (l.detail.isNotEmpty()) sb.append("   ").append(l.detail)
        sb.append('\n')
    }
}
