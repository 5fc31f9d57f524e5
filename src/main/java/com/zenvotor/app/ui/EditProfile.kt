/*
 * Holds the user-facing text for the edit-profile screen: its subtitle, a pair of hints for each
 * of the stream-card, add-consent and messages settings (one per state), and a note about public
 * stats.
 */
package com.zenvotor.app.ui

private const val EDIT_PROFILE_SUB = "Your name, photo, country and who can message you."

// Hints for the stream player-card setting.
private const val STREAM_SHOWN_HINT = "Live streams of events can show your player card: photo, flag, club, rating, form and head to head."
private const val STREAM_HIDDEN_HINT = "Stream cards show only your name and the stats of the match being played."

// Hints for the add-to-events consent setting.
private const val ADD_CONSENT_ON_HINT = "Organizers can add you to events, Lucky loser, seasons or brand admins only after you accept."
private const val ADD_CONSENT_OFF_HINT = "Organizers can add you to their events right away."

// Hints for the messages setting.
const val MESSAGES_ON_HINT = "Friends can write to you in TraceChat."
/**
 * Unlike the private constants above, the messages hints and the public note have default public
 * visibility, so code outside this file can use them.
 */
const val MESSAGES_OFF_HINT = "Messages are off. Nobody can write to you, and you can't write either."

const val PROFILE_PUBLIC_NOTE = "Your stats and matches are public, because every game on Zenvotor is."
