/*
 * Classifies social links. socialLinkHost reduces a URL to a bare lowercase host.
 * socialPlatformOfUrl and socialLinkPlatformMismatch compare that host against the host suffixes
 * in SOCIAL_PLATFORMS. socialPlatformKeyOf maps typed names and aliases to a platform key. No
 * mutable state is shared.
 */
package com.zenvotor.app.core

val SOCIAL_PLATFORMS: List<SocialPlatform> = listOf(
    SocialPlatform("instagram", "Instagram", listOf("instagram.com")),
    SocialPlatform("facebook", "Facebook", listOf("facebook.com", "fb.com", "fb.me")),
    SocialPlatform("tiktok", "TikTok", listOf("tiktok.com")),
    SocialPlatform("youtube", "YouTube", listOf("youtube.com", "youtu.be")),
    SocialPlatform("x", "X", listOf("x.com", "twitter.com")),
)

/** The host of `url` for a social check, lowercased, "www." stripped — or null if unparseable. */
fun socialLinkHost(url: String): String? {
    val match = Regex("^(https?)://([^/?#]+)", RegexOption.IGNORE_CASE).find(url.trim()) ?: return null
    // Drop user info only when something precedes the '@'.
    val withPort = if (match.groupValues[2].substringBefore('@', "").isNotEmpty()) {
        match.groupValues[2].substringAfter('@')
    } else {
        match.groupValues[2]
    }
    val host = withPort.substringBefore(':').lowercase()
    return host.removePrefix("www.").takeIf { it.isNotEmpty() }
}

/** Map free-text the player typed ("ig", "фейсбук", "Instagram") to a known platform key, or null. */
fun socialPlatformKeyOf(platform: String): String? {
    val v = platform.trim().lowercase()
    if (v.isEmpty()) return null
    // Exact keys or labels win before aliases, so "X" gives "x" and "Instagram" gives "instagram".
    SOCIAL_PLATFORMS.firstOrNull { it.key == v || it.label.lowercase() == v }?.let { return it.key }
    return when (v) {
        "insta", "инста", "инстаграм", "ig" -> "instagram"
        "fb", "фб", "фейсбук" -> "facebook"
        "yt", "ютуб" -> "youtube"
        "тикток" -> "tiktok"
        "twitter", "твиттер" -> "x"
        else -> null
    }
}

/** Detect which platform a URL belongs to from its host, or null if it's not a known social host. */
fun socialPlatformOfUrl(url: String): String? {
    val host = socialLinkHost(url) ?: return null
    // A host matches a listed domain or a dot-separated subdomain, so "m.facebook.com" matches but
    // "notfacebook.com" does not.
    SOCIAL_PLATFORMS.forEach { p ->
        if (p.hosts.any { d -> host == d || host.endsWith(".$d") }) return p.key
    }
    return null
}

/** True when the platform is a known one AND the URL's host is not one of that platform's hosts. */
fun socialLinkPlatformMismatch(platform: String, url: String): Boolean {
    val entered = socialPlatformKeyOf(platform) ?: return false
    val host = socialLinkHost(url) ?: return false
    // Every key socialPlatformKeyOf returns is in the list, so first always finds it.
    val enteredHosts = SOCIAL_PLATFORMS.first { it.key == entered }.hosts
    val matchesEntered = enteredHosts.any { d -> host == d || host.endsWith(".$d") }
    return !matchesEntered
}

/** Display label for a platform value — known platform label, else the value with a capitalized first letter. */
fun prettySocialPlatform(platform: String): String {
    socialPlatformKeyOf(platform)?.let { key -> return SOCIAL_PLATFORMS.first { it.key == key }.label }
    val raw = platform.trim()
    // Unknown values keep their text; "mastodon" becomes "Mastodon".
    return raw.replaceFirstChar { it.uppercase() }
}
