/*
 * Holds player names with the heading, hint and state text.
 */
package com.zenvotor.app.core

data class GoldenLegNotice(val names: List<String>, val head: String, val hint: String, val state: String)
