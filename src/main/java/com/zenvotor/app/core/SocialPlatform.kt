package com.zenvotor.app.core

/** A known social platform: a stable [key], display [label], and the host suffixes it owns. */
data class SocialPlatform(val key: String, val label: String, val hosts: List<String>)
