package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubDirectoryTitle
import com.zenvotor.app.core.clubNoCityNote
import com.zenvotor.app.core.clubRelationChip
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

// The embeddable club directory: the search field, the country → city pills and the
// paged results under them. A part, not a screen: hosts either stack controls() in
// their own header or take the whole block via fill(). It talks to Api only.

class ClubDirectoryPart(
  private val ctx: Context,
  private val navOf: () -> Nav?,
  private val reloadHost: () -> Unit,
  private val pickMode: Boolean = false,  // returnable picker — row selects, no create/map
  private val onPick: ((id: String, name: String) -> Unit)? = null
) {

  private val search = UiSearchField(ctx, "Search clubs or cities") { q ->
    query = q
    refresh()
  }
  private val pills = UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8))
  private val results = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
  // the appended slice + its pager tail — separate containers so an append never has
  // to re-find siblings by position inside `results`
  private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
  private val tail = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

  private var query = ""                // the live search term
  private var countries = JSONArray()  // [{code,name,clubCount}] — the country pill
  private var cities = JSONArray()      // [{cityId|null,city,clubCount}] for countryCode
  private var clubs = JSONArray()       // the loaded directory slice
  private var countryCode: String? = null   // null = every country ("All countries")
  private var countryName: String? = null   // display name of countryCode
  private var cityId: Int? = null           // selected city id, when known
  private var cityName: String? = null      // selected city name; searched by name without an id
  private var allTotal: Int? = null
  private var countryTotal: Int? = null
  private var noCity = 0                // the country's noCity count, for the city sheet note
  // viewer state from the directory payload
  private var signedIn = false
  private var inClub = true
  private var placeResolved = false     // your country resolved at most once
  private var cursor: String? = null
  private var loadingMore = false
  private var loadThen: ((Api.Res) -> Unit)? = null  // the initial load's callback until it is answered
  /**
   * Every load() and refresh() bumps this, and each callback compares its captured value first, so
   * responses from an older filter never overwrite newer state.
   */
  private var gen = 0

  private val onScroll: ViewTreeObserver.OnScrollChangedListener =
    ViewTreeObserver.OnScrollChangedListener { maybeLoadMore() }

  init {
    // infinite scroll rides the ancestor's scroll while the results are attached
    results.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.viewTreeObserver.addOnScrollChangedListener(onScroll)
      }
      override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnScrollChangedListener(onScroll)
      }
    })
  }

  // ---- data ----

  // the map row at the end of the list is switched off
  private val MAP_DOOR_ON = false

  private val prefs get() = ctx.getSharedPreferences("zenvotor.clubs", Context.MODE_PRIVATE)

  // Resolves your country once, then fetches; then() gets the error or an empty Ok.
  fun load(then: (Api.Res) -> Unit) {
    val g = ++gen
    loadingMore = false
    loadThen = then
    resolvePlace {
      // A null error is reported as an empty Ok, so then() always gets a result.
      fetch(g) { err -> loadThen = null; then(err ?: Api.Res.Ok(null, null, "")) }
    }
  }

  private fun resolvePlace(then: () -> Unit) {
    // placeResolved is set before the request, so later loads skip the lookup even while it is
    // still pending or after it failed.
    if (placeResolved) { then(); return }
    placeResolved = true
    var saved: String? = null
    try {
      // contains() tells "never saved" apart from a saved "", which stands for All countries.
      if (prefs.contains("directoryCountry")) saved = prefs.getString("directoryCountry", "")
    } catch (e: Throwable) {}
    if (saved != null) {
      // A saved "" restores the All countries choice (null), not a country.
      countryCode = saved.ifEmpty { null }
      // the /places payload refines the display name when fetch lands
      countryName = countryCode?.let { countryNameOf(it) }
      then(); return
    }
    Api.clubPlaces(ctx, "mine") { r ->
      val ok = r is Api.Res.Ok
      val country = (r as? Api.Res.Ok)?.json?.optJSONObject("country")
      countryCode = country?.str("code")
      countryName = country?.str("name") ?: countryCode?.let { countryNameOf(it) }
      // A failed lookup is not written to prefs, so a later instance asks the server again.
      if (ok) rememberCountry()             // only successful reads are remembered
      then()
    }
  }

  private fun rememberCountry() {
    try { prefs.edit().putString("directoryCountry", countryCode ?: "").apply() }
    catch (e: Throwable) {}
  }

  // concurrent fetches: the country list, the cities of the chosen country for the
  // city pill, and the filtered directory slice (page 1). done(err) once all of them
  // land, with the directory error if any; stale gens never paint.
  private fun fetch(g: Int, done: (Api.Res.Err?) -> Unit) {
    // One countdown per request in flight: the country list and the slice always, plus the city
    // list when a country is chosen. For example, with a country set, done() fires on the third
    // callback.
    var pending = if (countryCode != null) 3 else 2
    var firstErr: Api.Res.Err? = null
    fun step() {
      if (--pending > 0) return
      // Only the last response to land checks the generation, so a newer load or refresh drops the
      // whole batch without calling done(). Earlier callbacks have already skipped their writes
      // when g was stale.
      if (g != gen) return
      done(firstErr)
    }
    Api.clubPlaces(ctx, null) { r ->
      val j = (r as? Api.Res.Ok)?.json
      if (g == gen && j != null) {
        countries = j.optJSONArray("countries") ?: JSONArray()
        // has() keeps a missing total as null (no count shown) instead of 0.
        allTotal = if (j.has("total")) j.optInt("total") else null
      }
      step()
    }
    if (countryCode != null) {
      // This snapshot is what the request uses, even if countryCode changes before the reply.
      val code = countryCode
      Api.clubPlaces(ctx, code) { r ->
        val j = (r as? Api.Res.Ok)?.json
        if (g == gen) {
          if (j != null) {
            cities = j.optJSONArray("cities") ?: JSONArray()
            countryTotal = if (j.has("total")) j.optInt("total") else null
            // The no-city count feeds the city sheet note and defaults to 0.
            noCity = j.optInt("noCity", 0)
            j.optJSONObject("country")?.str("name")?.let { countryName = it }
          }
        }
        step()
      }
    } else { cities = JSONArray(); countryTotal = null; noCity = 0 }
    // directory slice: with a city id, filter by id; without one, search by city name
    Api.clubDirectory(
      ctx, countryCode, cityId,
      if (cityId == null) cityName else null,
      query, null
    ) { r ->
      if (g == gen) when (r) {
        is Api.Res.Ok -> {
          val j = r.json
          clubs = j?.optJSONArray("clubs") ?: JSONArray()
          cursor = j?.str("nextCursor")
          val v = j?.optJSONObject("viewer")
          signedIn = v?.optBoolean("signedIn", false) ?: false
          inClub = v?.optBoolean("inClub", true) ?: true
        }
        is Api.Res.Err -> firstErr = r
      }
      step()
    }
  }

  // A filter/search refresh: show skeletons, then re-fetch the slice.
  private fun refresh() {
    val g = ++gen
    loadingMore = false
    paintPills()
    results.removeAllViews()
    // skeletons while the slice loads
    results.addView(uiSkeleton(ctx, 18, 6), LinearLayout.LayoutParams(dp(ctx, 180), dp(ctx, 18))
      .also { it.topMargin = dp(ctx, 24) })
    for (i in 0 until 4) results.addView(uiSkeleton(ctx, 76, 18), gapTop(ctx, if (i == 0) 12 else 10))
    fetch(g) { err ->
      // a refresh that overtook the initial load answers that load instead
      val t = loadThen
      if (t != null) { loadThen = null; t(err ?: Api.Res.Ok(null, null, "")); return@fetch }
      paintPills()
      results.removeAllViews()
      if (err != null) results.addView(
        uiErrorState(ctx) { refresh() }, LinearLayout.LayoutParams(-1, -2)
      ) else paintResults()
    }
  }

  // ---- chrome body — hosts stack controls() in their own header or take the whole
  // ---- block in their own scroll ----

  fun controls(into: LinearLayout) {
    into.addView(free(search), gapTop(ctx, if (pickMode) 12 else 16))
    paintPills()
    into.addView(free(pills), gapTop(ctx, 12))
  }

  fun fill(into: LinearLayout) {
    controls(into)
    paintResults()
    into.addView(free(results), LinearLayout.LayoutParams(-1, -2))
  }

  // The pure-skeleton page — the part's first paint before the country resolve lands.
  fun loading(into: LinearLayout) {
    into.addView(free(search), gapTop(ctx, if (pickMode) 12 else 16))
    val row = row(ctx, 0, dp(ctx, 8))
    row.addView(uiSkeleton(ctx, 36, 18), LinearLayout.LayoutParams(dp(ctx, 112), dp(ctx, 36)))
    row.addView(uiSkeleton(ctx, 36, 18), LinearLayout.LayoutParams(dp(ctx, 96), dp(ctx, 36)))
    into.addView(row, gapTop(ctx, 12))
    into.addView(uiSkeleton(ctx, 18, 6), LinearLayout.LayoutParams(dp(ctx, 180), dp(ctx, 18))
      .also { it.topMargin = dp(ctx, 24) })
    for (i in 0 until 6) into.addView(uiSkeleton(ctx, 76, 18), gapTop(ctx, if (i == 0) 12 else 10))
  }

  // ---- the two-level location pills: country pill → choice sheet;
  // ---- city pill → cities of the chosen country ----

  private fun paintPills() {
    pills.removeAllViews()
    val own = countryCode
    val countryLabel = if (own == null) "Country" else countryName ?: own  // the pill shows the NAME, writes the CODE
    pills.addView(uiFilterPill(ctx, countryLabel, own, own != null, true,
      { setCountry(null, null) }, { countrySheet() }))
    val c = cityName
    // The city pill is enabled only once a country is chosen; citySheet() also returns early
    // without one.
    pills.addView(uiFilterPill(ctx, c?.let { it } ?: "City: All", null, c != null, own != null,
      { setCity(null, null) }, { citySheet() }))
  }

  private fun setCountry(code: String?, name: String?) {
    countryCode = code; countryName = name
    // Cities belong to a country, so a new country clears the city filter.
    cityId = null; cityName = null
    // Writing "" here persists the All countries choice too.
    rememberCountry()
    refresh()
  }

  private fun setCity(id: Int?, name: String?) { cityId = id; cityName = name; refresh() }

  // the level-one sheet: every listed country, the count beside the name
  private fun countrySheet() {
    val opts = ArrayList<UiSheetOption>()
    opts.add(UiSheetOption(null, "All countries", allTotal, null, countryCode == null))
    for (i in 0 until countries.length()) {
      val c = countries.optJSONObject(i) ?: continue
      val code = c.str("code") ?: continue
      opts.add(UiSheetOption(code, c.str("name") ?: code, c.optInt("clubCount", 0),
        code, code == countryCode))
    }
    uiChoiceSheet(ctx, "Country", "Search countries", opts, null) { o ->
      setCountry(o.key, if (o.key == null) null else o.label)
    }
  }

  // the level-two sheet — cities of the chosen country
  private fun citySheet() {
    val code = countryCode ?: return
    val opts = ArrayList<UiSheetOption>()
    opts.add(UiSheetOption(null, "All cities", countryTotal, null, cityName == null))
    for (i in 0 until cities.length()) {
      val c = cities.optJSONObject(i) ?: continue
      val city = c.str("city") ?: continue
      // Ids that are absent or not positive count as no id. Such a city is keyed by name instead.
      val id = if (c.isNull("cityId")) null else c.optInt("cityId", -1).takeIf { it > 0 }
      // A row matches by id, or, when neither side has an id, by a case-insensitive name match.
      val selected = (id != null && id == cityId) ||
                     (id == null && cityId == null && city.equals(cityName, true))
      // The "name:" prefix keeps name-only keys from colliding with numeric ids, and the pick
      // handler below strips it back out.
      opts.add(UiSheetOption(id?.toString() ?: "name:$city", city,
        c.optInt("clubCount", 0), null, selected))
    }
    uiChoiceSheet(ctx, "City in ${countryName ?: code}", "Search cities", opts,
      clubNoCityNote(noCity)) { o ->
      val id = o.key
      when {
        id == null -> setCity(null, null)
        id.startsWith("name:") -> setCity(null, o.label)
        else -> setCity(id.toIntOrNull(), o.label)
      }
    }
  }

  // ---- the slice: the count head, the collection, infinite scroll, and the tail ----

  private fun rowsOf(arr: JSONArray): List<JSONObject> {
    val all = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    // a picker hides the clubs you're already a member of
    return if (pickMode) all.filter { it.str("viewerRelation") != "member" } else all
  }

  private fun paintResults() {
    results.removeAllViews()
    list.removeAllViews()
    tail.removeAllViews()
    val city = cityName
    val count = when {
      city != null -> cityCount()
      countryCode != null -> countryTotal
      else -> allTotal
    }
    results.addView(dsCountHead(ctx, clubDirectoryTitle(query, cityName, countryName ?: countryCode, null),
      if (query.isEmpty()) count else null), LinearLayout.LayoutParams(-1, -2))
    val rows = rowsOf(clubs)
    // The empty state is chosen only after the picker filter, so a page of member clubs alone
    // counts as empty.
    if (rows.isEmpty()) { emptyResults(); return }
    appendRows(rows)
    results.addView(free(list), LinearLayout.LayoutParams(-1, -2))
    results.addView(free(tail), LinearLayout.LayoutParams(-1, -2))
    paintTail()
    // Posted so the visibility check runs after layout has placed the rows.
    results.post { maybeLoadMore() }     // short lists prefetch immediately
  }

  private fun cityCount(): Int? {
    val id = cityId
    for (i in 0 until cities.length()) {
      val c = cities.optJSONObject(i) ?: continue
      val cid = if (c.isNull("cityId")) null else c.optInt("cityId", -1)
      val same = if (id != null) cid == id else c.str("city").equals(cityName, true)
      if (same) return c.optInt("clubCount", 0)
    }
    return null
  }

  private fun appendRows(rows: List<JSONObject>) {
    for (c in rows) {
      val id = c.str("id") ?: continue
      val name = c.str("name") ?: "Club"
      val relation = c.str("viewerRelation")
      // pickers show no relation chip
      val chip = if (pickMode) null else clubRelationChip(relation)
      list.addView(clubDirectoryRow(ctx, c, chip) { open(id, name, relation) },
        gapTop(ctx, if (list.childCount == 0) 0 else 10))
    }
  }

  // a picker returns the selection; otherwise members open the club board and
  // everyone else the showcase
  private fun open(id: String, name: String, relation: String?) {
    if (pickMode) { onPick?.invoke(id, name); return }
    val nav = navOf() ?: return
    nav.push(if (relation == "member") ClubScreen(ctx, nav, id, name)
             else ClubShowcaseScreen(ctx, nav, id, name))
  }

  // signed in, not in a club, and not picking
  private fun canStartClub(): Boolean = !pickMode && signedIn && !inClub

  // the start-a-club row that continues the list
  private fun cantFindRow(): View = dsRowCard(ctx, dsListRow(ctx,
    dsIconTile(ctx, R.drawable.ic_plus, 0xFF9B6BFF.toInt(), 48, 24),
    "Can't find your club?", "Start a club — you'll be its captain.") {
    val nav = navOf()
    if (nav != null) nav.push(CreateClubScreen(ctx, nav))
  })

  // the door to the map
  private fun mapRow(): View = dsRowCard(ctx, dsListRow(ctx,
    dsIconTile(ctx, R.drawable.ic_map, 0xFF22D3EE.toInt(), 48, 24),
    "Where Zenvotor is played", "Clubs and venues on the map — and how it grows month by month.") {
    val nav = navOf()
    if (nav != null) nav.push(MapScreen(ctx, nav))
  })

  // the pager tail below the list: the append-load skeleton while loading, and — at
  // the end of the data — the start-a-club and map rows
  private fun paintTail() {
    tail.removeAllViews()
    if (loadingMore) {
      for (i in 0 until 2) tail.addView(uiSkeleton(ctx, 72, 16), gapTop(ctx, 10))
      return
    }
    // A null cursor means the last page has landed, so the closing rows appear only at the end of
    // the data.
    if (cursor == null && canStartClub())
      tail.addView(cantFindRow(), gapTop(ctx, 12))
    if (MAP_DOOR_ON && cursor == null && !pickMode)
      tail.addView(mapRow(), gapTop(ctx, 12))
  }

  private fun emptyResults() {
    val limited = countryCode != null || cityName != null
    if (query.isNotEmpty()) {
      results.addView(uiPartEmpty(ctx, R.drawable.ic_search, "No club matches “$query”",
        if (limited) "Check the spelling, or search everywhere." else "Check the spelling."),
        LinearLayout.LayoutParams(-1, -2))
      if (limited) results.addView(uiPrimary(ctx, "Search everywhere") {
        countryCode = null; countryName = null; cityId = null; cityName = null
        // The cleared country is persisted as "", so the wider search survives a restart.
        rememberCountry(); refresh()
      }, gapTop(ctx, 12))
      // a search with no match still offers to start a club
      if (canStartClub()) results.addView(cantFindRow(), gapTop(ctx, 16))
      return
    }
    if (!limited) {
      results.addView(uiPartEmpty(ctx, R.drawable.ic_people, "No clubs yet",
        "Be the first — start a club in your city."), LinearLayout.LayoutParams(-1, -2))
      if (canStartClub())
        results.addView(uiPrimary(ctx, "Start a club") {
          val nav = navOf()
          if (nav != null) nav.push(CreateClubScreen(ctx, nav))
        }, gapTop(ctx, 12))
      return
    }
    // a quiet location: a calm message + the can't-find row as its tail
    results.addView(uiPartEmpty(ctx, R.drawable.ic_people, "No clubs here yet.", null),
      LinearLayout.LayoutParams(-1, -2))
    if (canStartClub())
      results.addView(cantFindRow(), gapTop(ctx, 12))
  }

  // The cursor pager: when the fifth-last rendered row becomes visible, fetch the
  // next slice, so the request starts ahead of the end of the list.
  private fun maybeLoadMore() {
    val cur = cursor ?: return
    // The loadingMore guard keeps at most one append in flight. The attach check keeps a detached
    // list from paging.
    if (loadingMore || list.childCount == 0 || !list.isAttachedToWindow) return
    // The fifth-last row is the trigger. With 20 rows that is index 15; with fewer than five rows
    // it is the first row, so short lists page at once.
    val anchor = list.getChildAt((list.childCount - 5).coerceAtLeast(0)) ?: return
    // getGlobalVisibleRect is false while the anchor is scrolled off-screen, so no request goes
    // out until it shows.
    if (!anchor.getGlobalVisibleRect(Rect())) return
    loadingMore = true
    paintTail()
    // The append does not bump gen, so a refresh started while it is in flight makes this reply be
    // dropped.
    val g = gen
    Api.clubDirectory(ctx, countryCode, cityId, if (cityId == null) cityName else null, query, cur) { r ->
      if (g != gen) return@clubDirectory
      // On success or failure the flag clears, so Retry and further scrolling can page again from
      // the same cursor.
      loadingMore = false
      if (r is Api.Res.Ok) {
        val j = r.json
        val more = j?.optJSONArray("clubs") ?: JSONArray()
        appendRows(rowsOf(more))
        // A missing nextCursor ends paging; maybeLoadMore returns at once from then on.
        cursor = j?.str("nextCursor")
        paintTail()
      } else {
        // the quiet append-load error: keep the loaded rows, swap the skeleton for a
        // retry line
        tail.removeAllViews()
        val retry = row(ctx, 0, dp(ctx, 8)).apply {
          gravity = Gravity.CENTER_VERTICAL
          setPadding(dp(ctx, 16), 0, dp(ctx, 4), 0)
          minimumHeight = dp(ctx, 52)
          background = dsGlass(ctx, 18)
          addView(label(ctx, "Couldn't load more.", 13.5f, 0xFF8A94AD.toInt()),
            LinearLayout.LayoutParams(0, -2, 1f))
          addView(uiTertiary(ctx, "Retry") { maybeLoadMore() })
        }
        tail.addView(retry, gapTop(ctx, 8))
      }
    }
  }
}
