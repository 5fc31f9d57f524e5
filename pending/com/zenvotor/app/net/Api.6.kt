package com.zenvotor.app.net

import android.content.Context

import com.zenvotor.app.Config

import java.net.URLEncoder
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

object Api {

    // Создать турнир.
    fun createTournament(ctx: Context, body: JSONObject, then: (Res) -> Unit) =
        call(ctx, "/tournaments", "POST", body, then = then)

    // ── Оргструктура (бренды) ─────────────────────────────

    // Публичный каталог брендов.
    fun brandDirectory(ctx: Context, limit: Int = 24, then: (Res) -> Unit) {
        call(ctx, "/organizations/public-directory?limit=$limit", then = then)
    }

    // Состояние подписки текущего пользователя на бренд.
    fun brandFollowState(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // The follow state, follow and unfollow calls share one path and differ only by method:
        // GET, POST or DELETE.
        call(ctx, "/organizations/$orgId/favorite", then = then)
    }

    // Подписаться на бренд.
    fun brandFollow(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // POST is sent with an empty JSON object rather than with no body at all.
        call(ctx, "/organizations/$orgId/favorite", "POST", body = JSONObject(), then = then)
    }

    // Отписаться от бренда.
    fun brandUnfollow(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/favorite", "DELETE", then = then)
    }

    // Публичный лендинг бренда.
    fun brandPublic(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // The public landing is requested without a token, so it also works for signed-out users.
        call(ctx, "/organizations/$orgId/public", auth = false, then = then)
    }

    // Роль текущего пользователя в бренде.
    fun brandRole(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/viewer-role", then = then)
    }

    // Турниры бренда для вкладки «Турниры» лендинга.
    fun brandTournaments(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // Same as the landing: this is a public list requested without a token.
        call(ctx, "/organizations/$orgId/public/tournaments", auth = false, then = then)
    }

    // Архив чемпионов бренда.
    fun brandChampions(ctx: Context, orgId: String, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/public/champions-archive", auth = false, then = then)
    }

    // Рейтинг игроков бренда: пагинация через offset, q передаётся только если не пуст.
    fun brandRanking(ctx: Context, orgId: String, q: String, offset: Int, limit: Int,
                     then: (Res) -> Unit) {
        val qs = buildString {
            // limit always comes first, so every optional parameter after it starts with "&".
            append("?limit=$limit")
            // A zero or negative offset is omitted, so the server applies its own default.
            if (offset > 0) append("&offset=$offset")
            // q is trimmed before encoding. For limit=20, offset=40 and q=" ann ", the query is
            // "?limit=20&offset=40&q=ann".
            if (q.isNotBlank()) append("&q=" + URLEncoder.encode(q.trim(), "UTF-8"))
        }
        call(ctx, "/organizations/$orgId/players/ranking$qs", then = then)
    }

    // Игроки бренда.
    fun brandPlayers(ctx: Context, orgId: String, limit: Int = 24, then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/players?limit=$limit", auth = false, then = then)
    }

    // Финансы организации. Пустые from/to/leagueId не передаются; tz — часовой пояс устройства.
    fun brandFinance(ctx: Context, orgId: String, from: String?, to: String?,
                     leagueId: String?, then: (Res) -> Unit) {
        val sb = StringBuilder()
        fun add(k: String, v: String?) {
            if (!v.isNullOrBlank())
                // The first non-blank value gets "?" and later ones get "&". With from=null,
                // to="x" and leagueId="L", the query becomes "?to=x&leagueId=L&tz=…". Values are
                // URL-encoded but not trimmed.
                sb.append(if (sb.isEmpty()) "?" else "&").append(k).append("=")
                    .append(URLEncoder.encode(v, "UTF-8"))
        }
        add("from", from); add("to", to); add("leagueId", leagueId)
        // The device zone id goes in last and is encoded like the rest, so "Europe/Moscow" is sent
        // as "Europe%2FMoscow". A normal zone id is non-blank, so the query always ends with tz.
        add("tz", TimeZone.getDefault().id)
        call(ctx, "/organizations/$orgId/finance$sb", then = then)
    }

    // Выгрузка заявок турнира.
    fun rosterExport(ctx: Context, eventId: String, then: (Res) -> Unit) =
        call(ctx, "/tournaments/$eventId/registrations/export", then = then)

    // Заявки на верификацию организации в статусе pending.
    fun brandVerifications(ctx: Context, orgId: String, then: (Res) -> Unit) {
        // The pending filter is fixed here. Use brandVerificationsBy for any other status.
        call(ctx, "/organizations/$orgId/verification/inbox?status=pending", then = then)
    }

    // Инбокс верификаций организации по произвольному статусу.
    fun brandVerificationsBy(ctx: Context, orgId: String, status: String,
                             then: (Res) -> Unit) {
        call(ctx, "/organizations/$orgId/verification/inbox?status=$status", then = then)
    }

    // Одобрить запрос на верификацию.
    fun verificationApprove(ctx: Context, requestId: String, then: (Res) -> Unit) =
        call(ctx, "/verification-requests/$requestId/approve", "POST", body = JSONObject(),
            then = then)

    // Вернуть запрос на верификацию на доработку.
    fun verificationReopen(ctx: Context, requestId: String, then: (Res) -> Unit) =
        call(ctx, "/verification-requests/$requestId/reopen", "POST", body = JSONObject(),
            then = then)

