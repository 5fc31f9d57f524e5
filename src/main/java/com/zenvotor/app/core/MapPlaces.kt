package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * The map's pure core.
 *
 * Parses the published places snapshot and turns it into the numbers the
 * screen needs (monthly history, where new places appeared, directory
 * navigation targets). Missing or mistyped fields on single places, countries
 * or months are tolerated: such a row is skipped or gets defaults, so one bad
 * row never hides the whole map.
 */

const val MAP_KIND_CLUB = "club"
const val MAP_KIND_BRAND = "brand"
const val MAP_KIND_VENUE = "venue"

private val MAP_MONTH_SHORT = arrayOf(
    "", "", "", "", "", "", "",
    "",
    "",
    "",
    "",
    "",
)
private val MAP_MONTH_LONG = arrayOf(
    "January",
    "February",
    "March",
    "April",
    "May",
    "June",
    "July",
    "August",
    "September",
    "October",
    "November",
    "December",
)

/** Screen wording. */
const val MAP_NO_EVENTS_YET = "No nights yet"
const val MAP_NO_PLACES = "No places yet \u2014 the first scored night puts the first point on the map."
const val MAP_NO_POINTS = "Points appear when the place directory gets coordinates."

const val MAP_MIN_SPAN_LAT = 4.0
const val MAP_MIN_SPAN_LNG = 6.0
const val MAP_PAD_FRACTION = 0.12

private val GRID_STEPS = doubleArrayOf(0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 30.0)
private val BY_SIZE = compareByDescending<MapPlace> { it.events }
    .thenByDescending { it.players }
    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

/** Non-blank text at [key]; null when absent, JSON null, blank or the literal "null". */
private fun JSONObject.textOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key)
    return if (s.isBlank() || s == "null") null else s
}

/** A finite number at [key]; null when absent, JSON null or not a finite number. */
private fun JSONObject.numOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val d = optDouble(key)
    return if (d.isNaN() || d.isInfinite()) null else d
}

fun parseMapPlace(p: JSONObject): MapPlace? {
    val key = p.textOrNull("key") ?: return null
    val kind = when (p.textOrNull("kind")) {
        MAP_KIND_CLUB -> MAP_KIND_CLUB
        MAP_KIND_BRAND -> MAP_KIND_BRAND
        else -> MAP_KIND_VENUE
    }
    return MapPlace(
        key = key,
        kind = kind,
        name = p.textOrNull("name").orEmpty(),
        address = p.textOrNull("address"),
        city = p.textOrNull("city"),
        countryCode = p.textOrNull("countryCode")?.trim()?.uppercase(),
        lat = p.numOrNull("lat"),
        lng = p.numOrNull("lng"),
        events = p.optInt("events", 0),
        players = p.optInt("players", 0),
        firstEventAt = p.textOrNull("firstEventAt"),
        lastEventAt = p.textOrNull("lastEventAt"),
        clubId = p.textOrNull("clubId"),
        organizationId = p.textOrNull("organizationId"),
        href = p.textOrNull("href"),
    )
}

fun parseMapPlaces(j: JSONObject): MapPlacesDoc {
    val places = mutableListOf<MapPlace>()
    j.optJSONArray("places")?.let { arr ->
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { parseMapPlace(it)?.let(places::add) }
        }
    }

    val countries = mutableListOf<MapCountry>()
    j.optJSONArray("countries")?.let { arr ->
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val code = c.textOrNull("countryCode") ?: continue
            countries += MapCountry(code, c.optInt("places", 0), c.optInt("events", 0), c.optInt("players", 0))
        }
    }
    val months = mutableListOf<MapMonth>()
    j.optJSONArray("months")?.let { arr ->
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val month = m.textOrNull("month") ?: continue
            months += MapMonth(month, m.optInt("newPlaces", 0), m.optInt("events", 0), m.optInt("players", 0))
        }
    }
    val totals = j.optJSONObject("totals")
    return MapPlacesDoc(
        generatedAt = j.textOrNull("generatedAt"),
        places = places,
        countries = countries,
        months = months,
        totals = MapTotals(
            places = totals?.optInt("places", places.size) ?: places.size,
            countries = totals?.optInt("countries", countries.size) ?: countries.size,
            events = totals?.optInt("events", 0) ?: 0,
            players = totals?.optInt("players", 0) ?: 0,
        ),
    )
}

/** The coordinate-resolved subset: places with finite latitude and longitude. */
fun placesWithCoords(places: List<MapPlace>): List<MapPoint> = places.mapNotNull { place ->
    val lat = place.lat ?: return@mapNotNull null
    val lng = place.lng ?: return@mapNotNull null
    if (!lat.isFinite() || !lng.isFinite()) return@mapNotNull null
    MapPoint(place, lat, lng)
}

