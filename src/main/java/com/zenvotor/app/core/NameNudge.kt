package com.zenvotor.app.core

/** ─────────────────────────────────────────────────────────────────────────────
 * AKTYWNA PROŚBA O IMIĘ I NAZWISKO — logika (nameNudge)
 *
 * Czyste funkcje (bez Compose/Android).
 * ───────────────────────────────────────────────────────────────────────────── */

const val NAME_NUDGE_MAX = 40
const val NAME_NUDGE_SOFT_WARNING = "Looks like a nickname — first name and surname work best."
const val NAME_NUDGE_LINE = "Organizers look you up by name — add the name people know you by"
const val NAME_NUDGE_PLACEHOLDER = "First name and surname"
const val NAME_NUDGE_SAVE = "Save"
const val NAME_NUDGE_SKIP = "Not now"
const val NAME_NUDGE_SAVED = "Saved — organizers will find you by this name."
const val NAME_NUDGE_SAVED_HOLD_MS = 3000L

/** Dzieli po separatorach, odrzuca puste kawałki i skleja pojedynczą spacją. */
fun normalizePersonName(raw: String?): String =
    (raw ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")

private fun letters(s: String): Int = s.count { it.isLetter() }

/** Bez białych znaków, '.', '_' i '-', małymi literami — do porównania username ≈ imię. */
private fun squash(s: String): String =
    s.filter { !it.isWhitespace() && it != '.' && it != '_' && it != '-' }.lowercase()

/**
 * Heurystyka "to nie wygląda jak Imię + Nazwisko".
 *  1. Cyfry → nick. 2. Znak z NICK_SYMBOLS → nick. 3. <5 liter → nick.
 *  4. <2 słowa pełnoprawnych (≥2 liter) → nick. 5. Guard username≈display_name.
 */
fun looksLikeNickname(displayName: String?, username: String? = null): Boolean {
    val n = normalizePersonName(displayName)
    if (n.isEmpty()) return true
    if (n.any { it.isDigit() }) return true
    if (n.any { NICK_SYMBOLS.indexOf(it) >= 0 }) return true
    if (letters(n) < 5) return true
    val solid = n.split(*charArrayOf()).count { letters(it) >= 2 }
    if (solid < 2) return true
    if (!username.isNullOrBlank() && squash(username) == squash(n)) return true
    return false
}

private const val NICK_SYMBOLS = ""

/**
 * Pierwsza niepusta nazwa: live_event_name > display_name > username.
 */
fun knownEventName(liveEventName: String?, displayName: String?, username: String?): String {
    val live = normalizePersonName(liveEventName)
    if (live.isNotEmpty()) return live
    val display = normalizePersonName(displayName)
    if (display.isNotEmpty()) return display
    return normalizePersonName(username)
}

/** Czy potrzebna prośba o imię i nazwisko. */
fun nameNudgeNeeded(liveEventName: String?, displayName: String?, username: String?): Boolean =
    looksLikeNickname(knownEventName(liveEventName, displayName, username), username)

/** Komunikat błędu wpisu: min 2, max NAME_NUDGE_MAX znaków; null = wpis poprawny. */
fun nameNudgeDraftError(raw: String): String? {
    val n = normalizePersonName(raw)
    if (n.length < 2) return "Type your name."
    if (n.length > NAME_NUDGE_MAX) return "At most 40 characters."
    return null
}

// ── DOPASOWANIE IMIENIA W WYSZUKIWARKACH ──
/**
 * Wyszukiwanie gracza po imieniu/nicku porównuje ZFOLDOWANE formy
 * (znaki z FOLD_FROM zamienione na FOLD_TO, małe litery, trim).
 * Jeden port używany przez WSZYSTKIE search-box'y.
 */
private const val FOLD_FROM = ""
private const val FOLD_TO = ""

/** Normalizacja do porównań imion/nicków — zamiana FOLD_FROM → FOLD_TO + mała litera + trim. */
fun foldPlayerName(s: String): String =
    s.map { c -> val i = FOLD_FROM.indexOf(c); if (i >= 0) FOLD_TO[i] else c }
        .joinToString("").lowercase().trim()

/**
 * 0 = brak, 1 = query zawarte gdzieś w polu, 2 = pole albo któreś jego słowo
 * zaczyna się od query. Wiodące '@' w query jest pomijane, puste pola też.
 */
fun playerNameMatch(query: String, vararg fields: String?): Int {
    val q = foldPlayerName(query).removePrefix("@")
    if (q.isEmpty()) return 0
    var best = 0
    for (field in fields) {
        if (field.isNullOrEmpty()) continue
        val f = foldPlayerName(field)
        if (f.startsWith(q)) return 2
        // Przedrostek dowolnego słowa pola.
        val parts = f.split(*charArrayOf())
        if (parts.any { it.startsWith(q) }) return 2
        if (f.contains(q)) {
            best = 1 // samo zawieranie = najniższy tier
        }
    }
    return best
}

// ── PROSZĘ PODAĆ IMIĘ I NAZWISKO (home card) — wartości literalne ────────────
const val NAME_NUDGE_HOME_TITLE = "Help organizers find you 👋"
const val NAME_NUDGE_HOME_TEXT_BEFORE = "Organizers add players by name. "
const val NAME_NUDGE_HOME_TEXT_AFTER = " is hard to spot — add the name people know you by at the board."
const val NAME_NUDGE_HOME_KICKER = "YOUR NAME AT EVENTS"
const val NAME_NUDGE_HOME_AT_EVENTS = "AT EVENTS"
const val NAME_NUDGE_HOME_HINT = "Shown at events and in brackets. Your username stays the same."
const val NAME_NUDGE_HOME_PLACEHOLDER = "First and last name"
const val NAME_NUDGE_HOME_TYPING_HINT =
    "Polish letters are fine — organizers find you with or without them."
const val NAME_NUDGE_HOME_NOW = "NOW"
const val NAME_NUDGE_HOME_SAVED_KICKER = "SAVED"

/** Potwierdzenie po zapisie — tekst przed i po imieniu. */
const val NAME_NUDGE_HOME_SAVED_TEXT_BEFORE = "Organizers will now find you as "
const val NAME_NUDGE_HOME_SAVED_TEXT_AFTER = ". See you at the board 🎯"
const val NAME_NUDGE_HOME_FOOTER = "Have a great day! 🎯"
const val NAME_NUDGE_HOME_BADGE_GLYPH = ""
const val NAME_NUDGE_HOME_BADGE_TITLE = "Complete your profile"
const val NAME_NUDGE_HOME_BADGE_SUB = "Achievement unlocked"

// ── PROSBA PUSH — wartości literalne ────────────────
const val NAME_NUDGE_PUSH_TITLE = "Help organizers find you 👋"
fun nameNudgePushBody(name: String): String =
    "\"$name\" is hard to spot in a sign-up list. Add the name people know you by — it takes 10 seconds. Have a great day!"

/**
 * Podziękowanie po zapisie imienia: "Thanks, X!" z pierwszym słowem imienia,
 * a gdy go brak — bezosobowe "Thanks!".
 */
fun nameNudgeThanks(name: String): String {
    val first = normalizePersonName(name).split(*charArrayOf()).firstOrNull() ?: ""
    return if (first.isEmpty()) "Thanks!" else "Thanks, $first!"
}

/** Inicjały do podglądu avatara: pierwsze litery dwóch słów, inaczej dwa pierwsze znaki. */
fun nameNudgeInitials(name: String): String {
    val w = normalizePersonName(name).split(*charArrayOf()).filter { it.isNotEmpty() }
    if (w.size >= 2 && letters(w[0]) > 0 && letters(w[1]) > 0) {
        return (w[0].take(1) + w[1].take(1)).uppercase()
    }
    return w.joinToString("").take(2).uppercase()
}

/** Propercase jednego tokena, gdy gracz wpisał caps-lock / lowercase. */
private fun titleWord(w: String): String = when {
    w.isEmpty() -> w
    w != w.lowercase() && w != w.uppercase() -> w // czysto mixed-case zostaje jak jest
    else -> w.take(1).uppercase() + w.drop(1).lowercase()
}

/**
 * "bobby-22ryana" → "Bobby Ryana": wytnij nieliterowe (z WYJĄTKIEM na apostrof,
 * żeby O'Brien się nie połamał), znormalizuj, opropercjuj. Gołe cyfry → "".
 */
private fun personify(raw: String?): String {
    val body = (raw ?: "").map { c -> if (c.isLetter() || c == '\'') c else ' ' }.joinToString("")
    return normalizePersonName(body)
        .split(*charArrayOf())
        .filter { it.isNotEmpty() }
        .joinToString(" ") { titleWord(it) }
}

/**
 * Sugestie imienia z danych konta, kolejno: display_name → live_event_name → local-part
 * e-maila. Wartość wyglądająca na nick przechodzi przez personify. Odrzuca nicki
 * i duplikaty (po foldPlayerName), max 3.
 */
fun nameNudgeSuggestions(
    displayName: String?,
    liveEventName: String?,
    username: String?,
    email: String?,
): List<String> {
    val localPart = (email ?: "").substringBefore('@')
    val out = ArrayList<String>()
    val seen = HashSet<String>()
    for (c in listOf(displayName, liveEventName, localPart)) {
        val s = normalizePersonName(c).let { n ->
            if (n.isEmpty() || looksLikeNickname(n, username)) personify(c) else n
        }
        if (s.isEmpty() || looksLikeNickname(s, username) || !seen.add(foldPlayerName(s))) continue
        out.add(s)
        if (out.size >= 3) break
    }
    return out
}

/**
 * Czy chip pasuje do tego, co gracz wpisuje — zfoldowany chip zaczyna się od
 * zfoldowanego wpisu. Pusty wpis → false.
 */
fun nameNudgeChipOn(chip: String, draft: String): Boolean {
    val d = foldPlayerName(normalizePersonName(draft))
    return d.isNotEmpty() && foldPlayerName(normalizePersonName(chip)).startsWith(d)
}

/** Osiągnięcie: jest avatar, a zapisana nazwa nie wygląda na nick. */
fun nameNudgeUnlocksAchievement(hasAvatar: Boolean, saved: String, username: String?): Boolean =
    hasAvatar && !looksLikeNickname(saved, username)

/**
 * Czy karta na home jest widoczna: nie zamknięta ani lokalnie, ani na serwerze,
 * a prośba o imię jest potrzebna.
 */
fun nameNudgeHomeVisible(
    liveEventName: String?,
    displayName: String?,
    username: String?,
    dismissedHere: Boolean,
    dismissedOnServer: Boolean,
): Boolean =
    !dismissedHere && !dismissedOnServer && nameNudgeNeeded(liveEventName, displayName, username)
