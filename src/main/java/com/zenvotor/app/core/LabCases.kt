package com.zenvotor.app.core

/** Raccoglie i casi: nome e token uniti da "|". */
internal class LabCases {
    val list = ArrayList<Pair<String, String>>()
    /**
     * A token containing "|" cannot be split back unambiguously.
     */
    fun add(name: String, tokens: List<String>) { list.add(name to tokens.joinToString("|")) }
}
