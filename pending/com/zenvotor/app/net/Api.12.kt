package com.zenvotor.app.net

import android.content.Context
import com.zenvotor.app.Config
import org.json.JSONArray
import org.json.JSONObject

// Club, club cup, fixture, friendly and club talk requests. Each one builds a path and an
// optional body and sends them through the shared call function.
object Api {
  /**
   * An empty JSON object is sent as the body, not a request without one.
   */
  fun clubCupTransferAccept(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/transfer/accept", "POST", JSONObject(), then = then)

  fun clubCupRoster(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster", then = then)
  fun clubCupRosterAdd(
    ctx: Context, id: String, clubId: String, userId: String, kind: String, then: (Res) -> Unit,
  ) = call(ctx, "/club-tournaments/$id/roster", "POST",
    JSONObject().put("clubId", clubId).put("userId", userId).put("kind", kind), then = then)
  fun clubCupRosterKind(ctx: Context, id: String, userId: String, kind: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster/$userId", "PATCH", JSONObject().put("kind", kind), then = then)
  /**
   * DELETE carries no body; the user is named only in the path.
   */
  fun clubCupRosterRemove(ctx: Context, id: String, userId: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/roster/$userId", "DELETE", then = then)

  fun clubFixture(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id", then = then)
  /**
   * games is sent as given, with no checks here.
   */
  fun clubFixtureLineup(ctx: Context, id: String, side: String, games: JSONArray, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/lineup", "PUT",
      JSONObject().put("side", side).put("games", games), then = then)
  fun clubFixtureLock(ctx: Context, id: String, side: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/lineup/lock", "POST", JSONObject().put("side", side), then = then)

  /** Live substitution: puts `userId` into `side`'s slot `slot` (default 1); the slot is only sent when it is 2. */
  fun clubFixtureSubstitute(
    ctx: Context, id: String, game: Int, side: String, userId: String, slot: Int = 1,
    then: (Res) -> Unit,
  ) = call(ctx, "/club-fixtures/$id/games/$game/substitute", "POST",
    JSONObject().put("side", side).put("userId", userId).also { if (slot == 2) it.put("slot", 2) },
    then = then)

  fun clubFixtureStartGame(ctx: Context, id: String, game: Int, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/games/$game/start", "POST", JSONObject(), then = then)

  fun clubFixtureForfeit(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id/forfeit", "POST", JSONObject().put("clubId", clubId), then = then)

  /**
   * Announcing is a PATCH of the fixture itself with the caller's body passed on unchanged.
   */
  fun clubFixtureAnnounce(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$id", "PATCH", body, then = then)

  fun clubFixtures(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$clubId/fixtures", then = then)

  fun clubCupSchedule(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/schedule", "POST", JSONObject(), then = then)
  fun clubCupFixtures(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/fixtures", then = then)
  fun clubCupTable(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/table", then = then)
  fun clubCupMessages(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/messages", then = then)
  fun clubCupSend(ctx: Context, id: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/club-tournaments/$id/messages", "POST", JSONObject().put("text", text), then = then)

  /** `myClubId` challenges `toClubId`; `proposedStartAt` is only sent when given. */
  fun clubChallenge(
    ctx: Context, myClubId: String, toClubId: String, proposedStartAt: String?,
    then: (Res) -> Unit,
  ) = call(ctx, "/clubs/$myClubId/challenges", "POST",
    JSONObject().put("toClubId", toClubId).also {
      if (proposedStartAt != null) it.put("proposedStartAt", proposedStartAt)
    }, then = then)

  /**
   * Accept and decline reuse the friendly-move request, so this posts to
   * /club-fixtures/{fixtureId}/accept or /decline.
   */
  fun clubChallengeAnswer(ctx: Context, fixtureId: String, accept: Boolean, then: (Res) -> Unit) =
    clubFriendlyMove(ctx, fixtureId, if (accept) "accept" else "decline", then)
  /**
   * move is put into the path as given, so it must be a single path segment.
   */
  fun clubFriendlyMove(ctx: Context, fixtureId: String, move: String, then: (Res) -> Unit) =
    call(ctx, "/club-fixtures/$fixtureId/$move", "POST", JSONObject(), then = then)

  fun clubTalks(ctx: Context, then: (Res) -> Unit) =
    call(ctx, "/club-talks", then = then)
  fun clubTalksWith(ctx: Context, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId", then = then)
  fun clubTalksThread(ctx: Context, conversationId: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/$conversationId/messages", then = then)
  fun clubTalksSend(ctx: Context, clubId: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId/messages", "POST", JSONObject().put("text", text), then = then)
  fun clubTalksFriendly(ctx: Context, clubId: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/club-talks/with/$clubId/friendly", "POST", body, then = then)

  fun clubCupWithdraw(ctx: Context, id: String, clubId: String, then: (Res) -> Unit) =
    call(ctx, "/club-competitions/$id/clubs/$clubId/withdraw", "POST", JSONObject(), then = then)
  fun clubTournaments(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/tournaments", then = then)
  fun clubRanking(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/ranking", then = then)
  fun clubLadder(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/ladder", then = then)

  /**
   * This overload has no place, so the body holds only name, description and colours.
   */
  fun clubCreate(
    ctx: Context,
    name: String,
    description: String?,
    primary: String?,
    secondary: String?,
    then: (Res) -> Unit,
  ) = clubCreate(ctx, name, description, primary, secondary, null, then)

  /**
   * Every key of [place] is copied into the request body as it is.
   */
  fun clubCreate(
    ctx: Context,
    name: String,
    description: String?,
    primary: String?,
    secondary: String?,
    place: JSONObject?,
    then: (Res) -> Unit,
  ) {
    val body = JSONObject().put("name", name)
    // Place keys are written after "name", so a "name" key in place replaces the name argument.
    // Description and colours are written after place, so they win over place keys of the same
    // names.
    place?.keys()?.forEach { key -> body.put(key, place.get(key)) }
    // A null or whitespace-only description leaves the key out entirely. Colours are sent whenever
    // non-null, even if blank.
    description?.takeIf { it.isNotBlank() }?.let { body.put("description", it) }
    primary?.let { body.put("colorPrimary", it) }
    secondary?.let { body.put("colorSecondary", it) }
    call(ctx, "/clubs", "POST", body, then = then)
  }

  fun clubInviteRespond(ctx: Context, inviteId: String, accept: Boolean, then: (Res) -> Unit) =
    call(
      ctx,
      "/club-invites/$inviteId/respond",
      "POST",
      JSONObject().put("accept", accept),
      then = then,
    )

  /** A club's channel history.
   *
   *  [limit] is coerced to 1..200; without it 50 messages are asked for. */
  fun clubMessages(ctx: Context, id: String, then: (Res) -> Unit) =
    clubMessages(ctx, id, limit = 50, then = then)

  /**
   * The limit is clamped before it goes into the query, so 0 becomes limit=1 and 500 becomes
   * limit=200.
   */
  fun clubMessages(ctx: Context, id: String, limit: Int, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/messages?limit=${limit.coerceIn(1, 200)}", then = then)
  fun clubSend(ctx: Context, id: String, text: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/messages", "POST", JSONObject().put("text", text), then = then)
  fun clubPatch(ctx: Context, id: String, body: JSONObject, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id", "PATCH", body, then = then)

  /** Multipart JPEG upload on a daemon thread. [kind] is the path segment and the form field name. */
  fun clubImageUpload(
    ctx: Context, id: String, kind: String, bytes: ByteArray, then: (Res) -> Unit,
  ) {
    // The URL and token are read on the calling thread, so the worker never touches ctx.
    val url = base(ctx) + "/clubs/$id/$kind"
    val token = Config.token(ctx)
    // The upload runs on its own daemon thread instead of going through call.
    Thread {
      // No extra form fields are sent. With kind "logo" the request goes to /clubs/{id}/logo and
      // the file is in field "logo", named "logo.jpg".
      val r = Http.uploadMultipart(url, token, emptyMap(), kind, "$kind.jpg", "image/jpeg", bytes)
      deliver(r, then)
    }.apply { isDaemon = true }.start()
  }

  fun clubInviteUser(
    ctx: Context, id: String, userId: String, note: String?, then: (Res) -> Unit,
  ) = call(ctx, "/clubs/$id/invites", "POST",
    JSONObject().put("userId", userId).also {
      // A null, empty or whitespace-only note is left out rather than sent as an empty string.
      if (!note.isNullOrBlank()) it.put("note", note)
    }, then = then)

  fun clubSentInvites(ctx: Context, id: String, then: (Res) -> Unit) =
    call(ctx, "/clubs/$id/invites", then = then)
}
