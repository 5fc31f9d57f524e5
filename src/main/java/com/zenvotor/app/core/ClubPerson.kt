/*
 * A person as displayed; parsing always fills displayName, falling back to "Player".
 */
package com.zenvotor.app.core

data class ClubPerson(
    val userId: String?,
    val displayName: String,
    val avatarUrl: String?,
)
