/*
 * Closed set of draw problems, each carrying either the affected players or a group's index and
 * size.
 */
package com.zenvotor.app.core

sealed class DrawIssue {
    data class NotInAnyGroup(val players: List<DrawPlayer>) : DrawIssue()
    data class LeftTheRoster(val players: List<DrawPlayer>) : DrawIssue()
    data class GroupTooSmall(val groupIndex: Int, val size: Int) : DrawIssue()
}
