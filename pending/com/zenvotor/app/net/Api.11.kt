package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.core.TracePublish
import com.zenvotor.app.core.clubCompetitionQuery
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** İnce API istemcisi: tüm uç noktaları tek çağrı yolundan çalıştırır. */
object Api {

  // ── Sosyal ────────────────────────────────────────────────────────────────
  fun following(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/following", then = then)

  /** Bir kullanıcının yayınlanmış izleri, sayfalı. */
  fun userTraces(ctx: Context, userId: String, page: Int = 1, limit: Int = 24, then: (Res) -> Unit) =
    call(ctx, "/users/$userId/traces?kind=publications&page=$page&limit=$limit", then = then)

  fun trace(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/traces/$id", then = then)

  fun traceMatchFacts(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/traces/$id/match-facts", then = then)

  fun traceCaption(ctx: Context, id: String, caption: String, then: (Res) -> Unit) =
    call(ctx, "/traces/$id", "PUT", JSONObject().put("caption", caption), then = then)

  /** Yayın gövdesi; caption boş değilse hem gövdeye hem editör verisine eklenir. */
  private fun publishBody(publish: TracePublish, caption: String): JSONObject {
    // The templateData map is converted to a JSON object before it is nested in the payload.
    val payload = JSONObject().put("v", 4).put("templateId", publish.templateId)
      .put("variantId", publish.variantId)
      .put("templateData", jsonObjectOf(publish.templateData))
    // The payload object is stored in the body by reference, so the caption put on it below still
    // shows up in the nested "traceEditorPayload".
    val body = JSONObject().put("traceEditorPayload", payload)
    // An empty caption leaves out the "caption" key in both places instead of sending "".
    if (caption.isNotEmpty()) {
      body.put("caption", caption)
      payload.put("caption", caption)
    }
    return body
  }

  /**
   * Both publish calls build the same body and differ only by path: this one is tied to a match,
   * the other to the current user.
   */
  fun publishMatchTrace(ctx: Context, matchId: String, publish: TracePublish, caption: String, then: (Res) -> Unit) =
    call(ctx, "/matches/$matchId/traces/template-render-publish", "POST", publishBody(publish, caption), then = then)

  fun publishUserTrace(ctx: Context, publish: TracePublish, caption: String, then: (Res) -> Unit) =
    call(ctx, "/me/traces/template-render-publish", "POST", publishBody(publish, caption), then = then)

  fun notifications(ctx: Context, limit: Int = 30, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications?limit=$limit", then = then)
  /**
   * The empty JSONObject is the request body of this POST.
   */
  fun readNotification(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications/$id/read", "POST", JSONObject(), then = then)

  /** Bildirim tercihleri — on/off matrisi (eventType × channel). */
  fun notificationPrefs(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/users/me/notification-preferences", then = then)
  /**
   * Each call sends a one-item "changes" array, so it toggles exactly one eventType/channel pair.
   */
  fun notificationPrefsSave(ctx: Context, eventType: String, channel: String, on: Boolean, then: (Res) -> Unit) =
    call(ctx, "/users/me/notification-preferences", "PATCH",
      JSONObject().put("changes", JSONArray().put(JSONObject()
        .put("eventType", eventType).put("channelType", channel).put("isEnabled", on))), then = then)

  fun readAllNotifications(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/users/me/notifications/read-all", "POST", JSONObject(), then = then)

  // ── Kulüpler ──────────────────────────────────────────────────────────────
  fun myClubs(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/clubs", then = then)
  fun clubInvites(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/club-invites", then = then)
  fun club(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/clubs/$id", then = then)

  /** Kulübün halka açık sayfası. */
  fun clubPublic(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/public", then = then)

  /**
   * Kulüp oyuncu sıralaması. `offset` yalnız 0'dan büyükse, `q` yalnız boş değilse
   * (kırpılıp kodlanarak) sorguya eklenir.
   */
  fun clubPlayersRanking(ctx: Context, clubId: String, period: String, q: String, offset: Int, limit: Int, then: (Res) -> Unit) {
    // The period and limit values are appended as given, without URL encoding.
    val sb = StringBuilder("?period=").append(period).append("&limit=$limit")
    // An offset of 0 is left out of the query. For example, period "week", limit 20, offset 0 and
    // q " ali veli " give "?period=week&limit=20&q=ali+veli".
    if (offset > 0) sb.append("&offset=$offset")
    // q is trimmed before encoding, and URLEncoder turns spaces into "+".
    if (q.isNotBlank()) sb.append("&q=").append(URLEncoder.encode(q.trim(), "UTF-8"))
    call(ctx, "/clubs/$clubId/players/ranking$sb", then = then)
  }

  /** Kulüp içgörüleri. */
  fun clubInsights(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/insights", then = then)

  /** Kulübün sponsorları. */
  fun clubSponsors(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/sponsors", then = then)

  /** Harita yerleri. */
  fun mapPlaces(ctx: Context, then: (Res) -> Unit) = call(ctx, "/map/places", auth = false, then = then)

  /**
   * Kulüp Rehberi. Boş filtreler sorguya eklenmez; değerler kırpılıp kodlanır.
   */
  fun clubDirectory(ctx: Context, country: String?, cityId: Int?, city: String?, q: String?, cursor: String?, then: (Res) -> Unit) {
    val qp = ArrayList<String>()
    // Null or blank values are skipped, and the rest are trimmed and URL-encoded.
    fun add(k: String, v: String?) { if (!v.isNullOrBlank()) qp.add("$k=" + URLEncoder.encode(v.trim(), "UTF-8")) }
    add("country", country)
    // When cityId is set, the free-text city is never sent, even if it is non-blank.
    if (cityId != null) add("cityId", cityId.toString()) else add("city", city)  // cityId varsa o; yoksa metin şehir
    add("q", q); add("cursor", cursor)
    // With no filters there is no "?". For example, country "TR", cityId null and city " Izmir "
    // give "/clubs/directory?country=TR&city=Izmir".
    call(ctx, "/clubs/directory" + if (qp.isEmpty()) "" else "?" + qp.joinToString("&"), then = then)
  }
  /** Rehber filtreleri için yerler. country verilirse sorguya eklenir. */
  fun clubPlaces(ctx: Context, country: String?, then: (Res) -> Unit) = call(
    ctx, "/clubs/directory/places" + if (country.isNullOrBlank()) "" else "?country=" + URLEncoder.encode(country, "UTF-8"), then = then,
  )
  /** Bu kulübe başvur. */
  fun clubApply(ctx: Context, id: String, message: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/applications", "POST", JSONObject().put("message", message), then = then)
  /** Kulübe gelen başvuruları görüntüle. */
  fun clubApplications(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/clubs/$id/applications", then = then)
  /**
   * Başvuruyu onayla/reddet. Ret gerekçesi yalnız reddederken ve boş değilse
   * (kırpılarak) gönderilir.
   */
  fun clubApplicationDecide(ctx: Context, applicationId: String, accept: Boolean, reason: String?, then: (Res) -> Unit) {
    // Accepting always sends an empty JSON object.
    val body = JSONObject()
    // A reason given with accept is dropped.
    if (!accept && !reason.isNullOrBlank()) body.put("reason", reason.trim())
    // The accept flag only picks the path segment, not a body field.
    call(ctx, "/club-applications/$applicationId/${if (accept) "accept" else "reject"}", "POST", body, then = then)
  }
  /** "Başvurularım" — kullanıcının kendi kulüp başvuruları. */
  fun myClubApplications(ctx: Context, then: (Res) -> Unit) = call(ctx, "/me/club-applications", then = then)
  /** Başvuruyu geri çek. */
  fun clubApplicationWithdraw(ctx: Context, applicationId: String, then: (Res) -> Unit) =
    call(ctx, "/club-applications/$applicationId/withdraw", "POST", JSONObject(), then = then)

  /** Bu kulübün kupaları. */
  fun clubCups(ctx: Context, clubId: String, then: (Res) -> Unit) = call(ctx, "/clubs/$clubId/club-tournaments", then = then)

  // ── Kulüpler arası rekabet ────────────────────────────────────────────────
  /** Kulüp turnuvaları (benim/yerel). */
  fun clubCompetitions(ctx: Context, ours: Boolean, place: String, then: (Res) -> Unit) =
    call(ctx, "/club-competitions${clubCompetitionQuery(ours, place)}", then = then)
  /** Kulüp maç fikstürleri (benim/yerel). */
  fun clubFixturesList(ctx: Context, ours: Boolean, place: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures${clubCompetitionQuery(ours, place)}", then = then)

  // ── Kulüp kupaları (clubTournaments) ──────────────────────────────────────
  /** Tek kulüp kupası. */
  fun clubCup(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/club-tournaments/$id", then = then)
  /**
   * The body is passed through unchanged, so the caller builds the whole request JSON.
   */
  fun clubCupCreate(ctx: Context, body: JSONObject, then: (Res) -> Unit) = call(ctx, "/club-tournaments", "POST", body, then = then)
  fun clubCupPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id", "PATCH", body, then = then)
  /**
   * The DELETE calls in this group pass no body.
   */
  fun clubCupDelete(ctx: Context, id: String, then: (Res) -> Unit) = call(ctx, "/club-tournaments/$id", "DELETE", then = then)
  fun clubCupInvite(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs", "POST", JSONObject().put("clubId", clubId), then = then)
  /**
   * A false accept sends "decline" on the same club entry path.
   */
  fun clubCupAnswer(ctx: Context, id: String, clubId: String, accept: Boolean, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs/$clubId/${if (accept) "accept" else "decline"}", "POST", JSONObject(), then = then)
  fun clubCupRemove(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/clubs/$clubId", "DELETE", then = then)
  fun clubCupCoorgOffer(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId", "POST", JSONObject(), then = then)
  fun clubCupCoorgAccept(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId/accept", "POST", JSONObject(), then = then)
  fun clubCupCoorgDrop(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/co-organizers/$clubId", "DELETE", then = then)
  /**
   * The target club goes in the body here, while the co-organizer calls put it in the path.
   */
  fun clubCupTransfer(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer", "POST", JSONObject().put("clubId", clubId), then = then)
  fun clubCupTransferDrop(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer", "DELETE", then = then)
}
