package com.zenvotor.app.ui

import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.core.isLuckyLoserStage
import com.zenvotor.app.core.organizerAnnounceShown
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen : ApiScreen() {
  private val eventId: String

  private var event: JSONObject? = null
  private var people: JSONArray? = null
  private var pubRoster: JSONArray? = null
  private var me: String? = null
  private var myReg: JSONObject? = null
  private var myRegStatus: String? = null
  private var asPlayer = false
  private var bracketExists = false

  private var brandRoleOf: String? = null
  private var brandManager = false

  private var regs: JSONArray? = null
  private var dups: JSONObject? = null
  private var groupsArr: JSONArray? = null
  private var fees: JSONObject? = null
  private var handicaps: JSONObject? = null
  private var attend: Map<String, JSONObject> = emptyMap()
  private var addRequests: JSONArray? = null

  private var tab = "info"

  private var quietLoad = false
  private var quietStreak = 0

  private val pairs: PairsPanel

  private val rawSig = HashMap<String, String>()

  override fun load(then: (Api.Res) -> Unit) {
    if (me == null) me = Config.userId(ctx)
    // A quiet flag applies to one load only; a normal load resets the quiet streak.
    val quiet = quietLoad
    quietLoad = false
    if (!quiet) quietStreak = 0

    var last: Api.Res = Api.Res.Err(-1, "")
    var pending = 5

    // Each of the five base loads reports here; the last one to finish moves on.
    val tick = object {
      fun check() {
        if (--pending != 0) return
        // Only the event load sets last, so a 404 there with no earlier event leaves the screen
        // for home rather than drawing nothing.
        if (event == null && (last as? Api.Res.Err)?.code == 404) { nav?.go("home"); return }
        afterBase(last, quiet, then)
      }
    }

    Api.tournamentOne(ctx, eventId) { r ->
      last = r
      // A failed refresh keeps the previous event on screen, and its signature stays unchanged.
      event = (r as? Api.Res.Ok)?.json ?: event
      if (r is Api.Res.Ok) sigOf("event", r)
      tick.check()
    }
    Api.tournamentParticipants(ctx, eventId) { r ->
      people = (r as? Api.Res.Ok)?.json?.optJSONArray("participants")
      sigOf("people", r)
      tick.check()
    }
    Api.eventRegistrationsPublic(ctx, eventId) { r ->
      pubRoster = (r as? Api.Res.Ok)?.json?.optJSONArray("confirmed")
      sigOf("pub", r)
      tick.check()
    }
    fun fetchMe(k: (Api.Res) -> Unit) {
      // The cached id skips the network call; a signed-out user gets an empty reply, so me stays
      // null.
      if (me != null) k(Api.Res.Ok(JSONObject().put("userId", me), null, ""))
      else if (!Config.signedIn(ctx)) k(Api.Res.Ok(JSONObject(), null, ""))
      else Api.myProfile(ctx, k)
    }
    fetchMe { r ->
      (r as? Api.Res.Ok)?.json?.let { str(it, "userId") }?.let { me = it }
      tick.check()
    }
    if (!Config.signedIn(ctx)) {
      myReg = null; myRegStatus = null
      // Signed out, this slot ticks at once so the count of five still reaches zero.
      rawSig.remove("myReg"); tick.check()
    } else {
      Api.myRegistration(ctx, eventId) { r ->
        myReg = (r as? Api.Res.Ok)?.json
        myRegStatus = myReg?.let { str(it, "status") }
        sigOf("myReg", r)
        tick.check()
      }
    }
  }

  private fun afterBase(r0: Api.Res, quiet: Boolean, then: (Api.Res) -> Unit) {
    val orgId = event?.let { str(it, "organizationId") }

    fun extras() {
      loadOrganizerExtras(quiet) { headerChanged(); then(r0) }
    }
    if (orgId == null || me == null) { brandManager = false; extras(); return }
    // The role is cached per organization only after an Ok reply (see below), so a failed lookup
    // is retried on the next load.
    if (brandRoleOf == orgId) { extras(); return }
    Api.brandRole(ctx, orgId) { rr ->
      val known = rr is Api.Res.Ok
      // Any role string counts as manager; a missing role or an error does not.
      brandManager = ((rr as? Api.Res.Ok)?.json?.let { str(it, "role") }) != null
      if (known) brandRoleOf = orgId
      extras()
    }
  }

  private fun loadOrganizerExtras(quiet: Boolean, then: () -> Unit) {
    val event = this.event
    val wantPairs = doubles(event)
    // Non-managers drop all organizer data and signatures, so none of it lingers after losing
    // access.
    if (!getCanManage()) {
      regs = null; dups = null; groupsArr = null; fees = null
      handicaps = null; attend = emptyMap(); addRequests = null
      for (k in listOf("regs", "stages", "groups", "fees", "addReq", "attend", "hcp")) rawSig.remove(k)
      if (wantPairs) pairs.load { then() } else then()
      return
    }
    val decidedEv = event != null && decided(event)
    val handi = handicapNight()
    // On a quiet refresh of a decided event with a known bracket, stages are not read again and
    // bracketExists keeps its earlier value.
    val skipStaticReads = quiet && decidedEv && bracketExists
    // One count for every load started below.
    var pending = 3 + (if (decidedEv) 0 else 2) + (if (handi) 1 else 0) +
      (if (wantPairs) 1 else 0) + (if (skipStaticReads) 0 else 1)
    // For example, a quiet decided event with a bracket, no handicaps and no pairs waits on 3
    // loads: registrations, groups and fees.
    fun tick() { if (--pending == 0) then() }

    Api.eventRegistrations(ctx, eventId) { r ->
      val j = (r as? Api.Res.Ok)?.json
      regs = j?.optJSONArray("registrations")
      dups = j?.optJSONObject("possibleDuplicates")
      sigOf("regs", r)
      tick()
    }
    if (!skipStaticReads) {
      Api.tournamentStages(ctx, eventId) { r ->
        sigOf("stages", r)
        val arr = (r as? Api.Res.Ok)?.array ?: (r as? Api.Res.Ok)?.json?.optJSONArray("stages")
        // Reset before scanning so a removed stage clears the flag.
        bracketExists = false
        if (arr != null) for (i in 0 until arr.length()) {
          val s = arr.optJSONObject(i) ?: continue
          if (str(s, "stageType") != "knockout") continue
          val cfg = s.optJSONObject("config")
          val prov = cfg?.let { str(it, "luckyLoserProvenance") }
          // A knockout stage marks a bracket unless it is a progressive league stage (V1 or V2) or
          // a lucky loser stage.
          if (cfg?.has("offlineLeagueProgressiveV1") != true &&
            cfg?.has("offlineLeagueProgressiveV2") != true &&
            !isLuckyLoserStage(prov)
          ) bracketExists = true
        }
        // A swiss config with rounds also counts as a bracket when no knockout stage qualifies.
        if (!bracketExists) {
          val swiss = event?.optJSONObject("gameConfig")?.optJSONObject("swiss")
          if (swiss?.has("rounds") == true) bracketExists = true
        }
        tick()
      }
    }
    Api.tournamentGroups(ctx, eventId) { r ->
      val j = (r as? Api.Res.Ok)?.json
      groupsArr = (r as? Api.Res.Ok)?.array ?: j?.optJSONArray("groups")
      sigOf("groups", r)
      tick()
    }
    Api.entryFees(ctx, eventId) { r ->
      fees = (r as? Api.Res.Ok)?.json
      sigOf("fees", r)
      tick()
    }
    if (decidedEv) {
      attend = emptyMap(); addRequests = null
      rawSig.remove("addReq"); rawSig.remove("attend")
    } else {
      Api.call(ctx, "/tournaments/$eventId/add-requests") { r ->
        addRequests = (r as? Api.Res.Ok)?.json?.optJSONArray("requests") ?: addRequests
        if (r is Api.Res.Ok) sigOf("addReq", r)
        tick()
      }
      Api.attendance(ctx, eventId) { r ->
        sigOf("attend", r)
        val map = HashMap<String, JSONObject>()
        ((r as? Api.Res.Ok)?.json)?.optJSONArray("entrants")?.let { arr ->
          for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Entrants without a userId are dropped; for a repeated userId the last entry wins.
            val uid = str(e, "userId") ?: continue
            map[uid] = e
          }
        }
        attend = map
        tick()
      }
    }
    if (handi) {
      Api.eventHandicaps(ctx, eventId) { r ->
        handicaps = (r as? Api.Res.Ok)?.json
        sigOf("hcp", r)
        tick()
      }
    } else { handicaps = null; rawSig.remove("hcp") }
    if (wantPairs) pairs.load { tick() }
  }

  override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
    draw(into); syncSocket(); return ""
  }

  private fun redraw() { content.removeAllViews(); draw(content) }
  override fun onLayoutChanged(visible: Boolean) { if (event != null) redraw() }

  private fun draw(into: LinearLayout) {
    val e = event ?: return
    heroBlock(into, e)
    pairs.setAnchor(into)
    val tabs = arrayListOf("info" to "Event", "people" to "Players (${signedUpCount()})")
    if (doubles(e)) tabs += "pairs" to "Pairs"
    val onPanel = announceView(e)
    if (onPanel) tabs += "invite" to "Invite"
    into.addView(UiTopTabs(ctx, tabs, tab) { goTab(it) }.also(::glTabText), gap(20))
    // The invite tab is only honoured while it is offered; otherwise the info tab is drawn.
    when (if (onPanel || tab != "invite") tab else "info") {
      "pairs" -> pairs.drawList(into)
      "people" -> peopleTab(into, e)
      "invite" -> inviteTab(into)
      else -> if (onPanel) announceTab(into, e) else infoTab(into, e)
    }
    into.addView(View(ctx), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 24)))
    paintPrimary(e)
  }

  private fun announceView(e: JSONObject): Boolean =
    getCanManage() && !asPlayer &&
      organizerAnnounceShown(str(e, "status"), str(e, "mode"), e.optBoolean("isQuick", false))
}
