package com.zenvotor.app.core

/** A member's standing in a club: [wire] as the server names it, [label] as the app shows it. */
enum class ClubRole(val wire: String, val label: String) {
    CAPTAIN("captain", "Captain"),
    OFFICER("officer", "Officer"),
    MEMBER("member", "Member"),
}

/** The role the server names; null for someone not in the club. */
fun clubRole(wire: String?): ClubRole? = ClubRole.entries.firstOrNull { it.wire == wire }

/** Captains and officers invite players and answer applications. */
fun clubCanInvite(role: ClubRole?): Boolean = role == ClubRole.CAPTAIN || role == ClubRole.OFFICER

/** Captains manage the club: roles, settings, removals. */
fun clubCanManage(role: ClubRole?): Boolean = role == ClubRole.CAPTAIN

/** Captains and officers announce and run club nights. */
fun clubCanRunEvents(role: ClubRole?): Boolean = role == ClubRole.CAPTAIN || role == ClubRole.OFFICER

/** Anyone in the club may leave it, except its only captain. */
fun clubCanLeave(role: ClubRole?, captains: Int): Boolean =
    role != null && !(role == ClubRole.CAPTAIN && captains <= 1)

/** A member's role may change to another one, unless that leaves the club without a captain. */
fun clubCanChangeRole(from: ClubRole?, to: ClubRole, captains: Int): Boolean =
    from != to && !(from == ClubRole.CAPTAIN && captains <= 1)
