/*
 * Text-only record entry: title, value and sub are plain strings beside a ClubPerson.
 */
package com.zenvotor.app.core

data class ClubRecordLine(
    val title: String,
    val value: String,
    val who: ClubPerson,
    val sub: String,
)
