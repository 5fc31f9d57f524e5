package com.zenvotor.app.scoring

import android.content.Context
import android.os.Build
import com.zenvotor.app.Config
import com.zenvotor.app.core.AutoscoreDart
import com.zenvotor.app.core.AutoscorePassport
import com.zenvotor.app.core.AutoscoreTally
import com.zenvotor.app.net.Api

/**
 * Подключение автоскоринга к учёту матча.
 *
 * Цикл:
 *  - дротики накапливаются в [tally];
 *  - в конце хода ([flushVisit]) они уходят на сервер пачками;
 *  - ответ сервера на отправку дротиков здесь не читается.
 *
 * Сессия создаётся при первом отчитанном ходе матча; пока её нет, ходы ждут в очереди.
 */
class AutoscoreReporter(
    private val ctx: Context,
    private val engine: AutoscoringEngine,
    private val matchId: () -> String?,
) {
    val tally = AutoscoreTally()
    private val queue = ArrayList<AutoscoreDart>()
    private var sessionId: String? = null
    private var creating = false

    /** Закрыть ход: добавить его дротики в очередь и отправить недоставленное. */
    fun flushVisit() {
        val closed = tally.closeVisit()
        // With nothing closed and nothing pending, no network call is made.
        if (closed.isEmpty() && queue.isEmpty()) return
        queue.addAll(closed)
        // Долгий обрыв не должен переполнить память большой игрой: берём хвост.
        while (queue.size > MAX_QUEUE) queue.removeAt(0)
        // Без входа в аккаунт данные наружу не шлются.
        if (!Config.signedIn(ctx)) return
        val id = sessionId
        // With no session yet, the darts stay in the queue until open() gets an id.
        if (id != null) send(id) else open()
    }

    private fun open() {
        // Only one session request runs at a time. Visits closed meanwhile stay queued and are
        // sent when the id arrives.
        if (creating) return
        creating = true
        Api.autoscoreSession(ctx, passport(), matchId()) { r ->
            creating = false
            val id = (r as? Api.Res.Ok)?.json?.optString("id")
            // A failed or blank reply leaves sessionId null, so the next flushVisit tries to open
            // a session again.
            if (!id.isNullOrBlank()) {
                sessionId = id
                send(id)
            }
        }
    }

    private fun send(id: String) {
        // Очередь дробится на посылки не больше PER_CALL дротиков.
        while (queue.isNotEmpty()) {
            val batch = queue.subList(0, minOf(queue.size, PER_CALL)).toList()
            // The batch is copied, then removed from the queue before the call, so each dart is
            // sent once. For example, 70 queued darts go out as 30, 30 and 10.
            queue.subList(0, minOf(queue.size, PER_CALL)).clear()
            Api.autoscoreDarts(ctx, id, batch) { _ -> /* ответ не читаем */ }
        }
    }

    private fun passport(): AutoscorePassport =
        AutoscorePassport(
            platform = "android",
            // Производитель и модель телефона.
            device = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { !it.isNullOrBlank() }.joinToString(" "),
            appBuild = appVersion(),
            eye = "classic",
            modelVersion = engine.modelVersion,
            runtime = engine.runtimeTag,
        )

    /**
     * Any lookup failure reports "unknown" instead of breaking the passport.
     */
    private fun appVersion(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"
    } catch (_: Throwable) {
        "unknown"
    }

    private companion object {
        const val PER_CALL = 30

        /** Хранимый хвост при долгом обрыве. */
        const val MAX_QUEUE = 90
    }
}
