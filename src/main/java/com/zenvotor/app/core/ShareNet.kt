/*
 * Lists share targets with a display label, an app package, and whether each takes text.
 */
package com.zenvotor.app.core

enum class ShareNet(val label: String, val pkg: String, val takesText: Boolean) {
    FACEBOOK("Facebook", "com.facebook.katana", false),
    INSTAGRAM("Instagram", "com.instagram.android", false),
    X("X", "com.twitter.android", true),
}