// ─── Geometry ──────────────────────────────────────────────────────────────
// The viewport is the points' bounding box, widened symmetrically to the
// minimum spans and then padded by a fraction on each side.

/**
 * The fitted viewport: the points' bounding box, grown to at least the minimum
 * spans and padded by [pad] on each side, clamped to the world; null when
 * nothing has coordinates.
 */
fun boundsOf(
    points: List<MapPoint>,
    minSpanLat: Double = MAP_MIN_SPAN_LAT,
    minSpanLng: Double = MAP_MIN_SPAN_LNG,
    pad: Double = MAP_PAD_FRACTION,
): MapBounds? {
    if (points.isEmpty()) return null
    var minLat = Double.POSITIVE_INFINITY
    var maxLat = Double.NEGATIVE_INFINITY
    var minLng = Double.POSITIVE_INFINITY
    var maxLng = Double.NEGATIVE_INFINITY
    for (p in points) {
        minLat = if (p.lat < minLat) p.lat else minLat
        maxLat = if (p.lat > maxLat) p.lat else maxLat
        minLng = if (p.lng < minLng) p.lng else minLng
        maxLng = if (p.lng > maxLng) p.lng else maxLng
    }

    // Grow the span (keeping the centre) only when it is narrower than the
    // floor, so framing never collapses to a postage stamp — then pad it.
    fun growRange(lo: Double, hi: Double, minSpan: Double): Pair<Double, Double> {
        var start = lo
        var end = hi
        var span = hi - lo
        if (span < minSpan) {
            val mid = (lo + hi) / 2
            start = mid - minSpan / 2
            end = minSpan / 2 + mid
            span = minSpan
        }
        val extra = span * pad
        return start - extra to end + extra
    }

    val (latLo, latHi) = growRange(minLat, maxLat, minSpanLat)
    val (lngLo, lngHi) = growRange(minLng, maxLng, minSpanLng)
    return MapBounds(
        minLat = maxOf(-85.0, latLo),
        maxLat = minOf(85.0, latHi),
        minLng = maxOf(-180.0, lngLo),
        maxLng = minOf(180.0, lngHi),
    )
}

/** Fits [bounds] into a [width] x [height] canvas, centred on both axes. */
fun makeProjection(bounds: MapBounds, width: Double, height: Double): MapProjection {
    val midLat = (bounds.minLat + bounds.maxLat) / 2
    // Longitude is scaled by the cosine of the centre latitude, floored at 0.2.
    val xScale = max(0.2, cos((midLat * PI) / 180))
    val spanX = (bounds.maxLng - bounds.minLng) * xScale
    val spanY = bounds.maxLat - bounds.minLat
    val scale = min(width / spanX, height / spanY)
    return MapProjection(
        width,
        height,
        scale,
        xScale,
        (width - spanX * scale) / 2,
        (height - spanY * scale) / 2,
        bounds,
    )
}

/**
 * Grid step for the current framing: the finest step that keeps 10 or fewer
 * lines across the larger of the latitude span and 0.7 x the longitude span;
 * 45 when none does.
 */
fun gridStep(bounds: MapBounds): Double {
    val span = maxOf(bounds.maxLat - bounds.minLat, (bounds.maxLng - bounds.minLng) * 0.7)
    return GRID_STEPS.firstOrNull { span / it <= 10 } ?: 45.0
}

/** Latitude and longitude lines at multiples of [step] inside [bounds]. */
fun gridLines(bounds: MapBounds, step: Double = gridStep(bounds)): MapGrid {
    fun round4(v: Double) = Math.rint(v * 10000) / 10000

    val lats = mutableListOf<Double>()
    val lngs = mutableListOf<Double>()
    var lat = ceil(bounds.minLat / step) * step
    while (lat <= bounds.maxLat + 1e-9) {
        lats += round4(lat)
        lat += step
    }
    var lng = ceil(bounds.minLng / step) * step
    while (lng <= bounds.maxLng + 1e-9) {
        lngs += round4(lng)
        lng += step
    }
    return MapGrid(lats, lngs)
}

/** Marker radius: grows with the logarithm of [events], capped at [max]. */
fun pointRadius(events: Int, min: Double = 4.0, max: Double = 16.0): Double =
    minOf(max, min + (ln(events.coerceAtLeast(0).toDouble() + 1) / ln(2.0)) * 2.2)

