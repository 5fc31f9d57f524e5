/*
 * Pairs a kind and a title, both plain strings with no checks.
 */
package com.zenvotor.app.core

data class OrgAttentionItem(val kind: String, val title: String)
