package com.zenvotor.app.core

// Email "looks complete" check.
const val EMAIL_MAX = 255
/**
 * The local part may not start with a dot or contain "..", and its last character may not be a dot
 * or apostrophe. The final label needs two or more letters.
 */
private val ZOD_EMAIL = Regex(
    "^(?!\\.)(?!.*\\.\\.)([A-Z0-9_'+\\-\\.]*)[A-Z0-9_+-]@([A-Z0-9][A-Z0-9\\-]*\\.)+[A-Z]{2,}$",
    RegexOption.IGNORE_CASE
)
/**
 * The length cap is checked before the regex runs.
 */
fun looksLikeEmail(e: String): Boolean =
    e.isNotEmpty() && e.length <= EMAIL_MAX && ZOD_EMAIL.matches(e)

// Username: 3-30 chars, ASCII alphanumerics + underscore.
const val USERNAME_MIN = 3
const val USERNAME_MAX = 30
/**
 * `&&` binds tighter than `||`, so `_` passes on its own. Non-ASCII letters and digits fail the
 * `code < 128` test.
 */
fun usernameOk(u: String): Boolean =
    u.length in USERNAME_MIN..USERNAME_MAX && u.all { it.isLetterOrDigit() && it.code < 128 || it == '_' }

// Password: 8-128 chars.
const val PASSWORD_MIN = 8
const val PASSWORD_MAX = 128
fun passwordOk(p: String): Boolean = p.length in PASSWORD_MIN..PASSWORD_MAX

// Country: two letters, optionally followed by a dash and three letters
// (case-insensitive). Empty is allowed (the field is optional).
private val COUNTRY = Regex("^[A-Za-z]{2}(-[A-Za-z]{3})?$")
/**
 * Empty passes without the regex.
 */
fun countryOk(c: String): Boolean = c.isEmpty() || COUNTRY.matches(c)

// Width of one of six code cells: the screen width minus both side paddings and
// five gaps, split six ways and clamped to 34..46 dp.
fun codeCellWidthDp(screenDp: Int, sideDp: Int = 22, gapDp: Int = 9): Int =
    ((screenDp - 2 * sideDp - 5 * gapDp) / 6).coerceIn(34, 46)

// A 401 means the session ended only when the request carried a non-empty token
// that is still the current one, and the path is not an /auth/ endpoint (whose
// own 401 means bad credentials, not a dead session).
internal fun sessionLooksExpired(code: Int, sentToken: String?, currentToken: String?, path: String): Boolean =
    code == 401 && !sentToken.isNullOrEmpty() && sentToken == currentToken &&
        !path.contains("/auth/")
