package com.zenvotor.app.net

import com.zenvotor.app.core.ServerDart

/**
 * An edit of a visit: its darts [before] and [after] the edit, and whether the visit is [closed].
 */
data class VisitEdit(val before: List<ServerDart>, val after: List<ServerDart>, val closed: Boolean)