    // Журнал верификаций организации; userId — необязательный фильтр.
    fun verificationJournal(ctx: Context, orgId: String, userId: String?,
                            then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/verification/journal" +
            if (userId.isNullOrBlank()) "" else "?userId=$userId", then = then)

    // Отозвать верификацию; причина передаётся, только если не пуста.
    fun verificationRevoke(ctx: Context, requestId: String, reason: String?,
                           then: (Res) -> Unit) = call(
        ctx, "/verification-requests/$requestId/revoke", "POST",
        body = JSONObject().apply { if (!reason.isNullOrBlank()) put("reason", reason.trim()) },
        then = then)

    // Отклонить запрос на верификацию; причина передаётся, только если не пуста.
    fun verificationReject(ctx: Context, requestId: String, reason: String?,
                           then: (Res) -> Unit) = call(
        ctx, "/verification-requests/$requestId/reject", "POST",
        body = JSONObject().apply { if (!reason.isNullOrBlank()) put("reason", reason.trim()) },
        then = then)

    // ── Лиги бренда ──

    // Список лиг бренда.
    fun brandLeagues(ctx: Context, orgId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards", auth = false, then = then)

    // Турниры, привязанные к лиге.
    fun leagueLinks(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/tournaments", auth = false,
            then = then)

    // Привязать турнир к лиге. pointsRules передаётся, только если задан.
    fun leagueLinkTournament(ctx: Context, orgId: String, leagueId: String, tournamentId: String,
                             pointsRules: JSONArray? = null, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/tournaments", "POST",
            body = JSONObject().apply {
                put("tournamentId", tournamentId)
                if (pointsRules != null) put("pointsRules", pointsRules)
            }, then = then)

    // Дефолты создания события лиги; maxPlayers передаётся, только если задан.
    fun leagueEventDefaults(ctx: Context, orgId: String, leagueId: String,
                            maxPlayers: Int? = null, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/event-defaults" +
            if (maxPlayers == null) "" else "?maxPlayers=$maxPlayers", then = then)

    // Настройки лиги.
    fun leagueSettings(ctx: Context, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/settings", then = then)

    // Сохранить настройки лиги.
    fun leagueSettingsSave(ctx: Context, leagueId: String, body: JSONObject,
                           then: (Res) -> Unit) =
        call(ctx, "/leagues/$leagueId/settings", "PATCH", body, then = then)

    // Логотип лиги: JPEG отправляется multipart-запросом в фоновом потоке.
    fun leagueLogoUpload(ctx: Context, leagueId: String, bytes: ByteArray, then: (Res) -> Unit) {
        // The URL and token are read here on the calling thread, so the background thread never
        // touches the Context.
        val url = base(ctx) + "/leagues/$leagueId/logo"
        val token = Config.token(ctx)
        // The upload runs on a daemon thread so the caller is never blocked and a pending upload
        // does not keep the process alive. Both success and failure go through deliver, the same
        // as the other calls.
        Thread {
            deliver(Http.uploadMultipart(url, token, emptyMap(), "logo", "logo.jpg", "image/jpeg", bytes), then)
        }.apply { isDaemon = true }.start()
    }

    // Включить или выключить лигу.
    fun leagueSetActive(ctx: Context, orgId: String, leagueId: String, active: Boolean, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/" + if (active) "activate" else "deactivate", "POST", body = JSONObject(), then = then)

    /**
     * Deletes the league with a DELETE on the league path. No body is sent.
     */
    fun leagueDelete(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId", "DELETE", then = then)

    /**
     * League rules are public and are read without a token.
     */
    fun leagueRules(ctx: Context, orgId: String, leagueId: String, then: (Res) -> Unit) =
        call(ctx, "/organizations/$orgId/series-leaderboards/$leagueId/rules", auth = false, then = then)

    // ── Сезоны ──

    fun seasonOne(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id", auth = false, then = then)

    // Участники сезона (до 200).
    fun seasonParticipants(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/participants?limit=200", auth = false, then = then)

    /**
     * The season standings are read without a token, like the other public season views.
     */
    fun seasonStandings(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/standings", auth = false, then = then)

    // Матчи сезона, сгруппированные (до 200).
    fun seasonMatches(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/matches?grouped=true&limit=200", auth = false, then = then)

    /**
     * The season groups are read without a token.
     */
    fun seasonGroups(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/groups", auth = false, then = then)

    /**
     * The season podium is read without a token.
     */
    fun seasonPodium(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/podium", auth = false, then = then)

    /**
     * Unlike the other season reads, registrations go out with the user's token.
     */
    fun seasonRegistrations(ctx: Context, id: String, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/registrations", then = then)

    // Сгенерировать расписание сезона; version — текущая версия сезона.
    fun seasonGenerateSchedule(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/generate-schedule", "POST", JSONObject().put("version", version),
            then = then)

    /**
     * Like schedule generation, starting a season sends the season's current version in the body.
     */
    fun seasonStart(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/start", "POST", JSONObject().put("version", version), then = then)

    /**
     * Finishing a season also sends the current version in the body.
     */
    fun seasonFinish(ctx: Context, id: String, version: Int, then: (Res) -> Unit) =
        call(ctx, "/seasons/$id/finish", "POST", JSONObject().put("version", version), then = then)

}
