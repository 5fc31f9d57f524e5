package com.zenvotor.app.core

/** A clickable link on an assistant answer. [href] is a relative frontend URL
 *  (e.g. `/tournaments/<id>`, `/organizations/<id>`) that the app maps to a
 *  destination. */
data class AssistantNavLink(val label: String, val href: String)
