/*
 * Two-value tone that each EntryStrip carries with its title and sub-line.
 */
package com.zenvotor.app.core

enum class EntryTone { IN, WAITING }