/** Keys of the busiest [max] places, which get names on the map. */
fun pickLabelled(points: List<MapPoint>, max: Int): Set<String> {
    if (max <= 0) return emptySet()
    return points.sortedWith { a, b -> BY_SIZE.compare(a.place, b.place) }.take(max).mapTo(mutableSetOf()) { it.place.key }
}

/** True when [place] existed by [month] ("YYYY-MM"). No first date = in all history. */
fun placeExistsByMonth(place: MapPlace, month: String): Boolean {
    val first = place.firstEventAt ?: return true
    return first.take(7) <= month
}

/** [places] existing as of [month] ("YYYY-MM"); null month = no filter. */
fun placesUpTo(places: List<MapPlace>, month: String?): List<MapPlace> =
    if (month == null) places else places.filter { placeExistsByMonth(it, month) }

/** Running place count at the end of each [months] row, starting from [placesWithoutEvents]. */
fun cumulativePlaces(months: List<MapMonth>, placesWithoutEvents: Int = 0): List<Int> {
    var total = placesWithoutEvents
    return months.map {
        total += it.newPlaces
        total
    }
}

/** "YYYY-MM" as "March 2026" (long) or with the short month form; unparseable passes through. */
fun monthLabel(month: String, long: Boolean = false): String {
    val parts = month.split("-")
    if (parts.size < 2) return month
    val year = parts[0].toIntOrNull() ?: return month
    val m = parts[1].toIntOrNull() ?: return month
    if (m !in 1..12 || year <= 0) return month
    return "${(if (long) MAP_MONTH_LONG else MAP_MONTH_SHORT)[m - 1]} $year"
}

/** Index of the last month with events or new places; the last index when none has any. */
fun lastActiveMonthIndex(months: List<MapMonth>): Int =
    months.indices.lastOrNull { i ->
        months[i].let { it.events > 0 || it.newPlaces > 0 }
    } ?: months.lastIndex

/** City and country code joined (either part may be absent); empty when both are. */
fun placeWhere(city: String?, countryCode: String?): String =
    listOfNotNull(
        city?.takeIf { it.isNotBlank() },
        countryCode?.takeIf { it.isNotBlank() },
    ).joinToString("")

/**
 * Places grouped by country, each group busiest first. Groups are ordered by
 * events, then place count, then country code; places without a country last.
 */
fun groupByCountry(places: List<MapPlace>): List<MapCountryGroup> =
    places.groupBy { it.countryCode }
        .map { (cc, ps) -> MapCountryGroup(cc, ps.sortedWith(BY_SIZE)) }
        .sortedWith { a, b ->
            when {
                a.countryCode == null && b.countryCode == null -> 0
                a.countryCode == null -> 1 // without a country sinks to the end
                b.countryCode == null -> -1
                a.events != b.events -> b.events - a.events
                a.places.size != b.places.size -> b.places.size - a.places.size
                else -> a.countryCode.compareTo(b.countryCode)
            }
        }

fun mapEventsWord(n: Int): String = if (n == 1) "1 event" else "$n events"

fun mapPlayersWord(n: Int): String = if (n == 1) "1 player" else "$n players"

fun mapKindWord(kind: String): String = when (kind) {
    MAP_KIND_CLUB -> "Club"
    MAP_KIND_BRAND -> "Brand"
    else -> "Venue"
}

fun mapMonthLine(m: MapMonth): String = if (m.events == 0 && m.newPlaces == 0) {
    "A quiet month"
} else {
    "Events ${m.events} · Players ${m.players}"
}

fun mapMonthNew(m: MapMonth): String = if (m.newPlaces > 0) "+${m.newPlaces}" else ""

fun mapPlacesSoFar(n: Int): String = "$n places so far"

fun mapTitle(selMonth: String?, atLatest: Boolean): String =
    if (!atLatest && selMonth != null) "Map as of ${monthLabel(selMonth, long = true)}" else "Map today"

fun mapPlaceSub(p: MapPlace): String = listOfNotNull(
    mapKindWord(p.kind),
    placeWhere(p.city, p.countryCode).takeIf { it.isNotEmpty() },
    p.address,
).joinToString("")

// ─── Directory navigation ─────────────────────────────────────────────────
// A place's `href` maps to a directory target: "clubs" paths open a club,
// "organizations" paths open a brand; any other shape navigates nowhere.

/** The directory target for [href]; null when it has no known shape. */
fun mapPlaceTarget(href: String?): MapTarget? {
    if (href == null) return null
    val parts = href.trim().trimStart(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }
    if (parts.size < 2) return null
    return when (parts[0]) {
        "clubs" -> MapTarget(MAP_KIND_CLUB, parts[1])
        "organizations" -> MapTarget(MAP_KIND_BRAND, parts[1])
        else -> null
    }
}
